/*
 * Holds the wallet's user code, null when unset.
 */
package com.zenvevan.api.payme.wallet.models

data class Wallet(
    var userCode: String? = null
)
