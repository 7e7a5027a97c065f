/*
 * Shows one event occurrence full-screen above the lock screen and, when launched as an alarm,
 * rings the event's sound with an optional volume ramp and vibration. Each launch or new intent
 * loads the event id, occurrence date and alarm flag into Compose state, and the UI looks that id
 * up in EventRepo.events, finishing once it is absent. Buttons pass done, snooze, move or copy
 * choices to Actions, and a matching id on Actions.handled marks the screen handled and finishes
 * it. Leaving without an action re-posts the alarm notification, and stopRinging is the one
 * teardown for sound, vibration and all pending handler callbacks.
 */
package de.fensafen.app

import android.app.KeyguardManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope

import de.fensafen.app.ui.FensafenTheme
import de.fensafen.app.ui.eventColor
import de.fensafen.app.ui.pickDate
import de.fensafen.app.ui.pickDateTime
import de.fensafen.app.ui.pickTime
import de.fensafen.app.ui.FMT_DATE
import de.fensafen.app.ui.FMT_TIME

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import kotlinx.coroutines.launch

/**
 * Erinnerungs-Bildschirm im Stil einer Weckerapp: groß, über dem Sperrbildschirm,
 * mit kräftigen Buttons. Bei Alarm klingelt er den gewählten Klingelton (max.
 * einstellbare Sekunden, Crescendo) bzw. vibriert.
 */
class ReminderActivity : ComponentActivity() {

    companion object {
        /**
         * Boolean intent extra: true makes readIntent replace the notification with ringing here;
         * false or absent only shows the screen.
         */
        const val EXTRA_ALARM = "alarm"
    }

    /**
     * Held as Compose state so the screen recomposes for another event after onNewIntent; -1 is
     * what readIntent stores when the intent has no event id.
     */
    private var eventId by mutableIntStateOf(-1)
    /**
     * Occurrence date passed to every action; readIntent falls back to today when the extra is
     * missing or unparsable.
     */
    private var date by mutableStateOf(LocalDate.now())
    /**
     * Decides both whether readIntent starts ringing and whether closeWithoutAction re-posts the
     * notification.
     */
    private var alarm by mutableStateOf(false)

    /** true = aktiv per Aktions-Button quittiert → beim Schließen kein Rücklagern. */
    private var handled = false
    /**
     * Non-null only between startRinging and stopRinging; stopRinging releases it and clears the
     * reference.
     */
    private var player: MediaPlayer? = null
    /**
     * Compose state so the stop-ringing button shows only while sound or vibration is active.
     */
    private var ringing by mutableStateOf(false)
    /**
     * Carries the crescendo steps and the auto-stop timeout; stopRinging removes every callback on
     * it, so anything else posted here is dropped too.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Über dem Sperrbildschirm anzeigen – so wie der Weckeralarm.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Must run before readIntent, which reads the event through EventRepo.get.
        EventRepo.init(this)

        // Runs before setContent so the first composition already has the right eventId.
        readIntent(intent)

        lifecycleScope.launch {
            // Compares with eventId at emission time, so after onNewIntent only the current
            // event's id closes the screen.
            Actions.handled.collect {
                if (it == eventId) {
                    handled = true
                    // Bereits per Aktion erledigt: Fenster schließen.
                    finish()
                }
            }
        }

        setContent {
            FensafenTheme {
                val events by EventRepo.events.collectAsState()
                val event = events.firstOrNull { it.id == eventId }
                if (event == null) {
                    // Runs finish once as an effect instead of during composition; this also
                    // covers eventId -1 or an event deleted while the screen is open.
                    LaunchedEffect(Unit) { finish() }
                } else {
                    ReminderScreen(event)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Releases the previous player first; readIntent may start a new one and would otherwise
        // overwrite a reference that is still playing.
        stopRinging()
        readIntent(intent)
    }

    private fun readIntent(i: Intent) {
        eventId = i.getIntExtra(AlarmScheduler.EXTRA_EVENT, -1)
        // Example: an extra "not-a-date" makes parse throw, runCatching yields null, and the elvis
        // falls back to today.
        date = i.getStringExtra(AlarmScheduler.EXTRA_DATE)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        alarm = i.getBooleanExtra(EXTRA_ALARM, false)
        // Reset because a new intent is a new occurrence that has not been acted on yet.
        handled = false

        // Unknown event: nothing rings, and the composition then finishes the activity.
        val event = EventRepo.get(eventId) ?: return
        if (alarm) {
            // Bestehende Meldung entfernen, stattdessen hier klingeln.
            Notifier.cancel(this, eventId)
            startRinging(event)
        }
    }

    private fun startRinging(event: Event) {
        val prefs = Prefs(this)
        val uri = Notifier.resolveSound(this, event)
        // May be null; then the crescendo is skipped, but vibration and the auto-stop timeout
        // still run.
        player = SoundUtil.startLooping(this, uri)

        // Langsames Crescendo: Lautstärke über die Zeit hochfahren.
        val p = player
        if (p != null && prefs.crescendo) {
            // Ramp: start at 0.15 and add 0.085 every 2 s, so 0.15 + 10 × 0.085 = 1.0 is reached
            // after about ten steps, roughly 20 seconds; coerceAtMost clamps any float overshoot
            // and ends the loop.
            var volume = 0.15f
            p.setVolume(volume, volume)
            val raise = object : Runnable {
                override fun run() {
                    volume = (volume + 0.085f).coerceAtMost(1f)
                    // Uses the field rather than p, so a step that runs after stopRinging finds
                    // null instead of a released player.
                    player?.setVolume(volume, volume)
                    if (volume < 1f) handler.postDelayed(this, 2_000)
                }
            }
            handler.postDelayed(raise, 2_000)
        }

        if (event.vibrate) {
            val vibrator = getSystemService(VibratorManager::class.java)?.defaultVibrator
            // Repeat index 1 loops the pattern from its second entry until stopRinging cancels the
            // vibrator.
            vibrator?.vibrate(VibrationEffect.createWaveform(Notifier.VIBRATION, 1))
        }

        ringing = true
        // Auto-stop after the configured seconds, e.g. 60 → 60,000 ms; the Long literal keeps the
        // multiplication out of Int range.
        handler.postDelayed({ stopRinging() }, prefs.alarmSeconds * 1_000L)
    }

    private fun stopRinging() {
        // Clearing all callbacks stops both the crescendo loop and the pending timeout in one
        // call.
        handler.removeCallbacksAndMessages(null)
        player?.let {
            // stop() can throw in some player states. release() still runs, and the
            // reference is dropped either way.
            runCatching { it.stop() }
            it.release()
        }
        player = null
        // Repeated calls find player null and only cancel the vibrator again, so every exit path
        // can call this.
        getSystemService(VibratorManager::class.java)?.defaultVibrator?.cancel()
        ringing = false
    }

    override fun onDestroy() {
        // Releases the player and vibration on any destroy path, including finish after an action.
        stopRinging()
        super.onDestroy()
    }

    /** Schließen ohne Aktion: im Hintergrund weiter erinnern, sofern Erinnerung. */
    private fun closeWithoutAction() {
        stopRinging()
        // Re-posts the reminder as a notification so a skipped alarm is not lost; handled
        // suppresses this after an action already resolved it.
        if (alarm && !handled) {
            EventRepo.get(eventId)?.let { Notifier.show(this, it, date, true) }
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is treated exactly like the skip button.
        closeWithoutAction()
    }

    private fun openInApp() {
        // Silence first, because unlocking may take a while and the screen stays up meanwhile.
        stopRinging()
        // Bei gesperrtem Gerät zuerst das Entsperren anfordern.
        val keyguard = getSystemService(KeyguardManager::class.java)
        // Opening the editor is not counted as handled, so closeWithoutAction still re-posts an
        // alarm notification.
        val open = {
            val i = Intent(this, MainActivity::class.java).apply {
                putExtra(MainActivity.EXTRA_EDIT, eventId)
                // CLEAR_TOP brings an existing MainActivity to the front and drops activities
                // above it; NEW_TASK is set as well.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(i)
            // Dieses Fenster ohne Aktion schließen.
            closeWithoutAction()
        }
        if (keyguard.isKeyguardLocked) {
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // Only success opens the app; on failure or cancel the reminder screen stays,
                // already silent.
                override fun onDismissSucceeded() = open()
            })
        } else {
            open()
        }
    }

    /**
     * Which button group is shown; MAIN is the start, and the other panels return to it through
     * their back button.
     */
    private enum class Panel { MAIN, SNOOZE, MOVE, COPY }

    @Composable
    private fun ReminderScreen(event: Event) {
        // Keyed on eventId so a new intent for another event starts again at MAIN.
        var panel by remember(eventId) { mutableStateOf(Panel.MAIN) }

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Spacer(Modifier.height(24.dp))
                // Small 20 dp dot clipped to a circle, filled with the event's colour.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape),
                ) { Surface(modifier = Modifier.fillMaxSize(), color = eventColor(event.colorIndex)) {} }

                // A blank title falls back to "Termin".
                Text(
                    event.title.ifBlank { "Termin" },
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    Notifier.describe(event, date),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (event.note.isNotBlank()) {
                    Text(event.note, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                }

                if (ringing) {
                    OutlinedButton(onClick = { stopRinging() }) { Text("🔕  Klingeln stoppen") }
                }

                Spacer(Modifier.height(16.dp))

                when (panel) {
                    Panel.MAIN -> {
                        // Does not finish here; the screen closes when Actions.handled emits this
                        // id or the event leaves EventRepo.events.
                        Button(
                            onClick = { Actions.setDone(this@ReminderActivity, event.id, date, true) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        ) { Text("✅  Erledigt") }

                        FilledTonalButton(
                            onClick = { panel = Panel.SNOOZE },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        ) { Text("💤  Erneut erinnern…") }

                        FilledTonalButton(
                            onClick = { panel = Panel.MOVE },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        ) { Text("📅  Verschieben…") }

                        FilledTonalButton(
                            onClick = { panel = Panel.COPY },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        ) { Text("📋  Kopie anlegen…") }

                        OutlinedButton(
                            onClick = { openInApp() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("✏️  In der App öffnen (Details / Änderung)") }

                        TextButton(onClick = { closeWithoutAction() }) { Text("Überspringen") }
                    }

                    Panel.SNOOZE -> {
                        Text("Erneut erinnern in …", style = MaterialTheme.typography.titleMedium)
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Labels use integer division: 5 → "5 Min.", 120 → "2 Std."; every
                            // value of 60 or more here is a whole hour.
                            listOf(5, 10, 15, 30, 60, 120, 180).forEach { min ->
                                FilledTonalButton(onClick = {
                                    Actions.snoozeMinutes(this@ReminderActivity, event.id, date, min)
                                }) { Text(if (min < 60) "$min Min." else "${min / 60} Std.") }
                            }
                        }
                        OutlinedButton(
                            onClick = {
                                pickTime(this@ReminderActivity, LocalTime.now().plusHours(1).withMinute(0)) {
                                    var target = LocalDate.now().atTime(it)
                                    // A time not after now moves to tomorrow: at 14:30, picking
                                    // 09:00 gives tomorrow 09:00, and picking the current minute
                                    // also rolls over.
                                    if (!target.isAfter(LocalDateTime.now())) target = target.plusDays(1)
                                    Actions.snoozeUntil(this@ReminderActivity, event.id, date, target)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Bis Uhrzeit…") }
                        OutlinedButton(
                            onClick = {
                                pickDateTime(this@ReminderActivity, LocalDateTime.now().plusDays(1)) {
                                    Actions.snoozeUntil(this@ReminderActivity, event.id, date, it)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Bis Datum & Uhrzeit…") }
                        TextButton(onClick = { panel = Panel.MAIN }) { Text("Zurück") }
                    }

                    Panel.MOVE -> {
                        // Only changes the headline for repeating events; the Actions.move call is
                        // the same in both cases.
                        val separate = event.isRepeating
                        Text(
                            text = if (separate) "Nur dieses Vorkommen verschieben nach …" else "Termin verschieben nach …",
                            style = MaterialTheme.typography.titleMedium,
                            textAlign = TextAlign.Center,
                        )
                        // Scheduled time of this occurrence, used as the base for the relative
                        // choices and the picker default.
                        val current = LocalDateTime.of(date, event.time)
                        // Recomputed on each recomposition, so the now-based targets reflect when
                        // the panel was last drawn.
                        val candidates = listOf(
                            "In 1 Stunde" to LocalDateTime.now().plusHours(1).withSecond(0).withNano(0),
                            "Morgen, gleiche Zeit" to current.plusDays(1).let {
                                // If occurrence plus one day is already past, e.g. for an
                                // occurrence three days old, this uses tomorrow at the event's
                                // time.
                                if (it.isBefore(LocalDateTime.now())) LocalDate.now().plusDays(1).atTime(event.time) else it
                            },
                            "Übermorgen" to LocalDate.now().plusDays(2).atTime(event.time),
                            "Nächste Woche" to current.plusWeeks(1),
                        )
                        candidates.forEach { (label, target) ->
                            FilledTonalButton(
                                onClick = { Actions.move(this@ReminderActivity, event.id, date, target) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("$label  (${target.format(FMT_DATE)}, ${target.format(FMT_TIME)})")
                            }
                        }
                        OutlinedButton(
                            onClick = {
                                pickDateTime(this@ReminderActivity, current) {
                                    Actions.move(this@ReminderActivity, event.id, date, it)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Anderes Datum & Uhrzeit…") }
                        TextButton(onClick = { panel = Panel.MAIN }) { Text("Zurück") }
                    }

                    Panel.COPY -> {
                        Text("Kopie anlegen am …", style = MaterialTheme.typography.titleMedium)
                        // Unlike the other actions, copying keeps the screen open, shows a toast
                        // and returns to MAIN.
                        fun copyTo(day: LocalDate) {
                            Actions.copy(this@ReminderActivity, event.id, day)
                            Toast.makeText(this@ReminderActivity, "Kopie angelegt", Toast.LENGTH_SHORT).show()
                            panel = Panel.MAIN
                        }
                        FilledTonalButton(
                            onClick = { copyTo(LocalDate.now().plusDays(1)) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Morgen") }
                        FilledTonalButton(
                            onClick = { copyTo(date.plusWeeks(1)) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Nächste Woche (gleicher Tag)") }
                        OutlinedButton(
                            onClick = { pickDate(this@ReminderActivity, date.plusDays(1), ::copyTo) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Anderes Datum…") }
                        TextButton(onClick = { panel = Panel.MAIN }) { Text("Zurück") }
                    }
                }
            }
        }
    }
}
