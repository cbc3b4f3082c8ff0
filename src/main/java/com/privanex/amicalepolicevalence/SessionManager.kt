/*
 * Wraps one private SharedPreferences file holding login state, member identity, the news limit,
 * theme choice, an update flag and a notification switch. Every write goes through apply(), so a
 * read right after a write in the same process already sees the new value, while the disk write
 * finishes in the background. Each getter supplies its own default when a key is absent, so
 * callers get a definite boolean or int even on a fresh install.
 */
package com.privanex.amicalepolicevalence

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREF_NAME = "amicalepolice_prefs"
        const val KEY_IS_LOGGED_IN = "IS_LOGGED_IN"
        const val KEY_USER_DISPLAY = "USER_DISPLAY"
        const val KEY_NEWS_LIMIT = "NEWS_LIMIT"
        const val KEY_THEME_MODE = "THEME_MODE"
        const val DEFAULT_NEWS_LIMIT = 10
        const val KEY_MEMBER_ID = "member_id"
        const val KEY_MEMBER_MAIL = "user_mail"
        const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
    }

    /**
     * All four values go into one editor, so they are committed together; putString with a null
     * value removes that key instead of storing null.
     */
    fun saveLoginState(userDisplay: String?, userId: String?, userMail: String?) {
        val editor = prefs.edit()
        editor.putBoolean(KEY_IS_LOGGED_IN, true)
        editor.putString(KEY_USER_DISPLAY, userDisplay)
        editor.putString(KEY_MEMBER_ID, userId)
        editor.putString(KEY_MEMBER_MAIL, userMail)
        editor.apply()
    }

    /**
     * Only the login flag and display name are cleared here; member id and mail stay stored, so
     * getMemberId() can still return a value after logout.
     */
    fun logout() {
        val editor = prefs.edit()
        editor.putBoolean(KEY_IS_LOGGED_IN, false)
        editor.remove(KEY_USER_DISPLAY)
        editor.apply()
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    fun getUserDisplay(): String? = prefs.getString(KEY_USER_DISPLAY, null)

    fun saveNewsLimit(limit: Int) {
        prefs.edit().putInt(KEY_NEWS_LIMIT, limit).apply()
    }

    fun getNewsLimit(): Int {
        return prefs.getInt(KEY_NEWS_LIMIT, DEFAULT_NEWS_LIMIT)
    }

    fun saveThemeMode(isLightMode: Boolean) {
        prefs.edit().putBoolean(KEY_THEME_MODE, isLightMode).apply()
    }

    /**
     * Defaults to true, so an install that never saved a choice counts as light mode.
     */
    fun isLightMode(): Boolean {
        return prefs.getBoolean(KEY_THEME_MODE, true)
    }

    fun getMemberId(): String? {
        return prefs.getString(KEY_MEMBER_ID, null)
    }

    fun getMemberMail(): String? {
        return prefs.getString(KEY_MEMBER_MAIL, null)
    }

    /**
     * Uses a literal key rather than a companion constant, so this setter and isUpdateAvailable()
     * must keep the same string.
     */
    fun setUpdateAvailable(available: Boolean) {
        prefs.edit().putBoolean("update_available", available).apply()
    }

    fun isUpdateAvailable(): Boolean {
        return prefs.getBoolean("update_available", false)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply()
    }

    /**
     * Notifications count as enabled until something explicitly stores false.
     */
    fun getNotificationsEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
    }
}
