/*
 * Answers free-text questions about the phone with canned explanatory text, plus one answer built
 * from the live package list. analyzeAndExplain lowercases and trims the query, picks the first
 * keyword branch that matches, and returns that branch's string. A query that matches nothing gets
 * the general summary. generateInstalledAppsBriefing is the only path that reads device state: it
 * asks PackageManager for installed applications, sorts their labels into four buckets by
 * package-name keywords, and fills a fixed template. The other builders take no input and return
 * constant text.
 */
package com.soltavex.assistant.ai

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/**
 * Holds the Context only to reach its PackageManager; no result is cached between calls, so each
 * briefing queries the package list again.
 */
class AndroidAppIntelligenceEngine(private val context: Context) {

    /**
     * Branches are tested in declaration order and the first match wins, so overlapping keywords
     * resolve by position: "open camera settings" returns the camera text rather than the settings
     * text, and "whatsapp or telegram" returns the WhatsApp text. Matching is a plain substring
     * search, so "settings" also satisfies "setting".
     */
    fun analyzeAndExplain(query: String): String {
        // Lowercasing makes every keyword check case-insensitive; an empty or blank query matches
        // no branch and falls through to the general summary.
        val q = query.lowercase().trim()
        return when {
            // The app-list phrases are checked first, so "list apps with photos" returns the live
            // briefing rather than the gallery text.
            q.contains("what apps") || q.contains("installed apps") || q.contains("list apps") ->
                generateInstalledAppsBriefing()
            q.contains("whatsapp") -> explainWhatsAppConcept()
            q.contains("telegram") || q.contains("signal") -> explainMessagingClientConcept()
            q.contains("gallery") || q.contains("album") || q.contains("photos") -> explainGalleryConcept()
            q.contains("camera") -> explainCameraConcept()
            q.contains("setting") -> explainSettingsConcept()
            // Both spellings are needed because "activity" is not a substring of "activities".
            q.contains("activity") || q.contains("activities") -> explainAndroidActivityConcept()
            q.contains("service") || q.contains("background") -> explainAndroidServiceConcept()
            q.contains("permission") || q.contains("clearance") -> explainAndroidPermissionsConcept()
            else -> explainOverallPhoneIntelligence()
        }
    }

    /**
     * Public, so it can be called directly as well as through analyzeAndExplain. Each package
     * lands in at most one bucket. A package that matches no keyword goes into no bucket but still
     * counts toward the total.
     */
    fun generateInstalledAppsBriefing(): String {
        val pm = context.packageManager
        val packages = try {
            // The non-null assertion turns a null result into an exception. The catch maps that,
            // like any other failure of the query, to an empty list, so the briefing reports zero
            // packages and every bucket shows its fallback names.
            pm.getInstalledApplications(PackageManager.GET_META_DATA)!!
        } catch (e: Exception) {
            emptyList<ApplicationInfo>()
        }

        val comms = mutableListOf<String>()
        val media = mutableListOf<String>()
        val system = mutableListOf<String>()
        val tools = mutableListOf<String>()

        for (info in packages) {
            // The label is resolved for every package, including those that end up in no bucket.
            val label = pm.getApplicationLabel(info).toString()
            val name = info.packageName.lowercase()
            // Keywords are matched against the lowercased package name, not the label, and the
            // first matching group wins. A name containing both "phone" and "camera" goes to comms
            // only, and "com.google.android.apps.photos" lands in media.
            when {
                name.contains("whatsapp") || name.contains("telegram") || name.contains("dialer") || 
                name.contains("phone") || name.contains("messaging") || name.contains("sms") || 
                name.contains("gmail") || name.contains("mail") -> comms.add(label)
                name.contains("gallery") || name.contains("photos") || name.contains("camera") || 
                name.contains("youtube") || name.contains("spotify") || name.contains("music") -> media.add(label)
                name.contains("settings") || name.contains("systemui") || name.contains("launcher") -> system.add(label)
                name.contains("clock") || name.contains("deskclock") || name.contains("calculator") || 
                name.contains("calendar") || name.contains("documents") || name.contains("files") -> tools.add(label)
            }
        }

        // Each bucket shows at most four distinct labels, in the order PackageManager returned
        // them: labels A, B, A, C, D, E print as "A, B, C, D". An empty bucket prints its fixed
        // fallback names instead. trimIndent strips the indentation shared by all lines of the raw
        // string.
        return """
            Tactical Android Application Architecture, sir:
            Total registered application packages detected: ${packages.size}
            
            • Telecommunications & Comms (${comms.distinct().take(4).joinToString(", ").ifEmpty { "Phone, Messaging" }}):
              Supports direct message dispatch, voice calls, and automated call answering/cutting.
              
            • Visual Media & Albums (${media.distinct().take(4).joinToString(", ").ifEmpty { "Camera, Photos, Gallery" }}):
              Supports album access, camera optics, and photometric image analysis.
              
            • System & Hardware Control (${system.distinct().take(4).joinToString(", ").ifEmpty { "Settings" }}):
              Governs hardware radios (Wi-Fi, Bluetooth), battery cells, and display parameters.
              
            • Time & Utility Services (${tools.distinct().take(4).joinToString(", ").ifEmpty { "Clock, Calculator, Files" }}):
              Automates countdown timers, alarms, mathematical computation, and file transit.
              
            All application concepts and activity endpoints are fully indexed for instant voice/text invocation.
        """.trimIndent()
    }

    /**
     * This builder and every explain* builder below return a constant string and read neither the
     * query nor device state, so changing their wording changes only the text the user sees.
     */
    private fun explainWhatsAppConcept(): String {
        return """
            Application Concept: WhatsApp Messaging Architecture, sir:
            • Core Function: Cross-platform end-to-end encrypted communication utilizing the Signal Protocol.
            • Android Activities: Dispatches text conversations, initiates VoIP voice/video calls, and shares media payloads via FileProvider.
            • J.A.R.V.I.S. Integration: You can instruct me at any moment to send WhatsApp messages or initiate calls directly to your contacts by name or phone number.
        """.trimIndent()
    }

    private fun explainMessagingClientConcept(): String {
        return """
            Application Concept: Encrypted Comms Clients (Telegram / Signal), sir:
            • Core Function: Secure MTProto and Signal protocol communication channels for messaging and file exchange.
            • Android Activities: Utilizes Android Intent.ACTION_SEND and deep link URIs for automated comms dispatch.
            • J.A.R.V.I.S. Integration: Ready to dispatch messages and files to designated recipients upon your command.
        """.trimIndent()
    }

    private fun explainGalleryConcept(): String {
        return """
            Application Concept: Photo Gallery & Album Archives, sir:
            • Core Function: Manages visual media storage, album indexing via Android MediaStore, and optical playback.
            • Android Activities: Uses ActivityResultContracts.PickVisualMedia and Intent.ACTION_PICK to access image albums without granting broad storage permissions.
            • J.A.R.V.I.S. Integration: I can open your photo albums directly and perform optical telemetry analysis (resolution, exposure index, color spectrum, scene classification) on any photo.
        """.trimIndent()
    }

    private fun explainCameraConcept(): String {
        return """
            Application Concept: Optical Camera Subsystem, sir:
            • Core Function: Hardware image capture and video recording via Camera2 API.
            • Android Activities: Managed through MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA and hardware camera flash controls.
            • J.A.R.V.I.S. Integration: I can launch the camera, engage the LED optical beacon (flashlight), and inspect captured images.
        """.trimIndent()
    }

    private fun explainSettingsConcept(): String {
        return """
            Application Concept: Android System Settings, sir:
            • Core Function: Central hardware and software configuration console.
            • Android Activities: Controls network radios (Wi-Fi, Bluetooth), audio profiles (Do Not Disturb, volumes), screen brightness, and power management.
            • J.A.R.V.I.S. Integration: I can open specific settings pages (e.g. Wi-Fi, Bluetooth, Sound, Display) instantly on request.
        """.trimIndent()
    }

    private fun explainAndroidActivityConcept(): String {
        return """
            Android Concept: Activities & Tasks, sir:
            • Core Concept: An Activity is a single, focused visual window that users interact with on an Android phone.
            • Task Management: Activities run inside tasks within the Recents list. J.A.R.V.I.S. uses 'singleTop' launch mode to maintain seamless state across invocations.
            • Deep Linking: J.A.R.V.I.S. uses explicit and implicit Android Intents to seamlessly navigate across different app activities without requiring manual user navigation.
        """.trimIndent()
    }

    private fun explainAndroidServiceConcept(): String {
        return """
            Android Concept: Background Services & Immortal Execution, sir:
            • Core Concept: A Service performs long-running background operations without a dedicated UI.
            • J.A.R.V.I.S. Architecture: Runs as a persistent Foreground Service ('JarvisWakeService') with ongoing notification priority, partial wake lock, and an AlarmManager resurrection loop.
            • Immunity: Even if the application task is swiped away from Recents, 'onTaskRemoved' automatically schedules instant resurrection within 800ms.
        """.trimIndent()
    }

    private fun explainAndroidPermissionsConcept(): String {
        return """
            Android Concept: Security Clearances & Runtime Permissions, sir:
            • Core Concept: Android enforces sandboxed privilege boundaries to protect user privacy.
            • J.A.R.V.I.S. Clearances:
              - RECORD_AUDIO: Required for acoustic voice command detection
              - SYSTEM_ALERT_WINDOW: Required for the floating System Notch overlay
              - ANSWER_PHONE_CALLS: Required to automatically answer/cut incoming phone calls
              - RECEIVE_BOOT_COMPLETED: Enables automated startup when device boots
        """.trimIndent()
    }

    /**
     * Used by analyzeAndExplain when no keyword matches, including blank queries.
     */
    private fun explainOverallPhoneIntelligence(): String {
        return """
            Android System Intelligence & Telemetry Sweep, sir:
            I understand and orchestrate the fundamental concepts of your Android phone:
            • Activities & Tasks: Launching and bridging applications seamlessly
            • Telecommunications: Monitoring incoming calls, answering/cutting calls, messaging
            • Optical Media: Accessing photo albums and computing visual analysis
            • Hardware Sensors: Battery telemetry, camera flash, audio gain, storage metrics
            • Background Persistence: Continuous acoustic monitoring via immortal foreground service
            
            Simply tell me what you wish to inspect or control, sir.
        """.trimIndent()
    }
}
