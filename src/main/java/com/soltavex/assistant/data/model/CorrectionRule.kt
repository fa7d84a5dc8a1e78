package com.soltavex.assistant.data.model

import java.util.UUID

/**
 * Represents a rule that maps a trigger keyword from a wrong intent to a corrected one.
 */
data class CorrectionRule(
    val id: String = UUID.randomUUID().toString(),
    val triggerKeyword: String,
    val wrongIntent: String,
    val correctedIntent: String,
    val createdAt: Long = System.currentTimeMillis()
)
