/*
 * Drives MainActivity's Compose screens the way a user would. FreshAppRule resets app state with
 * the network online before the compose rule launches the activity, and the view model comes from
 * that activity for assertions. Replies, memory writes and model downloads finish off the main
 * thread, so tests poll with await or waitForText. These pump Compose and sleep in real time, for
 * at most 20 seconds. The tests fire the TextToSpeech init callback and deliver recognizer results
 * themselves, and photo-picker and permission results are returned through the shadow activity.
 */
package com.soltavex.assistant.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.soltavex.assistant.FreshAppRule
import com.soltavex.assistant.MainActivity
import com.soltavex.assistant.TestSupport
import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.InteractionLogItem
import com.soltavex.assistant.service.AiUiState
import com.soltavex.assistant.service.JarvisStateBus
import com.soltavex.assistant.service.JarvisWakeService
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The screens of MainActivity, launched as the app is, driven through their controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshAppRule()).around(compose)

    /**
     * Read on each use; the provider returns the same instance as long as the activity lives.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[AssistantViewModel::class.java]

    /** Waits in real time, letting the main looper run, for work that the app does on other threads. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Throws IllegalStateException after the deadline, so a missing result fails the test
            // instead of hanging it.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Without substring, a node's text must match exactly.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        await { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun transmit(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Transmit").performClick()
    }

    /**
     * The latest TextToSpeech instance, which the Speak button and speakText use.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun registerRecognitionService() {
        val service = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        shadowOf(TestSupport.app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    @Test
    fun transmittedCommandGetsItsReplyAndCanBeSpoken() {
        compose.onNodeWithText("ONLINE").assertExists()
        transmit("calculate 12 * 3")
        waitForText("12 * 3 = 36")
        // Speech is not ready yet, so the reply is not spoken and the wake word may listen again.
        assertEquals(AiUiState.IDLE, JarvisStateBus.state.value)
        // Once speech is ready, Speak on the newest message speaks its text, and stopSpeaking
        // returns the bus to IDLE.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onAllNodesWithContentDescriptionSpeak().last().performClick()
        assertEquals("12 * 3 = 36", tts().lastSpokenText)
        viewModel.speakText("Stand by, sir.")
        viewModel.stopSpeaking()
        assertEquals(AiUiState.IDLE, JarvisStateBus.state.value)
    }

    /**
     * Collects every node whose content description is Speak into a list, so last() is the newest
     * message's button; the first fetch does not change the result.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionSpeak() =
        onAllNodes(androidx.compose.ui.test.hasContentDescription("Speak")).fetchSemanticsNodes().let {
            onAllNodes(androidx.compose.ui.test.hasContentDescription("Speak"))
        }.let { nodes -> List(nodes.fetchSemanticsNodes().size) { nodes[it] } }

    @Test
    fun attachedPhotoIsSentForAnalysis() {
        val photo = Uri.parse("content://media/external/images/media/41")
        TestSupport.servePng(photo, 64, 48)
        // The attach button starts an activity for result; answering it with RESULT_OK and the
        // photo URI attaches the served 64 × 48 PNG.
        compose.onNodeWithContentDescription("Attach Photo / Album").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        compose.onNodeWithContentDescription("Attached photo").assertExists()
        compose.onNodeWithContentDescription("Transmit").performClick()
        waitForText("Resolution: 64 × 48", substring = true)
        // The user's message keeps the photo's URI as a string.
        assertEquals(photo.toString(), viewModel.messages.value.first { it.isUser && it.imageUri != null }.imageUri)
    }

    @Test
    fun memoryHubAddsSearchesDeletesAndClears() {
        compose.onNodeWithText("Memory Hub").performClick()
        compose.onNodeWithContentDescription("Add Memory").performClick()
        compose.onNode(hasSetTextAction() and hasText("Subject / Key (e.g. Favorite Coffee)")).performTextReplacement("Favorite Coffee")
        // A save with only the key filled keeps the dialog open; the next save, with details,
        // stores the memory.
        compose.onNodeWithText("Save to Memory").performClick()
        compose.onNodeWithText("Remember New Fact").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Details / Fact (e.g. Double shot Oat Latte)")).performTextReplacement("Flat white")
        compose.onNodeWithText("Save to Memory").performClick()
        waitForText("Flat white")
        // A SYSTEM memory added straight through the view model, not through the dialog.
        viewModel.addManualMemory("Suit", "Mark 42", com.soltavex.assistant.data.model.MemoryCategory.SYSTEM)
        waitForText("Mark 42")

        // With the dialog gone, the only text field is the search; "white" hides the other entry
        // and leaves one Delete button.
        compose.onNode(hasSetTextAction()).performTextInput("white")
        await { compose.onAllNodesWithText("Mark 42").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Delete Memory").performClick()
        await { viewModel.memories.value.size == 1 }

        compose.onNodeWithText("Clear All").performClick()
        await { viewModel.memories.value.isEmpty() }
    }

    @Test
    fun evolutionShowsReportsAndDeepReflectionRefreshesThem() {
        compose.onNodeWithText("Evolution").performClick()
        // The fresh database has no logged interactions; a row written directly counts only after
        // deep reflection rebuilds the report.
        waitForText("Interactions analyzed: 0")
        compose.onNodeWithText("No shortcuts auto-generated yet.").assertExists()
        compose.onNodeWithText("System Diagnostics").assertExists()
        runBlocking {
            AssistantDatabase.getInstance(TestSupport.app).logInteraction(
                InteractionLogItem(userPrompt = "battery", parsedIntent = "BATTERY_CHECK", isLocal = true, success = true)
            )
        }
        // performScrollTo brings the button into view on the 891dp-high screen before clicking.
        compose.onNodeWithText("Trigger Autonomous Deep Reflection").performScrollTo().performClick()
        await { viewModel.evolutionReport.value?.totalInteractions == 1 }
        waitForText("Interactions analyzed: 1")
    }

    @Test
    fun modelDialogDownloadsAndEvolutionDeletesTheModel() {
        compose.onNodeWithContentDescription("Neural Models").performClick()
        compose.onNodeWithText("Download Neural Models").performClick()
        // The download runs through the view model; the dialog is closed afterwards with Cancel.
        await { viewModel.downloadProgress.value.status.name == "READY" }
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Evolution").performClick()
        compose.onNodeWithText("Status: READY").performScrollTo()
        compose.onNodeWithText("Delete Model").performScrollTo().performClick()
        waitForText("Status: NOT_DOWNLOADED")
    }

    @Test
    fun voiceQueryIsAnsweredAloudAndHandsFreeListensAgain() {
        registerRecognitionService()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithContentDescription("Start listening").performClick()
        compose.waitForIdle()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The partial result shows as text first; the final result is answered and spoken, because
        // speech is initialised.
        shadowOf(recognizer).triggerOnPartialResults(results("bat"))
        waitForText("bat")
        shadowOf(recognizer).triggerOnResults(results("battery"))
        waitForText("currently", substring = true)
        assertTrue(tts().lastSpokenText.startsWith("Arc Reactor power core"))
        // The utterance ends, and hands-free mode opens the microphone again half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A new recognizer instance shows that listening restarted.
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== recognizer)
    }

    @Test
    fun clearancesStartTheWakeServiceOnceTheMicIsAllowed() {
        compose.onNodeWithText("Clearances").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // The permission request is an activity for result whose names extra lists what is asked.
        val asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertTrue(Manifest.permission.RECORD_AUDIO in asked && Manifest.permission.READ_CALL_LOG in asked)
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The zeros in the results array equal PERMISSION_GRANTED for every name, and the
        // microphone is also granted on the shadow app, so the wake service starts.
        activity.receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size))
        )
        compose.waitForIdle()
        assertEquals(JarvisWakeService::class.java.name, shadowOf(TestSupport.app).nextStartedService.component?.className)
        // generateSequence stops at the first null, so single() scans every queued launch for the
        // overlay settings page.
        val overlayPage = generateSequence { activity.nextStartedActivity }.single { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        assertEquals("package:com.soltavex.assistant", overlayPage.dataString)
    }

    @Test
    fun voiceWithoutRecognitionServiceSaysSo() {
        compose.onNodeWithContentDescription("Start listening").performClick()
        // No recognition service is registered here, so pressing the microphone puts the
        // unavailable notice in the chat.
        waitForText("Voice input module is unavailable", substring = true)
    }

    /**
     * A bundle shaped like recognizer results, with one candidate string.
     */
    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
}
