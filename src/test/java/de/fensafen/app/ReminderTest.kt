/*
 * Tests the reminder path under Robolectric: alarm scheduling, the notification posted when an
 * alarm fires, its action buttons, and the ReminderActivity window with its ringing, vibration and
 * buttons. Request codes follow event id × 16 + slot. Slot 0 belongs to the first reminder and
 * slot 1 to the second, while slot 15 is checked for snooze alarms. For event 1 that gives codes
 * 16, 17 and 31. fire() delivers an alarm the way the system would, and the main looper is idled
 * so receivers and posted work run. Each test starts with an empty EventRepo and the notification
 * permission granted.
 */
package de.fensafen.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val today = LocalDate.now()
    /**
     * Getters, so every use reads the current shadow state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        resetEventRepo()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Reduces the scheduled alarms to their request codes, so slots can be compared without
     * trigger times.
     */
    private fun codes() = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.toSet()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lässt den Alarm eines Slots auslösen, wie es der AlarmManager tut: er verschwindet und sendet. */
    private fun fire(code: Int) {
        // single() also checks that exactly one alarm holds this code.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == code }
        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancels every scheduled alarm, not just the fired one, so afterwards the test sees only
        // what the receiver schedules anew.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        alarm.operation!!.send()
        idle()
    }

    /**
     * Local wall time in the system zone as epoch milliseconds, the unit AlarmManager trigger
     * times use.
     */
    private fun millis(date: LocalDate, time: LocalTime) = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun dueAlarmPostsTheNotificationAndSchedulesAgain() {
        val ev = Actions.save(app, Event(title = "Arzt", note = "Karte", date = today.plusDays(1),
            time = LocalTime.of(10, 0), reminders = listOf(0, 60)))
        // Reminders 0 and 60 minutes before occupy slots 0 and 1, and fire at 10:00 and 09:00 the
        // next day.
        assertEquals(setOf(ev.id * 16, ev.id * 16 + 1), codes())
        assertEquals(setOf(millis(today.plusDays(1), LocalTime.of(10, 0)), millis(today.plusDays(1), LocalTime.of(9, 0))),
            alarms.scheduledAlarms.map { it.triggerAtTime }.toSet())

        // Firing the one-hour reminder must post a notification with the event's title and text
        // and three buttons, on a channel that exists.
        fire(ev.id * 16 + 1)
        val n = notes.allNotifications.single()
        assertEquals("Arzt", n.extras.getString("android.title"))
        assertEquals(Notifier.describe(ev, today.plusDays(1)), n.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("Erledigt", "10 Min. später", "Verschieben…"), n.actions.map { it.title.toString() })
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId) != null)
        // fire() removed both alarms, so seeing both codes again shows that the receiver scheduled
        // them anew.
        assertEquals(setOf(ev.id * 16, ev.id * 16 + 1), codes())
    }

    @Test fun belowAndroid13TheAlarmPostsWithoutTheRuntimePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ev = Actions.save(app, Event(title = "Alt", date = today.plusDays(1), time = LocalTime.of(8, 0)))
        val sdk = Build.VERSION.SDK_INT
        // Below level 33 the app must post without the runtime permission; the real level is
        // restored in finally so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            fire(ev.id * 16)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("Alt", notes.allNotifications.single().extras.getString("android.title"))
    }

    @Test fun doneOrSkippedDateGetsNoNotification() {
        val day = today.plusDays(1)
        // Daily from today, with tomorrow already marked done.
        val ev = Actions.save(app, Event(title = "Fertig", date = today, time = LocalTime.of(10, 0),
            repeat = RepeatType.DAILY, doneDates = setOf(day)))
        val intent = Intent(app, ReminderReceiver::class.java).setAction(AlarmScheduler.ACTION_FIRE)
            .putExtra("event", ev.id).putExtra("date", day.toString())
        // The receiver is called directly for tomorrow: first with the date done, then, after the
        // save, with it skipped. Neither call may post.
        ReminderReceiver().onReceive(app, intent)
        Actions.save(app, ev.copy(doneDates = emptySet(), skipDates = setOf(day)))
        ReminderReceiver().onReceive(app, intent)
        assertEquals(0, notes.size())
    }

    @Test fun notificationButtonsSnoozeOrMarkDone() {
        // The snooze length shows up in the button title and in the alarm delay below.
        Prefs(app).snoozeMinutes = 30
        val ev = Actions.save(app, Event(title = "Blumen", date = today.plusDays(1), time = LocalTime.of(8, 0)))
        fire(ev.id * 16)
        val snooze = notes.allNotifications.single().actions[1]
        assertEquals("30 Min. später", snooze.title.toString())
        val before = System.currentTimeMillis()
        snooze.actionIntent.send(); idle()
        assertEquals(0, notes.size())
        // The snooze alarm uses slot 15, as for event 1, code 31.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == ev.id * 16 + 15 }
        // The delay must lie between 30 minutes minus 1 s and 31 minutes, measured from just
        // before the button was sent.
        assertTrue(alarm.triggerAtTime - before in Duration.ofMinutes(30).toMillis() - 1000..Duration.ofMinutes(31).toMillis())

        // A snooze alarm posts again but plans nothing further.
        fire(ev.id * 16 + 15)
        // Also shows that the regular alarm removed by the first fire() was not scheduled again.
        assertEquals(emptySet<Int>(), codes())
        // The first button, "Erledigt", marks the date done and removes the notification.
        notes.allNotifications.single().actions[0].actionIntent.send(); idle()
        assertEquals(setOf(today.plusDays(1)), EventRepo.get(ev.id)!!.doneDates)
        assertEquals(0, notes.size())
    }

    @Test fun fullScreenAlarmRingsLoudensVibratesAndStops() {
        val sound = "content://media/external/audio/media/7"
        // Registers a 60-second medium for the content URI so the shadow player can prepare it;
        // without it, preparation would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        Prefs(app).alarmSeconds = 15
        val ev = Actions.save(app, Event(title = "Aufstehen", date = today.plusDays(1), soundUri = sound, fullScreen = true))
        fire(ev.id * 16)
        // The full-screen intent of the notification must ask ReminderActivity for the alarm mode.
        val intent = shadowOf(notes.allNotifications.single().fullScreenIntent).savedIntent
        assertTrue(intent.getBooleanExtra(ReminderActivity.EXTRA_ALARM, false))

        // Drops players created before the window, so exactly one player, the window's, is
        // checked.
        players.clear()
        ActivityScenario.launch<ReminderActivity>(intent)
        // Opening the window removes the notification.
        assertEquals(0, notes.size())
        val player = shadowOf(players.single())
        assertTrue(players.single().isPlaying && players.single().isLooping)
        // Playback starts at volume 0.15 and is expected at 0.235 two seconds later, so it grows
        // while it rings.
        assertEquals(0.15f, player.leftVolume, 0.001f)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0.235f, player.leftVolume, 0.001f)

        rule.onNodeWithText("🔕  Klingeln stoppen").assertExists()
        // 2 + 13 = 15 seconds, the alarmSeconds set above: by then the player must be released and
        // vibration stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertFalse(vibrator.isVibrating)
        rule.onNodeWithText("🔕  Klingeln stoppen").assertDoesNotExist()
    }

    @Test fun silentEventRingsNothingAndStopButtonStops() {
        // Empty soundUri with vibration on, so the stop button has only vibration to end.
        val ev = Actions.save(app, Event(title = "Leise", date = today.plusDays(1), soundUri = "", vibrate = true, fullScreen = true))
        val intent = Intent(app, ReminderActivity::class.java).putExtra("event", ev.id)
            .putExtra("date", ev.date.toString()).putExtra(ReminderActivity.EXTRA_ALARM, true)
        ActivityScenario.launch<ReminderActivity>(intent)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)
        rule.onNodeWithText("🔕  Klingeln stoppen").performClick()
        assertFalse(vibrator.isVibrating)
    }

    /**
     * Idles first so that a finish() triggered by the last click has run before isFinishing is
     * read.
     */
    private fun ActivityScenario<ReminderActivity>.finishing(): Boolean {
        idle()
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    /**
     * Starts the window directly for the event's own date, as a notification tap would, with alarm
     * mode on request.
     */
    private fun openWindow(event: Event, alarm: Boolean = false): ActivityScenario<ReminderActivity> {
        val ev = Actions.save(app, event)
        return ActivityScenario.launch(Intent(app, ReminderActivity::class.java).putExtra("event", ev.id)
            .putExtra("date", ev.date.toString()).putExtra(ReminderActivity.EXTRA_ALARM, alarm))
    }

    @Test fun windowDoneAndSnoozeCloseIt() {
        val done = openWindow(Event(title = "Erledigen", date = today))
        rule.onNodeWithText("✅  Erledigt").performClick()
        // The first event stored after the reset has id 1.
        assertEquals(setOf(today), EventRepo.get(1)!!.doneDates)
        assertTrue(done.finishing())
        done.close()

        val later = openWindow(Event(title = "Später", date = today))
        rule.onNodeWithText("💤  Erneut erinnern…").performClick()
        rule.onNodeWithText("2 Std.").performClick()
        // The second event has id 2, so its snooze slot has code 2 × 16 + 15 = 47.
        assertTrue(2 * 16 + 15 in codes())
        assertTrue(later.finishing())
    }

    @Test fun windowMoveSplitsARepeatingEvent() {
        val window = openWindow(Event(title = "Sport", date = today, time = LocalTime.of(18, 0), repeat = RepeatType.WEEKLY))
        rule.onNodeWithText("📅  Verschieben…").performClick()
        rule.onNodeWithText("Nächste Woche", substring = true).performClick()
        // Moving one occurrence of a weekly series skips it in the series (id 1) and creates a
        // single event (id 2) one week later at the same time.
        assertEquals(setOf(today), EventRepo.get(1)!!.skipDates)
        val single = EventRepo.get(2)!!
        assertEquals(listOf<Any?>(today.plusWeeks(1), LocalTime.of(18, 0), RepeatType.NONE), listOf(single.date, single.time, single.repeat))
        assertTrue(window.finishing())
    }

    @Test fun windowCopyStaysOpenAppOpensEditorAndSkipRepostsSilently() {
        val window = openWindow(Event(title = "Gießen", date = today, fullScreen = true), alarm = true)
        rule.onNodeWithText("📋  Kopie anlegen…").performClick()
        rule.onNodeWithText("Morgen").performClick()
        assertEquals(today.plusDays(1), EventRepo.get(2)!!.date)
        // Copying is expected to leave the window open, unlike done, snooze and move.
        assertFalse(window.finishing())

        rule.onNodeWithText("In der App öffnen", substring = true).performScrollTo().performClick()
        val open = shadowOf(app).nextStartedActivity
        // The started MainActivity intent names event 1 for editing.
        assertEquals(1, open.getIntExtra(MainActivity.EXTRA_EDIT, -1))
        assertTrue(window.finishing())
        // Not acted on: the alarm comes back as a silent notification.
        val n = notes.allNotifications.single()
        // After the window was closed without acting on the alarm, the notification is posted on a
        // channel without sound.
        assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId).sound)

        window.close()
        // Starting the recorded intent must open the editor on that event.
        ActivityScenario.launch<MainActivity>(open)
        rule.onNodeWithText("Termin bearbeiten").assertExists()
        rule.onNodeWithText("Gießen").assertExists()
    }
}
