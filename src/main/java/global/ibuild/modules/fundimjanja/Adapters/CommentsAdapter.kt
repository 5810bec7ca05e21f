/*
 * Shows Comment objects as row_coment rows in a RecyclerView, each with text, full name, rating
 * and a placeholder photo, and passes a tapped comment to the listener function given to the
 * constructor. add and removeComment change the backing list and then redraw every row.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.shared_files.Utils

class CommentsAdapter(val context: Context, var listener: (Comment) -> Unit): RecyclerView.Adapter<CommentsAdapter.Holder>() {


    /**
     * Keeps no view references, so each bind finds its views with findViewById.
     */
    class Holder(view: View): RecyclerView.ViewHolder(view)

    val infalter =LayoutInflater.from(context)!!

    private val commentList = arrayListOf<Comment>()

    /** The listed comments, in order; callers that change it notify the adapter themselves. */
    val comments: MutableList<Comment> get() = commentList

    fun add(comment: Comment){

        commentList.add(comment)
        notifyDataSetChanged()
    }

    fun removeComment(com: Comment?){

        // Removes every comment with the same uid; a null argument removes the comments whose uid
        // is null.
        commentList.removeAll { it.uid == com?.uid }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

       val comment =  commentList[position]

        holder.itemView.findViewById<IbuildCircularImageView>(R.id.photo).setImageResource(R.drawable.placeholder)
        holder.itemView.findViewById<TextView>(R.id.text).text =comment.text
        holder.itemView.findViewById<TextView>(R.id.username).text =context.getString(R.string.full_name_args,comment.first_name,comment.last_name)

        // A comment with a null rating throws here during binding.
        holder.itemView.findViewById<ScaleRatingBar>(R.id.simpleRatingBar).setRating(comment.rating!!)


        Utils.setOnClickListener(holder.itemView,View.OnClickListener {

            listener(comment)
        })


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {

       val view = infalter.inflate(R.layout.row_coment,parent,false)
        return Holder(view)
    }

    override fun getItemCount() = commentList.size

    fun getComments() = commentList
}
