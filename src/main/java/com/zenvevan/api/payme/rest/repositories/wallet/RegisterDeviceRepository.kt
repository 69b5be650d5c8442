/*
 * Registers the device through WalletRepository, which runs the call on the interactor executor
 * and reports the outcome through the main thread executor.
 */
package com.zenvevan.api.payme.rest.repositories.wallet

import android.content.Context
import com.zenvevan.api.payme.rest.interfaces.wallet.IRegisterDeviceRepository
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import com.zenvevan.api.payme.wallet.models.request.RegisterDeviceRequest
import com.zenvevan.api.payme.wallet.models.response.RegisterDeviceResponse

class RegisterDeviceRepository(context: Context, threadExecutor: IInteractorExecutor, mainThreadExecutor: IMainThreadExecutor) :
    WalletRepository<RegisterDeviceResponse>(threadExecutor, mainThreadExecutor), IRegisterDeviceRepository {

    override fun execute(callback: IRegisterDeviceRepository.Callback, request: RegisterDeviceRequest, signature: String, merchant: String) {
        // The lambda only builds the Call from the service start passes it; the request itself is
        // sent later, when run executes it.
        start(callback) { it.registerDevice(signature, merchant, request) }
    }
}
