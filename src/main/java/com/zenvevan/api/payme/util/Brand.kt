/*
 * Describes each supported card brand. CardUtils joins initPattern and filler to recognise a brand
 * from its leading digits, and wraps lengthPattern in a lookahead to check the total digit count.
 * Some brands share a code: VISA and VISA_ELECTRON both use "VISA", and MASTERCARD and MAESTRO
 * both use "MSCD".
 */
package com.zenvevan.api.payme.util

import com.zenvevan.api.payme.R

enum class Brand(val code: String,
                 val initPattern: String,
                 val lengthPattern: String,
                 val maxLength: Int,
                 val format: IntArray,
                 val filler: String,
                 val imageId: Int,
                 val secureCodeMaxLength: Int,
                 val cardColor: String,
                 val cardColorFields: String,
                 val cardFormat: String
) {
    /**
     * format lists the indices of the spaces in cardFormat. For example, 4 and 11 are the two gaps
     * in "XXXX XXXXXX XXXXX".
     */
    AMEX("AMEX","^(34|37)", "{15}", 15, intArrayOf(4,11),"(\\d*$)", R.drawable.ic_amex, 4, "888889","fff", "XXXX XXXXXX XXXXX"),
    /**
     * The negative lookahead keeps the electron prefixes out of VISA. For example, "4026…" fails
     * here and matches VISA_ELECTRON instead.
     */
    VISA("VISA","^(?!4026|417500|4508|4844|4913|4917)(4)", "{13,19}", 19, intArrayOf(4,9,14), "(\\d*$)", R.drawable.visa_blanco,3,"07478E", "fff", "XXXX XXXX XXXX XXXX"),
    MASTERCARD("MSCD","(^(5[1-5])|^(22(2[1-9]|([3-9][0-9])))|^(2([3-6][0-9][0-9]))|^(27[0-1][0-9])|^(2720))","{16}",16, intArrayOf(4,9,14), "(\\d*$)", R.drawable.ic_mc,3,"585F65","fff", "XXXX XXXX XXXX XXXX"),
    DINERS_CLUB("DINC","^(36)", "{14}", 14, intArrayOf(4,9,14), "(\\d*$)", R.drawable.ic_diners,3,"E1E2E4","000", "XXXX XXXX XXXX XX"),
    VISA_ELECTRON("VISA","^(4026|417500|4508|4844|4913|4917)", "{16}", 16, intArrayOf(4,9,14), "(\\d*$)", R.drawable.ic_visa,3,"07478E","fff", "XXXX XXXX XXXX XXXX"),
    MAESTRO("MSCD","^(50|5[6-9])", "{12,19}", 19, intArrayOf(4,9,14), "(\\d*$)", R.drawable.ic_maestro,3, "006622","fff", "XXXX XXXX XXXX XXXX")
}
