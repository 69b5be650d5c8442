/*
 * Operation result with a success flag, a message code and text, and optional operation, view
 * settings and payment; success defaults to false and the rest to null.
 */
package com.zenvevan.api.payme.wallet.models.response

import com.zenvevan.api.payme.wallet.models.MerchantOperation
import com.zenvevan.api.payme.wallet.models.Payment
import com.zenvevan.api.payme.wallet.models.ViewSettings

data class OperationResponse(
    var success: Boolean = false,
    var messageCode: String? = null,
    var message: String? = null,
    var operation: MerchantOperation? = null,
    var viewSettings: ViewSettings? = null,
    var payment: Payment? = null
)
