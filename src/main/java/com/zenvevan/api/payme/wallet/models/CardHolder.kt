/*
 * Groups the holder's first name, last name, document type, document number and email as mutable,
 * nullable strings.
 */
package com.zenvevan.api.payme.wallet.models

data class CardHolder(
        var name: String? = null,
        var lastname: String? = null,
        var documentType: String? = null,
        var email: String? = null,
        var documentNumber: String? = null
)
