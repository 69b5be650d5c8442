package com.zenvevan.api.payme.wallet.models

/**
 * Sent with locale, timeout and origin to create the operation; the gateway's answer adds
 * businessService and language.
 */
data class Settings(
    var locale: String? = null,
    var timeout: String? = null,
    var origin: String? = null,
    var businessService: String? = null,
    var language: String? = null
)
