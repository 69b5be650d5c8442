/*
 * Creates the fragment for each step of the card entry form in PayActivity. Most steps fill a
 * RegularDataInputBundle with a field tag, keyboard input type, title string and maximum length,
 * and pass it to RegularDataInputFragment.newInstance with a step index and a key. The document
 * and pay steps use their own fragment classes and get no bundle. The indices run as strings "0"
 * through "7" in the order card number, expiration date, security code, first name, last name,
 * document, email, pay.
 */
package com.zenvevan.api.payme.wallet.pay.activities

import android.text.InputType
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.util.CardEditableFieldTag
import com.zenvevan.api.payme.util.CardholderEditableFieldTag
import com.zenvevan.api.payme.util.Constants
import com.zenvevan.api.payme.wallet.models.bundle.RegularDataInputBundle
import com.zenvevan.api.payme.wallet.pay.fragments.BoxLabelFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment

/**
 * Fragment Builder
 */
internal fun PayActivity.buildCardNumberInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    // fieldTag stores the enum constant's name string, so renaming CARD_NUMBER in
    // CardEditableFieldTag changes the tag carried in the bundle.
    regularDataInputBundle.fieldTag = CardEditableFieldTag.CARD_NUMBER.name
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_NUMBER
    regularDataInputBundle.title = resources.getString(R.string.cardNumberLabel)
    // 19 is the longest card number length allowed by ISO/IEC 7812; a read or scanned number is
    // shown with up to three spaces more.
    regularDataInputBundle.maxLengthDefault = Constants.CARD_NUMBER_MAX_LENGTH_DEFAULT + 3
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "0", "cardNumber")
}

internal fun PayActivity.buildExpirationDateInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    regularDataInputBundle.fieldTag = CardEditableFieldTag.EXPIRATION_DATE.name
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_NUMBER
    regularDataInputBundle.title = resources.getString(R.string.expirationDateLabel)
    regularDataInputBundle.maxLengthDefault = Constants.EXPIRATION_DATE_MAX_LENGTH_DEFAULT
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "1", "cardExpiration")
}

internal fun PayActivity.buildSecureCodeInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    regularDataInputBundle.fieldTag = CardEditableFieldTag.SECURE_CODE.name
    // Adding TYPE_NUMBER_VARIATION_PASSWORD to the number class gives a numeric keyboard whose
    // digits are masked as typed, unlike the card number and expiration fields.
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    regularDataInputBundle.title = resources.getString(R.string.secureCodeLabel)
    regularDataInputBundle.maxLengthDefault = Constants.SECURE_CODE_MAX_LENGTH_DEFAULT
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "2", "cardSecurityCode")
}

internal fun PayActivity.buildCardholderNameInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    // Cardholder fields take their tags from CardholderEditableFieldTag rather than
    // CardEditableFieldTag, so card and cardholder tags live in separate enums.
    regularDataInputBundle.fieldTag = CardholderEditableFieldTag.NAME.name
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_TEXT
    regularDataInputBundle.title = resources.getString(R.string.cardholderNameLabel)
    regularDataInputBundle.maxLengthDefault = Constants.FIRSTNAME_LENGTH_DEFAULT
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "3", "cardFirstName")
}

internal fun PayActivity.buildCardholderLastNameInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    regularDataInputBundle.fieldTag = CardholderEditableFieldTag.LASTNAME.name
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_TEXT
    regularDataInputBundle.title = resources.getString(R.string.cardholderLastNameLabel)
    regularDataInputBundle.maxLengthDefault = Constants.LASTNAME_LENGTH_DEFAULT
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "4", "cardLastName")
}

internal fun PayActivity.buildCardholderDocumentInputs(): Fragment {
    // The document step gets no bundle, title or length limit here; BoxLabelFragment is built only
    // from its index "5" and key.
    return BoxLabelFragment.newInstance("5", "cardDocument")
}

internal fun PayActivity.buildCardholderEmailInput(): Fragment {
    val regularDataInputBundle = RegularDataInputBundle()
    regularDataInputBundle.fieldTag = CardholderEditableFieldTag.EMAIL.name
    // The email variation asks the keyboard for an email layout; the entered value is not
    // validated here.
    regularDataInputBundle.fieldInputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    regularDataInputBundle.title = resources.getString(R.string.cardholderEmailLabel)
    regularDataInputBundle.maxLengthDefault = Constants.EMAIL_LENGTH_DEFAULT
    return RegularDataInputFragment.newInstance(regularDataInputBundle, "6", "cardEmail")
}

internal fun PayActivity.buildPayInput(hasRememberMe : Boolean): Fragment {
    // hasRememberMe is forwarded unchanged to PayFragment, the last step.
    return PayFragment.newInstance("7", "cardPay", hasRememberMe)
}
