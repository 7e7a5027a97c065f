/*
 * Renders the event editor's scrollable form as a content lambda that receives padding from an
 * enclosing layout. Every control reads its value from the event held in eState and writes back a
 * copy of that event with one property changed, so the form has no fields of its own. The
 * repeat-menu and delete-confirmation flags are separate MutableStates owned by the caller. Date
 * and time pickers take callbacks, which copy the chosen value into the current event once the
 * user picks. The copy and delete buttons appear only when an existing event is edited, that is,
 * when isNew is false.
 */
package de.fensafen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import de.fensafen.app.Actions
import de.fensafen.app.Event
import de.fensafen.app.Notifier
import de.fensafen.app.RepeatType

/**
 * Vollständiger Inhalt des Editors: Titel/Notiz, Datum, Uhrzeit, Wiederholung, Erinnerungen,
 * Farbe sowie die Speichern/Kopieren/Löschen-Buttons.
 */
internal class EditorScreenPaddingContent(
    private val eState: MutableState<Event>,
    private val ctx: Context,
    private val onClose: () -> Unit,
    private val isNew: Boolean,
    private val repeatMenuState: MutableState<Boolean>,
    private val initial: Event,
    private val onOpenOther: (Int) -> Unit,
    private val confirmDeleteState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Composes the form inside the given padding. It reads the event once per recomposition, and
     * the callbacks write changes back to eState.
     */
    @Composable
    override fun invoke(pad: PaddingValues) {
        // e is a snapshot taken for this composition and is used only for displayed values. Every
        // callback re-reads the event through editorEvent, so a change applied after this
        // composition is not overwritten by a stale copy.
        val e = editorEvent(eState)
        // The order of modifiers matters. The scaffold padding comes first, then imePadding keeps
        // fields above the keyboard, then scrolling. The horizontal 16.dp inset is applied inside
        // the scroll, so the content is inset while the scroll area keeps its full width.
        Column(
            modifier =
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
        ) {
            OutlinedTextField(
                value = e.title,
                onValueChange = { setEditorEvent(eState, editorEvent(eState).copy(title = it)) },
                label = { titleLabel() },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            OutlinedTextField(
                value = e.note,
                onValueChange = { setEditorEvent(eState, editorEvent(eState).copy(note = it)) },
                label = { noteLabel() },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                minLines = 2,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )

            SectionTitle("Wann")
            // The button only opens the picker. The date changes in the picker's callback, not on
            // click.
            OutlinedButton(onClick = { pickEventDate(ctx, eState) }, modifier = Modifier.fillMaxWidth()) {
                dateButtonLabel(eState)
            }

            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Ganztägig", modifier = Modifier.weight(1f))
                Switch(checked = e.allDay, onCheckedChange = { setEditorEvent(eState, editorEvent(eState).copy(allDay = it)) })
            }
            OutlinedButton(onClick = { pickEventTime(ctx, eState) }, modifier = Modifier.fillMaxWidth()) {
                timeButtonLabel(eState)
            }

            SectionTitle("Wiederholung")
            // The Box anchors the dropdown to the repeat button, so the menu opens over it.
            Box {
                OutlinedButton(onClick = { setRepeatMenuOpen(repeatMenuState, true) }, modifier = Modifier.fillMaxWidth()) {
                    repeatButtonLabel(eState)
                }
                // Whether the menu is visible comes from repeatMenuState, and dismissing it clears
                // that flag. The menu entries get the same state so that choosing an entry can
                // close it.
                DropdownMenu(
                    expanded = repeatMenuOpen(repeatMenuState),
                    onDismissRequest = { setRepeatMenuOpen(repeatMenuState, false) },
                ) {
                    repeatMenuContent(eState, repeatMenuState)
                }
            }

            // The interval stepper appears only for repeat types that have a counting unit. NONE
            // and WEEKDAYS get none. DAILY, WEEKLY and YEARLY have their own unit, and any other
            // repeat value is labelled in months.
            if (e.repeat != RepeatType.NONE && e.repeat != RepeatType.WEEKDAYS) {
                val unit =
                    when (e.repeat) {
                        RepeatType.DAILY -> "Tag(e)"
                        RepeatType.WEEKLY -> "Woche(n)"
                        RepeatType.YEARLY -> "Jahr(e)"
                        else -> "Monat(e)"
                    }
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Alle", modifier = Modifier.padding(end = 8.dp))
                    // Decrement is clamped at 1: an interval of 5 becomes 4, and 1 stays 1.
                    OutlinedButton(onClick = {
                        setEditorEvent(eState, editorEvent(eState).copy(interval = (editorEvent(eState).interval - 1).coerceAtLeast(1)))
                    }) { minusIcon() }
                    Text(
                        e.interval.toString(),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Increment is capped at 99: 98 becomes 99, and 99 stays 99.
                    OutlinedButton(onClick = {
                        setEditorEvent(eState, editorEvent(eState).copy(interval = (editorEvent(eState).interval + 1).coerceAtMost(99)))
                    }) { plusIcon() }
                    Text(unit, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The end date row shows for every repeating type, WEEKDAYS included. The clear button
            // appears only once an end date is set, and it resets the date to null, so the series
            // has no end.
            if (e.repeat != RepeatType.NONE) {
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { pickUntilDate(ctx, eState) }, modifier = Modifier.weight(1f)) {
                        untilButtonLabel(eState)
                    }
                    if (e.until != null) {
                        TextButton(onClick = { setEditorEvent(eState, editorEvent(eState).copy(until = null)) }) {
                            clearUntilLabel()
                        }
                    }
                }
            }

            SectionTitle("Erinnerungen")
            // The editor passes back the complete new list, which replaces the event's reminders
            // as a whole.
            ReminderListEditor(e.reminders) { setEditorEvent(eState, editorEvent(eState).copy(reminders = it)) }

            SectionTitle("Ton und Alarm")
            // defaultUri is resolved for a copy of the event with soundUri set to null. The picker
            // can therefore show which sound plays when the event has no sound of its own, without
            // touching eState.
            SoundPicker(
                value = e.soundUri,
                showDefault = true,
                showSilent = true,
                defaultUri = Notifier.resolveSound(ctx, e.copy(soundUri = null)),
            ) { setEditorEvent(eState, editorEvent(eState).copy(soundUri = it)) }
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Vibration", modifier = Modifier.weight(1f))
                Switch(checked = e.vibrate, onCheckedChange = { setEditorEvent(eState, editorEvent(eState).copy(vibrate = it)) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Vollbild-Alarm (wie ein Wecker)")
                    Text(
                        "Klingelt durchgehend, auch auf dem Sperrbildschirm, bis du reagierst.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(checked = e.fullScreen, onCheckedChange = { setEditorEvent(eState, editorEvent(eState).copy(fullScreen = it)) })
            }

            SectionTitle("Farbe")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                colorPicker(eState)
            }

            Spacer(Modifier.height(24.dp))
            // Saving receives onClose and the state together, so closing the screen is tied to the
            // save call and not to this button.
            Button(
                onClick = { saveEditorEvent(ctx, onClose, eState) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { saveLabel() }
            // An event that has not been saved yet has neither a copy button nor a delete button.
            if (!isNew) {
                // Kopie auf ein neues Datum legen - dann kommst du direkt zur Kopie.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { copyEvent(ctx, eState, initial, onOpenOther) },
                        modifier = Modifier.weight(1f),
                    ) {
                        copyLabel()
                    }
                    // This button does not delete anything. It only sets the confirmation flag in
                    // the caller's confirmDeleteState.
                    OutlinedButton(
                        onClick = { setConfirmDelete(confirmDeleteState, true) },
                        modifier = Modifier.weight(1f),
                    ) { deleteLabel() }
                }
            }
            // Empty space below the last buttons, so they are not flush with the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.height(32.dp).width(1.dp))
        }
    }

    /**
     * Opens the date picker at the event's current date and stores the picked date in the event
     * read at that moment.
     */
    private fun pickEventDate(
        ctx: Context,
        eState: MutableState<Event>,
    ) {
        pickDate(ctx, editorEvent(eState).date) { setEditorEvent(eState, editorEvent(eState).copy(date = it)) }
    }

    /**
     * Opens the time picker at the current time value. The allDay flag does not affect it.
     */
    private fun pickEventTime(
        ctx: Context,
        eState: MutableState<Event>,
    ) {
        pickTime(ctx, editorEvent(eState).time) { setEditorEvent(eState, editorEvent(eState).copy(time = it)) }
    }

    private fun pickUntilDate(
        ctx: Context,
        eState: MutableState<Event>,
    ) {
        // The picker starts at the existing end date, or three months after the event date if none
        // is set. For example, an event on 10 January with no end date opens the picker at 10
        // April.
        pickDate(ctx, editorEvent(eState).until ?: editorEvent(eState).date.plusMonths(3)) {
            setEditorEvent(eState, editorEvent(eState).copy(until = it))
        }
    }

    // Öffnet einen Datumswähler und legt die Kopie im Anschluss an - ungespeicherte
    // Änderungen am Original werden dabei vorher mitgesichert.
    private fun copyEvent(
        ctx: Context,
        eState: MutableState<Event>,
        initial: Event,
        onOpenOther: (Int) -> Unit,
    ) {
        // The picker suggests the day after the event's current date. When the picked date
        // arrives, the edited event is saved first only if it differs from initial. This way the
        // stored record reflects the edits before it is copied.
        pickDate(ctx, editorEvent(eState).date.plusDays(1)) { d ->
            if (editorEvent(eState) != initial) Actions.save(ctx, editorEvent(eState))
            // The copy is made from the stored event by initial.id, not from the in-memory event.
            // The repeating flag comes from the current editor state, so a change to the repeat
            // setting in this session is passed on.
            val copy = Actions.copy(ctx, initial.id, d, editorEvent(eState).isRepeating)
            Toast.makeText(ctx, "Kopie angelegt", Toast.LENGTH_SHORT).show()
            // The screen opens the copy only when Actions.copy returns a result, using the new
            // event's id. A null result leaves the user on the current event.
            copy?.let { onOpenOther(it.id) }
        }
    }
}
