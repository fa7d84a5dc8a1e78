/*
 * Turns a spoken or typed instruction into a routing decision through two independent entry
 * points. parseIntent lowercases the text and checks a few keyword and regex rules for memory
 * summaries, mode switches and bare arithmetic, returning an IntentResult whose parameters are
 * filled only for arithmetic. parse runs a long ordered chain of checks over the trimmed text and
 * its lowercase copy and returns the first ParsedIntent that fits, falling back to
 * ConversationalChat. Because every branch returns at once, the order of the blocks decides
 * between overlapping phrases, so moving a block changes which intent wins. The class keeps only
 * three precompiled regexes and no mutable state, so calls do not depend on one another.
 */
package com.soltavex.assistant.ai

import java.util.Locale
import java.util.regex.Pattern

/**
 * Intent parser that converts natural voice/text spoken instructions
 * into structured system actions using RegEx and Keywords.
 */
class IntentParser {

    /**
     * Matches "summarise" or "summarize" with an optional "my " anywhere in the text, since
     * parseIntent uses containsMatchIn; for example, "please summarize my memories now" matches.
     */
    private val summarizeMemoriesPattern = Regex("summari[sz]e (my )?memories")
    /**
     * The leading word boundary stops a match inside words such as "attend", and "the " is
     * optional; there is no boundary after "call", so "end calls" also matches.
     */
    private val endCallPattern = Regex("\\bend (?:the )?call")
    /**
     * Allows only digits, dots, whitespace, parentheses and the five operators, so any letter or
     * "^" rules the text out; with matches() the whole string must fit.
     */
    private val localMathPattern = Regex("^[0-9.\\s+\\-*/%()]+$")

    /**
     * First-pass routing for the engine's own modes: memory summaries, mode switches and bare
     * arithmetic. Everything else is GENERAL and goes on to parse().
     */
    fun parseIntent(userText: String): IntentResult {
        // Locale.ROOT keeps lowercasing independent of the device language, so keyword checks
        // behave the same for every locale.
        val text = userText.trim().lowercase(Locale.ROOT)
        // The first true branch wins, so text holding both "offline brain" and "app intelligence"
        // switches to the offline brain, and a memory phrase beats both.
        return when {
            summarizeMemoriesPattern.containsMatchIn(text) ||
                text.contains("memory stats") || text.contains("memory summary") ->
                IntentResult(IntentAction.SUMMARIZE_MEMORIES)
            text.contains("offline brain") || text.contains("offline private") ->
                IntentResult(IntentAction.SWITCH_OFFLINE_BRAIN)
            text.contains("app intelligence") -> IntentResult(IntentAction.SWITCH_ANDROID_APP_INTELLIGENCE)
            // All three tests are needed: "42" passes the character check but has no operator, and
            // "()" has no digit, so both fall to GENERAL; "12 * (3+4)" becomes RUN_LOCAL_MATH with
            // that string as the expression.
            localMathPattern.matches(text) && text.any { it.isDigit() } && text.any { it in "+-*/%" } ->
                IntentResult(IntentAction.RUN_LOCAL_MATH, mapOf("expression" to text))
            else -> IntentResult(IntentAction.GENERAL)
        }
    }

    /**
     * Parse free-form text into a structured ParsedIntent.
     */
    fun parse(userText: String): ParsedIntent {
        // textRaw keeps the user's casing for payloads such as names, messages and destinations,
        // while textLower is used only for matching.
        val textRaw = userText.trim()
        val textLower = textRaw.lowercase(Locale.ROOT)

        // JarvisPersona.parseStarkProtocol sees the lowercase text, and any non-null result wins
        // before greetings and every command below.
        val stark = JarvisPersona.parseStarkProtocol(textLower)
        if (stark != null) {
            return ParsedIntent.StarkProtocol(stark)
        }

        // Conversational Greetings & Identity Queries, checked before the
        // command patterns unless the text also carries a command keyword.
        val isGreeting = textLower == "hi" || textLower == "hello" || textLower == "hey" ||
                textLower == "yo" || textLower == "sup" ||
                textLower == "hi jarvis" || textLower == "hello jarvis" || textLower == "hey jarvis" ||
                textLower == "wake up" ||
                textLower.startsWith("hi ") || textLower.startsWith("hello ") ||
                textLower.startsWith("hey ") || textLower.startsWith("good morning") ||
                textLower.startsWith("good evening") || textLower.startsWith("good afternoon") ||
                textLower == "good morning" || textLower == "good evening" ||
                textLower == "good afternoon" || textLower == "good night" ||
                textLower == "who are you" || textLower == "what are you" || textLower == "jarvis" ||
                textLower == "how are you" || textLower == "how are you doing" ||
                textLower == "introduce yourself" || textLower == "how are things" ||
                textLower == "what can you do" ||
                textLower == "thanks" || textLower == "thank you" ||
                textLower == "help"

        // A greeting is dropped when a command word is present, so "hey open camera" falls through
        // to the camera block while "hey there" stays a greeting; "alarm", "timer", "search" and
        // "battery" need no trailing space to block it.
        if (isGreeting && !textLower.contains("open ") && !textLower.contains("send ") &&
            !textLower.contains("call ") && !textLower.contains("turn on ") &&
            !textLower.contains("turn off ") && !textLower.contains("answer ") &&
            !textLower.contains("cut ") && !textLower.contains("take ") &&
            !textLower.contains("analyse ") && !textLower.contains("analyze ") &&
            !textLower.contains("alarm") && !textLower.contains("timer") &&
            !textLower.contains("search") && !textLower.contains("battery")) {
            return ParsedIntent.Greeting(textRaw)
        }

        // Device App Concept / Activity Awareness Understanding
        if (textLower.contains("what apps") || textLower.contains("list apps") ||
            textLower.contains("installed apps") || textLower.contains("analyse apps") ||
            textLower.contains("analyze apps") || textLower.contains("understand apps") ||
            textLower.contains("app concept") || textLower.contains("concepts of the app") ||
            textLower.contains("concepts of apps") || textLower.contains("what activities") ||
            textLower.contains("explain app") || textLower.contains("explain whatsapp") ||
            textLower.contains("what does whatsapp do") || textLower.contains("what does gallery do") ||
            textLower.contains("what does spotify do") || textLower.contains("activities on this phone") ||
            textLower.contains("phone capabilities") || textLower.contains("android concepts") ||
            textLower.contains("phone concepts") || textLower.contains("explain android")) {
            return ParsedIntent.AppConceptQuery(textRaw)
        }

        // Memory directives: "remember that ...", "my favorite X is Y"
        val rememberMatcher = Pattern.compile("(?i)^(?:please\\s+)?(?:remember|don'?t\\s+forget|keep\\s+in\\s+mind)(?:\\s+that)?\\s+(.+)$").matcher(textRaw)
        // Runs on textRaw with case-insensitive matching and an optional "that", so "Please
        // remember that my car is blue" stores "my car is blue"; group 1 is ".+", so it is present
        // whenever find() succeeds.
        if (rememberMatcher.find()) {
            return ParsedIntent.RememberFact(rememberMatcher.group(1)?.trim() ?: textRaw)
        }
        // Unlike the directive above, the whole sentence is stored, so "My name is Sam" is kept
        // verbatim; a leading "please" stops this prefix check.
        if (textLower.startsWith("my favorite ") || textLower.startsWith("my name is ")) {
            return ParsedIntent.RememberFact(textRaw)
        }

        // Flashlight Control
        if (textLower.contains("flashlight on") || textLower.contains("torch on") || 
            textLower.contains("turn on flashlight") || textLower.contains("turn on the flashlight") || 
            textLower.contains("turn on torch")) {
            // The "on" phrases are tested before the "off" phrases, so text containing both "torch
            // on" and "torch off" turns the light on.
            return ParsedIntent.FlashlightOn
        }
        if (textLower.contains("flashlight off") || textLower.contains("torch off") ||
            textLower.contains("turn off flashlight") || textLower.contains("turn off the flashlight") ||
            textLower.contains("turn off torch")) {
            return ParsedIntent.FlashlightOff
        }

        // Battery & Power
        if (textLower.contains("battery") || textLower.contains("charging") || 
            textLower.contains("power level") || textLower.contains("arc reactor power")) {
            // Any mention of "battery" or "charging" lands here unless an earlier block matched,
            // and the greeting check already refuses text that contains "battery".
            return ParsedIntent.BatteryCheck
        }

        // System Diagnostics
        if (textLower.contains("system status") || textLower.contains("diagnostics") || 
            textLower.contains("phone stats") || textLower.contains("storage space") || 
            textLower.contains("ram usage")) {
            // Diagnostics phrases are plain substrings, so they may appear anywhere in a longer
            // sentence.
            return ParsedIntent.SystemDiagnostics
        }

        // Open Camera
        if (textLower.contains("open camera") || textLower.contains("take a picture") || 
            textLower.contains("take photo") || textLower.contains("launch camera") || 
            textLower == "camera") {
            // "camera" alone counts only as the whole utterance, while the phrases may sit inside
            // longer text, so "please open camera now" also opens it.
            return ParsedIntent.SystemAppAction("CAMERA")
        }

        // Analyze Photo
        if (textLower.contains("analyse photo") || textLower.contains("analyze photo") || 
            textLower.contains("analyse latest photo") || textLower.contains("analyze latest photo") || 
            textLower.contains("inspect photo") || textLower.contains("describe photo") || 
            textLower.contains("analyse image") || textLower.contains("analyze image") ||
            textLower.contains("scan photo") || textLower.contains("scan image")) {
            // Placed after the camera block, so "open camera and analyze photo" opens the camera
            // instead of analysing.
            return ParsedIntent.SystemAppAction("ANALYZE_PHOTO")
        }

        // Open Gallery
        if (textLower.contains("open gallery") || textLower.contains("open photos") || 
            textLower.contains("show photos") || textLower.contains("view photos") || 
            textLower == "photos" || textLower.contains("open album") ||
            textLower.contains("open the album") || textLower.contains("show album") ||
            textLower.contains("view album") || textLower.contains("photo album") ||
            textLower == "album" || textLower == "albums" ||
            textLower.contains("my album") || textLower.contains("open my photos") ||
            textLower.contains("open my gallery")) {
            // Placed after photo analysis, so "analyze photo album" analyses rather than opening
            // the gallery; "photos", "album" and "albums" must be the whole utterance.
            return ParsedIntent.SystemAppAction("GALLERY")
        }

        // Open WiFi Settings
        if (textLower.contains("wifi settings") || textLower.contains("wi-fi") || 
            textLower.contains("turn on wifi") || textLower.contains("connect wifi")) {
            // Any text containing "wi-fi" opens the Wi-Fi settings page, but "wifi" without
            // "settings", "turn on" or "connect" does not reach this branch.
            return ParsedIntent.SystemAppAction("SETTINGS", target = "wifi")
        }

        // Open Bluetooth Settings
        if (textLower.contains("bluetooth settings") || textLower.contains("bluetooth") || 
            textLower.contains("turn on bluetooth")) {
            // "bluetooth" anywhere in the text is enough, so the longer phrases in this condition
            // add nothing beyond it.
            return ParsedIntent.SystemAppAction("SETTINGS", target = "bluetooth")
        }

        // Open Display/Brightness Control Panel
        if (textLower.contains("display settings") || textLower.contains("brightness settings") || 
            textLower.contains("screen settings")) {
            // Opens the display page for display, brightness or screen settings phrases.
            return ParsedIntent.SystemAppAction("SETTINGS", target = "display")
        }

        // Open Sound Settings
        if (textLower.contains("sound settings") || textLower.contains("audio settings")) {
            // Sound and audio settings share the "sound" target.
            return ParsedIntent.SystemAppAction("SETTINGS", target = "sound")
        }

        // Open Full Core Settings
        if (textLower.contains("open settings") || textLower.contains("system settings") || 
            textLower == "settings") {
            // The targeted settings blocks run first, so "open settings for bluetooth" reaches the
            // Bluetooth page and only untargeted requests land here.
            return ParsedIntent.SystemAppAction("SETTINGS")
        }

        // End Call
        if (textLower.contains("cut the call") || textLower.contains("cut call") || textLower.contains("cut phone") || textLower == "cut" || 
            textLower.contains("hang up") || textLower.contains("hang up the call") || textLower.contains("hang up call") || textLower.contains("hang up the phone") || 
            endCallPattern.containsMatchIn(textLower) || textLower.contains("end the phone") || textLower == "end call" ||
            textLower.contains("reject the call") || textLower.contains("reject call") || textLower == "reject" ||
            textLower.contains("decline the call") || textLower.contains("decline call") || textLower == "decline" ||
            textLower.contains("disconnect the call") || textLower.contains("disconnect call") || textLower == "disconnect" ||
            textLower.contains("drop the call") || textLower.contains("drop call") || textLower == "drop call") {
            // End-call phrases are checked before answer phrases; "end" must start a word, so
            // "attend the call" answers. Bare words like "reject" or "decline" must be the whole
            // utterance.
            return ParsedIntent.SystemAppAction("END_CALL")
        }

        // Answer Call
        if (textLower.contains("answer the call") || textLower.contains("answer call") || textLower == "answer" || 
            textLower.contains("answer phone") || textLower.contains("pick up the call") || textLower.contains("pick up call") || 
            textLower.contains("pick up the phone") || textLower == "pick up" ||
            textLower.contains("accept the call") || textLower.contains("accept call") || textLower == "accept" ||
            textLower.contains("receive the call") || textLower.contains("receive call") || textLower == "receive" ||
            textLower.contains("attend the call") || textLower.contains("attend call") || textLower == "attend" ||
            textLower.contains("take the call") || textLower.contains("take call")) {
            // Bare "answer", "accept", "receive", "attend" and "pick up" must be the whole
            // utterance; the phrases may appear inside longer text.
            return ParsedIntent.SystemAppAction("ANSWER_CALL")
        }

        // Volume Control
        if (textLower.contains("volume up") || textLower.contains("increase volume") || textLower.contains("louder") || textLower.contains("sound up")) {
            // Increase is tested first, so text with both "louder" and "volume down" raises the
            // volume.
            return ParsedIntent.VolumeControl(increase = true)
        }
        if (textLower.contains("volume down") || textLower.contains("decrease volume") || textLower.contains("lower volume") || textLower.contains("sound down")) {
            // Checked only after every increase phrase has failed.
            return ParsedIntent.VolumeControl(increase = false)
        }
        // "mute", "silence" and "unmute" as the whole utterance, or "mute audio" anywhere, all
        // give VolumeControl with increase false and mute true.
        if (textLower == "mute" || textLower == "silence" || textLower == "unmute" || textLower.contains("mute audio")) {
            return ParsedIntent.VolumeControl(increase = false, mute = true)
        }

        // Navigation / Maps
        val navPattern = Pattern.compile("(?i)^(?:navigate\\s+to|directions\\s+to|map\\s+to|take\\s+me\\s+to)\\s+(.*)$")
        // Matching runs on textRaw so the destination keeps its casing; "Navigate to the Airport"
        // gives target "the Airport".
        val navMatcher = navPattern.matcher(textRaw)
        if (navMatcher.find()) {
            val destination = navMatcher.group(1)?.trim() ?: ""
            if (destination.isNotEmpty()) {
                return ParsedIntent.SystemAppAction("NAVIGATION", target = destination)
            }
        }
        // An empty target asks for the maps app with no destination.
        if (textLower.contains("open maps") || textLower == "maps" || textLower.contains("google maps")) {
            return ParsedIntent.SystemAppAction("NAVIGATION", target = "")
        }

        // File Manager
        if (textLower.contains("open downloads") || textLower.contains("my downloads") || 
            textLower.contains("open files") || textLower.contains("file manager") || 
            textLower == "files") {
            // "files" alone must be the whole utterance; the other phrases may appear anywhere.
            return ParsedIntent.SystemAppAction("FILES")
        }

        // Calculator
        if (textLower == "open calculator" || textLower == "calculator" || textLower.contains("launch calculator")) {
            // Only "open calculator" or "calculator" as the whole utterance, or "launch
            // calculator" anywhere, opens it; other "open ..." text is left to the generic app
            // launcher below.
            return ParsedIntent.SystemAppAction("CALCULATOR")
        }

        // 3rd-Party App calls: call [name] on WhatsApp or WhatsApp call [name] / Telegram call [name]
        val whatsAppCallPattern = Pattern.compile("(?i)^(?:call|voice\\s+call|video\\s+call)\\s+([a-zA-Z0-9+\\-\\s]+?)\\s+(?:on|via)\\s+(whatsapp|telegram)")
        // The lazy name group stops at the first " on " or " via " before the platform, and
        // nothing after the platform is required, so "video call Alex on Telegram please" gives
        // recipient "Alex"; the app string is taken from textRaw and keeps the user's casing.
        val whatsAppCallMatcher = whatsAppCallPattern.matcher(textRaw)
        if (whatsAppCallMatcher.find()) {
            val recipientName = whatsAppCallMatcher.group(1)?.trim() ?: ""
            val platformName = whatsAppCallMatcher.group(2)?.trim() ?: "whatsapp"
            // "video" anywhere in the text sets the flag, including inside the recipient part.
            val isVideo = textLower.contains("video")
            return ParsedIntent.ThirdPartyCall(app = platformName, recipient = recipientName, video = isVideo)
        }

        // Here the platform comes first; the greedy name group runs to the first character outside
        // letters, digits, "+", "-" and spaces, so "WhatsApp call to Sam Lee." gives "Sam Lee".
        val waCallPattern = Pattern.compile("(?i)^(?:whatsapp|telegram)\\s+(?:call|voice\\s+call|video\\s+call)\\s+(?:to\\s+)?([a-zA-Z0-9+\\-\\s]+)")
        val waCallMatcher = waCallPattern.matcher(textRaw)
        if (waCallMatcher.find()) {
            // The platform is read from the lowercase prefix, so it is always "whatsapp" or
            // "telegram" in lowercase.
            val platform = if (textLower.startsWith("whatsapp")) "whatsapp" else "telegram"
            val recipientName = waCallMatcher.group(1)?.trim() ?: ""
            val isVideo = textLower.contains("video")
            return ParsedIntent.ThirdPartyCall(app = platform, recipient = recipientName, video = isVideo)
        }

        // 3rd-Party App messages: whatsapp [name]: [message] / Send Telegram msg to [name] saying [message]
        val waMsgPattern = Pattern.compile("(?i)^(?:send\\s+a?\\s*(?:whatsapp|telegram|signal)(?:\\s+message)?\\s+to|whatsapp|telegram)\\s+([a-zA-Z0-9@+\\-\\s]+?)(?:\\s*[:\\-]|\\s+saying\\s+|\\s+that\\s+)(.*)$")
        // The lazy recipient group stops at the first ":", "-", " saying " or " that ". For
        // example, "whatsapp Tony: on my way" gives recipient "Tony" and message "on my way". A
        // hyphen inside a name therefore splits it.
        val waMsgMatcher = waMsgPattern.matcher(textRaw)
        if (waMsgMatcher.find()) {
            // The platform is found in the text before the recipient, so the message body never
            // picks it. "telegram" takes precedence over "signal", and anything else is WhatsApp.
            val lead = textLower.take(waMsgMatcher.start(1))
            val platform = if (lead.contains("telegram")) "telegram" else if (lead.contains("signal")) "signal" else "whatsapp"
            val recipientName = waMsgMatcher.group(1)?.trim() ?: ""
            // The message group may be empty, so "whatsapp Alex:" gives recipient "Alex" and an
            // empty message.
            val msgBody = waMsgMatcher.group(2)?.trim() ?: ""
            return ParsedIntent.ThirdPartyMessage(app = platform, recipient = recipientName, message = msgBody)
        }

        // Requires " on " or " via " plus a platform before the separator, so "text Alex on
        // signal: hi" gives app "signal" and message "hi"; it runs before the SMS pattern, so
        // these forms never become SMS, and the platform keeps the user's casing.
        val interAppMsgPattern = Pattern.compile("(?i)^(?:send\\s+a?\\s*message\\s+to|text|message)\\s+([a-zA-Z0-9+\\-\\s]+?)\\s+(?:on|via)\\s+(whatsapp|telegram|signal|email|gmail)(?:\\s*[:\\-]|\\s+saying\\s+|\\s+that\\s+)(.*)$")
        val interAppMsgMatcher = interAppMsgPattern.matcher(textRaw)
        if (interAppMsgMatcher.find()) {
            val recipientName = interAppMsgMatcher.group(1)?.trim() ?: ""
            val platform = interAppMsgMatcher.group(2)?.trim() ?: "whatsapp"
            val msgBody = interAppMsgMatcher.group(3)?.trim() ?: ""
            return ParsedIntent.ThirdPartyMessage(app = platform, recipient = recipientName, message = msgBody)
        }

        // Share or send a file / attachment to an app (WhatsApp, Telegram, Email)
        if (textLower.startsWith("send file") || textLower.startsWith("share file") ||
            textLower.startsWith("send photo") || textLower.startsWith("share photo") ||
            textLower.startsWith("send the photo") || textLower.startsWith("share the photo") ||
            textLower.startsWith("send image") || textLower.startsWith("share image") ||
            textLower.startsWith("send document") || textLower.startsWith("share document") ||
            textLower.startsWith("send pdf") || textLower.startsWith("share pdf") ||
            textLower.startsWith("send download") || textLower.startsWith("share download") ||
            textLower == "send files" || textLower == "share files" || textLower == "send my files") {
            // The three ifs run in sequence and later ones overwrite earlier ones, so email beats
            // Telegram and Telegram beats WhatsApp; "send photo to telegram via email" targets
            // "gmail".
            var targetApp = ""
            if (textLower.contains("on whatsapp") || textLower.contains("via whatsapp") || textLower.contains("to whatsapp")) {
                targetApp = "whatsapp"
            }
            if (textLower.contains("on telegram") || textLower.contains("via telegram") || textLower.contains("to telegram")) {
                targetApp = "telegram"
            }
            if (textLower.contains("via email") || textLower.contains("via mail") || textLower.contains("via gmail")) {
                targetApp = "gmail"
            }

            // Plurals are listed before singulars so "files" is removed whole rather than leaving
            // a stray "s"; "share the photo named beach via whatsapp" becomes "beach via
            // whatsapp".
            var cleaned = textRaw.replace(Regex("(?i)^(?:send|share)\\s+(?:the\\s+)?(?:files|file|document|photos|photo|image|picture|pdf|download|report|archive)\\s*(?:named|called)?"), "").trim()
            if (targetApp.isNotEmpty()) {
                // For the gmail target any of "email", "mail" or "gmail" after on, via or to is
                // removed; Regex.replace strips every occurrence, turning "beach via whatsapp"
                // into "beach".
                val platformPattern = Regex("(?i)(?:on|via|to)\\s+" + if (targetApp == "gmail") "(?:email|mail|gmail)" else targetApp)
                cleaned = platformPattern.replace(cleaned, "").trim()
            }
            // Handles "send file to Alex", which after stripping starts with "to "; the check is
            // case-sensitive and matches only lowercase.
            if (cleaned.startsWith("to ")) {
                cleaned = cleaned.removePrefix("to ").trim()
            }
            if (cleaned.startsWith("with ")) {
                cleaned = cleaned.removePrefix("with ").trim()
            }

            // The query can be empty, for example for "send files", and the target is empty when
            // no platform phrase was found.
            return ParsedIntent.ShareFile(query = cleaned, appTarget = targetApp)
        }

        // Send SMS / Messages
        val smsPattern = Pattern.compile("(?i)^(?:send\\s+a?\\s*message\\s+to|text)\\s+([a-zA-Z0-9+\\-\\s]+?)(?:\\s*[:\\-]|\\s+saying\\s+|\\s+that\\s+)(.*)$")
        // Accepts only "text" or "send a message to" as the lead, then a separator; "text Alex:
        // running late" gives target "Alex" and content "running late".
        val smsMatcher = smsPattern.matcher(textRaw)
        if (smsMatcher.find()) {
            val recipientName = smsMatcher.group(1)?.trim() ?: ""
            val msgText = smsMatcher.group(2)?.trim() ?: ""
            return ParsedIntent.SystemAppAction("SMS", target = recipientName, content = msgText)
        }
        // Opens the messaging app with no recipient or content.
        if (textLower.contains("open messages") || textLower.contains("open sms") || textLower == "messages") {
            return ParsedIntent.SystemAppAction("SMS")
        }

        // Self-Evolution and Learning Synthesis Inquiries
        if (textLower.contains("evolution") || textLower.contains("how have you improved") || 
            textLower.contains("learning progress") || textLower.contains("self improvement") || 
            textLower.contains("show learning")) {
            // "evolution" matches anywhere, so any sentence using the word lands here.
            return ParsedIntent.ShowEvolution
        }

        // Personal Memory Inquiries
        if (textLower.contains("what do you remember") || textLower.contains("what do you know about me") || 
            textLower.contains("show my memory") || textLower.contains("who am i")) {
            // The full original text is passed on so the recall step can see the exact question.
            return ParsedIntent.RecallMemory(textRaw)
        }

        // Notes — "take a note [X]"
        val noteTakePattern = Pattern.compile("(?i)^(?:take\\s+a?\\s*note|note\\s+down|write\\s+a?\\s*note)(?:\\s*[:\\-]?\\s*)(.*)")
        // The body group ".*" is always present but may be empty, so "take a note" gives an empty
        // title and content; "Take a note: buy milk" gives body "buy milk", and a 45-character
        // body gets a title of its first 30 characters.
        val noteTakeMatcher = noteTakePattern.matcher(textRaw)
        if (noteTakeMatcher.find()) {
            val noteBody = noteTakeMatcher.group(1)?.trim() ?: textRaw
            val noteTitle = noteBody.take(30)
            return ParsedIntent.TakeNote(title = noteTitle, content = noteBody)
        }
        if (textLower == "show notes" || textLower == "my notes" || textLower == "list notes" ||
            textLower == "read notes" || textLower.contains("show my notes")) {
            // These phrases except "show my notes" must be the whole utterance.
            return ParsedIntent.ListNotes
        }

        // Timer setting
        val timerMatcher = Pattern.compile("(?i)(?:timer\\s+for|set\\s+a?\\s*timer\\s+for)?\\s*(\\d+)\\s*(?:seconds?|secs?|s)\\b").matcher(textLower)
        // The unit must end a word, so "5 star" is no timer. This check runs before minutes. For
        // example, "timer for 90 seconds" gives 90. The fallback of 60 applies only when the
        // digits overflow Int.
        if (timerMatcher.find()) {
            val sec = timerMatcher.group(1)?.toIntOrNull() ?: 60
            return ParsedIntent.SetTimer(seconds = sec, label = "JARVIS Timer")
        }
        val minTimerMatcher = Pattern.compile("(?i)(?:timer\\s+for|set\\s+a?\\s*timer\\s+for)?\\s*(\\d+)\\s*(?:minutes?|mins?|m)\\b").matcher(textLower)
        // For example, "set a timer for 5 minutes" gives 300 seconds labelled "5 min timer". A
        // bare "m" or "min" also counts as minutes.
        if (minTimerMatcher.find()) {
            val min = minTimerMatcher.group(1)?.toIntOrNull() ?: 5
            return ParsedIntent.SetTimer(seconds = min * 60, label = "$min min timer")
        }

        // Alarm setting
        val alarmMatcher = Pattern.compile("(?i)(?:set\\s+(?:an?\\s*)?alarm\\s+for|wake\\s+me\\s+up\\s+at|alarm\\s+at)\\s*(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?").matcher(textLower)
        // A lead phrase is required; the hour has one or two digits and minutes default to 0, so
        // "wake me up at 7:30 pm" gives 19:30 and "set an alarm for 12 am" gives 0:00, while a
        // time without am or pm is taken as written.
        if (alarmMatcher.find()) {
            var hr = alarmMatcher.group(1)?.toIntOrNull() ?: 7
            val mn = alarmMatcher.group(2)?.toIntOrNull() ?: 0
            val modifier = alarmMatcher.group(3)
            if (modifier != null) {
                if (modifier.equals("pm", ignoreCase = true) && hr < 12) {
                    hr += 12
                }
                if (modifier.equals("am", ignoreCase = true) && hr == 12) {
                    hr = 0
                }
            }
            // The label is fixed, whatever the user said.
            return ParsedIntent.SetAlarm(hr, mn, "JARVIS Alarm")
        }

        // Open custom app
        val openAppPattern = Pattern.compile("(?i)^(?:open|launch|start|go\\s+to)\\s+([a-zA-Z0-9\\s]+)$")
        // The name is read from the lowercase text, so "Launch Spotify" gives "spotify"; any
        // character outside letters, digits and spaces, such as an apostrophe, stops the match,
        // and the earlier blocks have already claimed names like camera or settings.
        val openMatcher = openAppPattern.matcher(textLower)
        if (openMatcher.find()) {
            val appName = openMatcher.group(1)?.trim() ?: ""
            // Names containing "note", "timer" or "alarm" are skipped so they fall through to
            // later checks instead of launching an app.
            if (appName.isNotEmpty() && !appName.contains("note") && !appName.contains("timer") && !appName.contains("alarm")) {
                return ParsedIntent.OpenApp(appName)
            }
        }

        // Dial phone number
        val callPattern = Pattern.compile("(?i)^(?:call|dial|phone)\\s+([+0-9\\-\\s()]{3,})$")
        // Needs at least three characters of digits, "+", "-", spaces or parentheses, so "call
        // 12345" dials "12345" while "call Alex" falls through.
        val callMatcher = callPattern.matcher(textLower)
        if (callMatcher.find()) {
            val number = callMatcher.group(1)?.trim() ?: ""
            return ParsedIntent.DialPhone(number)
        }

        // Perform direct calculation
        val calcPattern = Pattern.compile("(?i)^(?:calculate|what\\s+is|compute)?\\s*([0-9\\.\\s\\+\\-\\*/%\\^\\(\\)]+)$")
        // The optional lead words let "what is 12 * 4" give Calculate("12 * 4"); "^" is accepted
        // by the pattern but does not count as an operator, so "what is 2^8" is not sent here.
        val calcMatcher = calcPattern.matcher(textLower)
        if (calcMatcher.find()) {
            val expr = calcMatcher.group(1)?.trim() ?: ""
            val isMath = expr.any { it in "+-*/%" } && expr.any { it.isDigit() }
            if (isMath) {
                return ParsedIntent.Calculate(expr)
            }
        }

        // Query memory context
        if (textLower.startsWith("what is my ") || textLower.startsWith("what's my ") || 
            textLower.startsWith("who is my ") || textLower.startsWith("where do i ") || 
            textLower.startsWith("do i like ")) {
            // Runs after the calculation block, so "what is 5+5" is calculated while "what is my
            // name" is recalled from memory.
            return ParsedIntent.RecallMemory(textRaw)
        }

        // Web search queries
        if (textLower.startsWith("search ") || textLower.startsWith("google ") || 
            textLower.startsWith("look up ") || textLower.startsWith("search for ") || 
            textLower.startsWith("find online ") || textLower.startsWith("search web ") || 
            textLower.startsWith("search the web ") || textLower.contains("latest news on ") || 
            textLower.contains("weather in ") || textLower.contains("who won ") ||
            textLower.contains("stock price of ")) {
            // Longer prefixes are removed before "search ", so "search for iron man" gives "iron
            // man" rather than "for iron man"; phrases found with contains, such as "weather in ",
            // keep the whole lowercase sentence as the query.
            val query = textLower.removePrefix("search for ")
                                 .removePrefix("search the web for ")
                                 .removePrefix("search web for ")
                                 .removePrefix("search ")
                                 .removePrefix("google ")
                                 .removePrefix("look up ")
                                 .removePrefix("find online ")
                                 .trim()
            // When stripping leaves nothing, the original text is searched instead.
            return ParsedIntent.WebSearch(query.ifBlank { textRaw })
        }

        // Fallback: any other message goes to conversational chat
        return ParsedIntent.ConversationalChat(textRaw)
    }
}

/**
 * Each value is returned by one branch of parseIntent, and GENERAL marks text the engine leaves
 * for the full parse.
 */
enum class IntentAction {
    SUMMARIZE_MEMORIES,
    SWITCH_OFFLINE_BRAIN,
    SWITCH_ANDROID_APP_INTELLIGENCE,
    /**
     * Only this action carries a parameter, the "expression" entry holding the lowercase input.
     */
    RUN_LOCAL_MATH,
    GENERAL
}

/**
 * parameters defaults to an empty map; parseIntent fills it only for RUN_LOCAL_MATH.
 */
data class IntentResult(val action: IntentAction, val parameters: Map<String, String> = emptyMap())
