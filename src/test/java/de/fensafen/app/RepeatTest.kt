/*
 * Checks that occurrencesBetween turns one event into exactly the dates it falls on within a
 * window, for each RepeatType, with an end date and skipped dates, and when the window starts long
 * after the first date.
 */
package de.fensafen.app

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class RepeatTest {
    private fun d(s: String) = LocalDate.parse(s)
    /**
     * Wraps the event in the list that occurrencesBetween extends and keeps each date as an ISO
     * string. The cases expect both ends of the window to be included.
     */
    private fun days(e: Event, from: String, to: String) =
        listOf(e).occurrencesBetween(d(from), d(to)).map { it.date.toString() }

    @Test fun eachRepeatTypeHitsExactlyItsDays() {
        // 2026-03-10 is a Tuesday, the second one of March.
        val start = Event(date = d("2026-03-10"))
        assertEquals(listOf("2026-03-10"), days(start, "2026-03-01", "2026-12-31"))
        assertEquals(listOf("2026-03-10", "2026-03-12", "2026-03-14"),
            days(start.copy(repeat = RepeatType.DAILY, interval = 2), "2026-03-01", "2026-03-15"))
        // From Thursday the 12th to Monday the 16th, the weekend days 14 and 15 drop out.
        assertEquals(listOf("2026-03-12", "2026-03-13", "2026-03-16"),
            days(start.copy(repeat = RepeatType.WEEKDAYS), "2026-03-12", "2026-03-16"))
        assertEquals(listOf("2026-03-10", "2026-03-24", "2026-04-07"),
            days(start.copy(repeat = RepeatType.WEEKLY, interval = 2), "2026-03-01", "2026-04-10"))
        assertEquals(listOf("2026-03-10", "2026-04-10", "2026-05-10"),
            days(start.copy(repeat = RepeatType.MONTHLY), "2026-03-01", "2026-05-31"))
        // This is the second Tuesday of each month, so the day number moves: 10 March, 14 April,
        // 12 May.
        assertEquals(listOf("2026-03-10", "2026-04-14", "2026-05-12"),
            days(start.copy(repeat = RepeatType.MONTHLY_WEEKDAY), "2026-03-01", "2026-05-31"))
        assertEquals(listOf("2026-03-10", "2028-03-10"),
            days(start.copy(repeat = RepeatType.YEARLY, interval = 2), "2026-01-01", "2028-12-31"))
    }

    @Test fun endDateAndSkippedDatesCutTheSeries() {
        val e = Event(date = d("2026-03-10"), repeat = RepeatType.DAILY, until = d("2026-03-13"),
            skipDates = setOf(d("2026-03-11")))
        // The until date 13 March still counts. The skipped 11th drops out without shifting the
        // later days.
        assertEquals(listOf("2026-03-10", "2026-03-12", "2026-03-13"), days(e, "2026-03-01", "2026-03-31"))
    }

    @Test fun windowFarAfterTheStartKeepsTheStep() {
        val e = Event(date = d("2026-01-01"), repeat = RepeatType.DAILY, interval = 3)
        // Steps of three from 1 January give 1, 4, 7, 10, 13, 16, so the window from the 10th must
        // keep that phase.
        assertEquals(listOf("2026-01-10", "2026-01-13", "2026-01-16"), days(e, "2026-01-10", "2026-01-16"))
        // The fifth Thursday exists only in some months; the others have no occurrence.
        val fifth = Event(date = d("2026-01-29"), repeat = RepeatType.MONTHLY_WEEKDAY)
        // 29 January is the fifth Thursday. Months with only four Thursdays, such as February,
        // March or November, yield nothing rather than a nearby date.
        assertEquals(listOf("2026-01-29", "2026-04-30", "2026-07-30", "2026-10-29"),
            days(fifth, "2026-01-01", "2026-11-30"))
    }
}
