/*
 * Groups a flat list of plan and quota rows into lookup maps: getPlanes maps plan id to plan name,
 * and getCuotas maps quota id to quota name for one plan id. A null list yields empty maps.
 */
package com.zenvevan.api.payme.wallet.models.response

import android.util.ArrayMap
import com.zenvevan.api.payme.wallet.models.PlanQuota

class PlanQuotaResponse (
        var errorCode: String?=null,
        var errorMessage: String?=null,
        var planes: List<PlanQuota>?=null
) {

    internal fun getPlanes(): ArrayMap<String, String> {
        val data = ArrayMap<String, String>()

        for (plan in planes ?: emptyList())
            // A repeated plan id overwrites the earlier entry, leaving one key per plan.
            data[plan.idPlan] = plan.namePlan
        return data
    }

    fun getCuotas(idPlan: String): ArrayMap<String, String> {
        val cuotasMap = ArrayMap<String, String> ()

        for (p in planes ?: emptyList()){
            if (p.idPlan == idPlan){
                cuotasMap[p.idQuota] = p.nameQuota
            }
        }
        return cuotasMap
    }
}
