/*
 * Content-type function that returns null for any item.
 */
package de.fensafen.app.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
