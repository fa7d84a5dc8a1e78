/*
 * Runs a voice-and-text chat assistant: it keeps the chat log and UI flags as StateFlows, hands
 * queries and photos to LocalAiEngine, reads replies aloud through TextToSpeech and captures
 * speech with SpeechRecognizer. A spoken turn goes through startListening, the recognizer's
 * onResults, sendQuery, the engine, speakText, and finally the utterance listener's onDone. In
 * hands-free mode, onDone then calls startListening again. Every stage also pushes its state,
 * audio level and text to JarvisStateBus. The _isListening, _isProcessing and _isSpeaking flags
 * are shared across these callbacks, and settleState and the delayed restart read them to pick the
 * next state.
 */
package com.soltavex.assistant.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.soltavex.assistant.ai.EvolutionReport
import com.soltavex.assistant.ai.JarvisPersona
import com.soltavex.assistant.ai.LocalAiEngine
import com.soltavex.assistant.ai.model.TrainingProgressReport
import com.soltavex.assistant.data.model.ChatMessage
import com.soltavex.assistant.data.model.LearnedShortcut
import com.soltavex.assistant.data.model.MemoryCategory
import com.soltavex.assistant.data.model.MemoryItem
import com.soltavex.assistant.data.model.SystemDiagnostics
import com.soltavex.assistant.service.AiUiState
import com.soltavex.assistant.service.JarvisStateBus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class AssistantViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Becomes true only inside the TTS init callback when status is SUCCESS; until then, or if
     * init fails, speakText and both reply paths skip speech without any error.
     */
    private var isTtsInitialized = false

    private val localAiEngine = LocalAiEngine(application)

    val isOnline = localAiEngine.networkMonitor.isOnline
    val downloadProgress = localAiEngine.modelManager.downloadState

    /**
     * Seeded with one greeting message; every later append uses += on the value, which builds a
     * new list so the StateFlow emits a change.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(
        listOf(
            ChatMessage(
                text = JarvisPersona.formatGreeting(),
                isUser = false,
                isError = false
            )
        )
    )
    val messages = _messages.asStateFlow()

    private val _isListening = MutableStateFlow(false)
    val isListening = _isListening.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing = _isProcessing.asStateFlow()

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking = _isSpeaking.asStateFlow()

    private val _partialTranscription = MutableStateFlow("")
    val partialTranscription = _partialTranscription.asStateFlow()

    /**
     * Holds the microphone level already normalized to the 0..1 range by onRmsChanged, and reset
     * to 0 whenever listening ends.
     */
    private val _rmsAudioLevel = MutableStateFlow(0f)
    val rmsAudioLevel = _rmsAudioLevel.asStateFlow()

    /**
     * While true, each finished utterance schedules a new startListening, so a spoken reply flows
     * straight into the next listening turn.
     */
    private val _isHandsFreeMode = MutableStateFlow(true) // Default hands free mode active
    val isHandsFreeMode = _isHandsFreeMode.asStateFlow()

    // Self-Evolving Memory logs
    private val _memories = MutableStateFlow<List<MemoryItem>>(emptyList())
    val memories = _memories.asStateFlow()

    // Auto-Evolution report state
    private val _evolutionReport = MutableStateFlow<EvolutionReport?>(null)
    val evolutionReport = _evolutionReport.asStateFlow()

    // Learned shortcuts
    private val _learnedShortcuts = MutableStateFlow<List<LearnedShortcut>>(emptyList())
    val learnedShortcuts = _learnedShortcuts.asStateFlow()

    // Device status snapshot
    private val _systemDiagnostics = MutableStateFlow<SystemDiagnostics?>(null)
    val systemDiagnostics = _systemDiagnostics.asStateFlow()

    // Auto-Training Report state
    private val _trainingReport = MutableStateFlow<TrainingProgressReport?>(null)
    val trainingReport = _trainingReport.asStateFlow()

    private var textToSpeech: TextToSpeech? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Bound to the main looper; startListening posts recognizer setup here and the hands-free
     * restart is delayed here, which lets onCleared drop both with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * TTS setup is asynchronous, so isTtsInitialized may still be false when loadData's first
     * results arrive.
     */
    init {
        // Initialize TTS
        initTts(application)
        // Fetch initial snapshots
        loadData()
    }

    fun toggleHandsFreeMode() {
        _isHandsFreeMode.value = !_isHandsFreeMode.value
    }

    private fun initTts(context: Application) {
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Set up Jarvis's voice format
                val setResult = textToSpeech?.setLanguage(Locale.UK)
                // setLanguage reports a missing or unsupported UK voice through its return code,
                // so the US fallback is tried only for those two codes.
                if (setResult == TextToSpeech.LANG_MISSING_DATA ||
                    setResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Fallback to US English if UK is not available
                    textToSpeech?.setLanguage(Locale.US)
                }

                // Set custom pitch and speech rate
                textToSpeech?.setPitch(0.94f) // Slightly deeper pitch
                textToSpeech?.setSpeechRate(1.03f) // Slightly faster pacing

                // The utterance id is ignored by every callback, so these handlers react the same
                // way to any utterance from this engine.
                textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        _isSpeaking.value = true
                        JarvisStateBus.updateState(AiUiState.RESPONDING)
                    }
                    // settleState sets the bus to LISTENING or IDLE from _isListening, and the
                    // shown response text is cleared once speech ends.
                    override fun onDone(utteranceId: String?) {
                        _isSpeaking.value = false
                        settleState()
                        JarvisStateBus.updateResponseText("")
                        
                        // If hands-free is active, automatically start listening again!
                        if (_isHandsFreeMode.value) {
                            // The flags are checked again when the 500 ms delay ends, so a query
                            // or recognizer started in the meantime is not followed by a second
                            // startListening.
                            mainHandler.postDelayed({
                                if (!_isProcessing.value && !_isListening.value) {
                                    startListening()
                                }
                            }, 500)
                        }
                    }
                    // On a TTS error the state is settled but the response text stays, and no
                    // hands-free restart is scheduled.
                    override fun onError(utteranceId: String?) {
                        _isSpeaking.value = false
                        settleState()
                    }
                })
                isTtsInitialized = true
            }
        }
    }

    /** Refreshes memories, reports, learned shortcuts and system diagnostics. */
    fun loadData() {
        // The five snapshots are fetched one after another in a single coroutine and each flow is
        // updated as soon as its own fetch returns.
        viewModelScope.launch {
            _memories.value = localAiEngine.memoryEngine.getAllMemories()
            _evolutionReport.value = localAiEngine.autoEvolutionEngine.generateEvolutionReport()
            _trainingReport.value = localAiEngine.continualTrainingEngine.getTrainingReport()
            _learnedShortcuts.value = localAiEngine.autoEvolutionEngine.getAllShortcuts()
            _systemDiagnostics.value = localAiEngine.deviceController.getSystemDiagnostics()
        }
    }

    fun downloadOfflineModel() {
        viewModelScope.launch {
            // loadData runs only after downloadModel returns, so the refreshed snapshots reflect
            // the finished download.
            localAiEngine.modelManager.downloadModel()
            loadData()
        }
    }

    fun deleteOfflineModel() {
        // deleteModel runs directly on the caller's thread, outside any coroutine, before the
        // refresh starts.
        localAiEngine.modelManager.deleteModel()
        loadData()
    }

    /** Sends a text query to the engine. */
    fun sendQuery(text: String) {
        // Whitespace-only input becomes empty after trimming and is dropped before any state
        // changes.
        val cleanQuery = text.trim()
        if (cleanQuery.isEmpty()) return

        // Reset partial transcription
        _partialTranscription.value = ""
        JarvisStateBus.updatePartialText("")
        val userMsg = ChatMessage(text = cleanQuery, isUser = true)
        // The user's message is appended before the engine is called, so it shows while the reply
        // is pending.
        _messages.value += userMsg

        _isProcessing.value = true
        JarvisStateBus.updateState(AiUiState.PROCESSING)

        viewModelScope.launch {
            try {
                // Example: a reply that TTS speaks makes speakText set RESPONDING, the finally
                // block below sees a state other than PROCESSING and leaves it, and onDone settles
                // it later.
                val response = localAiEngine.processQuery(cleanQuery)
                _messages.value += response
                loadData() // reload any new self-evolving notes or code shortcuts

                // Speak the response if TTS is available
                if (isTtsInitialized) {
                    speakText(response.text)
                }
            } catch (e: Exception) {
                // Failures show in the chat as an error message with the exception text and are
                // never spoken.
                val errorMsg = ChatMessage(
                    text = "My apologies, sir. An anomaly occurred in the neural subsystem: ${e.message}",
                    isUser = false,
                    isError = true
                )
                _messages.value += errorMsg
            } finally {
                _isProcessing.value = false
                // A reply that is not spoken ends the processing here; a spoken one is RESPONDING.
                if (JarvisStateBus.state.value == AiUiState.PROCESSING) settleState()
            }
        }
    }

    /** Sends a photo with an optional prompt for analysis. */
    fun sendPhotoForAnalysis(imageUriString: String, prompt: String = "") {
        val cleanPrompt = prompt.trim()
        // A blank prompt shows a default caption in the chat, but the engine still receives the
        // trimmed, possibly empty, prompt.
        val userMsg = ChatMessage(
            text = if (cleanPrompt.isNotBlank()) cleanPrompt else "Analyze this photo, Jarvis",
            isUser = true,
            imageUri = imageUriString
        )
        _messages.value += userMsg

        _isProcessing.value = true
        JarvisStateBus.updateState(AiUiState.PROCESSING)

        viewModelScope.launch {
            try {
                val response = localAiEngine.processPhotoAnalysis(imageUriString, cleanPrompt)
                _messages.value += response
                loadData()

                if (isTtsInitialized) {
                    speakText(response.text)
                }
            } catch (e: Exception) {
                val errorMsg = ChatMessage(
                    text = "My apologies, sir. Optical analysis subsystem encountered an anomaly: ${e.message}",
                    isUser = false,
                    isError = true
                )
                _messages.value += errorMsg
            } finally {
                _isProcessing.value = false
                // A reply that is not spoken ends the processing here; a spoken one is RESPONDING.
                if (JarvisStateBus.state.value == AiUiState.PROCESSING) settleState()
            }
        }
    }

    /** Starts system speech recognition on the main thread. */
    fun startListening() {
        val context = getApplication<Application>()
        // When recognition is unavailable, only an error chat message is added; the listening
        // flags and the bus state stay unchanged.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            val msg = ChatMessage(
                text = "Voice input module is unavailable on this device, sir. You may input instructions via text.",
                isUser = false,
                isError = true
            )
            _messages.value += msg
            return
        }

        // Recognizer creation and use are posted to the main thread, as Android requires for
        // SpeechRecognizer.
        mainHandler.post {
            try {
                // Ensure cleanup
                speechRecognizer?.destroy()
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

                speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                    // _isListening turns true only once the recognizer is ready, not when
                    // startListening is called, so the delayed hands-free check can miss a setup
                    // that is still pending.
                    override fun onReadyForSpeech(params: android.os.Bundle?) {
                        _isListening.value = true
                        _partialTranscription.value = "Listening, sir..."
                        JarvisStateBus.updateState(AiUiState.LISTENING)
                        JarvisStateBus.updatePartialText("Listening, sir...")
                    }

                    override fun onBeginningOfSpeech() {
                        // Voice user is talking
                    }

                    override fun onRmsChanged(rmsdB: Float) {
                        // Map dB value to normalized level [0f, 1f] for visualization
                        // Standard dB range in SpeechRecognizer is roughly between -2 and +10
                        val normalized = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
                        _rmsAudioLevel.value = normalized
                        JarvisStateBus.updateAudioRms(normalized)
                    }

                    override fun onBufferReceived(buffer: ByteArray?) {}

                    // End of speech clears only the level and the listening flag; the
                    // transcription and bus state wait for onResults or onError.
                    override fun onEndOfSpeech() {
                        _isListening.value = false
                        _rmsAudioLevel.value = 0f
                        JarvisStateBus.updateAudioRms(0f)
                    }

                    // Any recognizer error resets every listening output and returns the bus to
                    // IDLE; no retry is attempted, even in hands-free mode.
                    override fun onError(error: Int) {
                        _isListening.value = false
                        _rmsAudioLevel.value = 0f
                        _partialTranscription.value = ""
                        JarvisStateBus.updateState(AiUiState.IDLE)
                        JarvisStateBus.updateAudioRms(0f)
                        JarvisStateBus.updatePartialText("")
                    }

                    override fun onResults(results: android.os.Bundle?) {
                        _isListening.value = false
                        _rmsAudioLevel.value = 0f
                        JarvisStateBus.updateAudioRms(0f)
                        // Up to three matches are requested, but only the first one is used.
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val textResult = matches?.firstOrNull()
                        if (!textResult.isNullOrBlank()) {
                            _partialTranscription.value = textResult
                            JarvisStateBus.updatePartialText(textResult)
                            // Process recognized voice query directly!
                            sendQuery(textResult)
                        } else {
                            _partialTranscription.value = ""
                            JarvisStateBus.updatePartialText("")
                            JarvisStateBus.updateState(AiUiState.IDLE)
                        }
                    }

                    // A blank partial result keeps the previous transcription rather than clearing
                    // it.
                    override fun onPartialResults(partialResults: android.os.Bundle?) {
                        val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val textResult = matches?.firstOrNull()
                        if (!textResult.isNullOrBlank()) {
                            _partialTranscription.value = textResult
                            JarvisStateBus.updatePartialText(textResult)
                        }
                    }

                    override fun onEvent(eventType: Int, params: android.os.Bundle?) {}
                })

                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    // Silence and minimum-length timeouts for speech input
                    putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1600L)
                    putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1200L)
                    putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 2000L)
                }

                speechRecognizer?.startListening(intent)
            } catch (e: Exception) {
                _isListening.value = false
                _rmsAudioLevel.value = 0f
            }
        }
    }

    fun stopListening() {
        // The bus is forced to IDLE even if a query is still processing at this point.
        speechRecognizer?.stopListening()
        _isListening.value = false
        _rmsAudioLevel.value = 0f
        _partialTranscription.value = ""
        JarvisStateBus.updateState(AiUiState.IDLE)
        JarvisStateBus.updateAudioRms(0f)
        JarvisStateBus.updatePartialText("")
    }

    /** Speaks the text aloud through TTS, replacing any ongoing speech. */
    fun speakText(text: String) {
        // QUEUE_FLUSH plus the earlier stop() drops any queued or current speech; the time-based
        // utterance id is never read by the listener.
        if (isTtsInitialized) {
            textToSpeech?.stop()
            JarvisStateBus.updateState(AiUiState.RESPONDING)
            JarvisStateBus.updateResponseText(text)
            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "JarvisVoice_${System.currentTimeMillis()}")
        }
    }

    fun stopSpeaking() {
        // _isSpeaking is cleared before stop(), so the flag is false whether or not the engine
        // reports the interrupted utterance.
        _isSpeaking.value = false
        textToSpeech?.stop()
        settleState()
    }

    /** Puts the bus back to LISTENING while the app listens, else IDLE, once speaking or processing ends. */
    private fun settleState() {
        // Only _isListening is consulted, so a query still processing is reported as IDLE here.
        JarvisStateBus.updateState(
            if (_isListening.value) AiUiState.LISTENING
            else AiUiState.IDLE
        )
    }

    fun addManualMemory(key: String, value: String, category: MemoryCategory) {
        viewModelScope.launch {
            // Each memory change is followed by a full loadData so the memory list and reports
            // shown reflect the change.
            localAiEngine.memoryEngine.addManualMemory(key, value, category)
            loadData()
        }
    }

    fun deleteMemory(id: String) {
        viewModelScope.launch {
            localAiEngine.memoryEngine.deleteMemory(id)
            loadData()
        }
    }

    fun clearMemories() {
        viewModelScope.launch {
            localAiEngine.memoryEngine.clearAll()
            loadData()
        }
    }

    /** Regenerates the evolution and training reports. */
    fun triggerDeepReflection() {
        viewModelScope.launch {
            // Only the two reports are refreshed; memories, shortcuts and diagnostics keep their
            // last values, and the bus state is not touched.
            _isProcessing.value = true
            _evolutionReport.value = localAiEngine.autoEvolutionEngine.generateEvolutionReport()
            _trainingReport.value = localAiEngine.continualTrainingEngine.getTrainingReport()
            _isProcessing.value = false
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Drops a pending hands-free restart, then releases the recognizer and the TTS engine when
        // the ViewModel is cleared. stop() is called before shutdown().
        mainHandler.removeCallbacksAndMessages(null)
        speechRecognizer?.destroy()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
    }
}
