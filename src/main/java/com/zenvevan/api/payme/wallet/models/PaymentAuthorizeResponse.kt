/*
 * Holds a payment authorization result: a nullable accepted flag, code and message.
 */
package com.zenvevan.api.payme.wallet.models

data class PaymentAuthorizeResponse(
    var accepted: Boolean? = null,
    var resultCode: String? = null,
    var resultMessage: String? = null
)
