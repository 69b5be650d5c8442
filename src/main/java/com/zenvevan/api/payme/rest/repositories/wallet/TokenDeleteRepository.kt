/*
 * Deletes a card token through WalletRepository, which runs the call on the interactor executor
 * and reports the outcome through the main thread executor.
 */
package com.zenvevan.api.payme.rest.repositories.wallet

import android.content.Context
import com.zenvevan.api.payme.rest.interfaces.wallet.ITokenDeleteRepository
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import com.zenvevan.api.payme.wallet.models.response.DeleteTokenResponse

class TokenDeleteRepository(context: Context, threadExecutor: IInteractorExecutor, mainThreadExecutor: IMainThreadExecutor) :
    WalletRepository<DeleteTokenResponse>(threadExecutor, mainThreadExecutor), ITokenDeleteRepository {

    override fun execute(callback: ITokenDeleteRepository.Callback, request: DeleteTokenRequest, signature: String, merchant: String) {
        // The lambda only builds the Call from the service start passes it; the request itself is
        // sent later, when run executes it.
        start(callback) { it.deleteToken(signature, merchant, request) }
    }
}
