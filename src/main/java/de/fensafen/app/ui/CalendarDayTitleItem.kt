/*
 * Renders the selected date's title as a lazy-list item, using dayTitle for the text and the
 * theme's small title style.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal class CalendarDayTitleItem(private val selected: LocalDate) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The padding is 16dp on each side, 12dp above and 4dp below, so the title sits closer to
        // the content that follows it.
        Text(text = dayTitle(selected), modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall)
    }
}
