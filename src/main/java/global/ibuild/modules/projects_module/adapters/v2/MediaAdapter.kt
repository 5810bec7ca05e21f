/*
 * Binds a list of media entries into a RecyclerView, using one row layout chosen by the
 * adapter-wide viewType and an "add new" row for null entries. getItemViewType maps each position
 * to ADD_NEW or viewType, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * then casts the item to the model that type expects and fills in names, icons, dates, distances
 * and images. A distance not stored on the item comes from getDistance, which measures from latLng
 * when it is set, else from the session's last known location. Every row, including the add slot,
 * passes its item to listener on click.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.fundimjanja.Commoners.withShrinkArgs
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.models.ChecklistUpdatePhoto
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONObject

class MediaAdapter(var context: Context,
                   media: List<PersonalMedia?>, var viewType: Int = DOCUMENT_VIEW,
                   val small: Boolean = false, val listener: (PersonalMedia?) -> Unit) : RecyclerView.Adapter<MediaAdapter.Holder>() {
    /**
     * The list the caller passed when it is mutable (so both sides see additions), else a copy;
     * forms add picked files to it.
     */
    @Suppress("UNCHECKED_CAST")
    var media: MutableList<PersonalMedia?> = media as? MutableList<PersonalMedia?> ?: media.toMutableList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session = SessionManager.session()
    /**
     * Read once when the adapter is built, so later location changes reach getDistance only
     * through latLng.
     */
    private val coords = session.getUserLastKnownLocation()

    /**
     * View type ids used by RecyclerView; ADD_NEW is returned for null entries whatever viewType
     * holds.
     */
    companion object {
        val DOCUMENT_VIEW = 0
        val IMAGE_VIEW = 1
        val EVIDENCE_VIEW = 2
        val REPORT_EVIDENCE_VIEW = 3
        val DOCUMENT_IMAGE_VIEW = 4
        val ADD_NEW = 5
    }

    /**
     * These three are read during binding, so a change affects only rows bound after it.
     */
    var cacheable: Boolean = true
    var shrinkWidth: Int? = null
    var latLng: LatLng? = null

    /**
     * Every non-null entry gets the same viewType, so the casts in onBindViewHolder need each
     * non-null entry to be the model that type expects, or they throw ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        val item = media[position]
        // A null entry stands for the "add new" slot
        return if (item == null) ADD_NEW else viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // IMAGE_VIEW and any unknown type fall to the else branch, both evidence types share one
        // layout, and small switches only the document and document-image layouts.
        val view = when (viewType) {
            ADD_NEW -> inflater.inflate(R.layout.row_add_image, parent, false)
            DOCUMENT_VIEW -> inflater.inflate(if (small) R.layout.row_document_small else R.layout.row_document, parent, false)
            EVIDENCE_VIEW -> inflater.inflate(R.layout.row_milestone_evidence, parent, false)
            REPORT_EVIDENCE_VIEW -> inflater.inflate(R.layout.row_milestone_evidence, parent, false)
            DOCUMENT_IMAGE_VIEW -> inflater.inflate(if (small) R.layout.row_image_media else R.layout.row_report_photo, parent, false)
            else -> inflater.inflate(R.layout.row_image_media, parent, false)
        }
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return media.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = media[position]
        // ADD_NEW has no branch here, so its row only gets the click listener below, which passes
        // null.
        when (holder.itemViewType) {
            DOCUMENT_VIEW -> {
                val document = item as Document
                val name = document.name
                // The name view is hidden when the name is empty, but its text is still set below.
                if (name.isNullOrEmpty()) {
                    hideViews(context, holder.itemView.findViewById<TextView>(R.id.name))
                } else {
                    holder.itemView.findViewById<TextView>(R.id.name).visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.name).text = document.name
                holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(getIcon(document.extension))

                // A long press shows the document name in a toast.
                Utils.setOnLongClickListener(holder.itemView, View.OnLongClickListener { v: View ->
                    Utils.toast(context, (item as Document).name)
                    true
                })
            }
            IMAGE_VIEW -> {
                val image = item as Image

                // The thumbnail is preferred; otherwise the full link goes through withShrinkArgs
                // with shrinkWidth. The tag is the numeric id as a string, or the name when there
                // is no id.
                val photo = if (image.thumbnail_link != null) image.thumbnail_link else image.link.withShrinkArgs(shrinkWidth)
                val id = image.id?.toString() ?: image.name
                K.loadImageFromUrl(photo, id, holder.itemView.findViewById(R.id.icon), R.drawable.placeholder2, cacheable)
                Utils.setOnLongClickListener(holder.itemView, View.OnLongClickListener { v: View ->
                    Utils.toast(context, (item as Image).name)
                    true
                })
            }
            EVIDENCE_VIEW -> {
                val image = item as Image

                val evidence = (holder.itemView.findViewById(R.id.notes) as TextView)
                evidence.text = image.annotations

                // INVISIBLE rather than GONE keeps the date's space, so rows with and without
                // dates line up.
                if (image.createdAt != null) {
                    holder.itemView.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.date).text = image.createdAt.pretty(Utils.PrettyDateType.COMPACT)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.date).visibility = View.INVISIBLE
                }

                // A stored distance uses the metres string, and otherwise the kilometre figure
                // from getDistance is shown. Missing lat or lng becomes 0.0, and with no known
                // location getDistance returns null and dp2 prints "0".
                holder.itemView.findViewById<TextView>(R.id.distance).text = if (image.distance != null) {
                    context.getString(R.string.arg_metres_away, dp2(image.distance))
                } else {
                    context.getString(R.string.arg_km_away, dp2(getDistance(LatLng(image.lat
                            ?: 0.0, image.lng ?: 0.0))))
                }

                val photo = if (image.thumbnail_link != null) image.thumbnail_link else image.link.withShrinkArgs(shrinkWidth)
                val id = image.id?.toString() ?: image.name
                K.loadImageFromUrl(photo, id, (holder.itemView.findViewById(R.id.photo)), R.drawable.placeholder2, cacheable)
            }
            DOCUMENT_IMAGE_VIEW -> {
                val document = item as Document

                val photo = if (document.thumbnail_link != null) document.thumbnail_link else document.link.withShrinkArgs(shrinkWidth)
                val tag = document.id?.toString() ?: document.name

                // The small layout shows the image in its icon view, and the full layout in its
                // rounded image view.
                val imageView = if (small) holder.itemView.findViewById(R.id.icon) as ImageView
                else holder.itemView.findViewById(R.id.image) as SelectableRoundedImageView

                K.loadImageFromUrl(photo, tag, imageView, R.drawable.placeholder2, cacheable)
            }
            REPORT_EVIDENCE_VIEW -> {
                val evidence = item as ChecklistUpdatePhoto
                val document = evidence.document

                val evid = (holder.itemView.findViewById(R.id.notes) as TextView)
                evid.text = evidence.description

                holder.itemView.findViewById<TextView>(R.id.date).text = document.createdAt.pretty(Utils.PrettyDateType.COMPACT)

                holder.itemView.findViewById<TextView>(R.id.distance).text = if (document.distance != null) {
                    context.getString(R.string.arg_metres_away, dp2(document.distance))
                } else {
                    context.getString(R.string.arg_km_away, dp2(getDistance(LatLng(document.lat
                            ?: 0.0, document.lng ?: 0.0))))
                }

                // Documents that are not images get a fixed placeholder drawable instead of a
                // loaded picture.
                if (document.isIs_image) {
                    val photo = if (document.thumbnail_link != null) document.thumbnail_link else document.link.withShrinkArgs(shrinkWidth)
                    val id = document.id?.toString() ?: document.name
                    K.loadImageFromUrl(photo, id, (holder.itemView.findViewById(R.id.photo)), R.drawable.placeholder2, cacheable)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.photo).setImageResource(R.drawable.ic_document_palceholder)
                }
            }
        }

        // Set on every row after the type-specific binding, replacing any listener left on a
        // recycled view.
        Utils.setOnClickListener(holder.itemView, View.OnClickListener { listener(item) })
    }

    /**
     * Returns kilometres between the current point and loc, since distanceTo gives metres: 2500 m
     * becomes 2.5. It returns null when the session has no location or loc is null, and the
     * Location provider strings serve only as labels.
     */
    private fun getDistance(loc: LatLng?): Float? {
        Utils.LogE("D", coords)
        if (coords != null) {
            val now = latLng ?: LatLng(Utils.getDouble(coords, "lat"), Utils.getDouble(coords, "lng"))
            if (loc != null) {
                val l1 = Location("_")
                l1.latitude = now.latitude
                l1.longitude = now.longitude

                val l2 = Location("__")
                l2.latitude = loc.latitude
                l2.longitude = loc.longitude

                return ((l1.distanceTo(l2)).toFloat()) / 1000
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Formats with grouping and at most two decimals, so 1234.567 gives "1,234.57" and 2.5 gives
     * "2.5", while null gives "0". DecimalFormat accepts only numbers, so any other value throws
     * IllegalArgumentException.
     */
    private fun dp2(value: Any?): String {
        return DecimalFormat("#,###.##").format(value ?: 0.0)
    }

    /**
     * The match ignores case through Locale.ROOT lowercasing, so "JPEG" maps to ic_jpg, while a
     * null or unlisted extension maps to ic_pdf.
     */
    private fun getIcon(extension: String?): Int {
        return when (extension?.toLowerCase(Locale.ROOT)) {
            "cad" -> R.drawable.ic_cad
            "jpg", "jpeg" -> R.drawable.ic_jpg
            "mp4" -> R.drawable.ic_mp4
            "doc", "docx" -> R.drawable.ic_docx
            "png" -> R.drawable.ic_png
            "xls", "xlsx" -> R.drawable.ic_xls
            "ppt", "pptx" -> R.drawable.ic_ppt
            "zip" -> R.drawable.ic_zip
            else -> R.drawable.ic_pdf
        }
    }

    /**
     * Holds no view references, so each bind looks its views up again with findViewById.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view)

}
