package com.soltavex.assistant.ai.model

/**
 * Snapshot of a model download: its status, percent, megabytes so far and total, and an optional
 * error message.
 */
data class DownloadProgress(
    val status: ModelDownloadStatus,
    val progressPercent: Int = 0,
    val downloadedMB: Float = 0f,
    val totalMB: Float = 0f,
    val errorMessage: String? = null
)
