/*
 * Shows the top-bar title based on the tab index. With 0 it shows the month formatted by
 * FMT_MONTH, with the first character uppercased; any other value shows "Agenda".
 */
package de.fensafen.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import java.time.YearMonth

internal class CalendarTitle(private val month: YearMonth, private val tab: MutableIntState) {
    @Composable
    operator fun invoke() {
        Text(text = if (tab.intValue == 0) {
            month.format(FMT_MONTH).replaceFirstChar { it.uppercase() }
        } else {
            "Agenda"
        }, fontWeight = FontWeight.SemiBold)
    }
}
