/*
 * Wraps one private SharedPreferences file to read and write the theme, news limit and
 * notifications settings, each under its own key, with a default used when the key is absent.
 */
package com.privanex.amicalepolicevalence

import android.content.Context
import android.content.SharedPreferences

/**
 * Gère la lecture et l'écriture des préférences utilisateur (SharedPreferences) pour l'application.
 */
class SharedPreferencesManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "AppPrefs"
        private const val KEY_FORCE_LIGHT_THEME = "force_light_theme"
        private const val KEY_NEWS_LIMIT = "news_limit"
        private const val KEY_NOTIFS_ENABLED = "notifications_enabled"

        // Valeurs par défaut
        private const val DEFAULT_NEWS_LIMIT = 20
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- Réglage : Thème Forcé ---
    fun getForceLightTheme(): Boolean {
        return prefs.getBoolean(KEY_FORCE_LIGHT_THEME, false)
    }

    fun setForceLightTheme(forceLight: Boolean) {
        // apply() updates memory at once and writes to disk in the background, so a later get
        // already sees the new value.
        prefs.edit().putBoolean(KEY_FORCE_LIGHT_THEME, forceLight).apply()
    }

    // --- Réglage : Nombre d'actualités ---
    fun getNewsLimit(): Int {
        return prefs.getInt(KEY_NEWS_LIMIT, DEFAULT_NEWS_LIMIT)
    }

    fun setNewsLimit(limit: Int) {
        prefs.edit().putInt(KEY_NEWS_LIMIT, limit).apply()
    }

    // --- Réglage : Activation des notifications ---
    fun getNotificationsEnabled(): Boolean {
        // Notifications count as enabled until a value is stored.
        return prefs.getBoolean(KEY_NOTIFS_ENABLED, true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFS_ENABLED, enabled).apply()
    }
}
