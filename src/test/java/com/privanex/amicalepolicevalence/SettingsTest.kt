/*
 * Checks the settings area. It covers SettingsActivity's lines when logged in and out, logout and
 * login, SettingsAppActivity's theme, page size and notification controls, AboutActivity's folding
 * sections, BugReportActivity's validation and sending, and that ResultatActivity opens. Logged-in
 * tests begin with logInDemo(), while logged-out ones only bring up the test server and launch
 * directly. Robolectric records each started activity, and the helpers below read and consume
 * those starts in order.
 */
package com.privanex.amicalepolicevalence

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun className(activity: Activity) = started(activity).component!!.className

    @Test
    fun settingsLinesOpenTheirScreens() {
        logInDemo()
        val settings = launch(SettingsActivity::class.java).get()
        // This clicks a line and hands back the same settings activity, so className() reads the
        // start that this click made.
        fun open(id: Int): Activity = settings.also { it.findViewById<View>(id).performClick() }
        assertEquals(PartnersActivity::class.java.name, className(open(R.id.option_partenaires)))
        assertEquals(MemberCardActivity::class.java.name, className(open(R.id.option_carte_adherent)))
        // The site line starts a URI intent, so its data is compared instead of a class name.
        assertEquals(Uri.parse("https://association-site.example"), started(open(R.id.option_acces_site)).data)
        assertEquals(SettingsAppActivity::class.java.name, className(open(R.id.option_parametres)))
        assertEquals(AboutActivity::class.java.name, className(open(R.id.option_about)))
        assertEquals(BugReportActivity::class.java.name, className(open(R.id.option_bug)))
        // Going back to the news clears the activities above an existing MainActivity, reuses it
        // and finishes settings.
        val news = started(open(R.id.option_actualites))
        assertEquals(MainActivity::class.java.name, news.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, news.flags)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun loggedOutTheProtectedLinesAreGreyedAndTheCardAsksToLogIn() {
        TestServer.server
        val settings = launch(SettingsActivity::class.java).get()
        val grey = context.getColor(android.R.color.darker_gray)
        // These five lines need a login, and each is shown grey, italic and not clickable.
        for (id in listOf(R.id.option_carte_adherent, R.id.option_partenaires, R.id.option_actualites, R.id.option_acces_site, R.id.option_parametres)) {
            val line = settings.findViewById<TextView>(id)
            assertFalse(line.isClickable)
            assertEquals(grey, line.currentTextColor)
            assertEquals(Typeface.ITALIC, line.typeface.style)
        }
        assertEquals("Connexion", text(settings, R.id.option_login))
        // performClick() runs the listener even though the line is not clickable, so the greyed
        // line still answers with the toast and opens the login screen.
        settings.findViewById<View>(R.id.option_carte_adherent).performClick()
        assertEquals("Connectez-vous pour accéder à la carte de membre.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, className(settings))
    }

    @Test
    fun logoutClearsOnlyTheSessionFlagAndNameUnsubscribesAndReturnsToNews() {
        logInDemo()
        // Subscribing first makes the logout's unsubscribe visible in the topic set.
        FirebaseMessaging.getInstance().subscribeToTopic("actualites")
        val settings = launch(SettingsActivity::class.java).get()
        assertEquals("Déconnexion (Jean Dupont)", text(settings, R.id.option_login))
        settings.findViewById<View>(R.id.option_login).performClick()

        // Logout clears only the login flag and the display name, while the member number and mail
        // stay stored.
        val session = SessionManager(context)
        assertFalse(session.isLoggedIn())
        assertNull(session.getUserDisplay())
        assertEquals("1024", session.getMemberId())
        assertEquals("jean.dupont@example.org", session.getMemberMail())
        assertFalse("actualites" in FirebaseMessaging.getInstance().topics)
        assertEquals("Déconnecté(e).", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, className(settings))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun loginFromSettingsReturnsToNews() {
        TestServer.server
        val settings = launch(SettingsActivity::class.java).get()
        settings.findViewById<View>(R.id.option_login).performClick()
        val login = shadowOf(settings).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // A RESULT_OK from login is faked here, after which settings opens the news and finishes.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, className(settings))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun appSettingsSaveThemePageSizeAndNotifications() {
        val app = launch(SettingsAppActivity::class.java).get()
        // Setting isChecked from code fires the listener, which saves the choice and applies light
        // mode at once.
        app.findViewById<MaterialSwitch>(R.id.switch_force_light_theme).isChecked = true
        assertTrue(SharedPreferencesManager(context).getForceLightTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        val bar = app.findViewById<SeekBar>(R.id.seekbar_news_limit)
        // The slider has ten positions, 0 to 9, and position 5 stands for a page size of 30.
        assertEquals(9, bar.max)
        // The listener is called directly with fromUser true, as a user drag would call it.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 5, true)
        assertEquals("30", text(app, R.id.text_news_limit_value))
        assertEquals(30, SharedPreferencesManager(context).getNewsLimit())

        val notifications = app.findViewById<SwitchCompat>(R.id.switch_notifications)
        // Notifications start enabled.
        assertTrue(notifications.isChecked)
        // Each tap on the row toggles the subscription. The preference changes in the background,
        // so it is awaited.
        app.findViewById<View>(R.id.layout_notifications).performClick()
        waitFor("unsubscribed") { !SharedPreferencesManager(context).getNotificationsEnabled() }
        assertEquals("Notifications désactivées.", ShadowToast.getTextOfLatestToast())
        assertFalse("actualites" in FirebaseMessaging.getInstance().topics)
        app.findViewById<View>(R.id.layout_notifications).performClick()
        waitFor("subscribed") { SharedPreferencesManager(context).getNotificationsEnabled() }
        assertTrue("actualites" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun storedPageSizePlacesTheSliderAndKeepsItsText() {
        // Stored sizes land on these slider positions: 15 at 2, 22 at 3, and 50 at the end, 9. The
        // label shows the stored value, 22 included.
        for ((stored, position) in listOf(15 to 2, 22 to 3, 50 to 9)) {
            SharedPreferencesManager(context).setNewsLimit(stored)
            val app = launch(SettingsAppActivity::class.java).get()
            assertEquals(position, app.findViewById<SeekBar>(R.id.seekbar_news_limit).progress)
            assertEquals("$stored", text(app, R.id.text_news_limit_value))
        }
        // A change made from code, not by the user, is not saved.
        val app = launch(SettingsAppActivity::class.java).get()
        // fromUser is false here, so the 50 left by the loop stays stored.
        app.findViewById<SeekBar>(R.id.seekbar_news_limit).progress = 0
        assertEquals(50, SharedPreferencesManager(context).getNewsLimit())
    }

    @Test
    fun aboutSectionsOpenAndCloseWithTheirArrow() {
        val about = launch(AboutActivity::class.java).get()
        // Each title toggles its content between GONE and VISIBLE and swaps its arrow.
        for ((title, content) in listOf(R.id.title_who to R.id.content_who, R.id.title_security to R.id.content_security,
                R.id.title_how to R.id.content_how, R.id.title_changelog to R.id.content_changelog)) {
            val titleView = about.findViewById<TextView>(title)
            val contentView = about.findViewById<View>(content)
            assertEquals(View.GONE, contentView.visibility)
            titleView.performClick()
            assertEquals(View.VISIBLE, contentView.visibility)
            // Index 2 of compoundDrawables is the right-hand drawable, where the arrow sits.
            assertEquals(R.drawable.ic_expand_less, shadowOf(titleView.compoundDrawables[2]).createdFromResId)
            titleView.performClick()
            assertEquals(View.GONE, contentView.visibility)
            assertEquals(R.drawable.ic_expand_more, shadowOf(titleView.compoundDrawables[2]).createdFromResId)
        }
    }

    @Test
    fun bugReportIsPrefilledSentAndRecordedByTheServer() {
        logInDemo()
        val bug = launch(BugReportActivity::class.java).get()
        // The email field is prefilled from the session.
        assertEquals("jean.dupont@example.org", bug.findViewById<TextInputEditText>(R.id.edit_bug_email).text.toString())
        bug.findViewById<TextInputEditText>(R.id.edit_bug_description).setText("La carte ne s'affiche pas")
        bug.findViewById<View>(R.id.btn_send_bug).performClick()
        waitFor("sent") { bug.isFinishing }
        assertEquals("Signalement envoyé, merci !", ShadowToast.getTextOfLatestToast())
        // The server records each report's fields, and the last one must hold the typed text plus
        // the session's name and mail.
        assertEquals(mapOf("userDisplay" to "Jean Dupont", "email" to "jean.dupont@example.org", "reportBug" to "La carte ne s'affiche pas"),
            TestServer.server.bugReports.last())
    }

    @Test
    fun bugReportShowsEachFieldErrorAndAFailedAnswer() {
        TestServer.server
        // The empty display name stored here is the field the server refuses at the end.
        SessionManager(context).saveLoginState("", "1024", null)
        val bug = launch(BugReportActivity::class.java).get()
        val emailLayout = bug.findViewById<TextInputLayout>(R.id.edit_bug_email_layout)
        val email = bug.findViewById<TextInputEditText>(R.id.edit_bug_email)
        val description = bug.findViewById<TextInputEditText>(R.id.edit_bug_description)
        val send = bug.findViewById<View>(R.id.btn_send_bug)
        // Errors appear one field at a time: first the empty email, then the invalid email, and
        // once the email passes, the missing description.
        send.performClick()
        assertEquals("Veuillez entrer une adresse email", emailLayout.error)
        email.setText("pas-une-adresse")
        send.performClick()
        assertEquals("Veuillez entrer une adresse email valide", emailLayout.error)
        email.setText("paul@example.org")
        send.performClick()
        // A valid email clears the error it had before.
        assertNull(emailLayout.error)
        assertEquals("Veuillez décrire le bug", description.error)

        // A session without a name sends an empty userDisplay, which the server refuses.
        description.setText("Plantage")
        send.performClick()
        // The send button comes back once the answer arrives, and on failure the screen stays
        // open.
        waitFor("answer") { send.visibility == View.VISIBLE }
        assertEquals("Échec : Erreur : champ manquant (userDisplay)", ShadowToast.getTextOfLatestToast())
        assertFalse(bug.isFinishing)
    }

    @Test
    fun resultScreenOpensOnItsLayout() {
        val result = launch(ResultatActivity::class.java).get()
        val root = result.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        // The content view's root is a FrameLayout with no children.
        assertTrue(root is FrameLayout && (root as FrameLayout).childCount == 0)
    }
}
