/*
 * Holds the result of a payment-fields request and turns each cardholder field's raw code into a
 * StatusField: "1" is hidden, "2" visible, "3" editable, and any other value, null included, is
 * undefined. The three status methods apply this same mapping to email, document and name.
 */
package com.zenvevan.api.payme.wallet.models.response

import com.zenvevan.api.payme.bean.StatusField

/**
 * Every property is mutable with a default, so an instance can be built empty and filled in later.
 */
data class PaymentFieldsResponse(
        var success: Boolean = false,
        var messageCode: String? = null,
        var message: String? = null,
        var cardHolderEmail: String?=null,
        var cardHolderName: String?=null,
        var cardHolderDocument: String?=null) {

    fun statusEmail(): StatusField {
        return when (cardHolderEmail) {
            "1" -> StatusField.HIDDEN
            "2" -> StatusField.VISIBLE
            "3" -> StatusField.EDITABLE
            else -> StatusField.UNDEFINED
        }
    }

    fun statusDocument(): StatusField {
        return when (cardHolderDocument) {
            "1" -> StatusField.HIDDEN
            "2" -> StatusField.VISIBLE
            "3" -> StatusField.EDITABLE
            else -> StatusField.UNDEFINED
        }
    }

    fun statusCardHolderName() : StatusField{
        return when (cardHolderName) {
            "1" -> StatusField.HIDDEN
            "2" -> StatusField.VISIBLE
            "3" -> StatusField.EDITABLE
            else -> StatusField.UNDEFINED
        }
    }

}
