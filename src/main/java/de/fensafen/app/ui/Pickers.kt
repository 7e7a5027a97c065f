/*
 * Shared German date and time formatters, plus helpers that open the platform date and time
 * dialogs and convert their values into java.time types. Each helper reports its result through a
 * callback instead of returning it. pickDateTime chains the two dialogs by opening the time dialog
 * only from inside the date callback.
 */
package de.fensafen.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/** Deutsche Zeit- und Datums-Formate. */
val GERMAN: Locale = Locale.GERMAN
/**
 * Has no locale, so it always gives 24-hour digits, e.g. 09:05.
 */
val FMT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
val FMT_DATE_LONG: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", GERMAN)
val FMT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d. MMM yyyy", GERMAN)
val FMT_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", GERMAN)
/** Datum mit Wochentag, z. B. "Do., 17. Dez." */
val fmtDow: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d. MMM", GERMAN)

/** Date picker; Woche startet montags. */
fun pickDate(
    context: Context,
    initial: LocalDate,
    onPicked: (LocalDate) -> Unit,
) {
    // DatePickerDialog counts months 0–11, so monthValue is lowered by one here and raised again
    // in the callback: March goes in as 2 and comes back as 3.
    val dlg = DatePickerDialog(
        context,
        { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
        initial.year,
        initial.monthValue - 1,
        initial.dayOfMonth,
    )
    dlg.datePicker.firstDayOfWeek = Calendar.MONDAY
    dlg.show()
}

fun pickTime(
    context: Context,
    initial: LocalTime,
    onPicked: (LocalTime) -> Unit,
) {
    // The final true selects the 24-hour view, matching FMT_TIME.
    TimePickerDialog(
        context,
        { _, h, m -> onPicked(LocalTime.of(h, m)) },
        initial.hour,
        initial.minute,
        true,
    ).show()
}

fun pickDateTime(
    context: Context,
    initial: LocalDateTime,
    onPicked: (LocalDateTime) -> Unit,
) {
    // Erst Datum, danach Uhrzeit wählen
    val firstDate = initial.toLocalDate()
    // If the date dialog is dismissed without a choice, the time dialog never opens and onPicked
    // is not called; the time dialog starts at initial's time.
    pickDate(context, firstDate) { d ->
        pickTime(context, initial.toLocalTime()) { t ->
            onPicked(d.atTime(t))
        }
    }
}
