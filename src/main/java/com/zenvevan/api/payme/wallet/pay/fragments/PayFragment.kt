/*
 * Builds the final pager page. Both spinners start on empty adapters that are exposed as public
 * fields. The two lateinit adapters exist only after onCreateView has run; reading them earlier
 * throws. The remember-card box's visibility comes from the hasRememberMe argument.
 */
package com.zenvevan.api.payme.wallet.pay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R

/**
 * The last page: plan and quota spinners (hidden until plans are loaded) and the remember-card
 * check box, shown when the wallet can keep the card.
 */
class PayFragment : Fragment() {

    /**
     * Both spinners are null until the view is created and are set again on each onCreateView.
     */
    var spPlanes: Spinner? = null
    var spQuotas: Spinner? = null
    lateinit var adapterPlanes: ArrayAdapter<String>
    lateinit var adapterCuotas: ArrayAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pay, container, false)
        adapterPlanes = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, ArrayList<String>())
        adapterCuotas = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, ArrayList<String>())
        spPlanes = view.findViewById<Spinner>(R.id.spPlanes).apply { adapter = adapterPlanes }
        spQuotas = view.findViewById<Spinner>(R.id.spQuotas).apply { adapter = adapterCuotas }
        // INVISIBLE rather than GONE keeps the box's space, so the layout does not shift.
        view.findViewById<AppCompatCheckBox>(R.id.rememberCard).visibility =
            if (requireArguments().getBoolean(ARG_REMEMBER)) View.VISIBLE else View.INVISIBLE
        return view
    }

    companion object {
        private const val ARG_REMEMBER = "hasRememberMe"

        /**
         * Pages must be made through newInstance so that hasRememberMe is in the arguments;
         * onCreateView's requireArguments throws if there are no arguments.
         */
        @JvmStatic
        fun newInstance(tag: String, name: String, hasRememberMe: Boolean) = PayFragment().apply {
            arguments = Bundle().apply {
                putString("tag", tag)
                putString("name", name)
                putBoolean(ARG_REMEMBER, hasRememberMe)
            }
        }
    }
}
