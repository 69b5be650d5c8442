package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.MerchantOperationData
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.util.images.ImageLoader
import com.zenvevan.api.payme.wallet.models.Card
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import java.util.Locale

class PayActivity : AppCompatActivity(),
    RegularDataInputFragment.OnFragmentInteractionListener,
    PayResultFragment.OnResultFragmentListener {

    private var localStorage: AppPrefs? = null

    private var dialog: Dialog? = null

    private var enabledWallet: Boolean = false
    private var enablePlanQuota: Boolean = false
    private var paymentDynamicFields: Boolean = false

    private lateinit var walletAdapter: WalletPagerAdapter
    private lateinit var progressBarFields: ProgressBar

    private var merchantOperationData: MerchantOperationData? = null
    private var operationResponse: OperationResponse? = null

    private var availableBrands: List<String>? = null
    private var merchantBrands: List<String>? = null
    private var intersectBrands: List<String>? = null


    private var userCode = ""
    private var merchantUserCode = ""
    private var isBcri: Boolean = false
    private var publicKey = ""
    private var businessService = "ecommerce"
    private var merchantPlanQuota: Boolean = false

    private var statusEmail: StatusField = StatusField.UNDEFINED
    private var statusDocument: StatusField = StatusField.UNDEFINED
    private var statusHolderName: StatusField = StatusField.UNDEFINED

    private var statusEmailValue: String = ""
    private var statusHolderNameValue: String = ""
    private var statusHolderLastNameValue: String = ""


    private fun setDimensionsCardView() {
        val display = getWindowManager().getDefaultDisplay()
        val outMetrics = android.util.DisplayMetrics()
        display.getMetrics(outMetrics)

        findViewById<com.zenvevan.api.payme.wallet.pay.views.CardViewPager>(R.id.wallet_pager).layoutParams.width = outMetrics.widthPixels
        // Keeps the card pager at a fixed aspect ratio of 1.71 to 1, using the full screen width.
        // For example, 1080 px wide gives a height of 1080 / 1.71 = 631.58, truncated to 631 px.
        findViewById<com.zenvevan.api.payme.wallet.pay.views.CardViewPager>(R.id.wallet_pager).layoutParams.height = (outMetrics.widthPixels / 1.71).toInt()
    }

    private fun createCommonDialog(){
        dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Only touches outside the dialog are blocked; cancelability otherwise keeps the Dialog
        // default.
        dialog?.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.progress_dialog,null)

        dialog?.setContentView(view)
    }

    private fun loadingFields() {

        val viewPager = findViewById<FieldsViewPager>(R.id.fields_pager)
        // Expects the first child of the fields pager to be a RelativeLayout holding the views
        // with ids input and label. Any other child type makes this cast throw.
        val relativeLayout1 = viewPager.getChildAt(0) as RelativeLayout
        // The size works out to 60 by 60 raw pixels, not dp.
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
     * Masks the card number by character position, with separator spaces counted as positions.
     * Indices 0 to 6 are kept, 7 to 14 become '*', and 15 onward are kept. A space stays a space
     * at any index, so "4111 1111 1111 1111" becomes "4111 11** **** 1111".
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
     * progress dialog and build a general error URL, which is handed back to the origin app on a
     * separate thread.
     */
    internal fun setupPayActivityViews(response: OperationResponse?) {
        println("setupPayActivityViews...")
        println("setupPayActivityViews.response: $response ")
        if (response != null) {
            println("response.success: ${response.success} ")
            if (response.success) {
                // setupConf runs first so the configuration fields of this activity are filled
                // before the fields and cards are built.
                setupConf(response)
                createDynamicFields()
                setupCards()
            } else {
                dialog?.dismiss()
                val url = buildGeneralError(this)
                val threadURL = Thread(returnToOriginApp(this, url))
                threadURL.start()
            }
        } else {
            dialog?.dismiss()
            val url = buildGeneralError(this)
            val threadURL = Thread(returnToOriginApp(this, url))
            threadURL.start()
        }
    }

    private fun getDevice(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun getCurrentCardIsNew () : Boolean {
        val walletPager = findViewById<com.zenvevan.api.payme.wallet.pay.views.CardViewPager>(R.id.wallet_pager)
        // Reads the page fragment at the pager's current position. It throws if that fragment has
        // no arguments or if "isNew" is absent, because null cannot be cast to Boolean.
        return walletAdapter.getItem(walletPager.currentItem).arguments!!.get("isNew") as Boolean
    }

    private fun	getCurrentCard() : Card {
        val walletPager = findViewById<com.zenvevan.api.payme.wallet.pay.views.CardViewPager>(R.id.wallet_pager)
        return walletAdapter.getItem(walletPager.currentItem).arguments!!.get("card") as Card
    }

    private fun setupConf(response: OperationResponse?) {
        if (response != null) {

            operationResponse = response

            response.run {

                // Each nested let stops silently on a null level, so missing parts of the response
                // leave the defaults in place. A customer whose name, last name or email is null
                // still throws.
                operation?.let { operation ->
                    operation.operation?.let { data ->
                        data.customer?.let { customer ->
                            statusHolderNameValue = customer.name!!
                            statusHolderLastNameValue = customer.lastname!!
                            statusEmailValue = customer.email!!
                        }
                    }

                    operation.features?.let { features ->
                        features.wallet?.let {
                            userCode = it.userCode!!
                        }
                    }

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

                    viewSettings.services?.let { services ->

                        if (merchantUserCode.isNotEmpty()) {
                            enabledWallet = services.enableWallet()
                        }

                        if (merchantPlanQuota) {
                            enablePlanQuota = services.enablePlanQuota()
                        }

                        paymentDynamicFields = services.paymentDynamicFields()
                    }

                    viewSettings.editableFields?.let {
                        statusHolderName = it.statusCardHolderName()
                        statusDocument = it.statusDocument()
                        statusEmail = it.statusEmail()
                    }

                    // This is assigned even when null, replacing any earlier list.
                    availableBrands = viewSettings.availableBrands
                }

                // The brand intersection is skipped for isBcri. It keeps the order of
                // availableBrands and drops duplicates. For example, [VISA, MC, AMEX] with
                // merchant brands [MC, VISA] gives [VISA, MC]. It throws if merchantBrands is null
                // while availableBrands is set.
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

                viewSettings?.layout?.let { layoutFields ->
                    ImageLoader().loadFitCenter(
                        layoutFields.customContentRightTop(),
                        R.drawable.payme,
                        findViewById(R.id.commerce_logo_image),
                        null
                    )
                }

                viewSettings?.design?.let { design ->
                    //merchant Colors
                    val colorHeader = "#" + design.headerBackground()
                    findViewById<RelativeLayout>(R.id.top_header_layout).setBackgroundColor(Color.parseColor(colorHeader))

                    // Any value other than "y" resets the system UI flags to visible. With "y",
                    // the current systemUiVisibility is left as it is.
                    if (design.colorStatusBar().lowercase(Locale.getDefault()).compareTo("y")!=0)
                    {
                        window.decorView.systemUiVisibility =   View.SYSTEM_UI_FLAG_VISIBLE
                    }
                    // statusBarColor only takes effect when the translucent status flag is cleared
                    // and the window draws the system bar backgrounds, so both steps must come
                    // before the color is set.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    print("it.colorStatusBar().toLowerCase() : ${design.colorStatusBar().lowercase(Locale.getDefault())} ")
                    window.statusBarColor=Color.parseColor(colorHeader)

                    val colorButton = design.backgroundButton()

                    val background1 = applicationContext.getDrawable(R.drawable.layout_paybutton) as GradientDrawable
                    background1.setColor(Color.parseColor("#$colorButton"))
                    // The 3 px stroke uses the fill color, so the button shows no visible border.
                    background1.setStroke(3, Color.parseColor("#$colorButton"))

                    //img arrow
                    val textArrow:ImageView = findViewById(R.id.tabbar_arrow_left)
                    textArrow.setColorFilter(Color.parseColor("#" + design.headerIconColor()))

                    //set currency + amount
                    val currency = merchantOperationData?.data?.operation?.currency?.symbol
                    // The currency comes from the merchant data, while the amount comes from the
                    // server response.
                    val amount = operationResponse?.operation?.operation?.amount

                    findViewById<Button>(R.id.payButton).background = background1
                    findViewById<Button>(R.id.payButton).text = "Pagar $currency $amount"
                    findViewById<TextView>(R.id.detallecompra).text = "$currency $amount"
                    findViewById<TextView>(R.id.detallecompra).setTextColor(Color.parseColor("#" + design.headerIconColor()))
                }

                //invisible arrows
                findViewById<ImageView>(R.id.payfields_leftarrow).isEnabled = true
                // Both arrows start hidden. The left one is enabled, but it stays invisible until
                // something shows it.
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
                findViewById<Button>(R.id.payButton).setOnClickListener {
                    authorizePayment()
                }
                // Preferences are opened here, after userCode has been read, because the stored
                // token is looked up by that code.
                localStorage = AppPrefs(this@PayActivity)
                // The token itself is never written to the log
                println("localStorage.securityToken: ${if (localStorage?.get(userCode) != null) "<hidden>" else null} ")
            }
        }
    }
}
