package com.zenvevan.api.payme.wallet.pay.activities

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import io.card.payment.CreditCard

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener,
                        PayResultFragment.OnResultFragmentListener {

    private val myScanRequestCode: Int
    private var fragmentsFields: ArrayList<Fragment> = ArrayList()
    private lateinit var fieldsAdapter: FieldsPagerAdapter
    /**
     * This and userCode together decide whether the remember card option is shown.
     */
    private var enabledWallet = false
    private var userCode: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data) // allow the original behavior
        // Only this activity's own scan request that carries a card.io result is handled, so a
        // cancelled scan or any other request leaves the form as it is.
        if (requestCode == myScanRequestCode && data != null && data.hasExtra("io.card.payment.scanResult")) {
            val scanResult: CreditCard =
                data.getParcelableExtra("io.card.payment.scanResult")!!
            val cardNumber: String = formatCardOnMPOS(scanResult.cardNumber.toString())
            val expiryMonth: String = scanResult.expiryMonth.toString()
            // The expiry is built from these as MM/YY and assumes a four-digit year, so month 3
            // and year 2027 give "03/27".
            val expiryYear: String = scanResult.expiryYear.toString()

            // An invalid expiry ignores the whole scan, so the fields the user already typed are
            // not cleared.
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
                // The pager is reset to page 0, so there is no earlier page to go back to and only
                // the forward arrow is shown.
                payButton.visibility = View.INVISIBLE
                val rightArrowButton: ImageView = findViewById(R.id.payfields_rightarrow)
                rightArrowButton.visibility = View.VISIBLE
                val leftArrowButton: ImageView = findViewById(R.id.payfields_leftarrow)
                leftArrowButton.visibility = View.INVISIBLE

                // Show the remember card option only when the wallet is enabled for a user
                val rememberCheck = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(
                    fragmentsFields.size - 1
                )
                // The check box is found in the pager child at the last fragment index.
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

    private fun testInitialData() {}

}
