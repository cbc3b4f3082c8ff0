/*
 * Holds the JSON reply to the member-card request, with Gson mapping each key to a property; the
 * activity checks status and adherentAJour and decodes the Base64 QR image.
 */
package com.privanex.amicalepolicevalence

import com.google.gson.annotations.SerializedName

data class MemberCardResponse(
    @SerializedName("status") val status: String,
    @SerializedName("user_display") val userDisplay: String,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("derniere_cotisation") val lastYear: String,
    @SerializedName("adherent_a_jour") val adherentAJour: Boolean,
    @SerializedName("statut_cotisation") val statusText: String,
    @SerializedName("qrcode_base64") val qrCodeBase64: String // On récupère le code déjà fait
)
