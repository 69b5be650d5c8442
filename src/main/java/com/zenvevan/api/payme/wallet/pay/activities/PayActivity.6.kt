package com.zenvevan.api.payme.wallet.pay.activities

import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.AppPrefs
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import java.util.ArrayList

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {
    private lateinit var fieldsAdapter: FieldsPagerAdapter
    private lateinit var emailField: Fragment
    private lateinit var firstNameField: Fragment
    private lateinit var lastNameField: Fragment
    private var localStorage: AppPrefs? = null
    private var operationResponse: OperationResponse? = null
    private var merchantId = ""
    private var userCode = ""
    /**
     * Compared in lowercase when a stored card is opened, so the value must stay lowercase to
     * match.
     */
    private var businessService = "ecommerce"
    private var enablePlanQuota = false

    //fields configuration
    private var statusEmail = StatusField.UNDEFINED
    private var statusDocument = StatusField.UNDEFINED
    private var statusHolderName = StatusField.UNDEFINED

    private var statusEmailValue = ""
    private var statusHolderNameValue = ""
    private var statusHolderLastNameValue = ""

    private var fragmentsFields = arrayListOf<Fragment>()

    // Sets up the pager of input fields: wires the page-change listener, fills in the
    // holder and email values, and shows the right page and buttons for the current card.
    private fun setupFieldsAdapter(fragmentsFields: ArrayList<Fragment>) {
        fieldsAdapter = FieldsPagerAdapter(
                this,
                fragmentsFields,
                supportFragmentManager
        )

        // Keeps pages up to 8 positions from the current one alive, so fragments that are not on
        // screen keep their views for the `view!!` lookups below.
        findViewById<FieldsViewPager>(R.id.fields_pager).offscreenPageLimit = 8
        findViewById<FieldsViewPager>(R.id.fields_pager).adapter = fieldsAdapter

        findViewById<FieldsViewPager>(R.id.fields_pager).setSwipeable(false)

        findViewById<FieldsViewPager>(R.id.fields_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val bundle = fieldsAdapter.getItem(position).arguments
                        ?: throw NullPointerException()
                // The switch runs on the page's "tag" argument, not on its position, so each case
                // keeps its behaviour even if a page is left out of the list. Missing arguments
                // throw a NullPointerException, and a non-numeric tag throws a
                // NumberFormatException.
                val idxField = Integer.parseInt(bundle.get("tag").toString())
                val rl = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(position) as RelativeLayout
                val isNew = getCurrentCardIsNew()
                when (idxField) {
                    0 -> {
                        // On the first page there is nothing to go back to.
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

                        // A new card may go back from page 2. A stored card starts on this page
                        // and cannot go back.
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
                        // Pages 3 and 4 are the first and last name, and both follow
                        // statusHolderName.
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

                        // Page 5 keeps its value in txtDocumentNumber rather than input, so focus
                        // and enabling use that id.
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
                        // The email can be edited only when statusEmail is EDITABLE. VISIBLE shows
                        // the value but locks it.
                        txtInput.isEnabled = statusEmail == StatusField.EDITABLE

                        findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                        showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))
                    }
                    7 -> {
                        // Page 7 is the last step. It shows the pay button instead of the right
                        // arrow.
                        hideKeyBoard()

                        findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
                        // For a stored card the left arrow is left as it was, so the user cannot
                        // go back from here.
                        if (isNew)
                            findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })//end PageChangedListener

        // Prefill only applies when the field is VISIBLE or EDITABLE, so an UNDEFINED status
        // leaves the input empty.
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

        this.clearAllDataFields()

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

            // "eCommerce".toLowerCase() is "ecommerce", the default value. For any other service
            // fullFields stays true.
            if (businessService == "eCommerce".toLowerCase())
                // Throws a NullPointerException if codeRequired is null, if localStorage is null,
                // or if nothing is stored under userCode.
                fullFields = (card.codeRequired ?: throw NullPointerException()) || (localStorage?.get(userCode) ?: throw NullPointerException()).isEmpty()

            if (fullFields) {
                // Opens a stored card on page 2, the cvv field. The left arrow is hidden so the
                // earlier pages cannot be reached.
                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(2, false)
                findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE

                findViewById<FieldsViewPager>(R.id.fields_pager).findViewById<EditText>(R.id.input).requestFocus()
                showKeyBoard(findViewById<FieldsViewPager>(R.id.fields_pager).findViewById(R.id.input))

                val frg = fieldsAdapter.getItem(2) as RegularDataInputFragment
                println("card.brand?.toUpperCase(): ${card.brand?.toUpperCase()} ")

                // Amex cards use a 4-digit security code and other brands use 3, so the input
                // length is capped to match.
                if (card.brand?.toUpperCase() == "AMEX") {
                    val cvvField = frg.view!!.findViewById<EditText>(R.id.input) as EditText?
                    cvvField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                } else {
                    val cvvField = frg.view!!.findViewById<EditText>(R.id.input) as EditText?
                    cvvField?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                }

            } else {//card is not new
                hideKeyBoard()
                // ALWAYS_HIDDEN keeps the keyboard down even when the window regains focus,
                // because the pay page has no text to type.
                this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                // The last page is the pay page, so a stored card that needs no extra data goes
                // straight to paying.
                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, false)
                findViewById<Button>(R.id.payButton).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
            } //end else fullfields

            // Assumes the last fragment in the list is a PayFragment; otherwise the cast throws a
            // ClassCastException.
            val frg = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
            val chbRemember = frg.view!!.findViewById<AppCompatCheckBox>(R.id.rememberCard)
            // A card that is already stored has nothing to remember, so the checkbox is hidden.
            chbRemember.visibility = View.INVISIBLE

            // The plan and quota lookup needs the card bin and the operation currency, and throws
            // a NullPointerException if either is missing.
            if (enablePlanQuota) {
                val currencyCode = operationResponse?.operation?.operation?.currencyCode
                        ?: throw NullPointerException()
                val bin = card.bin ?: throw NullPointerException()
                callPlanQuotaWS(this, bin, currencyCode, merchantId)
            } else {
                // Without plan quotas the plan and quota selectors are hidden rather than left
                // empty.
                frg.spPlanes?.visibility = View.INVISIBLE
                frg.spQuotas?.visibility = View.INVISIBLE
            }

        }//end not new cards open by default on the cvv field
    }
}
