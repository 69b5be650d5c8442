package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.MerchantOperationData
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.util.security.Crypto
import com.zenvevan.api.payme.wallet.models.CardHolder
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorize
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizePlanQuota
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizeReserved
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizeWallet
import com.zenvevan.api.payme.wallet.models.OperationAuthorize
import com.zenvevan.api.payme.wallet.models.PaymentAuthorize
import com.zenvevan.api.payme.wallet.models.SettingsAuthorize
import com.zenvevan.api.payme.wallet.models.request.AuthorizeRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterDeviceRequest
import com.zenvevan.api.payme.wallet.models.request.RegisterTokenRequest
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import com.google.gson.Gson
import java.util.Locale

internal class PayActivity : AppCompatActivity(),
    RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {

    private lateinit var fieldsAdapter: FieldsPagerAdapter

    private var merchantOperationData : MerchantOperationData? = null
    private var operationResponse : OperationResponse? = null
    private var planQuotaResponse: PlanQuotaResponse? = null
    private var localStorage: AppPrefs? = null
    private var dialog : Dialog? = null


    private var fragmentsFields = ArrayList<Fragment>()
    private var merchantId = ""
    private var publicKey = ""
    private var userCode = ""
    private var businessService = "ecommerce"
    private var merchantSignature = ""
    private var authorizeRequest = AuthorizeRequest()
    private var enablePlanQuota: Boolean = false

    private fun authorizePayment() {

        var validateSend = true
        if (enablePlanQuota) {
            // The last page is assumed to be the PayFragment that holds the plan and quota
            // spinners.
            val fragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
            if (fragment.spPlanes != null && fragment.spPlanes?.visibility == View.VISIBLE) {
                // Position 0 of both spinners is a placeholder, so a real choice starts at 1
                if (fragment.spPlanes?.selectedItemPosition!! < 1)
                    (fragment.spPlanes?.getChildAt(0) as? TextView)?.setTextColor(Color.RED)

                if (fragment.spQuotas?.selectedItemPosition!! < 1)
                    (fragment.spQuotas?.getChildAt(0) as? TextView)?.setTextColor(Color.RED)

                // Stays true when plan quotas are disabled or the plan spinner is hidden, so only
                // a visible spinner can block sending.
                validateSend =
                    fragment.spPlanes?.selectedItemPosition!! >= 1 && fragment.spQuotas?.selectedItemPosition!! >= 1
            }

        }

        println("===================================================================")
        println("Pay.validateSend: $validateSend ")

        if(validateSend){
            val device = getDevice()
            val viewPager = findViewById<FieldsViewPager>(R.id.fields_pager)
            // The last pager child is taken to be the pay page's RelativeLayout, which holds the
            // rememberCard checkbox.
            val view = viewPager.getChildAt(fragmentsFields.size -1) as RelativeLayout

            val rememberMe = view.findViewById<AppCompatCheckBox>(R.id.rememberCard).isChecked

            val requestRegisterToken = RegisterTokenRequest()
            requestRegisterToken.user = userCode
            requestRegisterToken.device = device

            val operation = operationResponse!!.operation?.operation
            val operationRequest = OperationAuthorize()
            operationRequest.number = operation?.number
            operationRequest.amount = operation?.amount
            operationRequest.currencyCode = operation?.currencyCode
            operationRequest.currencyNumeric = operation?.currencyNumeric
            operationRequest.productDescription = operation?.productDescription
            operationRequest.customer = operation?.customer
            operationRequest.billing = operation?.customer
            operationRequest.shipping = operation?.customer
            val customer = operation?.customer

            val featuresAuthorize = FeaturesAuthorize().apply {
                reserved = merchantOperationData?.features?.reserved?.map {
                    FeaturesAuthorizeReserved(it.name, it.value)
                }?.toMutableList()
            }

            val operationSettings = operationResponse!!.operation?.settings
            val settings = SettingsAuthorize().apply {
                businessService = operationSettings?.businessService?.uppercase(Locale.getDefault())
                language = operationSettings?.language
                responseType = "extended"
            }

            // These defaults come from the operation's customer and are overwritten by the name,
            // lastname, document and email pages when they exist. The email !! throws if the
            // customer or its email is null.
            val cardHolder = CardHolder().apply {
                name = customer?.name
                lastname = customer?.lastname
                documentType = ""
                documentNumber = ""
                email = customer?.email!!
            }

            val paymentAuthorize = PaymentAuthorize()
            paymentAuthorize.cardholderInformation = cardHolder

            val crypto = Crypto()
            for (index in 0 until fragmentsFields.size) {

                // Pager child index and adapter item index are assumed to refer to the same page.
                val viewChild = (findViewById<FieldsViewPager>(R.id.fields_pager)).getChildAt(index)
                val arguments = fieldsAdapter.getItem(index).arguments

                // The "tag" argument is stored in any type whose string form parses as an int, and
                // it decides which field this page supplies. Unknown tags are ignored.
                when (arguments!!.get("tag").toString().toInt()) {
                    0 -> {
                        val value = viewChild.findViewById<EditText>(R.id.input).text.toString()
                            .replace(" ", "")
                        requestRegisterToken.cardNumber = crypto.encrypt(value, publicKey)
                        paymentAuthorize.cardNumber = crypto.encrypt(value, publicKey)
                    }

                    1 -> {
                        val value =
                            viewChild.findViewById<EditText>(R.id.input).text.toString().replace(
                                "/", ""
                            )
                        requestRegisterToken.expirationDate = crypto.encrypt(value, publicKey)
                        paymentAuthorize.expiryDate = crypto.encrypt(value, publicKey)
                    }

                    2 -> {
                        val value = viewChild.findViewById<EditText>(R.id.input).text.toString()
                        // Encrypted once so the token request and the payment carry the same
                        // ciphertext.
                        val valueCrypt = crypto.encrypt(value, publicKey)

                        requestRegisterToken.securityCode = valueCrypt
                        paymentAuthorize.securityCode = valueCrypt
                    }

                    3 -> {
                        val value = viewChild.findViewById<EditText>(R.id.input).text.toString()
                        cardHolder.name = value
                    }

                    4 -> {
                        val value = viewChild.findViewById<EditText>(R.id.input).text.toString()
                        cardHolder.lastname = value
                    }

                    5 -> {
                        viewChild.findViewById<Spinner>(R.id.spDocumentType).also {
                            // Spinner order must match these codes. Any other position sends an
                            // empty document type.
                            cardHolder.documentType = when (it.selectedItemPosition) {
                                0 -> "DNI"
                                1 -> "FOREIGNCARD"
                                2 -> "PASSPORT"
                                else -> ""
                            }
                        }

                        val value =
                            viewChild.findViewById<EditText>(R.id.txtDocumentNumber).text.toString()
                        cardHolder.documentNumber = value
                    }

                    6 -> {
                        cardHolder.email =
                            viewChild.findViewById<EditText>(R.id.input).text.toString()
                    }

                    7 -> {
                        if (enablePlanQuota) {
                            val fragment =
                                fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
                            if (fragment.spPlanes != null && fragment.spPlanes?.visibility == View.VISIBLE) {

                                // The minus 1 drops the placeholder, so spinner position 1 gives
                                // planPosition 0 and id "00", and position 2 gives 1 and "02".
                                val planPosition = fragment.spPlanes?.selectedItemPosition!! - 1
                                val quotaPosition = fragment.spQuotas?.selectedItemPosition!! - 1
                                val idPlan = if (planPosition == 0) "00" else "02"
                                var idQuota = ""
                                // The quota id is the key at quotaPosition in the map's iteration
                                // order. For example, position 3 gives index 2, which is the third
                                // key. If no key matches, idQuota stays "".
                                for ((keyIndex, key) in planQuotaResponse?.getCuotas(idPlan)!!.keys.withIndex()) {
                                    if (keyIndex == quotaPosition) idQuota = key
                                }

                                println("idPlan: $idPlan ")
                                println("idQuota: $idQuota ")
                                featuresAuthorize.planQuota = FeaturesAuthorizePlanQuota(idQuota, idPlan)
                            }
                        }
                    }
                }
            }

            // These are references, so later changes to featuresAuthorize or paymentAuthorize,
            // such as the wallet set below, still show in authorizeRequest.
            authorizeRequest.payment = paymentAuthorize
            authorizeRequest.operation = operationRequest
            authorizeRequest.settings = settings
            authorizeRequest.features = featuresAuthorize

            // Shown before any of the three network branches start. It is skipped when no dialog
            // was created.
            dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Autorizando Pago"
            dialog?.show()

            if (getCurrentCardIsNew()) {

                println("Pay.Card.New")

                if (rememberMe) {

                    println("Pay.Card.New.rememberMe.Yes")

                    featuresAuthorize.wallet = FeaturesAuthorizeWallet(
                        id = device,
                        requiredOtp = false
                    )

                    // The hash is built from the already encrypted card fields. The hash is then
                    // encrypted with the same public key to form the signature.
                    val add = Crypto().getWalletAddSha512(
                        cardNumber = requestRegisterToken.cardNumber,
                        securityCode = requestRegisterToken.securityCode,
                        expirationDate = requestRegisterToken.expirationDate,
                        user = userCode,
                        deviceId = device,
                        merchantID = merchantId
                    )

                    val signature = crypto.encrypt(add, publicKey)
                    val request = RegisterTokenRequest(
                        user = userCode,
                        device = device,
                        cardNumber = requestRegisterToken.cardNumber,
                        expirationDate = requestRegisterToken.expirationDate,
                        securityCode = requestRegisterToken.securityCode,
                        cardholderInformation = Gson().toJson(cardHolder),
                    )

                    callAddCard(this, merchantId, signature, request)

                } else {

                    println("Pay.Card.New.rememberMe.Not")

                    callPayWS(this, authorizeRequest, merchantSignature, merchantId)
                }
            } else {

                println("Pay.Card.Update")

                val card = getCurrentCard()

                // A saved card is identified by its token, so the raw card number and expiry are
                // not sent.
                authorizeRequest.payment!!.cardNumber = null
                authorizeRequest.payment!!.expiryDate = null
                authorizeRequest.features!!.wallet = FeaturesAuthorizeWallet(
                    id = device,
                    requiredOtp = card.confirmed
                )
                authorizeRequest.payment!!.token = card.token

                val token = localStorage?.get(userCode)
                // Takes the device-registration path when the card demands a security code or when
                // no security token is stored for this user. token!! throws if nothing is stored
                // while codeRequired is false.
                if (card.codeRequired!! || (!card.codeRequired!! && token!!.isEmpty())) {
                    println("Pay.Card.Update.codeRequired.YES")

                    println("deviceId: $device ")

                    val signatureDevice = crypto.encrypt(
                        Crypto().getWalletUpdateSha512(
                            merchantID = merchantId,
                            token = card.token!!,
                            user = userCode,
                            deviceID = device,
                        ), publicKey
                    )

                    // Sends the encrypted security code typed on the security-code page. It stays
                    // null if no such page exists.
                    val requestAddDevice = RegisterDeviceRequest(
                        userCode,
                        device,
                        card.token,
                        paymentAuthorize.securityCode
                    )


                    callAddDevice(this, signatureDevice, requestAddDevice, merchantId)
                } else {
                    println("Pay.Card.Update.codeRequired.NOT")

                    // The stored security token replaces the security code for cards that do not
                    // require one.
                    authorizeRequest.payment!!.securityCode = null
                    authorizeRequest.payment!!.securityToken = token
                    callPayWS(this, authorizeRequest, merchantSignature, merchantId)
                }
            }
        }
    }

}
