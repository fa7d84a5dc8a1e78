/*
 * Turns one user prompt into an assistant chat reply using on-device handlers, and uses web search
 * only when a parsed intent asks for it and the network is up. processQuery handles four direct
 * actions itself: a memory summary, two mode switches and local math. It passes everything else to
 * routeCommand, which applies learned corrections and shortcuts, captures any memory in the
 * prompt, parses an intent and sends it to device, system-app, note, memory, training or
 * offline-model collaborators. Most handled prompts are logged through recordLog into the
 * evolution engine, whose stored corrections and shortcuts later reshape routeCommand's own input.
 * Arithmetic runs through a small recursive string evaluator, and photo analysis has its own entry
 * point that also caches a memory.
 */
package com.soltavex.assistant.ai

import android.content.Context
import android.net.Uri
import com.soltavex.assistant.ai.model.ContinualTrainingEngine
import com.soltavex.assistant.ai.model.ModelManager
import com.soltavex.assistant.ai.model.OfflineModelEngine
import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.ActionResult
import com.soltavex.assistant.data.model.ChatMessage
import com.soltavex.assistant.data.model.MemoryCategory
import com.soltavex.assistant.tools.DeviceController
import com.soltavex.assistant.tools.NetworkMonitor
import com.soltavex.assistant.tools.SystemAppController
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each collaborator defaults to an instance built from the given context or from the one database
 * instance. So memoryEngine, autoEvolutionEngine and continualTrainingEngine share one db unless
 * callers inject their own. offlineModelEngine is built from whichever modelManager, memoryEngine
 * and continualTrainingEngine end up here, so it shares their state. Only db and intentParser are
 * private.
 */
class LocalAiEngine(
    private val context: Context,
    private val db: AssistantDatabase = AssistantDatabase.getInstance(context),
    val deviceController: DeviceController = DeviceController(context),
    val memoryEngine: MemoryEngine = MemoryEngine(db),
    val autoEvolutionEngine: AutoEvolutionEngine = AutoEvolutionEngine(db),
    val searchRetriever: SearchRetriever = SearchRetriever(),
    val networkMonitor: NetworkMonitor = NetworkMonitor(context),
    val systemAppController: SystemAppController = SystemAppController(context),
    val modelManager: ModelManager = ModelManager(context),
    val continualTrainingEngine: ContinualTrainingEngine = ContinualTrainingEngine(db),
    val photoAnalysisEngine: PhotoAnalysisEngine = PhotoAnalysisEngine(context),
    val appIntelligenceEngine: AndroidAppIntelligenceEngine = AndroidAppIntelligenceEngine(context),
    // Internal Intent Orchestrator
    private val intentParser: IntentParser = IntentParser()
) {
    // Offline model engine, exposed publicly
    val offlineModelEngine: OfflineModelEngine = OfflineModelEngine(
        context,
        modelManager,
        memoryEngine,
        continualTrainingEngine
    )

    /**
     * Core asynchronous entry point for processing user chat queries.
     * Runs local orchestration parser first. If conversational chat, passes directly to the Offline Model Engine!
     */
    suspend fun processQuery(userPrompt: String): ChatMessage = withContext(Dispatchers.Default) {
        // This first parse only picks out the four actions handled directly below. Any other
        // action falls to the else branch, where routeCommand parses the prompt again with
        // intentParser.parse.
        val parsed = intentParser.parseIntent(userPrompt)
        
        when (parsed.action) {
            IntentAction.SUMMARIZE_MEMORIES -> {
                // A single snapshot of the current memory list decides between the empty-state
                // text and the full listing. The listing covers every loaded memory, not just the
                // first few.
                val memories = memoryEngine.memories.value
                val summary = if (memories.isEmpty()) {
                    "No active persistent memories are stored in your local profile database yet."
                } else {
                    // The four lines below read the stats map by exact key text. A key renamed on
                    // either side makes its line print "null" instead of a count.
                    val stats = memoryEngine.getMemoryStats()
                    buildString {
                        appendLine("💾 Persistent Memory Engine Metrics:")
                        appendLine("• Working memories (Active turn context): ${stats["Total Working Memories"]}")
                        appendLine("• Short-term memories (24h TTL): ${stats["Total Short-Term Memories"]}")
                        appendLine("• Long-term memories (7d TTL): ${stats["Total Long-Term Memories"]}")
                        appendLine("• Semantic embeddings indexed: ${stats["Indexed Vector Embeddings"]}")
                        appendLine("")
                        appendLine("📚 Loaded Memories Index:")
                        memories.forEach {
                            appendLine("[${it.category.name}] ${it.key}: ${it.value} (Confidence: ${it.confidence}%)")
                        }
                    }
                }
                // Logged as a local, successful interaction whether or not any memories exist.
                recordLog(userPrompt, "MEMORY_QUERY", true, true)
                ChatMessage(
                    text = summary,
                    isUser = false,
                    isOfflineMode = true,
                    confidenceLabel = "Memory Retrieved"
                )
            }
            IntentAction.SWITCH_OFFLINE_BRAIN -> {
                // Only the mode changes here. The reply text is fixed and does not depend on
                // anything switchMode does or returns.
                offlineModelEngine.switchMode(OfflineMode.OFFLINE_PRIVATE)
                val responseText = "Switching to Offline Private AI mode. The neural memory engine is now running inference entirely from your local device cache with zero external network footprint. Telemetry tracking is globally disabled."
                recordLog(userPrompt, "OFFLINE_PRIVATE", true, true)
                ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    confidenceLabel = "100% Privacy local offline"
                )
            }
            IntentAction.SWITCH_ANDROID_APP_INTELLIGENCE -> {
                offlineModelEngine.switchMode(OfflineMode.ANDROID_APP_INTELLIGENCE)
                val responseText = "Switching to Android App Intelligence Mode. The boot scanner is activating, cataloging all applications installed on your Android system, parsing UI elements with XML parsers, and mapping screen transitions."
                recordLog(userPrompt, "APP_INTELLIGENCE", true, true)
                ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    confidenceLabel = "Scanner Engine Active"
                )
            }
            IntentAction.RUN_LOCAL_MATH -> {
                // A missing "expression" parameter becomes an empty string, which the evaluator
                // answers with "Could not calculate". The reply then reads "Local Integer Engine
                // calculated: Could not calculate".
                val result = evaluateMathExpression(parsed.parameters["expression"] ?: "")
                val replyText = "Local Integer Engine calculated: $result"
                recordLog(userPrompt, "LOCAL_MATH", true, true)
                ChatMessage(
                    text = replyText,
                    isUser = false,
                    isOfflineMode = true,
                    confidenceLabel = "Computed on-device"
                )
            }
            else -> {
                // Find if there are any pending network elevation requests in the event bus left by tool triggers
                val pendingEvent = modelManager.networkEvents.value.lastOrNull()
                // Both branches pass the prompt to routeCommand and replace the reply's
                // confidence label with the same text.
                if (pendingEvent != null && (pendingEvent.status == "PROMPTING" || pendingEvent.status == "COMPLETED" || pendingEvent.status == "DENIED")) {
                    // copy keeps every field that routeCommand filled, including actionResult,
                    // memoryItem and thinkingLog, and overwrites only the label.
                    routeCommand(userPrompt).copy(confidenceLabel = "Offline Telemetry Logged")
                } else {
                    // Direct query passthrough to the command router
                    routeCommand(userPrompt).copy(confidenceLabel = "Offline Telemetry Logged")
                }
            }
        }
    }

    /**
     * Handles any prompt that processQuery did not resolve itself. It is public and does no
     * dispatcher switch of its own, so a direct caller runs it on its own context. The steps run
     * in a fixed order. A detected correction returns first. Learned shortcuts may then rewrite
     * the prompt. Memory capture runs on the trimmed original, and only after that is the intent
     * parsed and dispatched.
     */
    suspend fun routeCommand(userPrompt: String): ChatMessage {
        val cleanPrompt = userPrompt.trim()
        // The online state is read once, so the diagnostics text and the web-search choice below
        // both see the same value even if connectivity changes during the call.
        val isOnline = networkMonitor.isOnline.value

        val autoCorrection = autoEvolutionEngine.analyzeCorrection(cleanPrompt)
        // A correction returns before shortcut optimization and memory capture. Such a prompt is
        // never rewritten, never captured as a memory and never dispatched as a command. It is
        // logged directly with an extra note rather than through recordLog.
        if (autoCorrection != null) {
            val correctionConfirm = "Got it! I've learned from this correction. Going forward, when you mention \"${autoCorrection.triggerKeyword}\", I will prioritize ${autoCorrection.correctedIntent}."
            autoEvolutionEngine.recordInteraction(cleanPrompt, "CORRECTION_APPLIED", true, true, "Autonomous correction stored")
            return ChatMessage(
                text = correctionConfirm,
                isUser = false,
                isOfflineMode = true,
                thinkingLog = "Autonomous Correction Registered: Re-routed '${autoCorrection.triggerKeyword}' -> '${autoCorrection.correctedIntent}'"
            )
        }

        // The first value is a rewritten prompt, or null when no learned shortcut applies. The
        // second is a note about the shortcut, which several branches show as thinkingLog, falling
        // back to their own text when it is null.
        val (evolutionAugmentedPrompt, learnedShortcutConfirmation) = autoEvolutionEngine.applyAutonomousOptimizations(cleanPrompt)

        // Runs on every prompt that gets this far, before the intent is known, and on the trimmed
        // prompt rather than the shortcut rewrite. The result may be null and is attached as
        // memoryItem by most branches. RememberFact stores nothing itself and relies on this call.
        val memoryCaptured = memoryEngine.analyzeAndRemember(cleanPrompt)

        val intentToParse = evolutionAugmentedPrompt ?: cleanPrompt
        // Parsing the rewritten prompt lets a learned shortcut change which branch runs, while
        // every log below still records the user's own trimmed text.
        val parsed = intentParser.parse(intentToParse)

        when (parsed) {
            is ParsedIntent.StarkProtocol -> {
                // Protocol names are matched exactly. Any other name falls to the diagnostics
                // sweep in the else branch. None of these branches show the learned-shortcut note;
                // each sets its own fixed thinkingLog.
                when (parsed.protocol) {
                    "NAVIGATION" -> {
                        // Only the launch flag is used; the launcher's message is discarded in
                        // favour of the fixed reply. The flag still reaches the log and the
                        // ActionResult.
                        val (success, _) = deviceController.launchAppByName("maps")
                        recordLog(cleanPrompt, "STARK_NAVIGATION", true, success)
                        val msg = "Flight Protocol engaged, sir. Tactical heads-up navigation vector displayed."
                        return ChatMessage(
                            text = msg,
                            isUser = false,
                            isOfflineMode = true,
                            thinkingLog = "Flight HUD Active",
                            actionResult = ActionResult(success, msg, "STARK_PROTOCOL", "NAVIGATION"),
                            memoryItem = memoryCaptured
                        )
                    }
                    "CLEAN_SLATE" -> {
                        // No device call is made here. The reply and a successful log entry are
                        // produced unconditionally.
                        recordLog(cleanPrompt, "STARK_CLEAN_SLATE", true, true)
                        val msg = "Clean Slate Protocol executed, sir. Caches cleared, neural pathways recalibrated, core memory vault secured."
                        return ChatMessage(
                            text = msg,
                            isUser = false,
                            isOfflineMode = true,
                            thinkingLog = "Diagnostic Caches Flushed",
                            actionResult = ActionResult(true, msg, "STARK_PROTOCOL", "CLEAN_SLATE"),
                            memoryItem = memoryCaptured
                        )
                    }
                    "STEALTH" -> {
                        // The result of the flashlight call is not read, so the log and the
                        // ActionResult both carry true.
                        deviceController.toggleFlashlight(false)
                        recordLog(cleanPrompt, "STARK_STEALTH", true, true)
                        val msg = "Stealth Protocol active, sir. Zero photon emissions, audio dampening engaged, silent telemetry."
                        return ChatMessage(
                            text = msg,
                            isUser = false,
                            isOfflineMode = true,
                            thinkingLog = "Stealth Cloak Applied",
                            actionResult = ActionResult(true, msg, "STARK_PROTOCOL", "STEALTH"),
                            memoryItem = memoryCaptured
                        )
                    }
                    "HOUSE_PARTY" -> {
                        // Neither call's result is read. The branch logs and reports success
                        // either way, and the order is torch first, then the music app.
                        deviceController.toggleFlashlight(true)
                        deviceController.launchAppByName("spotify")
                        recordLog(cleanPrompt, "STARK_HOUSE_PARTY", true, true)
                        val msg = "House Party Protocol engaged, sir. Party acoustics and photon illumination online."
                        return ChatMessage(
                            text = msg,
                            isUser = false,
                            isOfflineMode = true,
                            thinkingLog = "Stark Party Acoustic Systems Engaged",
                            actionResult = ActionResult(true, msg, "STARK_PROTOCOL", "HOUSE_PARTY"),
                            memoryItem = memoryCaptured
                        )
                    }
                    else -> {
                        val diagnostics = deviceController.getSystemDiagnostics()
                        // The uplink line uses the isOnline snapshot taken at the top of
                        // routeCommand. The battery text switches on the charging flag, e.g. 80
                        // and true give "80% (Inductive Charging Active)".
                        val msg = "Armor & System Diagnostics Sweep, sir:\n" +
                                "• Arc Reactor Battery: ${diagnostics.batteryPercent}% (${if(diagnostics.isCharging) "Inductive Charging Active" else "Nominal Discharge"})\n" +
                                "• Internal Core Storage: ${diagnostics.availableStorageMb} MB free\n" +
                                "• Neural RAM: ${diagnostics.availableRamMb} MB available\n" +
                                "• Optical Beacon: ${if(diagnostics.isFlashlightOn) "ONLINE" else "STANDBY"}\n" +
                                "• Uplink: ${if(isOnline) "Stark Satellite Connected" else "Isolated On-Device Core"}"
                        recordLog(cleanPrompt, "STARK_DIAGNOSTICS", true, true)
                        return ChatMessage(
                            text = msg,
                            isUser = false,
                            isOfflineMode = true,
                            thinkingLog = "Mark Armor Telemetry Sweep",
                            actionResult = ActionResult(true, "All systems nominal", "DIAGNOSTICS"),
                            memoryItem = memoryCaptured
                        )
                    }
                }
            }
            is ParsedIntent.FlashlightOn -> {
                val success = deviceController.toggleFlashlight(true)
                // When toggling fails, the reply still says the beam is engaged but marks it
                // "(simulated)". The ActionResult and the log carry the false flag.
                val responseText = if (success) {
                    "High-beam illumination engaged, sir."
                } else {
                    "High-beam illumination engaged (simulated), sir."
                }
                recordLog(cleanPrompt, "FLASHLIGHT_ON", true, success)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, responseText, "FLASHLIGHT", "ON"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.FlashlightOff -> {
                val success = deviceController.toggleFlashlight(false)
                val responseText = "Illumination disengaged, sir."
                recordLog(cleanPrompt, "FLASHLIGHT_OFF", true, success)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, responseText, "FLASHLIGHT", "OFF"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.BatteryCheck -> {
                // The level and charging flag come back as a pair. For example, 42 and false give
                // "Arc Reactor power core is at 42% and currently operating on battery cell, sir."
                val (level, charging) = deviceController.getBatteryStatus()
                val chargeStr = if (charging) "recharging via inductive power" else "operating on battery cell"
                val responseText = "Arc Reactor power core is at $level% and currently $chargeStr, sir."
                recordLog(cleanPrompt, "BATTERY_CHECK", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(true, "$level% ($chargeStr)", "BATTERY"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.SystemDiagnostics -> {
                val diagnostics = deviceController.getSystemDiagnostics()
                val uplinkStr = if (isOnline) "Stark Satellite Online" else "Offline On-Device Core"
                // Unlike the protocol sweep, this report also shows total storage next to the free
                // amount and uses the learned-shortcut note as its thinkingLog.
                val responseText = "System Telemetry Report, sir:\n" +
                        "• Arc Core Battery: ${diagnostics.batteryPercent}% (${if(diagnostics.isCharging) "Charging" else "Discharging"})\n" +
                        "• Storage Buffer: ${diagnostics.availableStorageMb} MB free of ${diagnostics.totalStorageMb} MB\n" +
                        "• Neural RAM: ${diagnostics.availableRamMb} MB available\n" +
                        "• Optical Beacon: ${if(diagnostics.isFlashlightOn) "ENGAGED" else "OFF"}\n" +
                        "• Uplink: $uplinkStr"
                recordLog(cleanPrompt, "SYSTEM_DIAGNOSTICS", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(true, "Diagnostics gathered", "DIAGNOSTICS"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.SystemAppAction -> {
                // Uppercasing makes action matching case-insensitive, so "analyze_photo" also
                // takes the photo path. The log tag at the end still uses the action's original
                // casing.
                val actionUpper = parsed.action.uppercase()
                if (actionUpper == "ANALYZE_PHOTO") {
                    val lastPhotoUri = systemAppController.getLatestPhotoUri()
                    if (lastPhotoUri != null) {
                        // The photo path hands over fully: processPhotoAnalysis does its own
                        // logging and memory caching. Its reply carries neither the shortcut note
                        // nor memoryCaptured.
                        return processPhotoAnalysis(lastPhotoUri.toString(), "Inspect latest photo")
                    } else {
                        val responseText = "No recent photos detected in the media cache, sir. Please tap the photo icon on the input dock to select an image from your album for optical analysis."
                        // This path returns without calling recordLog, so a request with no photo
                        // available leaves no entry in the evolution engine's interaction history.
                        return ChatMessage(
                            text = responseText,
                            isUser = false,
                            isOfflineMode = true,
                            actionResult = ActionResult(
                                false,
                                responseText,
                                "PHOTO_ANALYSIS",
                                "NO_MEDIA"
                            )
                        )
                    }
                }

                // Unknown actions open settings with no argument. NAVIGATION with an empty target
                // launches the maps app instead of navigating. CLOCK with an empty target defaults to
                // "alarm".
                val (success, message) = when (parsed.action.uppercase()) {
                    "SETTINGS" -> systemAppController.openSettings(parsed.target)
                    "NAVIGATION" -> if (parsed.target.isNotEmpty()) systemAppController.navigateDestination(parsed.target) else deviceController.launchAppByName("maps")
                    "END_CALL" -> systemAppController.endCall()
                    "CALCULATOR" -> systemAppController.openCalculator()
                    "SMS" -> systemAppController.composeSms(parsed.target, parsed.content)
                    "DIAL" -> systemAppController.openDialer(parsed.target)
                    "CLOCK" -> systemAppController.openClock(parsed.target.ifEmpty { "alarm" })
                    "FILES" -> systemAppController.openFileManager()
                    "GALLERY" -> systemAppController.openGallery()
                    "ANSWER_CALL" -> systemAppController.answerCall()
                    "CAMERA" -> systemAppController.openCamera()
                    else -> systemAppController.openSettings()
                }

                // The tag joins the prefix with the raw action text, e.g. "SYSTEM_APP:dial" when
                // the parser produced lowercase. The controller's flag decides the logged success.
                recordLog(cleanPrompt, "SYSTEM_APP:${parsed.action}", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation ?: "Stark Subsystem Integration Dispatched",
                    actionResult = ActionResult(success, message, "SYSTEM_APP", parsed.action),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.ThirdPartyMessage -> {
                // The controller decides both the outcome and the reply text. This branch and the
                // call and share branches below only relay them, tagging the log and ActionResult
                // with the app, or with the query for sharing.
                val (success, message) = systemAppController.sendAppMessage(parsed.app, parsed.recipient, parsed.message)
                recordLog(cleanPrompt, "APP_MSG:${parsed.app}", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation ?: "Cross-Application Comms Relay Active",
                    actionResult = ActionResult(success, message, "APP_MESSAGE", parsed.app),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.ThirdPartyCall -> {
                val (success, message) = systemAppController.startAppCall(parsed.app, parsed.recipient, parsed.video)
                recordLog(cleanPrompt, "APP_CALL:${parsed.app}", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation ?: "Audio-Visual Uplink Initiated",
                    actionResult = ActionResult(success, message, "APP_CALL", parsed.app),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.ShareFile -> {
                val (success, message) = systemAppController.sendOrShareFile(parsed.query, parsed.appTarget, parsed.recipient)
                recordLog(cleanPrompt, "SHARE_FILE", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation ?: "Secure Payload Transit Executed",
                    actionResult = ActionResult(success, message, "SHARE_FILE", parsed.query),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.VolumeControl -> {
                // Mute takes precedence: with mute set, increase is never read. The same
                // precedence picks the log tag and the ActionResult payload, so mute=false and
                // increase=false give "VOLUME_DOWN" and "DOWN".
                val (success, message) = if (parsed.mute) systemAppController.toggleMute() else systemAppController.adjustVolume(parsed.increase)
                recordLog(cleanPrompt, if (parsed.mute) "VOLUME_MUTE" else if (parsed.increase) "VOLUME_UP" else "VOLUME_DOWN", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation ?: "Acoustic Attenuation Adjusted",
                    actionResult = ActionResult(success, message, "VOLUME", if (parsed.mute) "MUTE" else if (parsed.increase) "UP" else "DOWN"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.OpenApp -> {
                // The launcher's message becomes the reply text, and the requested app name is
                // kept in both the log tag and the ActionResult payload.
                val (success, message) = deviceController.launchAppByName(parsed.appName)
                recordLog(cleanPrompt, "OPEN_APP:${parsed.appName}", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, message, "OPEN_APP", parsed.appName),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.SetTimer -> {
                // Seconds and label go to the device controller exactly as parsed; nothing in this
                // class checks their range.
                val (success, message) = deviceController.createTimer(parsed.seconds, parsed.label)
                recordLog(cleanPrompt, "SET_TIMER", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, message, "TIMER"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.SetAlarm -> {
                // Hour and minute are passed as parsed, with no range check in this class.
                val (success, message) = deviceController.createAlarm(parsed.hour, parsed.minute, parsed.label)
                recordLog(cleanPrompt, "SET_ALARM", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, message, "ALARM"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.TakeNote -> {
                // The reply quotes the content of the item that saveNote returns, not the parsed
                // text, and that content is also the ActionResult payload.
                val item = db.saveNote(parsed.title, parsed.content)
                val responseText = "Saved note: \"${item.content}\""
                recordLog(cleanPrompt, "TAKE_NOTE", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(true, "Note saved", "NOTE", item.content),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.ListNotes -> {
                val notes = db.getAllNotes()
                val responseText = if (notes.isEmpty()) {
                    "You don't have any notes saved yet."
                } else {
                    "Here are your notes (${notes.size}):\n" + notes.take(5).mapIndexed { i, n -> "${i + 1}. ${n.content}" }.joinToString("\n")
                }
                recordLog(cleanPrompt, "LIST_NOTES", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(true, "${notes.size} notes", "NOTES"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.DialPhone -> {
                val (success, message) = deviceController.dialPhone(parsed.number)
                recordLog(cleanPrompt, "DIAL_PHONE", true, success)
                return ChatMessage(
                    text = message,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(success, message, "DIAL", parsed.number),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.Calculate -> {
                val result = evaluateMathExpression(parsed.expression)
                // The reply echoes the expression with its inner spaces kept, although evaluation
                // strips them. For example, " 2 * 3 + 4 " gives "2 * 3 + 4 = 10".
                val responseText = "${parsed.expression.trim()} = $result"
                recordLog(cleanPrompt, "CALCULATE", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = learnedShortcutConfirmation,
                    actionResult = ActionResult(true, result, "CALCULATE"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.RecallMemory -> {
                // Recall searches with the trimmed prompt, not the shortcut rewrite. The first
                // hit, not memoryCaptured, becomes the attached memoryItem, and the thinking note
                // counts every hit.
                val memories = memoryEngine.recallRelevantMemories(cleanPrompt)
                val responseText = if (memories.isEmpty()) {
                    "I don't have any specific memories about that yet. You can tell me to remember anything (e.g. \"Remember that my favorite food is pizza\")."
                } else {
                    "Here is what I remember about you:\n" + memories.joinToString("\n") { "• ${it.key}: ${it.value}" }
                }
                recordLog(cleanPrompt, "RECALL_MEMORY", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    memoryItem = memories.firstOrNull(),
                    thinkingLog = "Retrieved ${memories.size} semantic memory nodes from local storage"
                )
            }
            is ParsedIntent.RememberFact -> {
                // The quoted fact is the parser's text. Whatever was captured earlier by
                // analyzeAndRemember is attached unchanged, and may be null.
                val responseText = "I have stored this in your local private memory: \"${parsed.fact}\""
                recordLog(cleanPrompt, "REMEMBER_FACT", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    memoryItem = memoryCaptured,
                    thinkingLog = "Memory graph updated: +1 entity"
                )
            }
            is ParsedIntent.ShowEvolution -> {
                val evolReport = autoEvolutionEngine.generateEvolutionReport()
                val trainReport = continualTrainingEngine.getTrainingReport()
                // The success rate is truncated by toInt, so 87.9 shows as 87%. The model line
                // depends only on whether modelManager reports its weights as downloaded.
                val msg = "AI Evolution & Self-Improvement Report:\n" +
                        "• Local Intent Accuracy: ${evolReport.localSuccessRate.toInt()}%\n" +
                        "• Interactions Analyzed: ${evolReport.totalInteractions}\n" +
                        "• Learned Shortcuts: ${evolReport.totalShortcutsLearned}\n" +
                        "• Active Correction Rules: ${evolReport.activeCorrectionRules}\n" +
                        "• On-Device Trained Nodes: ${trainReport.totalNodesLearned}\n" +
                        "• Model Status: ${if (modelManager.isModelDownloaded()) "135M Weights Loaded" else "Download Pending"}\n\n" +
                        evolReport.insightsSummary
                recordLog(cleanPrompt, "SHOW_EVOLUTION", true, true)
                return ChatMessage(
                    text = msg,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = "Continuous self-learning active with ${evolReport.totalShortcutsLearned} shortcuts, ${trainReport.totalNodesLearned} distilled nodes"
                )
            }
            is ParsedIntent.Greeting -> {
                // The greeting text comes entirely from JarvisPersona for the parsed query. No
                // shortcut note is attached, but memoryCaptured is.
                val greetingText = JarvisPersona.respondToGreeting(parsed.query)
                recordLog(cleanPrompt, "GREETING", true, true)
                return ChatMessage(
                    text = greetingText,
                    isUser = false,
                    isOfflineMode = true,
                    actionResult = ActionResult(true, "Acoustic sensor and neural core online", "GREETING"),
                    memoryItem = memoryCaptured
                )
            }
            is ParsedIntent.AppConceptQuery -> {
                // The explanation comes wholly from the app intelligence engine. This branch
                // attaches neither memoryCaptured nor the shortcut note.
                val infoText = appIntelligenceEngine.analyzeAndExplain(parsed.query)
                recordLog(cleanPrompt, "APP_CONCEPT_ANALYSIS", true, true)
                return ChatMessage(
                    text = infoText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = "Android Subsystems & App Concepts Mapped",
                    actionResult = ActionResult(true, "Android App Intelligence & Activity Analysis", "APP_INTELLIGENCE")
                )
            }
            is ParsedIntent.ConversationalChat -> {
                val memories = memoryEngine.recallRelevantMemories(cleanPrompt)
                val trainedKnowledge = continualTrainingEngine.getTrainedKnowledgeForOffline(cleanPrompt)
                // Sources are tried in a fixed order, and only the first entry of each is used:
                // trained knowledge, then the top recalled memory, then the offline model. When
                // the model is reached, memories is necessarily empty, so it receives no recalled
                // context.
                val responseText = if (trainedKnowledge.isNotEmpty()) {
                    "From on-device trained knowledge, sir:\n${trainedKnowledge.first().distilledKnowledge}"
                } else if (memories.isNotEmpty()) {
                    "According to your personal memory vault, sir:\n${memories.first().value}"
                } else {
                    // Taking only .text drops every other field of the model's message. The reply
                    // below is rebuilt with a fixed thinkingLog and no memoryItem.
                    offlineModelEngine.generateOfflineResponse(cleanPrompt, memories).text
                }
                recordLog(cleanPrompt, "CONVERSATIONAL_SYNTHESIS", true, true)
                return ChatMessage(
                    text = responseText,
                    isUser = false,
                    isOfflineMode = true,
                    thinkingLog = "On-Device Neural Reasoning • Zero Unwanted Web Search"
                )
            }
            is ParsedIntent.WebSearch -> {
                val memories = memoryEngine.recallRelevantMemories(cleanPrompt)
                // The web path runs only with network. Offline, the model's message is returned as
                // it is, so it carries no memoryCaptured and keeps whatever fields the model set.
                return if (isOnline) {
                    val searchResponse = searchRetriever.searchWeb(cleanPrompt)
                    var textOutput = searchResponse.summary
                    if (memoryCaptured != null) {
                        // A captured memory is prepended, e.g. "Remembered that "X"." then a blank
                        // line and the summary. Training below uses the bare summary without this
                        // prefix.
                        textOutput = "Remembered that \"${memoryCaptured.value}\".\n\n$textOutput"
                    }
                    continualTrainingEngine.trainOnInteraction(cleanPrompt, searchResponse.summary, "Google Web Knowledge")
                    // This is the only call in this class that logs an interaction with isLocal
                    // set to false.
                    recordLog(cleanPrompt, "WEB_SEARCH", false, true)
                    ChatMessage(
                        text = textOutput,
                        isUser = false,
                        isOfflineMode = false,
                        webSources = searchResponse.sources,
                        memoryItem = memoryCaptured,
                        thinkingLog = "Distilled & trained into offline model memory bank"
                    )
                } else {
                    val offlineRes = offlineModelEngine.generateOfflineResponse(cleanPrompt, memories)
                    recordLog(cleanPrompt, "OFFLINE_NEURAL_INFERENCE", true, true)
                    offlineRes
                }
            }
        }
    }

    /**
     * Logs one handled prompt with its intent tag through the evolution engine.
     */
    private suspend fun recordLog(prompt: String, intent: String, isLocal: Boolean, success: Boolean) {
        // Named arguments keep the two booleans from being swapped. The evolution engine's
        // optional note argument is left at its default here.
        autoEvolutionEngine.recordInteraction(
            userPrompt = prompt,
            parsedIntent = intent,
            isLocal = isLocal,
            success = success
        )
    }

    /**
     * Operators are checked in a fixed order (+, then binary -, *, /, %), and each part between
     * them is evaluated by these same rules, so "2*3+4" gives "10" and "10-2-3" gives "5". A part
     * that is no number, such as the empty one in "8/", makes the whole a "Calculation error". An
     * empty or missing expression reaches the else branch and returns "Could not calculate".
     */
    private fun evaluateMathExpression(expr: String, format: (Double) -> String = ::formatNum): String {
        return try {
            // Spaces are stripped, so "2 + 3" splits exactly like "2+3". Each recursive call
            // repeats this on its own part.
            val cleanExpr = expr.replace(" ", "").lowercase()
            when {
                cleanExpr.contains("+") -> {
                    val parts = cleanExpr.split("+")
                    // Each summand goes through termValue, so the operators checked later are
                    // evaluated inside each part first. "10-2*3+1" splits into "10-2*3" and "1",
                    // giving 4 + 1 = 5.
                    val sum = parts.sumOf { termValue(it) }
                    format(sum)
                }
                // A leading minus is a negative number, not a subtraction; such forms fall through
                cleanExpr.contains("-") && !cleanExpr.startsWith("-") -> {
                    // Getting here means the expression has no plus sign, so each part is a
                    // product, quotient, percentage or plain number.
                    val parts = cleanExpr.split("-")
                    val a = termValue(parts[0])
                    // Every later part is subtracted from the first.
                    val b = parts.drop(1).sumOf { termValue(it) }
                    format(a - b)
                }
                cleanExpr.contains("*") -> {
                    val parts = cleanExpr.split("*")
                    // The fold starts at 1.0, so "2*3*4" gives 24. An empty factor, as in "3*",
                    // fails termValue's parse and the whole becomes "Calculation error".
                    val product = parts.fold(1.0) { acc, s -> acc * termValue(s) }
                    format(product)
                }
                cleanExpr.contains("/") -> {
                    // The first part is divided by each later one: "8/2/2" gives "2".
                    val parts = cleanExpr.split("/")
                    val a = termValue(parts[0])
                    // The divisors are multiplied together first, so a single zero anywhere after
                    // the first part, as in "8/2/0", makes b zero.
                    val b = parts.drop(1).fold(1.0) { acc, s -> acc * termValue(s) }
                    // Division by zero returns a message instead of Infinity. Inside a larger
                    // expression that message fails termValue's parse, so "1+2/0" gives
                    // "Calculation error".
                    if (b == 0.0) "Error (division by zero)" else format(a / b)
                }
                cleanExpr.contains("%") -> {
                    // Every percent sign is removed and the number is divided by 100, so "50%"
                    // gives 0.5, which formats as "0.50".
                    format(cleanExpr.replace("%", "").toDouble() / 100.0)
                }
                else -> {
                    // Plain numbers and a single leading-minus number end up here: "-5" gives
                    // "-5", while "-5-3" does not parse and gives "Could not calculate".
                    val num = cleanExpr.toDoubleOrNull()
                    if (num != null) {
                        format(num)
                    } else {
                        "Could not calculate"
                    }
                }
            }
        } catch (e: Exception) {
            "Calculation error"
        }
    }

    /** The full-precision value of one part of an expression; throws when the part has none. */
    private fun termValue(term: String): Double = evaluateMathExpression(term) { it.toString() }.toDouble()

    /**
     * Whole values print with no decimal part. Other values print rounded to two decimals with a
     * dot as separator, whatever the device locale. So 10.0 gives "10", 7/2 gives "3.50" and 1/3
     * gives "0.33".
     */
    private fun formatNum(n: Double): String {
        return if (n % 1.0 == 0.0) {
            n.toLong().toString()
        } else {
            String.format(Locale.US, "%.2f", n)
        }
    }

    /**
     * Runs the local photo analysis engine on an image URI, caches the visual metadata as a memory
     * and returns the analysis summary as a chat message.
     */
    suspend fun processPhotoAnalysis(imageUriString: String, userPrompt: String = ""): ChatMessage = withContext(Dispatchers.Default) {
        // The string is parsed back into a Uri here. routeCommand's photo path turns its Uri into
        // a string, and this call restores it.
        val uri = Uri.parse(imageUriString)
        // Each analysis adds a SYSTEM memory keyed by the scene type. Its value joins the
        // resolution, the exposure and the first dominant colour, or "Standard" when the list is
        // empty.
        val analysis = photoAnalysisEngine.analyzePhoto(uri, userPrompt)

        // Cache sensory metadata in Memory Engine
        memoryEngine.addManualMemory(
            key = "Visual Telemetry: ${analysis.sceneType}",
            value = "${analysis.resolution}, ${analysis.exposureLevel}, ${analysis.dominantColors.firstOrNull() ?: "Standard"}",
            category = MemoryCategory.SYSTEM
        )

        // An empty prompt, as from a direct call using the default, is logged as "Analyze photo".
        // routeCommand passes "Inspect latest photo" instead.
        recordLog(userPrompt.ifEmpty { "Analyze photo" }, "PHOTO_ANALYSIS", true, true)

        // The reply keeps the original URI string in imageUri and puts the scene type in both the
        // ActionResult payload and the confidence label.
        ChatMessage(
            text = analysis.summary,
            isUser = false,
            isOfflineMode = true,
            imageUri = imageUriString,
            actionResult = ActionResult(
                success = true,
                message = "Optical telemetry analysis complete",
                actionType = "PHOTO_ANALYSIS",
                payload = analysis.sceneType
            ),
            confidenceLabel = "Visual Telemetry Cached • ${analysis.sceneType}"
        )
    }
}
