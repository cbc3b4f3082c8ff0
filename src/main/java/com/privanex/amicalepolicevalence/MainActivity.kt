/*
 * Runs the main news screen: a paged list, a search filter applied on the device, pull-to-refresh,
 * and links to the detail, settings and member card screens. In onCreate it sets the theme, keeps
 * the splash screen up for at least SPLASH_DELAY_MS while the network is prepared, and starts a
 * version check in the background. Each onResume checks the session, and if the user is not logged
 * in it opens LoginActivity through loginActivityLauncher. A RESULT_OK from there starts the first
 * load; any other result closes the screen. loadNews fills originalNewsList and totalPages, and
 * filterNews and updatePaginationUI draw the UI from those shared fields. newsLoadingJob ensures
 * that only one load runs at a time.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.messaging.FirebaseMessaging
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    // --- PROPRIÉTÉS DE GESTION ---
    private lateinit var sessionManager: SessionManager
    /**
     * This holds the running news load. loadNews cancels it before starting a new one, and
     * checkAuthentication reads it to avoid starting a second load.
     */
    private var newsLoadingJob: Job? = null
    /**
     * This is set while LoginActivity is open so that repeated checkAuthentication calls do not
     * launch it twice. The result callback clears it.
     */
    private var isLaunchingLogin = false

    // --- RÉFÉRENCES UI ---
    private lateinit var newsAdapter: NewsAdapter
    private lateinit var newsRecyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var noResultsTextView: TextView
    private lateinit var userDisplay: TextView
    private lateinit var firstPageButton: Button
    private lateinit var prevPageButton: Button
    private lateinit var nextPageButton: Button
    private lateinit var lastPageButton: Button
    private lateinit var pageTextView: TextView
    /**
     * currentPage is 1-based. totalPages comes from the nbPages field of the first item of each
     * response, and goToPage only accepts values in 1..totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1

    // --- LOGIQUE SPLASH SCREEN ---
    private var keepSplashOnScreen = true
    /**
     * This holds the unfiltered items of the current page as the server returned them. filterNews
     * always works from this list.
     */
    private var originalNewsList: List<NewsItem> = emptyList()
    /**
     * The current search text. Its StateFlow skips repeated equal values, and the debounce in
     * setupViews turns it into filter calls.
     */
    private val searchQueryFlow = MutableStateFlow("")

    // --- LAUNCHER POUR LA CONNEXION ---
    private val loginActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isLaunchingLogin = false
        // RESULT_OK is sent by LoginActivity after a successful sign-in. Anything else, such as
        // Back or the toolbar arrow, finishes this activity too.
        if (result.resultCode == RESULT_OK) {
            // L'utilisateur s'est connecté : déclencher le spinner et charger les données
            triggerInitialLoad()

            // Mettre à jour l'interface utilisateur et le menu d'options
            updateUserDisplay()
            invalidateOptionsMenu()
        } else {
            // L'utilisateur a fermé le Login/Enregistrement -> Fermeture de l'application
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // --- GESTION DU THÈME ---
        val prefs = SharedPreferencesManager(this)
        // When the forced light theme preference is set, night mode is turned off. Otherwise the
        // theme follows the system setting.
        val targetMode = if (prefs.getForceLightTheme()) {
            AppCompatDelegate.MODE_NIGHT_NO
        } else {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        // The night mode is changed only when it differs, because setting it can recreate
        // activities. The change comes before super.onCreate so the activity is built with the
        // chosen theme.
        if (AppCompatDelegate.getDefaultNightMode() != targetMode) {
            AppCompatDelegate.setDefaultNightMode(targetMode)
        }
        super.onCreate(savedInstanceState)

        // --- GESTION SPLASH SCREEN ---
        installSplashScreen().setKeepOnScreenCondition {
            // The splash screen checks this condition again and again. It stays visible until the
            // coroutine below sets keepSplashOnScreen to false.
            keepSplashOnScreen
        }


        sessionManager = SessionManager(applicationContext)

        ///// GÉRER LE DÉLAI DE 2 SECONDES ////
        lifecycleScope.launch {
            // The splash lasts at least SPLASH_DELAY_MS. For example, if prepareNetwork takes 500
            // ms, the code waits 1500 ms more. If it takes 2500 ms, remainingTime is negative and
            // there is no wait.
            val startTime = System.currentTimeMillis()

            // Préparation du réseau
            RetrofitClient.prepareNetwork(3)

            // Lancement non-bloquant de la vérification de version
            launch { checkVersionFromServer() }


            val elapsedTime = System.currentTimeMillis() - startTime
            // checkVersionFromServer starts its own coroutine and returns at once, so the version
            // request never lengthens the splash time.
            val remainingTime = SPLASH_DELAY_MS - elapsedTime
            if (remainingTime > 0) {
                delay(remainingTime)
            }

            // Libérer l'UI après le délai
            keepSplashOnScreen = false
        }

        // --- GESTION IMMERSIVE (BORD À BORD) ---
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        val rootLayout = findViewById<LinearLayout>(R.id.main_container)
        // The status bar height becomes the toolbar's top margin, and the navigation bar height
        // becomes the bottom padding of the pagination bar. The bar's other three paddings stay as
        // they are, so its buttons stay above the system navigation.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            val params = toolbar.layoutParams as LinearLayout.LayoutParams
            params.topMargin = systemBars.top
            toolbar.layoutParams = params

            val paginationLayout = findViewById<LinearLayout>(R.id.pagination_bar)
            paginationLayout.setPadding(
                paginationLayout.paddingLeft,
                paginationLayout.paddingTop,
                paginationLayout.paddingRight,
                systemBars.bottom
            )
            insets
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setupViews()

        // --- RÉCUPÉRATION DU TOKEN ---
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch is only logged. The token is not stored or sent anywhere in
                // this class.
                Log.w("FCM_LOG", "La récupération du token a échoué", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            Log.d("FCM_LOG", "Token récupéré : $token")
        })

        // This handles a notification that launched the activity. Taps that arrive while it is
        // already running go through onNewIntent.
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // ÉTAPE 1 : VÉRIFICATION DE LA CONNEXION (RAPIDE)
            if (!sessionManager.isLoggedIn()) {
                // A missing session opens LoginActivity and stops here, so no network work or data
                // load runs before sign-in.
                checkAuthentication()
                invalidateOptionsMenu()
                return@launch
            }
            // ÉTAPE 2 : RÉVEIL DU RÉSEAU
            // Si la liste est vide (premier lancement), on prépare le terrain.
            if (originalNewsList.isEmpty()) {
                // The network is prepared only while no news has loaded yet, such as on the first
                // resume after login.
                RetrofitClient.prepareNetwork(4)
            }

            // ÉTAPE 3 : VÉRIFICATION AUTHENTIFICATION / SPINNER
            checkAuthentication()

            // LOGIQUE DE RECHARGEMENT INTELLIGENTE :
            if (originalNewsList.isNotEmpty()) {
                val prefs = SharedPreferencesManager(this@MainActivity)
                val currentLimit = prefs.getNewsLimit()

                // Si la limite a changé, on recharge
                if (originalNewsList.size != currentLimit) {
                    // A reload runs when the stored item count no longer matches the loaded list
                    // size. For example, if the limit in settings goes from 20 to 10, 20 != 10 and
                    // the page loads again.
                    triggerInitialLoad()
                }
            }

            invalidateOptionsMenu()
        }
    }


    // INDISPENSABLE pour que les notifs fonctionnent quand l'app est déjà ouverte
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the intent property return the newest intent, so
        // handleNotificationIntent can later remove its extra.
        setIntent(intent) // Important pour mettre à jour le getter intent
        handleNotificationIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Connections are released only when the activity is really closing, not when it is
        // recreated on a configuration change.
        if (isFinishing) {
            // L'utilisateur quitte définitivement la page : on libère les connexions réseau
            RetrofitClient.cleanupConnections()
        }
    }

    /**
     * Vérifie le statut de connexion et déclenche le spinner et le chargement des données.
     */
    private fun checkAuthentication() {
        if (!sessionManager.isLoggedIn()) {
            // While a LoginActivity launched from here is still open, further calls do nothing.
            if (!isLaunchingLogin) {
                isLaunchingLogin = true
                val loginIntent = Intent(this, LoginActivity::class.java)
                loginActivityLauncher.launch(loginIntent)
            }
            return
        }

        // Si connecté (après RESUME ou retour du Launcher) : déclencher le chargement si la liste est vide.
        if (originalNewsList.isEmpty() && (newsLoadingJob == null || newsLoadingJob?.isActive == false)) {
            // A load starts only when nothing has loaded yet and no load is running, so repeated
            // resumes do not restart a request that is still in progress.
            triggerInitialLoad()
        }

        // Mettre à jour l'affichage du nom d'utilisateur
        updateUserDisplay()
    }

    /**
     * Centralise l'activation du SwipeRefreshLayout et le lancement du chargement des données.
     */
    private fun triggerInitialLoad() {
        // This does nothing until setupViews has set up the refresh layout. It loads currentPage
        // with an empty query, so the full page is shown. Setting isRefreshing first makes
        // loadNews skip the shimmer placeholder.
        if (this::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.isRefreshing = true
            loadNews(currentPage)
        }
    }

    private fun updateUserDisplay() {
        if (sessionManager.isLoggedIn()) {
            val fullUserName = sessionManager.getUserDisplay()
            userDisplay.text = getString(R.string.user_display_name, fullUserName)
            userDisplay.visibility = View.VISIBLE
        } else {
            userDisplay.visibility = View.GONE
        }
    }

    private fun setupViews() {

        // --- LOGIQUE RECYCLERVIEW ---
        newsRecyclerView = findViewById(R.id.news_recycler_view)
        // The detail screen receives the adapter's current list, which may be filtered, along with
        // the clicked item's index in that list. That lets it browse the same items the user sees.
        newsAdapter = NewsAdapter { newsItem ->
            val currentPosition = newsAdapter.currentList.indexOf(newsItem)
            val detailIntent = Intent(this, DetailActivity::class.java).apply {
                putExtra("NEWS_ID", newsItem.id)
                putParcelableArrayListExtra("NEWS_LIST", ArrayList(newsAdapter.currentList))
                putExtra("NEWS_POSITION", currentPosition)
            }
            startActivity(detailIntent)
        }
        newsRecyclerView.adapter = newsAdapter
        newsRecyclerView.layoutManager = LinearLayoutManager(this)

        // --- RÉFÉRENCES VUES ---
        searchEditText = findViewById(R.id.search_box)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

        swipeRefreshLayout.setColorSchemeResources(R.color.Amicale)

        // Pull-to-refresh always goes back to page 1 but keeps the current search text as the
        // filter.
        swipeRefreshLayout.setOnRefreshListener {
            currentPage = 1
            loadNews(currentPage, searchQueryFlow.value)
        }

        btnClearSearch = findViewById(R.id.btn_clear_search)
        firstPageButton = findViewById(R.id.btn_first_page)
        prevPageButton = findViewById(R.id.btn_prev_page)
        nextPageButton = findViewById(R.id.btn_next_page)
        lastPageButton = findViewById(R.id.btn_last_page)
        pageTextView = findViewById(R.id.tv_page_status)

        noResultsTextView = findViewById(R.id.no_results_text)
        userDisplay = findViewById(R.id.user_display)

        // --- SETUP LISTENERS ---

        firstPageButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            goToPage(1)
        }

        prevPageButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            goToPage(currentPage - 1)
        }

        nextPageButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            goToPage(currentPage + 1)
        }

        lastPageButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            goToPage(totalPages)
        }

        btnClearSearch.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            searchEditText.setText("")
        }

        // --- PIPELINE DE RECHERCHE RÉACTIVE ---
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQueryFlow.value = s.toString()
                // The clear button shows only while the field has text. Clearing it sends an empty
                // query, which shows the whole page again.
                btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The debounce waits for 300 ms without typing. If "g", "ga" and "gal" are typed quickly,
        // only "gal" reaches filterNews. The collector stops with lifecycleScope.
        searchQueryFlow
            .debounce(300)
            .onEach { query ->
                filterNews(query)
            }
            .launchIn(lifecycleScope)

        // LOGIQUE FAB CARTE MEMBRE
        val fab = findViewById<FloatingActionButton>(R.id.fab_member_card)
        fab.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            startActivity(Intent(this, MemberCardActivity::class.java))
        }

        // Masquer / afficher le FAB selon le sens du défilement
        newsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // A positive dy means the list scrolls toward its end. The checks on isShown keep hide
            // and show from being called again while the button is already in that state.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 'dy' est le déplacement vertical. Si > 0, on descend.
                if (dy > 0 && fab.isShown) {
                    fab.hide() // Cache le bouton lors de la lecture
                } else if (dy < 0 && !fab.isShown) {
                    fab.show() // Ré-affiche le bouton quand on remonte
                }
            }
        })
    } // FIN setupViews()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return true
    }

    /**
     * Permet de changer l'icône du menu de paramètres dynamiquement si une mise à jour est dispo
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val settingsItem = menu?.findItem(R.id.action_open_settings)

        // On bascule l'icône selon la présence d'une info de mise à jour
        val iconRes = if (sessionManager.isUpdateAvailable()) {
            R.drawable.ic_menu_settings_update_available
        } else {
            R.drawable.ic_menu_settings
        }

        // menu can be null here, so the safe call leaves the icon untouched in that case. The
        // update flag is set by checkVersionFromServer, which then calls invalidateOptionsMenu to
        // run this again.
        settingsItem?.setIcon(iconRes)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_open_settings -> {
                // 1. On récupère la vue de l'item dans la toolbar
                val settingsView = findViewById<View>(R.id.action_open_settings)
                // findViewById can return null if the item is shown in the overflow menu and not
                // as a toolbar view. The safe call then skips the haptic feedback.
                settingsView?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // 2. On lance l'activité
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun goToPage(page: Int) {
        // Page numbers outside 1..totalPages are ignored. For example, with totalPages = 1, both
        // the previous and next buttons do nothing.
        if (page in 1..totalPages) {
            currentPage = page
            loadNews(currentPage, searchQueryFlow.value)
        }
    }

    private fun loadNews(page: Int, searchQuery: String = "") {
        // Nothing loads without a session, which also covers the refresh and paging buttons after
        // a logout.
        if (!sessionManager.isLoggedIn()) return

        // Cancelling the previous job keeps an older response from overwriting a newer page.
        newsLoadingJob?.cancel()

        val shimmerContainer = findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)

        // Affichage initial (uniquement si pas de pull-to-refresh actif)
        if (!swipeRefreshLayout.isRefreshing) {
            // During pull-to-refresh the list stays visible under the spinner. Otherwise the list
            // and empty message are hidden behind the shimmer placeholder.
            newsRecyclerView.visibility = View.GONE
            noResultsTextView.visibility = View.GONE
            shimmerContainer.visibility = View.VISIBLE
            shimmerContainer.startShimmer()
        }

        // The page size is read again on each attempt, so a change made in settings applies to the
        // next try.
        newsLoadingJob = lifecycleScope.launch {
            // 3 essais pour laisser au réseau le temps de se stabiliser
            var attempt = 1
            val maxAttempts = 3
            var success = false

            while (!success && attempt <= maxAttempts) {
                try {
                    val prefs = SharedPreferencesManager(this@MainActivity)
                    val currentLimit = prefs.getNewsLimit()
                    // The request runs on the IO dispatcher, and the UI is updated back on the
                    // main thread.
                    val newsListResponse = withContext(Dispatchers.IO) {
                        RetrofitClient.apiService.getNews(page, currentLimit)
                    }

                    withContext(Dispatchers.Main) {
                        originalNewsList = newsListResponse
                        filterNews(searchQuery)

                        if (newsListResponse.isNotEmpty()) {
                            val firstItem = newsListResponse[0]
                            // totalPages comes from the first item, and a null nbPages counts as
                            // 1. An empty response keeps the previous totalPages.
                            totalPages = firstItem.nbPages ?: 1
                        }

                        filterNews(searchQuery)
                        updatePaginationUI()

                        shimmerContainer.stopShimmer()
                        shimmerContainer.visibility = View.GONE

                        // The success vibration plays only when a pull-to-refresh spinner was
                        // showing.
                        if (swipeRefreshLayout.isRefreshing) swipeRefreshLayout.vibrateLoading(true)

                        swipeRefreshLayout.isRefreshing = false
                    }
                    success = true // Tout s'est bien passé

                } catch (e: Exception) {
                    // Socket timeouts, coroutine timeouts and exceptions whose message contains
                    // "Canceled" are retried. Any other error goes straight to the final failure
                    // branch.
                    val isTimeout =
                        e is SocketTimeoutException || e is TimeoutCancellationException || e.message?.contains(
                            "Canceled",
                            ignoreCase = true
                        ) == true

                    Log.e("LoadNews", "Essai $attempt échoué : ${e.message}")

                    if (isTimeout && attempt < maxAttempts) {
                        attempt++
                        // On prévient l'UI sans arrêter le spinner
                        RetrofitClient.cleanupConnections()

                        // With maxAttempts = 3, a timeout on try 1 shows "(2/3)" and waits 4000
                        // ms. A timeout on try 2 shows "(3/3)" and waits 6000 ms. A failure on try
                        // 3 is final.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@MainActivity,
                                "Récupération réseau ($attempt/$maxAttempts)...",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // On attend un peu plus longtemps à chaque essai
                        delay(2000L * attempt)
                    } else {
                        // Échec définitif après avoir tout tenté
                        withContext(Dispatchers.Main) {
                            shimmerContainer.stopShimmer()
                            shimmerContainer.visibility = View.GONE
                            swipeRefreshLayout.vibrateLoading(false) // Vibration d'erreur
                            swipeRefreshLayout.isRefreshing = false
                            Toast.makeText(
                                this@MainActivity,
                                "Erreur : Essayez d'actualiser la page",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // The break leaves the loop because success is still false, and the loop
                        // condition alone would not end it before attempt passes maxAttempts.
                        break
                    }
                }
            }
        }
    }

    private fun filterNews(query: String) {
        // A blank query, such as only spaces, shows the whole page. If that page is empty, the
        // message view shows whatever text it already holds, since the text is not set in this
        // branch.
        if (query.isBlank()) {
            newsAdapter.submitList(originalNewsList)
            newsRecyclerView.visibility =
                if (originalNewsList.isNotEmpty()) View.VISIBLE else View.GONE
            noResultsTextView.visibility =
                if (originalNewsList.isEmpty()) View.VISIBLE else View.GONE
        } else {
            // The match ignores case and checks the title and the detail. A null detail never
            // matches. Only the items of the loaded page are searched, not other pages.
            val filteredList = originalNewsList.filter { item ->
                item.title.contains(query, ignoreCase = true) ||
                        (item.detail?.contains(query, ignoreCase = true) ?: false)
            }
            newsAdapter.submitList(filteredList)

            if (filteredList.isEmpty()) {
                newsRecyclerView.visibility = View.GONE
                noResultsTextView.text = getString(R.string.no_result)
                noResultsTextView.visibility = View.VISIBLE
            } else {
                newsRecyclerView.visibility = View.VISIBLE
                noResultsTextView.visibility = View.GONE
            }
        }
        // The pagination bar is refreshed after every filter, including the initial empty query
        // that the search flow delivers.
        updatePaginationUI()
    }

    private fun updatePaginationUI() {
        pageTextView.text = getString(R.string.page_number, currentPage, totalPages)
        firstPageButton.isEnabled = currentPage > 1
        prevPageButton.isEnabled = currentPage > 1
        // On the last page, next and last are disabled. With totalPages = 1, all four buttons are
        // disabled.
        nextPageButton.isEnabled = currentPage < totalPages
        lastPageButton.isEnabled = currentPage < totalPages
    }

    /**
     * Gère les notifications au cas ou la page n'est pas initialisée.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // The extra is read as a String and converted to an Int for the detail screen's "NEWS_ID".
        val newsIdFromNotification = intent?.getStringExtra("news_id")
        if (!newsIdFromNotification.isNullOrEmpty()) {
            lifecycleScope.launch {
                // On laisse 1s pour que onResume/checkAuthentication finissent leur vérification
                // avant d'ouvrir une nouvelle page.
                delay(1000)
                // After the one-second wait the session is checked again. If the user is not
                // logged in, nothing opens and the extra stays in the intent.
                if (sessionManager.isLoggedIn()) {
                    val detailIntent = Intent(
                        this@MainActivity,
                        DetailActivity::class.java
                    ).apply {
                        putExtra("NEWS_ID", newsIdFromNotification.toInt())
                    }
                    startActivity(detailIntent)
                    // On consomme l'intent pour éviter une réouverture si on revient en arrière
                    intent?.removeExtra("news_id")
                }
            }
        }
    }

    /**
     * Vérification de version en arrière-plan.
     * Cette méthode s'exécute dans une coroutine sans bloquer le thread principal.
     */
    private fun checkVersionFromServer() {
        // This runs on the IO dispatcher. Only the menu refresh moves back to the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            var attempt = 1
            val maxAttempts = 3
            var success = false

            while (!success && attempt <= maxAttempts) {
                try {
                    // The network is prepared before each try. Failed tries wait 2000 ms and then
                    // 4000 ms. A third failure ends the loop silently and leaves the stored update
                    // flag unchanged.
                    RetrofitClient.prepareNetwork(1)
                    val response = RetrofitClient.apiService.getLastAppVersion()

                    if (response.isNotEmpty()) {
                        val serverInfo = response[0]
                        // An empty response counts as success but changes nothing. A missing
                        // versionName falls back to "0.0.0".
                        val currentVersion =
                            packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"

                        // Parts that are not numbers become 0, and missing parts default to 0. For
                        // example, "1.4" gives major 1, minor 4, patch 0, and "2.0.beta" gives 2,
                        // 0, 0.
                        val localParts =
                            currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
                        val localMajor = localParts.getOrElse(0) { 0 }
                        val localMinor = localParts.getOrElse(1) { 0 }
                        val localPatch = localParts.getOrElse(2) { 0 }

                        // La version du serveur est-elle plus récente que la version locale ?
                        val updateNeeded = serverInfo.version1 > localMajor ||
                                (serverInfo.version1 >= localMajor &&
                                        (serverInfo.version2 > localMinor ||
                                                (serverInfo.version2 >= localMinor &&
                                                        serverInfo.version3 > localPatch)))

                        // The comparison goes field by field from major to patch. For server 2.1.0
                        // against local 2.0.5: 2 > 2 is false, 2 >= 2 holds and 1 > 0, so an
                        // update is available. For server 2.0.5 against local 2.1.0 it is not.
                        sessionManager.setUpdateAvailable(updateNeeded)
                        withContext(Dispatchers.Main) { invalidateOptionsMenu() }
                    }
                    success = true
                } catch (e: Exception) {
                    if (attempt < maxAttempts) {
                        delay(attempt * 2000L)
                    }
                    attempt++
                }
            }
        }
    }

    companion object {
        /**
         * This is the minimum time in milliseconds that the splash screen stays visible.
         */
        private const val SPLASH_DELAY_MS = 2000L
    }
}

/**
 * Plays a success or failure vibration on any View. Feedback is enabled on the view first so that
 * the haptic call is not ignored.
 */
fun View.vibrateLoading(success: Boolean) {
    isHapticFeedbackEnabled = true
    // CONFIRM and REJECT exist only from API 30 (R). Older versions use VIRTUAL_KEY for success
    // and LONG_PRESS for failure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Depuis Android 11, on peut utiliser des constantes spécifiques
        performHapticFeedback(
            if (success) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.REJECT
        )
    } else {
        // Pour les versions plus anciennes, on utilise des constantes génériques
        performHapticFeedback(
            if (success) HapticFeedbackConstants.VIRTUAL_KEY
            else HapticFeedbackConstants.LONG_PRESS
        )
    }
}
