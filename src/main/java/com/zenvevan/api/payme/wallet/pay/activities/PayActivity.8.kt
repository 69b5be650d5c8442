package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.StatusField
import com.zenvevan.api.payme.wallet.models.response.DeleteTokenResponse
import com.zenvevan.api.payme.wallet.models.response.PaymentFieldsResponse
import com.zenvevan.api.payme.wallet.models.response.PlanQuotaResponse
import com.zenvevan.api.payme.wallet.pay.adapter.FieldsPagerAdapter
import com.zenvevan.api.payme.wallet.pay.adapter.WalletPagerAdapter
import com.zenvevan.api.payme.wallet.pay.fragments.PayFragment
import com.zenvevan.api.payme.wallet.pay.fragments.PayResultFragment
import com.zenvevan.api.payme.wallet.pay.fragments.RegularDataInputFragment
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager

class PayActivity : AppCompatActivity(), RegularDataInputFragment.OnFragmentInteractionListener, PayResultFragment.OnResultFragmentListener {

    //region Properties Wallet
    private var enabledWallet = false
    private var userCode: String = ""
    private lateinit var fieldsAdapter: FieldsPagerAdapter
    private lateinit var walletAdapter: WalletPagerAdapter
    
    // Status de los campos dinámicos
    private var statusEmail: StatusField = StatusField.UNDEFINED
    private var statusDocument: StatusField = StatusField.UNDEFINED
    private var statusHolderName: StatusField = StatusField.UNDEFINED
    
    // Valores para campos dinamicos 
    private var statusEmailValue = ""
    private var statusHolderNameValue = ""
    private var statusHolderLastNameValue = ""

    // Lista de los fragments de los campos
    private var fragmentsFields: ArrayList<Fragment> = ArrayList() // Todos los campos
    private var fragmentsWallet: ArrayList<Fragment> = ArrayList() // Todas las tarjetas del wallet

    private lateinit var payField: Fragment
    private lateinit var firstNameField: Fragment
    private lateinit var lastNameField: Fragment
    private lateinit var docField: Fragment
    private lateinit var emailField: Fragment
    private var dialog: Dialog? = null

    private var planQuotaResponse: PlanQuotaResponse? = null

    private lateinit var progressBarFields: ProgressBar
    //endregion

    internal fun responseDeleteCard(response: DeleteTokenResponse?, position: Int) {
        println("responseDeleteCard: $response ")
        this.dialog?.dismiss()
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        response?.let {
            val sizeBeforeDelete = fragmentsWallet.size

            // Throws if position is outside the list. A null response skips the removal, though
            // the dialog is still dismissed above.
            fragmentsWallet.removeAt(position)

            walletAdapter.notifyDataSetChanged()

            setupCardsDelete()

            // The add-card page is always last. Its camera listener is set again after the list
            // changes, and the !! throws if that page has no view yet.
            val viewCardAdd = walletAdapter.getItem(fragmentsWallet.size - 1).view
            viewCardAdd!!.findViewById<ImageView>(R.id.imgCamera).setOnClickListener(object : View.OnClickListener{
                override fun onClick(clickedView: View?) {
                    openCardIO()
                }
            })

            // The last wallet page is the add-card page, so this matches deleting the card just
            // before it. With 4 pages (3 cards plus add), deleting position 2 passes because 2 ==
            // 4 - 2. The field pager is then reset to its first page with cleared inputs.
            if (position == sizeBeforeDelete - 2){

                findViewById<ImageView>(R.id.ic_plus).visibility = View.GONE

                clearAllDataFields()

                findViewById<FieldsViewPager>(R.id.fields_pager).setCurrentItem(0, false)

                findViewById<ImageView>(R.id.payfields_leftarrow).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.payfields_rightarrow).visibility = View.VISIBLE

                testInitialData()
                // Assumes the pay page is the last child of the fields pager, as kept by
                // setupDynamicFields.
                val childfragment = findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(fragmentsFields.size-1)

                if (enabledWallet && userCode.isNotEmpty()){
                    childfragment.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.VISIBLE
                } else {
                    childfragment.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility = View.INVISIBLE
                }


                val field = (findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(0)as RelativeLayout)

                field.findViewById<EditText>(R.id.input).requestFocus()
                showKeyBoard(field.findViewById<EditText>(R.id.input))

            }
        }
    }

    internal fun setupDynamicFields(response: PaymentFieldsResponse){
        println("response: $response")
        println("response.cardHolderName: ${response.cardHolderName} ")
        println("response.cardHolderDocument: ${response.cardHolderDocument} ")
        println("response.cardHolderEmail: ${response.cardHolderEmail} ")

        val statusHolderNameDynamic = response.statusCardHolderName()
        val statusDocumentDynamic = response.statusDocument()
        val statusEmailDynamic = response.statusEmail()
        println("statusHolderName: $statusHolderName")
        println("statusDocument: $statusDocument")
        println("statusEmail: $statusEmail")
        println("statusHolderNameDynamic: $statusHolderNameDynamic ")
        println("statusDocumentDynamic: $statusDocumentDynamic ")
        println("statusEmailDynamic: $statusEmailDynamic ")

        // The pay page is taken out and added back at the end, so it always stays last.
        // setupPlanQuota and responseDeleteCard read it at index fragmentsFields.size - 1.
        fragmentsFields.remove(payField)
        when(statusHolderNameDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusHolderName = statusHolderNameDynamic
                // The contains checks keep repeated calls from adding a field twice. A field
                // already in the list keeps its place, and new ones go after it.
                if (!fragmentsFields.contains(firstNameField)) {
                    fragmentsFields.add(firstNameField)
                }
                if (!fragmentsFields.contains(lastNameField)) {
                    fragmentsFields.add(lastNameField)
                }
            }
            // UNDEFINED leaves both the list and the stored status unchanged.
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                // The stored status is not reset here. The fill-in step below therefore also
                // checks that the field is still in the list.
                fragmentsFields.remove(firstNameField)
                fragmentsFields.remove(lastNameField)
            }
        }

        when(statusDocumentDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusDocument = statusDocumentDynamic
                if (!fragmentsFields.contains(docField)) {
                    fragmentsFields.add(docField)
                }
            }
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                fragmentsFields.remove(docField)
            }
        }

        when(statusEmailDynamic){
            StatusField.VISIBLE, StatusField.EDITABLE ->{
                statusEmail = statusEmailDynamic
                if (!fragmentsFields.contains(emailField)) {
                    fragmentsFields.add(emailField)
                }
            }
            StatusField.UNDEFINED ->{
                // NADA
            }
            else ->{
                fragmentsFields.remove(emailField)
            }
        }

        fragmentsFields.add(payField)
        fieldsAdapter.notifyDataSetChanged()

        println("statusHolderNameOverRide: $statusHolderName ")
        println("statusDocumentOverride: $statusDocument ")
        println("statusEmailOverride: $statusEmail ")

        if (statusHolderName == StatusField.VISIBLE || statusHolderName == StatusField.EDITABLE){
            if (fragmentsFields.contains(firstNameField)) {
                // The !! throws if the fragment's view has not been created yet.
                firstNameField.view!!.findViewById<EditText>(R.id.input).setText(statusHolderNameValue)
            }
            if (fragmentsFields.contains(lastNameField)) {
                lastNameField.view!!.findViewById<EditText>(R.id.input).setText(statusHolderLastNameValue)
            }
        }

        if (statusEmail == StatusField.VISIBLE || statusEmail == StatusField.EDITABLE){
            if (fragmentsFields.contains(emailField)) {
                emailField.view!!.findViewById<EditText>(R.id.input).setText(statusEmailValue)
            }
        }

        // An empty string marks the success path. The same cleanup also runs when loading fails.
        setupDefaultDynamicFields("")

    }

    fun setupDefaultDynamicFields(error: String){
        println("error: $error")
        progressBarFields.isIndeterminate = false
        progressBarFields.visibility = View.INVISIBLE
        (findViewById<FieldsViewPager>(R.id.fields_pager).getChildAt(0)as RelativeLayout).removeView(progressBarFields)
        findViewById<FieldsViewPager>(R.id.fields_pager).arrowScroll(View.FOCUS_RIGHT)
    }

    internal fun setupPlanQuota(response: PlanQuotaResponse){
        // Only error code "00" fills the spinners. Any other code leaves them as they were.
        if (response.errorCode == "00") {
            println("setupPlanQuota.response.count: ${response.getPlanes()?.size} ")
            planQuotaResponse = response

            for (plan in response.planes) {
                println("plan: ${plan.key} - ${plan.value} ")

                // The !! throws if a plan key has no quota map.
                for (quota in planQuotaResponse?.getCuotas(plan.key)!!) {
                    println("-----> quota: ${quota.key} - ${quota.value} ")
                }
            }

            val planes: ArrayList<String> = ArrayList()
            for (plan in response.planes.values) {
                planes.add(plan)
            }

            // The cast only holds while the pay page is the last field, as kept by
            // setupDynamicFields.
            val fragmentPay: PayFragment = fieldsAdapter.getItem(fragmentsFields.size - 1) as PayFragment

            fragmentPay.spPlanes?.visibility = View.VISIBLE
            fragmentPay.spQuotas?.visibility = View.VISIBLE

            fragmentPay.spPlanes?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is the "payment way" hint; the plans follow in the order of response.planes
                    if (position > 0) {
                        // This relies on keys and values of response.planes iterating in the same
                        // order, as they do for a Kotlin Map. Otherwise the label shown and the
                        // plan key would not match.
                        val planKey = response.planes.keys.elementAt(position - 1)
                        // A plan without quotas gets an empty quota spinner.
                        val cuotas = response.getCuotas(planKey)?.values?.toList() ?: emptyList<String>()
                        fragmentPay.spQuotas?.adapter = ArrayAdapter(fragmentPay.requireContext(), android.R.layout.simple_spinner_dropdown_item, cuotas)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // The hint must be added first, so that spinner position n maps to plan n - 1.
            fragmentPay.adapterPlanes.clear()
            fragmentPay.adapterPlanes.add(fragmentPay.resources.getString(R.string.plan_quota_payment_way))
            fragmentPay.adapterPlanes.addAll(planes)
            fragmentPay.adapterPlanes.notifyDataSetChanged()
        }
    }
}
