/*
 * Holds shared constants: default field length limits, the string keys for extras and bundles, and
 * the request code 24. ENVDOMAIN is the only mutable value.
 */
package com.zenvevan.api.payme.util

class Constants {

    companion object {

        /**
         * Empty until assigned. As a companion var, one value is shared across the whole process.
         */
        var ENVDOMAIN : String =""

        /**
         * The card number default of 19 equals the largest Brand.maxLength. The secure code
         * default of 4 equals AMEX's secure code length.
         */
        const val CARD_NUMBER_MAX_LENGTH_DEFAULT = 19
        const val EXPIRATION_DATE_MAX_LENGTH_DEFAULT = 5
        const val SECURE_CODE_MAX_LENGTH_DEFAULT = 4
        const val EMAIL_LENGTH_DEFAULT = 100
        const val FIRSTNAME_LENGTH_DEFAULT = 50
        const val LASTNAME_LENGTH_DEFAULT = 50

        const val EXTRA_ENABLED_MPOS = "EXTRA_ENABLED_MPOS"
        const val EXTRA_PAYMENT = "EXTRA_PAYMENT"
        const val EXTRA_MERCHANT_ENVDOMAIN = "EXTRA_MERCHANT_ENV"
        const val EXTRA_MERCHANT_OPERATION = "EXTRA_MERCHANT_OPERATION"
        const val PAYME_RESPONSE_BUNDLE = "PAYME_RESPONSE_BUNDLE"
        const val PAYME_BUNDLE = "PAYME_BUNDLE"

        const val REQUEST_CODE_PAYME = 24

    }
}
