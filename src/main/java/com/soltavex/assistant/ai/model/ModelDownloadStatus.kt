package com.soltavex.assistant.ai.model

/**
 * Lifecycle states that a model download reports through DownloadProgress.
 */
enum class ModelDownloadStatus {
    NOT_DOWNLOADED,
    DOWNLOADING,
    READY,
    FAILED
}
