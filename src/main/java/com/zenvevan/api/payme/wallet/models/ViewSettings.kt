/*
 * Models the gateway's screen settings. Each nested class keeps nullable raw values and has helper
 * functions that turn a missing value into a default: a null flag reads as false and a null string
 * as empty. Callers therefore get plain Boolean and String values without null checks.
 */
package com.zenvevan.api.payme.wallet.models

import com.zenvevan.api.payme.wallet.models.response.PaymentFieldsResponse

/**
 * How the gateway wants the payment screen: its public key (Base64 X.509), services, field
 * statuses, brands, logo and colours (hex without '#').
 */
data class ViewSettings(
    var publicKey: String? = null,
    var services: Services? = null,
    var editableFields: PaymentFieldsResponse? = null,
    var availableBrands: List<String>? = null,
    var layout: Layout? = null,
    var design: Design? = null
) {
    /**
     * Each flag stays null when the gateway leaves it out.
     */
    data class Services(
        var wallet: Boolean? = null,
        var planQuota: Boolean? = null,
        var dynamicFields: Boolean? = null
    ) {
        /**
         * Only an explicit true enables the feature; both null and false disable it.
         */
        fun enableWallet(): Boolean = wallet == true

        fun enablePlanQuota(): Boolean = planQuota == true

        fun paymentDynamicFields(): Boolean = dynamicFields == true
    }

    data class Layout(var contentRightTop: String? = null) {
        /**
         * Gives "" when no content is set, never null.
         */
        fun customContentRightTop(): String = contentRightTop.orEmpty()
    }

    data class Design(
        var header: String? = null,
        var statusBar: String? = null,
        var button: String? = null,
        var headerIcon: String? = null
    ) {
        /**
         * Like the other colour getters, this returns "" when the value is absent.
         */
        fun headerBackground(): String = header.orEmpty()

        fun colorStatusBar(): String = statusBar.orEmpty()

        fun backgroundButton(): String = button.orEmpty()

        fun headerIconColor(): String = headerIcon.orEmpty()
    }
}
