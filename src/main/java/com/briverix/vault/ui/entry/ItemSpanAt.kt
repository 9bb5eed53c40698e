/*
 * Turns a span selector that takes an item into one that takes an index, by looking up the item in
 * the bound list on each call.
 */
package com.briverix.vault.ui.entry

/** Binds a [span(scope, item)][span] selector to an item list — see [ItemKeyAt]. */
internal class ItemSpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) ->
    androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) ->
androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * The item is read at call time, so an index outside the list throws instead of yielding a
     * default span.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items[index])
}
