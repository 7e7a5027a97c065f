/*
 * Checks that EventRepo writes events to events.json and reads them back. resetEventRepo forces a
 * reload from that file as if the app had restarted.
 */
package de.fensafen.app

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Before fun setUp() = resetEventRepo()

    @Test fun everyFieldSurvivesARestart() {
        val day = LocalDate.of(2026, 5, 4)
        // Every field is set to a value other than its default, so a field lost in the round trip
        // breaks data class equality.
        val saved = Actions.save(app, Event(title = "Alles", note = "Zeile", date = day, time = LocalTime.of(7, 30),
            allDay = true, colorIndex = 9, repeat = RepeatType.MONTHLY_WEEKDAY, interval = 3, until = day.plusYears(1),
            reminders = listOf(15, 1440), soundUri = "", vibrate = false, fullScreen = true,
            doneDates = setOf(LocalDate.now()), skipDates = setOf(day.plusMonths(3))))
        resetEventRepo()
        assertEquals(listOf(saved), EventRepo.events.value)
    }

    @Test fun brokenEntriesAreDroppedAndIdsContinue() {
        // The file is written directly: nextId 3, one valid entry and one with an unparseable
        // date.
        File(app.filesDir, "events.json").writeText(JSONObject()
            .put("nextId", 3)
            .put("events", org.json.JSONArray()
                .put(JSONObject().put("id", 7).put("date", "2026-01-02"))
                .put(JSONObject().put("id", 8).put("date", "kein Datum"))).toString())
        resetEventRepo()
        // Only the entry with the bad date is dropped.
        assertEquals(listOf(7), EventRepo.events.value.map { it.id })
        // The missing reminders field loads as an empty list.
        assertEquals(emptyList<Int>(), EventRepo.get(7)!!.reminders)
        // The expected id 8 is higher than the stored nextId 3 and follows the loaded id 7. The
        // dropped entry's id 8 is reused.
        assertEquals(8, Actions.save(app, Event(title = "Neu")).id)
    }
}
