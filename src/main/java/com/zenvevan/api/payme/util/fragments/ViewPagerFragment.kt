/*
 * Backs a ViewPager with two parallel lists, one of fragments and one of titles, which addFragment
 * grows together and clear replaces together. Each change calls notifyDataSetChanged, and because
 * getItemPosition answers POSITION_NONE for every page, the pager then discards and rebuilds all
 * of its pages rather than keeping the existing ones.
 */
package com.zenvevan.api.payme.util.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class ViewPagerFragment(manager: FragmentManager): FragmentStatePagerAdapter(manager) {

    private lateinit var mFragmentList: MutableList<Fragment>
    private var mFragmentTitleList: MutableList<String>
    private var baseId: Long = 0

    init {
        this.mFragmentList = ArrayList()
        this.mFragmentTitleList = ArrayList()
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
        notifyDataSetChanged()
    }

    /**
     * Titles share their indexes with mFragmentList, so position must be below getCount().
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun getItemPosition(item: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun clear() {
        mFragmentList = ArrayList()
        mFragmentTitleList = ArrayList()
        notifyDataSetChanged()
    }

    fun notifyChangeInPosition(n: Int) {
        baseId += (count + n).toLong()
    }
}
