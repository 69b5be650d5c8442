/*
 * A plan and quota by id and name; each is empty by default.
 */
package com.zenvevan.api.payme.wallet.models

data class PlanQuota(
    var idPlan: String = "",
    var namePlan: String = "",
    var idQuota: String = "",
    var nameQuota: String = ""
)
