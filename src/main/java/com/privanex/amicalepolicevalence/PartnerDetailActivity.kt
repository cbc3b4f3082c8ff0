/*
 * Shows the full details of one partner taken from the PARTNER_DATA intent extra, filling the
 * views on creation and again on each pull-to-refresh. Refresh only re-binds the same item from
 * the intent and fetches nothing, so it reloads the logo through Glide and replays the fade-in.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide

class PartnerDetailActivity : AppCompatActivity() {

    private lateinit var titleView: TextView
    private lateinit var viewsTextView: TextView
    private lateinit var contentView: TextView
    private lateinit var logoView: ImageView
    private lateinit var btnWebsiteSmall: ImageButton
    private lateinit var loadingHorizontal: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_detail)

        // API 33 and above use the type-safe getParcelableExtra overload, and older versions fall
        // back to the deprecated one. With no extra, onCreate returns before any view is looked up
        // or bound.
        val partnerItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("PARTNER_DATA", PartnerItem::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<PartnerItem>("PARTNER_DATA")
        } ?: return

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_partner_detail)
        loadingHorizontal = findViewById(R.id.detail_partner_loading_horizontal)
        logoView = findViewById(R.id.detail_partner_logo)
        titleView = findViewById(R.id.detail_partner_title)
        contentView = findViewById(R.id.detail_partner_content)
        viewsTextView = findViewById(R.id.detail_partner_views)
        btnWebsiteSmall = findViewById(R.id.btn_visit_website_small)

        // main color on the refresh indicator
        swipeRefreshLayout.setColorSchemeResources(R.color.Amicale)

        // Maintain pull-down-to-refresh
        swipeRefreshLayout.setOnRefreshListener {
            bindPartnerData(partnerItem)
        }

        bindPartnerData(partnerItem)
    }

    /**
     * Every call first makes the five views fully transparent and at the end animates them to
     * opaque over 500 ms, so each refresh replays the fade-in.
     */
    private fun bindPartnerData(partnerItem: PartnerItem) {
        // Start hidden for fade-in animation
        val viewsToAnimate = listOf(logoView, titleView, contentView, viewsTextView, btnWebsiteSmall)
        val targetAlpha = 1f
        viewsToAnimate.forEach { it.alpha = 0f }

        titleView.text = partnerItem.title
        viewsTextView.text = "👁 ${partnerItem.views_number} vues"

        // Unlike the list row, this keeps the HTML spans, and LinkMovementMethod makes embedded
        // links tappable.
        contentView.text = HtmlCompat.fromHtml(partnerItem.content, HtmlCompat.FROM_HTML_MODE_LEGACY)
        contentView.movementMethod = LinkMovementMethod.getInstance()

        val url = partnerItem.website_url
        // Check if URL exists AND isn't the word "null"
        // website button
        if (!url.isNullOrBlank() && url != "null") {
            btnWebsiteSmall.visibility = View.VISIBLE
            btnWebsiteSmall.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Ensure the link has http or https
                val finalUrl = if (!url.startsWith("http")) "http://$url" else url

                // The URL is captured when the listener is set, so a tap opens the partner bound
                // most recently.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                startActivity(intent)
            }
        } else {
            btnWebsiteSmall.visibility = View.GONE
        }

        // Load logo
        val fullLogoUrl = RetrofitClient.getSiteBaseUrl() + partnerItem.thumbnail?.removePrefix("/")
        Glide.with(this)
            .load(fullLogoUrl)
            .placeholder(R.drawable.ic_partner_placeholder)
            .error(R.drawable.ic_partner_placeholder)
            .into(logoView)

        // Animate all views
        viewsToAnimate.forEach {
            it.animate()
                .alpha(targetAlpha)
                .setDuration(500)
                .start()
        }

        // Only a refresh started by the pull gesture gets the confirm haptic and stops the
        // spinner; the first bind from onCreate skips both.
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            swipeRefreshLayout.isRefreshing = false
        }
        // The horizontal loader is hidden after every bind, whether first or refresh.
        loadingHorizontal.visibility = View.GONE
    }
}
