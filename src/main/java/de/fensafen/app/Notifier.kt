/*
 * Builds and posts the reminder notification for one event on one date. show picks the sound (the
 * event's own, then the default from Prefs, then the system default) and derives the vibration and
 * alarm flags. It gets or creates a channel keyed on those three values, attaches PendingIntents
 * for ReminderReceiver and ReminderActivity, and posts under the event id. A later show for the
 * same event therefore replaces the notification, and cancel removes it. Request codes of the form
 * event.id * 16 + n keep each event's PendingIntents apart.
 */
package de.fensafen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Baut/aktualisiert die Erinnerungs-Notification.
 *
 * Wichtig: Android friert Ton, Vibration & Wichtigkeit eines Kanals ein, sobald
 * er einmal angelegt wurde. Änderungen daran erfordern also immer einen NEUEN
 * Kanal — deshalb wird je Klang+Vibration+Alarm ein eigenes Channel-ID erzeugt.
 */
object Notifier {
    // 3 kräftige, lange Pulse
    val VIBRATION = longArrayOf(0, 600, 300, 600, 300, 600)

    /**
     * Looks up the NotificationManager on every call; the object caches no manager.
     */
    private fun nm(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    /** Effektiver Klang-URI: Termin-eigener Ton > Standard-Ton > Systemstandard. */
    fun resolveSound(context: Context, event: Event): String {
        // An empty event sound is non-null and is returned as is, so it stays silent in channelFor
        // and soundName.
        event.soundUri?.let { return it }
        Prefs(context).defaultSound?.let { return it }
        // The last fallback depends on fullScreen: the alarm default for full-screen events, the
        // notification default for all others.
        return if (event.fullScreen) {
            Settings.System.DEFAULT_ALARM_ALERT_URI.toString()
        } else {
            Settings.System.DEFAULT_NOTIFICATION_URI.toString()
        }
    }

    /** Anzeigename eines Klang-URIs für die Einstellungsseite. */
    fun soundName(context: Context, uri: String?): String {
        // null and "" mean "Standard" and silent, the same encoding Prefs.defaultSound uses.
        if (uri == null) return "Standard"
        if (uri.isEmpty()) return "Lautlos"
        // If the lookup throws or finds no ringtone, the name falls back to "Eigener Ton".
        return runCatching {
            RingtoneManager.getRingtone(context, Uri.parse(uri))?.getTitle(context)
        }.getOrNull() ?: "Eigener Ton"
    }

    /** Liefert die Channel-ID für Klang+Vibration+Alarm (erzeugt den Kanal bei Bedarf). */
    private fun channelFor(context: Context, sound: String, vibrate: Boolean, alarm: Boolean): String {
        // Equal inputs always give the same key, so a combination's channel is created once and
        // then reused; for example "" with vibration and no alarm gives the key "|true|false".
        val key = "$sound|$vibrate|$alarm"
        val id = "rem_${Integer.toHexString(key.hashCode())}"
        val mgr = nm(context)
        // The channel is created only when it is missing, because its sound and vibration cannot
        // be changed after creation.
        if (mgr.getNotificationChannel(id) == null) {
            // The label reads, for example, "Alarm – Lautlos + Vibration" for a silent vibrating
            // alarm channel.
            val label = (if (alarm) "Alarm" else "Erinnerung") +
                " – " + soundName(context, sound) + (if (vibrate) " + Vibration" else "")
            val ch = NotificationChannel(id, label, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Automatisch angelegt von Fensafen"
                // An empty sound string gives a channel with no sound at all.
                if (sound.isEmpty()) {
                    setSound(null, null)
                } else {
                    // Alarm channels play with alarm usage and other channels with
                    // notification-event usage.
                    val attrs = AudioAttributes.Builder()
                        .setUsage(
                            if (alarm) AudioAttributes.USAGE_ALARM
                            else AudioAttributes.USAGE_NOTIFICATION_EVENT
                        )
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    setSound(Uri.parse(sound), attrs)
                }
                enableVibration(vibrate)
                // The pulse pattern is set only when vibration is on.
                if (vibrate) vibrationPattern = VIBRATION
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
            }
            mgr.createNotificationChannel(ch)
        }
        return id
    }

    /**
     * Broadcasts to ReminderReceiver with the event id and the ISO date string that the receiver
     * parses back.
     */
    private fun receiverIntent(
        context: Context, action: String, event: Event, date: LocalDate, code: Int,
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(action)
            .putExtra(AlarmScheduler.EXTRA_EVENT, event.id)
            .putExtra(AlarmScheduler.EXTRA_DATE, date.toString())
        // show passes codes 3 and 4, so event 5 gets request codes 83 (done) and 84 (snooze).
        // FLAG_UPDATE_CURRENT refreshes the extras, such as the date, of an existing matching
        // PendingIntent.
        return PendingIntent.getBroadcast(
            context, event.id * 16 + code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** PendingIntent, das die Vollbild-Activity (Alarm) bzw. Bestätigungs-UI öffnet. */
    fun reminderActivityIntent(
        context: Context, event: Event, date: LocalDate, alarm: Boolean,
    ): PendingIntent {
        // Adds the alarm flag as an extra; NEW_TASK is needed to start an activity from the
        // notification context.
        val intent = Intent(context, ReminderActivity::class.java)
            .putExtra(AlarmScheduler.EXTRA_EVENT, event.id)
            .putExtra(AlarmScheduler.EXTRA_DATE, date.toString())
            .putExtra(ReminderActivity.EXTRA_ALARM, alarm)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The code is 1 for the alarm and 2 otherwise, so event 5 gets 81 and 82, clear of 83 and
        // 84. The tap target and "Verschieben…" share code 2 and therefore one PendingIntent.
        return PendingIntent.getActivity(
            context, event.id * 16 + (if (alarm) 1 else 2), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Auf Android 14+ darf der Nutzer Vollbild-Alarme je App verbieten. */
    fun canUseFullScreen(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm(context).canUseFullScreenIntent() else true

    /**
     * show returns early and posts nothing when this check fails. Below Android 13 notifications
     * need no runtime permission.
     */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Anzeige-Beschreibung eines Termins: Datum · Uhrzeit bzw. "ganztägig". */
    fun describe(event: Event, date: LocalDate): String {
        // The date uses German weekday and month abbreviations; all-day events show "ganztägig" in
        // place of the time.
        val d = date.format(DateTimeFormatter.ofPattern("EEE, d. MMM", Locale.GERMAN))
        val t = if (event.allDay) "ganztägig"
        else "${event.time.format(DateTimeFormatter.ofPattern("HH:mm"))} Uhr"
        return "$d · $t"
    }

    /** Zeigt (erzeugt/aktualisiert) die Notification für einen fälligen Termin. */
    fun show(context: Context, event: Event, date: LocalDate, silent: Boolean = false) {
        if (!hasPermission(context)) return
        // Silent mode forces the empty sound, which channelFor turns into a soundless channel.
        val sound = if (silent) "" else resolveSound(context, event)
        val vibrate = event.vibrate && !silent
        // Im stillen Modus bleibt auch ein Vollbild-Termin reine Notification
        val asAlarm = event.fullScreen && !silent
        val channel = channelFor(context, sound, vibrate, asAlarm)
        val prefs = Prefs(context)
        val snoozeMin = prefs.snoozeMinutes

        // The collapsed text is only the description; the expanded BigTextStyle adds the note on a
        // new line when it is not blank.
        val body = describe(event, date) +
            (if (event.note.isNotBlank()) "\n${event.note}" else "")

        // The snooze label shows the current minutes from Prefs, the value the receiver uses when
        // the button is pressed.
        val builder = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(event.title.ifBlank { "Termin" })
            .setContentText(describe(event, date))
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setColor(EVENT_COLORS[event.colorIndex % EVENT_COLORS.size].toInt())
            .setCategory(
                if (event.fullScreen) Notification.CATEGORY_ALARM
                else Notification.CATEGORY_REMINDER
            )
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(reminderActivityIntent(context, event, date, false))
            .addAction(
                Notification.Action.Builder(
                    null, "Erledigt",
                    receiverIntent(context, ReminderReceiver.ACTION_DONE, event, date, 3),
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null, "$snoozeMin Min. später",
                    receiverIntent(context, ReminderReceiver.ACTION_SNOOZE, event, date, 4),
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null, "Verschieben…",
                    reminderActivityIntent(context, event, date, false),
                ).build()
            )

        // Only real alarms stay ongoing and carry the high-priority full-screen intent (code 1).
        if (asAlarm) {
            // Vollbild-Alarm nur, wenn nicht still ausgelöst
            builder.setOngoing(true)
            builder.setFullScreenIntent(reminderActivityIntent(context, event, date, true), true)
        }
        // The event id is the notification id, so a newer date for the same event replaces the
        // older notification.
        nm(context).notify(event.id, builder.build())
    }

    /**
     * Removes the notification posted by show, since both use the event id.
     */
    fun cancel(context: Context, eventId: Int) = nm(context).cancel(eventId)
}
