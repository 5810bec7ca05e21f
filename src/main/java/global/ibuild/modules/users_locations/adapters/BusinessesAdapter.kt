/*
 * Shows a list of businesses with one row_architect_business row each, filled with the business
 * name and its physical address.
 */
package global.ibuild.modules.users_locations.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.ArrayList

class BusinessesAdapter(var context: Context) : RecyclerView.Adapter<BusinessesAdapter.Holder>() {
    /**
     * Assigning a new list does not notify the adapter, so callers must call a notify method after
     * replacing it.
     */
    var items : List<Businesses_Model> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session: SessionManager = SessionManager.session()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = inflater.inflate(R.layout.row_architect_business, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Views are looked up again on every bind because Holder keeps no references to them.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item : Businesses_Model = items[position]

        holder.itemView.findViewById<iBUILDTextView>(R.id.businessName).text = item.name

        holder.itemView.findViewById<TextView>(R.id.location).setText(item.physical_address)
    }

    inner class Holder(v: View) : RecyclerView.ViewHolder(v)
}
