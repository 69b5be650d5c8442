package com.zenvevan.api.payme.wallet.models

/**
 * id is the device. confirmed is the saved card's confirmation as the token registration
 * returned it.
 */
data class FeaturesAuthorizeWallet(
    var id: String? = null,
    var requiredOtp: Boolean? = null,
    var confirmed: Boolean? = null
)
