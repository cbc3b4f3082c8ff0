/*
 * Drives a scripted session and prints each screen's texts. The stub server is started and its URL
 * is stored as a system property. MainActivity then sends the user to LoginActivity for a result,
 * and the login form is filled and submitted. The login result is handed back to MainActivity, and
 * the news screen is printed once its list has rows.
 */
package com.privanex.amicalepolicevalence

import amicale.server.AmicaleServer
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as a user would, under Robolectric, against the server replacement from stubs/:
 * login with the demo account, then the news page. Prints each screen's visible texts; checks
 * nothing. Not part of the test run: `mvn -B -ntp test -Dtest=AppLauncher` (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {

    /**
     * The walk is depth-first in child order, and a hidden view drops its whole subtree. EditText
     * and Button are tested before the TextView branch because both are TextView subclasses and
     * would otherwise print as plain text.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint }}]")
        view is Button -> listOf("<${view.text}>")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun print(title: String, activity: Activity) {
        println("\n=== $title (${activity.javaClass.simpleName}) ===")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    @Test
    fun run() {
        val server = AmicaleServer().start()
        // This must happen before anything touches RetrofitClient, which reads the property only
        // once, when the object initializes.
        System.setProperty("amicale.baseUrl", server.baseUrl)
        println("Serveur de remplacement : ${server.baseUrl}")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loginRequest = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginRequest.intent).setup().get()
        print("Connexion", login)

        login.findViewById<EditText>(R.id.edit_text_login).setText("demo")
        login.findViewById<EditText>(R.id.edit_text_password).setText("demo1234")
        login.findViewById<Button>(R.id.button_login).performClick()
        idleUntil { login.isFinishing }
        // The two activities are built separately and so are not linked, which means login's
        // result code and intent have to be delivered to MainActivity by hand.
        shadowOf(main).receiveResult(loginRequest.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)

        val news = main.findViewById<RecyclerView>(R.id.news_recycler_view)
        idleUntil { news.childCount > 0 }
        print("Actualités", main)
        server.stop()
    }
}
