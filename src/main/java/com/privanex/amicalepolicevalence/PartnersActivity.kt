/*
 * Shows a searchable list of partners fetched from the API, with pull-to-refresh and a settings
 * entry in the toolbar. onCreate binds the views, then sets up the list and the search watcher
 * before the first loadPartners call, because the coroutine uses both the adapter and the watcher.
 * Each successful load stores the full result in allPartners, and the search watcher always
 * filters that stored list rather than what the adapter is showing. Tapping a card opens
 * PartnerDetailActivity with the tapped PartnerItem attached as a Parcelable extra.
 */
package com.privanex.amicalepolicevalence

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch

class PartnersActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var loadingHorizontal: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var adapter: PartnerAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var btnClearSearch: ImageButton
    /**
     * Holds the last list the API returned and stays empty until a load succeeds. A failed load
     * leaves the previous value in place, because the assignment only happens when getAllPartners
     * returns.
     */
    private var allPartners: List<PartnerItem> = emptyList()
    private lateinit var noResultsText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partners)

        // init du gestionnaire de session
        sessionManager = SessionManager(applicationContext)

        loadingHorizontal = findViewById(R.id.loading_horizontal_partners)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_partners)

        // Configura la toolbar come action bar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_partners)
        setSupportActionBar(toolbar)

        // Rimuovi il titolo di default
        supportActionBar?.setDisplayShowTitleEnabled(false)

        recyclerView = findViewById(R.id.recycler_partners)
        noResultsText = findViewById(R.id.no_results_partners)
        searchEditText = findViewById(R.id.search_box_partners)
        btnClearSearch = findViewById(R.id.btn_clear_search_partners)

        // Configurazione dello SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.Amicale)

        /*
            IL PULL-TO-REFRESH RICARICA I PARTNER
        */
        swipeRefreshLayout.setOnRefreshListener {
            loadPartners()
        }
        setupRecyclerView()
        setupSearch()
        loadPartners()
    }



    // ONCREATE OPTIONS MENU
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Recupera l'elemento del menu con l'id corrispondente
        val menuItem = menu?.findItem(R.id.action_open_settings)
        // Se è disponibile un aggiornamento, usa l'icona dedicata.
        val iconResId = if (sessionManager.isUpdateAvailable()) {
            R.drawable.ic_menu_settings_update_available
        } else {
            R.drawable.ic_menu_settings
        }
        menuItem?.setIcon(iconResId)
        return super.onPrepareOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_open_settings -> {
                // Gives haptic feedback on the toolbar view before opening settings; the safe call
                // means a missing toolbar only skips the vibration.
                findViewById<View>(R.id.toolbar_partners)?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupRecyclerView() {
        adapter = PartnerAdapter { partner ->
            // Feedback aptico al tap sulla card
            recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            val intent = Intent(this, PartnerDetailActivity::class.java)
            // PartnerItem is Parcelable, which is what lets the whole object travel in the Intent
            // under this key.
            intent.putExtra("PARTNER_DATA", partner)
            startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun loadPartners() {
            // During pull-to-refresh the swipe spinner already shows progress, so the horizontal
            // bar appears only on the first load.
            if(!swipeRefreshLayout.isRefreshing) {
                loadingHorizontal.visibility = View.VISIBLE
            }
            // The list stays hidden until a load returns a non-empty result; an empty result or an
            // error leaves it hidden.
            recyclerView.visibility = View.GONE

            // Utilisation du CoroutineScope pour appeler l'API
            lifecycleScope.launch {
                try {
                    allPartners = RetrofitClient.apiService.getAllPartners()

                    // On an empty result the adapter keeps its previous list, but the list stays
                    // hidden and the no-result message is shown instead.
                    if (allPartners.isNotEmpty()) {
                        adapter.submitList(allPartners)
                        recyclerView.visibility = View.VISIBLE
                        noResultsText.visibility = View.GONE
                        // Runs the search watcher again, so a query still in the box filters the new list.
                        searchEditText.text = searchEditText.text
                        // Reassigning the text moves the cursor to the start, so it is put back at
                        // the end.
                        searchEditText.setSelection(searchEditText.length())
                    } else {
                        noResultsText.setText(R.string.no_result)
                        noResultsText.visibility = View.VISIBLE
                    }

                    // Confirms by vibration only when the load came from a pull gesture.
                    if (swipeRefreshLayout.isRefreshing) {
                        // Faccio vibrare il telefono
                        swipeRefreshLayout.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    }

                } catch (e: Exception) {
                    // Message d'erreur
                    Toast.makeText(this@PartnersActivity, "Erreur réseau : ${e.message}", Toast.LENGTH_LONG).show()
                    // The Toast shows the exception message, and the inline text gives a fixed
                    // error label.
                    noResultsText.text = "Erreur de chargement."
                    noResultsText.visibility = View.VISIBLE
                } finally {
                    // NASCONDI I CARICAMENTI
                    swipeRefreshLayout.isRefreshing = false
                    // Runs in the finally block, so both progress indicators are cleared after
                    // success or failure alike.
                    loadingHorizontal.visibility = View.GONE
                }
            }
    }
    private fun setupSearch() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // For example, "  Spa " becomes "spa". An empty query matches every partner,
                // because contains("") is always true, so clearing the box restores the full list.
                val query = s.toString().trim().lowercase()
                btnClearSearch.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE

                // Logica di filtraggio su titolo e contenuto
                val filteredList = allPartners.filter { partner ->
                    partner.title.lowercase().contains(query) ||
                            partner.content.lowercase().contains(query)
                }

                // Filtering changes only the adapter's list. It never reassigns allPartners and
                // never changes the RecyclerView's visibility.
                adapter.submitList(filteredList)

                // Gestione messaggio "Nessun risultato"
                noResultsText.setText(R.string.no_result)
                // The message appears only when partners are loaded but none match. Typing after
                // an error, with nothing loaded, hides the message and replaces the error text
                // with the no-result string.
                noResultsText.visibility = if (filteredList.isEmpty() && allPartners.isNotEmpty()) View.VISIBLE else View.GONE
            }
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnClearSearch.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            // Clearing the text fires afterTextChanged, which hides this button and submits the
            // unfiltered list.
            searchEditText.setText("")
        }

    }
}
