/*
 * Shows the signed-in user's chat list, optionally narrowed to chats about one item, and keeps it
 * current. Each resume or swipe-to-refresh fetches the list over HTTP and replaces the adapter's
 * contents on the UI thread. After the first successful fetch, a Firebase child listener is
 * attached to the user's chats node to push changes, removals and a received sound. A search mode
 * copies the chat list into the adapter's search results, and text changes filter that copy. The
 * listener stays attached until onDestroy, while sound plays only between onResume and onPause.
 */
package global.ibuild.modules.support_modules.chats.fragments

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.gson.Gson
import com.google.gson.JsonObject

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Adapters.ChatsAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.chats.activities.CreateGroupActivity
import global.ibuild.modules.support_modules.chats.models.Chat
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_chats.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException

import java.io.IOException

/**
 * Acts as the adapter's click and empty-state callback and as the TextWatcher for the search box.
 */
class ChatsFragment : BaseFragment(), ChatsAdapter.ChatListener, TextWatcher {

    var item_id: String? = null//only set for items chat
    lateinit var userId: String//set in ViewCreated
    lateinit var chatsAdapter: ChatsAdapter
    private var item_desc: String? = null
    private var item_type: ChatItemType? = null
    private var db: Db? = null
    /**
     * Set after the first parsed response; it keeps the spinner from showing on later loads and
     * stops a second Firebase listener from being attached.
     */
    var loadedOnce: Boolean = false
    /**
     * Holds the Firebase query the listener is attached to, so onDestroy can detach it.
     */
    var query: Query? = null

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Index into sounds, so 0 selects "received".
     */
    private var SOUND_RECEIVED = 0
    private val sounds = arrayOf("received", "sent")

    /**
     * True between onResume and onPause; incoming-message sounds play only while it is set.
     */
    private var active = false

    private val session = SessionManager.session()

    companion object {
        // All values travel through the arguments Bundle so they survive fragment recreation; a
        // null item_type is stored as a null string.
        fun newInstance(item_id: String? = null, item_type: ChatItemType? = null, item_desc: String? = null, able: Boolean = true): ChatsFragment {
            val chatsFragment = ChatsFragment()

            val args = Bundle()
            args.putString("item_id", item_id)
            args.putString("item_type", item_type?.toString())
            args.putString("item_desc", item_desc)
            args.putBoolean("able", able)
            chatsFragment.arguments = args

            return chatsFragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_chats, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        db = Db(myActivity())

        item_id = arguments?.getString("item_id")
        item_desc = arguments?.getString("item_desc")
        val tmpType = arguments?.getString("item_type")
        // The type name is turned back into a ChatItemType only when one was passed.
        tmpType?.let { item_type = ChatItemType.find(it) }

        // A contractor's chats are keyed by the business id, anyone else's by the user id; this
        // key is used for both the HTTP query and the Firebase path.
        userId = if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor) session.businessLoggedInId.toString() else session.userId.toString()

        initUI()
    }

    /**
     * Builds the request from userId, plus item_id when the fragment is scoped to an item.
     */
    private fun loadChats() {
        val client = AppConfig.OkHttpClient()

        var httpBuilder =
            HttpUrl.parse(session.functionsUrl("https://functions.example/getChats"))?.newBuilder()
        httpBuilder?.addQueryParameter("uid", userId)
        item_id?.let {
            httpBuilder?.addQueryParameter("item_id", it)
        }
        val url = httpBuilder?.build().toString()

        val request = Request.Builder()
            .url(url)
            .build()

        // The spinner is turned on by code only before the first successful load; afterwards it
        // shows only when the user pulls to refresh.
        if (refresh != null && !loadedOnce) refresh.isRefreshing = true

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                ExceptionHandler.handleAndContinue(e, this, request)
                activity?.runOnUiThread {
                    if (refresh != null) refresh.isRefreshing = false
                    Utils.toast(context, R.string.ooops__ncheck_your_internet_connection_and_try_again)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread because reading it on the UI thread would
                // do network I/O there.
                val responseData = response.body()?.string()

                activity?.runOnUiThread {
                    if (refresh != null) refresh.isRefreshing = false

                    if (!response.isSuccessful) {
                        Utils.toast(context, R.string.please_try_again)
                        return@runOnUiThread
                    }

                    // A null refresh view means the fragment's view is gone, so the result is
                    // dropped instead of touching views.
                    if (refresh == null) return@runOnUiThread

                    try {
                        Log.e("RESULTS", responseData)

                        val gson = Gson()
                        val jsonObject = gson.fromJson(responseData, JsonObject::class.java)

                        // The response must be a JSON object with a "data" array; any other shape
                        // throws and ends in the catch below.
                        val jsonArray = jsonObject.get("data").asJsonArray

                        // The list is replaced, not appended, so repeated resumes do not duplicate
                        // chats.
                        chatsAdapter.chats.clear()
                        chatsAdapter.chats.addAll(jsonArray.map { gson.fromJson(it, Chat::class.java) })
                        chatsAdapter.notifyDataSetChanged()

                        //observe firebase changes
                        if (!loadedOnce) {
                            if (item_id == null) {
                                query = K.getDatabase().reference.child("chats").child(userId)
                            } else {
                                fab.show()
                                // For an item chat, only children whose item_id equals this
                                // fragment's item_id are observed.
                                query = K.getDatabase().reference.child("chats").child(userId).orderByChild("item_id").equalTo(item_id)
                            }

                            query?.addChildEventListener(listener)

                            arguments?.let { args ->
                                val able = args.getBoolean("able", true)
                                // A missing "able" argument counts as true, so the button stays
                                // visible.
                                if (able) fab.visibility = View.VISIBLE
                                else fab.visibility = View.GONE
                            }
                        }

                        loadedOnce = true
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, this, call, response)
                        Utils.toast(context, R.string.please_try_again)
                        return@runOnUiThread
                    }
                }
            }
        })
    }

    private fun initUI() {
        // Wires the create-group button to pass the current item context on, including nulls when
        // the list is not item-scoped.
        fab.setImageDrawable(drawable(requireActivity(), R.drawable.ic_plus))

        fab.setOnClickListener(object : IbuildClickListener(this@ChatsFragment) {
            override fun Click(view: View) {
                goTo(CreateGroupActivity::class.java, map = mapOf(
                    Pair("item_id", item_id),
                    Pair("item_desc", item_desc),
                    Pair("item_type", item_type?.toString())))
            }
        })

        chatsAdapter = ChatsAdapter(myActivity(), this)
        recycler.setHasFixedSize(true)
        recycler.addItemDecoration(MyDividerItemDecoration(myActivity(), LinearLayoutManager.VERTICAL, 30))
        recycler.adapter = chatsAdapter
        (recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        Utils.setOnRefreshListener(refresh, object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadChats()
            }
        })
    }

    /**
     * Turning search on snapshots the current chats into searchResults; later filtering in
     * onTextChanged works on that snapshot.
     */
    fun initSearchMode(on: Boolean) {
        chatsAdapter.searchMode = on

        if (on) {
            chatsAdapter.searchResults.clear()
            chatsAdapter.searchResults.addAll(chatsAdapter.chats)
        } else chatsAdapter.searchResults.clear()

        // The redraw is delayed 300 ms; the Handler uses the calling thread's Looper.
        Handler().postDelayed({ chatsAdapter.notifyDataSetChanged() }, 300)
    }

    val listener = object : ChildEventListener {
        override fun onCancelled(error: DatabaseError) {
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        // Only non-empty snapshots are mapped; a chat whose count is above 0 plays the received
        // sound while the fragment is active.
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            if (dataSnapshot.value != null) {
                val updatedChat = dataSnapshot.getValue(Chat::class.java)!!
                chatsAdapter.changeChat(updatedChat)
                if (updatedChat.count > 0) {
                    if (active) SOUND_RECEIVED.let { playSound(it) }
                }
            }
        }

        // New children are not handled here; new chats appear on the next HTTP load.
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildRemoved(snapshot: DataSnapshot) {
            try {
                // A removed child with no id maps to an empty string, and any mapping error is
                // swallowed so one bad child does not stop the listener.
                val chatId = snapshot.getValue(Chat::class.java)?.id ?: ""
                chatsAdapter.removeChat(chatId)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Opens the conversation with its id, title and group flag, plus this list's item context.
     */
    override fun chatClicked(chat: Chat) {
        goTo(ChatActivity::class.java, map = mapOf(
            Pair("chat_id", chat?.id),
            Pair("username", chat?.username),
            Pair("item_id", item_id),
            Pair("item_desc", item_desc),
            Pair("item_type", item_type?.toString()),
            Pair("group", chat?.group)))
    }

    /**
     * Deleting removes chats/userId/chatId in the database; the list then updates through
     * onChildRemoved.
     */
    override fun chatLongClicked(chat: Chat) {
        val dlgDelete = AlertDialog.Builder(myActivity())
            .setMessage("Delete chat?")
            .setPositiveButton("DELETE") { _, _ ->
                database!!.child("chats").child(userId).child(chat?.id!!).removeValue()
            }
            .setNegativeButton("CANCEL", null)
            .create()
        dlgDelete.show()
    }

    override fun checkEmpty(isEmpty: Boolean) {
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Matches the query against "username item_desc" ignoring case; for example "bo" matches
     * username Bob with item_desc Door because "Bob Door" contains it.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (this::chatsAdapter.isInitialized) {
            val filteredModelList = chatsAdapter.searchResults.filter {
                "${it.username} ${it.item_desc}".contains(s, true)
            }
            // When nothing matches, the list is left as it was.
            if (filteredModelList.isNotEmpty()) {
                // An empty query matches every result, so this branch restores the full chat list
                // instead of animating.
                if (s.isNotEmpty()) {
                    chatsAdapter.animateTo(filteredModelList)
                    recycler.scrollToPosition(0)
                } else {
                    chatsAdapter.searchResults.clear()
                    chatsAdapter.searchResults.addAll(chatsAdapter.chats)
                    chatsAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onResume() {
        super.onResume()
        active = true

        // Reloads on every resume, so returning from a conversation refreshes counts and previews.
        loadChats()
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    override fun onDestroy() {
        super.onDestroy()
        query?.removeEventListener(listener)
    }

    /**
     * A sound still playing is not interrupted; a finished player is released before a new one is
     * made.
     */
    fun playSound(soundArrayIndex: Int) {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) return

            mediaPlayer!!.release()
            mediaPlayer = null
        }
        mediaPlayer = MediaPlayer.create(myActivity(), Uri.parse("android.resource://" + myActivity().packageName + "/raw/" + sounds[soundArrayIndex]))
        mediaPlayer?.start()
    }
}
