package com.briverix.vault.ui.entry

/** Selector that yields null for every item. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Ignores the item; a null key makes a lazy grid key by position.
     */
    override fun invoke(item: Any?): Any? = null
}
