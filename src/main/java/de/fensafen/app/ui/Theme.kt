package de.fensafen.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import de.fensafen.app.EVENT_COLORS

/**
 * Material-3-Theme mit dynamischen Farben, hell oder dunkel nach Systemeinstellung.
 */
@Composable
fun FensafenTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Light or dark follows the system setting at each recomposition. The context supplies the
    // dynamic colours for the scheme.
    val scheme = if (isSystemInDarkTheme()) {
        dynamicDarkColorScheme(context)
    } else {
        dynamicLightColorScheme(context)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Farbchip fuer einen Termin – zyklisch aus der Palette nach Index. */
fun eventColor(index: Int): Color =
    Color(EVENT_COLORS[index.mod(EVENT_COLORS.size)])
