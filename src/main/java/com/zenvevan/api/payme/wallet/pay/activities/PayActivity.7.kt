package com.zenvevan.api.payme.wallet.pay.activities

import android.graphics.Color
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.util.CardUtils
import com.zenvevan.api.payme.wallet.models.response.OperationResponse
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Hosts a card pager and a field pager. The field pager moves right only after the field on screen
 * passes its check; a failed check turns the text red and stays on the page.
 */
class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {

    private var enablePlanQuota: Boolean = false

    private lateinit var fieldsAdapter: FieldsPagerAdapter
    private lateinit var walletAdapter: WalletPagerAdapter
    /**
     * Used here only to pick the CVV length; null gives three digits.
     */
    private var selectedBrandSpec: Brand? = null
    private var operationResponse: OperationResponse? = null
    private var merchantId: String = ""
    private var paymentDynamicFields: Boolean = false
    /**
     * When true, a card number is accepted only if its brand prints as "BCRI".
     */
    private var isBcri: Boolean = false

    private var fragmentsFields = arrayListOf<Fragment>()
    private var fragmentsWallet = arrayListOf<Fragment>()

    /**
     * While UNDEFINED, clearing empties the email field and rightNav skips its validation.
     */
    private var statusEmail: StatusField = StatusField.UNDEFINED

    private var statusDocument: StatusField = StatusField.UNDEFINED

    /**
     * Governs both the first name and the last name fields.
     */
    private var statusHolderName: StatusField = StatusField.UNDEFINED

    /**
     * Email value that is put back into the email field when the fields are cleared.
     */
    private var statusEmailValue: String = ""

    /**
     * First name value that is put back into the first name field when the fields are cleared.
     */
    private var statusHolderNameValue: String = ""

    /**
     * Last name value that is put back into the last name field when the fields are cleared.
     */
    private var statusHolderLastNameValue: String = ""

    /**
     * Resets the CVV of the cards and the values entered in the fields.
     */
    private fun clearAllDataFields() {
        /* The last wallet page is skipped */
        var fragmentsSizeWallet = fragmentsWallet.size - 1
        // With an empty list the bound is -1 and the loop does not run.
        for (i in 0 until fragmentsSizeWallet) {
            // The pager child at index i is taken as the page at index i and cast to
            // RelativeLayout; any other root type throws ClassCastException.
            val relativeLayoutCardItem: RelativeLayout = findViewById<CardViewPager>(R.id.wallet_pager).getChildAt(i) as RelativeLayout
            /* Restart CVV field of the card */
            val textViewCVV = relativeLayoutCardItem.findViewById<TextView>(R.id.card_cvv_text)
            textViewCVV.text = resources.getString(R.string.card_cvv_sample)
        }

        /* The last field page is skipped */
        var fragmentsSizeFields = fragmentsFields.size - 1
        for (j in 0 until fragmentsSizeFields) {
            val relativeLayoutField: RelativeLayout = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(j) as RelativeLayout
            val arguments = fieldsAdapter.getItem(j).arguments
            // Throws NullPointerException if the page has no arguments, and NumberFormatException
            // if "tag" is missing or not numeric.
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
                // Card data is always emptied, never restored.
                0, 1, 2 -> relativeLayoutField.findViewById<EditText>(R.id.input).setText("")

                // The holder name is restored only when it is shown or editable; otherwise the
                // field is emptied.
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

                5 -> {
                    // Resets to the first document type, the one that needs eight numeric
                    // characters.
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
        // The new-card page is the last wallet page; its fields start at the card number.
        findViewById<CardViewPager>(R.id.wallet_pager).setCurrentItem(fragmentsWallet.size - 1, false)
        findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)
        // The pay button is hidden because the first field is shown.
        findViewById<Button>(R.id.payButton).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
    }

    /**
     * Navigate to the left between fields
     */
    private fun leftNav() {
        // Saved cards only use the CVV page, assumed to be at index 2.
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
        val relativeLayoutField: RelativeLayout = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(findViewById<FieldsViewPager>(R.id.fields_pager).currentItem) as RelativeLayout
        val fieldToValidate = fieldsAdapter.getItem(findViewById<FieldsViewPager>(R.id.fields_pager).currentItem).arguments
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
        // Tags outside 0 to 6 do nothing, so the pager does not move.
        when (control) {
            0 -> {
                // Spaces are stripped first, so "4111 1111 1111 1111" counts as 16 digits within
                // the 12 to 19 range.
                var cardNumber = fieldEditText.text.toString().replace(" ", "")
                val cardLength = cardNumber.length
                /* Card number*/
                if (12 > cardLength || 19 < cardLength) {
                    // err2 marks a bad length, err3 a wrong brand while BCRI is active, err1 a
                    // failed Luhn check.
                    println("err2")
                    fieldEditText.setTextColor(Color.RED)
                } else if (CardUtils.luhnValidation(cardNumber)) {
                    val cardBrand = CardUtils.identifyCardBrand(cardNumber)
                    println("brand: $cardBrand ")
                    /* Only BCRI cards are accepted when BCRI is active*/
                    if (isBcri && cardBrand.toString() != "BCRI") {
                        println("err3")
                        fieldEditText.setTextColor(Color.RED)
                    } else {
                        /* Request the dynamic fields and/or the plans and quotas for the first six digits of the card*/
                        if (paymentDynamicFields || enablePlanQuota) {

                            // Holds the first six digits; the length check above guarantees at
                            // least 12, so substring cannot throw.
                            val firstFour = cardNumber.substring(0, 6)
                            // The last field page must be a PayFragment, or this cast throws.
                            var payFragment: PayFragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment
                            payFragment.spPlanes?.visibility = View.INVISIBLE
                            payFragment.spQuotas?.visibility = View.INVISIBLE

                            /* With dynamic fields the fields are requested, otherwise move to the next field*/
                            if (paymentDynamicFields) {
                                loadingFields()
                                // The pager is not moved here when dynamic fields are requested.
                                callRequestFieldsWS(this@PayActivity, firstFour, merchantId)
                            } else {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            }

                            if (enablePlanQuota) {
                                var currencyCode = operationResponse?.operation?.operation?.currencyCode
                                // Throws NullPointerException if any link to the currency code is
                                // null while plans and quotas are enabled.
                                callPlanQuotaWS(this@PayActivity, firstFour, currencyCode!!, merchantId)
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
            1 -> {
                /* Expiration date*/
                if (fieldEditText.text.toString().length == 5) {
                    // "MM/YY" such as "07/29" gives left 7 and right 29; text without a slash
                    // makes splitString[1] throw, and non-digits make toInt throw.
                    val splitString = fieldEditText.text.toString().split("/")
                    val left = splitString[0].toInt()
                    val right = splitString[1].toInt()
                    // The year is compared as two digits, using the device's default time zone.
                    val yearString = SimpleDateFormat("yy").format(Date())
                    val year: Int = yearString.toInt()
                    val monthString = SimpleDateFormat("M").format(Date())
                    val month: Int = monthString.toInt()
                    /* The date must not be in the past*/
                    if (right >= year && left >= 1 && left <= 12) {
                        // In the current year the current month is still accepted, since left >=
                        // month.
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
                // The "isNew" argument of the shown card decides where to go after the CVV;
                // missing arguments throw.
                val fragmentWallet = walletAdapter.getItem(findViewById<CardViewPager>(R.id.wallet_pager).currentItem)
                val arguments = fragmentWallet.arguments
                val isNewCard = arguments!!["isNew"] as Boolean
                /* AMEX cards use a four digit CVV*/
                val cvcLenght = if (selectedBrandSpec?.code?.toUpperCase() == "AMEX") 4 else 3
                // Only the length is compared: four characters for AMEX, three otherwise.
                if (fieldEditText.text.toString().length == cvcLenght) {
                    if (isNewCard) {
                        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                    } else {
                        /* A saved card only needs the CVV, so jump to the last field*/
                        findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(fragmentsFields.size - 1, true)
                        // The left arrow is shown so the user can return from the last page.
                        findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.VISIBLE
                    }
                } else {
                    fieldEditText.setTextColor(Color.RED)
                }
            }
            3 -> {
                /**
                 * The first name is only validated when it is EDITABLE
                 */
                if (statusHolderName == StatusField.EDITABLE) {
                    // First name must have 2 to 20 characters, ends included.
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
                    // Last name uses the same 2 to 20 range, ends included.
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
                    var spDocumentType = relativeLayoutField.findViewById<Spinner>(R.id.spDocumentType)
                    var textDocumentType = relativeLayoutField.findViewById<EditText>(R.id.txtDocumentNumber)
                    // A document type index other than 0, 1 or 2 matches no branch, so nothing
                    // moves or turns red.
                    var spinnerSelectedIndex = spDocumentType.selectedItemPosition
                    when (spinnerSelectedIndex) {
                        0 -> {
                            val regex = Regex("-?\\d+(\\.\\d+)?")
                            // Needs exactly eight characters that form an optionally signed
                            // number, so "12345678" passes.
                            var lengthIsOkDni = regex.matches(textDocumentType.text) && textDocumentType.text.length == 8
                            if (lengthIsOkDni) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                textDocumentType.setTextColor(Color.RED)
                            }
                        }
                        1 -> {
                            // Any characters are accepted here; only a length of 4 to 10 is
                            // required.
                            val lengthIsOkCar = (textDocumentType.text.length >= 4) && (textDocumentType.text.length <= 10)
                            if (lengthIsOkCar) {
                                findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
                            } else {
                                textDocumentType.setTextColor(Color.RED)
                            }
                        }
                        2 -> {
                            // Needs exactly 12 characters of any kind.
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
                    // 3 to 70 characters are required before the platform email pattern is
                    // applied.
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

}
