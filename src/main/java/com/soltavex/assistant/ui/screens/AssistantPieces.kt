/*
 * Holds ready-made composable slot pieces for the assistant screen: small icons, a progress row
 * for a list and a card shown while a reply is spoken. Each piece is a val on one object, so every
 * caller passes the same lambda instance into another composable's slot. The receiver types set
 * where a piece can go: the progress row needs a lazy list item scope, the card needs an animated
 * visibility scope, and the icons take no receiver. No piece holds or reads state; each only emits
 * fixed layout, text and colors.
 */
package com.soltavex.assistant.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.ui.components.JarvisCyan
import com.soltavex.assistant.ui.components.SiriLiquidWaveform
import com.soltavex.assistant.ui.components.SiriPurple

internal object AssistantPieces {
    /**
     * Sized at 15.dp to match the close icon in removePhotoIcon.
     */
    internal val clearancesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Security,
            contentDescription = "Clearances",
            modifier = Modifier.size(15.dp),
            tint = JarvisCyan
        )
    }

    /**
     * Its LazyItemScope receiver matches the content parameter of LazyListScope.item, so it can be
     * handed straight to an item of a lazy list. CenterVertically keeps the 16.dp spinner level
     * with the 12.sp text.
     */
    internal val processingRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = JarvisCyan,
                strokeWidth = 2.dp
            )
            // Arrangement.Start adds no spacing of its own, so this Spacer supplies the 10.dp gap
            // between spinner and text.
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Running on-device neural processing, sir...",
                color = JarvisCyan,
                fontSize = 12.sp
            )
        }
    }

    /**
     * Takes AnimatedVisibilityScope as receiver, so it fits the content parameter of
     * AnimatedVisibility. Modifier order matters: the bottom padding comes first so the 8.dp gap
     * lies outside the card, clip comes before background so the fill gets the 18.dp corners, the
     * border reuses that shape to follow them, and the last padding insets the content inside the
     * border.
     */
    internal val speakingCard: @Composable AnimatedVisibilityScope.() -> Unit = {
        // Waveform is always shown in its speaking state here
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF0F172A))
                .border(1.dp, Color(0x44AF52DE), RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card's 16.dp horizontal padding plus this 8.dp puts the waveform 24.dp in from
            // each side of the border, in a 28.dp tall strip.
            SiriLiquidWaveform(
                isListening = false,
                isSpeaking = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .padding(horizontal = 8.dp)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "J.A.R.V.I.S. Responding...",
                color = SiriPurple,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * Shares the 15.dp size of clearancesIcon; the content description gives screen readers the
     * remove action, since the lambda has no text label.
     */
    internal val removePhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove photo",
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF94A3B8)
        )
    }

    internal val attachPhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = "Attach Photo / Album",
            modifier = Modifier.size(20.dp),
            tint = JarvisCyan
        )
    }

    /**
     * Drawn at 19.dp, 1.dp smaller than attachPhotoIcon's 20.dp. It carries a description because
     * it emits no text of its own to name the action.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Transmit",
            modifier = Modifier.size(19.dp),
            tint = Color.Black
        )
    }
}
