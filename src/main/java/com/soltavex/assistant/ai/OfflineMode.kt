package com.soltavex.assistant.ai

/**
 * The offline engine's mode; it starts in STANDARD.
 */
enum class OfflineMode {
    STANDARD,
    OFFLINE_PRIVATE,
    ANDROID_APP_INTELLIGENCE
}
