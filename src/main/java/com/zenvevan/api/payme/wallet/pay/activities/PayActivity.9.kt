package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.PaymentData
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.util.CardEditableFieldTag
import com.zenvevan.api.payme.util.CardUtils
import com.zenvevan.api.payme.util.external.MagReadService
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.CardViewFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager

import io.card.payment.CardIOActivity

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {
    private lateinit var walletAdapter: WalletPagerAdapter
    private lateinit var fieldsAdapter: FieldsPagerAdapter

    private var fragmentsWallet : ArrayList<Fragment> = arrayListOf() // list to fragment
    private var resultFragment: PayResultFragment = PayResultFragment()

    private var selectedBrandSpec: Brand? = null

    /* Real card number, without mask characters */
    private var sendNumberCard: String = ""
    /* End Real number card*/
    private var dialog : Dialog? = null

    private val myScanRequestCode = 0

    private var merchantEnabledMpos = true
    private var mReadService: MagReadService? = null

    /**
     * InputDataFragment Listener
     */

    /**
     * Updates the card preview when a card field is edited
     */
    override fun onRegularFragmentEdit(text: String, labelFlag: String?) {
        if (currentCardIsNew){
            // While a new card is being entered, its preview is the last wallet page, so this
            // index must track the adapter's page count.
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
                    // The CVV preview shows one asterisk per typed digit. Emptying the field
                    // restores the sample text.
                    walletFragment.view!!.findViewById<TextView>(R.id.card_cvv_text).text = "*".repeat(text.length)
                } else {
                    walletFragment.view!!.findViewById<TextView>(R.id.card_cvv_text).text = resources.getString(R.string.card_cvv_sample)
                }
            }

        } else {
            // For an existing card only the CVV preview is updated, on the page the pager
            // currently shows.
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

        if (backspace) {
            if (sendNumberCard.isNotEmpty()) {
                // Mask characters are stripped first, then the last real digit is dropped to
                // mirror the deleted character.
                sendNumberCard = sendNumberCard.replace("*", "")
                sendNumberCard = sendNumberCard.substring(0, sendNumberCard.length - 1)
            } else {
                this.sendNumberCard = ""
            }
        } else {
            println("onRealNumber.s length: ${s?.length} ")
            // When backspace is false, s must be non-null. Only its non-mask characters are
            // appended.
            sendNumberCard += s!!.replace("*","")
        }
        println("sendNumberCard length: ${sendNumberCard.length}  ")
    }

    /**
     * Brand detected function to OnEditText
     */
    override fun onBrandDetected(brandSpec: Brand, s: String) {
        if (currentCardIsNew){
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

            // The field page at index 2 gets the CVV length limit: 4 digits for AMEX, 3 for every
            // other brand.
            val fieldFragment = fieldsAdapter.getItem(2) as RegularDataInputFragment
            if (brandSpec.code == "AMEX"){
                fieldFragment.view!!.findViewById<EditText>(R.id.input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            } else {
                fieldFragment.view!!.findViewById<EditText>(R.id.input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
            }

            val walletFragment = walletAdapter.getItem(fragmentsWallet.size -1) as CardViewFragment
            walletFragment.view!!.findViewById<TextView>(R.id.card_number_text).text = setFormatCardNumber(s)
        }
    }

    override fun onInputEmpty(labelFlag: String?) {
        if (currentCardIsNew){
            // Undoes what onBrandDetected set: sample texts, hidden logo, visible brand list and a
            // black background. The fragment's root view must be a RelativeLayout.
            val cardView = walletAdapter.getItem(fragmentsWallet.size - 1).view as RelativeLayout
            cardView.findViewById<TextView>(R.id.card_number_text).text = resources.getString(R.string.card_number_sample)
            cardView.findViewById<TextView>(R.id.card_expiry_text).text = resources.getString(R.string.card_expiry_sample)
            cardView.findViewById<TextView>(R.id.card_cvv_text).text = resources.getString(R.string.card_cvv_sample)
            cardView.findViewById<ImageView>(R.id.imgBrand).visibility = View.INVISIBLE
            cardView.findViewById<LinearLayout>(R.id.layout_brands)?.visibility = View.VISIBLE
            /* adjust width parameters to brand logo */
            cardView.findViewById<ImageView>(R.id.imgBrand).layoutParams =
                LinearLayout.LayoutParams(15, 100)
            val cardBackground = cardView.findViewById<LinearLayout>(R.id.card_background).background as GradientDrawable
            cardBackground.setColor(Color.parseColor("#000000"))
        }
    }
    /**
     * PayResultFragment Listener
     */

    fun makeResponseAuthorizeResult(paymentDataToClient: PaymentData?) {
        // paymentDataToClient, success, messageCode and message must all be non-null, or this
        // throws before the result screen is shown.
        val authorizeResultMessage = paymentDataToClient?.success!!
        val authorizeResultCode = paymentDataToClient.messageCode!!
        val authorizeResultError = paymentDataToClient.message!!
        val paymentTypeData = paymentDataToClient.payment
        this.resultFragment.setInputData(authorizeResultMessage, authorizeResultCode, authorizeResultError, paymentTypeData)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentLayout, resultFragment as Fragment)
        // Added to the back stack so back navigation leaves the result screen.
        transaction.addToBackStack(resources.getString(R.string.callResultFragment))
        transaction.commit()
        // -1 is MATCH_PARENT on both axes, so the result fragment fills the container's parent.
        val lp = RelativeLayout.LayoutParams(-1, -1)
        val containerFragment = findViewById<FrameLayout>(R.id.fragmentLayout)
        containerFragment.layoutParams = lp

        fragmentManager.executePendingTransactions()
        // The dialog is dismissed only after the result fragment has been committed.
        dialog?.dismiss()
    }

    override fun closePayResultFragment() {
        // The 4 s wait runs off the main thread, so the result stays visible before control
        // returns to the caller.
        Thread{
            Thread.sleep(4000)
            notifyTransactionSuccessAndReturnToClient(paymentDataToClient)
        }.start()
    }

    /**
     * Miscellaneous Function
     */

    fun showKeyBoard( input: View){
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, 0)
    }

    private fun hideKeyBoard(){
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        var cf = this.currentFocus
        if (cf == null)
            // When nothing has focus, a new View keeps the call from running on null.
            cf = View(this)
        println("cf: $cf ")
        imm.hideSoftInputFromWindow(cf.windowToken,0)
    }


    private fun notifyTransactionSuccessAndReturnToClient(paymentData: PaymentData?) {
        val responseBundle = Bundle()
        // The response bundle is always returned under "PAYME_RESPONSE_BUNDLE". The payment is
        // added only when present.
        if (paymentData != null) {
            responseBundle.putParcelable("EXTRA_PAYMENT", paymentData)
        }
        val returnIntent = Intent()
        returnIntent.putExtra("PAYME_RESPONSE_BUNDLE", responseBundle)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun back(){

        // The cancellation result is handed back on a separate thread.
        val returnToOriginApp : Runnable = returnToOriginApp(this, buildCancelledOperation(this))
        val th = Thread(returnToOriginApp)
        th.start()
    }

    private fun formatCardOnMPOS(card: String): String {
        // Empty when the card brand is not identified
        val brand = CardUtils.identifyCardBrand(card)
        var formatedCard = ""
        // Without an identified brand no grouping is known, so the result stays empty.
        if (brand != null){
            val pattern = brand.format
            val spaceIndices = ArrayList<Int>()
            // Each format entry is reduced by its own index. For example, [4, 9, 14] becomes [4,
            // 8, 12], so spaces fall after the 4th, 8th and 12th digits of the raw number.
            for (ix in pattern.indices) spaceIndices.add(ix,pattern[ix]- (1*ix))
            card.forEachIndexed { index, it ->
                formatedCard+= it
                // The check uses index+1 so the space follows the digit that completes a group. A
                // card whose length equals the last group end gets a trailing space.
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
        // The card reader is driven only when the merchant has mPOS enabled. It is stopped in
        // onPause, onStop and onDestroy alike.
        if (merchantEnabledMpos) {
            println("start.. mReadService")
            mReadService?.start()
        }
    }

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
        hideKeyBoard()
        val intent = Intent(this, CardIOActivity::class.java)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        // The scanner must read the expiry but does not ask for CVV or postal code.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        intent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        intent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        // The scanner UI is shown in Spanish.
        intent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE,"es")
        // The scan result comes back with request code 0.
        startActivityForResult(intent, myScanRequestCode)
    }
}
