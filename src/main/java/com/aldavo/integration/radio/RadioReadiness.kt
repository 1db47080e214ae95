/*
 * Five readiness states for the radio, declared from Unavailable through Fault.
 */
package com.aldavo.integration.radio

enum class RadioReadiness { Unavailable, Disconnected, Connecting, Ready, Fault }
