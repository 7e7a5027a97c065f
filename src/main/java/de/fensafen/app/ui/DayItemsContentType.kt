package de.fensafen.app.ui

// Maps a list index to the content type of the item at that index
class DayItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items; get throws when it does not.
        return contentType(items[index])
    }
}
