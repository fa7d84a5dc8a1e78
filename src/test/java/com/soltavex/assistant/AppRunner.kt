/*
 * Drives the real chat screen from the command line and reports what it shows. The rule chain runs
 * FreshAppRule first, which resets app state and marks the network online, and only then lets the
 * compose rule launch MainActivity. The compose rule has no @Rule of its own, so it runs only
 * inside the chain, after the reset. Each prompt goes through the text field and the Transmit
 * button, and the view model's message list is polled until the reply appears. Afterwards the chat
 * is printed with a speaker prefix, and the window is drawn into a PNG.
 */
package com.soltavex.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: starts MainActivity in Robolectric, online, with the
 * search stand-in of stubs/, types each line of -Dlines (separated by '|') into the chat, taps
 * Transmit, waits for the reply, prints the chat and saves the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRunner {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshAppRule(online = true)).around(compose)

    @Test
    fun run() {
        val viewModel = ViewModelProvider(compose.activity)[AssistantViewModel::class.java]
        // Splitting "a | b |" gives "a ", " b " and "", and trimming and dropping empties leaves
        // two prompts; with the property unset, the only prompt is hello.
        val lines = System.getProperty("lines", "hello").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        for (line in lines) {
            val before = viewModel.messages.value.size
            compose.onNode(hasSetTextAction()).performTextInput(line)
            compose.onNodeWithContentDescription("Transmit").performClick()
            val end = System.currentTimeMillis() + 60_000
            // Waits until two new messages exist, the prompt and its reply, and processing has
            // stopped, or until 60 s pass; a timeout is not reported, and the loop moves on to the
            // next line.
            while ((viewModel.messages.value.size < before + 2 || viewModel.isProcessing.value) && System.currentTimeMillis() < end) {
                compose.waitForIdle()
                Thread.sleep(20)
            }
        }
        compose.waitForIdle()
        viewModel.messages.value.forEach { println((if (it.isUser) "YOU:    " else "JARVIS: ") + it.text) }
        val view = compose.activity.window.decorView
        // The bitmap takes the laid-out decor view's size; createBitmap throws if either side is
        // zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target/ must already exist or opening
        // the stream fails.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
