package com.aldavo.rig

/**
 * Links a reply mask with the parameter name it stands for.
 */
class ReplyFlag(val mask: ReplyMask, val parameter: String)
