package com.privanex.amicalepolicevalence

object Config {
    // Change cette ligne pour passer de Prod à Test ou l'inverse
    private const val IS_TEST_MODE = false

    private const val URL_PROD = "https://amicale.example/"
    private const val URL_TEST = "https://test.example:999/"

    val BASE_URL: String = if (IS_TEST_MODE) URL_TEST else URL_PROD
}
