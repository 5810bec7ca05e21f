/*
 * Callback contract that receives the position of a newly selected pager page.
 */
package global.ibuild.modules.shared_files

interface ViewPagerListener {
    fun onPageSelected(position: Int)
}
