/*
 * Shows a list of NavItem rows in one of two layouts: nav buttons with an icon and a lock badge,
 * or stat tiles with a count and a label. The layout comes from navType, which applies to every
 * row at once. The caller fills navItems, and tapping a row passes its item to navListener.
 * execute sends an item to the same listener without any tap.
 */
package global.ibuild.modules.main_files.v2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.main_files.v2.fragments.HomeFragment
import global.ibuild.modules.main_files.v2.models.NavItem
import global.ibuild.modules.shared_files.iBUILDTextView

class NavItemAdapter(
    var context: Context,
    var navType: NavType = NavType.normal,
    val navListener: (NavItem) -> Unit
) : RecyclerView.Adapter<NavItemAdapter.Holder>() {

    enum class NavType {
        stat, normal
    }

    // inflate this when adapter is initialized
    val inflater = LayoutInflater.from(context)
    /**
     * The adapter never calls notify itself, so the caller must notify after changing this list.
     */
    val navItems = mutableListOf<NavItem>()

    fun execute(item: NavItem) = navListener(item)

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : Holder
      = when (navType) {
        NavType.normal -> {
            val view = inflater.inflate(R.layout.home_nav_button, parent, false)
            Holder(view)
        }
        NavType.stat -> {
            val view = inflater.inflate(R.layout.home_stat_button, parent, false)
            Holder(view)
        }
    }

    override fun getItemCount() = navItems.size

    override fun onBindViewHolder(holder: Holder, pos: Int) {

        val nav = navItems[pos]

        when (navType) {
            NavType.normal -> {
                holder.itemView.findViewById<iBUILDTextView>(R.id.title).text = nav.title.navTitle()
                // Normal items must carry an icon; a null icon throws here.
                holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(nav.icon!!)
                holder.itemView.findViewById<ImageView>(R.id.lock).visibility =
                    if (nav.lockable && !HomeFragment.unlockedFeatures.contains(nav.direction))
                        View.VISIBLE else View.GONE
            }
            NavType.stat -> {
                holder.itemView.findViewById<iBUILDTextView>(R.id.count).text = nav.desc
                // Every space becomes a line break, so "Open Site Tasks" shows as three lines,
                // unlike navTitle, which splits only once.
                holder.itemView.findViewById<iBUILDTextView>(R.id.desc).text = nav.title.replace(" ", "\n")
            }
        }

        holder.itemView.setOnClickListener { navListener(nav) }

    }

    // Breaks the title onto two lines at its last space
    private fun String.navTitle(): String {

        // "Daily Site Report" becomes "Daily Site\nReport"; a title with no space comes back
        // unchanged.
        val index = this.lastIndexOf(" ")
        return if (index >= 0) {
            val sb = StringBuilder(this)
            sb.replace(index, index + 1, "\n").toString()
        } else this

    }

} // End of NavItemAdapter
