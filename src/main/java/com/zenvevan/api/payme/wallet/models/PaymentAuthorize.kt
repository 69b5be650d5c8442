package com.zenvevan.api.payme.wallet.models

/**
 * Card number, expiry and security code travel encrypted with the gateway's public key; a saved
 * card travels as its token and security token instead.
 */
data class PaymentAuthorize(
    var cardNumber: String? = null,
    var expiryDate: String? = null,
    var securityCode: String? = null,
    var token: String? = null,
    var securityToken: String? = null,
    var cardholderInformation: CardHolder? = null
)
