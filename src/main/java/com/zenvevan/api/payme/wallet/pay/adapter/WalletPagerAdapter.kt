package com.zenvevan.api.payme.wallet.pay.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.zenvevan.api.payme.wallet.pay.activities.PayActivity

/**
 * Pages of the wallet (one per saved card, the new card last) and of the card entry fields
 * (FieldsPagerAdapter, the pay page last). The activity adds to and removes
 * from the list it hands in, then calls notifyDataSetChanged: every page is then laid out again in
 * list order, each fragment keeping its own item id.
 */
class WalletPagerAdapter(val activity: PayActivity, private val fragments: ArrayList<Fragment>, manager: FragmentManager) :
    FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getItemId(position: Int): Long = System.identityHashCode(fragments[position]).toLong()

    override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE
}
