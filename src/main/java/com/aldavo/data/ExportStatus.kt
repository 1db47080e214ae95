/*
 * Outcomes of exporting a record, each carrying the Russian label shown to the user.
 */
package com.aldavo.data

enum class ExportStatus(val label: String) {
    Pending("Ожидает подтверждения"),
    Imported("Сохранено в R8 Station"),
    Cancelled("Отменено"),
    Rejected("Запись отклонена"),
    Unavailable("Совместимый R8 Station недоступен"),
    Unknown("Результат неизвестен"),
    Error("Ошибка сохранения"),
    AdifSaved("ADIF сохранён")
}
