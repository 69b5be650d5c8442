package com.zenvevan.api.payme.wallet.pay.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.MerchantOperationData
import com.zenvevan.api.payme.bean.PaymentData
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.util.CardUtils
import com.zenvevan.api.payme.util.Constants
import com.zenvevan.api.payme.util.external.MagReadService
import com.zenvevan.api.payme.wallet.models.Card
import com.zenvevan.api.payme.wallet.models.Customer
import com.zenvevan.api.payme.wallet.models.EnvDomain
import com.zenvevan.api.payme.wallet.models.Features
import com.zenvevan.api.payme.wallet.models.Operation
import com.zenvevan.api.payme.wallet.models.Settings
import com.zenvevan.api.payme.wallet.models.Wallet
import com.zenvevan.api.payme.wallet.models.request.AuthorizeRequest
import com.zenvevan.api.payme.wallet.models.request.DeleteTokenRequest
import com.zenvevan.api.payme.wallet.models.request.OperationRequest
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {

    /****************************************************************************************
     * Wallet Pay activity
     */


    /**
     * Local Variables SDK
     */
    private var availableBrands: MutableList<String>? = null
    private var intersectBrands: MutableList<String>?= null
    private var selectedBrandSpec: Brand? = null

    private var merchantBrands : List<String>? = null

    private var merchantId: String = ""
    private var merchantSignature: String = ""
    private var merchantUserCode: String = ""
    private var merchantPlanQuota: Boolean = false
    private var merchantOperationData: MerchantOperationData? = null
    private var merchantEnabledMpos: Boolean = true
    private var authorizeRequest = AuthorizeRequest()
    var planQuotaResponse: PlanQuotaResponse? = null



    private lateinit var fieldsAdapter: FieldsPagerAdapter
    private lateinit var walletAdapter: WalletPagerAdapter
    var localStorage: AppPrefs? = null
    private var operationResponse: OperationResponse? = null
    internal var resultFragment = PayResultFragment()
    internal var dialog: Dialog? = null
    internal var paymentDataToClient: PaymentData? = null
    private var mReadService: MagReadService? = null

    private var publicKey: String = ""
    private var userCode: String = ""
    private var businessService = "ecommerce"

    /**
     * Optional Configurations
     */
    private var enablePlanQuota = false
    private var isBcri = false
    private var progressBarFields: ProgressBar? = null
    private var paymentDynamicFields: Boolean = false
    private var cardNumberField: Fragment?= null
    private var expirationField: Fragment? =null
    private var secureCodeField: Fragment? =null
    private var firstNameField: Fragment? = null
    private var lastNameField: Fragment? = null
    private var docField: Fragment? = null
    private var emailField: Fragment? = null
    private var enabledWallet: Boolean = false
    private var payField: Fragment? = null


    private var statusEmail = StatusField.UNDEFINED
    private var statusEmailValue = ""
    private var statusDocument = StatusField.UNDEFINED
    private var statusHolderName = StatusField.UNDEFINED
    private var statusHolderNameValue = ""
    private var statusHolderLastNameValue = ""

    private var fragmentsFields = ArrayList<Fragment>()
    private var fragmentsWallet = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        setDimensionsCardView()

        // The activity cannot start without the PAYME bundle. A missing bundle throws here, before
        // any view is set up.
        val extra = intent.getBundleExtra(Constants.PAYME_BUNDLE)!!

        val envMerchant = extra.getString("EXTRA_MERCHANT_ENV", EnvDomain.DEVELOPMENT.url)
        // This is a process-wide static overwritten on every launch. A bundle without the key
        // falls back to the development URL.
        Constants.ENVDOMAIN = envMerchant
        this.merchantOperationData = extra.getParcelable("EXTRA_MERCHANT_OPERATION")
        this.merchantEnabledMpos = extra.getBoolean("EXTRA_ENABLED_MPOS", true)

        // Each double-bang below throws if the merchant data lacks that field, so identifier,
        // signature key, wallet user code and plan-quota flag are required.
        this.merchantId = merchantOperationData?.settings?.identifier!!
        this.merchantSignature = merchantOperationData?.data?.signatureKey!!
        this.merchantUserCode = merchantOperationData?.features?.wallet?.userCommerce!!
        this.merchantPlanQuota = merchantOperationData?.features?.planQuota!!
        merchantBrands = merchantOperationData?.settings?.brands?.toList()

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
        // The currency is sent as its code. The fourth argument is always null here.
        val merchantOperation = Operation(operationData?.operationNumber, operationData?.amount,
                operationData?.currency?.code, null, operationData?.productDescription, merchantCustomer)

        val merchantFeature = Features(Wallet(merchantUserCode));

        // Locale is required. Timeout and origin are fixed for every request.
        val merchantSettings = Settings(locale = merchantOperationData?.settings?.locale!!,
                timeout = "1",
                origin = "Mobile")

        val operationRequest = OperationRequest(merchantOperation, merchantFeature, merchantSettings);

        val payButton = findViewById<Button>(R.id.payButton)
        // The pay button starts disabled and hidden, and both pager arrows start hidden.
        payButton.isEnabled = false
        payButton.visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.tabbar_arrow_left).setOnClickListener { back() }
        findViewById<ImageView>(R.id.payfields_leftarrow).isEnabled = false
        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE

        // The light status bar flag exists only from API 23. Assigning it replaces any other
        // system UI flags set on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // BCRI mode applies only when it is the sole configured brand, compared
        // case-insensitively. A null brand list throws here.
        if(merchantBrands!!.size == 1 && merchantBrands!![0].toUpperCase() == "BCRI"){
            this.isBcri = true
        }

        // These lines print the merchant identifier and user code to standard output on every
        // launch.
        println("=================================================================================")
        println("merchant.Id: ${this.merchantId} ")
        println("merchant.UserCode: ${this.merchantUserCode} ")
        println("merchant.PlanQuota: ${this.merchantPlanQuota} ")
        println("merchant.IsBcri: ${this.isBcri} ")
        println("=================================================================================")


        // The loading dialog is shown before the operation request goes out. If createCommonDialog
        // leaves dialog null, the safe calls skip it silently.
        this.createCommonDialog()
        dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Cargando información"
        dialog?.show()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        if(this.merchantEnabledMpos){
            // mHandler is declared further down, but property initializers run when the activity
            // is constructed, before onCreate. So it is already set here. Without mPOS enabled, no
            // reader is created and no card messages arrive.
            mReadService = MagReadService(this, mHandler)
        }
        findViewById<TextView>(R.id.headerOperationNumber).text = "Orden Nro: ${operationData?.operationNumber}"

        callCreateOperationWS(this, operationRequest, this.merchantSignature, this.merchantId)
    }

    /**
     * Action Perform
     */
    private var sendNumberCard: String = ""

    private val myScanRequestCode = 123

    // Receives card data read by the magnetic stripe reader and fills the card fields
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Only message code 3 carries card data. Any other code is ignored.
                3 -> {
                    val cardDataNumber = msg.data.getString("number")
                    val cardDataTime = msg.data.getString("validtime")
                    // A blank read changes nothing. If a number arrives without "validtime", the
                    // double-bang on the expiry throws.
                    if (!cardDataNumber.isNullOrBlank()) {
                        val brand = CardUtils.identifyCardBrand(cardDataNumber.toString())
                        println("brand: ${brand} ")
                        var sb = ""
                        var data: Char
                        for (i in 0 until cardDataNumber.length) {
                            data = cardDataNumber[i]
                            // Format entries are compared against the length of the string built
                            // so far, spaces included. So if a format held 4, 9 and 14, sixteen
                            // digits come out as "1234 5678 9012 3456". The double-bang throws if
                            // no brand is identified for the number.
                            if (brand!!.format.contains(sb.length)) {
                                sb += " " + data
                            } else {
                                sb += data
                            }
                        }
                        val cardFormat = setFormatCardNumber(sb)
                        (fieldsAdapter.getItem(0) as RegularDataInputFragment).setCardValue(cardFormat)
                        (fieldsAdapter.getItem(0) as RegularDataInputFragment).view!!.findViewById<EditText>(R.id.input).setSelection(sb.length)
                        (fieldsAdapter.getItem(1) as RegularDataInputFragment).setExpirationDateValue(cardDataTime!!)
                        // This keeps the spaced string built above, not the value returned by
                        // setFormatCardNumber.
                        sendNumberCard = sb
                    }
                }
            }
        }
    }

    private fun showAlertDelete(card: Card, position: Int){
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which){
                DialogInterface.BUTTON_POSITIVE -> {
                    this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    dialog?.findViewById<TextView>(R.id.progressBarText)?.text = "Eliminado tarjeta"
                    dialog?.show()
                    // The position is passed along with the request, and the loading dialog stays
                    // up while the delete is in progress.
                    callDeleteCard(this, this.publicKey, DeleteTokenRequest(this.getDevice(), this.userCode, card.token), this.merchantId, position)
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

}
