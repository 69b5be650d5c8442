/*
 * Card list result: success defaults to false, and the other fields default to null.
 */
package com.zenvevan.api.payme.wallet.models.response

import com.zenvevan.api.payme.wallet.models.Card

data class CardDataResponse (
    var success: Boolean = false,
    var messageCode: String? = null,
    var message: String? = null,
    var cards: MutableList<Card>? = null
)
