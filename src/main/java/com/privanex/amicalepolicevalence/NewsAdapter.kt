/*
 * Lists news items in a RecyclerView. A newly submitted list is diffed against the old one,
 * matching rows by id and then comparing them for equality. Each row is inflated from item_news
 * and filled by its holder, and a tap hands the bound NewsItem to the onClick given to the
 * adapter. The holder keeps the item it last bound, so a recycled row reports the news it
 * currently shows, and Coil loads the thumbnail into the row's image in the background.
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
import coil.Coil
import coil.request.ImageRequest

class NewsAdapter(
    private val onClick: (NewsItem) -> Unit
) : ListAdapter<NewsItem, NewsAdapter.NewsViewHolder>(NewsDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        // attachToRoot is false because the parent only supplies layout params, and RecyclerView
        // attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_news, parent, false)
        return NewsViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class NewsDiffCallback : DiffUtil.ItemCallback<NewsItem>() {
        override fun areItemsTheSame(oldItem: NewsItem, newItem: NewsItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: NewsItem, newItem: NewsItem): Boolean {
            return oldItem == newItem
        }
    }

    class NewsViewHolder(
        itemView: View,
        val onClick: (NewsItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.item_news_title)
        private val infoView: TextView = itemView.findViewById(R.id.item_news_info)
        private val thumbnailView: ImageView = itemView.findViewById(R.id.item_news_thumbnail)

        /**
         * This is null until the first bind, and a tap before then does nothing.
         */
        private var currentNews: NewsItem? = null

        init {
            // The listener is set once per holder and reads currentNews at tap time rather than
            // capturing an item, so it follows every rebind.
            itemView.setOnClickListener {
                currentNews?.let { onClick(it) }
            }
        }

        fun bind(news: NewsItem) {
            currentNews = news

            titleView.text = news.title
            // The detail may hold HTML: it is shown flattened to plain text.
            infoView.text = HtmlCompat.fromHtml(news.detail ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

            // The same drawable is shown while loading and when the load fails.
            val request = ImageRequest.Builder(thumbnailView.context)
                .data(news.thumbnail)
                .target(thumbnailView)
                .placeholder(R.drawable.ic_launcher_background)
                .error(R.drawable.ic_launcher_background)
                .build()
            Coil.imageLoader(thumbnailView.context).enqueue(request)
        }
    }
}
