package com.soltavex.assistant.data.model

/**
 * One cited web result.
 */
data class WebSource(
    val title: String,
    val snippet: String,
    val url: String
)
