/*
 * Tests the event editor reached from MainActivity under Robolectric: creating, editing, copying
 * and deleting an event, and building its reminder list. Helpers find text fields by their label,
 * scroll a node into view before tapping it, and limit matches to the open dialog. Dates are
 * answered through the platform DatePickerDialog fetched from ShadowDialog. Each test resets
 * EventRepo first. It then checks the stored event, the events.json file or the scheduled alarms,
 * and often the screen shown after closing the editor.
 */
package de.fensafen.app

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.fensafen.app.ui.FMT_DATE_LONG
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val today = LocalDate.now()
    /**
     * A getter, so every read fetches the current list of scheduled alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before fun setUp() = resetEventRepo()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Matches an editable node whose texts include the label, such as a field with the label
     * "Titel".
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Scrolls first, because parts of the editor may be off screen and a click on an unscrolled
     * node can miss.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()
    /**
     * Needed when the same text also appears behind the dialog, such as the "Löschen" button and
     * the dialog's "Löschen".
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Beantwortet den offenen Android-Datumsdialog mit [date]. */
    private fun pickDate(date: LocalDate) {
        // Takes the most recently shown dialog, so the tapped button must have just opened a
        // DatePickerDialog.
        val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so March (monthValue 3) is passed as 2.
        dlg.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the date callback and the recomposition finish before the next assertion.
        rule.waitForIdle()
    }

    /**
     * Saves the event, starts the app and taps the title in today's list; every caller passes
     * today's date so the event is listed. Returns the stored copy, which carries the assigned id.
     */
    private fun openExisting(event: Event): Event {
        val saved = Actions.save(app, event)
        launch()
        rule.onNodeWithText(event.title).performClick()
        return saved
    }

    /**
     * A new event is prefilled with today, the next full hour and the default reminders. At 14:20
     * the expected time is "15:00 Uhr"; from 23:00 onward the expected time is "09:00 Uhr".
     */
    @Test fun newEventIsPrefilledSetAndSaved() {
        Prefs(app).defaultReminders = listOf(30)
        launch()
        rule.onNodeWithContentDescription("Neuer Termin").performClick()
        rule.onNodeWithText(today.format(FMT_DATE_LONG)).assertIsDisplayed()
        val now = LocalTime.now()
        rule.onNodeWithText(if (now.hour < 23) "%02d:00 Uhr".format(now.hour + 1) else "09:00 Uhr").assertIsDisplayed()
        rule.onNodeWithText("30 Min. vorher").assertIsDisplayed()

        field("Titel").performTextInput("Arzt")
        field("Notiz").performTextInput("Karte mitnehmen")
        // "Keine" is the label of the repeat button for a new event; tapping it opens the menu,
        // which must list every RepeatType.
        rule.onNodeWithText("Keine").tap()
        RepeatType.entries.forEach { rule.onNode(hasText(it.label) and hasAnyAncestor(isPopup())).assertExists() }
        rule.onNodeWithText("Wöchentlich").performClick()
        // One "+" raises the interval from 1 to 2, as the assertion below expects.
        rule.onNodeWithText("+").tap()
        rule.onNodeWithText("Endet nie").tap()
        pickDate(today.plusMonths(2))
        rule.onNodeWithText("Kein Ende").assertExists()
        // The sound button is found by its loudspeaker symbol; choosing "Stumm" stores an empty
        // soundUri.
        rule.onNodeWithText("🔊", substring = true).tap()
        rule.onNodeWithText("Stumm").performClick()
        rule.onAllNodes(isToggleable())[1].tap() // Vibration aus
        rule.onAllNodes(isToggleable())[2].tap() // Vollbild-Alarm an
        // The third circle has index 2, which the colorIndex assertion below expects.
        rule.onNodeWithContentDescription("Farbe 3").tap()
        rule.onNodeWithText("Speichern").tap()

        // single() also checks that exactly one event was stored.
        val e = EventRepo.events.value.single()
        assertEquals(listOf("Arzt", "Karte mitnehmen"), listOf(e.title, e.note))
        assertEquals(Triple(RepeatType.WEEKLY, 2, today.plusMonths(2)), Triple(e.repeat, e.interval, e.until))
        assertEquals(listOf(30), e.reminders)
        assertEquals("", e.soundUri)
        assertEquals(listOf(false, true, 2), listOf(e.vibrate, e.fullScreen, e.colorIndex))
        // The save must reach the file in filesDir, not just the in-memory repository.
        assertTrue(File(app.filesDir, "events.json").readText().contains("Arzt"))
        // One alarm for the one prefilled reminder.
        assertEquals(1, alarms.size)
        rule.onNodeWithText("Arzt").assertIsDisplayed()
    }

    @Test fun editingReplacesTheEvent() {
        val ev = openExisting(Event(title = "Alt", date = today, time = LocalTime.of(23, 59)))
        field("Titel").assertExists()
        field("Titel").performTextReplacement("Neu")
        rule.onNodeWithText("Speichern").tap()
        // The edited event keeps its id and all other fields, and no second event appears.
        assertEquals(listOf(ev.copy(title = "Neu")), EventRepo.events.value)
        rule.onNodeWithText("Neu").assertIsDisplayed()
    }

    /**
     * Copying first saves the pending title edit to the original, then creates the copy on the
     * picked date, and the editor then shows the copy.
     */
    @Test fun copySavesEditsFirstAndSwitchesToTheCopy() {
        val ev = openExisting(Event(title = "Original", date = today, repeat = RepeatType.DAILY))
        field("Titel").performTextReplacement("Geändert")
        rule.onNodeWithText("Kopieren…").tap()
        pickDate(today.plusDays(10))
        assertEquals("Geändert", EventRepo.get(ev.id)!!.title)
        val copy = EventRepo.events.value.single { it.id != ev.id }
        // The copy takes over the edited title and the repeat of the original.
        assertEquals(listOf<Any?>("Geändert", today.plusDays(10), RepeatType.DAILY), listOf(copy.title, copy.date, copy.repeat))
        rule.onNodeWithText(today.plusDays(10).format(FMT_DATE_LONG)).assertExists()
    }

    @Test fun deleteAsksFirstThenRemovesEventAndAlarms() {
        val ev = openExisting(Event(title = "Weg damit", date = today, time = LocalTime.of(23, 59)))
        rule.onNodeWithText("Löschen").tap()
        // Cancelling must leave the stored event exactly as it was.
        inDialog("Abbrechen").performClick()
        assertEquals(ev, EventRepo.get(ev.id))
        rule.onNodeWithText("Löschen").tap()
        inDialog("Löschen").performClick()
        assertNull(EventRepo.get(ev.id))
        // Deleting removes the event's alarms together with the event.
        assertEquals(0, alarms.size)
        rule.onNodeWithText("Keine Termine an diesem Tag.").assertIsDisplayed()
    }

    @Test fun reminderListAddsPresetAndOwnValueAndRemovesByChip() {
        launch()
        rule.onNodeWithContentDescription("Neuer Termin").performClick()
        rule.onNodeWithText("Erinnerung").tap()
        // A preset from the dialog list is added directly.
        inDialog("15 Minuten vorher").performClick()
        rule.onNodeWithText("Erinnerung").tap()
        // An own value: the number 2 typed in the dialog, with the unit "Std." chosen before
        // adding.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("2")
        inDialog("Std.").performClick()
        inDialog("Hinzufügen").performClick()
        rule.onNodeWithText("Erinnerung").tap()
        // Adding with nothing typed; the test expects this to produce "Zum Zeitpunkt", checked at
        // the end.
        inDialog("Hinzufügen").performClick()
        // Reads the text of every chip containing "vorher", in screen order, so both content and
        // order are checked.
        assertEquals(listOf("15 Min. vorher", "2 Std. vorher"),
            rule.onAllNodesWithText("vorher", substring = true).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() })
        // Tapping a chip removes that reminder only; the others stay.
        rule.onNodeWithText("15 Min. vorher").tap()
        rule.onNodeWithText("15 Min. vorher").assertDoesNotExist()
        rule.onNodeWithText("Zum Zeitpunkt").assertExists()
    }
}
