/*
 * Tests JarvisWakeService and how MainActivity handles the launches it makes, under Robolectric.
 * setUp resets app state and registers a recognition service component, so the speech recognizer
 * is reported available. The service is obtained as the app requests it: MainActivity, holding the
 * microphone permission, asks to start it, and the test builds the service from that request.
 * Results are read from the shadow application's queue of started activities, as MainActivity
 * intents with EXTRA_ extras, and from the shared JarvisStateBus.
 */
package com.soltavex.assistant.service

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.soltavex.assistant.MainActivity
import com.soltavex.assistant.TestSupport
import com.soltavex.assistant.ui.viewmodel.AssistantViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Job 13 and the launches it makes (job 12): the wake service, its notch and MainActivity's handling. */
@RunWith(RobolectricTestRunner::class)
class WakeServiceTest {
    /**
     * An empty rule launches no activity; it only gives access to Compose content that the
     * service's overlay and hand-built activities show.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = TestSupport.app

    @Before
    fun setUp() {
        TestSupport.freshApp()
        // A component answering the RecognitionService interface in the shadow package manager;
        // without one, voice input is reported unavailable.
        val recognizer = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    /**
     * Runs every task now queued on the main looper, such as work the service posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Grants the microphone, starts MainActivity, and creates the service it asked for. */
    private fun startServiceFromActivity(): JarvisWakeService {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The activity is needed only for its start request, so it is destroyed at once.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val request = shadowOf(app).nextStartedService
        assertEquals(JarvisWakeService::class.java.name, request.component?.className)
        // flags 0 and startId 1; idle then lets the service's posted set-up run.
        val service = Robolectric.buildService(JarvisWakeService::class.java, request).create().startCommand(0, 1).get()
        idle()
        return service
    }

    private fun nextLaunch(): Intent {
        // Each call removes one intent from the queue; with none queued it returns null and the
        // class-name check fails.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return intent
    }

    private fun hear(text: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        // Delivers the phrase as the single result to the newest recognizer, which is the one the
        // service created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    @Test
    fun runsInTheForegroundWithItsNotification() {
        val service = startServiceFromActivity()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        // The ongoing flag is tested as a bit within flags.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun notchActionLaunchesTheCommand() {
        val service = startServiceFromActivity()
        // Overlays allowed after the service started: its next start shows the notch.
        ShadowSettings.setCanDrawOverlays(true)
        // A second start with a null intent and startId 2, now allowed to draw overlays.
        service.onStartCommand(null, 0, 2)
        idle()
        // The first clickable node opens the notch's controls; Answer then launches MainActivity
        // with the query "answer call".
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.onNodeWithContentDescription("Answer").performClick()
        assertEquals("answer call", nextLaunch().getStringExtra("EXTRA_COMMAND_QUERY"))

        // While the app listens, the notch's Stop stops that listening.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = ViewModelProvider(controller.get())[AssistantViewModel::class.java]
        viewModel.startListening()
        idle()
        // Ready-for-speech puts the app into listening, so the notch shows Stop; the launch that
        // Stop makes is delivered as a new intent.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(Bundle())
        compose.onNodeWithContentDescription("Stop").performClick()
        controller.newIntent(nextLaunch())
        assertEquals(false, viewModel.isListening.value)
        assertEquals(AiUiState.IDLE, JarvisStateBus.state.value)
    }

    @Test
    fun wakeWordLaunchesTheCommandOrListening() {
        startServiceFromActivity()
        hear("Jarvis open camera")
        assertEquals("open camera", nextLaunch().getStringExtra("EXTRA_COMMAND_QUERY"))
        // The looper clock moves two seconds between the two wake phrases.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The wake word alone carries no command, so the launch asks to start listening; speech
        // without it launches nothing, and the queue stays null.
        hear("jarvis")
        assertTrue(nextLaunch().getBooleanExtra("EXTRA_AUTO_START_LISTENING", false))
        hear("what a nice day")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun ringingCallLaunchesWithTheCaller() {
        startServiceFromActivity()
        // A ringing broadcast with a number; the service's receiver turns it into a launch.
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234")
        )
        idle()
        val launch = nextLaunch()
        assertTrue(launch.getBooleanExtra("EXTRA_INCOMING_CALL", false) && launch.getBooleanExtra("EXTRA_AUTO_START_LISTENING", false))
        assertEquals("5551234", launch.getStringExtra("EXTRA_CALLER_NUMBER"))
    }

    @Test
    fun mainActivityAnswersLaunchCommands() {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("EXTRA_COMMAND_QUERY", "calculate 2 + 2")
        ).setup()
        val viewModel = ViewModelProvider(controller.get())[AssistantViewModel::class.java]
        // Polls in real time, because the reply is produced off the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (viewModel.messages.value.none { it.text == "2 + 2 = 4" } && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(viewModel.messages.value.any { it.text == "2 + 2 = 4" })
        // A rotation recreates the activity with the same intent; the command is not sent again.
        controller.recreate()
        // The view model outlives recreation and still holds the first send; sending again would
        // make the count 2.
        assertEquals(1, viewModel.messages.value.count { it.text == "calculate 2 + 2" })
    }

    @Test
    fun incomingCallLaunchIsAnnouncedThenListens() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Reports TextToSpeech as initialised, so the announcement is actually spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra("EXTRA_AUTO_START_LISTENING", true)
                .putExtra("EXTRA_INCOMING_CALL", true)
                .putExtra("EXTRA_CALLER_NUMBER", "5551234")
        )
        idle()
        assertEquals(
            "Incoming call from 5551234, sir. Say 'Answer' or 'Cut the call'.",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        )
        // A recognizer intent shows that listening started after the announcement.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent)
        // The greeting ends while the app listens for the answer: the bus keeps the wake word away.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(Bundle())
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onDone("greeting")
        // The bus stays LISTENING, not IDLE, after the utterance ends.
        assertEquals(AiUiState.LISTENING, JarvisStateBus.state.value)
    }
}
