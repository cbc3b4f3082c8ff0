/*
 * Checks DetailActivity against the test server. It covers opening an article from the news list,
 * how HTML content is cleaned or reported as undecodable, the previous and next buttons at the
 * ends of a list, a launch without an id, and a NewsItem round trip through a Parcel. Articles are
 * opened either from the intent MainActivity started or from one built by article(). open() waits
 * until the info line is filled, which marks a loaded article.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.os.Parcel
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {

    private fun open(intent: Intent): DetailActivity {
        val detail = launch(DetailActivity::class.java, intent).get()
        waitFor("article") { text(detail, R.id.detail_info).isNotEmpty() }
        return detail
    }

    /**
     * position defaults to -1, and an empty vararg sends a null NEWS_LIST, which describes an
     * article opened without a list.
     */
    private fun article(id: Int, vararg list: NewsItem, position: Int = -1) = open(
        Intent(context, DetailActivity::class.java).putExtra("NEWS_ID", id).putExtra("NEWS_POSITION", position)
            .putParcelableArrayListExtra("NEWS_LIST", if (list.isEmpty()) null else ArrayList(list.toList()))
    )

    /**
     * List entries carry a placeholder title, while the screen shows the server's title for the
     * id, and the assertions below rely on that.
     */
    private fun item(id: Int) = NewsItem(id, "Article $id", null, "", 1, 1)

    @Test
    fun tappedArticleShowsInfoContentImagesAndMovesWithinTheList() {
        logInDemo()
        val main = launch(MainActivity::class.java).get()
        val list = main.findViewById<RecyclerView>(R.id.news_recycler_view)
        waitFor("news") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = open(shadowOf(main).nextStartedActivity)

        assertEquals("Arbre de Noël", text(detail, R.id.tv_detail_news_status))
        assertTrue(text(detail, R.id.detail_info).matches(Regex("Publié le 2026-12-01 \\| Vues : \\d+")))
        assertTrue(text(detail, R.id.detail_content).startsWith("Spectacle le 16 décembre à 15 h."))
        // Exactly one inline image is expected. Its UrlDrawable is filled in the background, so
        // actualDrawable is polled.
        val image = (detail.findViewById<TextView>(R.id.detail_content).text as Spanned)
            .getSpans(0, Int.MAX_VALUE, ImageSpan::class.java).single().drawable as CustomImageGetter.UrlDrawable
        waitFor("inline image") { image.actualDrawable != null }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.detail_thumbnail).visibility)

        val prev = detail.findViewById<View>(R.id.btn_detail_prev_news)
        // The tapped article is the first row, so there is nothing before it.
        assertFalse(prev.isEnabled)
        detail.findViewById<View>(R.id.btn_detail_next_news).performClick()
        waitFor("next article") { text(detail, R.id.tv_detail_news_status) == "Nouveaux partenaires" }
        assertTrue(prev.isEnabled)
    }

    @Test
    fun contentLosesScriptStyleAndRootTagsAndBadBase64ShowsTheDecodeError() {
        val meeting = article(2)
        assertEquals("Rendez-vous le 20 février à 18 h.", text(meeting, R.id.detail_content).trim())
        val ski = article(3)
        assertFalse(text(ski, R.id.detail_content).contains("alert"))
        assertTrue(text(ski, R.id.detail_content).startsWith("Inscriptions ouvertes."))

        val damaged = article(9)
        assertEquals(context.getString(R.string.detail_error_decode), text(damaged, R.id.detail_content))
        // Without a list, there is no previous/next.
        assertEquals(View.GONE, damaged.findViewById<View>(R.id.btn_detail_next_news).visibility)
    }

    @Test
    fun previousAndNextStopAtTheEndsOfTheList() {
        // NEWS_ID 12 is loaded while position 1, the last entry (item 11), drives the buttons.
        // Next is therefore disabled, and clicking it changes nothing.
        val detail = article(12, item(12), item(11), position = 1)
        val next = detail.findViewById<View>(R.id.btn_detail_next_news)
        assertFalse(next.isEnabled)
        next.performClick()
        assertEquals("Arbre de Noël", text(detail, R.id.tv_detail_news_status))

        detail.findViewById<View>(R.id.btn_detail_prev_news).performClick()
        // Position 0 holds item 12, the article already shown, so the title alone cannot prove the
        // move. The disabled previous button does.
        waitFor("previous") { text(detail, R.id.tv_detail_news_status) == "Arbre de Noël" && !detail.findViewById<View>(R.id.btn_detail_prev_news).isEnabled }
    }

    @Test
    fun noIdClosesWithTheErrorToast() {
        val detail = launch(DetailActivity::class.java).get()
        assertTrue(detail.isFinishing)
        assertEquals("Erreur : News introuvable.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newsItemTravelsThroughAParcelWithNullAndSetFields() {
        for (news in listOf(NewsItem(null, "Titre", null, "img.png", null, null), NewsItem(7, "Titre", "Détail", "img.png", 2, 3))) {
            val parcel = Parcel.obtain()
            news.writeToParcel(parcel, 0)
            // This rewinds to the start so that createFromParcel reads what was just written.
            parcel.setDataPosition(0)
            assertEquals(news, NewsItem.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
