/*
 * Screen that asks for an email address and requests a password reset through
 * RetrofitClient.apiService.lostPassword. onCreate sets up the toolbar, whose close icon finishes
 * the activity, and applies system bar insets. It also wires the send button to sendRecoveryEmail.
 * That method validates the address locally, then shows the progress bar and disables the button
 * while a lifecycleScope coroutine waits for the reply. A result of "1" shows the server message
 * and closes the screen; any other reply leaves the screen open so the user can try again.
 */
package com.privanex.amicalepolicevalence

import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var emailEditText: EditText
    private lateinit var sendButton: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // Configuration de la toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_forgot)
        setSupportActionBar(toolbar)
        // The default title and up arrow are hidden, so the toolbar's own close icon is the way
        // out.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<ImageView>(R.id.icon_close).setOnClickListener { finish() }


        // Gestion des insets systèmes pour le padding
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.forgot_password_container)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The cast requires the toolbar's parent to be a LinearLayout; the params are assigned
            // back so the new top margin takes effect.
            val lp = toolbar.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = systemBars.top
            toolbar.layoutParams = lp
            // Top padding stays 0 because the top inset is already applied as the toolbar margin,
            // which keeps it from being counted twice.
            view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }

        emailEditText = findViewById(R.id.edit_text_email_recovery)
        sendButton = findViewById(R.id.button_send_recovery)
        progressBar = findViewById(R.id.recovery_progress_bar)

        sendButton.setOnClickListener {
            sendRecoveryEmail()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun sendRecoveryEmail() {
        val email = emailEditText.text.toString().trim()

        // Blank or malformed input such as "name@" stops here, before any network call, with the
        // button still enabled.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Veuillez entrer une adresse e-mail valide.", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        // Disabling the button keeps a second tap from starting another request while one is
        // running.
        sendButton.isEnabled = false

        lifecycleScope.launch {
            try {
                // Only the first element of the returned list is read; an empty list gives null
                // and the generic message below.
                val response = RetrofitClient.apiService.lostPassword(email).firstOrNull()

                if (response != null) {
                    // The result is compared as the string "1", not as a number.
                    if (response.result == "1") {
                        Toast.makeText(this@ForgotPasswordActivity, response.message, Toast.LENGTH_LONG).show()
                        finish() // Ferme l'écran après un succès
                    } else {
                        Toast.makeText(this@ForgotPasswordActivity, response.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@ForgotPasswordActivity, "Réponse API vide ou inattendue.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("ForgotPasswordActivity", "Erreur réseau: ${e.message}")
                Toast.makeText(this@ForgotPasswordActivity, "Erreur de connexion au serveur.", Toast.LENGTH_LONG).show()
            } finally {
                progressBar.visibility = View.GONE
                sendButton.isEnabled = true
            }
        }
    }
}
