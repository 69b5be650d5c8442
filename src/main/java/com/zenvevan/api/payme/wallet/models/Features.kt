/*
 * Wraps one optional, mutable Wallet value that is null by default.
 */
package com.zenvevan.api.payme.wallet.models

data class Features(
    var wallet: Wallet? = null
)
