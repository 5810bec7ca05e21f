/*
 * Shows a list of GridSelection items in a RecyclerView, with the layout for every row chosen once
 * by the adapter-wide Type given at construction. Holder.bind writes each item's title into the
 * text view and adds its icon as a left drawable when the resource resolves. When an item's value
 * is a list, bind gives the row's inner RecyclerView a new adapter of CONTENT type over that list,
 * so a titled row can show its own sub-entries.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.setLeftDrawable
import kotlinx.android.synthetic.main.row_damage_assessment_action.view.*

class DamageAssessmentsDetailsAdapter(val details: List<GridSelection>, val type: Type) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The viewType argument is ignored, so all rows of one adapter share one layout, and both
    // branches wrap the view in Holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (type) {
        Type.TITLE -> Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_damage_assessment_action, parent, false))
        Type.CONTENT -> Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_textview, parent, false))
    }

    override fun getItemCount() = details.size

    // The holder's class picks which bind runs, and rows built by onCreateViewHolder are Holder
    // instances.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = details[position]
        when (holder) {
            is Holder -> holder.bind(item)
            is ContentHolder -> holder.bind(item)
        }
    }

    enum class Type {
        TITLE, CONTENT
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: GridSelection) = with(item) {
            itemView.text.text = title
            // The icon is applied only when iconRes is non-null and getDrawable returns a
            // drawable.
            iconRes?.let {
                ContextCompat.getDrawable(itemView.context, it)?.let { drawable ->
                    itemView.text.setLeftDrawable(drawable)
                }
            }

            // Only the outer value is checked as a List; the element cast to GridSelection takes
            // effect when the nested adapter reads each element.
            if (value != null && value is List<*>) {
                itemView.recycler.apply {
                    setHasFixedSize(true)
                    adapter = DamageAssessmentsDetailsAdapter(value as List<GridSelection>, Type.CONTENT)
                }
            }
        }

    }

    inner class ContentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: GridSelection) = with(item) {
            // Keeps the current font family but resets the style to normal, so a bold style set by
            // the layout is cleared.
            itemView.text.setTypeface(itemView.text.typeface, Typeface.NORMAL)
            itemView.text.text = title
        }

    }
}
