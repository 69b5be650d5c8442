/*
 * Converts between objects and JSON text with Gson, wrapping the output in an org.json JSONObject
 * or JSONArray, and reads a JSON asset file into a string. Each call builds a new Gson. The
 * to-JSON methods print failures and return null, while jsonToObject lets Gson's parse exceptions
 * reach the caller.
 */
package com.zenvevan.api.payme.util.json

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class GsonHelper {

    fun objectToJSON(obj: Any?): JSONObject? {
        // Only this converter sets a date pattern, and objectToJSONArray writes dates in Gson's
        // default form.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create()

        var jsonObject: JSONObject? = null
        try {
            val json = gson.toJson(obj)
            // JSONObject throws when obj serialises to something other than an object, such as a
            // list, and the method then returns null.
            jsonObject = JSONObject(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    fun objectToJSONArray(obj: Any?): JSONArray? {
        val gson = GsonBuilder().create()

        var jsonArray: JSONArray? = null
        try {
            val json = gson.toJson(obj)
            jsonArray = JSONArray(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonArray
    }

    fun <T> jsonToObject(json: String, cls: Class<T>): T? {
        val gson = GsonBuilder()
            .create()

        return gson.fromJson<T>(json, cls)
    }

    /**
     * The TypeToken carries generic arguments, such as the element type of a List, which the Class
     * overload cannot express.
     */
    fun <T> jsonToObject(json: String, token: TypeToken<T>): T? {
        val gson = GsonBuilder()
            .create()

        val typeToken = token.type
        return gson.fromJson(json, typeToken)
    }

    fun loadJsonFromFile(filename: String, context: Context): String {
        var json = ""
        try {
            val inputStream = context.assets.open(filename)

            val size = inputStream.available()

            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return json
    }
}
