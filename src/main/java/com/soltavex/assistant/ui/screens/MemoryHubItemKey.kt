package com.soltavex.assistant.ui.screens

// Maps an item index to the key of the memory item at that index
class MemoryHubItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws; key must give each memory item a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
