package com.zenvevan.api.payme.wallet.models

/**
 * The operation as sent to create it, as the gateway returns it, and as sent with the
 * authorization (which also fills billing and shipping).
 */
data class Operation(
    var number: String? = null,
    var amount: String? = null,
    var currencyCode: String? = null,
    var currencyNumeric: String? = null,
    var productDescription: String? = null,
    var customer: Customer? = null,
    var billing: Customer? = null,
    var shipping: Customer? = null
)
