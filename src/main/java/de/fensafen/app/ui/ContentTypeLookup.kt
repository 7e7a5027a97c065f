/*
 * Turns a per-occurrence content-type function into a per-index one by first reading items[index].
 */
package de.fensafen.app.ui

import de.fensafen.app.Occurrence

class ContentTypeLookup(
    private val contentType: (Occurrence) -> Any?,
    private val items: List<Occurrence>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
