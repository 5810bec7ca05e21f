/*
 * Feeds a mutable list of Hardware records to a RecyclerView and draws every row in one of three
 * layouts. The layout is chosen by the adapter-wide viewType field, not per item. Each mutator
 * changes the list and then calls notifyDataSetChanged, so the whole list rebinds after any
 * change. onCreateViewHolder inflates the layout for the type, and onBindViewHolder fills it from
 * the Hardware at that position. Taps go to the listener with a tag: "profile" for the row and
 * "quotes" for the quotes area of profile rows.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.IbuildClickListener
import com.squareup.picasso.Picasso
import global.ibuild.modules.shared_files.Utils

class DrawerHardwareAdapter(val context: Context, var listener: (Hardware, String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_PROFILE = 0
        const val VIEW_TYPE_DRAWER = 2
        const val VIEW_TYPE_MAP = 3
    }

    var detailed = false
    val infalter: LayoutInflater = LayoutInflater.from(context)!!
    val hardwares = mutableListOf<Hardware>()
    /**
     * getItemViewType returns this for every position, so one list never mixes layouts. It
     * defaults to the drawer row.
     */
    var viewType = VIEW_TYPE_DRAWER

    /**
     * A null index appends. Otherwise the record is inserted and later items shift down, and an
     * index outside 0..size throws IndexOutOfBoundsException.
     */
    fun add(hardware: Hardware, index: Int? = null) {
        if (index != null) {
            hardwares.add(index, hardware)
        } else {
            hardwares.add(hardware)
        }
        notifyDataSetChanged()
    }

    /**
     * Works as an upsert. Every entry with the same id is removed and the record goes to the
     * front, so [A, B, C] with an updated B becomes [B', A, C]. A null argument removes the
     * entries whose id is null and adds nothing.
     */
    fun updateHardware(hardware: Hardware?) {
        hardwares.removeAll { it.id == hardware?.id }
        hardware?.let {
            hardwares.add(0, hardware)
        }
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean {
        return hardwares.isEmpty()
    }

    fun clear() {
        hardwares.clear()
        notifyDataSetChanged()
    }

    fun removeHardware(hardware_id: String): Boolean {
        // Compares the string form of each id with the argument. The list is only redrawn when
        // something was removed, and the result tells the caller whether anything was.
        var removed = hardwares.removeAll { it.id.toString() == hardware_id }
        if (removed) {
            notifyDataSetChanged()
        }
        return removed
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val hardware = hardwares[position]
        // Holder keeps no view references, so this branch looks up each view on every bind. The
        // placeholder is set first so a recycled row never shows the previous hardware's image
        // before K.loadImage is called with the id.
        if (holder.itemViewType == VIEW_TYPE_DRAWER) {
            holder.itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.placeholder)
            holder.itemView.findViewById<TextView>(R.id.name).text = hardware.name
            holder.itemView.findViewById<TextView>(R.id.location).text = hardware.location
            holder.itemView.findViewById<TextView>(R.id.status).text = hardware.status?.localize(context)
            K.loadImage(hardware.id.toString(), holder.itemView.findViewById(R.id.image))
        } else if (holder.itemViewType == VIEW_TYPE_PROFILE) {
            val _holder = holder as Holder2
            _holder.name.text = hardware.name
            _holder.location.text = hardware.location
            // A missing rating shows as zero stars. Missing counts set the text to null, which
            // leaves the field empty.
            _holder.rating.rating = hardware.rating ?: 0F
            _holder.products.text = hardware.product_count?.toString()
            _holder.open.text = hardware.active_quotes?.toString()
            _holder.pending.text = hardware.pending_quotes?.toString()
            _holder.quotes_layout.setOnClickListener(object : IbuildClickListener(context) {
                override fun Click(view: View) {
                    listener(hardware, "quotes")
                }
            })
            // With a thumbnail URL, Picasso loads it and falls back to the hardware icon on error.
            // Without one, any pending request on the recycled view is cancelled so a late result
            // cannot replace the fallback icon.
            if (Utils.present(hardware.thumbnail_url)) {
                Utils.getPicasso(context)
                        .load(hardware.thumbnail_url)
                        .error(R.drawable.ic_hardware_selected)
                        .into(_holder.icon)
            } else {
                Picasso.get().cancelRequest(_holder.icon)
                _holder.icon.setImageResource(R.drawable.ic_hardware_selected)
            }
        } else if (holder.itemViewType == VIEW_TYPE_MAP) {
            // Fills only the name, location and icon in the marker layout.
            val _holder = holder as Holder3
            _holder.name.text = hardware.name
            _holder.location.text = hardware.location
            if (Utils.present(hardware.thumbnail_url)) {
                Utils.getPicasso(context)
                        .load(hardware.thumbnail_url)
                        .error(R.drawable.ic_hardware_selected)
                        .into(_holder.icon)
            } else {
                Picasso.get().cancelRequest(_holder.icon)
                _holder.icon.setImageResource(R.drawable.ic_hardware_selected)
            }
        }
        // Set after the branches, so every row type reports "profile" when the row itself is
        // tapped.
        holder.itemView.setOnClickListener(object : IbuildClickListener(context) {
            override fun Click(view: View) {
                listener(hardware, "profile")
            }
        })
    }

    /**
     * Any type other than profile or drawer, including VIEW_TYPE_MAP, gets the marker layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_PROFILE) {
            Holder2(infalter.inflate(R.layout.row_hardware_profile, parent, false))
        } else if (viewType == VIEW_TYPE_DRAWER) {
            Holder(infalter.inflate(R.layout.row_hardware_navdrawer, parent, false))
        } else {
            Holder3(infalter.inflate(R.layout.marker_hardware, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return hardwares.size
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Looks up the profile row's views once when the holder is created, so later binds reuse them.
     */
    class Holder2(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val location: TextView = view.findViewById(R.id.location)
        val rating: ScaleRatingBar = view.findViewById(R.id.rating)
        val products: TextView = view.findViewById(R.id.products)
        val open: TextView = view.findViewById(R.id.open_quotes)
        val pending: TextView = view.findViewById(R.id.pending_quotes)
        val icon: IbuildCircularImageView = view.findViewById(R.id.icon)
        val quotes_layout: LinearLayout = view.findViewById(R.id.ll_quotes_layout)
    }

    class Holder3(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val location: TextView = view.findViewById(R.id.location)
        val icon: ImageView = view.findViewById(R.id.photo)
        val rating: ScaleRatingBar = view.findViewById(R.id.simpleRatingBar)
    }
}
