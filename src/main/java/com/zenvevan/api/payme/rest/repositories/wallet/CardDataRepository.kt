/*
 * Lists the wallet's cards through WalletRepository, which runs the call on the interactor
 * executor and reports back through the main thread executor.
 */
package com.zenvevan.api.payme.rest.repositories.wallet

import android.content.Context
import com.zenvevan.api.payme.rest.interfaces.wallet.ICardDataRepository
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.response.CardDataResponse

class CardDataRepository(context: Context, threadExecutor: IInteractorExecutor, mainThreadExecutor: IMainThreadExecutor) :
    WalletRepository<CardDataResponse>(threadExecutor, mainThreadExecutor), ICardDataRepository {

    override fun execute(callback: ICardDataRepository.Callback, request: CardDataRequest, signature: String, merchant: String) {
        // start stores the callback and the call in the instance before queuing it, so another
        // execute on the same instance replaces them.
        start(callback) { it.listCards(signature, merchant, request) }
    }
}
