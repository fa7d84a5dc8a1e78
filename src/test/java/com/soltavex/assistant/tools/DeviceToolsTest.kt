/*
 * Runs device commands through a fresh offline LocalAiEngine and checks what Android services
 * record, as Robolectric shadows expose it. That covers started activity intents, camera torch
 * state, music-stream volume and a sticky battery broadcast. Helpers add what a command looks for,
 * a camera with a flash unit or a launcher activity for a package, before the prompt that needs
 * it. The last test goes online to query the search service whose endpoint TestSupport set. It
 * then checks that a later offline engine still answers the topic it fetched.
 */
package com.soltavex.assistant.tools

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.AlarmClock
import androidx.core.content.FileProvider
import com.soltavex.assistant.TestSupport
import com.soltavex.assistant.TestSupport.ask
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Jobs 2, 3 and 7: device, app and web commands reach the real controllers. */
@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {
    private val engine = TestSupport.engine()
    private val app = TestSupport.app

    /**
     * Removes one intent from the queue and returns null when none was started.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun addTorchCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Camera "0" with FLASH_INFO_AVAILABLE true; without any such camera the reply says
        // simulated.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    private fun installLauncherApp(packageName: String) {
        val component = ComponentName(packageName, "$packageName.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun flashlightUsesTheTorchOrSaysSimulated() {
        assertEquals("High-beam illumination engaged (simulated), sir.", engine.ask("flashlight on").text)
        addTorchCamera()
        assertEquals("High-beam illumination engaged, sir.", engine.ask("turn on the flashlight").text)
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        assertTrue(engine.ask("system status").text.contains("Optical Beacon: ONLINE"))
        // The stealth protocol also switches the torch off.
        engine.ask("stealth protocol")
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
    }

    @Test
    fun batteryAndDiagnosticsReadTheDevice() {
        // A level of 21 on a scale of 50 gives 42%, and the charging status selects the recharging
        // wording.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        assertEquals("Arc Reactor power core is at 42% and currently recharging via inductive power, sir.", engine.ask("battery").text)
        assertTrue(engine.ask("diagnostic sweep").text.contains("Arc Reactor Battery: 42% (Inductive Charging Active)"))
        val diagnostics = engine.deviceController.getSystemDiagnostics()
        // Only checks that the storage figures are consistent with each other.
        assertTrue(diagnostics.totalStorageMb >= diagnostics.availableStorageMb)
    }

    @Test
    fun appsAreLaunchedByName() {
        // A MAIN/LAUNCHER activity lets the spoken app name resolve to this package, while an
        // unknown name gives success false.
        installLauncherApp("com.spotify.music")
        val reply = engine.ask("open spotify")
        assertEquals(true, reply.actionResult?.success)
        assertEquals("com.spotify.music", nextStarted().component?.packageName)
        assertEquals(false, engine.ask("open zzzapp").actionResult?.success)
        // The party protocol starts the same installed package again.
        engine.ask("house party protocol")
        assertEquals("com.spotify.music", nextStarted().component?.packageName)
    }

    @Test
    fun alarmsTimersAndCallsStartTheirIntents() {
        engine.ask("set an alarm for 7:30 pm")
        val alarm = nextStarted()
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        // 7:30 pm arrives as 19 and 30; 5 minutes arrives as an EXTRA_LENGTH of 300 seconds.
        assertEquals(19 to 30, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("Timer set for 5 minute(s), sir.", engine.ask("set a timer for 5 minutes").text)
        assertEquals(300, nextStarted().getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        engine.ask("call 555 1234")
        val dial = nextStarted()
        // The number keeps its space in the tel: URI of a dial intent, which needs no call
        // permission.
        assertEquals(Intent.ACTION_DIAL to "tel:555 1234", dial.action to dial.data.toString())
    }

    @Test
    fun messagesAndFilesGoToTheNamedApp() {
        engine.ask("whatsapp Tony: on my way")
        val message = nextStarted()
        // A command naming a messaging app sets that app's package and puts "@" plus the recipient
        // before the message; plain text uses ACTION_SENDTO.
        assertEquals("com.whatsapp" to "@Tony on my way", message.`package` to message.getStringExtra(Intent.EXTRA_TEXT))
        engine.ask("text Pepper: late")
        assertEquals(Intent.ACTION_SENDTO, nextStarted().action)

        // Sharing wraps a send intent in a chooser; the inner intent targets the app's package and
        // carries the FileProvider URI under the app's authority.
        File(app.filesDir, "report.pdf").writeText("%PDF-1.4")
        val reply = engine.ask("share file report.pdf on whatsapp")
        assertEquals("Payload \"report.pdf\" prepared and dispatched via whatsapp, sir.", reply.text)
        val shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.whatsapp", shared.`package`)
        val expected = FileProvider.getUriForFile(app, "com.soltavex.assistant.provider", File(app.filesDir, "report.pdf"))
        assertEquals(expected, shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        // A folder whose name matches is passed over for the newest file.
        File(app.filesDir, "holiday").mkdir()
        assertEquals("Payload \"report.pdf\" prepared and dispatched via whatsapp, sir.", engine.ask("share file holiday on whatsapp").text)
    }

    @Test
    fun volumeCommandsChangeTheMusicStream() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // One volume-up step takes 5 to 6, and mute sets 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        engine.ask("volume up")
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Audio output muted, sir.", engine.ask("mute").text)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun webSearchOnlineTrainsTheOfflineAnswers() {
        // A second engine, online, whose search goes to the local search service.
        val online = TestSupport.engine(online = true)
        val reply = online.ask("search kotlin coroutines")
        assertFalse(reply.isOfflineMode)
        assertTrue(reply.text.startsWith("Coroutines are Kotlin's way"))
        assertEquals("https://kotlinlang.org/docs/coroutines-overview.html", reply.webSources.first().url)

        val unknown = online.ask("search zebra migrations")
        // A topic the service does not cover gets the generic results text, which quotes the whole
        // prompt.
        assertEquals("Here are the live Google Search results for \"search zebra migrations\".", unknown.text)

        TestSupport.setOnline(false)
        // A new offline engine answers the fetched topic from what it stored, while an unfetched
        // topic gets the not-downloaded reply.
        val offline = TestSupport.run { com.soltavex.assistant.ai.LocalAiEngine(app) }
        assertTrue(offline.ask("tell me about kotlin coroutines").text.contains("Coroutines are Kotlin's way"))
        assertTrue(offline.ask("search photosynthesis").text.contains("not been downloaded"))
    }
}
