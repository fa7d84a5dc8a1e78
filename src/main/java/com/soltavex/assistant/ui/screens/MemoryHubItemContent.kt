package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.soltavex.assistant.data.model.MemoryItem
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel

// Renders the memory card at the given index; deleting goes through the view model
class MemoryHubItemContent(
    private val items: List<MemoryItem>,
    private val viewModel: AssistantViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The callback captures item.id when this card is composed, so it deletes the item shown
        // here.
        MemoryCardItem(
            item,
            { viewModel.deleteMemory(item.id) }
        )
    }
}
