package de.fensafen.app.ui

// Maps a list index to the key of the item at that index
class DayItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items; get throws for any out-of-range index.
        return key(items[index])
    }
}
