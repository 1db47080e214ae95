/*
 * Possible end states of a transmit attempt, including an unknown result.
 */
package com.aldavo.integration.radio

enum class TxOutcome { Completed, Cancelled, Fault, Unknown }
