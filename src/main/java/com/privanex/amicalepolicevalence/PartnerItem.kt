package com.privanex.amicalepolicevalence

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Data class représentant un partenaire dans l'app.
 */
@Parcelize
data class PartnerItem(
    val id: String,
    val title: String,
    val content: String,
    val website_url: String?,
    val views_number: String?,
    val thumbnail: String?
) : Parcelable
