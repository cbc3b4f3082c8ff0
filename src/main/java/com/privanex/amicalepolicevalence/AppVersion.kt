package com.privanex.amicalepolicevalence

data class AppVersion(
    val version1: Int, // Version majeure
    val version2: Int, // Version mineure
    val version3: Int  // Correctif
)
