/*
 * Draws the row at an index by casting that list item to Occurrence, so every item must be one. It
 * passes the occurrence to onOpen when OccurrenceRow's callback fires.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.fensafen.app.Occurrence

class OccurrenceItemContent(private val items: List<Any?>, private val onOpen: (Occurrence) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        (items[index] as Occurrence).let { OccurrenceRow(it) { _ -> onOpen(it) } }
    }
}
