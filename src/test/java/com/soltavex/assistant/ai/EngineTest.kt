/*
 * Exercises LocalAiEngine end to end on the real Room database. TestSupport.engine resets the
 * database, model files and state bus with the network offline, and then builds the engine. ask
 * blocks on processQuery and returns the ChatMessage, whose text, action type, payload and labels
 * are checked. Side effects are read back through the memory, evolution and model components that
 * the engine exposes. Several tests depend on earlier prompts in the same test, so the order of
 * ask calls within a test is part of what is checked.
 */
package com.soltavex.assistant.ai

import android.content.ContentValues
import android.provider.MediaStore
import com.soltavex.assistant.TestSupport
import com.soltavex.assistant.TestSupport.ask
import com.soltavex.assistant.ai.model.ModelDownloadStatus
import com.soltavex.assistant.data.model.MemoryCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 4–6 and 8–10 through LocalAiEngine as the view model creates it, on the real database. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Built per test instance, so each test method gets its own offline engine on a freshly
     * deleted database.
     */
    private val engine = TestSupport.engine()

    @Test
    fun chatRoutesEachPromptToOneReply() {
        val greeting = engine.ask("hello jarvis")
        assertEquals("GREETING", greeting.actionResult?.actionType)
        assertEquals("Offline Telemetry Logged", greeting.confidenceLabel)
        // Offline and with no model files, an open-ended prompt gets the not-downloaded reply
        // instead of generated text.
        assertTrue(engine.ask("tell me a story").text.contains("not been downloaded"))
    }

    @Test
    fun notesAreSavedAndListed() {
        assertEquals("Saved note: \"buy milk\"", engine.ask("take a note buy milk").text)
        assertEquals("Here are your notes (1):\n1. buy milk", engine.ask("show notes").text)
    }

    @Test
    fun mathsRunsWordedAndBare() {
        assertEquals("12 * 3 = 36", engine.ask("calculate 12 * 3").text)
        // The bare form words its reply differently from "calculate": whole results print as
        // integers, fractional ones with two decimals (5 / 2 gives 2.50), and 2*3+4 gives 10, so
        // multiplication binds tighter than addition.
        assertEquals("Local Integer Engine calculated: 36", engine.ask("12*3").text)
        assertEquals("Local Integer Engine calculated: 2.50", engine.ask("5 / 2").text)
        assertEquals("Local Integer Engine calculated: Error (division by zero)", engine.ask("1/0").text)
        assertEquals("Local Integer Engine calculated: 10", engine.ask("2*3+4").text)
        // Subtraction runs left to right: (10 - 2) - 3 = 5, not 10 - (2 - 3) = 11.
        assertEquals("10 - 2 - 3 = 5", engine.ask("calculate 10 - 2 - 3").text)
    }

    @Test
    fun memoriesAreRememberedRecalledAndSummarized() {
        val remembered = engine.ask("remember that my favorite food is pizza")
        assertEquals("I have stored this in your local private memory: \"my favorite food is pizza\"", remembered.text)
        assertEquals(MemoryCategory.FACT, remembered.memoryItem?.category)
        assertTrue(engine.ask("what do you remember").text.contains("my favorite food is pizza"))
        val summary = engine.ask("summarize my memories").text
        // A single remembered fact counts as short-term and adds nothing to the long-term count.
        assertTrue(summary.contains("Short-term memories (24h TTL): 1"))
        assertTrue(summary.contains("Long-term memories (7d TTL): 0"))
        assertTrue(summary.contains("[FACT] My favorite food is: my favorite food is pizza"))
    }

    @Test
    fun memorySummaryReadsWhatTheDatabaseHeldAtStart() {
        engine.ask("my name is Tony Stark")
        // A second engine on the same context reopens what the first stored; its memories are
        // loaded with getAllMemories before the stats prompt, which the check expects to list the
        // earlier fact.
        val restarted = TestSupport.run { com.soltavex.assistant.ai.LocalAiEngine(app) }
        runBlocking { restarted.memoryEngine.getAllMemories() }
        assertTrue(restarted.ask("memory stats").text.contains("Identity: my name is Tony Stark"))
    }

    @Test
    fun memoryPatternsPickKeyAndCategory() {
        val memory = engine.memoryEngine
        runBlocking {
            // analyzeAndRemember returns null for text that no pattern matches, so !! makes a
            // missed pattern fail here; key and category come from the phrase's wording.
            val preference = memory.analyzeAndRemember("my favorite color is blue")!!
            assertEquals("color" to MemoryCategory.PREFERENCE, preference.key to preference.category)
            val person = memory.analyzeAndRemember("my Mother's name is Maria")!!
            assertEquals("Mother" to MemoryCategory.PERSON, person.key to person.category)
            assertNull(memory.analyzeAndRemember("open the pod bay doors"))
            // Two stored items give two embeddings, which shows that the unmatched command added
            // none.
            assertEquals(2, memory.getMemoryStats()["Indexed Vector Embeddings"])
        }
    }

    @Test
    fun correctionReroutesTheEarlierPrompt() {
        // The correction refers to the prompt before it, so this ask must come first; afterwards
        // the same wording routes to the NAVIGATION payload.
        engine.ask("take me home")
        val correction = engine.ask("no, I meant open maps")
        assertTrue(correction.text.contains("when you mention \"take me home\", I will prioritize open maps"))
        val rerouted = engine.ask("take me home")
        assertEquals("NAVIGATION", rerouted.actionResult?.payload)
    }

    @Test
    fun repeatedCommandBecomesLearnedShortcut() {
        // Two rounds with an unrelated prompt in between yield exactly one shortcut, as single()
        // checks. The third use triggers that shortcut, and its log counts 3 uses.
        repeat(2) { engine.ask("calculate 12 * 3"); engine.ask("tell me about kotlin") }
        val shortcuts = runBlocking { engine.autoEvolutionEngine.getAllShortcuts() }
        assertEquals("calculate 12 * 3" to "CALCULATE", shortcuts.single().triggerPattern to shortcuts.single().actionType)
        val triggered = engine.ask("calculate 12 * 3")
        assertEquals("12 * 3 = 36", triggered.text)
        assertEquals("Triggered Learned Shortcut: 'calculate 12 * 3' (used 3 times)", triggered.thinkingLog)
        assertTrue(engine.ask("show evolution").text.contains("Learned Shortcuts: 1"))
    }

    @Test
    fun offlineModelDownloadsAndAnswers() {
        // substringBefore(".") compares only the reply's first sentence.
        assertEquals("Switching to Offline Private AI mode", engine.ask("switch to offline brain").text.substringBefore("."))
        assertEquals(OfflineMode.OFFLINE_PRIVATE, engine.offlineModelEngine.mode)
        assertEquals("Scanner Engine Active", engine.ask("app intelligence mode").confidenceLabel)
        // downloadModel suspends, and runBlocking waits until the status is READY, so the next
        // prompt is answered by the model; deleteModel returns the status to NOT_DOWNLOADED.
        runBlocking { engine.modelManager.downloadModel() }
        assertEquals(ModelDownloadStatus.READY, engine.modelManager.downloadState.value.status)
        assertTrue(engine.ask("tell me a story").text.startsWith("Running in Offline Neural Mode"))
        assertTrue(engine.ask("what time is it in this city").text.startsWith("Current device time is"))
        engine.modelManager.deleteModel()
        assertEquals(ModelDownloadStatus.NOT_DOWNLOADED, engine.modelManager.downloadState.value.status)
    }

    @Test
    fun appConceptsAreExplained() {
        assertTrue(engine.ask("what apps are installed").actionResult!!.success)
        assertTrue(engine.ask("explain whatsapp").text.contains("WhatsApp"))
        assertEquals("APP_INTELLIGENCE", engine.ask("android concepts").actionResult?.actionType)
    }

    @Test
    fun latestPhotoIsAnalyzedAndRemembered() {
        // With no image in MediaStore yet, the reply carries the NO_MEDIA payload.
        assertEquals("NO_MEDIA", engine.ask("analyze latest photo").actionResult?.payload)
        val photo = TestSupport.app.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "shot.png") }
        )!!
        // The inserted row's URI now yields a 40 × 30 PNG, which is the resolution the analysis
        // must report.
        TestSupport.servePng(photo)
        val reply = engine.ask("analyze latest photo")
        assertTrue(reply.text.contains("Resolution: 40 × 30"))
        assertTrue(reply.text.contains("Regarding your inquiry: \"Inspect latest photo\""))
        // No reply line may start with a space.
        assertTrue(reply.text.lines().none { it.startsWith(" ") })
        assertTrue(engine.memoryEngine.memories.value.any { it.category == MemoryCategory.SYSTEM })
    }
}
