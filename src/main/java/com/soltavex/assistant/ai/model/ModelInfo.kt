/*
 * Holds the descriptive metadata and download source for one model.
 */
package com.soltavex.assistant.ai.model

data class ModelInfo(
    val id: String,
    val name: String,
    val version: String,
    val parameterCount: String,
    val sizeBytes: Long,
    val downloadUrl: String,
    val description: String
)
