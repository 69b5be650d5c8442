package com.zenvevan.api.payme.wallet.models.request

/**
 * Card number, expiry and security code are encrypted with the gateway's public key;
 * cardholderInformation is the cardholder as a JSON string.
 */
data class RegisterTokenRequest(
    var user: String? = null,
    var device: String? = null,
    var cardNumber: String? = null,
    var expirationDate: String? = null,
    var securityCode: String? = null,
    var cardholderInformation: String? = null
)
