/*
 * Keeps one Retrofit instance for the process and builds it on top of a single shared OkHttpClient
 * with 30-second read and connect timeouts. Responses are converted by Gson using the date-aware
 * configuration from GsonService.
 */
package com.zenvevan.api.payme.rest

import com.zenvevan.api.payme.util.json.GsonService
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built once per base URL: later calls with the same baseUrl return the same instance.
 */
object RetrofitClient {
    private var retrofit: Retrofit? = null
    private val okHttpClient = OkHttpClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()

    fun getClient(baseUrl: String): Retrofit {
        // HttpUrl.get throws on a malformed baseUrl. A different URL replaces the cached instance,
        // so alternating between two base URLs rebuilds Retrofit on every switch.
        if (retrofit == null || retrofit!!.baseUrl() != HttpUrl.get(baseUrl)) {
            retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(GsonService().gsonWithDates()))
                    .client(okHttpClient)
                    .build()
        }
        return retrofit!!
    }
}
