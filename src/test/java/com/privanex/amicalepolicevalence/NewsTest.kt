/*
 * Checks MainActivity's news page against the test server's twelve articles. It covers paging with
 * a stored page size, pull-to-refresh, the search box, a page size changed while the screen is
 * away, the notification extra that opens an article, and the app-version check. The page size is
 * written to preferences before MainActivity starts, so the first load uses it. click() presses a
 * paging button, waits for the loading shimmer to hide and only then reads the page line.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NewsTest {

    private fun titles(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.news_recycler_view).adapter as NewsAdapter).currentList.map { it.title }

    /** The adapter diffs on a background thread: its list is awaited. */
    private fun shows(main: MainActivity, expected: List<String>) = waitFor("titles $expected") { titles(main) == expected }

    /**
     * With a size of 5 the twelve articles make 3 pages (5 + 5 + 2), with 10 they make 2, and with
     * 20 a single page.
     */
    private fun loggedInNews(limit: Int): ActivityController<MainActivity> {
        logInDemo()
        SharedPreferencesManager(context).setNewsLimit(limit)
        val controller = launch(MainActivity::class.java)
        waitFor("news") { titles(controller.get()).isNotEmpty() }
        return controller
    }

    /**
     * The enabled flags come in the order first, previous, next, last.
     */
    private fun buttons(main: MainActivity) = listOf(R.id.btn_first_page, R.id.btn_prev_page, R.id.btn_next_page, R.id.btn_last_page)
        .map { main.findViewById<Button>(it).isEnabled }

    private fun click(main: MainActivity, id: Int, expectedPage: String) {
        main.findViewById<View>(id).performClick()
        waitFor(expectedPage) { main.findViewById<View>(R.id.shimmer_view_container).visibility == View.GONE }
        assertEquals(expectedPage, text(main, R.id.tv_page_status))
    }

    @Test
    fun newsPageShowsTheServerPageUserAndPagination() {
        val main = loggedInNews(5).get()
        shows(main, listOf("Arbre de Noël", "Nouveaux partenaires", "Cotisation 2027", "Colonie de vacances", "Fête de la musique"))
        assertEquals("Page 1 / 3", text(main, R.id.tv_page_status))
        assertEquals("Connecté : Jean Dupont", text(main, R.id.user_display))

        // The last page holds the remaining 2 of the 12 articles.
        click(main, R.id.btn_last_page, "Page 3 / 3")
        shows(main, listOf("Assemblée générale", "Vœux de la nouvelle année"))

        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // A refresh goes back to page 1 whichever page was shown.
        pullToRefresh(swipe)
        waitFor("refresh") { !swipe.isRefreshing }
        assertEquals("Page 1 / 3", text(main, R.id.tv_page_status))
        waitFor("page 1") { titles(main)[0] == "Arbre de Noël" }
    }

    @Test
    fun paginationButtonsFollowThePageAndIgnorePagesOutOfRange() {
        val main = loggedInNews(5).get()
        assertEquals(listOf(false, false, true, true), buttons(main))
        // On page 1 the previous button is ignored, and the status is read at once because no load
        // starts.
        main.findViewById<View>(R.id.btn_prev_page).performClick()
        assertEquals("Page 1 / 3", text(main, R.id.tv_page_status))

        click(main, R.id.btn_next_page, "Page 2 / 3")
        assertEquals(listOf(true, true, true, true), buttons(main))
        waitFor("page 2") { titles(main)[0] == "Repas de printemps" }

        click(main, R.id.btn_next_page, "Page 3 / 3")
        assertEquals(listOf(true, true, false, false), buttons(main))
        // Pressing next on the last page changes nothing.
        main.findViewById<View>(R.id.btn_next_page).performClick()
        assertEquals("Page 3 / 3", text(main, R.id.tv_page_status))

        click(main, R.id.btn_first_page, "Page 1 / 3")
        val single = loggedInNews(20).get()
        assertEquals("Page 1 / 1", text(single, R.id.tv_page_status))
        assertEquals(12, titles(single).size)
        // A single page disables all four buttons.
        assertEquals(listOf(false, false, false, false), buttons(single))
    }

    @Test
    fun searchFiltersTheLoadedPageOnTitleAndDetail() {
        val main = loggedInNews(20).get()
        val search = main.findViewById<EditText>(R.id.search_box)
        val clear = main.findViewById<View>(R.id.btn_clear_search)
        val noResult = main.findViewById<TextView>(R.id.no_results_text)
        fun search(query: String, expected: List<String>) {
            search.setText(query)
            shows(main, expected)
        }

        // An upper-case query with an accent still matches, so matching ignores case.
        search("NOËL", listOf("Arbre de Noël"))
        assertEquals(View.VISIBLE, clear.visibility)
        // "ouvert" is in two details; the article without detail is left out, not an error.
        search("ouvert", listOf("Cotisation 2027", "Sortie ski"))
        search("mardi", emptyList())
        assertEquals(View.VISIBLE, noResult.visibility)
        assertEquals("Aucun résultat", noResult.text.toString())

        clear.performClick()
        // Clearing the search shows all 12 loaded articles again.
        waitFor("all") { titles(main).size == 12 }
        assertEquals(View.GONE, clear.visibility)
        assertEquals(View.GONE, noResult.visibility)
    }

    @Test
    fun aChangedPageSizeReloadsTheNewsOnReturn() {
        val controller = loggedInNews(5)
        SharedPreferencesManager(context).setNewsLimit(10)
        // Pausing and resuming the same activity picks up the new size: 12 articles at 10 per page
        // give 2 pages.
        controller.pause().resume()
        waitFor("reload") { titles(controller.get()).size == 10 }
        assertEquals("Page 1 / 2", text(controller.get(), R.id.tv_page_status))
    }

    @Test
    fun notificationExtraOpensTheArticle() {
        logInDemo()
        // The notification extra carries the id as a String, and it reaches DetailActivity as the
        // Int NEWS_ID.
        val intent = Intent(context, MainActivity::class.java).putExtra("news_id", "3")
        val main = launch(MainActivity::class.java, intent).get()
        // The article is opened in the background, so the started activity is peeked at, without
        // consuming it, until it appears.
        waitFor("article") { shadowOf(main).peekNextStartedActivity()?.component?.className == DetailActivity::class.java.name }
        assertEquals(3, shadowOf(main).nextStartedActivity.getIntExtra("NEWS_ID", -1))
    }

    private fun updateSeenWith(localVersion: String): Boolean {
        // The installed version name is changed in Robolectric's package manager before each
        // launch.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = localVersion
        val prefs = context.getSharedPreferences(SessionManager.PREF_NAME, 0)
        // commit() writes synchronously, so the wait below cannot be satisfied by a flag left over
        // from the last call.
        prefs.edit().remove("update_available").commit()
        launch(MainActivity::class.java)
        waitFor("version check") { prefs.contains("update_available") }
        return SessionManager(context).isUpdateAvailable()
    }

    @Test
    fun newerServerVersionSwitchesTheSettingsIconAndShowsTheUpdateLine() {
        logInDemo()
        val main = launch(MainActivity::class.java).get()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The icon switches once the check's invalidateOptionsMenu() has run on the main thread.
        waitFor("update icon") {
            val icon = toolbar.menu.findItem(R.id.action_open_settings).icon!!
            shadowOf(icon).createdFromResId == R.drawable.ic_menu_settings_update_available
        }
        assertTrue(SessionManager(context).isUpdateAvailable())

        val settings = launch(SettingsActivity::class.java).get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.option_maj).visibility)
    }

    @Test
    fun versionCheckComparesEachPartAndReadsShortOrNonNumericLocalVersions() {
        // The server's latest version is 1.2.0.
        assertTrue(updateSeenWith("1.0.0"))
        assertFalse(updateSeenWith("1.2.0"))
        assertFalse(updateSeenWith("1.3.0"))
        assertFalse(updateSeenWith("2.0.0"))
        assertFalse(updateSeenWith("1.2"))
        // A two-part version compares like its three-part form: 1.2 counts as current and 1.1 as
        // older.
        assertTrue(updateSeenWith("1.1"))
        // The non-numeric middle part must count below 2 for an update to be reported.
        assertTrue(updateSeenWith("1.x.9"))
    }
}
