/*
 * Shows chats in a RecyclerView from two lists: the main chat list and a separate search-result
 * list, with searchMode choosing which one supplies rows, the item count and the empty report.
 * addChat, removeChat, changeChat and clear edit only the main list, keeping the newest activity
 * at the top. animateTo reshapes only the search list toward a target list through removals,
 * additions and moves, and each step sends its own notification. Row clicks, long clicks and empty
 * or non-empty reports go to a ChatListener.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.models.Chat

import java.util.Date

class ChatsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Looks up each row view once when the holder is created, so binding only sets values; the
     * casts throw if row_chat lacks a view of the matching type.
     */
    inner class ChatHolder(v: View) : RecyclerView.ViewHolder(v) {

        var message: TextView = v.findViewById<View>(R.id.message) as TextView
        var username: TextView = v.findViewById<View>(R.id.username) as TextView
        var time: TextView = v.findViewById<View>(R.id.time) as TextView
        var count: TextView = v.findViewById<View>(R.id.count) as TextView
        var topic: TextView = v.findViewById<View>(R.id.item) as TextView
        var image: IbuildCircularImageView = v.findViewById<View>(R.id.image) as IbuildCircularImageView

    }

    private val db: DatabaseReference
    private var inflater: LayoutInflater? = null
    private var listener: ChatsAdapter.ChatListener? = null
    private var user: FirebaseUser? = null
    private val chatItems = mutableListOf<Chat>()
    private val searchItems = mutableListOf<Chat>()
     /**
      * Picks the list that getItemCount and onBindViewHolder read; callers must notify the adapter
      * after flipping it, since the setter does not.
      */
     var searchMode = false
    private val context: Context

    val chats: MutableList<Chat>
        get() = chatItems

    val searchResults: MutableList<Chat>
        get() = searchItems

    constructor(context: Context) {

        this.context = context
        // The context itself must implement ChatListener or this cast throws ClassCastException.
        this.listener = context as ChatListener
        inflater = LayoutInflater.from(context)
        val auth = FirebaseAuth.getInstance()
        user = auth.currentUser

        db = K.getDatabase().getReference()
    }

    constructor(context: Context, listener: ChatListener) {

        this.context = context
        this.listener = listener
        inflater = LayoutInflater.from(context)
        val auth = FirebaseAuth.getInstance()
        user = auth.currentUser

        db = K.getDatabase().getReference()

    }

    fun addChat(chat: Chat) {

        // Index 0 puts the newest chat at the top of the list.
        chatItems.add(0, chat)
        notifyItemInserted(0)


    }

    fun removeChat(id: String) {

        var i = 0
        val count = chatItems.size

        // The bound is read before the loop, so the break after a removal is what stops it from
        // indexing past the shrunk list; only the first match is removed.
        while (i < count) {

            if (chatItems[i].id == id) {
                chatItems.removeAt(i)
                notifyItemRemoved(i)
                break
            }
            i++
        }
    }

    /**
     * Moves an updated chat to the top: a match at index 3 is taken out at 3 and reinserted at 0,
     * then the row is moved from 3 to 0 and redrawn with the new content. A chat whose id is not
     * already present is ignored.
     */
    fun changeChat(chat: Chat) {

        val size = chatItems.size
        for (index in 0 until size) {

            if (chatItems[index].id == chat.id) {

                chatItems.removeAt(index)

                chatItems.add(0, chat)

                notifyItemMoved(index, 0)
                notifyItemChanged(0)

                break
            }
        }
    }

    fun clear() {

        chatItems.clear()
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {

        // Reports emptiness every time RecyclerView asks for the count, so the listener must
        // tolerate repeated calls.
        listener!!.checkEmpty(if (searchMode) searchItems.isEmpty() else chatItems.isEmpty())

        return if (searchMode) searchItems.size else chatItems.size
    }

    override fun onBindViewHolder(viewHolderses: RecyclerView.ViewHolder, position: Int) {

        val chat = if (searchMode) searchItems[position] else chatItems[position]
        val holder = viewHolderses as ChatHolder

        holder.message.text = chat.message


        // Resets the recycled image before the async loads below, so a reused row does not briefly
        // show the previous chat's picture.
        holder.image.setImageResource(R.drawable.ic_contact)
        holder.time.text = Utils.prettyPrintDateTime(Date(chat.time), Utils.PrettyDateType.COMPACT)

        holder.username.text = chat.username

        if (chat.count > 0) {
            holder.count.text = chat.count.toString()
            holder.count.visibility = View.VISIBLE
        } else {
            holder.count.visibility = View.GONE

        }

        // A null group flag counts as a one-to-one chat; group images are looked up by chat id
        // with a group placeholder, others by avatar_url.
        if (chat.group ?: false) {

            val input = Utils.maybeSetInitials(holder.image, chat, chat.id)
            K.loadImage(chat.id, holder.image, R.drawable.ic_group, input)
        } else {

            val input = Utils.maybeSetInitials(holder.image, chat, chat.uid_2)
            K.loadImageFromUrl(chat.avatar_url, input, holder.image, R.drawable.ic_contact)
        }

        if (chat.item_desc != null && !chat.item_desc!!.isBlank()) {

            holder.topic.text = chat.item_desc
            holder.topic.visibility = View.VISIBLE
        } else {

            holder.topic.visibility = View.GONE
        }



        holder.itemView.setOnClickListener(object : IbuildClickListener(this@ChatsAdapter, holder) {

            override fun Click(v: View) {
                listener!!.chatClicked(chat)
            }
        })
        Utils.setOnLongClickListener(holder.itemView, View.OnLongClickListener {
            listener!!.chatLongClicked(chat)
            true
        })

    }

    override fun onCreateViewHolder(viewGroups: ViewGroup, position: Int): RecyclerView.ViewHolder {

        val v = inflater!!.inflate(R.layout.row_chat, viewGroups, false)
        return ChatHolder(v)
    }

    fun removeItem(pos: Int): Chat {
        val model = searchItems.removeAt(pos)
        notifyItemRemoved(pos)
        return model
    }

    fun addItem(pos: Int, item: Chat) {
        searchItems.add(pos, item)
        notifyItemInserted(pos)
    }

    fun moveItem(from: Int, to: Int) {

        val item = searchItems.removeAt(from)
        searchItems.add(to, item)

        notifyItemMoved(from, to)
    }


    /**
     * Walks from the end so that removing index i does not shift the positions still to be
     * checked; matching uses Chat equality.
     */
    private fun applyRemovals(newModels: List<Chat>) {

        var i = searchItems.size - 1
        while (i >= 0) {

            if (!newModels.contains(searchItems[i])) {
                removeItem(i)
            }
            i--
        }
    }

    /**
     * Each missing model is inserted at its index in the target, so after removals the search list
     * grows in target order; with target [A,B,C] and list [B], A goes to 0, then C to 2.
     */
    fun applyAdditions(newModels: List<Chat>) {

        val count = newModels.size
        var i = 0
        while (i < count) {

            val model = newModels[i]
            if (!searchItems.contains(model)) {
                addItem(i, model)
            }
            i++
        }
    }

    /**
     * Going from the last target position backwards, each present model is moved to its target
     * index.
     */
    fun applyMovements(newModels: List<Chat>) {

        for (toPosition in newModels.indices.reversed()) {

            val model = newModels[toPosition]
            val fromPosition = searchItems.indexOf(model)

            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

   /**
    * Removals must run before additions and moves, because the later steps use target indices that
    * only line up once extra items are gone; an exception is logged and swallowed, leaving the
    * list partly updated.
    */
   fun animateTo(models: List<Chat>) {

       try {
            applyRemovals(models)
            applyAdditions(models)
            applyMovements(models)

       }catch (e: Exception){
           Utils.LogE("Filtering:::" , e.message)
       }
    }


    interface ChatListener {

        fun chatClicked(chat: Chat)
        fun chatLongClicked(chat: Chat)
        fun checkEmpty(empty: Boolean)
    }

}
