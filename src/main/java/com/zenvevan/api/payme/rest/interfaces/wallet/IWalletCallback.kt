package com.zenvevan.api.payme.rest.interfaces.wallet

/**
 * What a wallet repository reports, on the main thread: the answer, or why there is none.
 */
interface IWalletCallback<T> {
    fun onSuccess(response: T)

    fun onError(error: String)

    fun onNetworkError(error: String)

    fun onTokenExpires(error: String)

    fun onParseError(error: String)
}
