/*
 * Builds the document page view. A spinner is filled from the document_types string array, and a
 * number field resets its text colour on every edit. The tag and name put into the arguments by
 * newInstance are not read by this view code.
 */
package com.zenvevan.api.payme.wallet.pay.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R

/**
 * The document page: the document type (DNI, foreign card, passport, in that order) and its
 * number.
 */
class BoxLabelFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is not attached to the container here; the pager adds it itself.
        val view = inflater.inflate(R.layout.fragment_box_label, container, false)
        view.findViewById<Spinner>(R.id.spDocumentType).adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.document_types)
        )
        val number = view.findViewById<EditText>(R.id.txtDocumentNumber)
        // These colours are captured at creation, before any error colouring, so the watcher
        // always has the original ColorStateList to restore.
        val normalColors = number.textColors
        // A refused (red) number goes back to the normal colour as soon as it is edited
        number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = number.setTextColor(normalColors)
        })
        return view
    }

    /**
     * Pages are made through newInstance so their tag and name live in the arguments, which
     * survive fragment re-creation.
     */
    companion object {
        @JvmStatic
        fun newInstance(tag: String, name: String) = BoxLabelFragment().apply {
            arguments = Bundle().apply {
                putString("tag", tag)
                putString("name", name)
            }
        }
    }
}
