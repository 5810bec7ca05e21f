/*
 * An Android screen that lets the user pick people and then either opens a one-to-one chat or
 * creates or edits a group chat stored in the Firebase Realtime Database. onCreate reads the
 * intent extras and chooses where candidate members come from: job workers or project businesses
 * through Volley REST calls, or the user's contacts node in Firebase. In edit mode it also listens
 * to the group node so that mGroup, the name field and the item fields are filled in. Pressing the
 * button with one person selected outside edit mode opens ChatActivity directly. Otherwise it
 * takes a chat id, uploads the chosen photo if there is one, and calls createGroup, which hands
 * off to addGroupMembers. addGroupMembers writes the group and a system message together. chat_id,
 * mGroup, bitmap and membersAdapter are the state shared along this path.
 */
package global.ibuild.modules.support_modules.chats.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.adapters.GroupMembersAdapter
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.Group
import global.ibuild.modules.support_modules.chats.models.GroupMember
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_start_chat.*

import org.json.JSONException
import org.json.JSONObject

class CreateGroupActivity : BaseActivity() {

    /**
     * Filled from intent extras and, in edit mode, overwritten from the stored group's metadata;
     * copied into the group metadata, the message metadata and the ChatActivity extras.
     */
    private var item_id: String? = null
    private var item_desc: String? = null
    private var item_type: ChatItemType? = null

    private var chat_id: String? = null
    /**
     * True exactly when a chat_id extra was passed; set once in onCreate and checked by the
     * button, createGroup and addGroupMembers.
     */
    private var edtiMode: Boolean = false
    /**
     * Business id for a contractor, otherwise the user id; used as the message uid, the current
     * member's user_id, the admin key and the node under which new chat keys are generated.
     */
    private lateinit var userId: String


    private lateinit var membersAdapter: GroupMembersAdapter
    private val TAG: String = javaClass.simpleName
    /**
     * Kept so onDestroy can detach valueListener from the group node.
     */
    private var query: Query? = null
    /**
     * Latest stored group in edit mode, null when creating; its photoUrl, members and admins are
     * merged into the group on save.
     */
    private var mGroup: Group? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_chat)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        Utils.setNavigationOnClickListener(toolbar) {
            finish()
        }

        item_id = Utils.getIntentString(intent, ExtrasTag.item_id)
        item_desc = Utils.getIntentString(intent, ExtrasTag.item_desc)
        chat_id = Utils.getIntentString(intent, ExtrasTag.chat_id)
        edtiMode = (this.chat_id != null)
        // Example: a contractor session produces businessLoggedInId as a string, and any other
        // user type produces session.userId.
        userId = if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
            session.businessLoggedInId.toString() else session.userId.toString()

        Utils.getIntentString(intent, ExtrasTag.item_type)?.let {
            item_type = ChatItemType.find(it)
        }


        initUI()


        // JOB loads workers, PROJECT loads businesses followed by the project customer, and any
        // other or missing type loads Firebase contacts. In edit mode this uses the intent's
        // item_type, because the group metadata has not arrived yet.
        item_type?.let {
            when (it) {
                ChatItemType.JOB -> loadWorkers()
                ChatItemType.PROJECT -> loadBusinesses()
                else -> loadBasicContacts()
            }
        } ?: run {
            loadBasicContacts()
        }

        // Progress stays visible until valueListener receives its first snapshot; a group node
        // that does not exist closes the screen.
        if (edtiMode) {
            K.loadImage(this.chat_id, icon, R.drawable.ic_camera)
            btn_start_chat.text = getString(R.string.submit)
            showProgress()
            query = K.getDatabase().reference
                .child("groups").child(this.chat_id!!)
            // The listener fires again on every change to the group node until onDestroy removes
            // it, so the form is refilled each time.
            query?.addValueEventListener(valueListener)
        }
    }

    private fun initUI() {
        membersAdapter = GroupMembersAdapter(this, true)
        recycler.setHasFixedSize(true)
        recycler.adapter = membersAdapter

        icon.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                choosePhoto()
            }
        })

        btn_start_chat.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                // The selection count and edit mode together decide between a direct chat and a
                // group write.
                val selectedMembers = membersAdapter.members.filter {
                    it.isSelected
                }

                // Edit mode accepts an empty selection, because stored members and the current
                // user are still merged in addGroupMembers.
                if (selectedMembers.isEmpty() && !this@CreateGroupActivity.edtiMode) {
                    Utils.toast(this@CreateGroupActivity, getString(R.string.select_at_least_one_person_to_chat))
                    return
                }


                val firstSelectedUser = selectedMembers.firstOrNull()
                // Empty selections outside edit mode were already rejected, so this branch means
                // exactly one person. business_id is preferred, so picking a business opens a chat
                // with the business rather than its creator.
                if ((selectedMembers.size <= 1) && (!this@CreateGroupActivity.edtiMode)) {
                    val userId = firstSelectedUser?.business_id ?: firstSelectedUser?.user_id
                    goTo(
                            ChatActivity::class.java,
                            map = mapOf(
                                    "user_id" to userId,
                                    "username" to firstSelectedUser?.name,
                                    "item_id" to item_id,
                                    "item_desc" to this@CreateGroupActivity.item_desc,
                                    "item_type" to this@CreateGroupActivity.item_type?.toString()
                            )
                    )
                    // Closing the picker means Back from the chat does not return here.
                    finish()
                } else {
                    if (!K.validated(name)) {
                        return
                    }

                    // A new group takes a client-generated push key from chats/<userId>; push()
                    // only creates the key and writes nothing there. In edit mode the existing id
                    // is kept, and after a failed save the same id is reused.
                    if (chat_id == null) {
                        val push = K.getDatabase().reference
                                .child("chats")
                                .child(userId)
                                .push()
                        chat_id = push.key
                    }

                    // With a new photo, createGroup runs only from the upload's success callback
                    // and receives the download URL.
                    if (bitmap == null) {
                        createGroup()
                    } else {
                        uploadPhoto()
                    }

                }
            }
        })
    }

    /**
     * photoUrl is null unless this pass uploaded a new image.
     */
    private fun createGroup(photoUrl: String? = null) {
        val reference = K.getDatabase().reference.child("messages").child(chat_id!!)
        // The message key is generated under messages/<chat_id> so it matches the path used in the
        // multi-path update.
        val message_id = reference.push().key
        val name = name.getValue().trim()
        var group = Group(id = chat_id!!, name = name, description = item_desc,
            metadata = mapOf(
                "item_id" to item_id,
                "item_desc" to item_desc,
                "item_type" to item_type?.toString()
            )
        )
        // The photo url comes from a new upload in this pass, else from the stored group.
        (photoUrl ?: mGroup?.photoUrl)?.let { group.photoUrl = it }

        // The text tells the new and edit cases apart: "updated by" with the user's name, or the
        // beginning-of-conversation line. uid_2 holds the chat id and to_username holds the group
        // name.
        var message = Message(message_id = message_id!!, uid = userId,
            uid_2 = chat_id, username = session.fullname,
            message = if (edtiMode) getString(R.string.group_updated_by_args, session.fullname)
            else getString(R.string.this_is_the_beginning_of_convo),
            chat_id = this.chat_id,
            type = 10, time = System.currentTimeMillis(),
            to_username = group.name
        )
        // metaData can be null after construction, so a LinkedHashMap is created before the puts;
        // its keys then keep the order item_id, item_type, item_desc.
        if (null == message.metaData) {
            message.metaData = LinkedHashMap()
        }
        message.metaData?.put("item_id", item_id)
        message.metaData?.put("item_type", item_type?.toString())
        message.metaData?.put("item_desc", item_desc)

        addGroupMembers(message, group)
    }

    private fun addGroupMembers(msg: Message, group: Group) {
        val currentUserRoleModel = session.userTypeCurrentlyLoggedIn?.localise(this)
        val currentUser = GroupMember(
            user_id = userId,
            name = session.fullname,
            role = currentUserRoleModel,
            isSelected = true
        )
        // The current user is marked selected, so the filter below always keeps them as a member.
        membersAdapter.add(currentUser, false)

        mGroup?.members?.let {
            // Stored members are appended with isSelected forced true, so no existing member is
            // dropped on edit even if they are not shown selected. This changes the adapter's own
            // list.
            membersAdapter.members.addAll(it.values.map { it.copy(isSelected = true) })
        }

        group.members =
                membersAdapter.members.filter { it.isSelected }.map { (it.user_id ?: it.business_id) to it }.toMap()
        // The current user is always an admin. Stored admins are then added, so earlier admins are
        // kept and the same key is overwritten with its stored name.
        group.admins = mutableMapOf(currentUser.user_id!! to currentUser.name)
        mGroup?.admins?.let {
            group.admins?.putAll(it)
        }

        // Both paths go in one updateChildren call, so the group and its message are written
        // together or not at all.
        val childUpdates = mutableMapOf<String, Any?>()
        childUpdates["groups/" + msg.chat_id] = group.toMap()
        childUpdates["messages/" + msg.chat_id + "/" + msg.message_id] = msg

        showProgress(getString(R.string.adding_members))
        K.getDatabase().reference.updateChildren(childUpdates)
            .addOnSuccessListener {
                hideProgress()
                // Only a newly created group opens ChatActivity with the group flag; an edit
                // returns to the previous screen.
                if (!edtiMode) {
                    // Navigate into chat
                    this@CreateGroupActivity.goTo(
                        ChatActivity::class.java, map = mapOf(
                            "chat_id" to msg.chat_id,
                            "item_id" to item_id,
                            "item_desc" to item_desc,
                            "item_type" to item_type?.toString(),
                            "group" to true
                        )
                    )
                }
                this@CreateGroupActivity.finish()
            }
            .addOnFailureListener {
                // On failure the screen stays open with its inputs, so pressing the button again
                // retries with the same chat_id.
                hideProgress()
                Utils.LogE(TAG, it)
                Utils.toast(this, getString(R.string.failed_try_again))
            }
    }

    private fun uploadPhoto() {
        showProgress(getString(R.string.uploading_image___))
        // The image path uses the chat id, so uploading a new photo for the same group writes to
        // the same location.
        val ref = storage?.child("images")?.child(chat_id!!)
        val task = ref?.putBytes(K.bytes(bitmap))
                ?.addOnFailureListener {
                    hideProgress()
                    Utils.toast(this@CreateGroupActivity, getString(R.string.failed_to_upload_image))
                }
        // Getting the download URL is a second asynchronous step. Only its success continues to
        // createGroup, and the progress shown so far is replaced there by the adding-members
        // message.
        task?.addOnSuccessListener { snapshot ->
            K.cache(bitmap, chat_id!!)
            snapshot.storage.downloadUrl
                    .addOnSuccessListener { uri -> createGroup(uri.toString()) }
                    .addOnFailureListener {
                        hideProgress()
                        Utils.toast(this@CreateGroupActivity, getString(R.string.failed_to_upload_image))
                    }
        }
    }

    /**
     * Set only by onActivityResult; null means no new photo, which makes the button skip the
     * upload.
     */
    var bitmap: Bitmap? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A gallery pick is turned into a file path through the MediaStore DATA column, while a
        // camera capture decodes the path held in mCurrentPhotoPath.
        if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Stays "Undefined" in the error toast if the failure comes before the path is
                // read.
                var path = "Undefined"
                try {
                    // A result with no URI leaves the current photo unchanged.
                    val returnUri = data?.data ?: return
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor = this@CreateGroupActivity.contentResolver.query(
                        returnUri, filePathColumn, null, null, null)!!
                    cursor.moveToFirst()
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    path = cursor.getString(columnIndex)
                    cursor.close()
                    bitmap = K.decodedBitmap(path, 300, 300, 70)
                    this@CreateGroupActivity.icon.setImageBitmap(bitmap)
                } catch (e: Exception) {
                     // Any failure here, such as a null cursor or a missing column, shows a toast
                     // with the path and keeps the previous bitmap.
                     Utils.toast(this, R.string.unable_to_load_image, "1", path)
                }

            }
        } else if (requestCode == TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (null != mCurrentPhotoPath) {
                    bitmap = K.decodedBitmap(mCurrentPhotoPath, 300, 300, 70)
                    this@CreateGroupActivity.icon.setImageBitmap(bitmap)
                }
            }
        }
    }

    private var contactsQuery: Query? = null
    private fun loadBasicContacts() {
        // Unlike the userId field, this always uses session.userId, including for contractors.
        val userId = this@CreateGroupActivity.session.userId.toString()
        contactsQuery = K.getDatabase().reference.child("contacts")
            .child(userId)
        // Every onDataChange adds all contact children to the adapter again.
        contactsQuery?.addValueEventListener(contactsValueListener)
    }

    private fun loadBusinesses() {
        // Example: item_id 42 gives PROJECTS_URL()/42/involvedbusinesses.
        val url: String = AppConfig.PROJECTS_URL() + "/" + item_id + "/involvedbusinesses"
        showProgress(getString(R.string.loading____1))
        val request = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, false, null, false, null,
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    dismissProgress()
                    Utils.LogI(TAG, "Response: ", jObj)
                    try {
                        processBusinesses(jObj)
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, jObj)
                    }
                }
            },
            Response.ErrorListener {
                dismissProgress()
                Utils.toast(this@CreateGroupActivity, getString(R.string.failed_try_again))
            }
        ) {
            override fun getHeaders(): Map<String, String?> = AppConfig.getHeadersForJsonUSER(
                this@CreateGroupActivity.session, this@CreateGroupActivity
            )
        }
        // The first argument is the initial timeout in milliseconds; the retry count and backoff
        // keep Volley's defaults.
        request.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(request)
    }

    @Throws(JSONException::class)
    private fun processBusinesses(jObj: JSONObject) {
        // Declared outside the loop so the error report for a failing entry can include the last
        // entry it read.
        var jsonObject: JSONObject? = null
        val data = jObj.getJSONArray("data")
        for (i in 0 until data.length()) {
            // Each entry has its own try block, so one malformed business is reported and skipped
            // while the rest still load.
            try {
                jsonObject = data.getJSONObject(i)!!
                val roleArray = jsonObject.getJSONArray("roles")
                // Role names are joined with ", " after each one, so roles A and B give "A, B, ".
                val roleStringBuilder = StringBuilder()
                for (r in 0 until roleArray.length()) {
                    roleStringBuilder.append(roleArray.getJSONObject(r).getString("role_name"))
                    roleStringBuilder.append(", ")
                }

                val groupMember = GroupMember()
                val businessID = Utils.getBusinessID(jsonObject, "id")
                groupMember.business_id = businessID.toString()
                // user_id takes the business id when there is one, otherwise the created_by user
                // id.
                groupMember.user_id = businessID?.toString() ?: Utils.getUserID(jsonObject, "created_by").toString()
                groupMember.name = Utils.getString(jsonObject, "name")
                groupMember.role = roleStringBuilder.toString()
                groupMember.avatar = Utils.getString(jsonObject, "featured_image_url")

                // The logged-in business is never offered as a member.
                if (!businessID.`is`(session.businessLoggedInId)) {
                    membersAdapter.add(groupMember, false)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, e, data, i, jsonObject)
            }
        }
        membersAdapter.notifyDataSetChanged()
        // The project request runs only after the business list is processed, so the customer is
        // added after the businesses.
        loadProjectData()
    }

    private fun loadProjectData() {
        val url = AppConfig.PROJECTS_URL() + "/" + item_id
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null,
                Response.Listener { response ->
                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                        val jsonObject = response.getJSONObject("data")
                        val model = Projects_Model.fromJson(jsonObject, session)
                        val groupMember = GroupMember()
                        groupMember.user_id = model.uid.toString()
                        groupMember.name = model.customerName
                        groupMember.role = getString(R.string.customer)
                        groupMember.avatar = Utils.getString(jsonObject, "avatar_url")

                        // A customer is added unless they are the logged-in customer; every
                        // non-customer user sees the customer. Example: customer 7 viewing their
                        // own project does not see themselves.
                        if (session.userTypeCurrentlyLoggedIn == AppConfig.customer &&
                                !session.userId.`is`(model.uid)) {
                            membersAdapter.add(groupMember, true)
                        } else if (session.userTypeCurrentlyLoggedIn != AppConfig.customer) {
                            membersAdapter.add(groupMember, true)
                        }
                    }

                    // Runs on every response, good or not, so the empty message appears when
                    // neither the businesses nor the customer produced a member.
                    if (membersAdapter.members.isEmpty()) {
                        empty_view.text = getString(R.string.you_need_at_least_one_business_associated_with_the_project_to_start_a_chat)
                        empty_view.visibility = View.VISIBLE
                    }
                },
                Response.ErrorListener {
                    if (membersAdapter.members.isEmpty()) {
                        empty_view.text = getString(R.string.you_need_at_least_one_business_associated_with_the_project_to_start_a_chat)
                        empty_view.visibility = View.VISIBLE
                    }
                }
        ) {
            override fun getHeaders(): Map<String, String?> = AppConfig.getHeadersForJsonUSER(
                this@CreateGroupActivity.session, this@CreateGroupActivity)
        }

        request.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun loadWorkers() {
        val url: String = AppConfig.JOBS() + "/" + item_id + "/workers"
        showProgress(getString(R.string.loading____1))
        val request = object : IbuildJsonObjectRequest(
                Request.Method.GET, url, false, null, false, null,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(jObj: JSONObject) {
                        dismissProgress()
                        Utils.LogI(TAG, "Response: ", jObj)
                        try {
                            processWorkersData(jObj)
                        } catch (e: Exception) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, jObj)
                        }
                    }
                },

                Response.ErrorListener {
                    dismissProgress()
                    if (membersAdapter.members.isEmpty()) {
                        empty_view.text = getString(R.string.you_need_at_least_one_worker_for_the_job_to_start_a_chat)
                        empty_view.visibility = View.VISIBLE
                    }
                }
        ) {
            override fun getHeaders(): Map<String, String?> {
                return AppConfig.getHeadersForJsonUSER(
                        this@CreateGroupActivity.session, this@CreateGroupActivity
                )
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Workers without a user_id are skipped. A JSONException stops the loop, but workers added
     * before it stay.
     */
    private fun processWorkersData(jsonObject: JSONObject) {
        try {
            val data = jsonObject.optJSONArray("data")
            if (data != null) {
                val len = data.length()
                for (i in 0 until len) {
                    val item = data.getJSONObject(i)
                    val model = GroupMember()
                    val userID = Utils.getUserID(item, "user_id")
                    if (userID != null) {
                        model.user_id = userID.toString()
                        model.name = getString(R.string.render_user_name_with_args, Utils.getString(item, "first_name"),
                                Utils.getString(item, "last_name"))
                        model.role = getString(R.string.worker)
                        model.avatar = Utils.getString(item, "avatar_url")
                        membersAdapter.add(model, false)
                    }
                }
            }
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, jsonObject)
        }
        membersAdapter.notifyDataSetChanged()
        // The empty message is set here as well as in the error listener, so both an empty job and
        // a failed request explain why nothing can be selected.
        if (membersAdapter.members.isEmpty()) {
            empty_view.text = getString(R.string.you_need_at_least_one_worker_for_the_job_to_start_a_chat)
            empty_view.visibility = View.VISIBLE
        }
    }

    private val contactsValueListener = object : ValueEventListener {
        // Each child is turned into a GroupMember; the !! means a child that cannot be turned into
        // one ends in an exception.
        override fun onDataChange(data: DataSnapshot) {
            for (snapshot in data.children) {
                val obj: GroupMember? = snapshot.getValue(GroupMember::class.java)
                membersAdapter.add(obj!!, true)
            }
            if (membersAdapter.members.isEmpty()) {
                empty_view.text = getString(R.string.no_contacts_for_chat)
                empty_view.visibility = View.VISIBLE
            }

        }

        override fun onCancelled(p0: DatabaseError) {
            Utils.ignoreException(p0.toException())
        }
    }

    /**
     * Fills only the title, the name field and the item fields; the stored members are not shown
     * here and are merged in only when saving.
     */
    private val valueListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                hideProgress()
                mGroup = dataSnapshot.getValue(Group::class.java)
                toolbar_title.text = getString(R.string.edit_arg, mGroup?.name)
                name.setText(mGroup?.name)
                this@CreateGroupActivity.item_id = mGroup?.metadata?.get("item_id")
                this@CreateGroupActivity.item_desc = mGroup?.metadata?.get("item_desc")
                this@CreateGroupActivity.item_type =
                        ChatItemType.find(mGroup?.metadata?.get("item_type"))
            } else {
                finish()
            }

        }

        override fun onCancelled(p0: DatabaseError) {
            Utils.ignoreException(p0.toException())
        }
    }

    /**
     * Both listeners are removed here because Firebase value listeners stay active until removed
     * explicitly.
     */
    override fun onDestroy() {
        super.onDestroy()
        query?.removeEventListener(valueListener)
        contactsQuery?.removeEventListener(contactsValueListener)
    }
}
