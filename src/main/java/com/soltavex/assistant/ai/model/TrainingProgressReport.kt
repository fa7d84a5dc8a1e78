/*
 * Holds three read-only values, a learned-node count, latest topic and status text, with
 * value-based equality from the data class.
 */
package com.soltavex.assistant.ai.model

data class TrainingProgressReport(
    val totalNodesLearned: Int,
    val latestTopicTrained: String,
    val trainingStatus: String
)
