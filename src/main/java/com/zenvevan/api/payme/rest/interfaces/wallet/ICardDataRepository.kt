/*
 * Declares how wallet cards are fetched: execute sends the request with signature and merchant,
 * answering through a callback typed to card data.
 */
package com.zenvevan.api.payme.rest.interfaces.wallet

import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.response.CardDataResponse

interface ICardDataRepository {
    interface Callback : IWalletCallback<CardDataResponse>

    fun execute(callback: Callback, request: CardDataRequest, signature: String, merchant: String)
}
