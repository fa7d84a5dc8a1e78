/*
 * Draws three animated Compose canvas effects that share one colour palette: a glowing rounded
 * border at the canvas edges, a set of sine waves, and a ringed emblem with a triangular core.
 * Each composable drives its motion from a rememberInfiniteTransition and reads the animated
 * floats inside a Canvas lambda, so every frame redraws from the current values. All three take
 * listening or speaking flags plus an audioRms level from the caller and turn them into sizes and
 * amplitudes. audioRms is read only while listening, and the edge glow and waveform clamp it to
 * 0..10 first.
 */
package com.soltavex.assistant.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Shared palette: Jarvis tech tones and Siri accents
val JarvisCyan = Color(0xFF00F0FF)
val JarvisBlue = Color(0xFF007AFF)
val JarvisGold = Color(0xFFFFD700)
val JarvisAmber = Color(0xFFFF9500)
val JarvisDarkNavy = Color(0xFF080C14)

/**
 * The Siri-named cyan, blue and orange entries are aliases of the Jarvis values, so changing
 * JarvisCyan, JarvisBlue or JarvisAmber also recolours them.
 */
val SiriCyan = JarvisCyan
val SiriBlue = JarvisBlue
val SiriPurple = Color(0xFFAF52DE)
val SiriMagenta = Color(0xFFFF2D55)
val SiriOrange = JarvisAmber
val SiriEmerald = Color(0xFF10B981)

/**
 * Fades a layered sweep-gradient border with corner glows in and out at the canvas edges. Any of
 * the four state flags turns it on; isListening wins over isSpeaking when sizing strokes, while
 * isSpeaking wins over isProcessing when choosing colours.
 */
@Composable
fun SiriEdgeGlow(
    isActive: Boolean,
    modifier: Modifier = Modifier,
    isListening: Boolean = false,
    isProcessing: Boolean = false,
    isSpeaking: Boolean = false,
    audioRms: Float = 0f
) {
    // The fade is declared before the early return so it keeps animating while the glow turns off.
    // The border vanishes once alpha reaches 0.01 or below, just before the 400 ms tween ends.
    val alpha by animateFloatAsState(
        targetValue = if (isActive || isListening || isProcessing || isSpeaking) 1f else 0f,
        animationSpec = tween(400, easing = FastOutSlowInEasing),
        label = "edgeGlowAlpha"
    )

    // Returning here skips the infinite transition and the Canvas, so an inactive glow composes no
    // animation and draws nothing.
    if (alpha <= 0.01f) return

    val infinite = rememberInfiniteTransition(label = "siriScreenEdge")
    
    val rotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isProcessing) 2200 else if (isSpeaking) 3200 else 4500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "edgeRotation"
    )

    // Swings between 0.85 and 1.15 and back, twice as fast while speaking; both breathing stroke
    // widths and the corner-glow size scale with it.
    val baseBreathe by infinite.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isSpeaking) 600 else 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breathingWave"
    )

    Canvas(
        modifier = modifier.fillMaxSize()
    ) {
        val w = size.width
        val h = size.height
        val cornerRadius = 40.dp.toPx()

        // Listening adds 0.12 per unit of clamped RMS, e.g. baseBreathe 1.0 with audioRms 5 gives
        // 1.6, and at most 2.35 at RMS 10. Speaking stretches only the upper half of the breath:
        // 1.15 becomes 1.3 while 0.85 stays 0.85.
        val dynamicScale = if (isListening) {
            val rmsVal = audioRms.coerceIn(0f, 10f)
            baseBreathe + (rmsVal * 0.12f)
        } else if (isSpeaking) {
            baseBreathe + ((baseBreathe - 0.85f) * 0.5f)
        } else {
            baseBreathe
        }

        // Multiplying by alpha makes the strokes thin out as the glow fades, not only turn
        // transparent.
        val breathe = dynamicScale * alpha

        // Sweep colors depend on state: speaking, processing, or otherwise
        val gradientColors = if (isSpeaking) {
            // Each list ends on its first colour so the sweep gradient meets itself without a seam
            // at the 0/360 degree join. Colour alphas already include alpha and drawRoundRect
            // multiplies by alpha again, so opacity falls roughly with the square of the fade.
            listOf(
                JarvisGold.copy(alpha = alpha * 0.95f),
                SiriPurple.copy(alpha = alpha * 0.9f),
                JarvisCyan.copy(alpha = alpha * 0.95f),
                SiriMagenta.copy(alpha = alpha * 0.85f),
                JarvisGold.copy(alpha = alpha * 0.95f)
            )
        } else if (isProcessing) {
            listOf(
                JarvisCyan.copy(alpha = alpha * 0.95f),
                Color.White.copy(alpha = alpha * 0.9f),
                SiriPurple.copy(alpha = alpha * 0.95f),
                JarvisBlue.copy(alpha = alpha * 0.9f),
                JarvisCyan.copy(alpha = alpha * 0.95f)
            )
        } else {
            listOf(
                SiriCyan.copy(alpha = alpha * 0.95f),
                SiriPurple.copy(alpha = alpha * 0.9f),
                SiriMagenta.copy(alpha = alpha * 0.92f),
                JarvisGold.copy(alpha = alpha * 0.88f),
                SiriBlue.copy(alpha = alpha * 0.9f),
                SiriCyan.copy(alpha = alpha * 0.95f)
            )
        }

        // Centring the sweep on the canvas makes the colours run around the border rather than
        // across it.
        val brush = Brush.sweepGradient(
            colors = gradientColors,
            center = Offset(w / 2f, h / 2f)
        )

        // Layer 1: Outer wide glow strokes
        val outerStroke = Stroke(width = (32.dp.toPx() * breathe).coerceAtLeast(16.dp.toPx()))
        // Each stroke is centred on the rectangle's outline at the canvas edge, so half its width
        // falls outside the canvas bounds. The floor keeps this band at least 16 dp: breathe 0.3
        // would give 9.6 dp and is raised to 16 dp.
        drawRoundRect(
            brush = brush,
            topLeft = Offset.Zero,
            size = Size(w, h),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            alpha = alpha * 0.45f,
            style = outerStroke
        )

        // Layer 2: Mid glow strokes
        val midStroke = Stroke(width = (14.dp.toPx() * breathe).coerceAtLeast(8.dp.toPx()))
        // The mid band breathes the same way with an 8 dp floor and is drawn at higher opacity
        // over the wide band.
        drawRoundRect(
            brush = brush,
            topLeft = Offset.Zero,
            size = Size(w, h),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            alpha = alpha * 0.8f,
            style = midStroke
        )

        // Layer 3: Crisp inner core border
        val coreStroke = Stroke(width = 3.5.dp.toPx())
        // A fixed 3.5 dp width, so this line does not breathe.
        drawRoundRect(
            brush = brush,
            topLeft = Offset.Zero,
            size = Size(w, h),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            alpha = alpha * 0.98f,
            style = coreStroke
        )

        // Layer 4: Four glowing corner-point "pearls"
        val cornersList = listOf(
            Offset(cornerRadius, cornerRadius),
            Offset(w - cornerRadius, cornerRadius),
            Offset(cornerRadius, h - cornerRadius),
            Offset(w - cornerRadius, h - cornerRadius)
        )

        // The glow is drawn at 1.5 times this radius, e.g. 18 dp at breathe 1.0 gives a 27 dp
        // glow.
        val dotRadius = 18.dp.toPx() * breathe
        // Corners are listed top-left, top-right, bottom-left, bottom-right and inset by the
        // corner radius, so each glow sits at the centre of a corner arc. Every colour list has at
        // least five entries, so corners take colours 0 to 3 in order.
        cornersList.forEachIndexed { index, point ->
            val colorBase = gradientColors[index % gradientColors.size]
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(colorBase, Color.Transparent),
                    center = point,
                    radius = dotRadius * 1.5f
                ),
                radius = dotRadius * 1.5f,
                center = point,
                alpha = alpha * 0.65f
            )
        }
    }
}

/**
 * Draws four overlapping sine curves across the canvas width, each with its own colour, spatial
 * frequency and phase shift, all advancing with one shared looping phase.
 */
@Composable
fun SiriLiquidWaveform(
    isListening: Boolean,
    isSpeaking: Boolean,
    audioRms: Float = 0f,
    modifier: Modifier = Modifier
) {
    val infinite = rememberInfiniteTransition(label = "siriWaveform")
    // The phase covers one full cycle in 2 s and restarts; 0 and 2π give the same sine values, so
    // the restart shows no jump.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = (2 * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    Canvas(
        modifier = modifier
    ) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f

        // Amplitude is in pixels: on a 100 px tall canvas, listening at RMS 5 gives 22 + 14 = 36
        // px, speaking 35 px and idle 10 px. The RMS term does not scale with height.
        val targetAmp = if (isListening) {
            val rmsVal = audioRms.coerceIn(0f, 10f)
            h * 0.22f + (rmsVal * 2.8f)
        } else if (isSpeaking) {
            h * 0.35f
        } else {
            h * 0.10f
        }

        // Each entry is colour, frequency multiplier and phase shift in radians; the shifts spread
        // the four curves apart along the cycle.
        val optimalColors = listOf(
            Triple(SiriCyan, 1f, 0f),
            Triple(SiriPurple, 1.6f, 1.2f),
            Triple(SiriMagenta, 2.2f, 2.4f),
            Triple(JarvisGold, 0.8f, 3.6f)
        )

        optimalColors.forEach { (color, frequency, shift) ->
            val path = Path()
            // Forty segments give 41 points per curve, joined by straight lines.
            val samples = 40
            
            // The loop's first pass moves to x 0 again, where the window makes the offset zero, so
            // the start point stays the same.
            path.moveTo(0f, centerY)
            for (i in 0..samples) {
                val fraction = i.toFloat() / samples
                val x = fraction * w
                
                // The window is zero at both ends and one at mid-width, pinning every curve to the
                // centre line at the edges and letting it reach full amplitude only in the middle.
                val windowCurve = sin(fraction * Math.PI).toFloat()
                // 0.025 times frequency radians per pixel sets the wavelength, e.g. frequency 1
                // repeats about every 251 px and frequency 2.2 about every 114 px.
                val waveY = sin((0.025f * x * frequency) + phase + shift) * targetAmp * windowCurve
                val posY = centerY + waveY
                
                if (i == 0) path.moveTo(x, posY) else path.lineTo(x, posY)
            }

            drawPath(
                path = path,
                color = color.copy(alpha = 0.85f),
                style = Stroke(width = 2.8.dp.toPx(), cap = StrokeCap.Round)
            )
        }
    }
}

/**
 * --- Jarvis Arc Reactor ---
 * A high-tech, mechanical holographic energy ring.
 * Layers:
 * 1. Glowing back plate and outer tick ring (clockwise)
 * 2. Fixed middle ring
 * 3. Inner spinning spokes (counter-clockwise)
 * 4. Glowing triangular energy core in the center
 * While listening, the core and tick ring scale with the microphone RMS.
 */
@Composable
fun JarvisArcReactor(
    isListening: Boolean,
    audioRms: Float = 0f,
    modifier: Modifier = Modifier
) {
    val infinite = rememberInfiniteTransition(label = "arcReactor")
    
    // Outer rotation ring (clockwise)
    val outerRotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "outerRotation"
    )
    
    // Inner mechanical ring (counter-clockwise, high speed)
    val innerRotation by infinite.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "innerRotation"
    )
    
    val coreScale by infinite.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "corePulse"
    )
    
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val center = Offset(w / 2f, h / 2f)
        // On a 220 px square this gives 100 px, so idle ticks ending at 0.94 of the radius stay
        // within the 110 px half-width, while the back plate at 1.5 times reaches 150 px. While
        // listening, reactiveScale is the pulse plus 0.45 per RMS unit, e.g. pulse 1.0 at RMS 2
        // gives 1.9.
        val radius = size.minDimension / 2.2f
        
        // Audio-reactive volume scaling
        val reactiveScale = if (isListening) coreScale + (audioRms * 0.45f) else 1.0f
        
        // 1. Core holographic energy glowing back plate
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    JarvisCyan.copy(alpha = if (isListening) 0.55f else 0.25f),
                    JarvisBlue.copy(alpha = if (isListening) 0.35f else 0.15f),
                    Color.Transparent
                ),
                center = center,
                radius = radius * 1.5f * reactiveScale
            ),
            radius = radius * 1.5f * reactiveScale,
            center = center
        )
        
        // 2. Rotating outer tick ring
        val tickCount = 12
        // Twelve ticks sit 30 degrees apart and all advance by outerRotation; even indices are
        // full cyan, odd ones translucent gold.
        for (i in 0 until tickCount) {
            val angle = Math.toRadians((i * (360f / tickCount) + outerRotation).toDouble())
            val cosA = cos(angle)
            val sinA = sin(angle)
            
            // Inner coordinates of tick mark
            val x1 = center.x + (radius * 0.82f * cosA).toFloat()
            val y1 = center.y + (radius * 0.82f * sinA).toFloat()
            
            // Outer coordinates of tick mark (pulsating when listening)
            val pulseWidth = (if (isListening) audioRms * 0.15f + 0.98f else 0.94f) * radius
            // Idle ticks run from 0.82 to 0.94 of the radius; while listening the outer end sits
            // at 0.98 plus 0.15 per RMS unit, e.g. RMS 2 reaches 1.28, past the radius itself.
            val x2 = center.x + (pulseWidth * cosA).toFloat()
            val y2 = center.y + (pulseWidth * sinA).toFloat()
            
            val isMajorTick = i % 2 == 0
            drawLine(
                color = if (isMajorTick) JarvisCyan else JarvisGold.copy(alpha = 0.8f),
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = 2.5f.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        
        // 3. Middle fixed glowing ring
        drawCircle(
            color = JarvisCyan.copy(alpha = 0.5f),
            radius = radius * 0.72f,
            center = center,
            style = Stroke(width = 1.5.dp.toPx())
        )
        
        // 4. Inner Mechanical Spinning Wire (Blueprint style)
        val innerSpokes = 6
        // Six spokes 60 degrees apart span 0.35 to 0.65 of the radius, inside the fixed ring at
        // 0.72. innerRotation runs from 360 down to 0, which with screen y pointing down turns
        // them counter-clockwise, once every 4 s against the ticks' 6 s.
        for (i in 0 until innerSpokes) {
            val angle = Math.toRadians((i * (360f / innerSpokes) + innerRotation).toDouble())
            val cosA = cos(angle)
            val sinA = sin(angle)
            
            val x1 = center.x + (radius * 0.35f * cosA).toFloat()
            val y1 = center.y + (radius * 0.35f * sinA).toFloat()
            val x2 = center.x + (radius * 0.65f * cosA).toFloat()
            val y2 = center.y + (radius * 0.65f * sinA).toFloat()
            
            drawLine(
                color = JarvisCyan.copy(alpha = 0.75f),
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = 2.dp.toPx()
            )
        }
        
        // 5. High-tech futuristic triangular core nexus in center
        val triRadius = radius * 0.38f * reactiveScale
        val triPath = Path()
        // Vertices are 120 degrees apart, starting at -90 degrees so the first one points straight
        // up, and the triangle turns at half the tick ring's angle.
        for (i in 0 until 3) {
            val angle = Math.toRadians((i * 120.0) - 90.0 + (outerRotation * 0.5))
            val tx = center.x + (triRadius * cos(angle)).toFloat()
            val ty = center.y + (triRadius * sin(angle)).toFloat()
            if (i == 0) triPath.moveTo(tx, ty) else triPath.lineTo(tx, ty)
        }
        // Closing the path makes the gold stroke trace the third edge back to the first vertex.
        // The fill's radial gradient spans triRadius, so it is white at the centre and reaches the
        // blue stop at the vertices.
        triPath.close()
        
        // Glowing core triangle nexus
        drawPath(
            path = triPath,
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White,
                    JarvisCyan,
                    JarvisBlue.copy(alpha = 0.8f)
                ),
                center = center,
                radius = triRadius
            )
        )
        // Outer triangle boundary highlight
        drawPath(
            path = triPath,
            color = JarvisGold,
            style = Stroke(width = 2.5.dp.toPx())
        )
    }
}
