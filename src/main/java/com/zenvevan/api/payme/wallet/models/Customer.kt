/*
 * Contact data used for the customer, billing and shipping of an Operation; every field is
 * optional and defaults to null.
 */
package com.zenvevan.api.payme.wallet.models

data class Customer(
    var name: String? = null,
    var lastname: String? = null,
    var email: String? = null,
    var address: String? = null,
    var zip: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var phone: String? = null
)
