/*
 * Shows PartnerItem rows in a RecyclerView, letting ListAdapter diff each submitted list through
 * PartnerDiffCallback so that only changed rows rebind. Each row's holder keeps the partner it
 * last bound, and its single click listener forwards that partner to the onClick callback given to
 * the adapter.
 */
package com.privanex.amicalepolicevalence

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class PartnerAdapter(
    private val onClick: (PartnerItem) -> Unit
) : ListAdapter<PartnerItem, PartnerAdapter.PartnerViewHolder>(PartnerDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_partner, parent, false)
        return PartnerViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: PartnerViewHolder, position: Int) {
        val partner = getItem(position)
        holder.bind(partner)
    }

    /**
     * Rows are matched by id and redrawn only when equals reports a change, so an edited partner
     * with the same id updates in place instead of being removed and reinserted.
     */
    class PartnerDiffCallback : DiffUtil.ItemCallback<PartnerItem>() {
        override fun areItemsTheSame(oldItem: PartnerItem, newItem: PartnerItem): Boolean {
            // Use the unique ID to check if items are the same
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: PartnerItem, newItem: PartnerItem): Boolean {
            // Check if the data they display has changed
            return oldItem == newItem
        }
    }

    class PartnerViewHolder(
        itemView: View,
        val onClick: (PartnerItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.partner_title)
        private val contentView: TextView = itemView.findViewById(R.id.partner_summary)
        private val logoView: ImageView = itemView.findViewById(R.id.partner_logo)

        // Store the entire object in the ViewHolder
        private var currentPartner: PartnerItem? = null

        /**
         * The listener is set once per holder rather than on every bind. Because it reads
         * currentPartner at click time, a recycled holder reports whichever partner it shows now,
         * and a click before any bind does nothing.
         */
        init {
            itemView.setOnClickListener {
                currentPartner?.let { onClick(it) }
            }
        }

        fun bind(partner: PartnerItem) {
            // Assign the object to the class property
            this.currentPartner = partner

            titleView.text = partner.title

            // toString flattens the HTML summary to plain text, dropping links and styling, and
            // the result is then trimmed of surrounding whitespace.
            val htmlParsed = HtmlCompat.fromHtml(partner.content, HtmlCompat.FROM_HTML_MODE_LEGACY)
            contentView.text = htmlParsed.toString().trim()

            // A thumbnail of "/img/a.png" becomes the site base URL plus "img/a.png"; an empty or
            // null thumbnail yields null, which is passed to Glide as is.
            val fullLogoUrl = partner.thumbnail?.takeIf { it.isNotEmpty() }?.let {
                RetrofitClient.getSiteBaseUrl() + it.removePrefix("/")
            }

            Glide.with(itemView.context)
                .load(fullLogoUrl)
                .placeholder(R.drawable.ic_partner_placeholder)
                .error(R.drawable.ic_partner_placeholder)
                .into(logoView)
        }
    }
}
