/*
 * Shows one row per SKU attribute option type and lets the user pick a value for each. Every row
 * displays the type's description, and tapping it opens a BottomSpinner listing that type's
 * options. The chosen option's text goes into the row's inputField and is reported through
 * Listener.onAttributeChange. Choosing an entry titled "other" instead opens a BottomInput so the
 * user can type the value first.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.SkuAttibuteOptionType
import global.ibuild.modules.fundimjanja.POJOs.SkuAttributeOption
import global.ibuild.modules.main_files.custom_views.BottomInput
import global.ibuild.modules.main_files.forms.BottomSpinner

class SkuAttributeOptionTypesAdapter(
    val context: Context,
    val fragmentManager: FragmentManager,
    var listener:Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val selection = mutableListOf<SkuAttibuteOptionType>()
    /**
     * Rows come from this list, since getItemCount and onBindViewHolder index into it, so it must
     * be filled and the adapter notified before any row appears.
     */
    val optionTypes = mutableListOf<SkuAttibuteOptionType>()

    /**
     * Only one row type exists, and getItemViewType keeps the default of 0, which matches
     * selectable.
     */
    enum class ViewType(val value:Int){
        selectable(0)
    }

    interface Listener {
        fun onAttributeChange(attr: SkuAttributeOption)
    }

    /**
     * Both branches inflate the same layout, so an unmatched view type still gets a
     * SelectableViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(ViewType.values().find { it.value == viewType }){
            ViewType.selectable-> {
                val view = inflater.inflate(R.layout.row_attribute_option_input, parent, false)
                SelectableViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_attribute_option_input, parent, false)
               SelectableViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return optionTypes.size
    }

    /**
     * Binding goes by position into optionTypes, and with only selectable defined every row
     * reaches bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val optionType = optionTypes[position]
        when(ViewType.values().find { it.value == holder.itemViewType }){
            ViewType.selectable-> { (holder as SelectableViewHolder).bind(optionType) }
            else -> { }
        }
    }

    inner class SelectableViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val inputField: TextView = itemView.findViewById(R.id.inputField)

        fun bind(product: SkuAttibuteOptionType) {
            // Keeping the holder out of the recycle pool stops the text picked or typed for this
            // row from showing up on another option type while scrolling.
            setIsRecyclable(false)
            itemView.findViewById<TextView>(R.id.prompt).text = product.attribute_option_type_description
            itemView.setOnClickListener {
                // If the option type has no options, the tap does nothing.
                product.sku_attribute_options?.let {
                    // Each option becomes a GridSelection titled by its
                    // core_attribute_description, with the option itself in raw so the selection
                    // callback can cast it back.
                    val grids = it.toMutableList().map {
                        GridSelection(
                            title = it.core_attribute_description,
                            id = it.id,
                            raw = it
                        )
                    }
                    BottomSpinner.newInstance(grids.toMutableList()){grid->
                        // "other" lets the user type a custom value instead of picking one
                        if("other".equals(grid.title,true)){
                            // The typed text replaces the option's core_attribute_description
                            // before the listener is called, so the listener receives the custom
                            // value rather than the "other" label.
                            BottomInput.newInstance(
                                title = "Enter ${product.attribute_option_type_description}",
                                onData = {
                                    inputField.text = it
                                    val opt = grid.raw as SkuAttributeOption
                                    opt.core_attribute_description = it
                                    listener.onAttributeChange(opt)
                                }).show(fragmentManager, "sfdd")
                        }else{
                            // A regular pick shows the grid title, which is the option's
                            // core_attribute_description, and passes the option on unchanged.
                            inputField.text = grid.title
                            val opt = grid.raw as SkuAttributeOption
                            listener.onAttributeChange(opt)
                        }
                    }.show(fragmentManager, "dsa")
                }

            }
        }
    }

}
