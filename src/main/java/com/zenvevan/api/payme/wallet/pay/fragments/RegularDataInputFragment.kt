package com.zenvevan.api.payme.wallet.pay.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.util.CardEditableFieldTag
import com.zenvevan.api.payme.util.CardUtils
import com.zenvevan.api.payme.wallet.models.bundle.RegularDataInputBundle

/**
 * One text field page: a label and an input set up from its RegularDataInputBundle. Each edit is
 * reported to the host activity, which keeps the card preview in step.
 */
class RegularDataInputFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onRegularFragmentEdit(text: String, labelFlag: String?)
        fun onRealNumber(s: String?, backspace: Boolean)
        fun onBrandDetected(brandSpec: Brand, s: String)
        fun onInputEmpty(labelFlag: String?)
    }

    private var listener: OnFragmentInteractionListener? = null
    private var input: EditText? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_regular_data_input, container, false)
        val data = requireArguments().getParcelable<RegularDataInputBundle>(ARG_BUNDLE)!!
        view.findViewById<TextView>(R.id.label).text = data.title
        val editText = view.findViewById<EditText>(R.id.input)
        data.fieldInputType?.let { editText.inputType = it }
        data.maxLengthDefault?.let { editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it)) }
        data.value?.let { editText.setText(it) }
        input = editText
        return view
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Watched only from here on, so text put back into a re-created page is not an edit
        val data = requireArguments().getParcelable<RegularDataInputBundle>(ARG_BUNDLE)!!
        input?.let { it.addTextChangedListener(InputWatcher(it, data.fieldTag)) }
    }

    /** Shows a card number read by the card reader. */
    fun setCardValue(value: String) {
        input?.setText(value)
    }

    /** Shows an expiry date (MM/YY) read by the card reader. */
    fun setExpirationDateValue(value: String) {
        input?.setText(value)
    }

    private inner class InputWatcher(private val editText: EditText, private val fieldTag: String?) : TextWatcher {
        private var editing = false
        private val normalColors = editText.textColors

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (editing || fieldTag != CardEditableFieldTag.CARD_NUMBER.name) return
            if (count < before) listener?.onRealNumber(null, true)
            else listener?.onRealNumber(s.subSequence(start, start + count).toString(), false)
        }

        override fun afterTextChanged(s: Editable) {
            if (editing) return
            // A red (failed) field goes back to the normal colour as soon as it is edited
            editText.setTextColor(normalColors)
            var text = s.toString()
            if (fieldTag == CardEditableFieldTag.EXPIRATION_DATE.name) {
                // Typed as MMYY: the slash is put in after the month
                val digits = text.replace("/", "")
                val formatted = if (digits.length > 2) digits.substring(0, 2) + "/" + digits.substring(2) else digits
                if (formatted != text) {
                    editing = true
                    editText.setText(formatted)
                    editText.setSelection(editText.text.length)
                    editing = false
                    text = editText.text.toString()
                }
            }
            if (fieldTag != CardEditableFieldTag.CARD_NUMBER.name) {
                listener?.onRegularFragmentEdit(text, fieldTag)
            } else if (text.isEmpty()) {
                // An emptied card number takes the preview back to the blank card
                listener?.onInputEmpty(fieldTag)
            } else {
                listener?.onRegularFragmentEdit(text, fieldTag)
                CardUtils.identifyCardBrand(text)?.let { listener?.onBrandDetected(it, text) }
            }
        }
    }

    companion object {
        private const val ARG_BUNDLE = "bundle"

        @JvmStatic
        fun newInstance(data: RegularDataInputBundle, tag: String, name: String) =
            RegularDataInputFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_BUNDLE, data)
                    putString("tag", tag)
                    putString("name", name)
                }
            }
    }
}
