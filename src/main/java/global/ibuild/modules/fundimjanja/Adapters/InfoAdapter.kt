/*
 * Builds the Google Maps info-window body for a marker whose tag holds a Hardware, filling in the
 * name, location, rating and image from marker_hardware. getInfoWindow returns null, so the map
 * keeps its default frame and asks getInfoContents for what goes inside it.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware

import kotlinx.android.synthetic.main.marker_hardware.view.*

class InfoAdapter(var context: Context) : GoogleMap.InfoWindowAdapter {
    override fun getInfoContents(p0: Marker?): View? {
        val hardware = p0?.tag as Hardware?

        val v = (context as Activity).layoutInflater.inflate(R.layout.marker_hardware, null)


        val name = v.name as TextView
        val location = v.location as TextView
        val rating = v.simpleRatingBar2
        val image = v.photo2

        // cached marker bitmap for this hardware, if any
        val bitmap = K.get(hardware?.id.toString())
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
        }

        name.text = hardware?.name
        location.text = hardware?.location
        // If the marker has no tag or the hardware has no rating, the bar shows 4.5.
        rating.rating = hardware?.rating ?: 4.5f
        return v
    }

    override fun getInfoWindow(p0: Marker?): View? {
        return null
    }

}
