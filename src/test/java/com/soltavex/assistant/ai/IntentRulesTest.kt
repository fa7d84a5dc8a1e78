/*
 * Checks IntentParser directly, with no Android runtime. parseIntent yields an IntentAction with a
 * parameter map, and parse yields a ParsedIntent. The cases pin which rule wins when a phrase
 * could fit several. The alarm and timer cases fix how spoken times become 24-hour hour and minute
 * values and how durations become seconds.
 */
package com.soltavex.assistant.ai

import org.junit.Assert.assertEquals
import org.junit.Test

/** The parsing rules that chat routing rests on. */
class IntentRulesTest {
    /**
     * The parser takes no arguments; each test instance gets its own.
     */
    private val parser = IntentParser()

    @Test
    fun firstPassActions() {
        assertEquals(IntentAction.SUMMARIZE_MEMORIES, parser.parseIntent("Summarise memories").action)
        assertEquals(IntentAction.SWITCH_OFFLINE_BRAIN, parser.parseIntent("go offline private mode").action)
        assertEquals(IntentAction.SWITCH_ANDROID_APP_INTELLIGENCE, parser.parseIntent("app intelligence mode").action)
        // The surrounding spaces are trimmed, while the parentheses and inner spacing are kept in
        // the expression parameter.
        assertEquals(mapOf("expression" to "(2 + 3) * 4"), parser.parseIntent(" (2 + 3) * 4 ").parameters)
        // A lone number is not an expression, and the worded "calculate" form is also GENERAL at
        // this level.
        assertEquals(IntentAction.GENERAL, parser.parseIntent("42").action)
        assertEquals(IntentAction.GENERAL, parser.parseIntent("calculate 12 * 3").action)
    }

    @Test
    fun precedence() {
        // A protocol phrase beats the greeting it starts with, while a bare greeting keeps its
        // text.
        assertEquals(ParsedIntent.StarkProtocol("HOUSE_PARTY"), parser.parse("hey jarvis, house party protocol"))
        assertEquals(ParsedIntent.Greeting("hey jarvis"), parser.parse("hey jarvis"))
        assertEquals(ParsedIntent.SystemAppAction("CAMERA"), parser.parse("hey open camera"))
        assertEquals(ParsedIntent.BatteryCheck, parser.parse("is the phone charging"))
        assertEquals(ParsedIntent.SystemAppAction("END_CALL"), parser.parse("cut the call"))
        assertEquals(ParsedIntent.SystemAppAction("ANSWER_CALL"), parser.parse("attend the call"))
        assertEquals(ParsedIntent.SetAlarm(7, 0, "JARVIS Alarm"), parser.parse("hey set an alarm for 7 am"))
        // With no file name or app named, both ShareFile fields are empty; the word email maps to
        // its own app key.
        assertEquals(ParsedIntent.ShareFile("", ""), parser.parse("send files"))
        assertEquals(ParsedIntent.ShareFile("report.pdf", "gmail"), parser.parse("share file report.pdf via email"))
        assertEquals(ParsedIntent.RememberFact("my favorite food is pizza"), parser.parse("Remember that my favorite food is pizza"))
        // Digits after call make a dial; a name alone falls to chat unless an app follows with
        // "on".
        assertEquals(ParsedIntent.DialPhone("555 1234"), parser.parse("call 555 1234"))
        assertEquals(ParsedIntent.ConversationalChat("call Tony"), parser.parse("call Tony"))
        assertEquals(ParsedIntent.ThirdPartyCall("whatsapp", "Tony"), parser.parse("call Tony on whatsapp"))
        assertEquals(ParsedIntent.SystemAppAction("SMS", "Pepper", "late"), parser.parse("text Pepper: late"))
        assertEquals(ParsedIntent.WebSearch("kotlin coroutines"), parser.parse("search for kotlin coroutines"))
    }

    @Test
    fun alarmTimesAreTwentyFourHour() {
        // 7:30 pm becomes 19:30, 12 am becomes hour 0, and 12:15 pm stays hour 12.
        assertEquals(ParsedIntent.SetAlarm(19, 30, "JARVIS Alarm"), parser.parse("set an alarm for 7:30 pm"))
        assertEquals(ParsedIntent.SetAlarm(0, 0, "JARVIS Alarm"), parser.parse("set an alarm for 12 am"))
        assertEquals(ParsedIntent.SetAlarm(12, 15, "JARVIS Alarm"), parser.parse("wake me up at 12:15 pm"))
        assertEquals(ParsedIntent.SetAlarm(7, 0, "JARVIS Alarm"), parser.parse("set alarm for 7 am"))
    }

    @Test
    fun timerUnits() {
        // 5 minutes gives 300 seconds and a labelled timer, while seconds keep the default label;
        // a number inside a search stays part of the query.
        assertEquals(ParsedIntent.SetTimer(300, "5 min timer"), parser.parse("set a timer for 5 minutes"))
        assertEquals(ParsedIntent.SetTimer(90, "JARVIS Timer"), parser.parse("timer for 90 seconds"))
        assertEquals(ParsedIntent.WebSearch("5 star hotels"), parser.parse("search for 5 star hotels"))
    }
}
