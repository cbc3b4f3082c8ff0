package com.privanex.amicalepolicevalence

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

fun View.vibrateLoading(success: Boolean) {
    // performHapticFeedback does nothing while the view's haptic flag is off, so the flag is
    // forced on first.
    isHapticFeedbackEnabled = true
    // CONFIRM and REJECT exist only from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Depuis Android 11, on peut utiliser des constantes spécifiques
        performHapticFeedback(
            if (success) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.REJECT
        )
    } else {
        // Pour les versions plus anciennes, on utilise des constantes génériques
        performHapticFeedback(
            if (success) HapticFeedbackConstants.VIRTUAL_KEY
            else HapticFeedbackConstants.LONG_PRESS
        )
    }
}
