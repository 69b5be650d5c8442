/*
 * Declares device registration: execute sends the request with its signature and merchant, and the
 * outcome reaches a callback typed to the registration response.
 */
package com.zenvevan.api.payme.rest.interfaces.wallet

import com.zenvevan.api.payme.wallet.models.request.RegisterDeviceRequest
import com.zenvevan.api.payme.wallet.models.response.RegisterDeviceResponse

interface IRegisterDeviceRepository {
    interface Callback : IWalletCallback<RegisterDeviceResponse>

    fun execute(callback: Callback, request: RegisterDeviceRequest, signature: String, merchant: String)
}
