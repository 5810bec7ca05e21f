/*
 * Shows a chat group's details screen: it reads the group id from the launching intent, subscribes
 * to that group's node in the realtime database and fetches the group's shared media over HTTP.
 * The database listener keeps the title, subtitle, member list, admin-only edit item and the item
 * metadata fields up to date, and those metadata fields are forwarded when adding participants.
 * Media results fill a horizontal list, and tapping an item opens its cached image through a
 * FileProvider. Leaving the group takes two dependent database deletes before the screen closes
 * with RESULT_OK, and the listener registered in init is removed in onDestroy.
 */
package global.ibuild.modules.support_modules.chats.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.chats.adapters.GroupMembersAdapter
import global.ibuild.modules.support_modules.chats.adapters.MediaAdapter
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.Group
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.AppConfig
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class GroupDetailsActivity : BaseActivity() {
    private lateinit var membersAdapter: GroupMembersAdapter
    private lateinit var mediaAdapter: MediaAdapter
    private var editMenu: MenuItem? = null
    /**
     * Read once from the intent in onCreate; init dereferences it with !!, so the screen requires
     * this extra.
     */
    var groupId: String? = null
    /**
     * lateinit, so onDestroy relies on init having assigned it before the listener is removed.
     */
    private lateinit var query: Query
    /**
     * These three are copied from the group's metadata map on each data change and stay null until
     * the first snapshot arrives.
     */
    private var itemId: String? = null
    private var itemDesc: String? = null
    private var itemType: ChatItemType? = null
    /**
     * Latest group snapshot; onCreateOptionsMenu reads it and may run before or after the first
     * snapshot.
     */
    private var mGroup: Group? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_details)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener {
            finish()
        })
        groupId = Utils.getIntentString(intent, ExtrasTag.id)
        // init must run before loadMedia, because loadMedia's callbacks write into mediaAdapter,
        // which init creates.
        init()
        loadMedia()
    }

    private fun init() {
        // Tapping a member opens a one-to-one ChatActivity with that member's user_id and name.
        membersAdapter = GroupMembersAdapter(this, false, {
            goTo(ChatActivity::class.java, false, mapOf(ExtrasTag.user_id.name to it.user_id, ExtrasTag.username.name to it.name))
        })
        findViewById<IbuildRecyclerView>(R.id.participants_recycler).adapter = membersAdapter
        findViewById<IbuildRecyclerView>(R.id.participants_recycler).setHasFixedSize(true)

        mediaAdapter = MediaAdapter(this, {
            val intent = Utils.Intent()
            intent.action = Intent.ACTION_VIEW
            // Only images already in the local cache, looked up by message_id, are opened; tapping
            // an uncached item does nothing.
            val imageFile = K.getCachedImageFile(it.message_id)
            if (imageFile.exists()) {
                // The authority packageName + ".provider" must match the app's FileProvider
                // declaration, and the read-permission flag lets the receiving viewer open the
                // content URI.
                intent.setDataAndType(
                    FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider", imageFile), "image/" + "*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Utils.startActivity(this, intent)
            }
        })
        findViewById<IbuildRecyclerView>(R.id.media_recycler).adapter = mediaAdapter
        findViewById<IbuildRecyclerView>(R.id.media_recycler).setHasFixedSize(true)
        findViewById<IbuildRecyclerView>(R.id.media_recycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        findViewById<iBUILDTextView>(R.id.btn_leave_group).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View?) {
                leaveGroup()
            }
        })

        findViewById<iBUILDTextView>(R.id.btn_add_participants).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View?) {
                // Opens ChatsActivity in selectable mode with this group's id and the metadata
                // from the latest snapshot; itemType is sent as its string form, or null.
                goTo(ChatsActivity::class.java, false, mapOf(
                        ExtrasTag.chat_id.name to groupId,
                        ExtrasTag.selectable.name to true,
                        ExtrasTag.item_desc.name to itemDesc,
                        ExtrasTag.item_id.name to itemId,
                        ExtrasTag.item_type.name to itemType?.toString()
                ))
            }
        })

        // Listens on groups/<groupId>; addValueEventListener delivers the current data once and
        // then every change until it is removed in onDestroy.
        query = K.getDatabase().reference.child("groups").child(groupId!!)
        query.addValueEventListener(valueListener)
    }

    private fun loadMedia() {
        val okHttpClient = AppConfig.OkHttpClient()
        // Builds a GET request carrying chat_id and file_type=3 as query parameters.
        val url = HttpUrl.parse(session.functionsUrl("https://chat-functions.example/getChatMedia"))
        val httpBuilder = url?.newBuilder()
        httpBuilder?.addQueryParameter("chat_id", groupId)
        httpBuilder?.addQueryParameter("file_type", 3.toString())
        val uri = httpBuilder?.build().toString()
        val request = Request.Builder().url(uri).build()
        // OkHttp runs these callbacks on a background thread, so each one switches to the UI
        // thread before touching views or showing toasts.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ExceptionHandler.handleAndContinue(e, this, request)
                runOnUiThread {
                    hideProgress()
                    Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.no_internet_connection_found))

                }
            }

            override fun onResponse(call: Call, response: Response?) {
                // The body is read before switching threads, because string() does blocking I/O.
                val res = response?.body()?.string()
                runOnUiThread {
                    hideProgress()
                    // A non-success status only shows a toast; parsing still continues, and any
                    // parse error ends in the catch below.
                    if (response != null && !response.isSuccessful) {
                        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.try_again))
                    }
                    try {
                        Log.e("RESULTS", res)
                        val gson = Gson()
                        val root = gson.fromJson(res, JsonObject::class.java)
                        // Expects an object with data.images and data.files arrays; only the
                        // images are turned into Message objects and appended, and the list
                        // becomes visible only when at least one arrived.
                        if (root.has("data")) {
                            val data = root.get("data").asJsonObject
                            val images = data.get("images").asJsonArray
                            val files = data.get("files").asJsonArray
                            val arr = images.map { gson.fromJson(it, Message::class.java) }
                            mediaAdapter.media.addAll(arr)
                            if (arr.isNotEmpty()) {
                                findViewById<IbuildRecyclerView>(R.id.media_recycler).visibility = View.VISIBLE
                                findViewById<IbuildRecyclerView>(R.id.media_recycler).invalidate()
                            }
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, this, call, response)
                        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.try_again))
                    }

                }
            }

        })
    }

    /**
     * Asks for confirmation first; nothing is deleted unless the user taps Leave.
     */
    private fun leaveGroup() {
        AlertDialog.Builder(this)
                .setTitle(R.string.leave_group)
                .setMessage(getString(R.string.are_you_sure_you_want_to_leave_this_group))
                .setPositiveButton(getString(R.string.leave), DialogInterface.OnClickListener { _, _ ->
                    var uid = session.userId.toString()
                    // Remove the user from the group's members, then drop the group from the user's chats
                    groupId?.let {
                        // Deletes groups/<id>/members/<uid> first, and only once that succeeds
                        // deletes chats/<uid>/<id>; the screen returns RESULT_OK only after both
                        // deletes succeed.
                        K.getDatabase().reference.child("groups").child(it).child("members").child(uid).removeValue()
                                .addOnSuccessListener {
                                    K.getDatabase().reference.child("chats").child(uid).child(groupId!!).removeValue().addOnSuccessListener {
                                        setResult(Activity.RESULT_OK)
                                        finish(true)
                                    }
                                }.addOnFailureListener {
                                    // Runs when the first delete fails, so the user stays in the
                                    // group and on this screen.
                                    Utils.toast(this@GroupDetailsActivity, R.string.failed_try_again)
                                }                    }
                }).setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->

                }).create().show()
    }

    private val valueListener = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            Utils.ignoreException(error.toException())
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            // A null value means the group node does not exist, so the screen closes.
            if (snapshot.value != null) {
                mGroup = snapshot.getValue(Group::class.java)
                supportActionBar?.title = mGroup?.name
                supportActionBar?.subtitle = mGroup?.description
                // Admins are assigned before notifyDataSetChanged, so the redraw sees the new
                // admin map.
                membersAdapter.admins = mGroup?.admins
                mGroup?.members?.let {
                    // The members list is cleared and refilled from the map's values on each
                    // update, so removed members disappear and no entry is added twice.
                    membersAdapter.members.clear()
                    membersAdapter.members.addAll(it.values)
                    membersAdapter.notifyDataSetChanged()
                }
                // editMenu is null until onCreateOptionsMenu runs; after that, the edit item is
                // shown only when the current user id is a key in admins, and hidden when admins
                // is missing.
                editMenu?.isVisible = mGroup?.admins?.containsKey(session.userId.toString()) ?: false
                itemId = mGroup?.metadata?.get("item_id")
                itemDesc = mGroup?.metadata?.get("item_desc")
                itemType = ChatItemType.find(mGroup?.metadata?.get("item_type"))
            } else {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops database callbacks from reaching this destroyed activity.
        query.removeEventListener(valueListener)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_group_details, menu)
        editMenu = menu?.findItem(R.id.edit)
        // Repeats the admin check because the menu may be created after the first snapshot, when
        // onDataChange found editMenu still null.
        editMenu?.isVisible = mGroup?.admins?.containsKey(session.userId.toString()) ?: false
        return true
    }

    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Opens CreateGroupActivity with this group's id so an admin can edit it.
            R.id.edit -> goTo(CreateGroupActivity::class.java, false, mapOf(ExtrasTag.chat_id.name to groupId))
        }
        // The base result is returned for every item, including edit.
        return super.OptionsItemSelected(item)
    }
}
