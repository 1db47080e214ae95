/*
 * The display choice that CatRfSettings carries: Direct or PitchOffset.
 */
package com.aldavo.rig

enum class CwDisplay { Direct, PitchOffset }
