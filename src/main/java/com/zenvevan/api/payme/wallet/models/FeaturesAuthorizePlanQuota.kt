/*
 * Plan and quota ids as a pair; either may be null.
 */
package com.zenvevan.api.payme.wallet.models

data class FeaturesAuthorizePlanQuota(
    var idQuota: String? = null,
    var idPlan: String? = null
)
