/*
 * Outcome of deleting a saved card: success flag, code and message.
 */
package com.zenvevan.api.payme.wallet.models.response

data class DeleteTokenResponse(
    var success: Boolean? = null,
    var messageCode: String? = null,
    var message: String? = null
)
