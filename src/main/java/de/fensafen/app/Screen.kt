/*
 * The app's screens; Edit carries the event being edited.
 */
package de.fensafen.app

sealed interface Screen {
    data object Calendar : Screen
    data class Edit(val event: Event) : Screen
    data object Settings : Screen
}
