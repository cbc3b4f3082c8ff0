package com.privanex.amicalepolicevalence

import com.google.gson.annotations.SerializedName

/**
 * Article returned by getNewsDetail. Every field may be missing from the JSON, so DetailActivity
 * falls back on each one.
 */
data class NewsDetail(
    @SerializedName("title") val title: String?,
    @SerializedName("views_number") val viewsNumber: Int?,
    @SerializedName("creation_date") val creationDate: String?,
    @SerializedName("content") val contentBase64: String?, // "data:text/html;base64,..."
    @SerializedName("thumbnail") val thumbnailUrl: String?
)
