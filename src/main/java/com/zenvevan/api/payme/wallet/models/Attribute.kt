/*
 * Holds a mutable pair of name and value strings, both nullable and null by default.
 */
package com.zenvevan.api.payme.wallet.models

data class Attribute(
        var name: String? = null,
        var value: String? = null
)
