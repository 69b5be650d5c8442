/*
 * Supplies a Gson that reads Date fields through DateTypeDeserializer, and wraps a string in an
 * OkHttp RequestBody typed text/plain. Each call creates a new instance.
 */
package com.zenvevan.api.payme.util.json

import com.zenvevan.api.payme.util.json.Deserializers.DateTypeDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import okhttp3.MediaType
import okhttp3.RequestBody

class GsonService {

    fun gsonWithDates(): Gson {
        val gsonBuilder =
            GsonBuilder()
        gsonBuilder.registerTypeAdapter(
            Date::class.java,
            DateTypeDeserializer()
        )
        return gsonBuilder.create()
    }

    fun getRequestBody(value: String):RequestBody {
        val mediaType = MediaType.parse("text/plain")
        return (RequestBody.create(mediaType, value))
    }
}
