/*
 * Body of the createOperation call, whose signature is sent separately: the operation, its
 * features and settings, each of which may be null.
 */
package com.zenvevan.api.payme.wallet.models.request

import com.zenvevan.api.payme.wallet.models.Features
import com.zenvevan.api.payme.wallet.models.Operation
import com.zenvevan.api.payme.wallet.models.Settings

data class OperationRequest(
    var operation: Operation? = null,
    var features: Features? = null,
    var settings: Settings? = null
)
