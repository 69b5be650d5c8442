/*
 * Holds Gson deserializers. DateTypeDeserializer turns a JSON number into a Date from epoch
 * milliseconds, and parses any other primitive as a formatted string. A string in another shape
 * raises ParseException, which is rethrown as Gson's JsonParseException.
 */
package com.zenvevan.api.payme.util.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Deserializers {

    /**
     * Reads a date given as epoch milliseconds or as "yyyy-MM-dd'T'HH:mm:ssZ", the format
     * GsonHelper writes.
     */
    class DateTypeDeserializer : JsonDeserializer<Date> {
        override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): Date {
            val primitive = json.asJsonPrimitive
            if (primitive.isNumber) {
                return Date(primitive.asLong)
            }
            try {
                // A new SimpleDateFormat is made per call. Z expects a numeric offset such as
                // -0500.
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(primitive.asString)!!
            } catch (e: ParseException) {
                throw JsonParseException(e)
            }
        }
    }
}
