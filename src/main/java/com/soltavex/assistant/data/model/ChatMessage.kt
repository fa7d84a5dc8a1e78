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
    val isOfflineMode: Boolean = true,
    val imageUri: String? = null, // Optional attached Image
    val actionResult: ActionResult? = null, // Optional action result
    val webSources: List<WebSource> = emptyList(),
    val memoryItem: MemoryItem? = null,
    val thinkingLog: String? = null,
    val isError: Boolean = false,
    val confidenceLabel: String? = null,
)
