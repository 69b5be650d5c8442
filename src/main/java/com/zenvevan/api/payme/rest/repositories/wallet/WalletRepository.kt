package com.zenvevan.api.payme.rest.repositories.wallet

import com.google.gson.JsonParseException
import com.zenvevan.api.payme.rest.GatewayService
import com.zenvevan.api.payme.rest.RetrofitClient
import com.zenvevan.api.payme.rest.interfaces.wallet.IWalletCallback
import com.zenvevan.api.payme.util.Constants
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IInteractorExecutor
import com.zenvevan.api.payme.wallet.base.executors.interfaces.IMainThreadExecutor
import java.io.IOException
import retrofit2.Call

/**
 * Runs one gateway call on the interactor executor and reports its outcome through the main
 * thread executor: a 2xx body to onSuccess, 401 to onTokenExpires, any other status to onError,
 * an unreadable body to onParseError and a failed connection to onNetworkError.
 */
abstract class WalletRepository<T>(
    private val threadExecutor: IInteractorExecutor,
    private val mainThreadExecutor: IMainThreadExecutor
) : IInteractor {

    private var callback: IWalletCallback<T>? = null
    private var call: Call<T>? = null

    protected fun start(callback: IWalletCallback<T>, call: (GatewayService) -> Call<T>) {
        this.callback = callback
        this.call = call(RetrofitClient.getClient(Constants.ENVDOMAIN).create(GatewayService::class.java))
        threadExecutor.run(this)
    }

    override fun run() {
        val callback = this.callback!!
        val outcome: () -> Unit = try {
            val response = call!!.execute()
            val body = response.body()
            when {
                response.isSuccessful && body != null -> { { callback.onSuccess(body) } }
                response.code() == 401 -> { { callback.onTokenExpires(response.message()) } }
                else -> { { callback.onError("${response.code()} ${response.message()}") } }
            }
        } catch (e: JsonParseException) {
            { callback.onParseError(e.toString()) }
        } catch (e: IOException) {
            { callback.onNetworkError(e.toString()) }
        }
        mainThreadExecutor.execute(Runnable { outcome() })
    }
}
