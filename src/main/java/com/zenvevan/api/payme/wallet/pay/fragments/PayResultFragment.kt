/*
 * Shows a result title and message. setInputData must be called before the view is made, because
 * onCreateView reads the fields only once. They are plain fields, not arguments, so a re-created
 * fragment shows the defaults: the failure title and an empty message.
 */
package com.zenvevan.api.payme.wallet.pay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.bean.PaymentResponseData

/**
 * Shows the result of the payment; once shown it tells the activity, which closes after a while.
 */
class PayResultFragment : Fragment() {

    /**
     * The host activity implements this; the fragment calls it as soon as its view exists.
     */
    interface OnResultFragmentListener {
        fun closePayResultFragment()
    }

    private var success = false
    private var messageCode = ""
    private var message = ""
    private var payment: PaymentResponseData? = null

    fun setInputData(success: Boolean, messageCode: String, message: String, payment: PaymentResponseData?) {
        this.success = success
        this.messageCode = messageCode
        this.message = message
        this.payment = payment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pay_result, container, false)
        view.findViewById<TextView>(R.id.resultTitle).setText(if (success) R.string.payResultOk else R.string.payResultFailed)
        // For example, the message "Declined" with the code "E1" shows as "Declined (E1)".
        view.findViewById<TextView>(R.id.resultMessage).text = "$message ($messageCode)"
        return view
    }

    /**
     * The listener is called only when the activity implements it; otherwise nothing happens.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? OnResultFragmentListener)?.closePayResultFragment()
    }
}
