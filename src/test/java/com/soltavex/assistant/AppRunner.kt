package com.soltavex.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import search.SearchStub

/**
 * The README's start command, not a test: runs the app in Robolectric with the search stand-in,
 * types each line of -Dlines (separated by '|') into the chat, taps Transmit, waits for the reply,
 * prints the chat and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val stub = SearchStub(File("stubs/search/topics.tsv").toPath())
        System.setProperty("omni.search.endpoint", stub.start(0))
        val lines = System.getProperty("lines", "hello").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var viewModel: AssistantViewModel
            scenario.onActivity { viewModel = ViewModelProvider(it)[AssistantViewModel::class.java] }
            for (line in lines) {
                val before = viewModel.messages.value.size
                rule.onNode(hasSetTextAction()).performTextInput(line)
                rule.onNodeWithContentDescription("Transmit").performClick()
                try { rule.waitUntil(20_000) { viewModel.messages.value.size >= before + 2 && !viewModel.isProcessing.value } } catch (e: Throwable) { println("DEBUG " + viewModel.messages.value.map { it.text } + " " + viewModel.isProcessing.value); Thread.getAllStackTraces().forEach { (t, s) -> println("THREAD " + t.name); s.take(25).forEach { f -> println("   " + f) } }; throw e }
            }
            rule.waitForIdle()
            viewModel.messages.value.forEach { println((if (it.isUser) "YOU:    " else "JARVIS: ") + it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        stub.stop()
    }
}
