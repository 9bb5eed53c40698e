package com.briverix.vault.ui.entry

/**
 * Binds a [key] selector to an item list, so that an index maps to the key of
 * the item at that position.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Keys follow the item, not its position; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
