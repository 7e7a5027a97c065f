package de.fensafen.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Robolectric behält statischen Zustand zwischen Tests: EventRepo neu auf die App dieses Tests setzen. */
fun resetEventRepo() {
    val c = EventRepo::class.java
    c.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
    c.getDeclaredField("nextId").apply { isAccessible = true }.setInt(null, 1)
    @Suppress("UNCHECKED_CAST")
    (c.getDeclaredField("_events").apply { isAccessible = true }.get(null) as MutableStateFlow<List<Event>>)
        .value = emptyList()
    EventRepo.init(app)
}
