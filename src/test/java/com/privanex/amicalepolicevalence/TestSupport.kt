package com.privanex.amicalepolicevalence

import amicale.server.AmicaleServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The server replacement, started once per Robolectric sandbox before the app's RetrofitClient
 * reads its base URL. Its year is fixed, so that the demo member's card stays up to date.
 */
object TestServer {
    val server: AmicaleServer by lazy {
        AmicaleServer(currentYear = 2026).start().also { System.setProperty("amicale.baseUrl", it.baseUrl) }
    }
}

val context: android.content.Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (Robolectric's clock included) until [done] holds, letting IO threads answer. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

fun waitFor(what: String = "condition", done: () -> Boolean) = assertTrue("timed out waiting for $what", idleUntil(done = done))

/** Logs the demo member in the way LoginActivity saves a session. */
fun logInDemo() {
    TestServer.server
    SessionManager(context).saveLoginState("Jean Dupont", "1024", "jean.dupont@example.org")
}

fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
    TestServer.server
    return Robolectric.buildActivity(type, intent ?: Intent(context, type)).setup()
}

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** Pulls [swipe] down as a user does: the spinner shows and its listener runs. */
fun pullToRefresh(swipe: SwipeRefreshLayout) {
    swipe.isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
