/*
 * Groups an operation with its features and settings; each may be null.
 */
package com.zenvevan.api.payme.wallet.models

data class MerchantOperation(
    var operation: Operation? = null,
    var features: Features? = null,
    var settings: Settings? = null
)
