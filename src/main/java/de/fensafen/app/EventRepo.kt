/*
 * Keeps all events in memory in a StateFlow and writes each change to events.json in the app's
 * files directory. init must run first, because save writes nothing while no file is set. Each
 * change replaces the whole list and then saves, so collectors of events see every new list.
 */
package de.fensafen.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zentrale Event-Datenhaltung – kein Backend, alles lokal in einer JSON-Datei
 * im internen Speicher.
 */
object EventRepo {

    private val _events = MutableStateFlow<List<Event>>(emptyList())
    val events: StateFlow<List<Event>> = _events

    private var file: File? = null
    private var nextId = 1

    @Synchronized
    fun init(context: Context) {
        // Later calls do nothing, so the file is read at most once.
        if (file != null) return
        file = File(context.applicationContext.filesDir, "events.json")
        if (file!!.exists()) {
            // If the file can't be parsed, the error is dropped and the list stays empty.
            runCatching { loadJson(JSONObject(file!!.readText())) }
        }
    }

    private fun loadJson(root: JSONObject) {
        val arr = root.optJSONArray("events") ?: JSONArray()
        // Events that fail to parse are left out.
        val list = (0 until arr.length()).mapNotNull { i ->
            runCatching { Event.fromJson(arr.getJSONObject(i)) }.getOrNull()
        }
        // For example, a stored nextId of 3 with ids up to 7 gives 8, so new ids never reuse a
        // loaded one.
        nextId = maxOf(root.optInt("nextId", 1), (list.maxOfOrNull { it.id } ?: 0) + 1)
        _events.value = list
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("version", 1)
        put("nextId", nextId)
        put("events", JSONArray(_events.value.map(Event::toJson)))
    }

    @Synchronized
    private fun save() {
        val f = file ?: return
        // The JSON goes to a temporary file first and is then renamed over events.json.
        val tmp = File(f.parentFile, "events.json.tmp")
        tmp.writeText(toJson().toString())
        // Scheitert das Umbenennen, wird der Inhalt direkt übernommen.
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
    }

    fun get(id: Int): Event? = _events.value.firstOrNull { it.id == id }

    @Synchronized
    fun upsert(event: Event): Event {
        // Id 0 marks a new event, which takes the next id. Any other id replaces the event with
        // that id and moves it to the end of the list.
        val e = if (event.id == 0) event.copy(id = nextId++) else event
        _events.value = _events.value.filter { it.id != e.id } + e
        save()
        return e
    }

    @Synchronized
    fun delete(id: Int) {
        _events.value = _events.value.filter { it.id != id }
        save()
    }

    /** Ersetzt alles durch das gegebene JSON und liefert die bisherigen IDs. */
    @Synchronized
    fun replaceAll(json: JSONObject): List<Int> {
        val oldIds = _events.value.map { it.id }
        loadJson(json)
        save()
        return oldIds
    }
}
