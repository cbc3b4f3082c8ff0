/*
 * Holds an id, a name and an occurences value, all as strings.
 */
package com.privanex.amicalepolicevalence

data class KeywordItem(
    val id: String,
    val name: String,
    val occurences: String
)
