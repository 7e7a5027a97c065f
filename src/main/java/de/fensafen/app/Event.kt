/*
 * Holds one event with its schedule, reminder settings and per-date done and skip sets, and
 * converts it to and from a JSONObject. toJson and fromJson use the same keys, so a key renamed in
 * one must be renamed in the other. Dates and times are written as ISO strings. fromJson needs
 * "id" and "date" and falls back to defaults for the other keys.
 */
package de.fensafen.app

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ein Fensafen-Event.
 */
data class Event(
    val id: Int = 0,
    val title: String = "",
    val note: String = "",
    val date: LocalDate = LocalDate.now(),
    val time: LocalTime = LocalTime.of(9, 0),
    val allDay: Boolean = false,
    val colorIndex: Int = 0,
    val repeat: RepeatType = RepeatType.NONE,
    val interval: Int = 1,
    val until: LocalDate? = null,
    val reminders: List<Int> = listOf(0),
    val soundUri: String? = null,
    val vibrate: Boolean = true,
    val fullScreen: Boolean = false,
    val doneDates: Set<LocalDate> = emptySet(),
    val skipDates: Set<LocalDate> = emptySet(),
) {
    val isRepeating: Boolean get() = repeat != RepeatType.NONE

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("note", note)
        put("date", date.toString())
        put("time", time.toString())
        put("allDay", allDay)
        put("color", colorIndex)
        put("repeat", repeat.name)
        put("interval", interval)
        // A null until or sound is written as JSONObject.NULL, so the key is still present and
        // fromJson's isNull check turns it back into null.
        put("until", until?.toString() ?: JSONObject.NULL)
        put("reminders", JSONArray(reminders))
        put("sound", soundUri ?: JSONObject.NULL)
        put("vibrate", vibrate)
        put("fullScreen", fullScreen)
        // The sets are written as arrays of ISO date strings, which fromJson parses back into
        // sets.
        put("done", JSONArray(doneDates.map { it.toString() }))
        put("skip", JSONArray(skipDates.map { it.toString() }))
    }

    companion object {
        /**
         * getInt and getString throw if id or date is missing. An unknown or missing repeat name
         * becomes NONE, and an interval of 0 or below becomes 1. Missing reminders give an empty
         * list, not the constructor default listOf(0).
         */
        fun fromJson(o: JSONObject) = Event(
            id = o.getInt("id"),
            title = o.optString("title"),
            note = o.optString("note"),
            date = LocalDate.parse(o.getString("date")),
            time = LocalTime.parse(o.optString("time", "09:00")),
            allDay = o.optBoolean("allDay"),
            colorIndex = o.optInt("color"),
            repeat = runCatching { RepeatType.valueOf(o.optString("repeat")) }
                .getOrDefault(RepeatType.NONE),
            interval = o.optInt("interval", 1).coerceAtLeast(1),
            until = if (o.isNull("until")) null else LocalDate.parse(o.getString("until")),
            reminders = o.optJSONArray("reminders")?.let { arr ->
                (0 until arr.length()).map { arr.getInt(it) }
            } ?: emptyList(),
            soundUri = if (o.isNull("sound")) null else o.getString("sound"),
            vibrate = o.optBoolean("vibrate", true),
            fullScreen = o.optBoolean("fullScreen"),
            doneDates = o.optJSONArray("done")?.let { arr ->
                (0 until arr.length()).map { LocalDate.parse(arr.getString(it)) }.toSet()
            } ?: emptySet(),
            skipDates = o.optJSONArray("skip")?.let { arr ->
                (0 until arr.length()).map { LocalDate.parse(arr.getString(it)) }.toSet()
            } ?: emptySet(),
        )
    }
}
