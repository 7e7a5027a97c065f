/*
 * Renders a lazy-list item that shows the header for one date, with the text from dayTitle(day)
 * drawn by DayHeader.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal class CalendarDayHeaderItem(private val day: LocalDate) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DayHeader(dayTitle(day))
    }
}
