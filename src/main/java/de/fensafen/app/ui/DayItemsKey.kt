package de.fensafen.app.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index
class DayItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items; get throws for any out-of-range index.
        return key.invoke(items.get(index))
    }
}
