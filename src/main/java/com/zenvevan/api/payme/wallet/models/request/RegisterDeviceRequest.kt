package com.zenvevan.api.payme.wallet.models.request

/**
 * securityCode is encrypted with the gateway's public key.
 */
data class RegisterDeviceRequest(
    var user: String? = null,
    var device: String? = null,
    var token: String? = null,
    var securityCode: String? = null
)
