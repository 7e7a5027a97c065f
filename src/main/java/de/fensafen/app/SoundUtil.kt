/*
 * Plays a reminder sound in a loop for the alarm window and copies audio files picked on the phone
 * into the app's own storage, so they stay playable after the picker's permission is gone.
 */
package de.fensafen.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

object SoundUtil {
    /** Startet [uri] als Alarmton in Schleife; null bei "" (lautlos) oder unspielbarem Ton. */
    fun startLooping(context: Context, uri: String): MediaPlayer? {
        if (uri.isEmpty()) return null
        val player = MediaPlayer()
        return runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(context, Uri.parse(uri))
            player.isLooping = true
            player.prepare()
            player.start()
            player
        }.onFailure { player.release() }.getOrNull()
    }

    /** Kopiert die gewählte Audio-Datei nach files/sounds; liefert den URI der Kopie oder null. */
    fun importSound(context: Context, uri: Uri): Uri? {
        val file = File(File(context.filesDir, "sounds").apply { mkdirs() }, "sound_${System.currentTimeMillis()}")
        return runCatching {
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            Uri.fromFile(file)
        }.onFailure { file.delete() }.getOrNull()
    }
}
