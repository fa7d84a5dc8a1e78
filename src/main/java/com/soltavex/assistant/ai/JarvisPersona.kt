/*
 * Builds the assistant's spoken replies from plain string matching, with no state kept between
 * calls. Greetings pick a phrase from the device's current hour. Free-form queries are matched by
 * lowercase substring or exact-phrase checks in a fixed order. Tool results are rewritten
 * according to their action type, and certain command phrases are mapped to protocol identifiers
 * for a caller to act on. Every method returns a fresh string or null, so the methods may be
 * called in any order.
 */
package com.soltavex.assistant.ai

import com.soltavex.assistant.data.model.ActionResult
import java.util.Calendar

object JarvisPersona {

    /**
     * Calculates a temporal greeting and introduces the core subsystem layout.
     */
    fun formatGreeting(): String {
        // The hour is 0–23 in local time from the default calendar. Hours 5–11 give morning, 12–16
        // afternoon and 17–21 evening, while 22–23 and 0–4 fall to the late-night line, so hour 3
        // gives the midnight-oil question.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val timeGreet = when (hour) {
            in 5..11 -> "Good morning, sir."
            in 12..16 -> "Good afternoon, sir."
            in 17..21 -> "Good evening, sir."
            else -> "Burning the midnight oil, sir?"
        }
        return "$timeGreet I am J.A.R.V.I.S., at your service. All core systems are nominal, on-device neural pathways are online, and live telemetry is active. How may I assist you today?"
    }

    /**
     * Generates a highly customized Jarvis-style text response for general interactions.
     */
    fun respondToGreeting(query: String): String {
        val lowerQuery = query.lowercase().trim()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // This uses the same hour bands as the greeting, but the chosen phrase appears only in the
        // exact-greeting branch and the fallback.
        val timeGreet = when (hour) {
            in 5..11 -> "Good morning, sir."
            in 12..16 -> "Good afternoon, sir."
            in 17..21 -> "Good evening, sir."
            else -> "Burning the midnight oil, sir?"
        }

        // Branches are tried top to bottom and the first hit wins, so "help me say good morning"
        // returns the capabilities list because "help" is checked before "good morning".
        return when {
            lowerQuery.contains("who are you") || lowerQuery.contains("what are you") || lowerQuery.contains("introduce yourself") -> {
                "I am J.A.R.V.I.S. (Just A Rather Very Intelligent System), your personal AI assistant. I orchestrate device controls, telecommunications, system activities, and optical photo analysis directly on your phone, sir."
            }
            lowerQuery.contains("how are you") || lowerQuery.contains("how's it going") || lowerQuery.contains("how are things") -> {
                "All subsystems are functioning within optimal operational parameters, sir. Neural latency is minimal, and power reserves are stable. How may I assist you?"
            }
            // Because "help" is a bare substring, any query containing it, such as "helpful",
            // lands here.
            lowerQuery.contains("what can you do") || lowerQuery.contains("help") || lowerQuery.contains("capabilities") -> {
                "I can orchestrate your device comprehensively, sir:\n" +
                "• Optical Telemetry: Open photo albums and analyze photos\n" +
                "• Comms Control: Answer/cut incoming phone calls, send WhatsApp/SMS messages\n" +
                "• Hardware Controls: Flashlight, volume, power diagnostics, alarms, and timers\n" +
                "• App Concept Intelligence: Analyze and understand all applications and activities on your phone\n" +
                "Simply state what you need, sir."
            }
            // The query must equal one of these words exactly after trimming and lowercasing, so
            // "hi jarvis!" with punctuation misses this branch and ends in the fallback.
            lowerQuery == "hi" || lowerQuery == "hello" || lowerQuery == "hey" || lowerQuery == "hey jarvis" || lowerQuery == "hi jarvis" || lowerQuery == "hello jarvis" || lowerQuery == "jarvis" || lowerQuery == "yo" -> {
                "$timeGreet Always at your service. Acoustic sensors and neural core are online. What are our directives?"
            }
            lowerQuery.contains("good morning") -> "Good morning, sir. Diagnostics sweep complete, telemetry nominal. Ready for your instructions."
            lowerQuery.contains("good afternoon") -> "Good afternoon, sir. All core protocols remain active and awaiting your command."
            lowerQuery.contains("good evening") -> "Good evening, sir. Ambient sensors active and background monitoring online."
            lowerQuery.contains("good night") -> "Good night, sir. I shall maintain low-power background acoustic vigilance."
            // The substring "thank" matches both "thanks" and "thank you".
            lowerQuery.contains("thank") -> "You are most welcome, sir. It is always a pleasure assisting you."
            else -> "$timeGreet Online and ready for your command, sir."
        }
    }

    /**
     * Wraps tool execution results in British Butler persona.
     */
    fun wrapJarvisResponse(baseText: String, actionResult: ActionResult? = null, isOffline: Boolean = false): String {
        // The offline marker is put in front of every returned string, whether or not an action
        // result is given.
        val prefix = if (isOffline) "[Offline Core] " else ""
        val text = baseText.trim()
        
        if (actionResult != null) {
            // Only DIAGNOSTICS, CALCULATE and unrecognised types use the trimmed base text. The
            // other types build their line from the payload or message alone and ignore the base
            // text.
            return when (actionResult.actionType) {
                "FLASHLIGHT" -> {
                    // Any payload other than exactly "ON", including lowercase "on", reports the
                    // light as off.
                    if (actionResult.payload == "ON") "${prefix}High-beam illumination engaged, sir."
                    else "${prefix}Illumination disengaged, sir."
                }
                "DIAL" -> "${prefix}Establishing telecommunications link to ${actionResult.payload}, sir."
                "NOTE" -> "${prefix}Noted and catalogued in your personal archives, sir: \"${actionResult.payload}\"."
                "ALARM" -> "${prefix}Alert protocol scheduled, sir: ${actionResult.message}."
                "TIMER" -> "${prefix}Countdown timer initialized, sir: ${actionResult.message}."
                "OPEN_APP" -> "${prefix}Accessing subsystem: ${actionResult.message}, sir."
                "BATTERY" -> "${prefix}Current energy reserves: ${actionResult.message}. All power distribution systems operating within safe thresholds, sir."
                "DIAGNOSTICS" -> "${prefix}Full diagnostic sweep complete, sir.\n$text\nAll telemetry feeds reported nominal."
                "CALCULATE" -> "${prefix}Computational result: $text, sir."
                else -> "${prefix}${text}, sir."
            }
        }
        
        // With no action result, the trimmed text comes back with only the prefix added, however
        // it ends.
        if (!text.endsWith("sir.") && !text.endsWith("sir!")) {
            return "$prefix$text"
        }
        return "$prefix$text"
    }

    /**
     * Parses Stark Industry voice protocols.
     * Returns the protocol identifier or null.
     */
    fun parseStarkProtocol(userText: String): String? {
        // Checks run in order, so text naming two protocols yields the earlier branch: "stealth
        // protocol after house party protocol" gives HOUSE_PARTY. Null means no phrase matched.
        val lower = userText.lowercase()
        return when {
            lower.contains("house party protocol") -> "HOUSE_PARTY"
            lower.contains("clean slate protocol") -> "CLEAN_SLATE"
            lower.contains("stealth protocol") -> "STEALTH"
            lower.contains("diagnostic sweep") || lower.contains("system status") || lower.contains("suit diagnostics") -> "DIAGNOSTICS"
            lower.contains("flight protocol") || lower.contains("navigation protocol") -> "NAVIGATION"
            else -> null
        }
    }
}
