package com.zenvevan.api.payme.wallet.models.response

import com.zenvevan.api.payme.wallet.models.Card

/**
 * The user's saved cards after the registration; the new card is the last.
 */
data class RegisterTokenResponse(
    var success: Boolean? = null,
    var messageCode: String? = null,
    var message: String? = null,
    var cards: List<Card>? = null
)
