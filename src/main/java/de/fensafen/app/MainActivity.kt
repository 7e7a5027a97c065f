/*
 * Hosts the app's only window and switches between the calendar, editor and settings screens
 * through Compose-observed state. On creation it initialises the event repository, reschedules
 * alarms and then handles the launch intent, so an intent with an event id can open the editor
 * before the first frame. Later intents go through the same handler via onNewIntent. The selected
 * calendar date is kept here, so it survives trips to the editor or settings.
 */
package de.fensafen.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.fensafen.app.ui.CalendarScreen
import de.fensafen.app.ui.EditorScreen
import de.fensafen.app.ui.FensafenTheme
import de.fensafen.app.ui.SettingsScreen
import java.time.LocalDate
import java.time.LocalTime

class MainActivity : ComponentActivity() {

    /**
     * Held in Compose state, so assigning it recomposes the when-branch in setContent; Edit
     * carries the event to show.
     */
    private var screen by mutableStateOf<Screen>(Screen.Calendar)
    private var selected by mutableStateOf(LocalDate.now())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EventRepo.init(this)
        AlarmScheduler.rescheduleAll(this)
        handleIntent(intent)

        setContent {
            FensafenTheme {
                // request notification permission if not yet granted
                val permLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { /* ignore */ }
                // Keyed on Unit, so the permission check runs once when the content first
                // composes, not on every recomposition.
                LaunchedEffect(Unit) {
                    if (!Notifier.hasPermission(this@MainActivity)) {
                        permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                when (val s = screen) {
                    Screen.Calendar -> CalendarScreen(
                        selected = selected,
                        onSelect = { selected = it },
                        onOpen = { openEvent(it) },
                        onNew = { newEvent(it) },
                        onSettings = { screen = Screen.Settings }
                    )
                    is Screen.Edit -> EditorScreen(
                        event = s.event,
                        onBack = { screen = Screen.Calendar },
                        onEventClick = { openEvent(it) }
                    )
                    Screen.Settings -> SettingsScreen(
                        onClose = { screen = Screen.Calendar }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or a missing extra yields -1, and only positive ids open an event.
        val editId = intent?.getIntExtra(EXTRA_EDIT, -1) ?: -1
        if (editId > 0) openEvent(editId)
    }

    private fun openEvent(id: Int) {
        // An id the repository does not resolve leaves the current screen unchanged.
        val ev = EventRepo.get(id) ?: return
        screen = Screen.Edit(ev)
    }

    private fun newEvent(date: LocalDate) {
        val now = LocalTime.now()
        // For today a new event starts at the next full hour, e.g. 14:37 gives 15:00; from 23:00
        // the next hour would be 24, which LocalTime.of rejects, so it uses 09:00 like other
        // dates.
        val time = if (date == LocalDate.now() && now.hour < 23)
            LocalTime.of(now.hour + 1, 0) else LocalTime.of(9, 0)
        screen = Screen.Edit(
            Event(
                date = date,
                time = time,
                reminders = Prefs(this).defaultReminders
            )
        )
    }

    companion object {
        const val EXTRA_EDIT = "edit"
    }
}
