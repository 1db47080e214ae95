/*
 * Serial parity modes, each with a numeric code and one-letter label.
 */
package com.aldavo.integration.radio

enum class SerialParity(val code: Int, val label: String) { None(0,"N"), Odd(1,"O"), Even(2,"E") }
