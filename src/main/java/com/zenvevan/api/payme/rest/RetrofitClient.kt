package com.zenvevan.api.payme.rest

import com.zenvevan.api.payme.util.json.GsonService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built once. Later calls return the first instance and ignore their baseUrl, so the first
 * caller's URL is used for all calls.
 */
object RetrofitClient {
    private var retrofit: Retrofit? = null
    /**
     * One client shared by every call: 30-second connect and read timeouts.
     */
    private val okHttpClient = OkHttpClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()

    fun getClient(baseUrl: String): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(GsonService().gsonWithDates()))
                    .client(okHttpClient)
                    .build()
        }
        return retrofit!!
    }
}
