package com.zenvevan.api.payme.wallet.pay.activities

import com.zenvevan.api.payme.bean.PaymentData
import com.zenvevan.api.payme.rest.GatewayService
import com.zenvevan.api.payme.rest.RetrofitClient
import com.zenvevan.api.payme.util.Constants
import com.zenvevan.api.payme.wallet.models.request.AuthorizeRequest
import com.zenvevan.api.payme.wallet.models.request.OperationRequest
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.models.response.PaymentFieldsResponse
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gateway calls of the payment screen. Each answer is handed to the activity on its main thread.
 */
private fun gateway(): GatewayService =
    RetrofitClient.getClient(Constants.ENVDOMAIN).create(GatewayService::class.java)

private fun <T> PayActivity.enqueue(call: Call<T>, onAnswer: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
    call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            runOnUiThread { onAnswer(response) }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            println("${call.request().url()}: $t")
            runOnUiThread { onFailure(t) }
        }
    })
}

private fun PayActivity.failureData(t: Throwable): PaymentData =
    if (t is SocketTimeoutException) buildTimeoutError() else buildCommnicationError()

/**
 * Creates the operation; a refused or unreadable answer ends in the general error, a failed
 * connection in the timeout or communication error, returned to the merchant.
 */
fun PayActivity.callCreateOperationWS(request: OperationRequest, signature: String, merchantId: String) {
    enqueue<OperationResponse>(gateway().createOperation(signature, merchantId, request),
        { setupPayActivityViews(it.body()) },
        {
            dialog?.dismiss()
            Thread(returnToOriginApp(failureData(it))).start()
        })
}

/**
 * Sends the authorization; its answer, or the error that stands for it, is what the result page
 * shows and what goes back to the merchant.
 */
fun PayActivity.callPayWS(request: AuthorizeRequest, signature: String, merchantId: String) {
    val show: (PaymentData) -> Unit = {
        paymentDataToClient = it
        makeResponseAuthorizeResult(it)
    }
    enqueue<PaymentData>(gateway().authorize(signature, merchantId, request),
        { show(it.body() ?: buildGeneralError()) },
        { show(failureData(it)) })
}

/**
 * Plans and quotas for the card's BIN; without an answer the plan spinners stay as they are.
 */
fun PayActivity.callPlanQuotaWS(bin: String, currencyCode: String, merchantId: String) {
    enqueue<PlanQuotaResponse>(gateway().planQuota(merchantId, bin, currencyCode),
        { response -> response.body()?.let { setupPlanQuota(it) } ?: println("callPlanQuotaWS: ${response.code()}") },
        { })
}

/**
 * The cardholder fields the gateway wants for the card's BIN; without them the default fields stay.
 */
fun PayActivity.callRequestFieldsWS(bin: String, merchantId: String) {
    enqueue<PaymentFieldsResponse>(gateway().paymentFields(merchantId, bin),
        { response ->
            val fields = response.body()
            if (fields != null && fields.success) setupDynamicFields(fields)
            else setupDefaultDynamicFields(fields?.message ?: "${response.code()} ${response.message()}")
        },
        { setupDefaultDynamicFields(it.toString()) })
}
