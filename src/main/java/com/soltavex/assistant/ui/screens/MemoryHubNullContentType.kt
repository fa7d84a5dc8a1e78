package com.soltavex.assistant.ui.screens

// Default content type for memory items: always null
object MemoryHubNullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so no memory item is kept apart for composition reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
