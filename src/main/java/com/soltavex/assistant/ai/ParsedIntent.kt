/*
 * Represents each kind of recognized user request as one subtype of a sealed class, so a `when`
 * over a ParsedIntent can cover every case without an else branch. Requests without parameters are
 * singleton objects, and the rest are data classes that hold the extracted values with value
 * equality.
 */
package com.soltavex.assistant.ai

/**
 * Sealed hierarchy of all parsed user intents.
 */
sealed class ParsedIntent {
    data class Greeting(val query: String) : ParsedIntent()
    data class OpenApp(val appName: String) : ParsedIntent()
    data class AppConceptQuery(val query: String) : ParsedIntent()
    data class Calculate(val expression: String) : ParsedIntent()
    object BatteryCheck : ParsedIntent()
    data class SetAlarm(val hour: Int, val minute: Int, val label: String) : ParsedIntent()
    data class SetTimer(val seconds: Int, val label: String) : ParsedIntent()
    object FlashlightOn : ParsedIntent()
    object FlashlightOff : ParsedIntent()
    /**
     * mute defaults to false, so VolumeControl(true) means raise the volume, while increase must
     * still be given when muting.
     */
    data class VolumeControl(val increase: Boolean, val mute: Boolean = false) : ParsedIntent()
    data class ThirdPartyMessage(val app: String, val recipient: String, val message: String) : ParsedIntent()
    /**
     * Every field defaults to an empty string, so ShareFile() is a valid intent with nothing
     * filled in.
     */
    data class ShareFile(val query: String = "", val appTarget: String = "", val recipient: String = "") : ParsedIntent()
    data class DialPhone(val number: String) : ParsedIntent()
    data class ThirdPartyCall(val app: String, val recipient: String, val video: Boolean = false) : ParsedIntent()
    data class WebSearch(val query: String) : ParsedIntent()
    data class TakeNote(val title: String, val content: String) : ParsedIntent()
    object ListNotes : ParsedIntent()
    data class RememberFact(val fact: String) : ParsedIntent()
    data class RecallMemory(val query: String) : ParsedIntent()
    data class StarkProtocol(val protocol: String) : ParsedIntent()
    object SystemDiagnostics : ParsedIntent()
    object ShowEvolution : ParsedIntent()
    data class ConversationalChat(val query: String) : ParsedIntent()
    /**
     * target and content default to empty strings, so only action is required.
     */
    data class SystemAppAction(val action: String, val target: String = "", val content: String = "") : ParsedIntent()
}
