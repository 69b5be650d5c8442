/*
 * Declares the payment gateway's Retrofit endpoints. Each method returns a Call that the caller
 * executes or enqueues. Every method sends the merchant in the Merchant-Id header. All the POST
 * methods also send a Signature header, while the plan quota and payment fields lookups take only
 * the card BIN in the path. The wallet repositories create a service from this interface and
 * choose one method per request.
 */
package com.zenvevan.api.payme.rest

import com.zenvevan.api.payme.bean.PaymentData
import com.zenvevan.api.payme.wallet.models.request.AuthorizeRequest
import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import com.zenvevan.api.payme.wallet.models.request.OperationRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterDeviceRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterTokenRequest
import com.zenvevan.api.payme.wallet.models.response.CardDataResponse
import com.zenvevan.api.payme.wallet.models.response.DeleteTokenResponse
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.models.response.PaymentFieldsResponse
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterDeviceResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterTokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The payment gateway's endpoints, relative to Constants.ENVDOMAIN. Every call names the merchant;
 * operation and authorization carry the merchant's signature key, wallet calls the encrypted
 * SHA-512 signature of their request.
 */
interface GatewayService {

    /**
     * Paths without a leading slash resolve under the base URL's path, so the base URL given to
     * the client needs its trailing slash.
     */
    @POST("api/operation")
    fun createOperation(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: OperationRequest): Call<OperationResponse>

    /**
     * Unlike the other POST calls, the answer is read as PaymentData.
     */
    @POST("api/authorize")
    fun authorize(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: AuthorizeRequest): Call<PaymentData>

    /**
     * The BIN fills the {bin} segment and the currency goes in the query string, so BIN 411111
     * with currency USD asks for api/planquota/411111?currency=USD.
     */
    @GET("api/planquota/{bin}")
    fun planQuota(@Header(MERCHANT) merchant: String, @Path("bin") bin: String, @Query("currency") currencyCode: String): Call<PlanQuotaResponse>

    @GET("api/fields/{bin}")
    fun paymentFields(@Header(MERCHANT) merchant: String, @Path("bin") bin: String): Call<PaymentFieldsResponse>

    @POST("api/wallet/cards")
    fun listCards(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: CardDataRequest): Call<CardDataResponse>

    @POST("api/wallet/token")
    fun registerToken(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: RegisterTokenRequest): Call<RegisterTokenResponse>

    @POST("api/wallet/token/delete")
    fun deleteToken(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: DeleteTokenRequest): Call<DeleteTokenResponse>

    @POST("api/wallet/device")
    fun registerDevice(@Header(SIGNATURE) signature: String, @Header(MERCHANT) merchant: String, @Body request: RegisterDeviceRequest): Call<RegisterDeviceResponse>

    /**
     * The header names are const vals because annotation arguments must be compile-time constants.
     */
    companion object {
        const val SIGNATURE = "Signature"
        const val MERCHANT = "Merchant-Id"
    }
}
