/*
 * Gson target for one page of news: the article list, which may be absent, plus page counts and a
 * status string.
 */
package com.privanex.amicalepolicevalence

import com.google.gson.annotations.SerializedName

data class NewsListResponse(
    @SerializedName("articles")
    val articles: List<NewsItem>?,
    @SerializedName("totalPages")
    val totalPages: Int,
    @SerializedName("currentPage")
    val currentPage: Int,
    @SerializedName("status")
    val status: String?
)
