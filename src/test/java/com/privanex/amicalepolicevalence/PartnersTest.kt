/*
 * Checks the partners screens against the test server's three partners: the list with its logos,
 * refresh and menu, the search box, and the partner detail with its website button. openPartners()
 * reaches the list through SettingsActivity's line, as a user would. detailOf() opens a row's
 * detail from the intent that the row click started. Each step waits on the adapter's current list
 * or on a drawable, because loading finishes later.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartnersTest {

    private fun titles(partners: PartnersActivity) =
        (partners.findViewById<RecyclerView>(R.id.recycler_partners).adapter as PartnerAdapter).currentList.map { it.title }

    private fun openPartners(): PartnersActivity {
        logInDemo()
        val settings = launch(SettingsActivity::class.java).get()
        settings.findViewById<View>(R.id.option_partenaires).performClick()
        val partners = launch(PartnersActivity::class.java, shadowOf(settings).nextStartedActivity).get()
        // The list counts as ready once the adapter holds rows.
        waitFor("partners") { titles(partners).isNotEmpty() }
        return partners
    }

    private fun detailOf(partners: PartnersActivity, position: Int): PartnerDetailActivity {
        val list = partners.findViewById<RecyclerView>(R.id.recycler_partners)
        // The row may not be laid out yet, so its holder is awaited before the click.
        waitFor("rows") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return launch(PartnerDetailActivity::class.java, shadowOf(partners).nextStartedActivity).get()
    }

    /**
     * This returns the link's Uri only when the click started an ACTION_VIEW intent, and null
     * otherwise.
     */
    private fun websiteOpened(detail: PartnerDetailActivity): Uri? {
        detail.findViewById<View>(R.id.btn_visit_website_small).performClick()
        return shadowOf(detail).nextStartedActivity.takeIf { it.action == Intent.ACTION_VIEW }?.data
    }

    @Test
    fun partnersListShowsLogosRefreshesAndOpensSettings() {
        val partners = openPartners()
        assertEquals(listOf("Garage du Rhône", "Voyages Soleil", "Boulangerie Centrale"), titles(partners))
        val logo = partners.findViewById<RecyclerView>(R.id.recycler_partners).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<ImageView>(R.id.partner_logo)
        // A logo counts as loaded once its drawable is no longer the placeholder resource.
        waitFor("logo") { logo.drawable != null && shadowOf(logo.drawable).createdFromResId != R.drawable.ic_partner_placeholder }

        val swipe = partners.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_partners)
        pullToRefresh(swipe)
        waitFor("refresh") { !swipe.isRefreshing }
        // A refresh reloads the same three partners rather than adding to the list.
        assertEquals(3, titles(partners).size)

        shadowOf(partners).clickMenuItem(R.id.action_open_settings)
        // The toolbar's settings item opens SettingsActivity from the partners screen.
        assertEquals(SettingsActivity::class.java.name, shadowOf(partners).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchIgnoresCaseAndSpacesAndMatchesContent() {
        val partners = openPartners()
        val search = partners.findViewById<EditText>(R.id.search_box_partners)
        val noResults = partners.findViewById<View>(R.id.no_results_partners)
        fun shows(query: String, expected: List<String>) {
            search.setText(query)
            waitFor(query) { titles(partners) == expected }
        }
        // Surrounding spaces are trimmed and case is ignored.
        shows("  GARAGE ", listOf("Garage du Rhône"))
        // This word matches a partner by its content, not its title.
        shows("viennoiserie", listOf("Boulangerie Centrale"))
        // A query with no match shows the no-results view.
        shows("piscine", emptyList())
        assertEquals(View.VISIBLE, noResults.visibility)

        // Clearing restores all three partners and hides both the no-results view and the clear
        // button.
        partners.findViewById<View>(R.id.btn_clear_search_partners).performClick()
        waitFor("all") { titles(partners).size == 3 }
        assertEquals(View.GONE, noResults.visibility)
        assertEquals(View.GONE, partners.findViewById<View>(R.id.btn_clear_search_partners).visibility)
    }

    @Test
    fun partnerDetailShowsTheServerDataAndOpensItsSite() {
        val detail = detailOf(openPartners(), 0)
        assertEquals("Garage du Rhône", text(detail, R.id.detail_partner_title))
        // The view count comes from the server's answer.
        assertEquals("👁 42 vues", text(detail, R.id.detail_partner_views))
        assertEquals("Remise de 10 % sur l'entretien.", text(detail, R.id.detail_partner_content).trim())
        val logo = detail.findViewById<ImageView>(R.id.detail_partner_logo)
        waitFor("logo") { logo.drawable != null && shadowOf(logo.drawable).createdFromResId != R.drawable.ic_partner_placeholder }
        // A site that already has a scheme is opened unchanged.
        assertEquals(Uri.parse("https://garage.example"), websiteOpened(detail))
    }

    @Test
    fun websiteGetsHttpWhenMissingAndNoButtonWithoutSite() {
        val partners = openPartners()
        assertEquals(Uri.parse("http://www.voyages.example"), websiteOpened(detailOf(partners, 1)))
        val noSite = detailOf(partners, 2)
        assertEquals(View.GONE, noSite.findViewById<View>(R.id.btn_visit_website_small).visibility)
        // A partner without a website still gets a logo drawable.
        assertNotEquals(null, noSite.findViewById<ImageView>(R.id.detail_partner_logo).drawable)
    }
}
