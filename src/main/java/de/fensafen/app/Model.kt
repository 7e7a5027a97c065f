/*
 * Expands events into concrete dates within a range, merges them into sorted occurrences, and
 * formats reminder offsets as German labels.
 */
package de.fensafen.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** Date math: enumerate concrete dates of an event within [from, to]. */
fun Event.datesBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
    val out = mutableListOf<LocalDate>()
    // The effective end is the earlier of until and to; a range ending before from or before the
    // series start yields nothing.
    val end = until?.let { if (it < to) it else to } ?: to
    if (end < from || end < date) return out

    when (repeat) {
        RepeatType.NONE -> {
            if (date >= from && date <= end) out.add(date)
        }
        RepeatType.WEEKDAYS -> {
            // Starts at the later of from and the event date, keeping ISO days 1..5, Monday to
            // Friday.
            var d = if (from > date) from else date
            while (d <= end) {
                if (d.dayOfWeek.value in 1..5) out.add(d)
                d = d.plusDays(1)
            }
        }
        else -> {
            // start stepping near `from` to avoid iterating the whole series
            val unit = unit()
            // Begins one step before the first index that can reach from. For example, a daily
            // series every 2 days from Jan 1 with from Jan 10 gives 9 / 2 - 1 = 3, so Jan 7 and
            // Jan 9 are passed over and Jan 11 is the first date added.
            var n = if (from > date) unit.between(date, from) / interval - 1 else 0L
            n = maxOf(0L, n)
            var guard = 0
            // Caps the loop at 5000 indexes, so it still stops when no date ever passes end.
            while (guard++ < 5000) {
                val next = nth(n)
                n++
                // months without the requested weekday are skipped
                if (next == null) continue
                if (next > end) break
                if (next >= from) out.add(next)
            }
        }
    }
    // exclude skipped dates
    return out.filter { it !in skipDates }
}

private fun Event.nth(n: Long): LocalDate? = when (repeat) {
    RepeatType.DAILY -> date.plusDays(n * interval)
    RepeatType.WEEKLY -> date.plusWeeks(n * interval)
    RepeatType.MONTHLY -> date.plusMonths(n * interval)
    RepeatType.YEARLY -> date.plusYears(n * interval)
    RepeatType.MONTHLY_WEEKDAY -> {
        // Which occurrence of the weekday the start date is, e.g. day 15 gives 14 / 7 + 1 = 3, the
        // third.
        val week = (date.dayOfMonth - 1) / 7 + 1
        val base = date.withDayOfMonth(1).plusMonths(n * interval)
        val d = base.with(TemporalAdjusters.dayOfWeekInMonth(week, date.dayOfWeek))
        // A fifth weekday can spill into the next month, in which case null is returned.
        if (d.month == base.month) d else null
    }
    else -> null
}

private fun Event.unit(): ChronoUnit = when (repeat) {
    RepeatType.DAILY -> ChronoUnit.DAYS
    RepeatType.WEEKLY -> ChronoUnit.WEEKS
    RepeatType.YEARLY -> ChronoUnit.YEARS
    else -> ChronoUnit.MONTHS
}

/**
 * Sorts by date, then all-day events first because false sorts before true, then by time.
 */
fun List<Event>.occurrencesBetween(from: LocalDate, to: LocalDate): List<Occurrence> =
    flatMap { ev -> ev.datesBetween(from, to).map { Occurrence(ev, it) } }
        .sortedWith(compareBy({ it.date }, { !it.event.allDay }, { it.event.time }))

/**
 * Uses the largest whole unit first, e.g. 10080 gives 1 week, 1440 gives 1 day, and 90 gives 1
 * hour 30 minutes.
 */
fun reminderLabel(minutes: Int): String = when {
    minutes == 0 -> "Zum Zeitpunkt"
    minutes % (60 * 24 * 7) == 0 -> "${minutes / (60 * 24 * 7)} Woche(n) vorher"
    minutes % (60 * 24) == 0 -> "${minutes / (60 * 24)} Tag(e) vorher"
    minutes % 60 == 0 -> "${minutes / 60} Std. vorher"
    minutes > 60 -> "${minutes / 60} Std. ${minutes % 60} Min. vorher"
    else -> "$minutes Min. vorher"
}
