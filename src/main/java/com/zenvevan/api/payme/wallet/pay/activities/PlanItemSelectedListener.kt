/*
 * Handles a plan spinner selection by rebuilding the fragment's quota adapter with a prompt string
 * first, then the chosen plan's quotas. The spinner position is turned into a plan id by walking
 * the plan map's keys in iteration order, so the spinner's entries must follow that same order.
 */
package com.zenvevan.api.payme.wallet.pay.activities

import android.view.View
import android.widget.AdapterView
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment

class PlanItemSelectedListener internal constructor(private val fragment: PayFragment, private val activity: PayActivity, private val response: PlanQuotaResponse, private val plansSource: List<*>) : AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        fragment.adapterCuotas.clear()
        fragment.adapterCuotas.add(fragment.resources.getString(R.string.plan_quota_quotas_nums))

        println("p2: $position")
        var idPlan = ""

        // Position 0 is the prompt entry; plan keys start at position 1
        if (position > 0) {
            var y = 0

            // Position 3 stops at y = 2 and picks the third key.
            for (x in response.getPlanes().keys) {
                if (position - 1 == y) {
                    idPlan = x
                    break
                }
                y += 1
            }
        }

        val quotas: MutableList<String> = ArrayList()
        for (e in activity.planQuotaResponse?.getCuotas(idPlan)!!.values) {
            quotas.add(e)
        }

        fragment.adapterCuotas.addAll(quotas)
        fragment.adapterCuotas.notifyDataSetChanged()
        // After a plan is chosen, the first real quota is selected; at the prompt position, the
        // quota prompt is selected.
        if (position > 0) {
            println("setSelection(1)")
            fragment.spQuotas?.setSelection(1)
        } else{
            println("setSelection(0)")
            fragment.spQuotas?.setSelection(0)
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

}
