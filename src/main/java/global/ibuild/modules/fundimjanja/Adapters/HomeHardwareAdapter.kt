/*
 * Lists hardware stores in a RecyclerView, backed by a mutable list that callers fill and edit
 * through add, move and the remove methods. Every method except add notifies the adapter itself;
 * add leaves notification to the caller. Each row shows a title-cased name, location, phone,
 * rating and a thumbnail loaded with Picasso. Taps and the empty-list state go back to the caller
 * through HardwareListener.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.main_files.custom_views.hidePhone
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.row_hardware.view.*

class HomeHardwareAdapter(val context: Context, var listener: HardwareListener) : RecyclerView.Adapter<HomeHardwareAdapter.Holder>() {
    val infalter = LayoutInflater.from(context)!!
    val hardwares = mutableListOf<Hardware>()

    // The caller's callbacks: onClick fires for a tapped row, and emptyCheck reports whether the
    // list is empty.
    interface HardwareListener {
        fun onClick(hardware: Hardware)
        fun emptyCheck(empty:Boolean)
    }

    fun add(pos: Int, hardware: Hardware){
        hardwares.add(pos, hardware)
    }

    // Finds the row whose id string equals s, taking the last match if there are several. It
    // removes that row and puts the given hardware at index 0, so a match at 3 is reported as a
    // move from 3 to 0. If nothing matches, the list is left unchanged.
    fun move(s: String?, hardware: Hardware) {
        var index: Int? = null
        for (i in 0 until hardwares.size){

            if(hardwares[i].id.toString() == s){
                index = i
            }
        }

        index?.let {
            hardwares.removeAt(it)
            hardwares.add(0, hardware)
            notifyItemMoved(it, 0)
        }
    }

    fun clear() {
        hardwares.clear()
        notifyDataSetChanged()
    }

    fun removeHardware(pos: Int){
        hardwares.removeAt(pos)
        notifyItemRemoved(pos)
    }

    // Removes every row with this id and refreshes the whole list only when something was removed;
    // the return value says whether any row was removed.
    fun remove(hardware_id: String?): Boolean{
        val removed = hardwares.removeAll { it.id.toString() == hardware_id }

        if(removed) {
            notifyDataSetChanged()
        }

        return removed
    }

    fun removeHardware(id: String): Hardware? {
        val hardware = hardwares.firstOrNull {
            it.id.toString() == id
        }

        // When no row matches, indexOf(null) gives -1 and removeAt throws. The catch swallows
        // that, so the method returns null and changes nothing.
        try {
            val pos = hardwares.indexOf(hardware)
            hardwares.removeAt(pos)
            notifyItemRemoved(pos)

        }catch (e:Exception){}

        return hardware
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(infalter.inflate(R.layout.row_hardware, parent, false))

    override fun getItemCount(): Int {
        // emptyCheck runs each time RecyclerView asks for the count, so the listener hears the
        // empty state after every change that RecyclerView processes.
        listener.emptyCheck(hardwares.isEmpty())
        return hardwares.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hardware = hardwares[position]

        // The photo is reset to the placeholder first, so a recycled row does not keep the
        // previous store's photo while the thumbnail loads, or when there is no thumbnail.
        holder.itemView.photo.setImageResource(R.drawable.placeholder)
        holder.itemView.name.text = K.toTitleCase(hardware.name)
        holder.itemView.location.text = hardware.location
        holder.itemView.phone.text = hardware.phone
        // A null rating shows as zero stars.
        holder.itemView.simpleRatingBar.rating = hardware.rating ?: 0f

        Utils.setOnClickListener(holder.itemView, View.OnClickListener {
            listener.onClick(hardware)
        })
        holder.itemView.phone.hidePhone()
        if(Utils.present(hardware.thumbnail_url)){
            Utils.getPicasso(context)
                    .load(hardware.thumbnail_url)
                    .error(R.drawable.placeholder2)
                    .into(holder.itemView.photo)
        }

    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {

    }

}
