/*
 * Draws a floating pill at the top centre that shows the assistant's voice state, and a tap opens
 * it into a small control panel. The caller passes listening, responding and processing flags,
 * plus the live audio level and the partial transcript. The pill's size, border gradient and inner
 * content all come from those flags, with expanded mode first, then listening, responding and
 * processing in that order. Expansion is local remembered state, so the caller never sees it. Two
 * infinite animations drive the sine-based waveform bars and the pulsing dot. Taps in the expanded
 * panel go back out through onMicClick, or through onActionClick as fixed command strings.
 */
package com.soltavex.assistant.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltavex.assistant.R
import kotlin.math.sin

/**
 * Muted grey shared by the close icon and the action-button labels; private to this file.
 */
private val jarvisMuted = Color(0xFF94A3B8)

/**
 * Apart from the expand toggle, every visual branch is recomputed from the parameters on each
 * recomposition, so the caller drives the overlay by changing the flags. If several flags are true
 * at once, listening wins over responding, which wins over processing, for both size and content.
 */
@Composable
fun JarvisNotchOverlay(
    isListening: Boolean,
    isResponding: Boolean = false,
    isProcessing: Boolean = false,
    audioRms: Float,
    partialText: String,
    onMicClick: () -> Unit,
    onActionClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only this composable changes this value, through the pill tap and the close button, so the
    // parent cannot open or close the panel.
    var notchState by remember { mutableStateOf(NotchState.COMPACT) }

    // Both animations below keep running for as long as the overlay is composed, whatever state it
    // is showing.
    val infiniteTransition = rememberInfiniteTransition(label = "notchAnimations")

    // Sweeps from 0 to about 2π, one full sine cycle, every 1400 ms and then restarts, so
    // sin(wavePhase + offset) loops once per cycle for the bars.
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.283f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "notchWavePhase"
    )

    // Eases from 95% to 115% over 800 ms and back again, which gives the live-indicator dot its
    // pulse.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "notchPulseScale"
    )

    // The target width follows the same priority as the content branches below. The bouncy,
    // low-stiffness spring makes the pill overshoot a little when it resizes, for example when it
    // grows from 136 dp idle to 280 dp as listening starts.
    val notchWidth by animateDpAsState(
        targetValue = when {
            notchState == NotchState.EXPANDED -> 340.dp
            isListening -> 280.dp
            isResponding -> 270.dp
            isProcessing -> 240.dp
            else -> 136.dp
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "notchWidth"
    )

    // The expanded height of 175 dp has to hold the header, two lines of status text and the
    // action row inside the 6 dp vertical padding. Listening and responding share 48 dp, so
    // switching between them animates only the width.
    val notchHeight by animateDpAsState(
        targetValue = when {
            notchState == NotchState.EXPANDED -> 175.dp
            isListening -> 48.dp
            isResponding -> 48.dp
            isProcessing -> 42.dp
            else -> 32.dp
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "notchHeight"
    )

    // Uses the default spring rather than the bouncy one, so only the size overshoots, not the
    // corner rounding.
    val notchCorners by animateDpAsState(
        targetValue = if (notchState == NotchState.EXPANDED) 28.dp else 22.dp,
        label = "notchCorners"
    )

    // The outer box spans the full width only so it can centre the pill at the top; the pill has
    // its own animated width.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            modifier = Modifier
                .width(notchWidth)
                .height(notchHeight)
                .graphicsLayer {
                    shadowElevation = 18.dp.toPx() // HUD 3D floating shadow
                    // Setting clip and the rounded shape on the layer keeps the gradient
                    // background, drawn after it, inside the rounded corners, and makes the shadow
                    // follow the same outline.
                    clip = true
                    shape = RoundedCornerShape(notchCorners)
                }
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xF5060A12), Color(0xF5101827))
                    )
                )
                .border(
                    width = if (isListening) 1.8.dp else if (isResponding) 1.8.dp else 1.dp,
                    brush = if (isListening) {
                        // There are four border gradients: multicolour while listening, gold and
                        // cyan while responding, blue and cyan while processing, and faint cyan
                        // when idle. Using the same rounded shape as the layer keeps the stroke on
                        // the clipped edge.
                        Brush.horizontalGradient(
                            listOf(SiriCyan, SiriPurple, SiriMagenta, JarvisGold, SiriCyan)
                        )
                    } else if (isResponding) {
                        Brush.horizontalGradient(
                            listOf(JarvisGold, JarvisCyan, JarvisGold)
                        )
                    } else if (isProcessing) {
                        Brush.horizontalGradient(
                            listOf(Color(0xFF3B82F6), JarvisCyan, Color(0xFF3B82F6))
                        )
                    } else {
                        Brush.horizontalGradient(
                            listOf(
                                JarvisCyan.copy(alpha = 0.6f),
                                Color(0x3300F0FF),
                                JarvisCyan.copy(alpha = 0.6f)
                            )
                        )
                    },
                    shape = RoundedCornerShape(notchCorners)
                )
                .clickable {
                    // A tap anywhere on the pill toggles expansion, and because padding comes
                    // after clickable, the padded margin can be tapped too. Inner clickables such
                    // as the close button and the action buttons consume their own taps, so
                    // pressing them does not also toggle the pill.
                    notchState = if (notchState == NotchState.COMPACT) NotchState.EXPANDED else NotchState.COMPACT
                }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Expanded mode shows the panel whatever the listening, responding or processing flags
            // say.
            if (notchState == NotchState.EXPANDED) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Header: Sub-Title + Close Button
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .background(Brush.radialGradient(listOf(Color.White, JarvisCyan)))
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "J.A.R.V.I.S. NOTCH HUD",
                                color = JarvisCyan,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                        }
                        // Always collapses the pill, unlike the pill tap, which toggles.
                        IconButton(
                            onClick = { notchState = NotchState.COMPACT },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "Close notch", tint = jarvisMuted)
                        }
                    }

                    // Status Text
                    Text(
                        text = if (partialText.isBlank()) {
                            // With no transcript, the message depends only on isResponding. Any
                            // non-blank partial text replaces it, wrapped in quotes and limited to
                            // two lines.
                            if (isResponding) "Vocalizing response, sir..."
                            else "Acoustic Sensor Active • Tap action or speak, sir."
                        } else {
                            "\"$partialText\""
                        },
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        maxLines = 2
                    )

                    // Row of quick action controls
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The action buttons send fixed lowercase command phrases to
                        // onActionClick, and the caller decides what each phrase does.
                        NotchActionButton(
                            icon = Icons.Default.Call,
                            label = "Answer",
                            tint = SiriEmerald,
                            onClick = { onActionClick("answer call") }
                        )
                        NotchActionButton(
                            icon = Icons.Default.CallEnd,
                            label = "Cut Call",
                            tint = Color(0xFFEF4444),
                            onClick = { onActionClick("cut the call") }
                        )
                        NotchActionButton(
                            icon = Icons.Default.CameraAlt,
                            label = "Camera",
                            onClick = { onActionClick("open camera") }
                        )
                        NotchActionButton(
                            icon = Icons.Default.Settings,
                            label = "Settings",
                            onClick = { onActionClick("open settings") }
                        )
                        // The mic button calls onMicClick directly instead of sending a phrase.
                        // Its label and tint flip with isListening, so it reads Stop while
                        // listening.
                        NotchActionButton(
                            icon = Icons.Default.Mic,
                            label = if (isListening) "Stop" else "Listen",
                            tint = if (isListening) JarvisGold else JarvisCyan,
                            onClick = onMicClick
                        )
                    }
                }
            } else if (isListening) {
                // HUD waveform displayed in compact mode when listening
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Live indicator
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer {
                                // Scaling in the graphics layer changes only how the dot is drawn,
                                // not the layout, so it still takes 16 dp in the row while it
                                // pulses.
                                scaleX = pulseScale
                                scaleY = pulseScale
                            }
                            .clip(CircleShape)
                            .background(Brush.radialGradient(listOf(Color.White, JarvisCyan, SiriPurple)))
                    )

                    // Only the first 24 characters of the transcript are shown in the compact
                    // pill.
                    Text(
                        text = if (partialText.isBlank()) "Hearing, sir..." else partialText.take(24),
                        color = JarvisCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // Dynamic Waveform Bars
                    Canvas(modifier = Modifier.size(38.dp, 18.dp)) {
                        val barCount = 5
                        val barWidth = 3.dp.toPx()
                        // Spreads the leftover width evenly between the five bars. On the 38 dp
                        // canvas with 3 dp bars, each gap is (38 - 15) / 4 = 5.75 dp, converted to
                        // pixels by density.
                        val spacing = (size.width - barCount * barWidth) / (barCount - 1)
                        val canvasHeight = size.height
                        val cy = canvasHeight / 2f

                        for (i in 0 until barCount) {
                            // Each bar is shifted 1.2 radians from the one before it, so the peaks
                            // travel across the bars as wavePhase advances.
                            val animOffset = sin(wavePhase + i.toFloat() * 1.2f)
                            // Bars grow with the audio level
                            val heightFactor = 0.5f * audioRms + 0.35f * (animOffset + 1.2f)
                            // The audio term adds to the sine term. With audioRms at 0, the factor
                            // runs from 0.35 * 0.2 = 0.07, raised to the 0.2 floor, up to 0.35 *
                            // 2.2 = 0.77. At audioRms 0.5, the peak of 0.25 + 0.77 = 1.02 is
                            // capped at 1.0, so each bar's length stays between 20% and 100% of
                            // the canvas height.
                            val normalizedH = heightFactor.coerceIn(0.2f, 1.0f)
                            val barHeight = canvasHeight * normalizedH

                            // Centres each bar in its 3 dp slot: bar 0 sits at 1.5 dp and bar 4 at
                            // 4 * 8.75 + 1.5 = 36.5 dp, which is 1.5 dp in from the right edge.
                            val startX = i.toFloat() * (barWidth + spacing) + barWidth / 2f
                            drawLine(
                                color = if (i % 2 == 0) SiriCyan else SiriPurple,
                                start = Offset(startX, cy - barHeight / 2f),
                                end = Offset(startX, cy + barHeight / 2f),
                                strokeWidth = barWidth,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
            } else if (isResponding) {
                // HUD waveform displayed in compact pill when J.A.R.V.I.S. is speaking
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Pulsing Sphere
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer {
                                scaleX = pulseScale
                                scaleY = pulseScale
                            }
                            .clip(CircleShape)
                            .background(Brush.radialGradient(listOf(Color.White, JarvisGold, JarvisCyan)))
                    )

                    Text(
                        text = "J.A.R.V.I.S. Responding",
                        color = JarvisGold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Custom Waveform
                    Canvas(modifier = Modifier.size(38.dp, 18.dp)) {
                        // Uses the same bar layout as the listening waveform, but the heights come
                        // from the animation alone; audioRms is not used here.
                        val barCount = 5
                        val barWidth = 3.dp.toPx()
                        val spacing = (size.width - barCount * barWidth) / (barCount - 1)
                        val cy = size.height / 2f

                        for (i in 0 until barCount) {
                            // Multiplying the phase by 1.8 moves this wave faster than the
                            // listening one, and the 0.9 radian step between bars stretches it
                            // wider.
                            val animOffset = sin(wavePhase * 1.8f + i.toFloat() * 0.9f)
                            // The range works out from 0.4 * 0.2 = 0.08, lifted to the 0.25 floor,
                            // up to 0.4 * 2.2 = 0.88, so these bars never reach the full canvas
                            // height.
                            val heightFactor = (0.4f * (animOffset + 1.2f)).coerceIn(0.25f, 1.0f)
                            val barHeight = size.height * heightFactor

                            val startX = i.toFloat() * (barWidth + spacing) + barWidth / 2f
                            drawLine(
                                color = if (i % 2 == 0) JarvisGold else JarvisCyan,
                                start = Offset(startX, cy - barHeight / 2f),
                                end = Offset(startX, cy + barHeight / 2f),
                                strokeWidth = barWidth,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
            } else if (isProcessing) {
                // Processing shows a static dot and text; neither infinite animation is used in
                // this branch.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(JarvisCyan)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Processing, sir...",
                        color = JarvisCyan,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The idle pill shows the app logo as decoration, hence the null content
                    // description, next to the name text.
                    Image(
                        painter = painterResource(id = R.drawable.jarvis_logo),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp).clip(RoundedCornerShape(3.dp))
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "JARVIS",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws a circular icon above a small label, with JarvisCyan as the default tint. The label is
 * also the icon's content description, so screen readers announce the same word that is shown.
 */
@Composable
private fun NotchActionButton(
    icon: ImageVector,
    label: String,
    tint: Color = JarvisCyan,
    onClick: () -> Unit
) {
    // The whole column, icon and label together, is the tap target.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color(0xFF1E293B)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(17.dp),
                tint = tint
            )
        }
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = label,
            color = jarvisMuted,
            fontSize = 9.sp
        )
    }
}
