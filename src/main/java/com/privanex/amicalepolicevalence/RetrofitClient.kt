package com.privanex.amicalepolicevalence

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One OkHttp client and one Retrofit instance for the whole app, on Config.BASE_URL. The system
 * property "amicale.baseUrl" (ending in "/") points the app at another server, such as the
 * replacement in stubs/ on 127.0.0.1.
 */
object RetrofitClient {

    private val baseUrl: String = System.getProperty("amicale.baseUrl") ?: Config.BASE_URL

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * Root of the web site, ending in "/": logos and the member card path are appended to it.
     */
    fun getSiteBaseUrl(): String = baseUrl

    /**
     * Opens a connection to the server with up to [attempts] HEAD requests, stopping at the first
     * answer. Failures are only logged: callers wait on it but never fail because of it.
     */
    suspend fun prepareNetwork(attempts: Int) = withContext(Dispatchers.IO) {
        for (attempt in 1..attempts) {
            try {
                okHttpClient.newCall(Request.Builder().url(baseUrl).head().build()).execute().close()
                return@withContext
            } catch (e: Exception) {
                Log.w("RetrofitClient", "Préparation réseau $attempt/$attempts : ${e.message}")
            }
        }
    }

    /**
     * Drops the pooled connections, so the next request opens a fresh one.
     */
    fun cleanupConnections() {
        okHttpClient.connectionPool.evictAll()
    }
}
