/*
 * Robolectric tests drive the start, login and password recovery screens against TestServer, the
 * local HTTP server that TestSupport's launch starts first. MainActivity is launched logged out
 * and must start LoginActivity for a result. Each test then builds the started activity from its
 * recorded intent, fills fields, clicks, and polls with waitFor until the answer from the IO
 * thread has been handled. Results are handed back to MainActivity with receiveResult. Checks read
 * the state the app leaves behind: preferences, SessionManager, the FirebaseMessaging singleton's
 * topics, the server's access log and the latest toast.
 */
package com.privanex.amicalepolicevalence

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {

    /**
     * Returns MainActivity with the intent it used for LoginActivity, so a test can either build
     * LoginActivity from that intent or answer it with a result; the assertion fails the test if
     * the first activity started for a result is anything else.
     */
    private fun startLoggedOut(): Pair<MainActivity, android.content.Intent> {
        val main = launch(MainActivity::class.java).get()
        val login = shadowOf(main).nextStartedActivityForResult
        // The !! throws if the intent has no explicit component.
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        return main to login.intent
    }

    /**
     * Only sets the text; submitting is left to the caller, by a click or an editor action.
     */
    private fun type(activity: Activity, login: String, password: String) {
        activity.findViewById<EditText>(R.id.edit_text_login).setText(login)
        activity.findViewById<EditText>(R.id.edit_text_password).setText(password)
    }

    @Test
    fun startFollowsForcedLightThemeOpensLoginAndClosesWhenLoginIsLeft() {
        // Written before the launch so the preference is already stored when MainActivity starts.
        SharedPreferencesManager(context).setForceLightTheme(true)
        val (main, loginIntent) = startLoggedOut()
        // The default night mode is static AppCompatDelegate state, so it holds for the whole
        // process and not only for this activity.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        // A cancelled result with no data plays the user leaving the login screen without logging
        // in.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun loginSavesTheSessionSubscribesAndLoadsTheNews() {
        // Set to false first, so the true read later shows that logging in turned notifications
        // on.
        SharedPreferencesManager(context).setNotificationsEnabled(false)
        val (main, loginIntent) = startLoggedOut()
        // Built from the recorded intent, so LoginActivity gets whatever MainActivity put in it;
        // setup runs it through create, start and resume.
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        type(login, "demo", "demo1234")
        login.findViewById<Button>(R.id.button_login).performClick()
        // The login call answers off the main thread, so the looper is idled until the activity
        // finishes.
        waitFor("login") { login.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The access log records the method and full URL with its query string, so a password sent
        // in the query would appear there; a POST body is not logged.
        assertFalse("password in a logged URL", TestServer.server.accessLog.any { "demo1234" in it })
        val session = SessionManager(context)
        assertTrue(session.isLoggedIn())
        assertEquals("Jean Dupont", session.getUserDisplay())
        assertEquals("1024", session.getMemberId())
        assertEquals("jean.dupont@example.org", session.getMemberMail())
        // The topics come from the stub's single shared instance, which keeps every subscription
        // made in this sandbox.
        assertTrue("actualites" in FirebaseMessaging.getInstance().topics)
        assertTrue(SharedPreferencesManager(context).getNotificationsEnabled())
        assertEquals("Bienvenue, Jean Dupont !", ShadowToast.getTextOfLatestToast())

        // Feeding RESULT_OK back to MainActivity only once login has finished; the wait treats a
        // missing adapter as zero items.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null)
        val list = main.findViewById<RecyclerView>(R.id.news_recycler_view)
        waitFor("news") { (list.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun loginFormRefusesEmptyFieldsAndAWrongPairEvenWithEnter() {
        val login = launch(LoginActivity::class.java).get()
        val button = login.findViewById<Button>(R.id.button_login)
        // A password of spaces must count as empty: the toast is read without waiting, and the
        // button and spinner must be left as they were.
        type(login, "demo", "   ")
        button.performClick()
        assertEquals("Veuillez entrer l'identifiant et le mot de passe", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_progress_bar).visibility)

        type(login, "demo", "mauvais")
        // Sending IME_ACTION_DONE to the password field must submit the form just as the button
        // does.
        login.findViewById<EditText>(R.id.edit_text_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // A local answer can come back before the call suspends, so the disabled button is not awaited.
        waitFor("answer") { ShadowToast.getTextOfLatestToast() == "Identifiant ou mot de passe incorrect." }
        // After the refusal the button is enabled again, the screen stays open and no session is
        // saved.
        assertTrue(button.isEnabled)
        assertFalse(login.isFinishing)
        assertFalse(SessionManager(context).isLoggedIn())
    }

    @Test
    fun forgotPasswordSendsTheServerMessageAndClosesOnSuccess() {
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<View>(R.id.link_forgot_password).performClick()
        // The link uses a plain start, not one for a result, so the intent is read from
        // nextStartedActivity.
        val intent = shadowOf(login).nextStartedActivity
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        forgot.findViewById<EditText>(R.id.edit_text_email_recovery).setText("jean.dupont@example.org")
        forgot.findViewById<Button>(R.id.button_send_recovery).performClick()
        waitFor("recovery") { forgot.isFinishing }
        // The expected toast is the text the server's lostPassword answer builds around the
        // member's mail.
        assertEquals("Un e-mail de récupération a été envoyé à jean.dupont@example.org.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordRefusesABadAddressAndStaysOpenOnAnUnknownOne() {
        val forgot = launch(ForgotPasswordActivity::class.java).get()
        val email = forgot.findViewById<EditText>(R.id.edit_text_email_recovery)
        val send = forgot.findViewById<Button>(R.id.button_send_recovery)
        email.setText("pas-une-adresse")
        send.performClick()
        // A malformed address is refused before any request is made, so the toast is already there
        // without waiting.
        assertEquals("Veuillez entrer une adresse e-mail valide.", ShadowToast.getTextOfLatestToast())
        assertTrue(send.isEnabled)

        email.setText("inconnu@example.org")
        send.performClick()
        // The button being enabled again is taken as the sign that the server's answer has been
        // handled.
        waitFor("answer") { send.isEnabled }
        assertEquals("Aucun adhérent n'utilise cette adresse e-mail.", ShadowToast.getTextOfLatestToast())
        assertFalse(forgot.isFinishing)
    }
}
