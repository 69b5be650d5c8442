package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.wallet.models.request.AuthorizeRequest
import com.zenvevan.api.payme.wallet.models.request.CardDataRequest
import com.zenvevan.api.payme.wallet.models.response.CardDataResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterDeviceResponse
import com.zenvevan.api.payme.wallet.models.response.RegisterTokenResponse
import com.zenvevan.api.payme.wallet.pay.fragments.CardViewFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment

class PayActivity : AppCompatActivity(),
        RegularDataInputFragment.OnFragmentInteractionListener,
        PayResultFragment.OnResultFragmentListener {

    private var merchantId: String = "" // Mid: es el id de comercio.
    private var merchantSignature:String = ""

    private var authorizeRequest: AuthorizeRequest = AuthorizeRequest()

    private var enabledWallet:Boolean = false

    private var cardNumberField: Fragment? = null
    private var expirationField: Fragment? = null
    private var secureCodeField: Fragment? = null
    private var firstNameField: Fragment? = null
    private var lastNameField: Fragment? = null
    private var docField: Fragment? = null
    private var emailField: Fragment? = null
    private var payField: Fragment? = null

    // Flags
    private var merchantEnabledMpos:Boolean = true

    // API Fields objects
    private var userCode:String = ""
    private var publicKey:String = ""

    // Source Fragments
    private var fragmentsWallet: ArrayList<Fragment> = ArrayList()

    // Dialogs
    private var dialog: Dialog? = null

    private var localStorage: AppPrefs? = null

    internal fun callAddCardResponse(response: RegisterTokenResponse?) {
        println("callAddCardResponse: $response " )

        // Payment goes ahead even when the response is null or failed, so the card fields typed by
        // the user are still sent. A null success flag throws here.
        if( response != null && response.success!! && response.cards != null){
            // The last card in the list is taken as the one just registered. An empty list throws
            // NoSuchElementException.
            val card = response.cards!!.last()

            // Only whether the token is present is logged, never its value.
            println("card.securityToken: ${if (card.securityToken != null) "****" else "null"} " )

            authorizeRequest.features!!.wallet!!.confirmed = card.confirmed
            // Card number, expiry and security code are cleared so the request pays with the
            // stored token only.
            authorizeRequest.payment!!.cardNumber = null
            authorizeRequest.payment!!.expiryDate = null
            authorizeRequest.payment!!.securityCode = null
            authorizeRequest.payment!!.token = card.token
            authorizeRequest.payment!!.securityToken = card.securityToken!!
            // The security token is stored under userCode, so each user keeps their own token.
            localStorage?.save(userCode, card.securityToken!!)
        }

        callPayWS(this,authorizeRequest, merchantSignature, merchantId)
    }

    internal fun callAddDeviceResponse(response:RegisterDeviceResponse?) {
        println("callAddDevice: $response " )

        if(response != null && response.success!!) {

            for(c in response.cards!!) {
                println("c: $c")
                // Only the card whose token matches the pending payment is updated. The first
                // match wins, and a match without a security token is skipped.
                if (authorizeRequest.payment!!.token == c.token && c.securityToken != null) {
                    authorizeRequest.payment!!.securityToken = c.securityToken!!
                    localStorage?.save(userCode, authorizeRequest.payment!!.securityToken!!)
                    break
                }
            }
        }

        println("authorizeRequest: $authorizeRequest " )

        // This runs whatever the device response was. On failure or no match, the request keeps
        // its previous securityToken.
        callPayWS(this,authorizeRequest, merchantSignature, merchantId)
    }

    private  fun createDynamicFields() {

        println("createDynamicFields....")

        this.cardNumberField = buildCardNumberInput(this)
        this.expirationField = buildExpirationDateInput(this)
        this.secureCodeField = buildSecureCodeInput(this)

        this.firstNameField = buildCardholderNameInput(this)
        this.lastNameField = buildCardholderLastNameInput(this)
        this.docField = buildCardholderDocumentInputs(this)
        this.emailField = buildCardholderEmailInput(this)
        // Use the same wallet condition as setupCards, so the pay button and the card list agree
        // on wallet mode.
        this.payField = buildPayInput(this,(enabledWallet && this.userCode.isNotEmpty()))
    }

    private fun setupCards() {

        println("setupCards...")

        this.dialog?.findViewById<TextView>(R.id.progressBarText)?.let {
            it.text = "Cargando tarjetas"
        }

        if(enabledWallet && this.userCode.isNotEmpty()) { // use wallet cards only if is supported.

            println("A")

            // UserCode identifica al usuario para obtener sus tarjetas almacenadas.
            callListCard(this,this.publicKey, CardDataRequest(getDevice(), userCode),merchantId)

        } else { // No se visualizan las tarjetas almacenadas (modulo wallet).

            println("B")

            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

            setupCardsAdapter(this.fragmentsWallet)

        }
    }

    internal fun setCardsWallet(response: CardDataResponse?) {

        println("$response")

        // This stays false when the response or its card list is null, which shows the
        // manual-entry arrow.
        var isMobile = false
        // Si tiene tarjetas almacenadas, proceder a cargarlas.
        response?.cards?.let { list ->

            if(response.success && list.isNotEmpty()) {
                for (c in list) {

                    // Cards are appended, so entries from earlier calls stay in the list.
                    this.fragmentsWallet.add( // this. fragments represents the stored cards list.
                            CardViewFragment.newInstance(
                                    showClearButton = false,
                                    card = c,
                                    hasScanMpos = merchantEnabledMpos,
                                    listener = null
                            )
                    )
                }

                isMobile = true

            } else {
                isMobile = false
            }
        }

        if(isMobile) {

            println("setCardsWallet.A")

            // Hay tarjetas almacenadas.
            findViewById<ImageView>(R.id.ic_plus).visibility = View.VISIBLE
            // INVISIBLE keeps the arrow's layout space, while GONE in the other branch removes it.
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE

        } else {

            println("setCardsWallet.B")

            findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
        }

        setupCardsAdapter(this.fragmentsWallet)
    }

}
