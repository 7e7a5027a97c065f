/*
 * Wraps a list of occurrences as per-index row content for a lazy list, where clicking a row
 * passes that occurrence to onOpen.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.fensafen.app.Occurrence

/** Listeninhalt: eine Terminzeile je Index. */
class CalendarOccurrenceItemA(
    private val items: List<Occurrence>,
    private val onOpen: (Occurrence) -> Unit,
) {
    /**
     * The index must lie within items; each row's click lambda captures its own ev.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val ev = items[index]
        OccurrenceRow(ev) { onOpen(ev) }
    }
}
