/*
 * Composable app theme that chooses a colour scheme and wraps content in MaterialTheme with the
 * shared Typography. On Android 12 and later, with dynamicColor true, colours come from the
 * system's dynamic scheme. Otherwise the fixed dark or light scheme built from Color.kt is used,
 * chosen by darkTheme.
 */
package com.privanex.amicalepolicevalence.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

// Note : "dynamicColor" est activé par défaut sur Android 12+.
// Pour forcer l'activation ou la désactivation, tu peux changer la logique.
@Composable
fun AmicalePoliceValenceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Couleurs dynamiques à partir de Android 12 (API 31)
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // VERSION_CODES.S is API 31, the first level with dynamic colour schemes; older devices
        // fall through to the fixed schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
