/*
 * Shows a two-level checkable list where each group is a FormOptionType and each child is one of
 * its options, and collects the user's picks in the shared selection list as SkuAttributeOption
 * entries. Group rows show the group title and turn an arrow on expand and collapse, while child
 * rows show the option description in a CheckedTextView that the library checks and unchecks.
 * Child clicks go through the listener set in init: checking converts the option's raw data and
 * appends it to selection, and an option described as "other" also opens a BottomInput for the
 * real value. Unchecking removes from selection every entry whose id matches any option of that
 * group.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.FormAttributeOption
import global.ibuild.modules.fundimjanja.POJOs.FormOptionType
import global.ibuild.modules.fundimjanja.POJOs.SkuAttributeOption
import global.ibuild.modules.main_files.custom_views.BottomInput
import global.ibuild.modules.shared_files.Utils

class FormAttributeTypesAdapter(var context: Context, val items: MutableList<FormOptionType>) : CheckableChildRecyclerViewAdapter<FormAttributeTypesAdapter.MyParentViewHolder, FormAttributeTypesAdapter.MyChildViewHolder>(items) {
    val inflater = LayoutInflater.from(context)
    /**
     * Holds the current picks; addSelection puts new entries at the front, while checks from the
     * click listener append at the end.
     */
    val selection = mutableListOf<SkuAttributeOption>()
    val TAG = this::class.java.simpleName

    /**
     * Adds the option only when no entry with the same id exists, so a repeated id is ignored
     * rather than stored twice.
     */
    fun addSelection(product: SkuAttributeOption) {
        if (selection.any { it.id == product.id }) {

        } else {
            selection.add(0, product)
        }
    }

    override fun onChildCheckChanged(view: View?, isChecked: Boolean, flatPos: Int) {
        super.onChildCheckChanged(view, isChecked, flatPos)
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyParentViewHolder {
        val view = inflater.inflate(R.layout.row_category_head, parent, false)
        return MyParentViewHolder(view)
    }

    override fun onBindGroupViewHolder(holder: MyParentViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        // A null group leaves the title text null instead of failing the bind.
        val att = ((group as FormOptionType?))
        holder?.category?.text = att?.title
    }

    override fun onCreateCheckChildViewHolder(parent: ViewGroup?, viewType: Int): MyChildViewHolder {
        val view = inflater.inflate(R.layout.row_category_child_2, parent, false)
        return MyChildViewHolder(view)
    }

    override fun onBindCheckChildViewHolder(holder: MyChildViewHolder?, flatPosition: Int, group: CheckedExpandableGroup?, childIndex: Int) {
        // The group cast is strict, but a child that is not a FormAttributeOption only leaves the
        // row text null.
        val att = (((group as FormOptionType)).items.get(childIndex)) as? FormAttributeOption
        holder?.product?.text = att?.core_attribute_description
    }

    inner class MyParentViewHolder(itemView: View) : GroupViewHolder(itemView) {
        var category: TextView = itemView.findViewById(R.id.category)
        var select: TextView = itemView.findViewById(R.id.select)
        var arrow: View = itemView.findViewById(R.id.more)

        init {
            // The select label is hidden on every group row, so only the title and arrow show.
            select.visibility = View.GONE
        }

        private fun animateExpand() {
            // Rotates from 360 to 180 degrees about the view's centre, and fillAfter keeps the
            // arrow at 180 once the 300 ms run ends; animateCollapse runs the reverse, 180 back to
            // 360.
            val rotateAnimation = RotateAnimation(360f, 180f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 300
            rotateAnimation.fillAfter = true
            arrow.animation = rotateAnimation
        }

        private fun animateCollapse() {
            val rotateAnimation = RotateAnimation(180f, 360f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 300
            rotateAnimation.fillAfter = true
            arrow.animation = rotateAnimation
        }

        override fun expand() {
            // The library updates its expanded state first, then the arrow animation follows.
            super.expand()
            animateExpand()
        }

        override fun collapse() {
            super.collapse()
            animateCollapse()
        }
    }

    inner class MyChildViewHolder(itemView: View) : CheckableChildViewHolder(itemView) {
        var product: CheckedTextView = itemView.findViewById(R.id.product)
        /**
         * Handing back the CheckedTextView lets the library set the check mark on that view
         * itself.
         */
        override fun getCheckable(): Checkable {
            return product
        }
    }

    init {
        setChildClickListener(object : OnCheckChildClickListener {

            override fun onCheckChildCLick(v: View?, isChecked: Boolean, group: CheckedExpandableGroup, childIndex: Int) {
                val att = group.items.get(childIndex)
                if (att is FormAttributeOption) {
                    if (isChecked) {
                        // raw is force-unwrapped, so a checked option without raw data throws
                        // here.
                        val product = SkuAttributeOption.fromJson(att.raw!!)
                        selection.add(product)
                        // An "other" option asks the user to type in the actual value
                        if ("other".equals(att.core_attribute_description, true)) {
                            // The matching group supplies the option-type description used in the
                            // prompt, e.g. "Enter Colour" when that description is Colour.
                            val attributeOptionType = items.firstOrNull { it.attibuteOptionType.id == att.attribute_option_type_id }
                            val name = attributeOptionType?.attibuteOptionType?.attribute_option_type_description
                            val big = BottomInput.newInstance("Enter $name") {
                                // The callback writes into the same object already added to
                                // selection, so the typed text replaces that entry's description.
                                product.core_attribute_description = it
                                (v as? CheckedTextView)?.text = "Other: $it"
                            }
                            // The context has to be an AppCompatActivity for this cast to reach
                            // its fragment manager.
                            big.show((context as AppCompatActivity).supportFragmentManager, "sfdd")
                        }
                    } else {
                        // Drops every selected option that belongs to this group
                        selection.removeAll { it ->
                            group.items.map { ((it as? FormAttributeOption)?.id) }.contains(it.id)
                        }
                        // Clears the library's check state for this child after the selection
                        // entries are gone.
                        group.unCheckChild(childIndex)
                        if ("other".equals(att.core_attribute_description, true)) {
                            (v as? CheckedTextView)?.text = "Other"
                        }
                    }

                    Utils.LogI(TAG, isChecked, childIndex)
                }
            }
        })
    }


    /**
     * Callbacks for whole-group and single-option check changes, passing the group or the
     * converted option.
     */
    interface CategoryListener {
        fun onSelectAll(product: FormOptionType)
        fun onUnSelectAll(product: FormOptionType)
        fun onCheck(product: SkuAttributeOption)
        fun onUnCheck(product: SkuAttributeOption)
    }
}
