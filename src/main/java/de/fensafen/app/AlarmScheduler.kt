/*
 * Turns an event's reminder offsets into AlarmManager alarms that broadcast ACTION_FIRE to
 * ReminderReceiver, carrying the event id, the slot and the occurrence date. Each event owns
 * sixteen request codes: slots 0 to 14 for reminders and slot 15 for snoozes. Because
 * PendingIntent matching ignores extras, setting or cancelling a slot always hits the same alarm,
 * whatever date it carries. scheduleEvent clears and refills only the reminder slots, so a pending
 * snooze survives it until cancelSnooze or cancelEvent runs.
 */
package de.fensafen.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Plant die Erinnerungen als echte Alarme (setAlarmClock / setExactAndAllowWhileIdle).
 *
 * Ein fester "Satz" (Request-Codes) wird pro Event neu gesetzt.
 */
object AlarmScheduler {
    const val ACTION_FIRE = "de.fensafen.app.FIRE"
    const val EXTRA_EVENT = "event"
    const val EXTRA_SLOT = "slot"
    const val EXTRA_DATE = "date"

    /** Slot für den Snooze-Nachzügler */
    const val SNOOZE_SLOT = 15
    const val MAX_REMINDERS = 15

    /**
     * Event 3, slot 2 gives 50, and its snooze slot gives 63, while event 4 starts at 64, so
     * events do not share codes as long as slots stay at 15 or below.
     */
    private fun requestCode(eventId: Int, slot: Int) = eventId * 16 + slot

    private fun pending(context: Context, eventId: Int, slot: Int, date: LocalDate?): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_EVENT, eventId)
            putExtra(EXTRA_SLOT, slot)
            if (date != null) putExtra(EXTRA_DATE, date.toString())
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing match, so a rescheduled slot
        // carries the new date.
        return PendingIntent.getBroadcast(
            context, requestCode(eventId, slot), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun alarmManager(context: Context) =
        context.getSystemService(AlarmManager::class.java)

    fun canScheduleExact(context: Context): Boolean =
        alarmManager(context).canScheduleExactAlarms()

    private fun setAlarm(context: Context, triggerAt: Long, pi: PendingIntent, alarmClock: Boolean) {
        val am = alarmManager(context)
        // Without exact-alarm permission, an inexact alarm is used, which the system may deliver
        // late.
        if (am.canScheduleExactAlarms()) {
            if (alarmClock) {
                val show = PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
                // Events with fullScreen use setAlarmClock, which also exposes the alarm to the
                // system along with an intent that opens MainActivity.
                am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, show), pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    private fun LocalDateTime.millis(): Long =
        atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Plant alle Erinnerungen eines Events neu (löscht vorher die alten). */
    fun scheduleEvent(context: Context, event: Event) {
        val am = alarmManager(context)
        // This runs only up to MAX_REMINDERS, so the snooze slot is left untouched.
        for (slot in 0 until MAX_REMINDERS) am.cancel(pending(context, event.id, slot, null))

        val now = LocalDateTime.now()
        for ((slot, minutes) in event.reminders.take(MAX_REMINDERS).withIndex()) {
            // Erinnerungszeit irgendwann innerhalb der nächsten 800 Tage
            val scanFrom = now.plusMinutes(minutes.toLong()).toLocalDate().minusDays(1)
            val scanTo = scanFrom.plusDays(800)
            // The first occurrence not marked done whose fire time is still ahead gets the slot;
            // if none lies within 800 days, the slot stays empty.
            val next = event.datesBetween(scanFrom, scanTo)
                .filter { it !in event.doneDates }
                // Repeating Schedulen wir pro Termin – wir nehmen den ersten Termin,
                // der eine Erinnerung hat, die noch in der Zukunft liegt.
                .map { it to it.atTime(event.time).minusMinutes(minutes.toLong()) }
                .filter { (_, fireAt) -> fireAt.isAfter(now) }
                .firstOrNull() ?: continue
            val (date, fireAt) = next
            setAlarm(context, fireAt.millis(), pending(context, event.id, slot, date), event.fullScreen)
        }
    }

    fun rescheduleAll(context: Context) {
        EventRepo.init(context)
        // This works on the events present now; events added later are planned when they are
        // saved.
        EventRepo.events.value.forEach { scheduleEvent(context, it) }
    }

    fun cancelEvent(context: Context, eventId: Int) {
        val am = alarmManager(context)
        // The range includes SNOOZE_SLOT, so all sixteen codes of the event are cleared.
        for (slot in 0..SNOOZE_SLOT) am.cancel(pending(context, eventId, slot, null))
    }

    fun cancelSnooze(context: Context, eventId: Int) {
        alarmManager(context).cancel(pending(context, eventId, SNOOZE_SLOT, null))
    }

    fun snooze(context: Context, event: Event, date: LocalDate, triggerAt: Long) {
        // Every snooze uses the same slot, so a new snooze replaces the previous one instead of
        // adding another.
        setAlarm(context, triggerAt, pending(context, event.id, SNOOZE_SLOT, date), event.fullScreen)
    }
}
