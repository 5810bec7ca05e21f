/*
 * Shows product categories as expandable groups whose children are products with checkboxes, built
 * on the thoughtbot ExpandableRecyclerViewAdapter. The adapter keeps the checked product ids in
 * selection, and every child bind sets its checkbox from that list, so ticks survive scrolling and
 * view recycling. Clicking a child row toggles its id in selection and reports the change through
 * CategoryListener, which the hosting Context must implement. A group header's select label
 * toggles between select-all and deselect-all calls to the listener, and it is visible only while
 * the group is expanded.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductCategory
import global.ibuild.modules.fundimjanja.POJOs.ProductChild
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

class CategoryAdapter(var context: Context,
                      items: List<ProductCategory>): ExpandableRecyclerViewAdapter<CategoryAdapter.MyParentViewHolder, CategoryAdapter.MyChildViewHolder>(items) {
    val inflater: LayoutInflater = LayoutInflater.from(context)!!
    /**
     * May hold null ids, since ProductChild.product_id is stored as it is.
     */
    val selection = mutableListOf<ID.SupplierModuleProduct?>()
    /**
     * The cast runs at construction, so a Context that does not implement CategoryListener makes
     * creating the adapter throw.
     */
    var listener: CategoryListener = context as CategoryListener

    /**
     * Marks a product as checked without calling the listener; an id already present is skipped
     * and a new one goes to the front. Rows already on screen only show the change once they are
     * rebound.
     */
    fun addSelection(product: ProductChild) {
        if(!selection.contains(product.product_id)){
            selection.add(0, product.product_id)
        }
    }



    override fun onBindChildViewHolder(
        holder: MyChildViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?,
        childIndex: Int
    ) {
        val txn =  (group as ProductCategory).items[childIndex] as ProductChild
        holder?.product?.text = txn.name
        holder?.check?.isChecked = selection.contains(txn.product_id)
        if (holder != null) {
            // The click listener is replaced on each bind, so it always acts on the child now
            // shown. The checkbox state was just set from selection, so an add happens only when
            // the id is absent and a remove only when it is present.
            Utils.setOnClickListener(holder.itemView, View.OnClickListener {
                if (!holder.check.isChecked) {
                    selection.add(txn.product_id)
                    listener.onCheck(txn)
                    holder.check.isChecked = true
                } else {
                    selection.remove(txn.product_id)
                    listener.onUnCheck(txn)
                    holder.check.isChecked = false
                }
            })
        }
    }

    override fun onBindGroupViewHolder(
        holder: MyParentViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?
    ) {
        val txn =  group as ProductCategory?
        holder?.category?.text = txn?.category
        if (holder != null) {
            Utils.setOnClickListener(holder.select, View.OnClickListener {
                // The toggle state exists only in the label text: reading "SELECT ALL" calls
                // onSelectAll and flips the label, anything else calls onUnSelectAll. selection
                // itself is not changed here.
                if (holder.select.text.toString() == "SELECT ALL") {
                    listener.onSelectAll(txn)
                    holder.select.text = "DESELECT ALL"
                } else {
                    listener.onUnSelectAll(txn)
                    holder.select.text = "SELECT ALL"
                }
            })
        }
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyParentViewHolder {
        val view = inflater.inflate(R.layout.row_category_head, parent, false)
        return MyParentViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val view = inflater.inflate(R.layout.row_category_child, parent, false)
        return MyChildViewHolder(view)
    }

    inner class MyParentViewHolder(itemView: View) : GroupViewHolder(itemView) {
        var category: TextView = itemView.findViewById(R.id.category)
        var select: TextView = itemView.findViewById(R.id.select)
        var arrow: View = itemView.findViewById(R.id.more)

        /**
         * Rotates the arrow half a turn about its centre over 300 ms; fillAfter keeps it at the
         * end angle once the animation stops.
         */
        private fun animateExpand() {
            val rotate = RotateAnimation(
                360f,
                180f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotate.duration = 300
            rotate.fillAfter = true
            arrow.animation = rotate
        }

        /**
         * Mirror of animateExpand, turning the arrow from 180 back to 360 degrees.
         */
        private fun animateCollapse() {
            val rotate = RotateAnimation(
                180f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotate.duration = 300
            rotate.fillAfter = true
            arrow.animation = rotate
        }

        /**
         * The select label is shown only while the group is open and is hidden again on collapse.
         */
        override fun expand() {
            super.expand()
            animateExpand()
            select.visibility = View.VISIBLE
        }

        override fun collapse() {
            super.collapse()
            animateCollapse()
            select.visibility = View.GONE
        }
    }

    inner class MyChildViewHolder(itemView: View) : ChildViewHolder(itemView) {
        var product: TextView = itemView.findViewById(R.id.product)
        var check: AppCompatCheckBox = itemView.findViewById(R.id.check)

    }

    /**
     * Receives single-product checks and unchecks from child rows and whole-category requests from
     * group headers; the category argument can be null because the header casts the group with a
     * nullable cast.
     */
    interface CategoryListener{

        fun onUnSelectAll(product: ProductCategory?)

        fun onSelectAll(product: ProductCategory?)

        fun onUnCheck(product: ProductChild?)

        fun onCheck(product: ProductChild?)

    }

}
