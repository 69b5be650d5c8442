/*
 * Provides static helpers for card numbers, all of which remove spaces first. They can identify a
 * brand from the prefix alone, validate a PAN against a brand's prefix and length, check the Luhn
 * digit, and produce a brand-formatted string. The brand checks build their regexes from Brand
 * fields each time they are called.
 */
package com.zenvevan.api.payme.util

import java.util.regex.Matcher
import java.util.regex.Pattern

class CardUtils {
    companion object {

        @JvmStatic
        fun identifyCardBrand(panString: String) : Brand? {
            // Tries brands in declaration order, and the first match wins. Because filler accepts
            // any trailing digits, "34" alone is enough to identify AMEX. An empty string matches
            // nothing and returns null.
            Brand.values().forEach { brand ->
                val pattern: Pattern = Pattern.compile(brand.initPattern+brand.filler)
                val matcher: Matcher = pattern.matcher(panString.replace(" ",""))
                if (matcher.matches()) {
                    return brand
                }
            }
            return null
        }

        /**
         * The whole space-stripped PAN must match prefix and filler, and its digit count the length pattern.
         */
        @JvmStatic
        fun validatePanWithBrandSpec(brandSpec: Brand, panString: String) : Boolean {
            // For AMEX this builds "(?=\d{15}$)^(34|37)(\d*$)", so only 15-digit numbers starting
            // with 34 or 37 pass.
            val pattern: Pattern = Pattern.compile("(?=\\d" + brandSpec.lengthPattern + "$)" + brandSpec.initPattern+brandSpec.filler)
            val matcher: Matcher = pattern.matcher(panString.replace(" ",""))
            return matcher.matches()
        }

        // Computes the Luhn check digit of all but the last digit and compares it with the last digit.
        fun luhnValidation(cardNumber: String) : Boolean {
            // A string that does not parse as a Long, including an empty one, returns false before
            // any digit work.
            try {
                cardNumber.toLong()
            } catch (e: Exception){
                return false
            }
            // The payload is everything except the check digit.
            val payload = cardNumber.substring(0, cardNumber.length - 1)
            val digits = ByteArray(payload.length)
            for (i in 0 until payload.length) {
                // Stores the digits reversed, so index 0 is the digit right next to the check
                // digit.
                val c = (payload[payload.length - (i + 1)].toString() + "").toByte()
                digits[i] = c
            }
            for (i in digits.indices) {
                // Even indices, counted from the right, are doubled.
                digits[i] = if (i % 2 == 0) (digits[i] * 2).toByte() else (digits[i] * 1).toByte()
            }
            val reduced = ByteArray(digits.size)
            for (i in digits.indices) {
                // Subtracting 9 from a value above 9 equals summing its digits. For example, 16
                // becomes 7.
                if (digits[i] > 9) {
                    reduced[i] = (digits[i] - 9).toByte()
                } else {
                    reduced[i] = digits[i]
                }
            }
            var sum = 0
            for (i in reduced.indices) {
                sum += reduced[i]
            }
            val remainder = sum % 10
            // For "79927398713" the reduced payload sums to 67, so the remainder is 7. The
            // expected check digit is 10 - 7 = 3, which matches the last digit.
            return cardNumber.endsWith(if (remainder == 0) "0" else "" + (10 - remainder))
        }

        @JvmStatic
        fun withBrandFormat(panString: String, brandSpec: Brand) : String {
            // The result is the PAN with spaces removed.
            val pan = panString.replace(" ","")
            val aux = StringBuilder()
            pan.forEachIndexed { index, c ->
                println("$index")
                aux.append(c)
            }
            return aux.toString()
        }

    }
}
