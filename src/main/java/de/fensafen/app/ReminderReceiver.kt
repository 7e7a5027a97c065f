/*
 * Handles the due reminder and the Done and Snooze buttons from the notification. Each broadcast
 * first loads the repository, then reads the event id and date; a missing or unparseable date
 * falls back to today. If the event is not found, nothing happens. A due reminder shows the
 * notification unless the date is done or skipped, then schedules again unless slot is 15.
 */
package de.fensafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/**
 * Empfängt fällige Erinnerungen sowie die Aktionen "Erledigt" und "Später"
 * aus der Notification.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Must run before EventRepo.get in this process.
        EventRepo.init(context)
        // -1 is used when the extra is missing; the lookup below then usually fails and the
        // broadcast is dropped.
        val eventId = intent.getIntExtra(AlarmScheduler.EXTRA_EVENT, -1)
        val date = intent.getStringExtra(AlarmScheduler.EXTRA_DATE)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: LocalDate.now()
        val event = EventRepo.get(eventId) ?: return

        when (intent.action) {
            AlarmScheduler.ACTION_FIRE -> {
                // Skipped and already-done dates get no notification, but scheduling below still
                // runs.
                val done = date in event.doneDates || date in event.skipDates
                if (!done) Notifier.show(context, event, date)
                // Slot 15 plant keinen weiteren Alarm
                if (intent.getIntExtra(AlarmScheduler.EXTRA_SLOT, 0) != AlarmScheduler.SNOOZE_SLOT) {
                    AlarmScheduler.scheduleEvent(context, event)
                }
            }
            // The snooze length is read from Prefs when the button is pressed.
            ACTION_SNOOZE -> Actions.snoozeMinutes(
                context, eventId, date, Prefs(context).snoozeMinutes)
            ACTION_DONE -> Actions.setDone(context, eventId, date, true)
        }
    }

    /**
     * Notifier uses these action strings for its button PendingIntents.
     */
    companion object {
        const val ACTION_DONE = "de.fensafen.app.DONE"
        const val ACTION_SNOOZE = "de.fensafen.app.SNOOZE"
    }
}
