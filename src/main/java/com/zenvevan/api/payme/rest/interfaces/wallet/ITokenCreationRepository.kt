/*
 * Declares token registration: execute sends the request with its signature and merchant, and the
 * outcome reaches a callback typed to the registration response.
 */
package com.zenvevan.api.payme.rest.interfaces.wallet

import com.zenvevan.api.payme.wallet.models.request.RegisterTokenRequest
import com.zenvevan.api.payme.wallet.models.response.RegisterTokenResponse

interface ITokenCreationRepository {
    interface Callback : IWalletCallback<RegisterTokenResponse>

    fun execute(callback: Callback, request: RegisterTokenRequest, signature: String, merchant: String)
}
