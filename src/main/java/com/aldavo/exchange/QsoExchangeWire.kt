package com.aldavo.exchange

import android.content.Intent
import android.os.Bundle

/**
 * Reads the exchange extra as a map; a missing extra or a null value throws.
 */
@Suppress("DEPRECATION")
fun Intent.wireFields(): Map<String, Any> {
    val bundle = requireNotNull(getBundleExtra(QsoExchange.EXTRA))
    return bundle.keySet().associateWith { requireNotNull(bundle.get(it)) }
}

/**
 * Null values are left out of the Bundle.
 */
fun Map<String, Any?>.wireBundle(): Bundle = Bundle().apply {
    forEach { (key, value) ->
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
        }
    }
}
