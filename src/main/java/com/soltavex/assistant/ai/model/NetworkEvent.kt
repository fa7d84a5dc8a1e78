package com.soltavex.assistant.ai.model

/**
 * A network elevation request and its status (PROMPTING, COMPLETED, DENIED).
 */
data class NetworkEvent(val status: String)
