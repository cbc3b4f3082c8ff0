/*
 * Lets a user report a bug: the email and description are validated, then sent through
 * RetrofitClient's sendBug, and the screen closes only when the server's plain-text reply is the
 * success word. A stored session prefills the email field and supplies the display name sent with
 * the report, while guests get a fixed label instead. While the request runs, the send button is
 * hidden behind a progress bar, and both are restored after any failure or unexpected reply.
 */
package com.privanex.amicalepolicevalence

import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

class BugReportActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_report)

        sessionManager = SessionManager(this)
        val editEmail = findViewById<TextInputEditText>(R.id.edit_bug_email)
        val editDesc = findViewById<TextInputEditText>(R.id.edit_bug_description)
        val btnSend = findViewById<Button>(R.id.btn_send_bug)

        // --- PRÉ-REMPLISSAGE INTELLIGENT ---
        if (sessionManager.isLoggedIn()) {
            editEmail.setText(sessionManager.getMemberMail())
        }

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_bug)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(false)
            setDisplayShowTitleEnabled(false) // On cache le titre par défaut
        }

        // Cache l'icône automatique pour le XML
        toolbar.navigationIcon = null

        // Checks run in order and stop at the first failure, so one tap shows at most one error
        // message.
        btnSend.setOnClickListener {
            val email = editEmail.text.toString().trim()
            val description = editDesc.text.toString().trim()

            val layoutEmail = findViewById<TextInputLayout>(R.id.edit_bug_email_layout)

            // 1. Nettoyage des erreurs précédentes
            layoutEmail.error = null

            // 2. Validations
            if (email.isEmpty()) {
                layoutEmail.error = "Veuillez entrer une adresse email"
                return@setOnClickListener
            }

            if (!isValidEmail(email)) {
                layoutEmail.error = "Veuillez entrer une adresse email valide"
                return@setOnClickListener
            }

            if (description.isEmpty()) {
                editDesc.error = "Veuillez décrire le bug"
                return@setOnClickListener
            }

            // 3. Détermination du nom affiché pour l'API (userDisplay)
            val userDisplay = if (sessionManager.isLoggedIn()) {
                sessionManager.getUserDisplay() ?: "Utilisateur"
            } else {
                "Utilisateur app"
            }

            sendBugReport(userDisplay, email, description)
        }
    }

    private fun sendBugReport(user: String, email: String, desc: String) {
        val btnSend = findViewById<Button>(R.id.btn_send_bug)
        val progress = findViewById<ProgressBar>(R.id.progress_bug)

        // Hiding the button stops a second tap from sending a duplicate report while this one is
        // pending.
        btnSend.visibility = Button.GONE
        progress.visibility = ProgressBar.VISIBLE

        // lifecycleScope runs on the main thread, so the toasts and visibility changes inside need
        // no thread switch.
        lifecycleScope.launch {
            try {
                // On récupère la réponse brute
                val response = RetrofitClient.apiService.sendBug(user, email, desc)

                // On supprime les espaces et on ignore la casse
                val textResponse = response.string().trim()

                if (textResponse.equals("envoyé", ignoreCase = true)) {
                    Toast.makeText(this@BugReportActivity, "Signalement envoyé, merci !", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // Si le PHP renvoie autre chose, on affiche le message d'erreur
                    Toast.makeText(this@BugReportActivity, "Échec : $textResponse", Toast.LENGTH_SHORT).show()
                    btnSend.visibility = Button.VISIBLE
                    progress.visibility = ProgressBar.GONE
                }
            } catch (e: Exception) {
                // En cas d'erreur (absence de réseau ou serveur injoignable)
                Log.e("BugReport", "Erreur API", e)
                Toast.makeText(this@BugReportActivity, "Impossible de contacter le serveur", Toast.LENGTH_SHORT).show()
                btnSend.visibility = Button.VISIBLE
                progress.visibility = ProgressBar.GONE
            }
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
