/*
 * Supplies the top-bar action buttons. Each button either reports a date through onSelect or calls
 * onSettings, so the caller keeps the selected date. The month tab also gets previous and next
 * buttons; the "Heute" and settings buttons always show.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import de.fensafen.app.R
import java.time.LocalDate

internal class CalendarTopBarActions(private val onSelect: (LocalDate) -> Unit, private val selected: LocalDate, private val onSettings: () -> Unit, private val tab: MutableIntState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Month navigation is only shown in the month tab
        if (tab.intValue == 0) {
            // Jumps to the first day of the previous month. For example, March 31 gives February
            // 1: minusMonths clamps the day to the end of February, then withDayOfMonth(1) sets it
            // to the first.
            IconButton(onClick = {
                onSelect(selected.minusMonths(1L).withDayOfMonth(1))
            }) {
                Icon(ImageVector.vectorResource(R.drawable.ic_chevron_left), "Zurück")
            }
            IconButton(onClick = {
                onSelect(selected.plusMonths(1L).withDayOfMonth(1))
            }) {
                Icon(ImageVector.vectorResource(R.drawable.ic_chevron_right), "Weiter")
            }
        }
        // LocalDate.now() takes today's date from the system clock in the default time zone.
        TextButton(onClick = {
            onSelect(LocalDate.now())
        }) {
            Text(text = "Heute")
        }
        IconButton(onClick = onSettings) {
            Icon(ImageVector.vectorResource(R.drawable.ic_settings), "Einstellungen")
        }
    }
}
