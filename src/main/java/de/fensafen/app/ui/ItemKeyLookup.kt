/*
 * Turns a per-occurrence key function into a per-index one; keys stay non-null.
 */
package de.fensafen.app.ui

import de.fensafen.app.Occurrence

class ItemKeyLookup(
    private val key: (Occurrence) -> Any,
    private val items: List<Occurrence>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
