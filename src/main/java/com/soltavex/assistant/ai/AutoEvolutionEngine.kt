/*
 * Learns from the assistant's own interaction history, which lives entirely in AssistantDatabase;
 * the class keeps only its correction regexes. Each recorded interaction is logged, and a prompt
 * that repeats becomes a learned shortcut. A correction phrase typed by the user becomes a rule
 * tied to an earlier prompt from the log. applyAutonomousOptimizations checks those rules first
 * and then the shortcuts for each new prompt. generateEvolutionReport summarizes up to 100 logs
 * with the shortcut and rule counts.
 */
package com.soltavex.assistant.ai

import com.soltavex.assistant.data.db.AssistantDatabase
import com.soltavex.assistant.data.model.CorrectionRule
import com.soltavex.assistant.data.model.InteractionLogItem
import com.soltavex.assistant.data.model.LearnedShortcut
import java.util.regex.Pattern

class AutoEvolutionEngine(private val db: AssistantDatabase) {

    /**
     * The whole trimmed prompt must match, ignoring case, and group 1 captures the corrected
     * value; for example "no, open camera" yields "camera".
     */
    private val correctionPatterns = listOf(
        Pattern.compile("(?i)^(?:no|not\\s+that|wrong|incorrect)[,\\s]+(?:i\\s+meant|do|open|use)\\s+(.*)$"),
        Pattern.compile("(?i)^that(?:'s|\\s+is)\\s+(?:wrong|incorrect)[,\\s]+(.*)$"),
        Pattern.compile("(?i)^instead(?:\\s+of\\s+that)?[,\\s]+(?:do|open|search)\\s+(.*)$")
    )

    suspend fun recordInteraction(
        userPrompt: String,
        parsedIntent: String,
        isLocal: Boolean,
        success: Boolean,
        feedback: String = ""
    ) {
        val itemLog = InteractionLogItem(
            userPrompt = userPrompt,
            parsedIntent = parsedIntent,
            isLocal = isLocal,
            success = success,
            feedback = feedback
        )
        // The log is written before the shortcut check, so the current prompt can count toward the
        // repeat threshold.
        db.logInteraction(itemLog)
        
        // Run auto-evolution evaluation: Check if prompt pattern repetition suggests a learned shortcut
        checkAndCreateLearnedShortcut(userPrompt, parsedIntent)
    }

    suspend fun analyzeCorrection(userPrompt: String): CorrectionRule? {
        val trimmed = userPrompt.trim()
        var correctedValue: String? = null
        for (pattern in correctionPatterns) {
            val matcher = pattern.matcher(trimmed)
            // Patterns are tried in list order and the first match with a group-1 value wins.
            if (matcher.find()) {
                correctedValue = matcher.group(1)?.trim()
                if (correctedValue != null) break
            }
        }

        if (correctedValue != null) {
            // Get previous interaction to register the mistake
            val recentLogs = db.getInteractionLogs(5)
            // This skips entries whose text equals the correction itself, so the rule attaches to
            // an earlier command.
            val previousLog = recentLogs.firstOrNull { it.userPrompt != userPrompt } // first log with a different prompt
            val wrongIntent = previousLog?.parsedIntent ?: "UNKNOWN"
            // The trigger is at most 30 lowercase characters of that prompt, or "last_action" when
            // no such log exists; later prompts match it by substring.
            val triggerKeyword = previousLog?.userPrompt?.lowercase()?.take(30) ?: "last_action"

            val rule = CorrectionRule(
                triggerKeyword = triggerKeyword,
                wrongIntent = wrongIntent,
                correctedIntent = correctedValue
            )
            db.addCorrectionRule(rule)
            return rule
        }
        return null
    }

    suspend fun applyAutonomousOptimizations(userPrompt: String): Pair<String?, String?> {
        val lowercase = userPrompt.lowercase().trim()
        
        // 1. Check Correction Rules
        val rules = db.getAllCorrectionRules()
        // Rules are tried in the order the database returns them, and the first trigger contained
        // in the prompt wins; shortcuts are then not consulted. For example, trigger "open camera"
        // matches "please open camera now".
        for (rule in rules) {
            if (lowercase.contains(rule.triggerKeyword)) {
                return Pair(rule.correctedIntent, "Applied Autonomous Correction: re-routed from ${rule.wrongIntent} to ${rule.correctedIntent}")
            }
        }

        // 2. Check Learned Shortcuts
        val shortcut = db.findLearnedShortcut(lowercase)
        if (shortcut != null) {
            // The bumped count and timestamp are saved before returning.
            val updated = shortcut.copy(usageCount = shortcut.usageCount + 1, lastUsedAt = System.currentTimeMillis())
            db.registerOrUpdateShortcut(updated)
            // The count shown matches the value just saved. The prompt itself is parsed as typed,
            // so its own values (expression, note text, names) reach the command.
            return Pair(null, "Triggered Learned Shortcut: '${shortcut.triggerPattern}' (used ${shortcut.usageCount + 1} times)")
        }

        // Only a correction rule sets the first element; a shortcut sets just the message, and two
        // nulls mean nothing applied.
        return Pair(null, null)
    }

    private suspend fun checkAndCreateLearnedShortcut(userPrompt: String, actionType: String) {
        // These intents never become shortcuts.
        if (actionType == "UNKNOWN" || actionType == "WEB_SEARCH" || actionType == "CONVERSATIONAL_SYNTHESIS") return
        
        val lowercase = userPrompt.lowercase().trim()
        val logs = db.getInteractionLogs(30)
        // Prompts are compared after lowercasing and trimming, over at most 30 logs.
        val matchCount = logs.count { it.userPrompt.lowercase().trim() == lowercase }
        
        // Auto-create a learned shortcut if the same prompt appears at least 2 times within the interaction logs
        if (matchCount >= 2) {
            val existing = db.findLearnedShortcut(lowercase)
            // An existing shortcut is left as is, so its usage count grows only through
            // applyAutonomousOptimizations.
            if (existing == null) {
                val newShortcut = LearnedShortcut(
                    triggerPattern = lowercase,
                    actionType = actionType,
                    usageCount = matchCount
                )
                db.registerOrUpdateShortcut(newShortcut)
            }
        }
    }

    suspend fun generateEvolutionReport(): EvolutionReport {
        val logs = db.getInteractionLogs(100)
        val shortcuts = db.getAllLearnedShortcuts()
        val corrections = db.getAllCorrectionRules()
        
        val total = logs.size
        val localLogs = logs.filter { it.isLocal }
        val successLocal = localLogs.count { it.success }
        // Only local logs count toward the rate, and with none it is 100; for example, 6 successes
        // out of 8 local logs gives 75, which yields the calibrating message.
        val rate = if (localLogs.isNotEmpty()) (100.0f * (successLocal.toFloat() / localLogs.size)) else 100.0f
        
        val optimizations = mutableListOf<String>()
        if (shortcuts.isNotEmpty()) {
            optimizations.add("Synthesized ${shortcuts.size} autonomous routine shortcut(s)")
        }
        if (corrections.isNotEmpty()) {
            optimizations.add("Applied ${corrections.size} adaptive corrective override(s)")
        }
        if (logs.isNotEmpty()) {
            optimizations.add("Analyzed $total interactions locally with ${rate.toInt()}% success")
        }

        // Zero interactions is checked first because the rate then defaults to 100 and would
        // otherwise report high autonomy.
        val healthStatus = if (total == 0) {
            "Neural optimizer initialized. Start interacting to build autonomous heuristics."
        } else if (rate >= 85f) {
            "System is operating at high autonomy (${rate.toInt()}% accuracy). Self-improving loop is actively learning habits and shortcuts."
        } else {
            "System is calibrating. Self-correction heuristics are actively adjusting to your command patterns."
        }

        return EvolutionReport(
            totalInteractions = total,
            localSuccessRate = rate,
            totalShortcutsLearned = shortcuts.size,
            activeCorrectionRules = corrections.size,
            insightsSummary = healthStatus,
            recentOptimizations = optimizations
        )
    }

    suspend fun getAllShortcuts() = db.getAllLearnedShortcuts()
    
    suspend fun getAllCorrections() = db.getAllCorrectionRules()
}
