/*
 * Builds the about screen and turns four title and content text pairs into accordions. Tapping a
 * title toggles its content between gone and visible, and swaps the arrow drawn at the end of the
 * title.
 */
package com.privanex.amicalepolicevalence

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import android.view.ViewGroup

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Configuration des accordéons
        setupAccordion(findViewById(R.id.title_who), findViewById(R.id.content_who))
        setupAccordion(findViewById(R.id.title_security), findViewById(R.id.content_security))
        setupAccordion(findViewById(R.id.title_how), findViewById(R.id.content_how))
        setupAccordion(findViewById(R.id.title_changelog), findViewById(R.id.content_changelog))
    }

    /**
     * The open or closed state is read only from the content's visibility, so the layout's initial
     * visibility decides what the first tap does. Only opening animates, through a delayed
     * transition on the content's parent, while closing hides the content at once.
     */
    private fun setupAccordion(titleView: TextView, contentView: TextView) {
        titleView.setOnClickListener {
            if (contentView.visibility == View.GONE) {
                // Ouverture avec animation
                TransitionManager.beginDelayedTransition(contentView.parent as ViewGroup)
                contentView.visibility = View.VISIBLE
                // Changer la flèche pointant vers le haut
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less, 0)
            } else {
                // Fermeture
                contentView.visibility = View.GONE
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0)
            }
        }
    }
}
