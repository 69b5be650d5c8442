package com.zenvevan.api.payme.wallet.pay.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenvevan.api.payme.R
import com.zenvevan.api.payme.util.Brand
import com.zenvevan.api.payme.wallet.models.Card

/**
 * One card of the wallet pager. A saved card shows its brand, its masked number and a delete icon;
 * the new card starts blank, with the logos of the accepted brands and a scan icon, and the
 * activity fills it in while the fields are typed.
 */
class CardViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_card_view, container, false)
        val args = requireArguments()
        // Each card gets its own copy of the shape, so colouring one leaves the others as they are
        val background = view.findViewById<LinearLayout>(R.id.card_background)
        background.background = background.background.mutate()
        val imgBrand = view.findViewById<ImageView>(R.id.imgBrand)
        val imgCamera = view.findViewById<ImageView>(R.id.imgCamera)
        val card = args.getParcelable<Card>(ARG_CARD)
        if (card == null) {
            imgBrand.visibility = View.INVISIBLE
            imgBrand.layoutParams = LinearLayout.LayoutParams(15, 100)
            val brands = view.findViewById<LinearLayout>(R.id.layout_brands)
            for (name in args.getStringArrayList(ARG_BRANDS) ?: arrayListOf()) {
                val brand = brandOf(name) ?: continue
                brands.addView(ImageView(requireContext()).apply { setImageResource(brand.imageId) })
            }
            (background.background as GradientDrawable).setColor(Color.parseColor("#000000"))
            imgCamera.setImageResource(R.drawable.ic_camera)
        } else {
            val brand = brandOf(card.brand)
            view.findViewById<LinearLayout>(R.id.layout_brands).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.card_number_text).text = maskedNumber(card, brand)
            if (brand != null) {
                imgBrand.setImageResource(brand.imageId)
                (background.background as GradientDrawable).setColor(Color.parseColor("#${brand.cardColor}"))
            }
            imgCamera.setImageResource(R.drawable.ic_delete)
        }
        return view
    }

    /** The brand's card layout filled with the bin, stars and the last digits. */
    private fun maskedNumber(card: Card, brand: Brand?): String {
        val format = brand?.cardFormat ?: "XXXX XXXX XXXX XXXX"
        val length = format.count { it == 'X' }
        val bin = card.bin.orEmpty()
        val last = card.lastPan.orEmpty()
        val digits = bin.take(length) + "*".repeat((length - bin.length - last.length).coerceAtLeast(0)) + last
        var i = 0
        return format.map { if (it == 'X' && i < digits.length) digits[i++] else it }.joinToString("")
    }

    private fun brandOf(name: String?): Brand? =
        Brand.values().firstOrNull { it.code.equals(name, true) || it.name.equals(name, true) }

    companion object {
        private const val ARG_IS_NEW = "isNew"
        private const val ARG_CARD = "card"
        private const val ARG_BRANDS = "availableBrands"

        @JvmStatic
        fun newInstance(showClearButton: Boolean, card: Card?, hasScanMpos: Boolean, availableBrands: List<String>?) =
            CardViewFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_NEW, card == null)
                    putBoolean("showClearButton", showClearButton)
                    putParcelable(ARG_CARD, card)
                    putBoolean("hasScanMpos", hasScanMpos)
                    availableBrands?.let { putStringArrayList(ARG_BRANDS, ArrayList(it)) }
                }
            }
    }
}
