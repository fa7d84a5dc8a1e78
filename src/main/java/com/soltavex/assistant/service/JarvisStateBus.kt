package com.soltavex.assistant.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Carries the assistant's live state from the view model to the wake service and its notch.
 */
object JarvisStateBus {
    private val _state = MutableStateFlow(AiUiState.IDLE)
    val state: StateFlow<AiUiState> = _state.asStateFlow()

    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText.asStateFlow()

    private val _audioRms = MutableStateFlow(0f)
    val audioRms: StateFlow<Float> = _audioRms.asStateFlow()

    private val _responseText = MutableStateFlow("")
    val responseText: StateFlow<String> = _responseText.asStateFlow()

    fun updateState(state: AiUiState) {
        _state.value = state
    }

    fun updatePartialText(text: String) {
        _partialText.value = text
    }

    fun updateAudioRms(rms: Float) {
        _audioRms.value = rms
    }

    fun updateResponseText(text: String) {
        _responseText.value = text
    }
}
