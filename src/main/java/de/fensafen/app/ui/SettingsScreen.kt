/*
 * Builds the settings screen as one scrolling column: permission status rows, test-reminder
 * buttons, default preferences, and JSON backup export and import. Each preference is held in
 * local Compose state that is seeded from Prefs. Every change writes to both the state and Prefs,
 * so the two stay in step. Permission rows are re-read whenever the `refresh` counter is bumped.
 * Import runs in two stages: the picker callback parses the file into `importJson`, and that
 * non-null value shows a confirmation dialog, which then replaces all events and reschedules
 * alarms.
 */
package de.fensafen.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import de.fensafen.app.Actions
import de.fensafen.app.AlarmScheduler
import de.fensafen.app.Event
import de.fensafen.app.EventRepo
import de.fensafen.app.Notifier
import de.fensafen.app.Prefs
import org.json.JSONObject
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.LocalDateTime

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered so one Prefs instance survives recompositions instead of being rebuilt on every
    // frame.
    val prefs = remember { Prefs(ctx) }
    BackHandler(onBack = onClose)
    // Bumped on resume so the permission rows are read again
    var refresh by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }

    // These initial values are read from Prefs only on first composition; later changes made
    // outside this screen are not picked up while it stays composed.
    var snooze by remember { mutableIntStateOf(prefs.snoozeMinutes) }
    var sound by remember { mutableStateOf(prefs.defaultSound) }
    var alarmSec by remember { mutableIntStateOf(prefs.alarmSeconds) }
    var crescendo by remember { mutableStateOf(prefs.crescendo) }
    var dfltReminders by remember { mutableStateOf(prefs.defaultReminders) }
    // Holds a parsed backup awaiting confirmation; while it is non-null, the AlertDialog at the
    // end of this function is shown.
    var importJson by remember { mutableStateOf<JSONObject?>(null) }

    // The granted/denied result is ignored; bumping `refresh` makes the row query the real
    // permission state again.
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refresh++ }

    // A null uri means the user cancelled the picker; then nothing is written and no toast
    // appears. A null stream from openOutputStream throws on `!!`, and write errors also throw;
    // both are caught by runCatching and reported as failure. `toString(2)` pretty-prints with
    // two-space indentation.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use {
                it.write(EventRepo.toJson().toString(2).toByteArray())
            }
        }.let { res ->
            Toast.makeText(ctx, if (res.isSuccess) "Backup gespeichert" else "Backup fehlgeschlagen", Toast.LENGTH_SHORT).show()
        }
    }
    // The whole file is read as UTF-8 text and parsed. Any read or parse error becomes null
    // through getOrNull. The only check is that a top-level "events" key exists; the events
    // themselves are checked only when the user confirms.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val json = runCatching {
                JSONObject(InputStreamReader(ctx.contentResolver.openInputStream(uri)!!, Charsets.UTF_8).buffered().use { it.readText() })
            }.getOrNull()
            if (json != null && json.has("events")) importJson = json
            else Toast.makeText(ctx, "Keine gültige Fensafen-Backupdatei", Toast.LENGTH_LONG).show()
        }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Einstellungen") }, navigationIcon = {
            OutlinedButton(onClick = onClose) { Text("‹ Zurück") }
        })
    }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            SectionTitle("Damit Erinnerungen zuverlässig kommen")
            val pm = ctx.getSystemService(PowerManager::class.java)
            // Reading `refresh` here ties this block to the counter, so each bump from resume or
            // the permission result re-runs all four checks below.
            key(refresh) {
                PermissionRow("Benachrichtigungen", Notifier.hasPermission(ctx)) {
                    notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                PermissionRow("Exakte Alarme", AlarmScheduler.canScheduleExact(ctx)) {
                    // Opens the system page for this package; on return, ON_RESUME bumps `refresh`
                    // and the row updates.
                    ctx.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:${ctx.packageName}")))
                }
                PermissionRow("Vollbild-Alarme", Notifier.canUseFullScreen(ctx)) {
                    // The action is given as a literal string rather than a Settings constant.
                    ctx.startActivity(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT").setData(Uri.parse("package:${ctx.packageName}")))
                }
                PermissionRow("Akku-Optimierung aus", pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                    ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:${ctx.packageName}")))
                }
            }
            // Offered separately from the rows because the importance of a single channel is not
            // checked on this screen.
            OutlinedButton(onClick = {
                ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
            }, Modifier.fillMaxWidth().padding(top = 4.dp)) { Text("Wichtigkeit ‹Alarm-Kanal› prüfen (falls Töne fehlen)") }

            SectionTitle("Testen")
            Text("Legt einen Termin „Test-Erinnerung“ in etwa einer Minute an. Du kannst ihn danach löschen.", style = MaterialTheme.typography.bodySmall)
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each pair is a button label and the `fullScreen` flag passed to
                // createTestReminder.
                listOf("Test: Benachrichtigung" to false, "Test: Vollbild" to true).forEach { (label, fullScreen) ->
                    OutlinedButton(onClick = { createTestReminder(ctx, fullScreen) }, Modifier.weight(1f)) { Text(label) }
                }
            }

            SectionTitle("Standard-Schlummerzeit (Button in der Benachrichtigung)")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only when it equals the stored value exactly; a stored
                // value not in this list leaves every chip unselected.
                listOf(5, 10, 15, 30, 60).forEach { v ->
                    FilterChip(selected = snooze == v, onClick = { snooze = v; prefs.snoozeMinutes = v }, label = { Text("$v Min.") })
                }
            }

            SectionTitle("Standardton")
            Text("Gilt für jeden neuen Termin, solange du dort keinen anderen Ton wählst.", style = MaterialTheme.typography.bodySmall)
            // The system default notification URI and the label "Systemton" are passed in;
            // whatever the picker reports is stored both locally and in Prefs.
            SoundPicker(sound, false, false, Settings.System.DEFAULT_NOTIFICATION_URI.toString(), "Systemton") {
                sound = it; prefs.defaultSound = it
            }
            // A null sound means no explicit default is set, so the reset button appears only
            // after a choice has been made.
            if (sound != null) TextButton(onClick = { sound = null; prefs.defaultSound = null }) { Text("Standardtonwahl zurücksetzen (Systemton)") }

            SectionTitle("Erinnerungen für neue Termine")
            ReminderListEditor(dfltReminders) { dfltReminders = it; prefs.defaultReminders = it }

            SectionTitle("Vollbild-Alarm verstummt nach")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(15, 30, 45, 60, 90, 120).forEach { v ->
                    FilterChip(selected = alarmSec == v, onClick = { alarmSec = v; prefs.alarmSeconds = v }, label = { Text("$v Sek.") })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Lautstärke langsam ansteigend", Modifier.weight(1f))
                Switch(crescendo, { crescendo = it; prefs.crescendo = it })
            }

            SectionTitle("Sicherung (bleibt auf deinem Gerät)")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // LocalDate.toString gives ISO yyyy-MM-dd, so backups sort by date in a file
                // listing.
                OutlinedButton(onClick = { exportLauncher.launch("fensafen-backup-${LocalDate.now()}.json") }, Modifier.weight(1f)) { Text("Backup erstellen …") }
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }, Modifier.weight(1f)) { Text("Backup einlesen …") }
            }
            Text("Tipp: Backup z. B. in „Downloads“ speichern und ab und zu auf den PC kopieren.", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(40.dp))
        }
    }

    // If "events" exists but is not an array, optJSONArray returns null and the count shows 0.
    importJson?.let { json ->
        val count = json.optJSONArray("events")?.length() ?: 0
        // On confirm, each item returned by replaceAll is passed to cancelEvent, and only then
        // does rescheduleAll run. Clearing `importJson` closes the dialog. The toast count comes
        // from the file, not from what replaceAll stored.
        AlertDialog(onDismissRequest = { importJson = null },
            confirmButton = {
                TextButton(onClick = {
                    EventRepo.replaceAll(json).forEach { AlarmScheduler.cancelEvent(ctx, it) }
                    AlarmScheduler.rescheduleAll(ctx)
                    importJson = null
                    Toast.makeText(ctx, "$count Termine wiederhergestellt", Toast.LENGTH_SHORT).show()
                }) { Text("Ersetzen") }
            },
            dismissButton = { TextButton(onClick = { importJson = null }) { Text("Abbrechen") } },
            title = { Text("Backup einlesen") },
            text = { Text("Das Backup enthält $count Termine. Alle aktuellen Termine werden dadurch ersetzt.") },
        )
    }
}

/**
 * Does no checking of its own; `granted` is computed by the caller and refreshed through the
 * `refresh` key.
 */
@Composable
private fun PermissionRow(label: String, granted: Boolean, onGrant: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text((if (granted) "✅  " else "⚠️  ") + label, Modifier.weight(1f))
        if (!granted) TextButton(onClick = onGrant) { Text("Erlauben") }
    }
}

/**
 * Creates a real event with a single reminder entry of 0, saved like any user event; it must be
 * deleted by hand afterwards.
 */
private fun createTestReminder(ctx: android.content.Context, fullScreen: Boolean) {
    // The date is taken from `fire`, so a test started at 23:59:30 lands on the next day at 00:00.
    val fire = LocalDateTime.now().plusMinutes(1)
    val e = Event(
        title = "Test-Erinnerung",
        date = fire.toLocalDate(),
        time = fire.toLocalTime().withSecond(0).withNano(0),
        colorIndex = 8,
        reminders = listOf(0),
        fullScreen = fullScreen,
    )
    // Saving goes through Actions.save rather than EventRepo directly.
    Actions.save(ctx, e)
    Toast.makeText(ctx, "Kommt in unter einer Minute – gern Bildschirm sperren", Toast.LENGTH_LONG).show()
}
