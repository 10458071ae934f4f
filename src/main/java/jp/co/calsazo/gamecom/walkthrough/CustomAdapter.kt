/*
 * Feeds the walkthrough pager one new WalkThroughFragment per WalkThroughType value, storing the
 * page ordinal in its arguments under WalkThroughTypeKey.
 */
package jp.co.calsazo.gamecom.walkthrough

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

const val WalkThroughTypeKey = "WalkThroughType"

/**
 * ViewPagerAdapter
 */
class CustomAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return WalkThroughType.values().size
    }

    override fun getItem(position: Int): Fragment {
        val fragment = WalkThroughFragment()
        val bundle = Bundle()
        // Keeps the ordinal equal to position, so position 2 stores 2 (Third); a position outside
        // the enum leaves the list empty and first() throws.
        WalkThroughType.values()
            .mapNotNull {
                if (position == it.ordinal) {
                    it.ordinal
                } else {
                    null
                }
            }
            .let {
                bundle.putInt(WalkThroughTypeKey, it.first())
            }
        fragment.arguments = bundle
        return fragment
    }
}
