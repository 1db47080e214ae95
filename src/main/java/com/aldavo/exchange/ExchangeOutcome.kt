package com.aldavo.exchange

/**
 * What the logging app did with a request.
 */
enum class ExchangeOutcome {
    Imported,
    Cancelled,
    Rejected
}
