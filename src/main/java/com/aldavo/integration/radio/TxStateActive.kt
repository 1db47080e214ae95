/*
 * Counts a TxState as active while Transmitting or Stopping, otherwise inactive.
 */
package com.aldavo.integration.radio

val TxState.active: Boolean get() = this is TxState.Transmitting || this is TxState.Stopping
