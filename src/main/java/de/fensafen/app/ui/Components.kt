/*
 * Shared Compose building blocks for the calendar screens: a section heading, a row for one event
 * occurrence with a long-press menu and delete dialog, an editor for reminder offsets in minutes,
 * a sound chooser, and a day heading relative to today. The composables keep only local UI state,
 * such as whether a menu or dialog is open or which ringtone is previewing. They never change
 * their inputs; new values go out through onChange callbacks, or through direct calls to Actions
 * for done and delete. The caller must recompose with the updated value for any change to appear.
 */
package de.fensafen.app.ui

import android.app.Activity
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import de.fensafen.app.Actions
import de.fensafen.app.AlarmScheduler
import de.fensafen.app.Notifier
import de.fensafen.app.Occurrence
import de.fensafen.app.SoundUtil
import de.fensafen.app.reminderLabel
import java.time.LocalDate

/**
 * Primary-coloured small heading with extra top padding, so that it stands apart from the list
 * content above it.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/**
 * A tap opens the event by its id, and a long press opens a small edit/delete menu. Done state is
 * read from the occurrence, not from the event, so each date of a series can be ticked on its own.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OccurrenceRow(occ: Occurrence, onOpen: (Int) -> Unit) {
    val ctx = LocalContext.current
    val ev = occ.event
    val done = occ.done
    // Both flags are remembered per row, so opening the menu or delete dialog on one row does not
    // affect the others.
    var menu by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().combinedClickable(
                onClick = { onOpen(ev.id) },
                onLongClick = { menu = true },
            ).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thin vertical bar coloured by the event's colour index, used as a colour marker at
            // the row start.
            Box(
                Modifier.width(5.dp).height(40.dp).clip(RoundedCornerShape(3.dp))
                    .background(eventColor(ev.colorIndex)),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank title falls back to a placeholder, and finished occurrences are drawn
                // struck through.
                Text(
                    ev.title.ifBlank { "(ohne Titel)" },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, an all-day repeating event with two reminders and the note
                // "Arzt\nZimmer 3" gives "Ganztägig  ↻  🔔2  · Arzt". Only the first line of the
                // note is used.
                val sub = buildString {
                    append(if (ev.allDay) "Ganztägig" else ev.time.format(FMT_TIME))
                    if (ev.isRepeating) append("  ↻")
                    if (ev.reminders.isNotEmpty()) append("  🔔${ev.reminders.size}")
                    if (ev.note.isNotBlank()) append("  · ${ev.note.lineSequence().first()}")
                }
                Text(
                    sub, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Sends the new checked state together with the occurrence date, so the done flag is
            // set for that date only.
            Checkbox(checked = done, onCheckedChange = { Actions.setDone(ctx, ev.id, occ.date, it) })
        }
        // The menu sits inside the same Box as the row, so it is anchored to the row that was
        // long-pressed.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(text = { Text("Bearbeiten") }, onClick = { menu = false; onOpen(ev.id) })
            DropdownMenuItem(text = { Text("Löschen") }, onClick = { menu = false; askDelete = true })
        }
    }
    // For a repeating event the confirm button deletes the whole series through Actions.delete,
    // while the extra button next to Cancel removes just this date.
    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            title = { Text("Termin löschen?") },
            text = {
                Text(
                    if (ev.isRepeating) "Dies ist ein wiederkehrender Termin."
                    else "„${ev.title}“ wird gelöscht.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    askDelete = false
                    Actions.delete(ctx, ev.id)
                }) { Text(if (ev.isRepeating) "Alle löschen" else "Löschen") }
            },
            dismissButton = {
                Row {
                    if (ev.isRepeating) {
                        // Removes only this single occurrence of the series
                        TextButton(onClick = {
                            askDelete = false
                            Actions.deleteOccurrence(ctx, ev.id, occ.date)
                        }) { Text("Nur diesen Termin") }
                    }
                    // Cancel only closes the dialog and deletes nothing.
                    TextButton(onClick = { askDelete = false }) { Text("Abbrechen") }
                }
            },
        )
    }
}

/** Freie Erinnerungsliste mit Vorgaben und Eigeneingabe (Min/Std/Tage). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReminderListEditor(reminders: List<Int>, onChange: (List<Int>) -> Unit) {
    // Controls the add dialog; the reminder list itself is owned by the caller and arrives as
    // minutes before start.
    var showAdd by remember { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Chips are shown sorted ascending, but removal works on the unsorted list: tapping the 60
        // chip in [60, 10] yields [10]. The whole chip is the remove target, not just the close
        // icon.
        reminders.sorted().forEach { min ->
            InputChip(
                selected = false,
                onClick = { onChange(reminders - min) },
                label = { Text(reminderLabel(min)) },
                trailingIcon = { Icon(Icons.Default.Close, null, Modifier.size(16.dp)) },
            )
        }
        // Hides the add button once the count reaches AlarmScheduler.MAX_REMINDERS, so the dialog
        // cannot push the list past that count.
        if (reminders.size < AlarmScheduler.MAX_REMINDERS) {
            OutlinedButton(onClick = { showAdd = true }) {
                Icon(Icons.Default.Add, null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Erinnerung")
            }
        }
    }
    // Shown below the chips only when the list is empty.
    if (reminders.isEmpty()) Text(
        "Keine Erinnerung",
        style = MaterialTheme.typography.bodySmall,
    )

    // custom and unit are remembered inside this block, so they reset to empty text and minutes
    // each time the dialog reopens. On confirm, the text is parsed and multiplied by the unit.
    // Empty input, or a value already in the list, adds nothing, and the dialog closes either way.
    if (showAdd) {
        var custom by remember { mutableStateOf("") }
        var unit by remember { mutableStateOf(1) }
        // Presets in minutes, from 0 (at start) up to one week (10080).
        val presets = listOf(0, 5, 10, 15, 30, 60, 120, 24 * 60, 48 * 60, 7 * 24 * 60)
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("Erinnerung hinzufügen") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Presets already in the list are left out. Choosing one adds it and closes
                    // the dialog in a single tap.
                    presets.filter { it !in reminders }.forEach { min ->
                        TextButton(onClick = { onChange((reminders + min).distinct()); showAdd = false }) {
                            Text(if (min == 0) "Zum Startzeitpunkt" else "$min Minuten vorher")
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text("Eigene:", style = MaterialTheme.typography.labelLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Input is cut to four digits and digits only. The largest value, 9999
                        // days, is 14,398,560 minutes and still fits in an Int.
                        OutlinedTextField(
                            custom, { custom = it.filter { c -> c.isDigit() }.take(4) },
                            singleLine = true, label = null,
                            modifier = Modifier.width(90.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Each button stores its factor in minutes; for example, "90" with Std.
                        // adds 5400. The chosen unit is shown in the primary colour.
                        listOf(1 to "Min.", 60 to "Std.", 24 * 60 to "Tage").forEach { (f, name) ->
                            TextButton(onClick = { unit = f }) {
                                Text(name, color = if (unit == f) MaterialTheme.colorScheme.primary else Color.Unspecified)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val n = custom.toIntOrNull()?.times(unit)
                    if (n != null && n !in reminders)
                        onChange((reminders + n).distinct())
                    showAdd = false
                }) { Text("Hinzufügen") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Abbrechen") } },
        )
    }
}

/**
 * value uses three states: null means "use the default", an empty string means silent, and
 * anything else is a sound URI string. The displayed name, the preselected entry in the system
 * picker and the preview all follow these same rules.
 */
@Composable
fun SoundPicker(
    value: String?, showDefault: Boolean, showSilent: Boolean,
    defaultUri: String? = null, defaultLabel: String? = "Standard",
    onChange: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Holds the ringtone being previewed, so the same button can stop it.
    var playing by remember { mutableStateOf<Ringtone?>(null) }
    // Stops any running preview when the picker leaves composition, so that a sound does not keep
    // playing after the screen is gone.
    DisposableEffect(Unit) { onDispose { playing?.stop() } }

    // Handles the system ringtone picker result and acts only on RESULT_OK with data. If the user
    // picks the silent entry, no URI is returned and this becomes "", the silent value.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { r ->
        if (r.resultCode == Activity.RESULT_OK && r.data != null) {
            val uri = IntentCompat.getParcelableExtra(r.data!!, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            onChange(uri?.toString() ?: "")
        }
    }
    // Lets the user choose any audio document, which SoundUtil.importSound turns into a usable
    // URI. Cancelling does nothing, and a failed import shows a toast instead of changing the
    // value.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            val imported = SoundUtil.importSound(ctx, uri)
            if (imported != null) onChange(imported.toString())
            else Toast.makeText(ctx, "Datei konnte nicht übernommen werden", Toast.LENGTH_LONG).show()
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                // When value is null and a defaultUri exists, the label shows defaultLabel plus
                // the default sound's name; otherwise it shows the name for value as it stands.
                Text(
                    "🔊 " + if (value == null && defaultUri != null)
                        "$defaultLabel · ${Notifier.soundName(ctx, defaultUri)}"
                    else Notifier.soundName(ctx, value), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Offered only when showDefault is set; it resets the value to null.
                if (showDefault)
                    DropdownMenuItem(text = { Text("Standard (App-Vorgabe)") }, onClick = { open = false; onChange(null) })
                // Opens the system picker for alarm or notification sounds, preselecting the
                // current value or else the default. An empty string is passed as no existing URI.
                listOf(
                    "Alarmton" to RingtoneManager.TYPE_ALARM,
                    "Benachrichtigungston" to RingtoneManager.TYPE_NOTIFICATION,
                ).forEach { (label, type) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        open = false
                        picker.launch(
                            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent)
                                .putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    (value ?: defaultUri)?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) },
                                ),
                        )
                    })
                }
                DropdownMenuItem(text = { Text("Audio-Datei aus dem Handy…") }, onClick = {
                    open = false
                    importer.launch(arrayOf("audio/*"))
                })
                // Offered only when showSilent is set; it stores "", the silent value.
                if (showSilent)
                    DropdownMenuItem(text = { Text("Stumm") }, onClick = { open = false; onChange("") })
            }
        }
        Spacer(Modifier.width(8.dp))
        // Toggles the preview. If a sound is playing, it stops it and clears the reference;
        // otherwise it resolves a URI and starts a new ringtone.
        TextButton(onClick = {
            if (playing?.isPlaying == true) {
                playing?.stop(); playing = null
            } else {
                // Null with a defaultUri plays that default, unless it is empty. Null without one
                // plays the system default notification sound. An empty value means silent, so
                // nothing plays.
                val u = when {
                    value == null && defaultUri != null -> if (defaultUri.isNotEmpty()) Uri.parse(defaultUri) else null
                    value == null -> Settings.System.DEFAULT_NOTIFICATION_URI
                    value.isNotEmpty() -> Uri.parse(value)
                    else -> null
                }
                // RingtoneManager.getRingtone can return null, in which case no preview starts and
                // the button keeps showing "Anhören".
                playing = u?.let { RingtoneManager.getRingtone(ctx, it) }
                playing?.play()
            }
        }) { Text(if (playing?.isPlaying == true) "Stopp" else "Anhören") }
    }
}

/**
 * Compares against LocalDate.now() on each call, so the prefix is always relative to the current
 * day. A date equal to tomorrow gives "Morgen · " followed by the long date format; dates more
 * than one day away get no prefix.
 */
fun dayTitle(date: LocalDate): String {
    val t = LocalDate.now()
    val prefix = when (date) {
        t -> "Heute · "
        t.plusDays(1) -> "Morgen · "
        t.minusDays(1) -> "Gestern · "
        else -> ""
    }
    return prefix + date.format(FMT_DATE_LONG)
}
