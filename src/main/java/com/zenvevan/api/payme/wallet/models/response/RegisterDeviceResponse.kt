package com.zenvevan.api.payme.wallet.models.response

import com.zenvevan.api.payme.wallet.models.Card

/**
 * The user's saved cards; the one registered on the device carries its new security token.
 */
data class RegisterDeviceResponse(
    var success: Boolean? = null,
    var messageCode: String? = null,
    var message: String? = null,
    var cards: List<Card>? = null
)
