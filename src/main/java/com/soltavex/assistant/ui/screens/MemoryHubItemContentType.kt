package com.soltavex.assistant.ui.screens

// Maps an item index to the content type of the memory item at that index
class MemoryHubItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
