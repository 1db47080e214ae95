/*
 * Two labels that CatReads.protocol returns for the command encoding it recognizes.
 */
package com.aldavo.rig

enum class CatProtocol { Ascii, YaesuBinary }
