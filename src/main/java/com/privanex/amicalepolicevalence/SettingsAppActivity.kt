/*
 * Settings screen that lets the user force a light theme, pick how many news items to show and
 * turn topic notifications on or off. onCreate first loads stored values through
 * SharedPreferencesManager into the views and only then attaches listeners, so loading never
 * triggers a save. The theme switch and the slider write back at once. The notifications switch
 * writes only after the Firebase topic call reports success and goes back to the stored value
 * otherwise. Window insets are split between a toolbar margin and container padding.
 */
package com.privanex.amicalepolicevalence

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Écran des Réglages pour l'application Mobile.
 */
class SettingsAppActivity : AppCompatActivity() {

    /**
     * Created in onCreate before loadSettings runs; every read and write of a setting goes through
     * it.
     */
    private lateinit var prefs: SharedPreferencesManager
    private lateinit var themeSwitch: MaterialSwitch
    private lateinit var newsLimitSeekBar: SeekBar
    private lateinit var newsLimitValueText: TextView

    private val MIN_NEWS_LIMIT = 5
    private val STEP = 5
    /**
     * (50 - 5) / 5 = 9, so progress 0..9 covers limits 5, 10, ... 50; for example, progress 3
     * gives 5 + 3 * 5 = 20.
     */
    private val MAX_PROGRESS = (50 - MIN_NEWS_LIMIT) / STEP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_app)

        prefs = SharedPreferencesManager(this)

        // --- Toolbar & Layout Setup ---
        val toolbar = findViewById<Toolbar>(R.id.toolbar_settings_app)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        applyWindowInsets(toolbar)

        // --- Initialisation des Vues ---
        themeSwitch = findViewById(R.id.switch_force_light_theme)
        newsLimitSeekBar = findViewById(R.id.seekbar_news_limit)
        newsLimitValueText = findViewById(R.id.text_news_limit_value)
        val notificationsSwitch = findViewById<SwitchCompat>(R.id.switch_notifications)
        val notificationsLayout = findViewById<LinearLayout>(R.id.layout_notifications)

        // --- Chargement des valeurs sauvegardées ---
        loadSettings()

        // --- Logique du Sélecteur de Thème ---
        themeSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveThemeSetting(isChecked)
        }

        // --- Logique du SeekBar ---
        newsLimitSeekBar.max = MAX_PROGRESS
        // This listener is attached after loadSettings has set the initial progress, so the stored
        // value is not saved back on startup; fromUser also keeps programmatic changes from being
        // saved.
        newsLimitSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val actualLimit = MIN_NEWS_LIMIT + (progress * STEP)
                newsLimitValueText.text = "$actualLimit"
                if (fromUser) {
                    saveNewsLimitSetting(actualLimit)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // --- Logique de la bascule des notifications ---
        notificationsSwitch.isChecked = prefs.getNotificationsEnabled()
        // The initial state is set before this listener exists, so opening the screen makes no
        // topic call.
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            // A switch put back after a failed call already matches the stored value: nothing to do.
            if (isChecked == prefs.getNotificationsEnabled()) return@setOnCheckedChangeListener
            // Haptic feedback runs only for real changes, after the early return above.
            notificationsSwitch.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // The preference changes only if the topic call succeeds. On failure a toast says so
            // and the switch goes back to the stored value.
            if (isChecked) {
                // The call is asynchronous: the completion listener runs later, and the stored
                // preference stays unchanged until it reports a result.
                FirebaseMessaging.getInstance().subscribeToTopic("actualites").addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        prefs.setNotificationsEnabled(true)
                        Toast.makeText(this, "Notifications activées.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Échec : notifications non activées.", Toast.LENGTH_SHORT).show()
                        notificationsSwitch.isChecked = false
                    }
                }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("actualites").addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        prefs.setNotificationsEnabled(false)
                        Toast.makeText(this, "Notifications désactivées.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Échec : notifications non désactivées.", Toast.LENGTH_SHORT).show()
                        notificationsSwitch.isChecked = true
                    }
                }
            }
        }

        // Tapping anywhere on the row flips the switch, which runs the same listener and topic
        // call as a direct toggle.
        notificationsLayout.setOnClickListener {
            notificationsSwitch.isChecked = !notificationsSwitch.isChecked
        }
    }

    /**
     * Charge les réglages depuis les SharedPreferences et met à jour l'UI.
     */
    private fun loadSettings() {
        // Charger et appliquer le statut du thème forcé
        themeSwitch.isChecked = prefs.getForceLightTheme()

        // Charger la limite d'actualités et mettre à jour le SeekBar et son texte
        val currentLimit = prefs.getNewsLimit()
        // The text shows the stored value as is; the default of 20 puts the slider at (20 - 5) / 5
        // = 3.
        newsLimitValueText.text = "$currentLimit"
        newsLimitSeekBar.progress = (currentLimit - MIN_NEWS_LIMIT) / STEP
    }

    /**
     * Stores the choice, then applies it through AppCompatDelegate, which sets the night mode for
     * the whole app: MODE_NIGHT_NO forces light, otherwise the system setting is followed.
     */
    private fun saveThemeSetting(isForceLight: Boolean) {
        prefs.setForceLightTheme(isForceLight)
        if (isForceLight) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun saveNewsLimitSetting(limit: Int) {
        prefs.setNewsLimit(limit)
    }

    /**
     * Applique les marges de padding pour éviter que l'UI se superpose aux barres système.
     */
    private fun applyWindowInsets(toolbar: Toolbar) {
        val mainLayout = findViewById<LinearLayout>(R.id.settings_app_container)
        // The top inset becomes the toolbar's top margin, and the left, right and bottom insets
        // become container padding; top padding is 0 so the status bar gap is not added twice. The
        // insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = toolbar.layoutParams as LinearLayout.LayoutParams
            params.topMargin = systemBars.top
            toolbar.layoutParams = params
            view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }
    }
}
