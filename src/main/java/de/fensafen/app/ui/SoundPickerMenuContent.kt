/*
 * Builds the entries of a sound-choice dropdown inside a column: one launches the system ringtone
 * picker, one launches a file picker limited to audio, and an optional entry and a last entry
 * report a choice straight through onChange. Every entry first sets the shared menu flag to false
 * so the menu closes, then acts. The launchers' results are handled by whoever created them.
 */
package de.fensafen.app.ui

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.net.toUri

/**
 * Holds the launchers, the current and default sound strings, and the callback, so that invoke can
 * be called from a composable with a column scope.
 */
internal class SoundPickerMenuContent(
    private val systemPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val alarmType: Boolean,
    private val value: String?,
    private val defaultUri: String?,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val allowDefault: Boolean,
    private val onChange: (String?) -> Unit,
    private val menu: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // The click handler is remembered, keyed on the launcher, the alarm flag, the current
        // value and the default, so it is rebuilt whenever any of these change.
        DropdownMenuItem(
            text = { Text("Systemton") },
            onClick = remember(
                systemPicker,
                alarmType,
                value,
                defaultUri,
            ) {
                {
                    menu.value = false
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TYPE,
                        if (alarmType) {
                            RingtoneManager.TYPE_ALARM
                        } else {
                            RingtoneManager.TYPE_ALL
                        },
                    )
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                        true,
                    )
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                        false,
                    )
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TITLE,
                        "Erinnerungston",
                    )
                    // Preselect the current sound, falling back to the default one
                    val existing = value ?: defaultUri
                    // The elvis operator falls back only on null, so a current value of empty
                    // string stays empty and no existing URI is sent. With a null value and a
                    // non-empty default, the default is preselected.
                    if (!existing.isNullOrEmpty()) {
                        intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            existing.toUri(),
                        )
                    }
                    systemPicker.launch(intent)
                }
            },
        )
        DropdownMenuItem(
            text = { Text("Audiodatei") },
            onClick = remember(filePicker) {
                {
                    menu.value = false
                    // Passes a single MIME pattern so that only audio documents are offered.
                    filePicker.launch(arrayOf("audio/*"))
                }
            },
        )
        // This entry is offered only when allowed, and it reports null, unlike the last entry,
        // which reports an empty string.
        if (allowDefault) {
            DropdownMenuItem(
                text = { Text("Standard") },
                onClick = remember(onChange) {
                    {
                        menu.value = false
                        onChange(null)
                    }
                },
            )
        }
        DropdownMenuItem(
            text = { Text("Lautlos") },
            onClick = remember(onChange) {
                {
                    menu.value = false
                    onChange("")
                }
            },
        )
    }
}
