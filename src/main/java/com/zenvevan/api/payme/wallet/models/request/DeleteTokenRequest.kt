/*
 * Device, user and token of a card deletion; Crypto signs all three.
 */
package com.zenvevan.api.payme.wallet.models.request

data class DeleteTokenRequest(
    var device: String? = null,
    var user: String? = null,
    var token: String? = null
)
