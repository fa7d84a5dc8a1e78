package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * One remembered fact, with the prompt it was learned from.
 */
data class MemoryItem(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val value: String,
    val category: MemoryCategory,
    val confidence: Float = 1.0f,
    val createdAt: Long = System.currentTimeMillis(),
    val lastAccessedAt: Long = System.currentTimeMillis(),
    val accessCount: Int = 1,
    val originalPrompt: String = ""
)
