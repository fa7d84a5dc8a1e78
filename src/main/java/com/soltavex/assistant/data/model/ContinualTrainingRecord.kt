package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * Represents a piece of distilled knowledge learned on a topic.
 */
data class ContinualTrainingRecord(
    val id: String = UUID.randomUUID().toString(),
    val topicKey: String,
    val distilledKnowledge: String,
    val trainingWeight: Float = 1.0f,
    val source: String = "Online Learning Loop",
    val learnedAt: Long = System.currentTimeMillis()
)
