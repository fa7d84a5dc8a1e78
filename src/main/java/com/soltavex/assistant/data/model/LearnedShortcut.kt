package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * A prompt seen often enough to be routed straight to the intent it resolved to.
 */
data class LearnedShortcut(
    val id: String = UUID.randomUUID().toString(),
    val triggerPattern: String,
    val actionType: String,
    val parametersJson: String = "{}",
    val usageCount: Int = 1,
    val lastUsedAt: Long = System.currentTimeMillis()
)
