package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.soltavex.assistant.data.model.ChatMessage
import com.soltavex.assistant.ui.components.ChatMessageItem
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

// Renders the chat message at the given index; speaking goes through the view model
class AssistantScreenItemContent(
    private val items: List<ChatMessage>,
    private val viewModel: AssistantViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val message = items[index]
        // speakText runs only when ChatMessageItem invokes the callback, with whatever text that
        // component passes.
        ChatMessageItem(
            message,
            { viewModel.speakText(it) }
        )
    }
}
