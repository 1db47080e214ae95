/*
 * Lists the app's screens, each with a display title and an icon name. Several pages share an
 * icon: History and Detail use history, Settings and AiSettings use settings, Dsp and Diagnostics
 * use sliders, and three pages use edit.
 */
package com.aldavo.ui

enum class Page(val title: String, val icon: String) {
    Rx("\u042d\u0444\u0438\u0440", "radio"),
    Qso("QSO Assistant", "chat"),
    History("\u0418\u0441\u0442\u043e\u0440\u0438\u044f", "history"),
    Settings("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "settings"),
    /**
     * Qso and Radio have plain ASCII titles, while the other titles are escaped text.
     */
    Radio("USB / CAT", "cable"),
    Dsp("\u0421\u043f\u0435\u043a\u0442\u0440 \u0438 \u0432\u043e\u0434\u043e\u043f\u0430\u0434", "sliders"),
    Macros("CW-\u043c\u0430\u043a\u0440\u043e\u0441\u044b", "folder"),
    MacroEdit("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 \u043c\u0430\u043a\u0440\u043e\u0441\u0430", "edit"),
    Detail("\u0414\u0435\u0442\u0430\u043b\u0438 \u0441\u0435\u0430\u043d\u0441\u0430", "history"),
    AiSettings("\u0414\u0435\u043a\u043e\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 CW", "settings"),
    Diagnostics("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430 DSP / AI", "sliders"),
    Audio("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u0430\u0443\u0434\u0438\u043e", "mic"),
    CwWords("\u0421\u043b\u043e\u0432\u0430\u0440\u044c CW", "edit"),
    Operator("\u0414\u0430\u043d\u043d\u044b\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430", "edit"),
}
