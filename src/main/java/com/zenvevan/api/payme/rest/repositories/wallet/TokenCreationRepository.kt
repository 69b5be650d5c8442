/*
 * Registers a card token through WalletRepository, which runs the call on the interactor executor
 * and reports the outcome through the main thread executor.
 */
package com.zenvevan.api.payme.rest.repositories.wallet

import android.content.Context
import com.zenvevan.api.payme.rest.interfaces.wallet.ITokenCreationRepository
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import com.zenvevan.api.payme.wallet.models.request.RegisterTokenRequest
import com.zenvevan.api.payme.wallet.models.response.RegisterTokenResponse

class TokenCreationRepository(context: Context, threadExecutor: IInteractorExecutor, mainThreadExecutor: IMainThreadExecutor) :
    WalletRepository<RegisterTokenResponse>(threadExecutor, mainThreadExecutor), ITokenCreationRepository {

    override fun execute(callback: ITokenCreationRepository.Callback, request: RegisterTokenRequest, signature: String, merchant: String) {
        // start stores the callback and the call in the instance before queuing it, so another
        // execute on the same instance replaces them.
        start(callback) { it.registerToken(signature, merchant, request) }
    }
}
