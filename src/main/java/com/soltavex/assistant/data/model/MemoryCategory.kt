package com.soltavex.assistant.data.model

/**
 * Kinds of remembered facts; a stored name that no longer matches is read back as FACT.
 */
enum class MemoryCategory {
    FACT,
    PREFERENCE,
    PERSON,
    SYSTEM
}
