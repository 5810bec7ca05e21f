/*
 * Lists certifications and, when isOwnerView is true, adds one extra "add" row after them. Taps go
 * to the CertificationListener: the add row calls addCertification and a certification row calls
 * viewCertification. Items are only inserted at the front or cleared, and each change rebinds the
 * whole list.
 */
package global.ibuild.modules.users_locations.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.users_locations.models.Certification

import java.util.ArrayList

class CertificationsAdapter(private val isOwnerView: Boolean, val listener: CertificationListener) : RecyclerView.Adapter<CertificationsAdapter.Holder>(){
    /**
     * Newest first, since addCertification inserts at index 0.
     */
    private val certifications : MutableList<Certification> = ArrayList()
    private var ADD_CERTIFICATION = 0
    private val VIEW_CERTIFICATION = 1


    fun addCertification( certification: Certification) {
        certifications.add(0, certification)
        notifyDataSetChanged()
    }

    fun clear() {
        certifications.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layoutInflater = LayoutInflater.from(parent.context);
        val holder : Holder
        return if (viewType == ADD_CERTIFICATION) {
            val v = layoutInflater.inflate(R.layout.row_add, parent, false)
            holder = Holder(v)
            holder
        } else {
            val v = layoutInflater.inflate(R.layout.row_certification, parent, false)
            holder= Holder(v)
            holder
        }

    }

    override fun getItemCount(): Int {
        // The extra slot is the add row, so an owner with two certifications gets 3 rows while
        // other viewers get 2.
        return if (isOwnerView) certifications.size + 1
        else certifications.size
    }

    override fun getItemViewType(position: Int): Int {
        // The add row is always the last position; with two certifications, position 2 is the add
        // row and positions 0 and 1 map straight to list indices.
        return if (isOwnerView && position == itemCount - 1) {
            ADD_CERTIFICATION
        }else{
            VIEW_CERTIFICATION
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // This repeats the last-position test instead of reading the view type, so it must stay in
        // step with getItemViewType.
        if (isOwnerView && position == itemCount - 1) {
            Utils.setOnClickListener(holder.itemView.findViewById<ImageButton>(R.id.add), View.OnClickListener { listener.addCertification() })
        } else {
            holder.bind(certifications[position])
        }
    }

    interface CertificationListener {

        fun addCertification()

        fun viewCertification(certification: Certification)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bind(certification: Certification) {
            Utils.setOnClickListener(itemView, View.OnClickListener { listener.viewCertification(certification) })

            // Without a featured image the PDF icon is shown, also as the placeholder and error
            // image; with one, Picasso loads it with no placeholder or error drawable.
            if(certification.featuredImage == null){
                Utils.getPicasso(itemView.context)
                        .load(R.drawable.icon_pdf_document_contractor)
                        .placeholder(R.drawable.icon_pdf_document_contractor)
                        .error(R.drawable.icon_pdf_document_contractor)
                        .into(itemView.findViewById<ImageView>(R.id.icon))
            }else{
                Utils.getPicasso(itemView.context)
                        .load(certification.featuredImage)
                        .into(itemView.findViewById<ImageView>(R.id.icon))
            }

        }

    }


}
