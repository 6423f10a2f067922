package org.callenia.callenia_mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// CalleNia brand palette
val CalleNiaBrand = Color(0xFF052E2B)
val CalleNiaBrand2 = Color(0xFF0C3D3A)
val CalleNiaAccent = Color(0xFF14E0B4)
val CalleNiaAccentPress = Color(0xFF00C9A3)
val CalleNiaInk = Color(0xFFEAFFFB)
val CalleNiaInkSoft = Color(0xFF9FD8CE)
val CalleNiaButtonInk = Color(0xFF04120F) // button text on the accent
val CalleNiaAnomaly = Color(0xFFE6B05A)

/**
 * Dark text goes on the bright accent, so primary pairs with CalleNiaButtonInk rather than the
 * light ink.
 */
private val DarkColors = darkColorScheme(
    primary = CalleNiaAccent,
    onPrimary = CalleNiaButtonInk,
    secondary = CalleNiaAccentPress,
    background = CalleNiaBrand,
    onBackground = CalleNiaInk,
    surface = CalleNiaBrand2,
    onSurface = CalleNiaInk,
    onSurfaceVariant = CalleNiaInkSoft,
    error = CalleNiaAnomaly,
)

/**
 * Primary and secondary swap relative to the dark scheme, so white onPrimary sits on the darker
 * accent; unset roles such as onBackground keep lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = CalleNiaAccentPress,
    onPrimary = Color.White,
    secondary = CalleNiaAccent,
    background = Color(0xFFF2FBF9),
    surface = Color.White,
    onSurfaceVariant = Color(0xFF3C6B64),
    error = Color(0xFFB4791C),
)

/**
 * CalleNia's Material 3 theme. Follows the system dark mode setting by default.
 */
@Composable
fun CalleNiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
