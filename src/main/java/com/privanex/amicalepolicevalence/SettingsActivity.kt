/*
 * Builds the settings menu, where each TextView option opens another screen, opens the association
 * site in a browser, or toggles login state through SessionManager. Login state drives the UI in
 * both onCreate and onResume: updateLoginUI sets the login label and updateProtectedOptionsUI
 * greys out and disables the protected options when nobody is signed in. Logging out unsubscribes
 * from the 'actualites' messaging topic, clears the session and returns to MainActivity. Logging
 * in goes through LoginActivity via a result launcher, and a RESULT_OK answer also returns to
 * MainActivity.
 */
package com.privanex.amicalepolicevalence

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class SettingsActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager

    /**
     * Registered as a field initialiser so it exists before the activity reaches STARTED, as
     * registerForActivityResult requires. Only RESULT_OK navigates; a cancelled login leaves this
     * screen open, and onResume refreshes it.
     */
    private val loginActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                // removes everything above it, instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        sessionManager = SessionManager(this)
        val optionMaj = findViewById<TextView>(R.id.option_maj)
        // The flag is read once here and not re-checked in onResume.
        optionMaj.visibility = if (sessionManager.isUpdateAvailable()) View.VISIBLE else View.GONE
        val toolbar = findViewById<Toolbar>(R.id.toolbar_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = ""

        val loginItem = findViewById<TextView>(R.id.option_login)

        // Mettre à jour l'UI selon l'état de connexion
        updateLoginUI(loginItem)
        // setOnClickListener makes a view clickable again, so the disabling done here, before the
        // listeners below are attached, is undone; the call in onResume, which runs after
        // onCreate, is the one that stays in effect.
        updateProtectedOptionsUI()

        // Replaces the label from updateLoginUI with one that has no display name; onResume
        // follows onCreate and calls updateLoginUI again, so the version with the name is what
        // appears.
        if (sessionManager.isLoggedIn()) {
            loginItem.text = "Déconnexion"
        } else {
            loginItem.text = "Connexion"
        }

        findViewById<TextView>(R.id.option_actualites).setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            finish()
        }

        findViewById<TextView>(R.id.option_partenaires).setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, PartnersActivity::class.java)
            startActivity(intent)
        }

// Option : Carte de Membre
        findViewById<TextView>(R.id.option_carte_adherent).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

            val memberId = sessionManager.getMemberId()

            // Needs both the login flag and a stored member id; because logout keeps the id, the
            // flag is what turns signed-out users away here.
            if (sessionManager.isLoggedIn() && memberId != null) {

                // Any exception from starting MemberCardActivity becomes a toast and a log line
                // instead of a crash.
                try {
                    startActivity(Intent(this, MemberCardActivity::class.java))
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        "Impossible d'ouvrir le navigateur pour afficher la carte de membre.",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.e(
                        "SettingsActivity",
                        "Erreur d'ouverture du navigateur : ${e.message}"
                    )
                }

            } else {
                // Cas non connecté : On demande la connexion
                Toast.makeText(this, "Connectez-vous pour accéder à la carte de membre.", Toast.LENGTH_LONG).show()
                // Started with plain startActivity, not the launcher, so a successful login begun
                // here does not trigger the RESULT_OK redirect to MainActivity.
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

// Option : Site Internet (Lien externe)
        findViewById<TextView>(R.id.option_acces_site).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

            // Utiliser un Intent ACTION_VIEW pour ouvrir le navigateur par défaut
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://association-site.example"))
            // If no installed app can handle the link, the exception is caught and reported with a
            // toast.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Erreur d'ouverture du site.", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<TextView>(R.id.option_parametres).setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, SettingsAppActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.option_about).setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.option_bug).setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, BugReportActivity::class.java)
            startActivity(intent)
        }

        loginItem.setOnClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (sessionManager.isLoggedIn()) {
                // The unsubscribe runs asynchronously; logout and navigation below go ahead
                // without waiting for it, and only a successful result is logged.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("actualites")
                    .addOnCompleteListener { task: Task<Void> ->
                        if (task.isSuccessful) {
                            Log.d("FCM_LOG", "Désabonnéement réussie de 'actualites'")
                        }
                    }

                sessionManager.logout()
                updateLoginUI(loginItem)
                Toast.makeText(this, "Déconnecté(e).", Toast.LENGTH_SHORT).show()

                val intent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                loginActivityLauncher.launch(intent)
            }
        }
    }

    /**
     * Reads the session on every call, so once onResume calls it, the label reflects a login or
     * logout made in another screen.
     */
    private fun updateLoginUI(loginItem: TextView) {
        if (sessionManager.isLoggedIn()) {
            val userDisplay = sessionManager.getUserDisplay()
            loginItem.text = "Déconnexion ($userDisplay)"
        } else {
            loginItem.text = "Connexion"
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks the lateinit field first, because reading it before assignment throws
        // UninitializedPropertyAccessException.
        if (this::sessionManager.isInitialized) {
            updateLoginUI(findViewById(R.id.option_login))
            updateProtectedOptionsUI()

        }
    }


    // Gérer le bouton retour de la barre d'outils
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun updateProtectedOptionsUI() {
        val isLoggedIn = sessionManager.isLoggedIn()

        val protectedOptions = listOf<TextView>(
            findViewById(R.id.option_carte_adherent),
            findViewById(R.id.option_partenaires),
            findViewById(R.id.option_actualites),
            findViewById(R.id.option_acces_site),
            findViewById(R.id.option_parametres)
        )

        // Définir les couleurs : couleur normale si connecté, gris si non connecté
        val enabledColor = ContextCompat.getColor(this, R.color.Amicale)
        val disabledColor =
            ContextCompat.getColor(this, android.R.color.darker_gray) // Une couleur grisée standard

        // Bold in the association colour when signed in, grey italic otherwise; passing a null
        // family with a style replaces the previous typeface, so the two styles never stack.
        protectedOptions.forEach { option ->
            if (isLoggedIn) {
                // Connecté : Réactiver le clic et la couleur par défaut
                option.isClickable = true
                option.setTextColor(enabledColor)
                // Mettre en gras
                option.setTypeface(null, Typeface.BOLD)
            } else {
                // Non connecté : Désactiver le clic et griser
                option.isClickable = false
                option.setTextColor(disabledColor)
                option.setTypeface(null, Typeface.ITALIC) // Mettre en italique
            }
        }
    }
}
