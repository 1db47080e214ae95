/*
 * Holds the CW macro catalogue and turns macro bodies into sendable text. defaults picks a subset
 * of the standard list by profile name, render fills {VAR} placeholders from a QSO draft, and
 * validate checks user-written macros against the same placeholder pattern and the variable and
 * prosign lists.
 */
package com.aldavo.domain

object Macros {
    val profiles = listOf("Standard", "Short", "DX", "Contest", "Custom")
    val variables = listOf(
        "CALL", "MYCALL", "RST", "NAME", "QTH", "RIG", "ANT", "EXCHANGE",
        "RST_RX", "MY_NAME", "MY_QTH", "HIS_NAME", "HIS_QTH", "SERIAL"
    )
    val prosigns = listOf("<AR>", "<BT>", "<KN>", "<SK>")
    /**
     * Matches placeholders made of capital letters and underscores inside braces; group 1 is the
     * bare variable name.
     */
    internal val variable = Regex("\\{([A-Z_]+)\\}")
    val standard = listOf(
        CwMacro("cq", "CQ общий", Stage.Call, "CQ CQ CQ DE {MYCALL} {MYCALL} K"),
        CwMacro("dx", "CQ DX", Stage.Call, "CQ DX CQ DX DE {MYCALL} K"),
        CwMacro("qrl", "QRL?", Stage.Call, "QRL? DE {MYCALL}"),
        CwMacro("qrz", "QRZ?", Stage.Call, "QRZ? DE {MYCALL}"),
        CwMacro("answer", "Ответ на CQ", Stage.Answer, "{CALL} DE {MYCALL} {MYCALL} <KN>"),
        CwMacro("ack", "Подтвердить", Stage.Answer, "R R TNX FER CALL"),
        CwMacro("repeat", "Повторите", Stage.Answer, "AGN PSE"),
        CwMacro("short", "Краткий ответ", Stage.Answer, "{CALL} DE {MYCALL} <KN>"),
        CwMacro("rst", "Рапорт", Stage.Exchange, "UR RST {RST}"),
        CwMacro("name", "Имя", Stage.Exchange, "NAME {NAME}"),
        CwMacro("qth", "QTH", Stage.Exchange, "QTH {QTH}"),
        CwMacro("hello", "Приветствие", Stage.Exchange, "GM OM TNX FER CALL"),
        CwMacro("rig", "Оборудование", Stage.Exchange, "RIG {RIG}"),
        CwMacro("ant", "Антенна", Stage.Exchange, "ANT {ANT}"),
        CwMacro("copy", "Как принимаете?", Stage.Exchange, "HW CPY?"),
        CwMacro("handover", "Передаю", Stage.Exchange, "{CALL} DE {MYCALL} <KN>"),
        CwMacro("tnx", "Спасибо", Stage.Close, "TNX FER QSO"),
        CwMacro("73", "73", Stage.Close, "73 DE {MYCALL} <SK>"),
        CwMacro("cul", "До встречи", Stage.Close, "CU AGN 73"),
        CwMacro("sk", "Завершить", Stage.Close, "<SK>")
    )

    /**
     * Any unrecognised profile name, including Standard, gets the full list; Contest also appends
     * an exchange macro that is not in standard.
     */
    fun defaults(profile: String): List<CwMacro> = when (profile) {
        "Contest" -> standard.filter { it.id in setOf("cq", "short", "repeat", "73") } + CwMacro("contest", "Обмен", Stage.Exchange, "{EXCHANGE}")
        "DX" -> standard.filter { it.id in setOf("dx", "short", "rst", "repeat", "73") }
        "Short" -> standard.filter { it.id in setOf("cq", "short", "rst", "73") }
        "Custom" -> emptyList()
        else -> standard
    }

    fun render(body: String, draft: QsoDraft, myCall: String): String {
        val values = draft.values
        // The operator name and QTH fall back to the generic keys, so a draft with only NAME still
        // fills MY_NAME.
        val name = values["MY_NAME"] ?: values["NAME"] ?: ""
        val qth = values["MY_QTH"] ?: values["QTH"] ?: ""
        // Entries on the right of + replace same-named keys in values, so the draft fields win
        // over map entries for CALL, MYCALL and the RST keys.
        val model = values + mapOf(
            "CALL" to draft.callsign,
            "MYCALL" to myCall,
            "RST" to draft.rstTx,
            "RST_RX" to draft.rstRx,
            "NAME" to name,
            "QTH" to qth,
            "MY_NAME" to name,
            "MY_QTH" to qth
        )
        // Unknown or blank variables are left in the text as written
        return variable.replace(body) { model[it.groupValues[1]].orEmpty().ifBlank { it.value } }
    }

    fun validate(name: String, body: String): String? {
        if (name.isBlank() || body.isBlank()) return "Введите название и текст CW."
        // A placeholder such as {FOO} is rejected here, even though render would leave it in the
        // text.
        if (variable.findAll(body).any { it.groupValues[1] !in variables }) return "Укажите известные переменные."
        // Placeholders are removed first, then each prosign, so only plain text reaches the
        // character check; for example "{CALL} <KN>" leaves a single space.
        val cleaned = prosigns.fold(variable.replace(body, "")) { text, sign -> text.replace(sign, "") }
        // Lowercase letters fail this check.
        if (cleaned.any { it !in "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789?/.,=+- \n\r\t" }) return "Используйте символы Морзе, переменные и поддерживаемые prosign."
        return null
    }
}
