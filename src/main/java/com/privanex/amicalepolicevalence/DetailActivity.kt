package com.privanex.amicalepolicevalence

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class DetailActivity : AppCompatActivity() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var infoTextView: TextView
    private lateinit var contentView: TextView
    private lateinit var thumbnailView: ImageView

    private lateinit var prevNewsButton: ImageButton
    private lateinit var nextNewsButton: ImageButton
    private lateinit var newsStatusTextView: TextView

    private var newsList: ArrayList<NewsItem>? = null // Liste des news
    private var currentNewsPosition: Int = -1
    private var currentNewsId: Int = -1 // L'ID de la news actuellement affichée

    /**
     * Image loads started by CustomImageGetter run in this scope rather than lifecycleScope, so
     * onDestroy cancels them explicitly. SupervisorJob keeps one failed image from cancelling the
     * others.
     */
    private val imageLoadingScope = CoroutineScope(SupervisorJob())
    companion object {
        private val PLACEHOLDER_DRAWABLE = R.drawable.ic_launcher_background

        // Regex pour le nettoyage du HTML
        private const val SCRIPT_PATTERN = "(?i)<script\\b[^>]*>[\\s\\S]*?</script>"
        private const val STYLE_PATTERN = "(?i)<style\\b[^>]*>[\\s\\S]*?</style>"
        // Only the html, head and body tags themselves are removed; whatever they wrap is kept.
        private const val ROOT_TAGS_PATTERN = "(?i)<(html|head|body)[^>]*>|</(html|head|body)>"
        private val SCRIPT_REGEX = Regex(SCRIPT_PATTERN)
        private val STYLE_REGEX = Regex(STYLE_PATTERN)
        private val ROOT_TAGS_REGEX = Regex(ROOT_TAGS_PATTERN)
    }

    /**
     * Initialise la hiérarchie des vues, le SwipeRefreshLayout, la barre d'outils,
     * et gère les marges d'encadrement (Window Insets).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_detail)

        // Initialisation des vues de base
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_detail)
        loadingProgressBar = findViewById(R.id.detail_loading_progress)
        swipeRefreshLayout.setColorSchemeResources(R.color.Amicale)

        // Gestion des marges avec Insets (Statut bar, Barre de navigation)
        val mainContainer = findViewById<LinearLayout>(R.id.detail_main_container)
        // The margin and padding are assigned, not added, so repeated inset dispatches do not
        // stack them.
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Configuration de la Toolbar
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(false)
                setDisplayShowTitleEnabled(false)
            }

            // Applique la marge supérieure à la Toolbar (pour la barre d'état)
            val toolbarLayoutParams = toolbar.layoutParams as LinearLayout.LayoutParams
            toolbarLayoutParams.topMargin = systemBars.top
            toolbar.layoutParams = toolbarLayoutParams

            // Applique un padding inférieur (pour la barre de navigation)
            mainContainer.setPadding(0, 0, 0, systemBars.bottom)

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Liaison des Vues
        infoTextView = findViewById(R.id.detail_info)
        contentView = findViewById(R.id.detail_content)
        thumbnailView = findViewById(R.id.detail_thumbnail)
        prevNewsButton = findViewById(R.id.btn_detail_prev_news)
        nextNewsButton = findViewById(R.id.btn_detail_next_news)
        newsStatusTextView = findViewById(R.id.tv_detail_news_status)

        // -1 marks a missing extra; with no ID the activity shows an error and closes.
        currentNewsId = intent.getIntExtra("NEWS_ID", -1)
        currentNewsPosition = intent.getIntExtra("NEWS_POSITION", -1)

        // API 33 added the typed overload; older versions need the deprecated untyped call.
        newsList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("NEWS_LIST", NewsItem::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra("NEWS_LIST")
        }

        if (currentNewsId != -1) {
            loadNewsDetail(currentNewsId)
        } else {
            Toast.makeText(this, "Erreur : News introuvable.", Toast.LENGTH_LONG).show()
            finish()
        }

        swipeRefreshLayout.setOnRefreshListener {
            // A refresh reloads the current article; with no valid ID it only stops the spinner.
            if (currentNewsId != -1) {
                loadNewsDetail(currentNewsId)
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
        }

        prevNewsButton.setOnClickListener {
            navigateToNews(currentNewsPosition - 1) // RECULER
        }

        nextNewsButton.setOnClickListener {
            navigateToNews(currentNewsPosition + 1) // AVANCER
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        imageLoadingScope.cancel()
    }

    /**
     * Lance le chargement asynchrone de l'ID d'actualité et gère les états UI (mode chargement/erreur).
     */
    private fun loadNewsDetail(newsId: Int) {
        // lifecycleScope cancels the request if the activity is destroyed. The finally block hides
        // both loading indicators whether the call succeeds or throws.
        lifecycleScope.launch {
            try {
                loadingProgressBar.visibility = View.VISIBLE
                val newsItem = RetrofitClient.apiService.getNewsDetail(newsId)

                // An answer for an article left since (quick previous/next taps) is dropped.
                if (newsId == currentNewsId) bindViews(newsItem)

            } catch (e: Exception) {
                Log.e("DetailActivity", "Erreur réseau: ${e.message}")
                Toast.makeText(this@DetailActivity, "Erreur de chargement.", Toast.LENGTH_LONG).show()
                swipeRefreshLayout.isRefreshing = false
                loadingProgressBar.visibility = View.GONE
            } finally {
                swipeRefreshLayout.isRefreshing = false
                loadingProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Affiche les données de la news, gère les animations d'affichage et la navigation.
     */
    private fun bindViews(newsItem: NewsDetail) {

        // Masque le contenu pour l'animation d'apparition
        contentView.alpha = 0f
        thumbnailView.alpha = 0f
        infoTextView.alpha = 0f

        // Affichage des titres et méta-informations
        newsStatusTextView.text = newsItem.title ?: "Détail de l'article"
        // The views suffix is added only when a count is present, e.g. 12 gives " | Vues : 12";
        // otherwise it is empty.
        val viewsText = newsItem.viewsNumber?.let { " | Vues : $it" } ?: ""
        infoTextView.text = getString(R.string.detail_news_info_format, newsItem.creationDate, viewsText)

        // Décodage et affichage du contenu (HTML)
        var htmlString = newsItem.contentBase64 ?: ""
        val PREFIX = "data:text/html;base64,"

        if (htmlString.isNotEmpty()) {
            try {
                // The data URL prefix is matched case-insensitively and stripped, leaving only the
                // Base64 payload.
                if (htmlString.startsWith(PREFIX, ignoreCase = true)) {
                    htmlString = htmlString.substring(PREFIX.length)
                }

                // Input that is not valid Base64 throws here, and the catch below shows the decode
                // error text instead.
                val htmlBytes = Base64.decode(htmlString, Base64.DEFAULT)
                val htmlContent = String(htmlBytes, Charsets.UTF_8)

                // Nettoyage des balises inutiles (SCRIPT, STYLE, HTML, HEAD, BODY)
                val cleanContent = htmlContent.replace(SCRIPT_REGEX, "")
                    .replace(STYLE_REGEX, "")
                    .replace(ROOT_TAGS_REGEX, "")

                // Utilisation de CustomImageGetter et des modes COMPACT
                val imageGetter = CustomImageGetter(this, contentView, imageLoadingScope)
                val spannedContent: Spanned = Html.fromHtml(cleanContent, Html.FROM_HTML_MODE_COMPACT, imageGetter, null)

                contentView.text = spannedContent
                // Without this movement method, links in the rendered HTML do not respond to taps.
                contentView.movementMethod = LinkMovementMethod.getInstance()

            } catch (e: Exception) {
                contentView.text = getString(R.string.detail_error_decode)
            }
        } else {
            contentView.text = ""
        }

        // Chargement de l'image miniature via Coil
        val imageUrl = newsItem.thumbnailUrl ?: ""

        val request = ImageRequest.Builder(thumbnailView.context)
            .data(imageUrl)
            .target(thumbnailView)
            .crossfade(true)
            .placeholder(PLACEHOLDER_DRAWABLE)
            .error(PLACEHOLDER_DRAWABLE)
            .build()

        Coil.imageLoader(thumbnailView.context).enqueue(request)

        // Gère la visibilité de la miniature si elle est vide
        thumbnailView.visibility = if (imageUrl.isNotEmpty()) View.VISIBLE else View.GONE

        // Déclenche les animations d'apparition après que les données soient liées
        contentView.animate().alpha(1f).setDuration(400).start()
        infoTextView.animate().alpha(1f).setDuration(400).start()
        // A hidden thumbnail is left at alpha 0.
        if (imageUrl.isNotEmpty()) {
            thumbnailView.animate().alpha(1f).setDuration(400).start()
        }

        updatePaginationUI()

        swipeRefreshLayout.isRefreshing = false
        loadingProgressBar.visibility = View.GONE
        swipeRefreshLayout.vibrateLoading(true)
    }

    /**
     * Met à jour la visibilité et l'état (activé/désactivé) des boutons de navigation.
     */
    private fun updatePaginationUI() {
        val list = newsList

        // Pagination needs both the list and a starting position; if either is missing, both
        // buttons are hidden.
        if (list == null || currentNewsPosition == -1) {
            prevNewsButton.visibility = View.GONE
            nextNewsButton.visibility = View.GONE
            return
        }

        prevNewsButton.visibility = View.VISIBLE
        nextNewsButton.visibility = View.VISIBLE

        // With 5 items, position 0 disables Previous and position 4 disables Next.
        prevNewsButton.isEnabled = currentNewsPosition > 0
        nextNewsButton.isEnabled = currentNewsPosition < list.size - 1

        prevNewsButton.alpha = if (prevNewsButton.isEnabled) 1.0f else 0.2f
        nextNewsButton.alpha = if (nextNewsButton.isEnabled) 1.0f else 0.2f
    }

    /**
     * Fonction de navigation utilisée par les boutons Précédent/Suivant.
     * Elle met à jour l'ID et la position pour charger la news cible.
     */
    private fun navigateToNews(newPosition: Int) {
        val list = newsList ?: return

        // Out-of-range positions from the buttons are ignored, so the first and last items act as
        // hard stops.
        if (newPosition >= 0 && newPosition < list.size) {
            // A null id becomes -1. The position still moves, but nothing is loaded.
            val newId = list[newPosition].id ?: -1

            currentNewsId = newId
            currentNewsPosition = newPosition

            if (currentNewsId != -1) {
                // Réinitialise la vue du scroll en haut
                findViewById<ScrollView>(R.id.detail_scroll_view)?.scrollTo(0, 0)

                // Charge les données de la nouvelle news
                loadNewsDetail(currentNewsId)
            }
        }
    }
}
