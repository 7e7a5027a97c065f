/*
 * Content-type function that returns null for any item, giving every item the same type.
 */
package de.fensafen.app.ui

object OccurrenceItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
