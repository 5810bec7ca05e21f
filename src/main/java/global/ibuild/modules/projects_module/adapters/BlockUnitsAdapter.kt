/*
 * Lists development unit types in a RecyclerView, one row_block_unit row per entry of the public
 * unitTypes list, which callers fill and then notify. Binding shows each type's name, style, unit
 * count, area, bathrooms and bedrooms, and puts zero in place of any missing number.
 */
package global.ibuild.modules.projects_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.projects_module.models.DevelopmentUnitType
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.row_block_unit.view.*

class BlockUnitsAdapter(val context: Context) : RecyclerView.Adapter<BlockUnitsAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    val unitTypes = mutableListOf<DevelopmentUnitType>()
    val session =  SessionManager.session()
    val user = session.user

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_block_unit, parent, false))
    }

    override fun getItemCount() = unitTypes.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        unitTypes[position]?.let {
            h.itemView.name.text = it.name
            h.itemView.type.text = it.unitStyle
            // The count is formatted into the R.string.units template as text, so a unit type with
            // no numberOfUnits shows the template filled with "0".
            h.itemView.units.text = String.format(context.getString(R.string.units), (it.numberOfUnits ?: 0).toString())
            // A missing area shows as "0.0" because the fallback is a Double.
            h.itemView.area.setName((it.areaSqM ?: 0.0).toString())

            h.itemView.bathrooms.setName((it.bathrooms ?: 0).toString())
            h.itemView.bedrooms.setName((it.bedrooms ?: 0).toString())
        }
    }

    class Holder(view:View) : RecyclerView.ViewHolder(view)

}
