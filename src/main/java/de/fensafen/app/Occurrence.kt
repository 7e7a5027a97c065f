/*
 * Pairs an event with one concrete date; start and done are worked out on every access from the
 * event's time and doneDates.
 */
package de.fensafen.app

import java.time.LocalDate
import java.time.LocalDateTime

/** Ein konkretes Auftreten eines Termins an einem Datum. */
data class Occurrence(val event: Event, val date: LocalDate) {
    val start: LocalDateTime get() = date.atTime(event.time)
    val done: Boolean get() = date in event.doneDates
}
