/*
 * Lists the ways an event can repeat, each with a German label for display.
 */
package de.fensafen.app

enum class RepeatType(val label: String) {
    NONE("Keine"),
    DAILY("Täglich"),
    WEEKDAYS("Werktags (Mo–Fr)"),
    WEEKLY("Wöchentlich"),
    MONTHLY("Monatlich (gleicher Tag)"),
    MONTHLY_WEEKDAY("Monatlich (z. B. 2. Dienstag)"),
    YEARLY("Jährlich");
}
