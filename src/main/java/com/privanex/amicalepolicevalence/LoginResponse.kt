package com.privanex.amicalepolicevalence

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these by JSON key. LoginActivity treats connecte == 1 as success.
 */
data class LoginResponse(
    @SerializedName("connecte") val connecte: Int,
    @SerializedName("status") val status: String,
    @SerializedName("token") val token: String?,
    @SerializedName("userDisplay") val userDisplay: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("userMail") val userMail: String?
)
