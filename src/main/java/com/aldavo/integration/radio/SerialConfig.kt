/*
 * Serial port settings checked on construction, so any out-of-range value throws
 * IllegalArgumentException.
 */
package com.aldavo.integration.radio

data class SerialConfig(val baud: Int = 38_400, val bits: Int = 8, val stop: Int = 1, val parity: SerialParity = SerialParity.None, val timeout: Long = 750, val poll: Long = 750) {
    init {
        // Baud must exactly match a listed rate, so 14400 fails.
        require(baud in baudRates && bits in 5..8 && stop in 1..2)
        require(timeout in 100..3_000 && poll in 500..5_000)
    }
    companion object { val baudRates = listOf(1200,2400,4800,9600,19200,38400,57600,115200) }
}
