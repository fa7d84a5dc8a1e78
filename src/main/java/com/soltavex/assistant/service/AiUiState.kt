package com.soltavex.assistant.service

/**
 * What the assistant is doing, as shown by the notch.
 */
enum class AiUiState {
    IDLE,
    LISTENING,
    PROCESSING,
    RESPONDING
}
