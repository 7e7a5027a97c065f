/*
 * Carries out user actions on events and keeps the store, alarms and notifications in step. Each
 * entry point calls EventRepo.init before touching EventRepo, reads the current event where it
 * needs one, and writes through save, which upserts and then replans the alarms through
 * AlarmScheduler. Actions that end a reminder (done, snooze, move) close its notification through
 * Notifier and publish the event id on handled, so collectors can react.
 */
package de.fensafen.app

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Zentrale Aktionen für Veranstaltungen.
 */
object Actions {
    /** IDs der Events, deren Erinnerung abgearbeitet wurde */
    private val _handled = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    /**
     * Emission never suspends: ids sent while nobody collects are not replayed, and once eight are
     * buffered for a slow collector, tryEmit drops the id.
     */
    val handled: SharedFlow<Int> = _handled

    private fun finishReminder(context: Context, eventId: Int) {
        Notifier.cancel(context, eventId)
        _handled.tryEmit(eventId)
    }

    fun save(context: Context, event: Event): Event {
        EventRepo.init(context)
        // The returned event is the one scheduled, so alarm request codes use the id the
        // repository stored, which matters for new copies passed in with id 0.
        val saved = EventRepo.upsert(event)
        AlarmScheduler.scheduleEvent(context, saved)
        return saved
    }

    fun delete(context: Context, eventId: Int) {
        EventRepo.init(context)
        // Cancelling needs only the id, so alarms and the notification go before the record is
        // removed.
        AlarmScheduler.cancelEvent(context, eventId)
        Notifier.cancel(context, eventId)
        EventRepo.delete(eventId)
    }

    /** "Löschen" für eine wiederkehrende Veranstaltung: nur diesen Termin überspringen */
    fun deleteOccurrence(context: Context, eventId: Int, date: LocalDate) {
        EventRepo.init(context)
        val event = EventRepo.get(eventId) ?: return
        if (!event.isRepeating) {
            delete(context, eventId)
        } else {
            // Only this date joins skipDates; the series itself stays, and save replans its
            // alarms.
            save(context, event.copy(skipDates = event.skipDates + date))
        }
    }

    fun setDone(context: Context, eventId: Int, date: LocalDate, done: Boolean) {
        EventRepo.init(context)
        val event = EventRepo.get(eventId) ?: return
        val dates = event.doneDates.toMutableSet()
        if (done) dates += date else dates -= date
        // erledigte Daten nach einem Jahr wegräumen – älter interessiert nicht mehr
        val keepAfter = LocalDate.now().minusYears(1)
        // A done mark on the date exactly one year back is not after keepAfter, so it is dropped
        // along with older ones.
        save(context, event.copy(doneDates = dates.filter { it.isAfter(keepAfter) }.toSet()))
        if (done) {
            // Only marking as done clears the pending snooze and the notification; clearing a mark
            // just replans through save.
            AlarmScheduler.cancelSnooze(context, eventId)
            finishReminder(context, eventId)
        }
    }

    fun snoozeMinutes(context: Context, eventId: Int, date: LocalDate, minutes: Int) {
        snoozeUntil(context, eventId, date, LocalDateTime.now().plusMinutes(minutes.toLong()))
    }

    fun snoozeUntil(context: Context, eventId: Int, date: LocalDate, at: LocalDateTime) {
        EventRepo.init(context)
        val event = EventRepo.get(eventId) ?: return
        // The wall-clock time is read in the device's current zone to get the epoch milliseconds
        // the alarm needs.
        val millis = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        AlarmScheduler.snooze(context, event, date, millis)
        finishReminder(context, eventId)
    }

    /**
     * Verschiebt eine Veranstaltung auf einen neuen Zeitpunkt. [date] ist der Tag
     * des Termins, der verschoben wird (bei wiederkehrenden Veranstaltungen zählt
     * nur dieser eine Termin).
     */
    fun move(context: Context, eventId: Int, date: LocalDate, to: LocalDateTime): Event? {
        EventRepo.init(context)
        val event = EventRepo.get(eventId) ?: return null
        AlarmScheduler.cancelSnooze(context, eventId)
        finishReminder(context, eventId)
        return if (!event.isRepeating) {
            // A single event gets its new date and time, and its done marks are reset so the moved
            // date is not treated as finished.
            save(context, event.copy(date = to.toLocalDate(), time = to.toLocalTime(), doneDates = emptySet()))
        } else {
            // Den verschobenen Termin als Einzeltermin abspalten …
            save(context, event.copy(skipDates = event.skipDates + date))
            // The second save has id 0, so it is stored as a new single event, and that new event
            // is what move returns.
            save(context, event.copy(id = 0, date = to.toLocalDate(), time = to.toLocalTime(),
                repeat = RepeatType.NONE, until = null, doneDates = emptySet(), skipDates = emptySet()))
        }
    }

    /**
     * Kopiert eine Veranstaltung auf ein anderes Datum. Ohne [keepRepeat] entsteht
     * ein Einzeltermin.
     */
    fun copy(context: Context, eventId: Int, toDate: LocalDate, keepRepeat: Boolean = false): Event? {
        EventRepo.init(context)
        val event = EventRepo.get(eventId) ?: return null
        // Only the date changes; the time is kept, and the copy starts with no done or skipped
        // dates.
        return save(
            context,
            event.copy(
                id = 0,
                date = toDate,
                repeat = if (keepRepeat) event.repeat else RepeatType.NONE,
                until = if (keepRepeat) event.until else null,
                doneDates = emptySet(),
                skipDates = emptySet(),
            )
        )
    }
}
