/*
 * Two sources a time value can have: session start or manual entry.
 */
package com.aldavo.exchange

enum class TimeOrigin {
    SessionStart,
    Manual
}
