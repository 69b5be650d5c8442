/*
 * Body of the authorization call: payment data, the operation with billing and shipping, settings
 * and features. Each part is optional.
 */
package com.zenvevan.api.payme.wallet.models.request

import com.zenvevan.api.payme.wallet.models.FeaturesAuthorize
import com.zenvevan.api.payme.wallet.models.OperationAuthorize
import com.zenvevan.api.payme.wallet.models.PaymentAuthorize
import com.zenvevan.api.payme.wallet.models.SettingsAuthorize

data class AuthorizeRequest(
    var payment: PaymentAuthorize? = null,
    var operation: OperationAuthorize? = null,
    var settings: SettingsAuthorize? = null,
    var features: FeaturesAuthorize? = null
)
