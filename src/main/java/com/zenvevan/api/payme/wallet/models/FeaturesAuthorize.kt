/*
 * Bundles three optional parts, a reserved list, a plan quota and a wallet, each null by default.
 */
package com.zenvevan.api.payme.wallet.models

data class FeaturesAuthorize(
    var reserved: List<FeaturesAuthorizeReserved>? = null,
    var planQuota: FeaturesAuthorizePlanQuota? = null,
    var wallet: FeaturesAuthorizeWallet? = null
)
