/*
 * Stops whatever ringtone is held in the shared state when the owning disposable effect leaves
 * composition.
 */
package de.fensafen.app.ui

import android.media.Ringtone
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SoundPickerRingtoneDisposable(
    private val ringtoneState: MutableState<Ringtone?>,
) : DisposableEffectResult {
    override fun dispose() {
        ringtoneState.value?.stop()
    }
}
