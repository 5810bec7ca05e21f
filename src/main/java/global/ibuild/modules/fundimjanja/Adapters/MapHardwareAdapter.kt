/*
 * Shows Hardware entries as RecyclerView rows with name, location, rating, photo and, once the
 * user's position is known, a distance in km. The adapter owns the backing list and a separate
 * selection list; each mutator changes a list and then notifies RecyclerView so the rows are
 * redrawn. Row taps and the call and view-products buttons are forwarded to HardwareListener,
 * which also hears about emptiness whenever getItemCount runs. Distances only appear after
 * updateMyLocation has been called.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.row_hardware_result.view.*

class MapHardwareAdapter(private val context: Context, var listener:HardwareListener) : RecyclerView.Adapter<MapHardwareAdapter.Holder>() {

    // Stays null until updateMyLocation is called; while it is null, onBindViewHolder leaves the
    // distance text unset.
    private var myLocation:LatLng? = null
    private val infalter = LayoutInflater.from(context)
    private val hardwares = mutableListOf<Hardware>()
    // Kept apart from hardwares and changed by toggleSelection; membership uses Hardware equality,
    // not id.
    val selection = mutableListOf<Hardware>()
    fun updateMyLocation(latLng: LatLng) {
        myLocation = latLng
        notifyDataSetChanged()
    }

    fun add(hardware: Hardware) {
        // New items go to the top, so only position 0 needs notifying.
        hardwares.add(0,hardware)
        notifyItemInserted(0)
    }

    fun addAll(hardwares:List<Hardware>) {
        this.hardwares.addAll(hardwares)
        notifyDataSetChanged()
    }

    fun clear() {
        hardwares.clear()
        selection.clear()
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selection.clear()
        notifyDataSetChanged()
    }

    fun sort() {
        if(hardwares.size > 1) {
           // A null distance sorts as 0, ahead of real distances; for example 2.5, null, 1.0
           // becomes null, 1.0, 2.5.
           hardwares.sortBy { it.distance?:0f }
        }
        notifyDataSetChanged()
    }

    fun isEmpty():Boolean {
        return hardwares.isEmpty()
    }
    fun isSelectionEmpty():Boolean{
        return selection.isEmpty()
    }

    fun updateHardware(hardware: Hardware?) {
        // Matches by id so an updated copy replaces the old entry and moves to the top; with a
        // null argument, entries whose id is null are dropped and nothing is added.
        hardwares.removeAll {
                 h-> h.id == hardware?.id
         }
        if(hardware != null)
             hardwares.add(0,hardware)
        notifyDataSetChanged()
    }

    fun removeHardware(hardware: Hardware?) {
        hardwares.removeAll {
            h-> h.id == hardware?.id
        }
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    // Going from empty to one selected, or back to empty, redraws every row; other toggles redraw
    // only the toggled row. The listener is told on every path.
    fun toggleSelection(hardware: Hardware) {
        if(!selection.contains(hardware)) {
            selection.add(hardware)
            if(selection.size == 1) {
                notifyDataSetChanged()
                listener.onSelectionChange()
                return
            }

        } else {
            selection.remove(hardware)
            if(selection.size == 0) {
                notifyDataSetChanged()
                listener.onSelectionChange()
                return
            }
        }
        notifyItemChanged(hardwares.indexOf(hardware))
        listener.onSelectionChange()
    }


    override fun onBindViewHolder(holder: MapHardwareAdapter.Holder, position: Int) {

        var hardware = hardwares[position]

        with(holder.itemView) {

            // Resets the image first, because a recycled row would otherwise still show the
            // previous hardware's photo.
            photo.setImageResource(R.drawable.placeholder)
            name.text = hardware.name
            location.text = hardware.location
            if(myLocation != null) {
                // The stored distance wins; coordinates are used only when it is null.
                var distance = hardware.distance
                if(distance == null) distance = getDistance(hardware.latitude, hardware.longitude)
                // One decimal place, so 3.456 shows as "(3.5 Km)".
                this.distance.text = "(" + String.format("%.1f",distance) + " Km)"
            }
            simpleRatingBar.rating = (hardware.rating?:0f)
            K.loadImage(hardware.id.toString(), photo)

            setOnClickListener(object : IbuildClickListener(this@MapHardwareAdapter.context) {
                override fun Click(view: View) {
                    listener.onClick(hardware)
                }
            })

            Utils.setOnClickListener(call_btn, object: View.OnClickListener {
                override fun onClick(v: View?) {
                   listener.onCallNow(hardware)
                }
            })

            view_products.setOnClickListener(object: IbuildClickListener(this@MapHardwareAdapter.context){
                override fun Click(view: View?) {
                    listener.onViewProducts(hardware)
                }
            })

            // Loads the thumbnail only when a URL is present, falling back to the
            // selected-hardware icon if the load fails.
            if(Utils.present(hardware.thumbnail_url)) {
                Utils.getPicasso(this@MapHardwareAdapter.context).load(hardware.thumbnail_url).error(R.drawable.ic_hardware_selected)
                        .into(photo)
            }


        }
    }

    private fun getDistance(latitude: Double?, longitude: Double?): Float? {
        var point1:Location = Location("Hardware")
                point1.latitude = myLocation!!.latitude
                point1.longitude = myLocation!!.longitude
        var point2:Location = Location("Hardware")
                point2.latitude = latitude!!
                point2.longitude = longitude!!
        var distance = point1.distanceTo(point2)
        // distanceTo returns metres; dividing by 1000 gives km, so 2500 m becomes 2.5.
        distance /= 1000
        return distance
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var view = infalter.inflate(R.layout.row_hardware_result, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        // Runs on every count query, so the listener hears about emptiness repeatedly, not only
        // when it changes.
        listener.emptyCheck(hardwares.isEmpty())
        return hardwares.size
    }


   interface HardwareListener {
       fun onSelectionChange()
       fun onClick(hardware: Hardware)
       fun onCallNow(hardware: Hardware)
       fun onViewProducts(hardware: Hardware)
       fun emptyCheck(empty: Boolean)
       fun onBuyNow(hardware: Hardware)
   }
}
