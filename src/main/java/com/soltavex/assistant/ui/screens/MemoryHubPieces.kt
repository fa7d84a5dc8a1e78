/*
 * Gathers the fixed icons and text labels for the memory hub screen's search field, list actions
 * and add-fact dialog. Each is a composable lambda kept on one object and passed into a Material3
 * slot, such as a text field's placeholder or label or a button's content. None holds state.
 */
package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object MemoryHubPieces {
    /**
     * No tint is given, so the icon takes LocalContentColor from whatever slot it is placed in.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Memory"
        )
    }

    internal val clearAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear All", color = Color(0xFFEF4444), fontSize = 12.sp)
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Search remembered facts...", color = Color(0xFF64748B), fontSize = 13.sp)
    }

    /**
     * This icon is decorative and so has a null description, unlike deleteIcon, which names its
     * action for screen readers.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = Color(0xFF64748B))
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete Memory", tint = Color(0xFF64748B))
    }

    internal val newFactTitle: @Composable () -> Unit = {
        Text(text = "Remember New Fact", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Neither field label sets a color, so both follow the text color that the enclosing text
     * field supplies. The example in brackets shows the kind of input expected.
     */
    internal val keyLabel: @Composable () -> Unit = {
        Text(text = "Subject / Key (e.g. Favorite Coffee)")
    }

    internal val detailsLabel: @Composable () -> Unit = {
        Text(text = "Details / Fact (e.g. Double shot Oat Latte)")
    }

    /**
     * The save and cancel labels take RowScope so that they fit the content slot of a Material3
     * button.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save to Memory", color = Color.Black)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = Color(0xFF94A3B8))
    }
}
