/*
 * Device and user of a wallet list request; Crypto signs both.
 */
package com.zenvevan.api.payme.wallet.models.request

data class CardDataRequest(
    var device: String? = null,
    var user: String? = null
)
