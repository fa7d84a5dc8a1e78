package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * A saved note.
 */
data class NoteItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis()
)
