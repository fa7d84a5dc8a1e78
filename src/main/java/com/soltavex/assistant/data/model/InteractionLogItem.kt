package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * Represents a logged interaction.
 */
data class InteractionLogItem(
    val id: String = UUID.randomUUID().toString(),
    val userPrompt: String,
    val parsedIntent: String,
    val isLocal: Boolean,
    val success: Boolean,
    val feedback: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
