/*
 * Declares token deletion: execute sends the request with its signature and merchant, and the
 * outcome reaches a callback typed to the deletion response.
 */
package com.zenvevan.api.payme.rest.interfaces.wallet

import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import com.zenvevan.api.payme.wallet.models.response.DeleteTokenResponse

interface ITokenDeleteRepository {
    interface Callback : IWalletCallback<DeleteTokenResponse>

    fun execute(callback: Callback, request: DeleteTokenRequest, signature: String, merchant: String)
}
