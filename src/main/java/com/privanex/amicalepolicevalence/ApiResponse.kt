/*
 * Pairs a result status with a message, as the lost-password request returns them.
 */
package com.privanex.amicalepolicevalence

data class ApiResponse(
    val result: String,
    val message: String
)
