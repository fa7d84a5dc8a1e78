package com.soltavex.assistant.ui.screens

// Default content type for chat message items: always null
object AssistantScreenNullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so no message is kept apart for composition reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
