/*
 * Wraps the "settings" SharedPreferences. Each getter reads with a fixed default, and each setter
 * writes asynchronously through apply. defaultReminders is stored as a comma-separated string: "
 * 30, x,120" reads back as [30, 120], and an unset value as [0].
 */
package de.fensafen.app

import android.content.Context
import android.content.SharedPreferences

/** Zentrale Einstellungen. */
class Prefs(context: Context) {
    /**
     * Using applicationContext keeps Prefs from holding on to an Activity or Receiver context.
     */
    private val p: SharedPreferences =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The snooze interval defaults to 10 minutes when it was never set.
     */
    var snoozeMinutes: Int
        get() = p.getInt("snooze", 10)
        set(v) { p.edit().putInt("snooze", v).apply() }

    /** null = Systemstandard, "" = lautlos, sonst ein Ton-/Systemklang-URI */
    var defaultSound: String?
        get() = p.getString("defaultSound", null)
        set(v) { p.edit().putString("defaultSound", v).apply() }

    /**
     * Defaults to 120 when unset.
     */
    var alarmSeconds: Int
        get() = p.getInt("alarmSeconds", 120)
        set(v) { p.edit().putInt("alarmSeconds", v).apply() }

    /**
     * Defaults to true when unset.
     */
    var crescendo: Boolean
        get() = p.getBoolean("crescendo", true)
        set(v) { p.edit().putBoolean("crescendo", v).apply() }

    /** Kommagetrennt gespeichert, z. B. "30,120" */
    var defaultReminders: List<Int>
        get() = p.getString("defaultReminders", "0")!!
            .split(",").mapNotNull { it.trim().toIntOrNull() }
        set(v) { p.edit().putString("defaultReminders", v.joinToString(",")).apply() }

    /**
     * Stored under the key "onboarding", not the property name; defaults to false.
     */
    var onboardingDone: Boolean
        get() = p.getBoolean("onboarding", false)
        set(v) { p.edit().putBoolean("onboarding", v).apply() }
}
