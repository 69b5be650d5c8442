package com.zenvevan.api.payme.wallet.pay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R

/**
 * The document page: the document type (DNI, foreign card, passport, in that order) and its
 * number.
 */
class BoxLabelFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_box_label, container, false)
        view.findViewById<Spinner>(R.id.spDocumentType).adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.document_types)
        )
        return view
    }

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
