/*
 * Shows media messages as image tiles, loading each image through K.loadImage keyed by the
 * message's id with a placeholder drawable. A tap on a tile passes that message to `listener`. The
 * caller fills `media` and must call the notify methods itself.
 */
package global.ibuild.modules.support_modules.chats.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.support_modules.chats.models.Message
import kotlinx.android.synthetic.main.row_media_image.view.*

internal class MediaAdapter(
        var context: Context,
        var listener: ((Message) -> Unit)
): RecyclerView.Adapter<MediaAdapter.Holder>() {

    internal class Holder(view: View) : RecyclerView.ViewHolder(view)

    val inflater: LayoutInflater = LayoutInflater.from(context)
    // Backs the adapter directly; row positions are indexes into this list.
    val media: MutableList<Message> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_media_image, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int =media.size


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message=media[position]
        K.loadImage(message.message_id,holder.itemView.image,R.drawable.placeholder_image)
        // The click handler captures the message bound here, so a recycled view gets a new handler
        // on each bind.
        holder.itemView.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                listener.invoke(message)
            }
        })

    }

}
