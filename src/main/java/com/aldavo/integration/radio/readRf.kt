package com.aldavo.integration.radio

import com.aldavo.rig.CatSnapshot
import com.aldavo.rig.RigCommandEngine

/**
 * Hands the CAT snapshot to the engine, which reads the RF settings.
 */
suspend fun readRf(engine: RigCommandEngine, sample: CatSnapshot) = engine.readRfSettings(sample)
