/*
 * Draws the main calendar screen with two tabs: a Monday-first month grid above the selected day's
 * list, and an upcoming list of overdue and near-future occurrences. Both tabs read the event list
 * from EventRepo's state, expand it into dated occurrences with occurrencesBetween, and group them
 * by date. The caller owns the selected date: taps, swipes and the mini calendar only report a new
 * date through onSelect, and the shown month follows from whatever date comes back. MonthGrid is
 * shared by the full grid and by the dialog in MiniCalendar, which passes no dots.
 */
package de.fensafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import de.fensafen.app.EventRepo
import de.fensafen.app.occurrencesBetween
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

// --- Kalender + Tagesplan -----------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(selected: LocalDate, onSelect: (LocalDate) -> Unit, onOpen: (Int) -> Unit, onNew: (LocalDate) -> Unit, onSettings: () -> Unit) {
    // Collecting as state recomposes the screen whenever the repository publishes a new list,
    // which also changes the key of the remembered groupings below.
    val events by EventRepo.events.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    val tab = rememberSaveable { mutableIntStateOf(0) } // 0 = Monat, 1 = Anstehend
    val month = YearMonth.from(selected)
    // The floating button starts a new entry on the selected date in the month tab and on today's
    // date in the upcoming tab.
    Scaffold(topBar = {
        TopAppBar(
            title = { Column { Text("Fensafen", style = MaterialTheme.typography.titleLarge)
                // The month name is always German here, whatever the device locale.
                Text("${month.month.getDisplayName(TextStyle.FULL, Locale.GERMAN)} ${month.year}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } },
            actions = {
                var showMiniCalendar by remember { mutableStateOf(false) }
                if (tab.intValue == 0) {
                    // The toggle exists only on the month tab, and its open flag lives inside the
                    // actions slot, so it is local to the top bar.
                    OutlinedButton(onClick = { showMiniCalendar = !showMiniCalendar }) { Text(selected.format(fmtDow)) }
                    MiniCalendar(showMiniCalendar, selected, onSelect) { showMiniCalendar = false }
                }
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Einstellungen") }
            })
    }, floatingActionButton = {
        FloatingActionButton(onClick = { onNew(if (tab.intValue != 0) LocalDate.now() else selected) }) {
            Icon(Icons.Default.Add, "Neuer Termin")
        }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab.intValue) {
                Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, text = { Text("Tag/Monat") })
                Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, text = { Text("Anstehend") })
            }
            if (tab.intValue == 0) {
                // Fenster: ganzer Monat
                val firstDay = month.atDay(1)
                // Steps back to the Monday of the first week: dayOfWeek.value runs from 1 for
                // Monday to 7 for Sunday, so if the 1st is a Wednesday (3) the grid starts two
                // days earlier.
                val gridStart = firstDay.minusDays((firstDay.dayOfWeek.value - 1).toLong()) // Montag
                // Adding 41 days gives 42 days, the same 6×7 cells MonthGrid draws, which covers
                // any month even when it starts on a Sunday and has 31 days.
                val gridEnd = gridStart.plusDays(41) // 6 Wochen
                // Keyed on events and gridStart, the expansion reruns only when events change or
                // the selection moves into another month; picking another day in the same month
                // reuses it.
                val byDate = remember(events, gridStart) {
                    events.occurrencesBetween(gridStart, gridEnd).groupBy { it.date }
                }
                // Reduces each occurrence to its colour index and done flag, the only data the
                // grid dots need.
                val dayDots = byDate.mapValues { (_, l) -> l.map { it.event.colorIndex to it.done } }
                MonthGrid(month, gridStart, selected, dayDots, onSelect)
                HorizontalDivider()
                // The selected date always lies in month and therefore in the grid window, so its
                // occurrences are in byDate; a day without entries yields an empty list.
                val dayList = byDate[selected].orEmpty()
                LazyColumn(Modifier.fillMaxSize()) {
                    item { DayHeader(dayTitle(selected)) }
                    if (dayList.isEmpty()) item { Note("Keine Termine an diesem Tag.") }
                    // Lazy list keys must be unique; joining event id and date keeps them distinct
                    // when one event recurs on several days.
                    items(dayList.size, key = { "${dayList[it].event.id}_${dayList[it].date}" }) { i -> OccurrenceRow(dayList[i], onOpen) }
                    item { Note("Zurückliegende Termine genau wie neue zum Erledigen ankreuzen – einmal erledigt heißt es für immer um diesen Termin. Verpasstes nimmt dir keiner übel.") }
                }
            } else {
                // Liste: überfällig + nahe Zukunft
                val today = LocalDate.now()
                // The window runs from yesterday to 120 days ahead and is remembered only on
                // events, so a recomposition alone does not recompute it.
                val list = remember(events) { events.occurrencesBetween(today.minusDays(1), today.plusDays(120)) }
                // Past occurrences already done are left out entirely; only unfinished ones count
                // as overdue.
                val overdue = list.filter { it.date < today && !it.done }
                // Upcoming keeps done occurrences too, so checked items stay visible under their
                // day.
                val upcoming = list.filter { it.date >= today }
                val byDay = upcoming.groupBy { it.date }
                LazyColumn(Modifier.fillMaxSize()) {
                    if (overdue.isNotEmpty()) {
                        item { DayHeader("Überfällig (nicht erledigt)") }
                        // The m_ prefix here and h_ for day headers keep these keys apart from the
                        // plain id_date keys of the upcoming rows.
                        items(overdue.size, key = { "m_${overdue[it].event.id}_${overdue[it].date}" }) { i -> OccurrenceRow(overdue[i], onOpen) }
                    }
                    // The message depends only on upcoming days being empty, so it can appear
                    // below a non-empty overdue section.
                    if (byDay.isEmpty()) item { Note("Noch alles erledigt — genieße die Ruhe ✨") }
                    // groupBy keeps first-appearance order, so days are listed in the order
                    // occurrencesBetween returns them.
                    byDay.forEach { (date, l) ->
                        item(key = "h_$date") { DayHeader(date.format(fmtDow)) }
                        items(l.size, key = { "${l[it].event.id}_${l[it].date}" }) { i -> OccurrenceRow(l[i], onOpen) }
                    }
                    item { Note("Ereignis-Station-Erinnerungen legst du wie neue Termine an. Ein Tippen darauf springt direkt zum reservierten Platz.") }
                }
            }
        }
    }
}

@Composable
internal fun DayHeader(s: String) {
    Text(s, modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .5f)).padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/**
 * Shows six Monday-first weeks starting at gridStart, marks each day with dots from dotsByDay, and
 * reports both taps and swipes only through onSelect.
 */
@Composable
private fun MonthGrid(month: YearMonth, gridStart: LocalDate, selected: LocalDate, dotsByDay: Map<LocalDate, List<Pair<Int, Boolean>>>, onSelect: (LocalDate) -> Unit) {
    val today = LocalDate.now()
    // Sums the horizontal drag in pixels over one gesture; it is reset on end or cancel so each
    // swipe starts from zero.
    var drag by remember { mutableStateOf(0f) }
    // pointerInput is keyed on month so the gesture handler restarts with the current month;
    // without the key its lambda would keep working from the month it first captured.
    Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        .pointerInput(month) {
            // More than 120 px to the right selects the 1st of the previous month, more than 120
            // px to the left the 1st of the next; shorter drags change nothing. A 150 px right
            // swipe while March is shown selects 1 February.
            detectHorizontalDragGestures(
                onDragEnd = { when { drag > 120 -> onSelect(month.minusMonths(1).atDay(1)); drag < -120 -> onSelect(month.plusMonths(1).atDay(1)) }; drag = 0f },
                onDragCancel = { drag = 0f },
                onHorizontalDrag = { _, d -> drag += d })
        }) {
        Row(Modifier.fillMaxWidth()) {
            // Labels start on Monday to match the Monday-aligned gridStart.
            listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").forEach {
                Text(it, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        repeat(6) { week ->
            Row(Modifier.fillMaxWidth()) {
                // week*7+dow counts days from gridStart, so week 2, dow 3 is gridStart plus 17
                // days.
                repeat(7) { dow ->
                    val day = gridStart.plusDays((week * 7 + dow).toLong())
                    // Comparing only the month is enough, because the 42-day window never reaches
                    // the same month of another year; days outside it are drawn dimmed.
                    val inMonth = day.month == month.month
                    val isSel = day == selected
                    val isToday = day == today
                    Column(
                        Modifier.weight(1f).aspectRatio(1.05f).padding(2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSel) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                            .clickable { onSelect(day) },
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Box(
                            modifier = Modifier.size(28.dp).then(if (isToday) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                day.dayOfMonth.toString(),
                                color = if (inMonth) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                                fontSize = 15.sp,
                                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                        // Farbpunkte: Farbe des Termins, verblasst wenn erledigt
                        val ds = dotsByDay[day].orEmpty()
                        Row(Modifier.height(8.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top) {
                            // At most four dots are drawn per day; further occurrences on that day
                            // get no mark.
                            ds.take(4).forEach { (c, d) ->
                                Box(Modifier.size(6.dp).clip(CircleShape)
                                    .background(eventColor(c).copy(alpha = if (d) 0.35f else 1f)))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Kurzer Hinweis in der Liste. */
@Composable
fun Note(s: String) {
    Text(s, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Mini-Kalender zum Springen: ein Tipp auf einen Tag wählt ihn und schließt. */
@Composable
fun MiniCalendar(show: Boolean, selected: LocalDate, onSelect: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // Returning before any remember drops the dialog's month state while it is hidden, so each
    // opening starts at the selected date's month.
    if (!show) return
    // Keyed on selected, the paged month also resets whenever the selection changes.
    var month by remember(selected) { mutableStateOf(YearMonth.from(selected)) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The arrows only page the dialog's own month and leave the selected date
                    // unchanged.
                    TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹") }
                    Text(month.format(FMT_MONTH), Modifier.weight(1f), textAlign = TextAlign.Center)
                    TextButton(onClick = { month = month.plusMonths(1) }) { Text("›") }
                }
                val first = month.atDay(1)
                // Uses the same Monday alignment as the main grid, and the empty map means no dots
                // are drawn.
                MonthGrid(month, first.minusDays((first.dayOfWeek.value - 1).toLong()), selected, emptyMap()) {
                    // MonthGrid also sends its swipes to this lambda, so a swipe inside the dialog
                    // selects the 1st of the neighbouring month and closes the dialog as well.
                    onSelect(it); onDismiss()
                }
            }
        }
    }
}
