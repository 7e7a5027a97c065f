/*
 * Drives the settings screen of MainActivity through Compose test nodes under Robolectric. It
 * covers permission shortcuts, a test reminder, stored defaults, backup export and import, and
 * choosing an alarm sound. openSettings must run first, because answer reads the activity it
 * captures. Every test starts from resetEventRepo, and the assertions go to EventRepo, Prefs,
 * scheduled alarms, toasts and copied files.
 */
package de.fensafen.app

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule launches no activity itself, so each test starts MainActivity through
     * ActivityScenario and the rule only finds and clicks nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: Activity
    /**
     * This is a getter, so each read lists the alarms that are scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before fun setUp() = resetEventRepo()

    private fun openSettings() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.onNodeWithContentDescription("Einstellungen").performClick()
    }

    /**
     * The screen scrolls first, so rows below the visible part can still be clicked.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Beantwortet die zuletzt gestartete Activity (Dokument- oder Tonauswahl) mit [data]. */
    private fun answer(data: Intent): Intent {
        // This takes the request the screen launched for a result, so the caller can check its
        // action and extras.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data)
        // The result is handled asynchronously, and the assertions only hold once the UI and its
        // effects have settled.
        rule.waitForIdle()
        return started
    }

    @Test fun settingsGrantTestRemindAndStoreDefaults() {
        // With exact alarms denied, the warning row and its extra Erlauben button appear.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        openSettings()
        rule.onNodeWithText("⚠️  Exakte Alarme").assertExists()
        // The test expects the second Erlauben button to be the exact-alarm one.
        rule.onAllNodesWithText("Erlauben")[1].performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        tap("Wichtigkeit ‹Alarm-Kanal› prüfen (falls Töne fehlen)")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        tap("Test: Vollbild")
        // single() fails unless the test button created exactly one event.
        val test = EventRepo.events.value.single()
        assertEquals(listOf<Any?>("Test-Erinnerung", true), listOf(test.title, test.fullScreen))
        // The test reminder must be due within about a minute.
        assertTrue(test.date.atTime(test.time) <= LocalDateTime.now().plusMinutes(1))
        // The test reminder is still scheduled even though exact alarms are denied.
        assertEquals(1, alarms.size)

        tap("30 Min.")
        tap("45 Sek.")
        // onNode needs exactly one match, so this is the only toggle without Lautstärke in its
        // text. The next assertion expects it to turn crescendo off.
        rule.onNode(isToggleable() and hasText("Lautstärke", substring = true).not()).performScrollTo().performClick()
        tap("Erinnerung")
        tap("60 Minuten vorher")
        val prefs = Prefs(app)
        assertEquals(listOf(30, 45, false), listOf(prefs.snoozeMinutes, prefs.alarmSeconds, prefs.crescendo))
        // The 0 stays and 60 is added, so the reminder choice adds to the list rather than
        // replacing it.
        assertEquals(listOf(0, 60), prefs.defaultReminders)

        rule.onNodeWithText("‹ Zurück").performClick()
        // Zurück leads back to the main screen, which shows Tag/Monat.
        rule.onNodeWithText("Tag/Monat").assertExists()
    }

    @Test fun backupExportsAndImportReplacesAllEvents() {
        val old = Actions.save(app, Event(title = "Alt", date = LocalDate.now().plusDays(1)))
        openSettings()
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/fensafen-backup.json")
        shadowOf(app.contentResolver).registerOutputStream(target, out)
        tap("Backup erstellen …")
        answer(Intent().setData(target))
        assertEquals("Backup gespeichert", ShadowToast.getTextOfLatestToast())
        // The file must hold the repository JSON indented by two spaces, byte for byte.
        assertEquals(EventRepo.toJson().toString(2), out.toString(Charsets.UTF_8))

        val backup = JSONObject(out.toString(Charsets.UTF_8))
        // The export is rewritten to a new id, title and time. This lets the import be told apart
        // from the event that already exists.
        backup.getJSONArray("events").getJSONObject(0).put("id", 5).put("title", "Neu").put("time", "23:59")
        val source = Uri.parse("content://docs/backup.json")
        shadowOf(app.contentResolver).registerInputStream(source, ByteArrayInputStream(backup.toString().toByteArray()))
        tap("Backup einlesen …")
        answer(Intent().setData(source))
        // The import only happens after the Ersetzen confirmation.
        rule.onNodeWithText("Ersetzen").performClick()
        assertEquals(listOf("Neu"), EventRepo.events.value.map { it.title })
        assertEquals("1 Termine wiederhergestellt", ShadowToast.getTextOfLatestToast())
        // Every remaining alarm carries request code 80, which is 5 * 16 for the imported id 5.
        assertEquals(setOf(5 * 16), alarms.map { shadowOf(it.operation).requestCode }.toSet())
        // The old event is gone, so the import replaced the events instead of merging them.
        assertNull(EventRepo.get(old.id))
    }

    @Test fun importRefusesAFileThatIsNoBackup() {
        Actions.save(app, Event(title = "Bleibt"))
        openSettings()
        // There are two kinds of bad input: text that is not JSON, and JSON that lacks the backup
        // structure. Each gets its own URI so the registrations do not collide.
        listOf("kein JSON", """{"foo": 1}""").forEachIndexed { i, text ->
            val source = Uri.parse("content://docs/wrong$i.json")
            shadowOf(app.contentResolver).registerInputStream(source, ByteArrayInputStream(text.toByteArray()))
            tap("Backup einlesen …")
            answer(Intent().setData(source))
            assertEquals("Keine gültige Fensafen-Backupdatei", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Ersetzen").assertDoesNotExist()
        }
        // The refused files leave the existing event untouched.
        assertEquals(listOf("Bleibt"), EventRepo.events.value.map { it.title })
    }

    @Test fun soundPickerStoresSystemToneAndImportedFile() {
        openSettings()
        // The sound row is matched by substring because its label includes the current choice.
        rule.onNodeWithText("🔊 Systemton", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Alarmton").performClick()
        val picked = Uri.parse("content://media/internal/audio/media/12")
        val request = answer(Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.action)
        assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1))
        // The picked ringtone URI is stored as a plain string.
        assertEquals(picked.toString(), Prefs(app).defaultSound)

        val bytes = byteArrayOf(1, 2, 3, 4)
        val song = Uri.parse("content://downloads/song.mp3")
        shadowOf(app.contentResolver).registerInputStream(song, ByteArrayInputStream(bytes))
        // The label has changed after the first choice, so only the emoji is matched.
        rule.onNodeWithText("🔊", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Audio-Datei aus dem Handy…").performClick()
        answer(Intent().setData(song))
        val stored = Prefs(app).defaultSound!!
        // The stored URI is a file path whose bytes equal the source. This shows the tone was
        // copied into the app's own storage and not just linked.
        assertArrayEquals(bytes, File(Uri.parse(stored).path!!).readBytes())

        // The imported tone is what a reminder without its own sound now rings.
        val event = Event(title = "Mit eigenem Ton")
        assertEquals(stored, Notifier.resolveSound(app, event))
        // This registers a 1000 ms duration with no preparation delay, so Robolectric's player can
        // prepare and play this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(stored)), ShadowMediaPlayer.MediaInfo(1000, 0))
        val player: MediaPlayer = SoundUtil.startLooping(app, stored)!!
        assertTrue(player.isPlaying)

        // Robolectric starts with the ring volume at 0, at which a ringtone stays silent.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        rule.onNodeWithText("Anhören").performScrollTo().performClick()
        rule.onNodeWithText("Stopp").performClick()
        // Stopping playback switches the button back to Anhören.
        rule.onNodeWithText("Anhören").assertExists()
    }

    @Test fun unreadableAudioFileIsRefused() {
        openSettings()
        rule.onNodeWithText("🔊", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Audio-Datei aus dem Handy…").performClick()
        // No stream is registered for this URI, so the copy cannot read it.
        answer(Intent().setData(Uri.parse("content://downloads/missing.mp3")))
        assertEquals("Datei konnte nicht übernommen werden", ShadowToast.getTextOfLatestToast())
        assertNull(Prefs(app).defaultSound)
        // list() must not return null, so the sounds folder exists, and it is left empty with no
        // partial copy.
        assertEquals(0, File(app.filesDir, "sounds").list()!!.size)
    }
}
