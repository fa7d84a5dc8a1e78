package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * Represents a single message in the conversation.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val isLocal: Boolean = true,
    val imageUri: String? = null, // Optional attached Image
    val actionResult: ActionResult? = null, // Optional action result
    val webSources: List<WebSource> = emptyList(),
    val rememberedFact: MemoryItem? = null,
    val learnedInsight: String? = null,
)
