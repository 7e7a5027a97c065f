/*
 * Shows the editor for one event and keeps the edits in an in-memory copy until the user saves.
 * The screen remembers three state holders per event: the edited event, whether the repeat menu is
 * open, and whether the delete question is showing. All of them are rebuilt when a different event
 * is passed in. The padded body is built by EditorScreenPaddingContent from these holders. The
 * small helpers below read and write the holders and supply its labels, color picker and save
 * action. Saving goes through Actions.save, and deleting goes through Actions.delete, but only
 * after the AlertDialog here has been confirmed.
 */
package de.fensafen.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.fensafen.app.Actions
import de.fensafen.app.EVENT_COLORS
import de.fensafen.app.Event
import de.fensafen.app.RepeatType

/**
 * Editor für einen neuen (id 0) oder bestehenden Termin. Zurück verlässt ihn ohne zu speichern.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(event: Event, onBack: () -> Unit, onEventClick: (Int) -> Unit) {
    // Taken once here because Actions.save and Actions.delete need a Context outside composition,
    // in click handlers and in the body.
    val ctx = LocalContext.current
    // Keyed on the event, so switching to a copy starts from the copy's values.
    val eState = remember(event) { mutableStateOf(event) }
    // Whether the repeat dropdown is open; keyed on the event like the edited copy, so another
    // event starts with the menu closed.
    val repeatMenuState = remember(event) { mutableStateOf(false) }
    // True while the delete question is shown; the dialog at the end of this function reads it.
    val confirmDeleteState = remember(event) { mutableStateOf(false) }
    // An id of 0 marks an event not yet stored, which selects the "Neuer Termin" title.
    val isNew = event.id == 0
    // System back calls onBack directly, so whatever is in eState is dropped without a save.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(if (isNew) "Neuer Termin" else "Termin bearbeiten") }, navigationIcon = {
                OutlinedButton(onClick = onBack) { Text("‹ Zurück") }
            })
        },
    ) { pad ->
        // Called directly: the Compose compiler does not turn a class's function supertype into a
        // composable lambda, so the instance cannot be handed over as the content itself.
        remember(event) {
            // The body receives the state holders themselves rather than their values, so edits
            // made in the body are visible to the dialog here and to saveEditorEvent through the
            // same objects.
            EditorScreenPaddingContent(eState, ctx, onBack, isNew, repeatMenuState, event, onEventClick, confirmDeleteState)
        }.invoke(pad)
    }
    // Clearing the flag, by tapping outside the dialog or on Abbrechen, hides the dialog again and
    // leaves the event untouched.
    if (confirmDeleteState.value) {
        // The confirm action uses the id and title of the event passed in, not the edited copy, so
        // unsaved title edits are neither shown in the question nor stored. The flag is cleared
        // before deleting, and the editor is left afterwards.
        AlertDialog(
            onDismissRequest = { setConfirmDelete(confirmDeleteState, false) },
            title = { Text("Termin löschen?") },
            text = { Text("„${event.title}“ wird mit allen Erinnerungen gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    setConfirmDelete(confirmDeleteState, false)
                    Actions.delete(ctx, event.id)
                    onBack()
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { setConfirmDelete(confirmDeleteState, false) }) { Text("Abbrechen") } },
        )
    }
}

/**
 * Reading state.value inside a composable subscribes that composable, so the labels below
 * recompose whenever setEditorEvent stores a new event.
 */
internal fun editorEvent(state: MutableState<Event>): Event = state.value

/**
 * The whole Event is replaced; callers change a single field with copy(), as in the repeat menu
 * and the color picker.
 */
internal fun setEditorEvent(state: MutableState<Event>, event: Event) {
    state.value = event
}

/**
 * Counterpart of setRepeatMenuOpen for whoever shows the dropdown.
 */
internal fun repeatMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setRepeatMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Separate from setRepeatMenuOpen only by name; both write a Boolean holder.
 */
internal fun setConfirmDelete(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Speichert (plant die Alarme mit) und schließt den Editor. */
internal fun saveEditorEvent(ctx: Context, onClose: () -> Unit, state: MutableState<Event>) {
    // Stores the edited copy, not the event the screen was opened with, and closes only after
    // Actions.save has returned.
    Actions.save(ctx, editorEvent(state))
    onClose()
}

@Composable
internal fun titleLabel() = Text("Titel")

@Composable
internal fun noteLabel() = Text("Notiz")

/**
 * The button shows the current edited date in the long format, so picking a date updates it at
 * once.
 */
@Composable
internal fun dateButtonLabel(state: MutableState<Event>) = Text(editorEvent(state).date.format(FMT_DATE_LONG))

/**
 * All-day events show "Ganztägig" instead of a time, regardless of what time field they carry.
 */
@Composable
internal fun timeButtonLabel(state: MutableState<Event>) =
    Text(if (editorEvent(state).allDay) "Ganztägig" else "${editorEvent(state).time.format(FMT_TIME)} Uhr")

@Composable
internal fun repeatButtonLabel(state: MutableState<Event>) = Text(editorEvent(state).repeat.label)

@Composable
internal fun repeatMenuContent(state: MutableState<Event>, menuState: MutableState<Boolean>) {
    // One item per RepeatType entry, in declaration order. Picking one stores a copy with that
    // repeat and closes the menu in the same click.
    RepeatType.entries.forEach { type ->
        DropdownMenuItem(text = { Text(type.label) }, onClick = {
            setEditorEvent(state, editorEvent(state).copy(repeat = type))
            setRepeatMenuOpen(menuState, false)
        })
    }
}

@Composable
internal fun minusIcon() = Text("−")

@Composable
internal fun plusIcon() = Text("+")

/**
 * A null until reads as a repeat without end.
 */
@Composable
internal fun untilButtonLabel(state: MutableState<Event>) =
    Text(editorEvent(state).until?.let { "Endet am ${it.format(FMT_DATE)}" } ?: "Endet nie")

@Composable
internal fun clearUntilLabel() = Text("Kein Ende")

/** Die zehn Terminfarben; die gewählte ist umrandet. */
@Composable
internal fun colorPicker(state: MutableState<Event>) {
    // One circle per EVENT_COLORS entry. The stored colorIndex is the list index, while the spoken
    // description counts from 1: index 2 is announced as "Farbe 3".
    EVENT_COLORS.indices.forEach { i ->
        val chosen = editorEvent(state).colorIndex == i
        // Only the chosen circle gets a 3 dp ring. selectable() marks the selection for
        // accessibility, and a tap stores that index.
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(eventColor(i))
                .then(if (chosen) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                .selectable(selected = chosen) { setEditorEvent(state, editorEvent(state).copy(colorIndex = i)) }
                .semantics { contentDescription = "Farbe ${i + 1}" },
        )
    }
}

@Composable
internal fun saveLabel() = Text("Speichern")

@Composable
internal fun copyLabel() = Text("Kopieren…")

@Composable
internal fun deleteLabel() = Text("Löschen")
