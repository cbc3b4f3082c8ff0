/*
 * Runs the sign-in screen that MainActivity opens through its result launcher. The entered
 * identifier and password go to the login API inside a lifecycle coroutine. On a response with
 * connecte == 1, the code saves the session, subscribes to the "actualites" push topic, turns the
 * notification preference on, asks for the notification permission, then returns RESULT_OK and
 * finishes. On any other outcome the screen stays open and the button works again. Leaving through
 * the toolbar arrow returns no result, and MainActivity then closes the app.
 */
package com.privanex.amicalepolicevalence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var loginEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(applicationContext)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // An empty title keeps the toolbar from showing the label it would otherwise display.
        supportActionBar?.title = ""

        // --- GESTION DES INSETS ---
        // On récupère le conteneur racine
        val root = findViewById<LinearLayout>(R.id.main_container)

        // The status bar height becomes the toolbar's top margin, while the root takes only the
        // side and bottom insets as padding. The root's top padding stays 0 so the status bar
        // space is not added twice.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 1. On s'occupe de la Toolbar (Status Bar)
            // On modifie les LayoutParams pour pousser le bloc entier vers le bas
            val params = toolbar.layoutParams as LinearLayout.LayoutParams
            params.topMargin = systemBars.top
            toolbar.layoutParams = params

            // 2. On s'occupe du bas (Navigation Bar / Clavier)
            // On définit le padding du Root pour que les marges latérales et le bas soient gérés
            v.setPadding(
                systemBars.left,
                0, // On laisse la toolbar gérer le top
                systemBars.right,
                systemBars.bottom
            )

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }


        loginEditText = findViewById(R.id.edit_text_login)
        passwordEditText = findViewById(R.id.edit_text_password)
        loginButton = findViewById(R.id.button_login)
        progressBar = findViewById(R.id.login_progress_bar)
        val forgotPasswordLink = findViewById<TextView>(R.id.link_forgot_password)

        loginButton.setOnClickListener {
            performLogin()
        }

        forgotPasswordLink.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // --- GESTION DE LA TOUCHE ENTRÉE SUR LE MOT DE PASSE ---
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {

                performLogin()
                true // Indique que l'action a été traitée
            } else {
                false
            }
        }
        // --- AUTOFOCUS ET CLAVIER ---
        loginEditText.post {
            loginEditText.requestFocus()

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(loginEditText, InputMethodManager.SHOW_IMPLICIT)
        }

    }

    // Indispensable pour que la flèche "Retour" de la Toolbar fonctionne
    override fun onSupportNavigateUp(): Boolean {
        // Finishing without setResult leaves the result as cancelled, and MainActivity's launcher
        // answers that by finishing itself.
        finish()
        return true
    }

    private fun performLogin() {
        val login = loginEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()

        // The check runs after trimming, so input made only of spaces counts as empty and no
        // request is sent.
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Veuillez entrer l'identifiant et le mot de passe", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until the request ends, so repeated taps cannot start parallel
        // logins. Every failure path below re-enables it.
        progressBar.visibility = View.VISIBLE
        loginButton.isEnabled = false

        // lifecycleScope cancels the request if the activity is destroyed before the response
        // arrives.
        lifecycleScope.launch {
            try {
                // Appel à l'API
                val response = RetrofitClient.apiService.login(login, password).firstOrNull()

                // Only connecte == 1 counts as success. A value of 0, or any other number, shows
                // the wrong-credentials message.
                if (response != null && response.connecte == 1) {
                    // SUCCÈS : On sauvegarde toutes les données reçues du serveur
                    sessionManager.saveLoginState(
                        response.userDisplay!!,
                        response.userId,
                        response.userMail // On récupère bien l'email ici
                    )

                    // The topic subscription completes asynchronously and its outcome is only
                    // logged, so login goes on whether it succeeds or not.
                    FirebaseMessaging.getInstance().subscribeToTopic("actualites")
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                Log.d("FCM_LOG", "Abonnement réussie à 'actualites'")
                            } else {
                                Log.w("FCM_LOG", "Echec de l'abonnement au sujet 'actualites'", task.exception)
                            }
                        }
                    // Each successful login switches the notification preference back on, even if
                    // it was turned off before.
                    SharedPreferencesManager(this@LoginActivity).setNotificationsEnabled(true)
                    checkNotificationPermission()

                    // MainActivity's launcher reacts to RESULT_OK by loading the news and
                    // refreshing the user name and menu.
                    setResult(Activity.RESULT_OK)
                    finish()

                    Toast.makeText(this@LoginActivity, "Bienvenue, ${response.userDisplay} !", Toast.LENGTH_LONG).show()
                } else {
                    // ÉCHEC : Identifiants incorrects
                    Toast.makeText(this@LoginActivity, "Identifiant ou mot de passe incorrect.", Toast.LENGTH_LONG).show()
                    progressBar.visibility = View.GONE
                    loginButton.isEnabled = true
                }
            } catch (e: Exception) {
                // ERREUR RÉSEAU
                Log.e("LoginActivity", "Erreur réseau: ${e.message}")
                // Any exception, network or parsing, ends here, and the progress bar and button go
                // back to their idle state.
                Toast.makeText(this@LoginActivity, "Erreur de connexion au serveur.", Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
                loginButton.isEnabled = true
            }
        }
    }

    private fun checkNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU). On older
        // versions nothing is requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On vérifie si la permission est déjà accordée
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {

                // On demande officiellement la permission
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    101 // Code arbitraire pour le suivi
                )
            }
        }
    }
}
