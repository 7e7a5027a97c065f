/*
 * Runs the calendar screens of MainActivity under Robolectric and checks both what they show and
 * what they change. Each test empties EventRepo first, then stores events through EventRepo.upsert
 * or Actions.save. Only after that does it start the activity with ActivityScenario, so the first
 * screen already sees the data. The tests drive the UI through nodes found by text and check the
 * results in EventRepo and in the Robolectric shadows of AlarmManager and NotificationManager.
 * Dates are computed from today, so the expected texts follow the day the tests run on.
 */
package de.fensafen.app

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import de.fensafen.app.ui.FMT_DATE_LONG
import de.fensafen.app.ui.FMT_MONTH
import de.fensafen.app.ui.fmtDow
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * The empty rule starts no activity itself; each test calls launch() after preparing its data.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Taken once per test instance; every date a test stores or expects is derived from it.
     */
    private val today = LocalDate.now()

    @Before fun setUp() = resetEventRepo()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test fun startListsTodayAsksPermissionAndReschedules() {
        // Stored before the start, without alarms: the start schedules them.
        EventRepo.upsert(Event(title = "Zahnarzt", date = today.plusDays(1), time = LocalTime.of(10, 0)))
        // The start must ask for the notification permission; the shadow records the last
        // permission request.
        launch().onActivity { a ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in
                shadowOf(a).lastRequestedPermission.requestedPermissions)
        }
        rule.onNodeWithText("Tag/Monat").assertIsDisplayed()
        rule.onNodeWithText("Mo").assertIsDisplayed()
        // The stored event is tomorrow, so the selected day, today, has nothing to list.
        rule.onNodeWithText("Keine Termine an diesem Tag.").assertIsDisplayed()
        // upsert schedules nothing, so a single scheduled alarm shows that the start planned the
        // stored event's reminders.
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test fun tapSwipeAndMiniCalendarMoveTheSelection() {
        // Day 15 of the current month; this works whether it lies before, on or after today.
        val day15 = YearMonth.from(today).atDay(15)
        Actions.save(app, Event(title = "Am Fünfzehnten", date = day15))
        launch()
        rule.onNodeWithText("Heute · " + today.format(FMT_DATE_LONG)).assertIsDisplayed()
        rule.onNodeWithText("15").performClick()
        rule.onNodeWithText("Am Fünfzehnten").assertIsDisplayed()

        // The swipe runs along the row holding "15", from 90% to 10% of the width, so it is a
        // leftward swipe across the month grid that moves to the next month.
        val y = rule.onNodeWithText("15").fetchSemanticsNode().boundsInRoot.center.y
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.9f, y), Offset(width * 0.1f, y), 300) }
        val next = YearMonth.from(today).plusMonths(1)
        rule.onNodeWithText(next.format(FMT_MONTH)).assertIsDisplayed()

        // Tapping the weekday line of the selected day opens a dialog. Restricting the "20" to
        // that dialog avoids the day cell of the same number behind it.
        rule.onNodeWithText(next.atDay(1).format(fmtDow)).performClick()
        rule.onNode(hasText("20") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText(next.atDay(20).format(fmtDow)).assertIsDisplayed()
        rule.onNodeWithText(next.atDay(20).format(FMT_DATE_LONG)).assertIsDisplayed()
        // Day 20 of next month is never today, so no "Heute" prefix may remain.
        rule.onNodeWithText("Heute", substring = true).assertDoesNotExist()
    }

    @Test fun upcomingTabShowsOverdueAndNextDays() {
        Actions.save(app, Event(title = "Gestern vergessen", date = today.minusDays(1)))
        // Marked done for its only date, so it must not count as overdue.
        Actions.save(app, Event(title = "Gestern erledigt", date = today.minusDays(1), doneDates = setOf(today.minusDays(1))))
        Actions.save(app, Event(title = "Bald", date = today.plusDays(3)))
        launch()
        rule.onNodeWithText("Anstehend").performClick()
        rule.onNodeWithText("Überfällig (nicht erledigt)").assertIsDisplayed()
        rule.onNodeWithText("Gestern vergessen").assertIsDisplayed()
        rule.onNodeWithText("Gestern erledigt").assertDoesNotExist()
        // The future event appears under a heading for its date in the weekday format.
        rule.onNodeWithText(today.plusDays(3).format(fmtDow)).assertIsDisplayed()
        rule.onNodeWithText("Bald").assertIsDisplayed()
    }

    @Test fun longPressDeletesOneDateOrTheWholeSeries() {
        // A daily series that started two days ago, so today and tomorrow are both occurrences.
        val series = Actions.save(app, Event(title = "Joggen", date = today.minusDays(2), repeat = RepeatType.DAILY))
        launch()
        rule.onNodeWithText("Joggen").performTouchInput { longClick() }
        rule.onNodeWithText("Löschen").performClick()
        rule.onNodeWithText("Nur diesen Termin").performClick()
        // "Nur diesen Termin" keeps the series and records today in skipDates; the day then lists
        // nothing.
        assertEquals(setOf(today), EventRepo.get(series.id)!!.skipDates)
        rule.onNodeWithText("Keine Termine an diesem Tag.").assertIsDisplayed()

        rule.onNodeWithText(today.plusDays(1).dayOfMonth.toString()).performClick()
        rule.onNodeWithText("Joggen").performTouchInput { longClick() }
        rule.onNodeWithText("Löschen").performClick()
        rule.onNodeWithText("Alle löschen").performClick()
        // "Alle löschen" removes the whole event, not just the selected day.
        assertNull(EventRepo.get(series.id))
    }

    @Test fun checkboxMarksOnlyThatDateDone() {
        val ev = Actions.save(app, Event(title = "Tabletten", date = today.minusDays(1), repeat = RepeatType.DAILY))
        // Granted before Notifier.show so that the notification can actually be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, ev, today)
        // One snooze alarm is added on top of the series' regular alarms; before counts both.
        AlarmScheduler.snooze(app, ev, today, System.currentTimeMillis() + 60_000)
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        val before = alarms.scheduledAlarms.size
        launch()
        rule.onNode(isToggleable()).performClick()
        assertEquals(setOf(today), EventRepo.get(ev.id)!!.doneDates)
        assertEquals(0, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).size())
        // Checking the box removes the notification and exactly one scheduled alarm.
        assertEquals(before - 1, alarms.scheduledAlarms.size)
        rule.onNode(isToggleable()).performClick()
        // Unchecking removes the date from doneDates again.
        assertEquals(emptySet<LocalDate>(), EventRepo.get(ev.id)!!.doneDates)
    }
}
