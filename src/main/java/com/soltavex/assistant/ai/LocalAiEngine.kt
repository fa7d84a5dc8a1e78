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
        val parsed = intentParser.parseIntent(userPrompt)
        
        when (parsed.action) {
            IntentAction.SUMMARIZE_MEMORIES -> {
                // Reads the current snapshot of the memory list. An empty list skips the stats
                // lookup entirely.
                val memories = memoryEngine.memories.value
                val summary = if (memories.isEmpty()) {
                    "No active persistent memories are stored in your local profile database yet."
                } else {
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
                recordLog(userPrompt, "MEMORY_QUERY", true, true)
                ChatMessage(
                    text = summary,
                    isUser = false,
                    isLocal = true,
                    confidenceLabel = "Memory Retrieved"
                )
            }
            IntentAction.SWITCH_OFFLINE_BRAIN -> {
                // The mode changes before the confirmation text is built, so the reply follows the
                // switch.
                offlineModelEngine.switchMode(OfflineMode.OFFLINE_PRIVATE)
                val responseText = "Switching to Offline Private AI mode. The neural memory engine is now running inference entirely from your local device cache with zero external network footprint. Telemetry tracking is globally disabled."
                recordLog(userPrompt, "OFFLINE_PRIVATE", true, true)
                ChatMessage(
                    text = responseText,
                    isUser = false,
                    isLocal = true,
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
                    isLocal = true,
                    confidenceLabel = "Scanner Engine Active"
                )
            }
            IntentAction.RUN_LOCAL_MATH -> {
                val result = evaluateMathExpression(parsed.parameters["expression"] ?: "")
                val replyText = "Local Integer Engine calculated: $result"
                recordLog(userPrompt, "LOCAL_MATH", true, true)
                ChatMessage(
                    text = replyText,
                    isUser = false,
                    isLocal = true,
                    confidenceLabel = "Computed on-device"
                )
            }
            else -> {
                // Find if there are any pending network elevation requests in the event bus left by tool triggers
                val pendingEvent = modelManager.networkEvents.value.lastOrNull()
                // Both branches pass the prompt to the offline engine and replace the reply's
                // confidence label with the same text.
                if (pendingEvent != null && (pendingEvent.status == "PROMPTING" || pendingEvent.status == "COMPLETED" || pendingEvent.status == "DENIED")) {
                    val elevatedResponse = offlineModelEngine.generate(userPrompt)
                    elevatedResponse.copy(confidenceLabel = "Offline Telemetry Logged")
                } else {
                    // Direct query passthrough to Offline Model Engine!
                    val response = offlineModelEngine.generate(userPrompt)
                    response.copy(confidenceLabel = "Offline Telemetry Logged")
                }
            }
        }
    }

    /**
     * Every call site passes true for both isLocal and success.
     */
    private suspend fun recordLog(prompt: String, intent: String, isLocal: Boolean, success: Boolean) {
        autoEvolutionEngine.recordInteraction(
            userPrompt = prompt,
            identifiedIntent = intent,
            succeededOffline = isLocal,
            toolExecutionSuccess = success
        )
    }

    /**
     * Operators are checked in a fixed order (+, then single binary -, *, /, %), and only one
     * operator kind is applied per expression. "2*3+4" splits on "+" first: "2*3" fails to parse
     * and counts as 0, giving "4". An empty or missing expression reaches the else branch and
     * returns "Could not calculate".
     */
    private fun evaluateMathExpression(expr: String): String {
        return try {
            val cleanExpr = expr.replace(" ", "").lowercase()
            when {
                cleanExpr.contains("+") -> {
                    val parts = cleanExpr.split("+")
                    // Unparseable terms add 0, so "5+x" gives "5".
                    val sum = parts.sumOf { it.toDoubleOrNull() ?: 0.0 }
                    formatNum(sum)
                }
                // Only a single binary minus is handled here; other forms fall through
                cleanExpr.contains("-") && cleanExpr.count { it == '-' } == 1 && !cleanExpr.startsWith("-") -> {
                    val parts = cleanExpr.split("-")
                    val a = parts[0].toDoubleOrNull() ?: 0.0
                    // Exactly one '-' guarantees two parts, so parts[1] always exists.
                    val b = parts[1].toDoubleOrNull() ?: 0.0
                    formatNum(a - b)
                }
                cleanExpr.contains("*") -> {
                    val parts = cleanExpr.split("*")
                    // Unparseable factors count as 1, so "4*x" gives "4".
                    val product = parts.fold(1.0) { acc, s -> acc * (s.toDoubleOrNull() ?: 1.0) }
                    formatNum(product)
                }
                cleanExpr.contains("/") -> {
                    // Only the first two parts are used: "8/2/2" gives "4".
                    val parts = cleanExpr.split("/")
                    val a = parts[0].toDoubleOrNull() ?: 0.0
                    // A missing or unparseable divisor defaults to 1, so "8/" gives "8".
                    val b = parts[1].toDoubleOrNull() ?: 1.0
                    if (b == 0.0) "Error (division by zero)" else formatNum(a / b)
                }
                cleanExpr.contains("%") -> {
                    // The "%" is stripped and the number divided by 100: "50%" gives "0.5".
                    formatNum((cleanExpr.replace("%", "").toDoubleOrNull() ?: 0.0) / 100.0)
                }
                else -> {
                    val num = cleanExpr.toDoubleOrNull()
                    if (num != null) {
                        formatNum(num)
                    } else {
                        "Could not calculate"
                    }
                }
            }
        } catch (e: Exception) {
            "Calculation error"
        }
    }

    /**
     * Whole values print without decimals ("7.0" becomes "7"). Others are rounded to two places
     * ("2.5" becomes "2.50"). Locale.US keeps '.' as the decimal separator regardless of device
     * locale.
     */
    private fun formatNum(n: Double): String {
        return if (n % 1.0 == 0.0) {
            // toLong clamps values beyond the Long range, so 1e20 prints as 9223372036854775807.
            n.toLong().toString()
        } else {
            // Infinity and NaN fail the whole-number test and are formatted here by String.format.
            String.format(Locale.US, "%.2f", n)
        }
    }

    /**
     * Runs the local photo analysis engine on an image URI, caches the visual metadata as a memory
     * and returns the analysis summary as a chat message.
     */
    suspend fun processPhotoAnalysis(imageUriString: String, userPrompt: String = ""): ChatMessage = withContext(Dispatchers.Default) {
        val uri = Uri.parse(imageUriString)
        val analysis = photoAnalysisEngine.analyzePhoto(uri, userPrompt)

        // Cache sensory metadata in Memory Engine
        memoryEngine.addManualMemory(
            key = "Visual Telemetry: ${analysis.sceneType}",
            value = "${analysis.resolution}, ${analysis.exposureLevel}, ${analysis.dominantColors.firstOrNull() ?: "Standard"}",
            category = MemoryCategory.SYSTEM
        )

        // A blank prompt is logged as "Analyze photo" so the interaction record never carries an
        // empty prompt.
        recordLog(userPrompt.ifEmpty { "Analyze photo" }, "PHOTO_ANALYSIS", true, true)

        ChatMessage(
            text = analysis.summary,
            isUser = false,
            isLocal = true,
            imageUri = imageUriString,
            actionResult = ActionResult(
                success = true,
                message = "Optical telemetry analysis complete",
                actionName = "PHOTO_ANALYSIS",
                details = analysis.sceneType
            ),
            confidenceLabel = "Visual Telemetry Cached • ${analysis.sceneType}"
        )
    }
}
