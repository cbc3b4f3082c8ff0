/*
 * Composes one Text inside AmicalePoliceValenceTheme with dynamic colour turned off, records
 * MaterialTheme's colour scheme and typography from inside that content, and compares them with
 * the light and dark primaries and the body text size.
 */
package com.privanex.amicalepolicevalence

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.ui.unit.sp
import com.privanex.amicalepolicevalence.ui.theme.AmicalePoliceValenceTheme
import com.privanex.amicalepolicevalence.ui.theme.Purple40
import com.privanex.amicalepolicevalence.ui.theme.Purple80
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /**
     * Each call builds a fresh activity; seen is written during the first composition, and waitFor
     * fails the test on timeout, so the !! below only runs once seen has been set.
     */
    private fun composedIn(darkTheme: Boolean): Pair<ColorScheme, Typography> {
        var seen: Pair<ColorScheme, Typography>? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // Dynamic colour is off, so the fixed scheme for the chosen mode is what gets read.
            AmicalePoliceValenceTheme(darkTheme = darkTheme, dynamicColor = false) {
                seen = MaterialTheme.colorScheme to MaterialTheme.typography
                Text("Amicale")
            }
        }
        waitFor("composition") { seen != null }
        return seen!!
    }

    @Test
    fun contentComposedInTheThemeGetsItsSchemeAndTypography() {
        val (light, typography) = composedIn(darkTheme = false)
        assertEquals(Purple40, light.primary)
        assertEquals(16.sp, typography.bodyLarge.fontSize)
        // The dark run must switch the primary colour from Purple40 to Purple80.
        assertEquals(Purple80, composedIn(darkTheme = true).first.primary)
    }
}
