package global.ibuild.modules.fundimjanja.Commoners

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The shared pager adapter with the names these screens use: addFrag for a titled page, and
 * addAllFrags / addAllTitles to fill pages and then their titles in the same order.
 */
open class PagerAdapter(manager: FragmentManager, context: Context?) :
    global.ibuild.modules.shared_files.PagerAdapter(manager, context) {

    fun addFrag(fragment: Fragment, title: String?) = addFragment(fragment, title)

    fun addAllFrags(vararg pages: Fragment) = pages.forEach { addFragment(it, null) }

    fun addAllTitles(vararg pageTitles: String) = pageTitles.forEachIndexed { i, t -> setTitle(i, t) }
}
