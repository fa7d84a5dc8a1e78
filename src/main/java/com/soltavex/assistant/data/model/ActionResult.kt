package com.soltavex.assistant.data.model

/**
 * Outcome of an action, with its type and payload.
 */
data class ActionResult(
    val success: Boolean,
    val message: String,
    val actionType: String = "",
    val payload: String = ""
)
