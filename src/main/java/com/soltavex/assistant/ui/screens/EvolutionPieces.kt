/*
 * Supplies fixed composable content for the evolution screen: a label for an action that starts a
 * deep reflection, and an empty-state block for when no shortcuts have been generated. Both are
 * vals on one object and take a layout scope as receiver, so they can go straight into a caller's
 * Row or Column slot without extra wrapping. Neither reads nor holds any state.
 */
package com.soltavex.assistant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.ui.components.SiriCyan

internal object EvolutionPieces {
    /**
     * The RowScope receiver matches the content slot of a Material3 Button, so the icon, spacer
     * and text become row children laid out left to right. The icon has a null description because
     * the text beside it already names the action.
     */
    internal val deepReflectionLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AutoFixHigh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SiriCyan
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Trigger Autonomous Deep Reflection",
            color = SiriCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The lambda runs in the caller's ColumnScope but wraps its own Column, so the 16.dp padding
     * and the centering apply only to this block.
     */
    internal val noShortcutsYet: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.FlashOn,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color(0xFF475569)
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "No shortcuts auto-generated yet.",
                color = Color(0xFF94A3B8),
                fontSize = 13.sp
            )
            // This is a smaller, dimmer secondary line under the message above, and it tells the
            // user how entries come to appear in this list.
            Text(
                text = "Repeat any command twice (or correct JARVIS with \"No, open X instead\") to see autonomous rules appear here.",
                color = Color(0xFF64748B),
                fontSize = 11.sp
            )
        }
    }
}
