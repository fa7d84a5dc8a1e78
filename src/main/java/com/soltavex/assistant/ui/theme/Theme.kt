/*
 * Chooses the Material colour scheme for the app and wraps the given content in MaterialTheme. It
 * uses wallpaper-based dynamic colours when these are requested on Android 12 or later, and
 * otherwise the fixed dark or light palette built from the shared component colours.
 */
package com.soltavex.assistant.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.soltavex.assistant.ui.components.JarvisBlue
import com.soltavex.assistant.ui.components.JarvisCyan
import com.soltavex.assistant.ui.components.JarvisDarkNavy
import com.soltavex.assistant.ui.components.JarvisGold
import com.soltavex.assistant.ui.components.SiriMagenta
import com.soltavex.assistant.ui.components.SiriPurple

/**
 * The dark palette puts black text on the cyan primary and white text on the navy background and
 * the slate surface.
 */
private val DarkColors = darkColorScheme(
    primary = JarvisCyan,
    onPrimary = Color.Black,
    secondary = SiriPurple,
    tertiary = JarvisGold,
    background = JarvisDarkNavy,
    onBackground = Color.White,
    surface = Color(0xFF0F172A),
    onSurface = Color.White,
    error = SiriMagenta
)

private val LightColors = lightColorScheme(
    primary = JarvisBlue,
    onPrimary = Color.White,
    secondary = SiriPurple,
    tertiary = JarvisGold,
    background = Color(0xFFF1F5F9),
    onBackground = JarvisDarkNavy,
    surface = Color.White,
    onSurface = JarvisDarkNavy,
    error = SiriMagenta
)

/**
 * Both flags default to false, so a caller that passes nothing gets the fixed light palette; the
 * system dark setting is not read here.
 */
@Composable
fun OmniAssistantTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // dynamicColor alone is not enough: below API 31 the when falls through to the fixed
        // palettes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
