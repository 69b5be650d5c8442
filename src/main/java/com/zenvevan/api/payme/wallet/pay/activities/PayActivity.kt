/*
 * Runs a card-payment screen. It reads the merchant's operation from the launching intent and
 * sends it to callCreateOperationWS. From the operation response it configures itself: public key,
 * wallet user code, plan and quota and dynamic-field switches, which holder fields appear, and the
 * merchant's colours. It then builds two linked pagers: one of card pages (stored wallet cards
 * followed by a single new-card page) and one of input-field pages (card number, expiry, CVV,
 * optional holder fields, then the pay page). The user moves through the fields with the arrows,
 * and rightNav checks each value before letting them advance. The pay button builds an encrypted
 * authorize request that goes out either directly through callPayWS or after a token or device
 * registration whose response handler then calls callPayWS. Many methods depend on two shared
 * lists, fragmentsWallet and fragmentsFields, and index their last element as the new-card page
 * and the pay page.
 */
package com.zenvevan.api.payme.wallet.pay.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.InputFilter
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.viewpagerindicator.CirclePageIndicator
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.MerchantOperationData
import com.zenvevan.api.payme.bean.PaymentData
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.util.CardEditableFieldTag
import com.zenvevan.api.payme.util.CardUtils
import com.zenvevan.api.payme.util.Constants
import com.zenvevan.api.payme.util.external.MagReadService
import com.zenvevan.api.payme.util.images.ImageLoader
import com.zenvevan.api.payme.util.security.Crypto
import com.zenvevan.api.payme.wallet.models.Card
import com.zenvevan.api.payme.wallet.models.CardHolder
import com.zenvevan.api.payme.wallet.models.Customer
import com.zenvevan.api.payme.wallet.models.EnvDomain
import com.zenvevan.api.payme.wallet.models.Features
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorize
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizePlanQuota
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizeReserved
import com.zenvevan.api.payme.wallet.models.FeaturesAuthorizeWallet
import com.zenvevan.api.payme.wallet.models.Operation
import com.zenvevan.api.payme.wallet.models.OperationAuthorize
import com.zenvevan.api.payme.wallet.models.PaymentAuthorize
import com.zenvevan.api.payme.wallet.models.Settings as SettingsModel
import com.zenvevan.api.payme.wallet.models.SettingsAuthorize
import com.zenvevan.api.payme.wallet.models.Wallet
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
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.CardViewFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements the listener callbacks of the field and result fragments: onRegularFragmentEdit,
 * onRealNumber, onBrandDetected and onInputEmpty mirror typed input onto the card preview, and
 * closePayResultFragment ends the activity with the payment result.
 */
class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {

    /****************************************************************************************
     * Wallet Pay activity
     */


    /**
     * Local Variables SDK
     */
    private var availableBrands: List<String>? = null
    /**
     * Filled in setupConf only when isBcri is false and the gateway sent availableBrands, as the
     * brands present in both lists. In this class it is only logged; the new-card page is given
     * availableBrands instead.
     */
    private var intersectBrands: List<String>?= null
    /**
     * Set by onBrandDetected while the new-card page is current. rightNav reads its code to
     * require a four-digit CVV for "AMEX" on a new card, and stays null until a brand has been
     * detected.
     */
    private var selectedBrandSpec: Brand? = null

    /**
     * Copied from the merchant settings. onCreate dereferences it with a double-bang, so a
     * merchant operation without brands stops the activity before any call is made.
     */
    private var merchantBrands : List<String>? = null

    /**
     * Sent with every gateway call and mixed into both SHA-512 wallet signatures built in
     * authorizePayment.
     */
    private var merchantId: String = "" // Mid: es el id de comercio.
    /**
     * Passed to the create-operation call and to every callPayWS call.
     */
    private var merchantSignature: String = ""
    /**
     * Must be non-empty before setupConf will take enableWallet from the gateway's services, so an
     * empty value keeps the wallet switched off.
     */
    private var merchantUserCode: String = ""
    /**
     * Gate for enablePlanQuota: when false, setupConf never asks the services whether plans and
     * quotas are allowed.
     */
    private var merchantPlanQuota: Boolean = false
    /**
     * Parcelable read from the bundle in onCreate. It supplies ids, signature, customer, currency
     * symbol and the reserved features copied into the authorize request.
     */
    private var merchantOperationData: MerchantOperationData? = null
    /**
     * When true, onCreate creates the magnetic reader service, the lifecycle methods start and
     * stop it, and every card page is built with hasScanMpos set.
     */
    private var merchantEnabledMpos: Boolean = true
    /**
     * A single request object kept for the life of the activity. authorizePayment fills it, and
     * callAddCardResponse or callAddDeviceResponse may replace its token fields before callPayWS
     * sends it, so values from an earlier attempt stay unless overwritten.
     */
    private var authorizeRequest = AuthorizeRequest()
    /**
     * Stored by setupPlanQuota only when errorCode is "00". authorizePayment maps the spinner
     * positions back to plan and quota ids through it, so it must be set whenever the plan spinner
     * is visible.
     */
    var planQuotaResponse: PlanQuotaResponse? = null



    /**
     * Built in setupFieldsAdapter. The reader handler checks isInitialized before using it; every
     * other access assumes setupFieldsAdapter has run.
     */
    private lateinit var fieldsAdapter: FieldsPagerAdapter
    /**
     * Built in setupCardsAdapter. getCurrentCardIsNew and getCurrentCard read it, so any path that
     * calls them before the card pager exists throws.
     */
    private lateinit var walletAdapter: WalletPagerAdapter
    /**
     * Created at the end of setupConf. It stores the card security token under the key userCode,
     * and is read when deciding whether a stored card needs its CVV.
     */
    var localStorage: AppPrefs? = null
    private var operationResponse: OperationResponse? = null
    /**
     * Placed into fragmentLayout by makeResponseAuthorizeResult after setInputData has filled it.
     */
    internal var resultFragment = PayResultFragment()
    /**
     * One progress dialog, built by createCommonDialog and reused for every wait; callers change
     * its progressBarText before showing it.
     */
    internal var dialog: Dialog? = null
    /**
     * The payment result that closePayResultFragment hands back to the caller after its delay.
     */
    internal var paymentDataToClient: PaymentData? = null
    private var mReadService: MagReadService? = null

    /**
     * Taken from viewSettings.publicKey. Card number, expiry, CVV and both wallet signatures are
     * encrypted with it, and it stays empty if the response omits it.
     */
    private var publicKey: String = ""
    /**
     * Wallet user from the operation response. It is the key under which localStorage keeps the
     * security token, and wallet cards are listed and registered for it.
     */
    private var userCode: String = ""
    /**
     * Lowercased in setupConf. Comparisons elsewhere use "eCommerce".toLowerCase(), which equals
     * this default, so only the "ecommerce" service can skip the CVV for a stored card.
     */
    private var businessService = "ecommerce"

    /**
     * Optional Configurations
     */
    private var enablePlanQuota = false
    /**
     * True only when the merchant lists exactly one brand and it is "BCRI" in any case. rightNav
     * then rejects card numbers of any other brand, and setupConf skips the brand intersection.
     */
    private var isBcri = false
    /**
     * Created by loadingFields and removed by setupDefaultDynamicFields. Calling
     * setupDefaultDynamicFields before loadingFields has run would touch it uninitialised.
     */
    private lateinit var progressBarFields: ProgressBar
    /**
     * When true, a valid card number in rightNav triggers a field request for its first six
     * digits, and the next page is shown only once setupDefaultDynamicFields runs.
     */
    private var paymentDynamicFields: Boolean = false
    /**
     * All eight field fragments are built together by createDynamicFields. setupFields and
     * setupDynamicFields decide which of them are pages, and compare them by identity.
     */
    private lateinit var cardNumberField: Fragment
    private lateinit var expirationField: Fragment
    private lateinit var secureCodeField: Fragment
    private lateinit var firstNameField: Fragment
    private lateinit var lastNameField: Fragment
    private lateinit var docField: Fragment
    private lateinit var emailField: Fragment
    /**
     * True only when merchantUserCode is non-empty and the services enable the wallet. Combined
     * with a non-empty userCode, it decides whether stored cards are listed and whether the
     * remember checkbox is shown.
     */
    private var enabledWallet: Boolean = false
    private lateinit var payField: Fragment


    /**
     * Each status starts UNDEFINED, is replaced by the editable-field settings in setupConf, and
     * can be raised to VISIBLE or EDITABLE by setupDynamicFields. VISIBLE shows the page
     * read-only, EDITABLE lets the user type and turns on validation.
     */
    private var statusEmail = StatusField.UNDEFINED
    /**
     * Email value that is put back into the email field when the fields are cleared.
     */
    private var statusEmailValue = ""
    /**
     * Decides whether the document page is added and whether its number box is enabled and checked
     * in rightNav.
     */
    private var statusDocument = StatusField.UNDEFINED
    /**
     * One status covers both the first-name and last-name pages, which are always added or removed
     * as a pair.
     */
    private var statusHolderName = StatusField.UNDEFINED
    /**
     * First name value that is put back into the first name field when the fields are cleared.
     */
    private var statusHolderNameValue = ""
    /**
     * Last name value that is put back into the last name field when the fields are cleared.
     */
    private var statusHolderLastNameValue = ""

    /**
     * Field pages in pager order: card number, expiry and CVV at indexes 0 to 2, then any of first
     * name, last name, document and email, with the pay page always last. Code reads these indexes
     * directly, so that order must be kept.
     */
    private var fragmentsFields = ArrayList<Fragment>() // Todos los campos
    /**
     * Stored-card pages in gateway order, with the new-card page appended last by
     * setupCardsAdapter; index size - 1 is always that new-card page.
     */
    private var fragmentsWallet = ArrayList<Fragment>() // Todas las tarjetas del wallet

    /**
     * Any missing required value in the bundle throws here, before any view is configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        setDimensionsCardView()

        // The double-bang means the activity cannot start without the PAYME_BUNDLE extra.
        val extra = intent.getBundleExtra(Constants.PAYME_BUNDLE)!!

        // Falls back to the development domain when the caller sends no environment. The value is
        // stored in the global Constants, so every later request in the process uses it.
        val envMerchant = extra.getString("EXTRA_MERCHANT_ENV", EnvDomain.DEVELOPMENT.url)
        Constants.ENVDOMAIN = envMerchant
        this.merchantOperationData = extra.getParcelable("EXTRA_MERCHANT_OPERATION")
        this.merchantEnabledMpos = extra.getBoolean("EXTRA_ENABLED_MPOS", true)

        // Each of these four values is required: a null anywhere along the chain throws a
        // NullPointerException.
        this.merchantId = merchantOperationData?.settings?.identifier!!
        this.merchantSignature = merchantOperationData?.data?.signatureKey!!
        this.merchantUserCode = merchantOperationData?.features?.wallet?.userCommerce!!
        this.merchantPlanQuota = merchantOperationData?.features?.planQuota!!
        merchantBrands = merchantOperationData?.settings?.brands?.toList()

        // The customer is copied field by field into the request model; any missing field simply
        // stays null.
        val merchantCustomer = Customer().apply {
            this.name = merchantOperationData?.data?.customer?.firstName
            this.lastname = merchantOperationData?.data?.customer?.lastName
            this.email = merchantOperationData?.data?.customer?.email
            this.address = merchantOperationData?.data?.customer?.address
            this.zip = merchantOperationData?.data?.customer?.zip
            this.city = merchantOperationData?.data?.customer?.city
            this.state = merchantOperationData?.data?.customer?.state
            this.country = merchantOperationData?.data?.customer?.country
            this.phone =  merchantOperationData?.data?.customer?.phone
        }

        val operationData = merchantOperationData?.data?.operation
        // The operation request keeps the caller's operation number, amount, currency code and
        // description, and leaves the fourth argument null.
        val merchantOperation = Operation(operationData?.operationNumber, operationData?.amount,
                operationData?.currency?.code, null, operationData?.productDescription, merchantCustomer)

        val merchantFeature = Features(Wallet(merchantUserCode));

        // Locale is required, with a double-bang; timeout "1" and origin "Mobile" are fixed for
        // every request.
        val merchantSettings = SettingsModel(locale = merchantOperationData?.settings?.locale!!,
                timeout = "1",
                origin = "Mobile")

        val operationRequest = OperationRequest(merchantOperation, merchantFeature, merchantSettings);

        // The pay button stays disabled and hidden until setupConf enables it and a field page
        // makes it visible.
        val payButton = findViewById<Button>(R.id.payButton)
        payButton.isEnabled = false
        payButton.visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.tabbar_arrow_left).setOnClickListener { back() }
        findViewById<ImageView>(R.id.payfields_leftarrow).isEnabled = false
        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE

        // Dark status-bar icons need API 23; setupConf may clear the flag again depending on the
        // merchant design.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Requires merchantBrands to be non-null; a single "bcri" entry (any case) switches the
        // screen to BCRI-only cards.
        if(merchantBrands!!.size == 1 && merchantBrands!![0].toUpperCase() == "BCRI"){
            this.isBcri = true
        }

        println("=================================================================================")
        println("merchant.Id: ${this.merchantId} ")
        println("merchant.UserCode: ${this.merchantUserCode} ")
        println("merchant.PlanQuota: ${this.merchantPlanQuota} ")
        println("merchant.IsBcri: ${this.isBcri} ")
        println("=================================================================================")


        // The dialog stays on screen until setupCardsAdapter dismisses it, or until
        // setupPayActivityViews dismisses it on a failed response.
        this.createCommonDialog()
        dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Cargando información"
        dialog?.show()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // mHandler receives the reader's card data; without MPOS no reader exists, so all later
        // reader calls are skipped.
        if(this.merchantEnabledMpos){
            mReadService = MagReadService(this, mHandler)
        }
        findViewById<TextView>(R.id.headerOperationNumber).text = "Orden Nro: ${operationData?.operationNumber}"

        // Starts the chain: setupPayActivityViews takes the resulting OperationResponse and builds
        // the rest of the screen.
        callCreateOperationWS(operationRequest, this.merchantSignature, this.merchantId)
    }

    /**
     * Action Perform
     */
    /* Real card number, without mask characters */
    private var sendNumberCard: String = ""
    /* End Real number card*/

    /** The number without spaces; one from the reader is shown masked, so the real one is taken */
    private fun realCardNumber(shown: String) = (if (shown.contains("*")) sendNumberCard else shown).replace(" ", "")

    /**
     * Matched in onActivityResult so that only the card scanner's result is handled there.
     */
    private val myScanRequestCode = 123

    // Receives card data read by the magnetic stripe reader and fills the card fields
    private val mHandler = object : Handler() {
        // Only message code 3 is handled; any other code is ignored.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                3 -> {
                    // The bundle carries the card number under "number" and the expiry under
                    // "validtime".
                    val cardDataNumber = msg.data.getString("number")
                    val cardDataTime = msg.data.getString("validtime")
                    // A blank read changes nothing, nor a read before the gateway's answer has set
                    // up the fields. If a number arrives without "validtime", the double-bang on the
                    // expiry throws.
                    if (!cardDataNumber.isNullOrBlank() && ::fieldsAdapter.isInitialized) {
                        // The brand is only needed for its spacing format; a null brand leaves the
                        // digits unspaced.
                        val brand = CardUtils.identifyCardBrand(cardDataNumber.toString())
                        println("brand: ${brand} ")
                        var sb = ""
                        var data: Char
                        // Builds the spaced number one character at a time, so each check sees the
                        // length reached so far.
                        for (i in 0 until cardDataNumber.length) {
                            data = cardDataNumber[i]
                            // Format entries are compared against the length of the string built
                            // so far, spaces included. So if a format held 4, 9 and 14, sixteen
                            // digits come out as "1234 5678 9012 3456". A number of no known brand
                            // gets no spaces.
                            if (brand?.format?.contains(sb.length) == true) {
                                sb += " " + data
                            } else {
                                sb += data
                            }
                        }
                        // The field shows the masked form; the unmasked spaced string goes into
                        // sendNumberCard, which realCardNumber uses whenever the field contains an
                        // asterisk.
                        val cardFormat = setFormatCardNumber(sb)
                        (fieldsAdapter.getItem(0) as RegularDataInputFragment).setCardValue(cardFormat)
                        (fieldsAdapter.getItem(0) as RegularDataInputFragment).view!!.findViewById<EditText>(R.id.input).setSelection(sb.length)
                        (fieldsAdapter.getItem(1) as RegularDataInputFragment).setExpirationDateValue(cardDataTime!!)
                        // Set after the field is filled, so this value replaces whatever
                        // onRealNumber accumulated while the text changed.
                        sendNumberCard = sb
                    }
                }
            }
        }
    }

    /**
     * Only the positive button acts; "NO" and "CANCELAR" share the listener but just close the
     * alert.
     */
    private fun showAlertDelete(card: Card, position: Int){
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which){
                DialogInterface.BUTTON_POSITIVE -> {
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Eliminado tarjeta"
                    dialog?.show()
                    // The position travels with the request so that responseDeleteCard can remove
                    // the same page from fragmentsWallet.
                    callDeleteCard(this.publicKey, DeleteTokenRequest(this.getDevice(), this.userCode, card.token), this.merchantId, position)
                }
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Eliminar tarjeta")
        builder.setMessage("Está seguro de eliminar la tarjeta?")
        builder.setPositiveButton("SI", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        builder.setNeutralButton("CANCELAR", dialogClickListener)

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Makes the card pager as wide as the screen, with a height of width / 1.71; for example, a
     * 1080-pixel width gives (1080 / 1.71).toInt() = 631 pixels.
     */
    private fun setDimensionsCardView() {
        val display = getWindowManager().getDefaultDisplay()
        val outMetrics = android.util.DisplayMetrics()
        display.getMetrics(outMetrics)

        findViewById<CardViewPager>(R.id.wallet_pager).layoutParams.width = outMetrics.widthPixels
        findViewById<CardViewPager>(R.id.wallet_pager).layoutParams.height = (outMetrics.widthPixels / 1.71).toInt()
    }

    /**
     * Builds a title-less dialog with a transparent window and the progress_dialog layout.
     * Touching outside it does not close it.
     */
    private fun createCommonDialog(){
        dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog?.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.progress_dialog,null)

        dialog?.setContentView(view)
    }

    /**
     * Adds a small spinner to the card-number page while the dynamic fields are requested. It sits
     * to the right of the input, below the label; setupDefaultDynamicFields takes it away.
     */
    private fun loadingFields() {

        val viewPager = findViewById<FieldsViewPager>(R.id.fields_pager)
        // Child 0 of the fields pager is the card-number page, because every page stays attached
        // (offscreenPageLimit 8).
        val relativeLayout1 = viewPager.getChildAt(0) as RelativeLayout
        // Both sizes evaluate to 60 pixels.
        val params = RelativeLayout.LayoutParams(-15 + 75, -15 + 75)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.input)
        params.addRule(RelativeLayout.BELOW, R.id.label)
        params.leftMargin = 10
        progressBarFields = ProgressBar(applicationContext, null, android.R.attr.progressBarStyleSmall)
        progressBarFields.isIndeterminate = true
        progressBarFields.visibility = View.VISIBLE
        progressBarFields.layoutParams = params
        relativeLayout1.addView(progressBarFields)
    }

    /**
     * Masks the spaced number by string index: indexes 0 to 6 are kept, every non-space character
     * at indexes 7 to 14 becomes '*', and indexes from 15 on are kept. For example, "4111 1111
     * 1111 1111" becomes "4111 11** **** 1111": the first six and last four digits stay visible.
     */
    private fun setFormatCardNumber(numberCard: String): String {

        var cardNumberFormat = ""

        for (indexLine in numberCard.indices) {

            val cardNumber = numberCard[indexLine]
            println("i: $indexLine ")

            if (indexLine <= 6) {
                if(cardNumber.toString() == " "){
                    cardNumberFormat += " "
                }else cardNumberFormat += cardNumber

            } else {
                if (7 <= indexLine && 14 >= indexLine) {
                    if(cardNumber.toString() == " "){
                        cardNumberFormat += " "
                    }else cardNumberFormat += "*"

                } else {
                    if(cardNumber.toString() == " "){
                        cardNumberFormat += " "
                    }else cardNumberFormat += cardNumber
                }
            }
        }
        println("cardNumberFormat: $cardNumberFormat ")
        return cardNumberFormat
    }

    /**
     * A null response and an unsuccessful response are handled the same way. Both dismiss the
     * progress dialog and build the general error, which is handed back to the origin app on a
     * separate thread.
     */
    internal fun setupPayActivityViews(response: OperationResponse?) {
        // The branches below share one ordering rule: setupConf must run first, because
        // createDynamicFields and setupCards read the wallet flag, userCode and field statuses
        // that it sets.
        println("setupPayActivityViews...")
        println("setupPayActivityViews.response: $response ")
        if (response != null) {
            println("response.success: ${response.success} ")
            if (response.success) {
                // Order matters: setupConf sets the flags and statuses, createDynamicFields builds
                // the field fragments, and setupCards finally builds both pagers through
                // setupCardsAdapter.
                setupConf(response)
                createDynamicFields()
                setupCards()
            } else {
                dialog?.dismiss()
                val generalError = buildGeneralError()
                val thread = Thread(returnToOriginApp(generalError))
                thread.start()
            }
        } else {
            dialog?.dismiss()
            val generalError = buildGeneralError()
            val thread = Thread(returnToOriginApp(generalError))
            thread.start()
        }
    }

    /**
     * The ANDROID_ID string is used as the device id in card listing, deletion, token and device
     * registration, and in both wallet signatures.
     */
    private fun getDevice(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Reads the "isNew" argument of the current card page. Only the page built by
     * setupCardsAdapter with no card is treated as new, so this needs walletAdapter and every
     * page's arguments.
     */
    private fun getCurrentCardIsNew () : Boolean {
        val walletPager = findViewById<CardViewPager>(R.id.wallet_pager)
        return walletAdapter.getItem(walletPager.currentItem).arguments!!.get("isNew") as Boolean
    }

    /**
     * The new-card page has no "card" argument, so callers use this only after getCurrentCardIsNew
     * has returned false.
     */
    private fun	getCurrentCard() : Card {
        val walletPager = findViewById<CardViewPager>(R.id.wallet_pager)
        return walletAdapter.getItem(walletPager.currentItem).arguments!!.get("card") as Card
    }

    /**
     * Copies everything the screen needs out of the operation response, then wires the arrows and
     * the pay button. It does nothing for a null response.
     */
    private fun setupConf(response: OperationResponse?) {
        if (response != null) {

            // Kept for later: authorizePayment, the plan-quota calls and the amount label all read
            // this stored response.
            operationResponse = response

            response.run {

                operation?.let { operation ->
                    operation.operation?.let { data ->
                        data.customer?.let { customer ->
                            statusHolderNameValue = customer.name!!
                            // Name, last name and email all carry double-bangs, so a customer
                            // object that lacks any of them throws. These values are what
                            // clearAllDataFields and the field setup write back into the holder
                            // pages.
                            statusHolderLastNameValue = customer.lastname!!
                            statusEmailValue = customer.email!!
                        }
                    }

                    operation.features?.let { features ->
                        features.wallet?.let {
                            // A wallet object without a userCode throws; without a wallet object
                            // userCode stays empty and the wallet stays off.
                            userCode = it.userCode!!
                        }
                    }

                    // Stored in lowercase so that comparisons with "ecommerce" do not depend on
                    // the gateway's casing.
                    operation.settings?.let { settings ->
                        settings.businessService?.let { service ->
                            businessService = service.lowercase(Locale.getDefault())
                        }
                    }
                }

                viewSettings?.let { viewSettings ->
                    viewSettings.publicKey?.let {
                        publicKey = it
                    }

                    // Services can only switch features on if the merchant side allows them: the
                    // wallet needs a merchant user code, and plans need merchantPlanQuota.
                    viewSettings.services?.let { services ->

                        if (merchantUserCode.isNotEmpty()) {
                            enabledWallet = services.enableWallet()
                        }

                        if (merchantPlanQuota) {
                            enablePlanQuota = services.enablePlanQuota()
                        }

                        // Taken regardless of the merchant settings, unlike the wallet and plan
                        // switches above.
                        paymentDynamicFields = services.paymentDynamicFields()
                    }

                    // These three statuses decide, in setupFields, which holder pages exist before
                    // any card number is typed.
                    viewSettings.editableFields?.let {
                        statusHolderName = it.statusCardHolderName()
                        statusDocument = it.statusDocument()
                        statusEmail = it.statusEmail()
                    }

                    // Overwritten on every call, including with null when the gateway sends no
                    // list; the new-card page receives this list.
                    availableBrands = viewSettings.availableBrands
                }

                // The intersection is skipped for BCRI merchants, whose single brand is enforced
                // by rightNav instead.
                if(!isBcri){
                    availableBrands?.let { availableBrands ->
                        intersectBrands = availableBrands.intersect(merchantBrands!!).toList()
                    }
                }

                println("=================================================================================")
                println("publicKey: $publicKey")
                println("Operation.userCode: $userCode ")
                println("Operation.enabledWallet: $enabledWallet ")
                println("Operation.enablePlanQuota: $enablePlanQuota ")
                println("Operation.businessService: $businessService ")
                println("Operation.paymentDynamicFields: $paymentDynamicFields ")
                println("Operation.statusHolderName: $statusHolderName ")
                println("Operation.statusDocument: $statusDocument ")
                println("Operation.statusEmail: $statusEmail ")
                println("Operation.availableBrands: $availableBrands ")
                println("Operation.intersectBrands: $intersectBrands ")
                println("Operation.viewSettings.services: ${response.viewSettings?.services} ")
                println("Operation.viewSettings.editableFields: ${response.viewSettings?.editableFields} ")
                println("=================================================================================")

                // Loads the merchant's top-right image into the logo view, with the payme drawable
                // as the fallback resource.
                viewSettings?.layout?.let { layoutFields ->
                    ImageLoader().loadFitCenter(
                        layoutFields.customContentRightTop(),
                        R.drawable.payme,
                        findViewById(R.id.commerce_logo_image),
                        null
                    )
                }

                // Design colours arrive as hex without '#'; Color.parseColor throws
                // IllegalArgumentException on text it cannot parse, and that happens here while
                // the screen is being set up.
                viewSettings?.design?.let { design ->
                    //merchant Colors
                    val colorHeader = "#" + design.headerBackground()
                    findViewById<RelativeLayout>(R.id.top_header_layout).setBackgroundColor(Color.parseColor(colorHeader))

                    // Any value other than "y" in any case clears the light-status-bar flag set in
                    // onCreate, so the icons switch back to light.
                    if (design.colorStatusBar().lowercase(Locale.getDefault()).compareTo("y")!=0)
                    {
                        window.decorView.systemUiVisibility =   View.SYSTEM_UI_FLAG_VISIBLE
                    }
                    // The status bar takes the header colour, which requires the window to draw
                    // the system bar background and not to be translucent.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    print("it.colorStatusBar().toLowerCase() : ${design.colorStatusBar().lowercase(Locale.getDefault())} ")
                    window.statusBarColor=Color.parseColor(colorHeader)

                    val colorButton = design.backgroundButton()

                    // The pay button's drawable gets the merchant colour both as fill and as a
                    // 3-pixel stroke.
                    val background1 = applicationContext.getDrawable(R.drawable.layout_paybutton) as GradientDrawable
                    background1.setColor(Color.parseColor("#$colorButton"))
                    background1.setStroke(3, Color.parseColor("#$colorButton"))

                    //img arrow
                    val textArrow:ImageView = findViewById(R.id.tabbar_arrow_left)
                    textArrow.setColorFilter(Color.parseColor("#" + design.headerIconColor()))

                    //set currency + amount
                    val currency = merchantOperationData?.data?.operation?.currency?.symbol
                    // The symbol comes from the caller's data and the amount from the gateway
                    // response, so the button reads, for example, "Pagar S/ 100.00".
                    val amount = operationResponse?.operation?.operation?.amount

                    findViewById<Button>(R.id.payButton).background = background1
                    findViewById<Button>(R.id.payButton).text = "Pagar $currency $amount"
                    findViewById<TextView>(R.id.detallecompra).text = "$currency $amount"
                    findViewById<TextView>(R.id.detallecompra).setTextColor(Color.parseColor("#" + design.headerIconColor()))
                }

                //invisible arrows
                findViewById<ImageView>(R.id.payfields_leftarrow).isEnabled = true
                // The arrows stay hidden here; the field pages and card selection make the right
                // ones visible.
                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE

                //arrow left
                findViewById<ImageView>(R.id.payfields_leftarrow).setOnClickListener {
                    leftNav()
                }

                //arrow right
                findViewById<ImageView>(R.id.payfields_rightarrow).setOnClickListener {
                    rightNav()
                }

                //Button Pay
                findViewById<Button>(R.id.payButton).isEnabled = true
                // Enabled only after configuration, so authorizePayment always has
                // operationResponse and publicKey to work with.
                findViewById<Button>(R.id.payButton).setOnClickListener {
                    authorizePayment()
                }
                // Created this late, so localStorage is null until the operation response has been
                // processed.
                localStorage = AppPrefs(this@PayActivity)
                // The token itself is never written to the log
                println("localStorage.securityToken: ${if (localStorage?.get(userCode) != null) "<hidden>" else null} ")
            }
        }
    }

    /**
     * Checks the plan and quota choice, builds the authorize request from the field pages, and
     * then chooses one of four paths: new card saved to the wallet, new card paid once, stored
     * card needing CVV or device registration, or stored card paid with its saved security token.
     */
    private fun authorizePayment() {

        var validateSend = true
        // Plan validation only applies while the plan spinner is visible on the pay page;
        // otherwise validateSend stays true.
        if (enablePlanQuota) {
            val fragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
            if (fragment.spPlanes != null && fragment.spPlanes?.visibility == View.VISIBLE) {
                // Position 0 of both spinners is a placeholder, so a real choice starts at 1
                if (fragment.spPlanes?.selectedItemPosition!! < 1)
                    (fragment.spPlanes?.getChildAt(0) as? TextView)?.setTextColor(Color.RED)

                if (fragment.spQuotas?.selectedItemPosition!! < 1)
                    (fragment.spQuotas?.getChildAt(0) as? TextView)?.setTextColor(Color.RED)

                // Both spinners must be past their placeholder. Example: plan at 2 and quota at 0
                // gives false, so nothing is sent and the quota spinner text turns red.
                validateSend =
                    fragment.spPlanes?.selectedItemPosition!! >= 1 && fragment.spQuotas?.selectedItemPosition!! >= 1
            }

        }

        println("===================================================================")
        println("Pay.validateSend: $validateSend ")

        // When validation fails the method only returns; the red spinner text is the sole
        // feedback.
        if(validateSend){
            val device = getDevice()
            val viewPager = findViewById<FieldsViewPager>(R.id.fields_pager)
            // The pay page is the pager's last child; this relies on every field page staying
            // attached so that child order matches fragmentsFields.
            val view = viewPager.getChildAt(fragmentsFields.size -1) as RelativeLayout

            // Only read for a new card; stored cards hide this checkbox.
            val rememberMe = view.findViewById<AppCompatCheckBox>(R.id.rememberCard).isChecked

            // Collects the encrypted card values; the remember branch then uses them for the
            // registration request and its signature.
            val requestRegisterToken = RegisterTokenRequest()
            requestRegisterToken.user = userCode
            requestRegisterToken.device = device

            // Copies the operation as the gateway returned it, not as the caller sent it.
            val operation = operationResponse!!.operation?.operation
            val operationRequest = OperationAuthorize()
            operationRequest.number = operation?.number
            operationRequest.amount = operation?.amount
            operationRequest.currencyCode = operation?.currencyCode
            operationRequest.currencyNumeric = operation?.currencyNumeric
            operationRequest.productDescription = operation?.productDescription
            operationRequest.customer = operation?.customer
            // Billing and shipping are both filled with the purchase customer.
            operationRequest.billing = operation?.customer
            operationRequest.shipping = operation?.customer
            val customer = operation?.customer

            // Reserved name-value pairs from the caller are passed through unchanged; with none,
            // the list is null.
            val featuresAuthorize = FeaturesAuthorize().apply {
                reserved = merchantOperationData?.features?.reserved?.map {
                    FeaturesAuthorizeReserved(it.name, it.value)
                }?.toMutableList()
            }

            val operationSettings = operationResponse!!.operation?.settings
            // The business service is sent in uppercase, although it is kept in lowercase locally.
            val settings = SettingsAuthorize().apply {
                businessService = operationSettings?.businessService?.uppercase(Locale.getDefault())
                language = operationSettings?.language
                responseType = "extended"
            }

            // Starts from the gateway customer. The name, last name, document and email pages
            // overwrite these values only when they are present in the pager.
            val cardHolder = CardHolder().apply {
                name = customer?.name
                lastname = customer?.lastname
                documentType = ""
                documentNumber = ""
                // The double-bang requires the operation's customer and email; otherwise the
                // payment attempt throws here.
                email = customer?.email!!
            }

            val paymentAuthorize = PaymentAuthorize()
            paymentAuthorize.cardholderInformation = cardHolder

            val crypto = Crypto()
            // Each page's "tag" argument, not its position, decides which value it supplies,
            // because the optional pages shift positions.
            for (index in 0 until fragmentsFields.size) {

                // getChildAt(index) matches the adapter's item at the same index only because all
                // field pages stay attached in order.
                val viewChild = (findViewById<FieldsViewPager>(R.id.fields_pager)).getChildAt(index)
                val arguments = fieldsAdapter.getItem(index).arguments

                when (arguments!!.get("tag").toString().toInt()) {
                    0 -> {
                        // When the field shows the masked number, the real digits come from
                        // sendNumberCard. Two separate encrypt calls fill the registration request
                        // and the payment.
                        val value = realCardNumber(viewChild.findViewById<EditText>(R.id.input).text.toString())
                        requestRegisterToken.cardNumber = crypto.encrypt(value, publicKey)
                        paymentAuthorize.cardNumber = crypto.encrypt(value, publicKey)
                    }

                    1 -> {
                        // The slash is dropped, so "07/29" is sent encrypted as "0729".
                        val value =
                            viewChild.findViewById<EditText>(R.id.input).text.toString().replace(
                                "/", ""
                            )
                        requestRegisterToken.expirationDate = crypto.encrypt(value, publicKey)
                        paymentAuthorize.expiryDate = crypto.encrypt(value, publicKey)
                    }

                    // The CVV is encrypted once and the same ciphertext is used in both requests.
                    2 -> {
                        val value = viewChild.findViewById<EditText>(R.id.input).text.toString()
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

                    // The spinner order fixes the document type: 0 DNI, 1 FOREIGNCARD, 2 PASSPORT,
                    // and anything else an empty string.
                    5 -> {
                        viewChild.findViewById<Spinner>(R.id.spDocumentType).also {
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

                    // Tag 7 is the pay page. Plan and quota ids are attached only when plans are
                    // enabled and the spinner is visible.
                    7 -> {
                        if (enablePlanQuota) {
                            val fragment =
                                fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
                            if (fragment.spPlanes != null && fragment.spPlanes?.visibility == View.VISIBLE) {

                                // The minus 1 drops the placeholder; the plan id is the key at
                                // planPosition, in the order the plan spinner lists the plans.
                                val planPosition = fragment.spPlanes?.selectedItemPosition!! - 1
                                val quotaPosition = fragment.spQuotas?.selectedItemPosition!! - 1
                                // Example: plan spinner at 2 means planPosition 1, so the second
                                // plan key is sent.
                                val idPlan = planQuotaResponse?.getPlanes()!!.keyAt(planPosition)
                                var idQuota = ""
                                // Walks the chosen plan's quota keys and keeps the one at
                                // quotaPosition; if none matches, idQuota stays empty.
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

            // The four parts are assigned before branching, so every path below sends the same
            // object, possibly with token fields changed later.
            authorizeRequest.payment = paymentAuthorize
            authorizeRequest.operation = operationRequest
            authorizeRequest.settings = settings
            authorizeRequest.features = featuresAuthorize

            // The dialog stays up until makeResponseAuthorizeResult dismisses it.
            dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Autorizando Pago"
            dialog?.show()

            if (getCurrentCardIsNew()) {

                println("Pay.Card.New")

                // With remember checked, the card is first registered in the wallet;
                // callAddCardResponse then swaps in the token and calls callPayWS.
                if (rememberMe) {

                    println("Pay.Card.New.rememberMe.Yes")

                    // Marks the payment as a wallet payment tied to this device, with no OTP.
                    featuresAuthorize.wallet = FeaturesAuthorizeWallet(
                        id = device,
                        requiredOtp = false
                    )

                    // The digest is built from the already encrypted card fields plus user, device
                    // and merchant; its encrypted form is the signature passed to callAddCard.
                    val add = Crypto().getWalletAddSha512(
                        cardNumber = requestRegisterToken.cardNumber,
                        securityCode = requestRegisterToken.securityCode,
                        expirationDate = requestRegisterToken.expirationDate,
                        user = userCode,
                        deviceId = device,
                        merchantID = merchantId
                    )

                    val signature = crypto.encrypt(add, publicKey)
                    // The holder is serialized to JSON after the field pages have been applied to
                    // it, so typed names and document are included.
                    val request = RegisterTokenRequest(
                        user = userCode,
                        device = device,
                        cardNumber = requestRegisterToken.cardNumber,
                        expirationDate = requestRegisterToken.expirationDate,
                        securityCode = requestRegisterToken.securityCode,
                        cardholderInformation = Gson().toJson(cardHolder),
                    )

                    callAddCard(merchantId, signature, request)

                } else {

                    println("Pay.Card.New.rememberMe.Not")

                    // Without remember the card data is sent as is, with no wallet feature.
                    callPayWS(authorizeRequest, merchantSignature, merchantId)
                }
            } else {

                println("Pay.Card.Update")

                // A stored card pays by token: its number and expiry are removed from the payment,
                // and the wallet feature asks for an OTP when the card is confirmed.
                val card = getCurrentCard()

                authorizeRequest.payment!!.cardNumber = null
                authorizeRequest.payment!!.expiryDate = null
                authorizeRequest.features!!.wallet = FeaturesAuthorizeWallet(
                    id = device,
                    requiredOtp = card.confirmed
                )
                authorizeRequest.payment!!.token = card.token

                val token = localStorage?.get(userCode)
                // Equivalent to codeRequired or an empty stored token. When codeRequired is false,
                // the double-bang on token means a stored token must exist under userCode.
                // Example: codeRequired false with "" stored takes this branch; with a non-empty
                // stored token it goes to the else branch.
                if (card.codeRequired!! || (!card.codeRequired!! && token!!.isEmpty())) {
                    println("Pay.Card.Update.codeRequired.YES")

                    println("deviceId: $device ")

                    // The device signature is the encrypted SHA-512 of merchant, card token, user
                    // and device.
                    val signatureDevice = crypto.encrypt(
                        Crypto().getWalletUpdateSha512(
                            merchantID = merchantId,
                            token = card.token!!,
                            user = userCode,
                            deviceID = device,
                        ), publicKey
                    )

                    // The device registration carries the encrypted CVV the user just typed.
                    val requestAddDevice = RegisterDeviceRequest(
                        userCode,
                        device,
                        card.token,
                        paymentAuthorize.securityCode
                    )


                    // callAddDeviceResponse later completes the request with the returned security
                    // token and pays.
                    callAddDevice(signatureDevice, requestAddDevice, merchantId)
                } else {
                    println("Pay.Card.Update.codeRequired.NOT")

                    // With a saved token, the CVV is not sent; the stored security token takes its
                    // place.
                    authorizeRequest.payment!!.securityCode = null
                    authorizeRequest.payment!!.securityToken = token
                    callPayWS(authorizeRequest, merchantSignature, merchantId)
                }
            }
        }
    }


    /**
     * Completes the remember-card path. On success the payment switches to the new token;
     * otherwise it is sent with the encrypted card data that authorizePayment left in it.
     */
    internal fun callAddCardResponse(response: RegisterTokenResponse?) {
        println("callAddCardResponse: $response " )

        if( response != null && response.success!! && response.cards != null){
            // The last card in the returned list is taken as the one just registered.
            val card = response.cards!!.last()

            println("card.securityToken: ${if (card.securityToken != null) "****" else "null"} " )

            // Depends on authorizePayment's remember branch having set features.wallet; confirmed
            // is copied from the returned card.
            authorizeRequest.features!!.wallet!!.confirmed = card.confirmed
            authorizeRequest.payment!!.cardNumber = null
            authorizeRequest.payment!!.expiryDate = null
            authorizeRequest.payment!!.securityCode = null
            authorizeRequest.payment!!.token = card.token
            // A successful response must carry a security token for the last card, or the
            // double-bang throws.
            authorizeRequest.payment!!.securityToken = card.securityToken!!
            // Overwrites any earlier token for this user, so later stored-card payments may skip
            // the CVV.
            localStorage?.save(userCode, card.securityToken!!)
        }

        // Runs whatever the response was, including a null one.
        callPayWS(authorizeRequest, merchantSignature, merchantId)
    }

    /**
     * Completes the stored-card path that needed device registration, and then always calls
     * callPayWS.
     */
    internal fun callAddDeviceResponse(response:RegisterDeviceResponse?) {
        println("callAddDevice: $response " )

        if(response != null && response.success!!) {

            for(c in response.cards!!) {
                println("c: $c")
                // The first returned card whose token matches the payment token and that carries a
                // security token is used; without a match the request keeps the encrypted CVV.
                if (authorizeRequest.payment!!.token == c.token && c.securityToken != null) {
                    authorizeRequest.payment!!.securityToken = c.securityToken!!
                    // Saved under userCode, replacing any earlier token.
                    localStorage?.save(userCode, authorizeRequest.payment!!.securityToken!!)
                    break
                }
            }
        }

        println("authorizeRequest: $authorizeRequest " )

        callPayWS(authorizeRequest, merchantSignature, merchantId)
    }

    /**
     * Builds all eight field fragments whatever the statuses are; setupFields and
     * setupDynamicFields later choose which of them become pages.
     */
    private  fun createDynamicFields() {

        println("createDynamicFields....")

        this.cardNumberField = buildCardNumberInput()
        this.expirationField = buildExpirationDateInput()
        this.secureCodeField = buildSecureCodeInput()

        this.firstNameField = buildCardholderNameInput()
        this.lastNameField = buildCardholderLastNameInput()
        this.docField = buildCardholderDocumentInputs()
        this.emailField = buildCardholderEmailInput()
        // The pay page is told whether the wallet is usable, which matches the remember checkbox
        // rule used elsewhere.
        this.payField = buildPayInput((enabledWallet && this.userCode.isNotEmpty()))
    }

    /**
     * Chooses between listing the user's stored cards and going straight to a pager holding only
     * the new-card page.
     */
    private fun setupCards() {

        println("setupCards...")

        // Only the text changes; the dialog shown in onCreate is still open.
        this.dialog?.findViewById<TextView>(R.id.progressBarText)?.let {
            it.text = "Cargando tarjetas"
        }

        // On this path the pager is built later, once setCardsWallet receives the card list.
        if(enabledWallet && this.userCode.isNotEmpty()) { // use wallet cards only if is supported.

            println("A")

            // UserCode identifica al usuario para obtener sus tarjetas almacenadas.
            callListCard(this.publicKey, CardDataRequest(getDevice(), userCode),merchantId)

        } else { // No se visualizan las tarjetas almacenadas (modulo wallet).

            println("B")

            // Without a wallet the new card is the only page, so the right arrow is shown at once
            // and the plus icon, which jumps to the new card, is removed.
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

            setupCardsAdapter(this.fragmentsWallet)

        }
    }

    /**
     * Adds one page per stored card, sets the plus icon and arrow, and then builds the pager. A
     * failed response, a null list or an empty list all behave like having no stored cards.
     */
    internal fun setCardsWallet(response: CardDataResponse?) {

        println("$response")

        var hasStoredCards = false
        // Si tiene tarjetas almacenadas, proceder a cargarlas.
        response?.cards?.let { list ->

            if(response.success && list.isNotEmpty()) {
                // Stored-card pages get no clear button and no brand list; the card object itself
                // is their argument.
                for (c in list) {

                    this.fragmentsWallet.add( // this. fragments represents the stored cards list.
                            CardViewFragment.newInstance(
                                    showClearButton = false,
                                    card = c,
                                    hasScanMpos = merchantEnabledMpos,
                                    availableBrands = null
                            )
                    )
                }

                hasStoredCards = true

            } else {
                hasStoredCards = false
            }
        }

        // With stored cards the pager opens on the first of them, so the plus icon lets the user
        // jump to the new card and the right arrow stays hidden.
        if(hasStoredCards) {

            println("setCardsWallet.A")

            // Hay tarjetas almacenadas.
            findViewById<ImageView>(R.id.ic_plus).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE

        } else {

            println("setCardsWallet.B")

            findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
        }

        // Called on every path, so the new-card page and the field pager are always built.
        setupCardsAdapter(this.fragmentsWallet)
    }


	/**
	 * Appends the new-card page, attaches the card pager and its listeners, and then builds the
	 * field pages. This must run once per list: each call appends another new-card page.
	 */
	private fun setupCardsAdapter(fragmentsWallet: ArrayList<Fragment>) {

		fragmentsWallet.add(
			CardViewFragment.newInstance(
				true,
				null,
				this.merchantEnabledMpos,
				this.availableBrands
			)
		)
		// The adapter receives the same list object, so later removals from fragmentsWallet change
		// what it shows after notifyDataSetChanged.
		walletAdapter = WalletPagerAdapter(this, fragmentsWallet, supportFragmentManager)

		findViewById<CardViewPager>(R.id.wallet_pager).adapter = walletAdapter
		findViewById<CardViewPager>(R.id.wallet_pager).setSwipeable(true)
		// A high limit keeps every card page attached, which clearAllDataFields and the page
		// handlers rely on when they index children with getChildAt.
		findViewById<CardViewPager>(R.id.wallet_pager).offscreenPageLimit = 100
		// Gap between card pages, in pixels.
		findViewById<CardViewPager>(R.id.wallet_pager).pageMargin = 120

		findViewById<ImageView>(R.id.ic_plus).setOnClickListener {
			goToNewCard()
		}

		(findViewById<View>(R.id.titles) as CirclePageIndicator).setViewPager(findViewById<CardViewPager>(R.id.wallet_pager))
		// Changing the selected card resets the fields and decides which field page to show, as
		// described in the comments on each branch.
		findViewById<CardViewPager>(R.id.wallet_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

			override fun onPageScrolled(
				position: Int,
				positionOffset: Float,
				positionOffsetPixels: Int
			) {
			}

			override fun onPageSelected(position: Int) {
				// Fields are cleared before either branch, so CVV and card data never carry over
				// from the previous card.
				clearAllDataFields()
					// card is a new card
					if (getCurrentCardIsNew()) {
						testInitialData()
						findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)
						findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
						findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
						findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
						// The remember option is shown for a new card only when the wallet is
						// usable.
						findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(fragmentsFields.size - 1).findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility =
							if (enabledWallet && userCode.isNotEmpty()) View.VISIBLE else View.INVISIBLE

						findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
						showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
						findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

					} else {
						with(getCurrentCard()) {

							// verify if currentCard require secure code
							val requireCode: Boolean = if (businessService == "eCommerce".toLowerCase()) {
								// In e-commerce, a stored card needs its CVV when the card demands
								// it or when no security token is saved. Example: codeRequired
								// false with a saved token jumps straight to the pay page; any
								// other business service always asks for the CVV.
								if (this.codeRequired!!) {
									true
								} else {
									// A null localStorage throws here, so this relies on setupConf
									// having created it.
									localStorage?.get(userCode)!!.isEmpty()
								}
							} else {
								true
							}

							// Index 2 is the CVV page because the first three field pages are
							// fixed.
							if (requireCode) {
								findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(2, false)
								findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
								findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
								findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
								findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
								showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
							} else {
								// The last page is the pay page, so a stored card with a saved
								// token can pay without typing anything.
								findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, false)
								findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
								findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
								findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
								hideKeyBoard()
							}

							// enabled plans and quotes
							(fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment).also { rdif ->

								if (enablePlanQuota) {
									// Plans are asked for with the stored card's bin and the
									// operation currency; both are required.
									val currencyCode = operationResponse?.operation?.operation?.currencyCode!!
									this@PayActivity.callPlanQuotaWS(
										this.bin!!,
										currencyCode,
										merchantId
									)
								} else {
									// Without plans, both spinners are hidden so authorizePayment
									// skips their validation.
									rdif.spPlanes?.visibility = View.INVISIBLE
									rdif.spQuotas?.visibility = View.INVISIBLE
								}

								// rememberCard visibility
								rdif.view!!.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.INVISIBLE
							}

							// On a stored card the plus icon offers a jump back to the new-card
							// page.
							findViewById<ImageView>(R.id.ic_plus).visibility = View.VISIBLE
						}
					}
			}

			override fun onPageScrollStateChanged(state: Int) {
			}
		})

		// The camera icon on stored-card pages deletes the card, while on the new-card page it
		// opens the scanner.
		setupCardsDelete()

		// The new-card page is last, so size - 1 addresses it; its view must already exist.
		with(walletAdapter.getItem(fragmentsWallet.size - 1).view!!) {
			findViewById<ImageView>(R.id.imgCamera).setOnClickListener {
				openCardIO()
			}
		}

		// Field pages are built only now, once the card pager exists, because setupFieldsAdapter
		// calls getCurrentCardIsNew.
		setupFields()
		setupFieldsAdapter(fragmentsFields)
		// This dismissal ends the loading started in onCreate.
		if (dialog != null) { dialog!!.dismiss() }
	}

	/**
	 * Rebinds the delete action on each stored-card page; responseDeleteCard calls it again so the
	 * indexes follow the shrunken list.
	 */
	private fun setupCardsDelete() {
		// A list of size one holds only the new-card page, which must keep the scanner action.
		if (fragmentsWallet.size > 1) {
			for (i in 0 until fragmentsWallet.size - 1) {
				with(walletAdapter.getItem(i).view!!) {
					findViewById<ImageView>(R.id.imgCamera).setOnClickListener {
						// The card is read when the icon is clicked, from the page at index i at
						// that time.
						val selectedCard =
							walletAdapter.getItem(i).arguments!!.get("card") as Card
						showAlertDelete(selectedCard, i)
					}
				}
			}
		}
	}

	/**
	 * Adds the field pages in their fixed order. Example: holder name VISIBLE, document UNDEFINED
	 * and email EDITABLE give card number, expiry, CVV, first name, last name, email and pay,
	 * which is seven pages.
	 */
	private fun setupFields() {
		fragmentsFields.add(cardNumberField)
		fragmentsFields.add(expirationField)
		fragmentsFields.add(secureCodeField)

		// VISIBLE and EDITABLE both add the pages; only EDITABLE lets the user change them.
		if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE){
			fragmentsFields.add(firstNameField)
			fragmentsFields.add(lastNameField)
		}
		if (statusDocument == StatusField.VISIBLE || statusDocument == StatusField.EDITABLE) {
			fragmentsFields.add(docField)
		}
		if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE) {
			fragmentsFields.add(emailField)
		}
		// Added last, so fragmentsFields.size - 1 always addresses the pay page.
		fragmentsFields.add(payField)
	}


    // Sets up the pager of input fields: wires the page-change listener, fills in the
    // holder and email values, and shows the right page and buttons for the current card.
    private fun setupFieldsAdapter(fragmentsFields: ArrayList<Fragment>) {
        fieldsAdapter = FieldsPagerAdapter(
                this,
                fragmentsFields,
                supportFragmentManager
        )

        // Eight is the most pages setupFields and setupDynamicFields can produce, so every page
        // stays attached and getChildAt(position) matches the adapter's item.
        findViewById<FieldsViewPager>(R.id.fields_pager).offscreenPageLimit = 8
        findViewById<FieldsViewPager>(R.id.fields_pager).adapter = fieldsAdapter

        // Swiping is off, so the only way forward is rightNav's validation or code that calls
        // setCurrentItem.
        findViewById<FieldsViewPager>(R.id.fields_pager).setSwipeable(false)

        findViewById<FieldsViewPager>(R.id.fields_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // A field page without arguments is treated as a programming error.
                val bundle = fieldsAdapter.getItem(position).arguments
                        ?: throw NullPointerException()
                // The tag names the kind of field, independent of position. For example, the email
                // page keeps tag 6 whether it sits at position 3 or 6.
                val idxField = Integer.parseInt(bundle.get("tag").toString())
                val rl = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(position) as RelativeLayout
                // Read once per page change; the CVV and pay cases show the left arrow only for a
                // new card.
                val isNew = getCurrentCardIsNew()
                when (idxField) {
                    0 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE

                        // A stored card starts on the CVV page, so there is nothing to go back to.
                        if (isNew) {
                            findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE

                            findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
                        } else {
                            findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
                        }

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))

                    }
                    3 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE

                        val txtInput = rl.findViewById<EditText>(R.id.input)
                        // VISIBLE shows the prefilled name read-only; only EDITABLE lets it be
                        // typed.
                        txtInput.isEnabled = statusHolderName == StatusField.EDITABLE

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    4 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE

                        val txtInput = rl.findViewById<EditText>(R.id.input)
                        txtInput.isEnabled = statusHolderName == StatusField.EDITABLE

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    5 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE

                        // The document page's number box has its own id, so it is looked up
                        // separately from the common input.
                        val txtInput = rl.findViewById<EditText>(R.id.txtDocumentNumber)
                        txtInput.isEnabled = statusDocument == StatusField.EDITABLE

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.txtDocumentNumber).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.txtDocumentNumber))
                    }
                    6 -> {
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE

                        val txtInput = rl.findViewById<EditText>(R.id.input)
                        txtInput.isEnabled = statusEmail == StatusField.EDITABLE

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    // On the pay page the keyboard is hidden and the pay button replaces the right
                    // arrow.
                    7 -> {
                        hideKeyBoard()

                        findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
                        if (isNew)
                            findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })//end PageChangedListener

        // Prefills the holder pages with the customer data taken in setupConf; their views must
        // exist at this point.
        if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE) {
            val inputName = firstNameField.view!!.findViewById<EditText>(R.id.input)
            inputName.setText(statusHolderNameValue)

            val inputLastName = lastNameField.view!!.findViewById<EditText>(R.id.input)
            inputLastName.setText(statusHolderLastNameValue)
        }

        if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE) {
            val inputEmail = emailField.view!!.findViewById<EditText>(R.id.input)
            inputEmail.setText(statusEmailValue)
        }

        // Clearing also writes the same prefilled values back, so the order of these steps does
        // not lose them.
        this.clearAllDataFields()

        // Decides the opening page: the card number for a new card, and for a stored card either
        // the CVV page or the pay page.
        val isNew = getCurrentCardIsNew()
        if (isNew) {
            //TEST ONLY
            testInitialData()
            findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
            showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
        } else {
            val card = getCurrentCard()
            //full fields cases: business service <> eCommerce, or code is required, or nothing is stored for the user
            var fullFields = true

            if (businessService == "eCommerce".toLowerCase())
                // Each null here throws, so a stored card must carry codeRequired and localStorage
                // must exist. Example: codeRequired false and an empty stored token still give
                // fullFields true.
                fullFields = (card.codeRequired ?: throw NullPointerException()) || (localStorage?.get(userCode) ?: throw NullPointerException()).isEmpty()

            // fullFields starts true, so for any business service other than "ecommerce" the CVV
            // page is always shown.
            if (fullFields) {
                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(2, false)
                findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE

                findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))

                val frg = fieldsAdapter.getItem(2) as RegularDataInputFragment
                println("card.brand?.toUpperCase(): ${card.brand?.toUpperCase()} ")

                // A stored AMEX card gets a four-digit CVV limit and any other brand three digits,
                // matching the check in rightNav.
                if (card.brand?.toUpperCase() == "AMEX") {
                    val cvvField = frg.view!!.findViewById<EditText>(R.id.input)
                    cvvField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                } else {
                    val cvvField = frg.view!!.findViewById<EditText>(R.id.input)
                    cvvField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                }

            } else {//card is not new
                hideKeyBoard()
                // Stops the keyboard from opening again for a stored card that pays without
                // typing.
                this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, false)
                findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
            } //end else fullfields

            // Stored cards are already saved, so the remember option is hidden on the pay page.
            val frg = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
            val chbRemember = frg.view!!.findViewById<AppCompatCheckBox>(R.id.rememberCard)
            chbRemember.visibility = View.INVISIBLE

            // Plans for a stored card are requested with its bin as soon as the fields are set up.
            if (enablePlanQuota) {
                val currencyCode = operationResponse?.operation?.operation?.currencyCode
                        ?: throw NullPointerException()
                val bin = card.bin ?: throw NullPointerException()
                callPlanQuotaWS(bin, currencyCode, merchantId)
            } else {
                frg.spPlanes?.visibility = View.INVISIBLE
                frg.spQuotas?.visibility = View.INVISIBLE
            }

        }//end not new cards open by default on the cvv field
    }

    /**
     * Resets the CVV of the cards and the values entered in the fields.
     */
    private fun clearAllDataFields() {
        /* The last wallet page is skipped */
        var fragmentsSizeWallet = fragmentsWallet.size - 1
        // Only the stored-card pages are reset here; the new-card preview is reset through
        // onInputEmpty and the edit callbacks.
        for (i in 0 until fragmentsSizeWallet) {
            // Uses the child index as the page index, so it relies on every card page being
            // attached in order.
            val relativeLayoutCardItem: RelativeLayout = findViewById<CardViewPager>(R.id.wallet_pager).getChildAt(i) as RelativeLayout
            /* Restart CVV field of the card */
            val textViewCVV = relativeLayoutCardItem.findViewById<TextView>(R.id.card_cvv_text)
            // Puts back the sample CVV text on each stored-card preview.
            textViewCVV.text = resources.getString(R.string.card_cvv_sample)
        }

        /* The last field page is skipped */
        var fragmentsSizeFields = fragmentsFields.size - 1
        // Stops before the pay page, whose spinners and checkbox are handled elsewhere.
        for (j in 0 until fragmentsSizeFields) {
            val relativeLayoutField: RelativeLayout = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(j) as RelativeLayout
            val arguments = fieldsAdapter.getItem(j).arguments
            // The tag, not the position, decides how each page is reset.
            val control = arguments!!["tag"].toString().toInt()
            /**
             * @control
             * 0 = Card number
             * 1 = Expiration date
             * 2 = CVV
             * 3 = FirstName
             * 4 = LastName
             * 5 = Document
             * 6 = Email
             */
            when (control) {
                // Card number, expiry and CVV are always emptied.
                0, 1, 2 -> relativeLayoutField.findViewById<EditText>(R.id.input).setText("")

                // Holder values come back from the customer data when the page is shown; otherwise
                // the field is emptied.
                3 -> if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE) {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText(statusHolderNameValue)
                } else {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText("")
                }

                4 -> if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE) {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText(statusHolderLastNameValue)
                } else {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText("")
                }

                // The document type goes back to DNI, at spinner index 0, and the number is
                // emptied.
                5 -> {
                    relativeLayoutField.findViewById<Spinner>(R.id.spDocumentType).setSelection(0)
                    relativeLayoutField.findViewById<EditText>(R.id.txtDocumentNumber).setText("")
                }

                6 -> if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE) {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText(statusEmailValue)
                } else {
                    relativeLayoutField.findViewById<EditText>(R.id.input).setText("")
                }
            }
        }
    }

    /**
     * Scroll to a new card
     */
    private fun goToNewCard() {
        // Moving the card pager to the new-card page makes its page listener clear and reset the
        // fields whenever the selection actually changes.
        findViewById<CardViewPager>(R.id.wallet_pager).setCurrentItem(fragmentsWallet.size - 1, false)
        findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)
        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
    }

    /**
     * Navigate to the left between fields
     */
    private fun leftNav() {
        // For a new card the left arrow steps back one page. For a stored card it returns to the
        // CVV page, the only page before the pay page that is offered.
        if (getCurrentCardIsNew()) {
            /* The new card is selected, so move back one field.*/
            findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_LEFT)
        } else {
            /* A saved card is selected, so go back to the CVV field.*/
            findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(2, false)
            findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
        }
    }

    /**
     * Validates the field that is shown and, if it is valid, moves to the next one.
     */
    private fun rightNav() {
        // The shown page and its arguments come from the pager's currentItem; the common input is
        // looked up before the tag is known.
        val relativeLayoutField: RelativeLayout = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(findViewById<FieldsViewPager>(R.id.fields_pager).currentItem) as RelativeLayout
        val fieldToValidate = fieldsAdapter.getItem(findViewById<FieldsViewPager>(R.id.fields_pager).currentItem).arguments
        // The tags match those written by setupFields and clearAllDataFields.
        val control = fieldToValidate!!["tag"].toString().toInt()
        /**
         * @control
         * 0 = Card number
         * 1 = Expiration date
         * 2 = CVV
         * 3 = FirstName
         * 4 = LastName
         * 5 = Document
         * 6 = Email
         */
        val fieldEditText = relativeLayoutField.findViewById<EditText>(R.id.input)
        // Every failed check only turns the text red and stays on the page.
        when (control) {
            0 -> {
                // Uses the unmasked digits whenever the field shows a masked number.
                var cardNumber = realCardNumber(fieldEditText.text.toString())
                // The digit count must be 12 to 19 before the Luhn check runs. Example: "4111 1111
                // 1111 1111" gives 16 digits and passes the Luhn check.
                val cardLength = cardNumber.length
                /* Card number*/
                if (12 > cardLength || 19 < cardLength) {
                    println("err2")
                    fieldEditText.setTextColor(Color.RED)
                } else if (CardUtils.luhnValidation(cardNumber)) {
                    // Under BCRI, only numbers whose identified brand prints as "BCRI" are
                    // accepted.
                    val cardBrand = CardUtils.identifyCardBrand(cardNumber)
                    println("brand: $cardBrand ")
                    /* Only BCRI cards are accepted when BCRI is active*/
                    if (isBcri && cardBrand.toString() != "BCRI") {
                        println("err3")
                        fieldEditText.setTextColor(Color.RED)
                    } else {
                        /* Request the dynamic fields and/or the plans and quotas for the first six digits of the card*/
                        if (paymentDynamicFields || enablePlanQuota) {

                            // The first six digits form the bin that is sent for dynamic fields
                            // and plans.
                            val bin = cardNumber.substring(0, 6)
                            // The spinners are hidden until setupPlanQuota fills them for this
                            // bin.
                            var payFragment: PayFragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
                            payFragment.spPlanes?.visibility = View.INVISIBLE
                            payFragment.spQuotas?.visibility = View.INVISIBLE

                            /* With dynamic fields the fields are requested, otherwise move to the next field*/
                            if (paymentDynamicFields) {
                                // Instead of moving on now, it shows the spinner and waits:
                                // setupDynamicFields or setupDefaultDynamicFields moves to the
                                // next page.
                                loadingFields()
                                callRequestFieldsWS(bin, merchantId)
                            } else {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            }

                            // Runs alongside either branch above, so plan spinners can fill while
                            // the user is already on the next page.
                            if (enablePlanQuota) {
                                var currencyCode = operationResponse?.operation?.operation?.currencyCode
                                // The operation currency is required, with a double-bang.
                                callPlanQuotaWS(bin, currencyCode!!, merchantId)
                            }
                        } else {
                            findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                        }
                    }
                } else {
                    println("err1")
                    fieldEditText.setTextColor(Color.RED)
                }
            }
            // Expiry must be exactly five characters in the form MM/YY.
            1 -> {
                /* Expiration date*/
                if (fieldEditText.text.toString().length == 5) {
                    // Month is on the left and two-digit year on the right.
                    val splitString = fieldEditText.text.toString().split("/")
                    val left = splitString[0].toInt()
                    val right = splitString[1].toInt()
                    // The current two-digit year and month come from the device clock.
                    val yearString = SimpleDateFormat("yy").format(Date())
                    val year: Int = yearString.toInt()
                    val monthString = SimpleDateFormat("M").format(Date())
                    val month: Int = monthString.toInt()
                    /* The date must not be in the past*/
                    if (right >= year && left >= 1 && left <= 12) {
                        // Example: in month 5 of the current year, 04 of that year is rejected
                        // while 05 of that year is accepted, and any later year passes with any
                        // month from 1 to 12.
                        if (right == year) {
                            /* In the current year the month must not be in the past */
                            if (left >= month) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                fieldEditText.setTextColor(Color.RED)
                            }
                        } else {
                            /* A later year is always valid*/
                            findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                        }
                    } else {
                        fieldEditText.setTextColor(Color.RED)
                    }
                } else {
                    fieldEditText.setTextColor(Color.RED)
                }
            }
            2 -> {
                // The CVV length depends on whether the selected card page is the new card, so the
                // wallet pager's current page is read here.
                val fragmentWallet = walletAdapter.getItem(findViewById<CardViewPager>(R.id.wallet_pager).currentItem)
                val arguments = fragmentWallet.arguments
                val isNewCard = arguments!!["isNew"] as Boolean
                /* AMEX cards use a four digit CVV*/
                val cvcLenght = if ((if (isNewCard) selectedBrandSpec?.code else getCurrentCard().brand)?.toUpperCase() == "AMEX") 4 else 3
                // The CVV must be exactly 3 digits, or 4 for AMEX. For a new card whose brand has
                // not been detected the limit is 3.
                if (fieldEditText.text.toString().length == cvcLenght) {
                    if (isNewCard) {
                        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                    } else {
                        /* A saved card only needs the CVV, so jump to the last field*/
                        findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, true)
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                    }
                } else {
                    fieldEditText.setTextColor(Color.RED)
                }
            }
            // Holder names are checked only when EDITABLE: length must be 2 to 20 characters.
            3 -> {
                /**
                 * The first name is only validated when it is EDITABLE
                 */
                if (statusHolderName == StatusField.EDITABLE) {
                    val name: Int = fieldEditText.text.toString().length
                    if (2 > name || 20 < name) {
                        fieldEditText.setTextColor(Color.RED)
                    } else {
                        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                    }
                } else {
                    findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                }
            }
            4 -> {
                /**
                 * The last name is only validated when it is EDITABLE
                 */
                if (statusHolderName == StatusField.EDITABLE) {
                    val lastName: Int = fieldEditText.text.toString().length
                    if (2 > lastName || 20 < lastName) {
                        fieldEditText.setTextColor(Color.RED)
                    } else {
                        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                    }
                } else {
                    findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                }
            }
            5 -> {
                /**
                 * The document is only validated when it is EDITABLE
                 */
                if (statusDocument == StatusField.EDITABLE) {
                    // Each document type has its own rule, chosen by the spinner.
                    var spDocumentType = relativeLayoutField.findViewById<Spinner>(R.id.spDocumentType)
                    var textDocumentType = relativeLayoutField.findViewById<EditText>(R.id.txtDocumentNumber)
                    var spinnerSelectedIndex = spDocumentType.selectedItemPosition
                    when (spinnerSelectedIndex) {
                        0 -> {
                            // The regex accepts an optional minus sign and digits with an optional
                            // decimal part, so DNI needs exactly 8 characters that form such a
                            // number, for example "12345678".
                            val regex = Regex("-?\\d+(\\.\\d+)?")
                            var lengthIsOkDni = regex.matches(textDocumentType.text) && textDocumentType.text.length == 8
                            if (lengthIsOkDni) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                textDocumentType.setTextColor(Color.RED)
                            }
                        }
                        1 -> {
                            // The type at index 1 takes 4 to 10 characters of any kind.
                            val lengthIsOkCar = (textDocumentType.text.length >= 4) && (textDocumentType.text.length <= 10)
                            if (lengthIsOkCar) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                textDocumentType.setTextColor(Color.RED)
                            }
                        }
                        2 -> {
                            // A passport must be exactly 12 characters.
                            val lengthIsOkEx = textDocumentType.text.length == 12
                            if (lengthIsOkEx) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                textDocumentType.setTextColor(Color.RED)
                            }
                        }
                    }
                } else {
                    findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                }
            }
            6 -> {
                /**
                 * The email is only validated when it is EDITABLE
                 */
                if (statusEmail == StatusField.EDITABLE) {
                    // The email must be 3 to 70 characters and match the platform's email pattern.
                    val textLength = fieldEditText.text.toString().length
                    if (3 > textLength || 70 < textLength) {
                        fieldEditText.setTextColor(Color.RED)
                    } else {
                        if (Patterns.EMAIL_ADDRESS.matcher(fieldEditText.text.toString()).matches()) {
                            /*Email is valid, move to the next field*/
                            findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                        } else {
                            fieldEditText.setTextColor(Color.RED)
                        }
                    }
                } else {
                    /*Email is not editable, so it is not validated*/
                    findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                }
            }
        }
    }


    /**
     * Called with the delete result and the page position passed from showAlertDelete. Any
     * non-null response removes that page; a null one changes nothing except the dialog and
     * keyboard mode.
     */
    internal fun responseDeleteCard(response: DeleteTokenResponse?, position: Int) {
        println("responseDeleteCard: $response ")
        this.dialog?.dismiss()
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        response?.let {
            // The size before removal is needed to know whether the deleted card was the last
            // stored one.
            val sizeBeforeDelete = fragmentsWallet.size

            fragmentsWallet.removeAt(position)

            // The adapter shares fragmentsWallet, so the removal takes effect once it is notified.
            walletAdapter.notifyDataSetChanged()

            // The delete actions are rebound because the indexes they captured have shifted.
            setupCardsDelete()

            // The new-card page's camera icon is pointed back at the scanner, since
            // setupCardsDelete only binds stored-card pages.
            val viewCardAdd = walletAdapter.getItem(fragmentsWallet.size - 1).view
            viewCardAdd!!.findViewById<ImageView>(R.id.imgCamera).setOnClickListener(object : View.OnClickListener{
                override fun onClick(clickedView: View?) {
                    openCardIO()
                }
            })

            // Example: with two stored cards and the new-card page (three pages), deleting
            // position 1 matches here. That index now holds the new-card page, so the form is
            // reset for a new card.
            if (position == sizeBeforeDelete - 2){

                findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

                clearAllDataFields()

                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)

                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE

                testInitialData()
                val childfragment = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(fragmentsFields.size-1)

                // Same remember-option rule as for any new card.
                if (enabledWallet && userCode.isNotEmpty()){
                    childfragment.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.VISIBLE
                } else {
                    childfragment.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.INVISIBLE
                }


                val field = (findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(0)as RelativeLayout)

                field.findViewById<EditText>(R.id.input).requestFocus()
                showKeyBoard(field.findViewById<EditText>(R.id.input))

            }
        }
    }

    /**
     * Applies the field statuses returned for the card's bin, rebuilding the optional pages while
     * keeping the pay page last.
     */
    internal fun setupDynamicFields(response: PaymentFieldsResponse){
        println("response: $response")
        println("response.cardHolderName: ${response.cardHolderName} ")
        println("response.cardHolderDocument: ${response.cardHolderDocument} ")
        println("response.cardHolderEmail: ${response.cardHolderEmail} ")

        // Each status is applied on its own: VISIBLE or EDITABLE adds the pages and raises the
        // stored status, UNDEFINED leaves both as they were, and any other status removes the
        // pages.
        val statusHolderNameDynamic = response.statusCardHolderName()
        val statusDocumentDynamic = response.statusDocument()
        val statusEmailDynamic = response.statusEmail()
        println("statusHolderName: $statusHolderName")
        println("statusDocument: $statusDocument")
        println("statusEmail: $statusEmail")
        println("statusHolderNameDynamic: $statusHolderNameDynamic ")
        println("statusDocumentDynamic: $statusDocumentDynamic ")
        println("statusEmailDynamic: $statusEmailDynamic ")

        // The pay page is removed first and added back at the end, so any pages added here land
        // before it.
        fragmentsFields.remove(payField)
        when(statusHolderNameDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusHolderName = statusHolderNameDynamic
                if (!fragmentsFields.contains(firstNameField)) {
                    fragmentsFields.add(firstNameField)
                }
                if (!fragmentsFields.contains(lastNameField)) {
                    fragmentsFields.add(lastNameField)
                }
            }
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                // The stored status is not lowered here, so it still holds its earlier value after
                // the pages are removed.
                fragmentsFields.remove(firstNameField)
                fragmentsFields.remove(lastNameField)
            }
        }

        when(statusDocumentDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusDocument = statusDocumentDynamic
                if (!fragmentsFields.contains(docField)) {
                    fragmentsFields.add(docField)
                }
            }
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                fragmentsFields.remove(docField)
            }
        }

        when(statusEmailDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusEmail = statusEmailDynamic
                if (!fragmentsFields.contains(emailField)) {
                    fragmentsFields.add(emailField)
                }
            }
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                fragmentsFields.remove(emailField)
            }
        }

        // Restores the rule that the pay page is last.
        fragmentsFields.add(payField)
        // The adapter holds the same list, so notifying it is enough to show the new page set.
        fieldsAdapter.notifyDataSetChanged()

        println("statusHolderNameOverRide: $statusHolderName ")
        println("statusDocumentOverride: $statusDocument ")
        println("statusEmailOverride: $statusEmail ")

        // Pages that are now present get the customer data; their views must already exist.
        if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE){
            if (fragmentsFields.contains(firstNameField)) {
                firstNameField.view!!.findViewById<EditText>(R.id.input).setText(statusHolderNameValue)
            }
            if (fragmentsFields.contains(lastNameField)) {
                lastNameField.view!!.findViewById<EditText>(R.id.input).setText(statusHolderLastNameValue)
            }
        }

        if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE){
            if (fragmentsFields.contains(emailField)) {
                emailField.view!!.findViewById<EditText>(R.id.input).setText(statusEmailValue)
            }
        }

        // Finishes like the error path: the spinner goes away and the pager moves past the
        // card-number page.
        setupDefaultDynamicFields("")

    }

    /**
     * Removes the loading spinner from the card-number page and moves one page right. The error
     * text is only logged, so a failed field request still lets the user continue with the current
     * pages.
     */
    fun setupDefaultDynamicFields(error: String){
        println("error: $error")
        // Requires loadingFields to have created the spinner first.
        progressBarFields.isIndeterminate = false
        progressBarFields.visibility = View.INVISIBLE
        (findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(0)as RelativeLayout).removeView(progressBarFields)
        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
    }

    internal fun setupPlanQuota(response: PlanQuotaResponse){
        // Only errorCode "00" fills the spinners; any other code leaves them hidden.
        if (response.errorCode == "00") {
            println("setupPlanQuota.response.count: ${response.getPlanes()?.size} ")
            // Kept so that authorizePayment can turn spinner positions back into ids.
            planQuotaResponse = response

            for (plan in response.getPlanes()) {
                println("plan: ${plan.key} - ${plan.value} ")

                for (quota in planQuotaResponse?.getCuotas(plan.key)!!) {
                    println("-----> quota: ${quota.key} - ${quota.value} ")
                }
            }

            val planes: ArrayList<String> = ArrayList()
            for (plan in response.getPlanes().values) {
                planes.add(plan)
            }

            // The pay page is last in fragmentsFields.
            val fragmentPay: PayFragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment

            fragmentPay.spPlanes?.visibility = View.VISIBLE
            fragmentPay.spQuotas?.visibility = View.VISIBLE

            // Choosing a plan rebuilds the quota list with its hint at position 0, so the quota
            // spinner's positions line up with the quota map.
            fragmentPay.spPlanes?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is the "payment way" hint; the plans follow in the order of response.planes
                    if (position > 0) {
                        // Example: spinner position 2 picks the second plan key.
                        val planKey = response.getPlanes().keys.elementAt(position - 1)
                        // The quotas follow their hint, so quota spinner position n maps to quota n - 1.
                        val cuotas = listOf(getString(R.string.plan_quota_quotas_nums)) + (response.getCuotas(planKey)?.values?.toList() ?: emptyList<String>())
                        // A plan without quotas still gets an adapter, holding only the hint.
                        fragmentPay.spQuotas?.adapter = ArrayAdapter(fragmentPay.requireContext(), android.R.layout.simple_spinner_dropdown_item, cuotas)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // The hint is added before the plans, giving the placeholder at position 0 that
            // authorizePayment and the listener rely on.
            fragmentPay.adapterPlanes.clear()
            fragmentPay.adapterPlanes.add(fragmentPay.resources.getString(R.string.plan_quota_payment_way))
            fragmentPay.adapterPlanes.addAll(planes)
            fragmentPay.adapterPlanes.notifyDataSetChanged()
        }
    }

    /**
     * InputDataFragment Listener
     */

    /**
     * Updates the card preview when a card field is edited
     */
    override fun onRegularFragmentEdit(text: String, labelFlag: String?) {
        // For a new card, each field's text goes to its place on the preview. For a stored card,
        // only the CVV preview changes, whatever field sent the text.
        if (getCurrentCardIsNew()){
            // The new-card preview is always the last wallet page.
            val walletFragment = walletAdapter.getItem(fragmentsWallet.size - 1) as CardViewFragment // Add new card
            if (labelFlag == CardEditableFieldTag.CARD_NUMBER.name){
                walletFragment.view!!.findViewById<TextView>(R.id.card_number_text).text = text
            } else if (labelFlag == CardEditableFieldTag.EXPIRATION_DATE.name){
                if ( text.isNotEmpty() )
                walletFragment.view!!.findViewById<TextView>(R.id.card_expiry_text).text = text
                else
                walletFragment.view!!.findViewById<TextView>(R.id.card_expiry_text).text = resources.getString(R.string.card_expiry_sample)

            } else if (labelFlag == CardEditableFieldTag.SECURE_CODE.name){
                if (text.isNotEmpty()) {
                    // The CVV is shown as one asterisk per digit, so "123" appears as "***".
                    walletFragment.view!!.findViewById<TextView>(R.id.card_cvv_text).text = "*".repeat(text.length)
                } else {
                    walletFragment.view!!.findViewById<TextView>(R.id.card_cvv_text).text = resources.getString(R.string.card_cvv_sample)
                }
            }

        } else {
            // For a stored card the currently selected page is updated.
            val item = walletAdapter.getItem(findViewById<CardViewPager>(R.id.wallet_pager).currentItem) as CardViewFragment
            if (text.isNotEmpty()) {
                item.view!!.findViewById<TextView>(R.id.card_cvv_text).text = "*".repeat(text.length)
            } else {
                item.view!!.findViewById<TextView>(R.id.card_cvv_text).text = resources.getString(R.string.card_cvv_sample)
            }
        }
    }

    /**
     * Keeps the real card number typed in the masked input
     */

    override fun onRealNumber(s: String?, backspace: Boolean) {
       println("backspace: $backspace " )

        // A backspace drops one real digit; otherwise the new text is appended with any asterisks
        // removed.
        if (backspace) {
            if (sendNumberCard.isNotEmpty()) {
                // Asterisks are removed before trimming, so the last real digit is the one that
                // goes. Example: "411111" becomes "41111".
                sendNumberCard = sendNumberCard.replace("*", "")
                sendNumberCard = sendNumberCard.substring(0, sendNumberCard.length - 1)
            } else {
                this.sendNumberCard = ""
            }
        } else {
            println("onRealNumber.s length: ${s?.length} ")
            // Requires non-null text when it is not a backspace.
            sendNumberCard += s!!.replace("*","")
        }
        println("sendNumberCard length: ${sendNumberCard.length}  ")
    }

    /**
     * Brand detected function to OnEditText
     */
    override fun onBrandDetected(brandSpec: Brand, s: String) {
        // Brand changes are ignored while a stored card is selected.
        if (getCurrentCardIsNew()){
            this.selectedBrandSpec = brandSpec

            val item = walletAdapter.getItem(fragmentsWallet.size - 1)
            item.view?.findViewById<ImageView>(R.id.imgBrand)?.setImageResource(brandSpec.imageId)
            item.view?.findViewById<ImageView>(R.id.imgBrand)?.visibility = View.VISIBLE

            /* adjust width parameters to brand logo */
            item.view!!.findViewById<ImageView>(R.id.imgBrand).layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            item.view?.findViewById<LinearLayout>(R.id.layout_brands)?.visibility =
                View.INVISIBLE

            (item.view?.findViewById<LinearLayout>(R.id.card_background)?.background as? GradientDrawable)?.setColor(
                Color.parseColor("#${brandSpec.cardColor}"))

            // The CVV page limit follows the brand: four digits for "AMEX", three otherwise.
            val fieldFragment = fieldsAdapter.getItem(2) as RegularDataInputFragment
            if (brandSpec.code == "AMEX"){
                fieldFragment.view!!.findViewById<EditText>(R.id.input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            } else {
                fieldFragment.view!!.findViewById<EditText>(R.id.input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
            }

            val walletFragment = walletAdapter.getItem(fragmentsWallet.size -1) as CardViewFragment
            // The preview shows the masked form of the number passed in, as built by
            // setFormatCardNumber.
            walletFragment.view!!.findViewById<TextView>(R.id.card_number_text).text = setFormatCardNumber(s)
        }
    }

    override fun onInputEmpty(labelFlag: String?) {
        // Resets the whole new-card preview: sample texts, brand list in place of the logo, and a
        // black background.
        if (getCurrentCardIsNew()){
            val cardView = walletAdapter.getItem(fragmentsWallet.size - 1).view as RelativeLayout
            cardView.findViewById<TextView>(R.id.card_number_text).text = resources.getString(R.string.card_number_sample)
            cardView.findViewById<TextView>(R.id.card_expiry_text).text = resources.getString(R.string.card_expiry_sample)
            cardView.findViewById<TextView>(R.id.card_cvv_text).text = resources.getString(R.string.card_cvv_sample)
            cardView.findViewById<ImageView>(R.id.imgBrand).visibility = View.INVISIBLE
            cardView.findViewById<LinearLayout>(R.id.layout_brands)?.visibility = View.VISIBLE
            /* adjust width parameters to brand logo */
            cardView.findViewById<ImageView>(R.id.imgBrand).layoutParams =
                LinearLayout.LayoutParams(15, 100)
            // The background must be a GradientDrawable, or the cast throws.
            val cardBackground = cardView.findViewById<LinearLayout>(R.id.card_background).background as GradientDrawable
            cardBackground.setColor(Color.parseColor("#000000"))
        }
    }
    /**
     * PayResultFragment Listener
     */

    fun makeResponseAuthorizeResult(paymentDataToClient: PaymentData?) {
        // The result must carry success, message code and message; a null in any of them throws
        // before the result page is shown.
        val authorizeResultSuccess = paymentDataToClient?.success!!
        val authorizeResultCode = paymentDataToClient.messageCode!!
        val authorizeResultMessage = paymentDataToClient.message!!
        val paymentTypeData = paymentDataToClient.payment
        this.resultFragment.setInputData(authorizeResultSuccess, authorizeResultCode, authorizeResultMessage, paymentTypeData)

        // The result page replaces whatever fills fragmentLayout and is added to the back stack.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentLayout, resultFragment)
        transaction.addToBackStack(resources.getString(R.string.callResultFragment))
        transaction.commit()
        // MATCH_PARENT on both axes, so the result fragment fills the container's parent.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val containerFragment = findViewById<FrameLayout>(R.id.fragmentLayout)
        containerFragment.layoutParams = lp

        fragmentManager.executePendingTransactions()
        // Closes the "Autorizando Pago" dialog once the result is shown.
        dialog?.dismiss()
    }

    /**
     * Waits four seconds on a background thread, then sends the payment result back and finishes.
     */
    override fun closePayResultFragment() {
        Thread{
            Thread.sleep(4000)
            notifyTransactionSuccessAndReturnToClient(paymentDataToClient)
        }.start()
    }

    /**
     * Miscellaneous Function
     */

    fun showKeyBoard( input: View){
        // Flag 0 asks for the keyboard with no extra options.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, 0)
    }

    private fun hideKeyBoard(){
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        var cf = this.currentFocus
        // With nothing focused, a new detached View is used instead; its window token is null.
        if (cf == null)
            cf = View(this)
        println("cf: $cf ")
        imm.hideSoftInputFromWindow(cf.windowToken,0)
    }


    /**
     * Returns RESULT_OK with a bundle under "PAYME_RESPONSE_BUNDLE". The payment goes under
     * "EXTRA_PAYMENT" only when it is not null, so a null payment still ends with RESULT_OK and an
     * empty bundle.
     */
    private fun notifyTransactionSuccessAndReturnToClient(paymentData: PaymentData?) {
        val responseBundle = Bundle()
        if (paymentData != null) {
            responseBundle.putParcelable("EXTRA_PAYMENT", paymentData)
        }
        val returnIntent = Intent()
        returnIntent.putExtra("PAYME_RESPONSE_BUNDLE", responseBundle)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun back(){

        // Going back reports a cancelled operation through returnToOriginApp, run on a new thread.
        val returnToOriginApp : Runnable = returnToOriginApp(buildCancelledOperation())
        val th = Thread(returnToOriginApp)
        th.start()
    }

    /**
     * Spaces a scanned number by its brand's format. Format entries count positions with spaces
     * included, so subtracting the entry's index turns each one into a digit count. Example: a
     * format of 4, 9 and 14 gives 4, 8 and 12, and "4111111111111111" becomes "4111 1111 1111
     * 1111".
     */
    private fun formatCardOnMPOS(card: String): String {
        // Unspaced when the card brand is not identified
        val brand = CardUtils.identifyCardBrand(card)
        var formatedCard = if (brand == null) card else ""
        // Without an identified brand no grouping is known, so the number stays as read.
        if (brand != null){
            val pattern = brand.format
            val spaceIndices = ArrayList<Int>()
            for (ix in pattern.indices) spaceIndices.add(ix,pattern[ix]- (1*ix))
            card.forEachIndexed { index, it ->
                formatedCard+= it
                // The space goes after the digit whose count matches, so the output does not start
                // with a space.
                if (spaceIndices.contains(index+1))
                    formatedCard+= " "
            }
        }
        return formatedCard
    }

    /******************************************************************************
     ****************************** CICLO DE VIDA *******************************
     *****************************************************************************/
    override fun onResume() {
        super.onResume()
        // The reader is listened to only while the activity is in the foreground.
        if (merchantEnabledMpos) {
            println("start.. mReadService")
            mReadService?.start()
        }
    }

    /**
     * The reader is stopped in onPause, onStop and onDestroy, so stopping must be harmless when it
     * is already stopped.
     */
    override fun onPause() {
        super.onPause()
        hideKeyBoard()
        if (merchantEnabledMpos) {
            mReadService?.stop()
        }
    }

    override fun onStop() {
        super.onStop()
        if (merchantEnabledMpos) {
            mReadService?.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyBoard()
        if (merchantEnabledMpos) {
            mReadService?.stop()
        }
    }

    /**
     * open Card Reader
     */
    private fun openCardIO() {
        // The keyboard is hidden before the scanner opens.
        hideKeyBoard()
        val intent = Intent(this, CardIOActivity::class.java)
        // The scan requires the expiry and asks for neither CVV nor postal code, so the user still
        // types the CVV.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        intent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        intent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        intent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE,"es")
        // The scan result comes back with myScanRequestCode.
        startActivityForResult(intent, myScanRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data) // allow the original behavior
        // Only a scanner result that carries scan data is handled; a cancelled scan returns
        // without one.
        if (requestCode == myScanRequestCode && data != null && data.hasExtra("io.card.payment.scanResult")) {
            val scanResult: CreditCard =
                data.getParcelableExtra("io.card.payment.scanResult")!!
            // The scanned number is spaced but not masked, so the field holds the real digits.
            val cardNumber: String = formatCardOnMPOS(scanResult.cardNumber.toString())
            val expiryMonth: String = scanResult.expiryMonth.toString()
            val expiryYear: String = scanResult.expiryYear.toString()

            // An invalid expiry ignores the whole scan, including the number.
            if (scanResult.isExpiryValid) {
                // Expiry as MM/YY
                val expiryDate = "${expiryMonth.padStart(2, '0')}/${expiryYear.substring(2, expiryYear.length)}"

                // Clear actual data on pager
                clearAllDataFields()

                // Set data on fields form
                (fieldsAdapter.getItem(0) as RegularDataInputFragment).view!!.findViewById<EditText>(R.id.input).setText(cardNumber)
                (fieldsAdapter.getItem(1) as RegularDataInputFragment).view!!.findViewById<EditText>(R.id.input).setText(expiryDate)

                // Position on first
                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)

                // Hide the pay button and show only the right arrow
                val payButton: Button = findViewById(R.id.payButton)
                payButton.visibility = View.INVISIBLE
                val rightArrowButton: ImageView = findViewById(R.id.payfields_rightarrow)
                rightArrowButton.visibility = View.VISIBLE
                val leftArrowButton: ImageView = findViewById(R.id.payfields_leftarrow)
                leftArrowButton.visibility = View.INVISIBLE

                // Show the remember card option only when the wallet is enabled for a user
                val rememberCheck = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(
                    fragmentsFields.size - 1
                )
                // Same remember-option rule as for any new card.
                if (enabledWallet && userCode.isNotEmpty()) {
                    rememberCheck.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility =
                        View.VISIBLE
                } else {
                    rememberCheck.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility =
                        View.INVISIBLE
                }

                // Focus the input field
                findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input)
                    .requestFocus()

                // Open keyboard
                val fieldToFocus: EditText =
                    findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input)
                showKeyBoard(fieldToFocus)
            }
        }
    }

    /**
     * Has no body, so the calls on the new-card paths do nothing.
     */
    private fun testInitialData() {}
}
