package com.soltavex.assistant.ui.screens

// Maps an item index to the key of the chat message at that index
class AssistantScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws; key must give each message a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
