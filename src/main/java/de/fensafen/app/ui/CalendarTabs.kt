/*
 * Draws two tabs backed by one MutableIntState: index 0 is "Monat" and index 1 is "Agenda".
 * Tapping a tab writes its index, the same values that CalendarTitle and CalendarTopBarActions
 * read.
 */
package de.fensafen.app.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class CalendarTabs(private val tab: MutableIntState) {
    @Composable
    operator fun invoke() {
        Tab(selected = tab.intValue == 0, onClick = {
            tab.intValue = 0
        }, text = {
            Text(text = "Monat")
        })
        Tab(selected = tab.intValue == 1, onClick = {
            tab.intValue = 1
        }, text = {
            Text(text = "Agenda")
        })
    }
}
