/*
 * Runs a one-to-one or group chat screen on the Firebase Realtime Database. It listens to the last
 * 50 entries under messages/<chat_id> and feeds each one into a MessageAdapter; for groups it also
 * watches groups/<chat_id> to fill in the title, member names, admin flag and item metadata. An
 * outgoing message gets a pushed key first, and an attached image or file is uploaded to Firebase
 * Storage under that same key before the message is written, while quote, project and job
 * attachments only add metadata. Picked attachments come back through onActivityResult into one of
 * five pending fields and show in the preview container until sent or cancelled. A Handler delay
 * keeps received-message sounds off until messages stop arriving for 1300 ms, and onDestroy
 * detaches both listeners and clears this user's unread count.
 */
package global.ibuild.modules.support_modules.chats.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson

import global.ibuild.R
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.MessageAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.Group
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils

import kotlinx.android.synthetic.main.activity_chat.*

import java.io.File
import java.util.Date

import kotlin.math.ceil

class ChatActivity : BaseActivity(), MessageAdapter.MessageListener {
    private var fileToUpload: Uri? = null
    /**
     * Decoded bitmap of a picked image; sendMessage checks it first, so a pending image takes
     * priority over every other pending attachment.
     */
    private var imageToUpload: Bitmap? = null
    private var jobToUpload: Jobs_Model? = null
    private var projectToUpload: Projects_Model? = null
    private var quoteToUpload: Quotation? = null
    /**
     * Gates the received sound in childListener; it starts false, only myRunnable sets it, and
     * nothing here sets it back to false.
     */
    private var notify: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Raw resource names indexed by SOUND_RECEIVED and SOUND_SENT in playSound; both indexes fall
     * inside this two-entry array.
     */
    private val sounds = arrayOf("notification", "notification")
    private var SOUND_RECEIVED = 0
    private val SOUND_SENT = 1
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; loadPreview
     * reuses the same values to choose which preview layout to build.
     */
    private var PICK_IMAGE = 0
    private val PICK_FILE = 1
    private val PICK_QUOTE = 2
    private val GROUPDETAILS = 3
    private val PICK_PROJECT = 4
    private val PICK_JOB = 5

    /**
     * The other party of a one-to-one chat; for groups it stays null unless the intent supplies
     * it, and sendMessage then uses chat_id as the recipient field.
     */
    private var user_id: String? = null
    private var chat_id: String? = null
    /**
     * Shown as the toolbar title; groupListener replaces it with the group name, and a group
     * opened with a null value shows progress until that first callback.
     */
    private var to_username: String? = ""
    /**
     * True only when uid is a key in the group's admins map; onLongClick then offers deletion of
     * other people's messages.
     */
    private var isAdmin: Boolean = false
    private var isGroup: Boolean = false
    private var mGroup: Group? = null
    /**
     * Sender display name written into every outgoing Message.
     */
    private var send_as: String? = ""

    /**
     * The item the chat is about, taken from the intent for one-to-one chats or from the group
     * metadata; sendMessage(msg) copies all three into the metaData of every message.
     */
    private var item_id: String? = null
    private var item_desc: String? = null
    private var item_type: ChatItemType? = null

    private lateinit var mUser: UserModel
    private lateinit var db: Db
    lateinit var notificationUtils: NotificationUtils
    lateinit var adapter: MessageAdapter
    /**
     * Sender identity: the business id for contractors, otherwise the user id; it is also the
     * admin-map key and the path of this user's unread count.
     */
    private lateinit var uid: String
    private var fileName: String? = ""
    /**
     * Push key of the message being sent; uploads use it as the Storage object name, which is why
     * onLongClick and onFileClicked can find an attachment by message_id alone.
     */
    private var key: String? = null
    var scrolled: Boolean = false

    // Firebase.
    private var messageQuery: Query? = null
    /**
     * Set only for group chats, so the removal in onDestroy does nothing for one-to-one chats.
     */
    private var groupQuery: Query? = null

    // Turns on received-message sounds once no message has arrived for TIME_TO_WAIT.
    var myRunnable: Runnable = Runnable { notify = true }
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread.
     */
    var myHandler: Handler = Handler()
    /**
     * Quiet period in milliseconds; because each arriving message restarts it, with messages 500
     * ms apart the sound stays off until 1300 ms after the last one.
     */
    private val TIME_TO_WAIT: Long = 1300L

    companion object {
        /**
         * Set true in onResume and false in onPause; as a companion field it can be read without a
         * reference to the activity.
         */
        var active: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Gather current user details.
        mUser = session.user
        // Contractors chat as their business, so uid becomes the business id instead of the
        // personal user id.
        uid = if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor) session.businessLoggedInId.toString() else session.userId.toString()

        // Gather data out of intent or saddle with default.
        user_id = Utils.getIntentString(intent, ExtrasTag.user_id)
        chat_id = Utils.getIntentString(intent, ExtrasTag.chat_id)
        to_username = Utils.getIntentString(intent, ExtrasTag.username)
        isGroup = Utils.getIntentBoolean(intent, ExtrasTag.group, false)
        // Fallback sender name: the business name for contractors, else first and last name with a
        // null last name becoming empty, so "Ann" with no surname yields "Ann " with a trailing
        // space.
        send_as = Utils.getIntentString(intent, ExtrasTag.send_as) ?: if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor) session.businessCurrentlyLoggedIn_NAME else mUser.first_name + " " + (mUser.last_name ?: "")
        // Without a chat_id in the intent, one is taken from K.chatID using both ids; for
        // one-to-one chats without user_id, the result of K.getID2 on chat_id and uid becomes
        // user_id.
        if (null == chat_id) chat_id = K.chatID(uid, user_id)
        if (null == user_id && !isGroup) user_id = K.getID2(chat_id, uid)

        // Initialize the DB.
        db = Db(this)
        notificationUtils = NotificationUtils(this)

        // Load title and image.
        toolbar_title.text = to_username
        if (!isGroup) K.loadImageFromUrl("none", user_id, icon, Constants.defaultAvatar()) else K.loadImage(chat_id, icon)

        // Initialize the UI.
        initUi()

        // Initialize the messageQuery.
        messageQuery = database!!.child("messages").child(chat_id!!).limitToLast(50)
        messageQuery?.addChildEventListener(childListener)

        if (isGroup) {
            // A group opened without a username shows progress, which groupListener hides on its
            // first callback.
            if (null == to_username) showProgress()
            groupQuery = database!!.child("groups").child(chat_id!!)
            groupQuery?.addValueEventListener(groupListener)
        } else {
            item_id = Utils.getIntentString(intent, ExtrasTag.item_id)
            item_type = ChatItemType.find(Utils.getIntentString(intent, ExtrasTag.item_type))
            // When present, the description also fills the topic bar; the let returns it so
            // item_desc still receives the value.
            item_desc = Utils.getIntentString(intent, ExtrasTag.item_desc)?.let {
                topic.text = it
                topic.visibility = View.VISIBLE
                it
            }
        }
    }

    /**
     * Initialize the UI
     */
    private fun initUi() {
        val context: Context = this

        // Initialize the toolbar.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar, object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        // Initialize the recycler.
        adapter = MessageAdapter(context)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(context)
        // Change animations are turned off right after this, so in-place row updates redraw
        // without the default cross-fade; the cast expects the default animator, which is a
        // SimpleItemAnimator.
        recycler.adapter = adapter
        (recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Show the beginning-of-conversation alert.
        if (!isGroup) {
            // A local-only alert row that is never written to the database; group chats do not get
            // it.
            adapter.addMessage(Message("alert", uid, "ds", "", getString(R.string.this_is_the_beginning_of_convo), "", 10))
        }

        // Initialize the text box.
        input_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Dims the send button to 0.3 alpha while the text is blank; a null Editable
                // leaves it at full alpha, and sending still works with blank text when an
                // attachment is previewed.
                btnSend.alpha = if (null != s && s.isBlank()) 0.3f else 1f
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Tapping the preview cancels the pending attachment by clearing all five pending fields
        // together with the preview views.
        preview.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                imageToUpload = null
                fileToUpload = null
                quoteToUpload = null
                projectToUpload = null
                jobToUpload = null
                preview.removeAllViews()
            }
        })

        // Initialize the attachments.
        initAttachments()
    }

    /**
     * Initialize the attachments; currently does nothing.
     */
    private fun initAttachments() {
    }

    /**
     * Send the message.
     *
     * @param view
     */
    fun send(view: View) {
        // Check that there is text or an attachment to send.
        val input = input_text.text
        // Sending needs either non-blank text or at least one preview child, so an attachment with
        // an empty caption passes this check.
        if (input.isBlank() && preview.childCount == 0) {
            // No text is entered.
            Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.please_add_message))
            return
        }

        // There is something to send.
        sendMessage()
    }

    /**
     * Builds the message and sends it, uploading any attachment first.
     */
    private fun sendMessage() {
        // push() only makes a new time-ordered key on the client; nothing is stored until
        // sendMessage(msg) writes the message under that same key.
        val ref = database!!.child("messages").child(chat_id!!).push()

        // Get the new message key.
        key = ref.key
        // Recipient field: the other user for one-to-one chats, or chat_id when user_id is null,
        // as it is for groups.
        val f = user_id
        var t = chat_id

        // Build the text message.
        var msg = Message(key!!, uid, if (null == f) t else f, send_as, input_text.text.toString(), chat_id, 0, System.currentTimeMillis(), to_username, null, isGroup, mUser.avatar_url, null)

        // Change the message type if there is an attachment.
        if (null != imageToUpload) {
            // We have to upload an image.
            uploadImage(msg.copy(type = 3))
        } else if (null != fileToUpload) {
            // We have to upload a file.
            uploadFile(msg.copy(type = 7))
        } else if (null != quoteToUpload) {
            // We have to send a quote.
            uploadQuote(msg.copy(type = 11))
        } else if (null != projectToUpload) {
            uploadProject(msg.copy(type = 14))
        } else if (null != jobToUpload) {
            uploadJob(msg.copy(type = 17))
        } else {
            // Reached only when all five pending fields are null; the branches above are tested
            // image, file, quote, project, job, so with an image and a job both pending only the
            // image is sent.
            sendMessage(msg)
        }

        // Clean the text box.
        input_text.text.clear()

        // Clean the attachment preview container.
        preview.removeAllViews()
    }

    /**
     * Send the message to the database.
     *
     * @param msg
     */
    private fun sendMessage(msg: Message) {
        // Every message gets the item fields and a role entry added to whatever metadata the
        // upload helper set; role is the user's role names joined with ", ", or null when roles is
        // null.
        if (null == msg.metaData) msg.metaData = mutableMapOf()
        msg.metaData?.put("item_id", item_id)
        msg.metaData?.put("item_type", item_type?.toString())
        msg.metaData?.put("item_desc", item_desc)
        msg.metaData?.put("role", mUser.roles?.values?.joinToString { it.name.toString() })
        // The sender's own message reaches the list through childListener like any other message;
        // only a failure is reported, through a toast.
        database!!.child("messages").child(chat_id!!).child(msg.message_id).setValue(msg).addOnSuccessListener { }
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(p0: Exception) {
                        Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.failure))
                    }
                })
    }

    /**
     * Upload an image to firebase cloud storage.
     */
    private fun uploadImage(msg: Message) {
        // Image bytes go to images/<key>; when storage is null, upload is null, so no ghost row or
        // success listener is added and only the scroll below runs.
        val upload = storage?.child("images")?.child(key!!)?.putBytes(K.bytes(imageToUpload))
        // Adding a ghost item to show a progress bar.
        val ghost = msg.copy()
        ghost.bitmap = K.imageFromBytes(K.bytes(imageToUpload), 100, 100)

        // Attach a progress bar listener to the upload task.
        if (null != upload) adapter.addUpload(upload, ghost)

        // Create a success listener.
        upload?.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                // Upload successful, now clear up.
                K.cache(imageToUpload, msg.message_id)
                // The ghost row is dropped before the real message is written, and childListener
                // then adds it back from the database; K.cache and K.getCachedImageFile in
                // onImageClicked are both keyed by message_id.
                adapter.remove(msg.message_id, true)
                sendMessage(msg)

                // Destroy image.
                imageToUpload = null

                // Reset the attachment name.
                image_attachement_name.text = getString(R.string.image)
            }
        })
        // Scrolls toward the end so the ghost row added above comes into view.
        recycler.smoothScrollToPosition(adapter.size())
    }

    /**
     * Upload a file to firebase cloud storage.
     */
    private fun uploadFile(msg: Message) {
        // f only feeds the first size estimate; the upload itself uses the Uri, and onSuccess
        // replaces the size with the byte count Storage reports.
        val f = File(fileToUpload?.path!!)
        // Extension from the text after the last dot: "report.pdf" gives "pdf", a name with no dot
        // gives "file", and "notes." gives a blank extension that file_type turns into "file".
        // fileName must be non-null here.
        val dotIndex = fileName!!.lastIndexOf(".")
        val fileExtension = if (dotIndex != -1) fileName?.substring(dotIndex + 1) else "file"
        val upload = storage?.child("files")?.child(key!!)?.putFile(fileToUpload!!)

        // Add meta data.
        msg.metaData = mutableMapOf(
                "file_name" to fileName,
                "file_size_kb" to (f.length() / 1024.0).toString(),
                "file_type" to if (!fileExtension.isNullOrBlank()) fileExtension else "file"
        )

        // Assign a progress listener.
        if (null != upload) adapter.addUpload(upload, msg)

        // Create a success listener.
        upload?.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
            // The reported size is rounded up to whole kilobytes: 1500 bytes is 1.46 KB and is
            // stored as "2.0".
            override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                // Set the size.
                msg.metaData?.put("file_size_kb", ceil(taskSnapshot.totalByteCount * 1.0 / 1024).toString())

                // Upload successful, now clear up.
                adapter.remove(msg.message_id, true)
                sendMessage(msg)

                // Reset the attachment name.
                file_attachement_name.text = getString(R.string.file)

                // Copy the file to public directory.
                if (K.copyFile(fileToUpload.toString(), Environment.getExternalStorageDirectory().absolutePath + "/IBuild Supplier app/files/" + baseName(fileName))) {
                    Log.e("COPY", "success")
                }

                // Destroy the uri..
                fileToUpload = null
            }
        })
        recycler.smoothScrollToPosition(adapter.size())
    }

    private fun uploadQuote(msg: Message) {
        // A quote message carries only the quote id in its metadata; nothing is uploaded.
        msg.metaData = mutableMapOf("quote_id" to quoteToUpload?.id)
        sendMessage(msg)
        quoteToUpload = null
        recycler.smoothScrollToPosition(adapter.size())
    }

    private fun uploadProject(msg: Message) {
        // A project message carries a snapshot of the picked project's name, id, description,
        // location and image in its metadata; nothing is uploaded.
        msg.metaData = mutableMapOf("name" to projectToUpload?.projectName, "project_id" to projectToUpload?.projectId?.`val`(), "description" to projectToUpload?.projectDescription, "location" to projectToUpload?.projectLocation, "featured_image" to projectToUpload?.projectImage)
        sendMessage(msg)
        projectToUpload = null
        recycler.smoothScrollToPosition(adapter.size())
    }

    private fun uploadJob(msg: Message) {
        // A job message carries the picked job's title, id, description and location text; nothing
        // is uploaded.
        msg.metaData = mutableMapOf("title" to jobToUpload?.title, "id" to jobToUpload?.id?.`val`(), "description" to jobToUpload?.description, "location_description" to jobToUpload?.locationDescription)
        sendMessage(msg)
        jobToUpload = null
        recycler.smoothScrollToPosition(adapter.size())
    }

    /**
     * Schedule turning on the received-message sounds.
     */
    fun start() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    /**
     * Cancel turning on the received-message sounds.
     */
    fun stop() {
        myHandler.removeCallbacks(myRunnable)
    }

    /**
     * Restart the delay before the received-message sounds are turned on.
     */
    fun restart() {
        // Removing before posting keeps at most one pending myRunnable, so each call pushes the
        // moment notify turns on to TIME_TO_WAIT from now.
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    /**
     * Open a picker for a file or an image.
     */
    fun attach(view: View) {
        // The tapped view's id chooses the picker: any MIME type for files, or the external
        // MediaStore image collection wrapped in a chooser for photos.
        when (view.id) {
            R.id.attach_file -> {
                // Select a file.
                val intent = Utils.Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                Utils.startActivityForResult(this, intent, PICK_FILE)
            }
            R.id.attach_image -> {
                // Select a photo.
                val intent = Utils.Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                Utils.startActivityForResult(this, Intent.createChooser(intent, "Choose a photo"), PICK_IMAGE)
            }
        }
    }

    /**
     * Show the attachments-panel.
     *
     * @param view
     */
    fun showAttachPanel(view: View) {
        // Clean preview if it contains items.
        if (preview.childCount > 0) preview.removeAllViews()

        // Clear the pending attachments.
        quoteToUpload = null
        // Opening or closing the panel drops every pending attachment, even when the call ends up
        // closing it.
        fileToUpload = null
        imageToUpload = null
        projectToUpload = null
        jobToUpload = null

        // Start the animation of the panel.
        attachment_panel.visibility = View.VISIBLE
        // A translationY above 1 means the panel is hidden, since animateAttachmentsOut leaves it
        // 55 dp down while the open state sits at 1, so this test toggles between opening and
        // closing.
        if (attachment_panel.translationY > 1) {
            for (i in 0 until attachment_nodes.childCount) {
                attachment_nodes.getChildAt(i).visibility = View.VISIBLE
            }

            // Shrink the nodes before animating them in.
            for (i in 0 until attachment_nodes.childCount) {
                // Nodes start at 0.9 scale and overshoot back to 1 after a 300 ms delay while the
                // panel slides in over 500 ms.
                attachment_nodes.getChildAt(i).scaleX = 0.9f
                attachment_nodes.getChildAt(i).scaleY = 0.9f
            }

            // Animate the attachment panel.
            attachment_panel.animate().translationY(1f).setDuration(500).setInterpolator(OvershootInterpolator())

            // Animate the child views.
            for (i in 0 until attachment_nodes.childCount) {
                attachment_nodes.getChildAt(i).animate().setStartDelay(300).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(OvershootInterpolator())
            }

        } else {
            // Close it.
            animateAttachmentsOut()
        }
    }

    /**
     * Show a preview of the picked attachment.
     *
     * @param type the request code of the picked attachment
     */
    private fun loadPreview(type: Int) {
        // Close attachments panel;
        animateAttachmentsOut()

        // Remove all items from preview.
        preview.removeAllViews()

        // Add either file or image preview.
        var container: View? = layoutInflater.inflate(R.layout.row_file_preview, preview, false)
        // The file preview row is built first and used for file and image picks; the quote,
        // project and job branches replace container with their own layouts. Its hint text says a
        // tap cancels, matching the preview click listener.
        container?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        container?.findViewById<TextView>(R.id.file_size)?.text = getString(R.string.click_to_cancel)
        container?.findViewById<TextView>(R.id.file_size)?.visibility = View.VISIBLE
        // The cast requires the root of row_file_preview to be a CardView; elevation is set only
        // on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) (container as CardView).cardElevation = 10f
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (type == PICK_QUOTE) {
            container = layoutInflater.inflate(R.layout.row_quote_preview, preview, false)
            container.findViewById<ProgressBar>(R.id.quote_progress).visibility = View.GONE
            container.findViewById<TextView>(R.id.hardware).text = quoteToUpload?.hardware
            container.findViewById<TextView>(R.id.location).text = getString(R.string.to_with_args, quoteToUpload?.location)
            container.findViewById<TextView>(R.id.date).text = Utils.prettyPrintDateTime(quoteToUpload?.date, Utils.PrettyDateType.COZY)
            container.findViewById<TextView>(R.id.products).text = quoteToUpload?.products?.size.toString()
            // A width of -1 is MATCH_PARENT, so quote, project and job previews span the width
            // while file and image previews wrap their content.
            params.width = -1
        } else if (type == PICK_FILE) {
            val file_name = container?.findViewById<TextView>(R.id.file_name)
            file_name?.text = fileName
            val ext = fileName?.lastIndexOf(".")
            // The extension picks the icon: "photo.png" gives "png", and a name without a dot
            // gives "file".
            val x = if (ext != -1) fileName?.substring(ext!! + 1) else "file"
            K.loadPng(x, container?.findViewById<ImageView>(R.id.image))
        } else if (type == PICK_IMAGE) {
            container?.findViewById<TextView>(R.id.file_name)?.text = fileName
            container?.findViewById<ImageView>(R.id.image)?.setImageBitmap(imageToUpload)
        } else if (type == PICK_PROJECT) {
            container = layoutInflater.inflate(R.layout.row_project_preview, preview, false)

            container?.findViewById<TextView>(R.id.project_name)?.text = projectToUpload?.projectName

            container?.findViewById<TextView>(R.id.project_location)?.text = getString(R.string.location_bolded_args, projectToUpload?.projectLocation)

            container?.findViewById<TextView>(R.id.project_desc)?.text = projectToUpload?.projectDescription

            if (Utils.present(projectToUpload?.projectImage)) K.loadImageFromUrl(projectToUpload?.projectImage, projectToUpload?.projectId.toString(), container?.findViewById<ImageView>(R.id.icon), Constants.defaultAvatar())
            params.width = -1
        } else if (type == PICK_JOB) {
            container = layoutInflater.inflate(R.layout.row_project_preview, preview, false)

            container?.findViewById<TextView>(R.id.project_name)?.text = jobToUpload?.title

            container?.findViewById<TextView>(R.id.project_location)?.text = getString(R.string.location_bolded_args, jobToUpload?.locationDescription)

            container?.findViewById<TextView>(R.id.project_desc)?.text = jobToUpload?.description ?: null

            container?.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.ic_workers)
            params.width = -1
        }
        // The chosen preview is added with 16 dp bottom, left and right margins whatever its type.
        params.bottomMargin = K.dpToPx(16, this)
        params.leftMargin = K.dpToPx(16, this)
        params.rightMargin = K.dpToPx(16, this)
        preview.addView(container, params)
    }

    /**
     * Animate the panel to get out of view.
     */
    private fun animateAttachmentsOut() {
        // animate the attachment panel out.
        attachment_panel.animate().translationY(K.dpToPx(55, this).toFloat()).withEndAction(Runnable {
            // Now we can safely set the panel visibility to false.
            attachment_panel.visibility = View.GONE
        }).setDuration(300).setInterpolator(AnticipateInterpolator())
    }

    /**
     * Receive activity results.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing and build no preview; every OK result falls through to
        // loadPreview with its request code, unless a null picker Uri returned early.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                // "Undefined" stays in the failure toast when the error comes before the path is
                // read; any exception, such as a null cursor or a missing DATA column, lands in
                // the catch.
                var picturePath = "Undefined"
                try {
                    // Retrieve the output data.
                    var uri1 = data?.data
                    if (uri1 == null) return
                    val filePath: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
                    val c: Cursor = contentResolver.query(uri1, filePath, null, null, null)!!
                    c.moveToFirst()
                    val columnIndex: Int = c.getColumnIndex(filePath[0])
                    picturePath = c.getString(columnIndex)
                    c.close()
                    imageToUpload = BitmapFactory.decodeFile(picturePath)
                    // Image names drop their extension, so the image preview shows "IMG_1" for
                    // "IMG_1.jpg".
                    fileName = File(picturePath).nameWithoutExtension
                    // Clears any pending file so only the image is left for sendMessage.
                    fileToUpload = null
                } catch (ignored: Exception) {
                    Utils.toast(this, R.string.unable_to_load_image, "2", picturePath)
                }
            } else if (requestCode == PICK_FILE) {
                fileToUpload = data?.data
                if (fileToUpload == null) return

                var result: String? = fileToUpload?.toString()
                val img = File(result)
                fileName = null

                if (result != null && result.startsWith("content://")) {
                    var cursor: Cursor? = null
                    try {
                        cursor = contentResolver.query(fileToUpload!!, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        }
                    } finally {
                        cursor?.close()
                    }
                } else if (result != null && result.startsWith("file://")) {
                    fileName = img.nameWithoutExtension
                }

                // Clean the buffer.
                imageToUpload = null
            } else if (requestCode == PICK_QUOTE) {
                // The quote arrives as a JSON string under ExtrasTag.quote and is parsed with
                // Gson.
                if (null != data) quoteToUpload = Gson().fromJson(Utils.getIntentString(data, ExtrasTag.quote), Quotation::class.java)
            } else if (requestCode == PICK_PROJECT) {
                if (null != data) {
                    projectToUpload = Projects_Model()
                    projectToUpload?.projectName = Utils.getIntentString(data, ExtrasTag.name)
                    // Project and job ids arrive as longs and are wrapped into the id types the
                    // models expect.
                    projectToUpload?.projectId = ID.Project.wrap(Utils.getIntentLong(data, ExtrasTag.item_id))
                    projectToUpload?.projectDescription = Utils.getIntentString(data, ExtrasTag.item_desc)
                    projectToUpload?.projectLocation = Utils.getIntentString(data, ExtrasTag.location)
                    projectToUpload?.projectImage = Utils.getIntentString(data, ExtrasTag.imageUri)
                    projectToUpload?.uid = ID.User.wrap(Utils.getIntentLong(data, ExtrasTag.uid))
                }
            } else if (requestCode == PICK_JOB) {
                if (null != data) {
                    jobToUpload = Jobs_Model()
                    jobToUpload?.title = Utils.getIntentString(data, ExtrasTag.name)
                    jobToUpload?.id = ID.Job.wrap(Utils.getIntentLong(data, ExtrasTag.item_id))
                    jobToUpload?.description = Utils.getIntentString(data, ExtrasTag.item_desc)
                    jobToUpload?.locationDescription = Utils.getIntentString(data, ExtrasTag.location)
                }
            } else if (requestCode == GROUPDETAILS) {
                // An OK result from the group details screen closes this chat.
                finish()
            }

            // Show the preview of the picked attachment.
            loadPreview(requestCode)
        }
    }

    /**
     * Play a sound.
     *
     * @param index
     */
    fun playSound(index: Int) {
        // A sound still playing makes the new request drop; otherwise the old player is released
        // first, so at most one MediaPlayer is held.
        if (null != mediaPlayer) {
            if (mediaPlayer?.isPlaying!!) {
                return
            } else {
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }

        // Now we are ready to use it.
        mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://$packageName/raw/" + sounds[index]))

        // Start playing.
        mediaPlayer?.start()
    }

    /**
     * A Child Event Listener.
     */
    private val childListener = object : ChildEventListener {
        // Each non-null snapshot restarts the quiet timer, so the first batch of up to 50 loads
        // silently; after notify turns on, each message from another uid plays the sound unless
        // one is already playing.
        override fun onChildAdded(p0: DataSnapshot, p1: String?) {
            // Load
            if (null != p0.value) {
                val msg: Message? = p0.getValue(Message::class.java)
                if (null != msg) {
                    adapter.addMessage(msg)
                    recycler.smoothScrollToPosition(adapter.size())
                    if (msg.uid != uid && notify) playSound(SOUND_RECEIVED)
                }
                // Restart the delay before sounds are turned on.
                restart()
            }
        }

        // Changes, moves and removals made elsewhere are not applied to the list; local deletions
        // go through adapter.remove in onLongClick.
        override fun onCancelled(p0: DatabaseError) {}

        override fun onChildMoved(p0: DataSnapshot, p1: String?) {}

        override fun onChildChanged(p0: DataSnapshot, p1: String?) {}

        override fun onChildRemoved(p0: DataSnapshot) {}
    }

    private val groupListener = object : ValueEventListener {
        // Runs on every change to the group node, hiding progress each time and recomputing the
        // title, the subtitle and the admin flag.
        override fun onDataChange(p0: DataSnapshot) {
            hideProgress()
            if (null != p0.value) {
                mGroup = p0.getValue(Group::class.java)
                to_username = mGroup?.name
                toolbar_title.text = to_username
                // The subtitle lists member names trimmed and joined with ", ", for example "Ann,
                // Ben".
                subtitle.text = mGroup?.members?.values?.joinToString(transform = {
                    it.name.trim()
                })
                // Comparing with true turns a missing group or admins map into false.
                isAdmin = mGroup?.admins?.containsKey(uid) == true

                // Set the description at the top of the activity.
                if (null != mGroup && null != mGroup?.description) {
                    // Set only when a description exists; a later snapshot without one leaves the
                    // previous text shown.
                    topic.text = mGroup?.description
                    topic.visibility = View.VISIBLE
                }

                // Set the item metadata.
                if (null != mGroup && null != mGroup?.metadata) {
                    // Group metadata overrides the item fields, so later group messages carry the
                    // group's item details.
                    item_id = mGroup?.metadata?.get("item_id")
                    item_desc = mGroup?.metadata?.get("item_desc")
                    item_type = ChatItemType.find(mGroup?.metadata?.get("item_type"))
                }
            }
        }

        override fun onCancelled(p0: DatabaseError) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Remove the listener.
        messageQuery?.removeEventListener(childListener)
        // After the listeners are removed, writing null to chats/<uid>/<chat_id>/count deletes
        // that node, resetting this user's unread count for the chat.
        groupQuery?.removeEventListener(groupListener)

        // Clear the unread count.
        database!!.child("chats").child(uid).child(chat_id!!).child("count")
                .setValue(null)
    }

    override fun onResume() {
        super.onResume()
        active = true

        // Cancel any notifications from this chat.
        db.deleteNotification(if (null != chat_id) chat_id!! else "chat", "identity")
    }

    override fun onPause() {
        super.onPause()
        active = false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        menu?.findItem(R.id.group_info)?.isVisible = isGroup
        // Returning false for one-to-one chats means the options menu is not shown at all.
        return isGroup
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        // Opened for a result so that an OK result from group details closes this chat through the
        // GROUPDETAILS branch.
        if (item?.itemId == R.id.group_info) startActivityForResult(Utils.Intent(this, GroupDetailsActivity::class.java).putExtra(ExtrasTag.id.name, chat_id), GROUPDETAILS)
        return super.OptionsItemSelected(item)
    }

    override fun onQuoteClicked(quoteData: String?) {
        // Opens the dashboard with the quote data under "id" and the openSpecificQuote direction.
        Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java).putExtra("id", quoteData).putExtra(ExtrasTag.title.name, getString(R.string.quotation)).putExtra(ExtrasTag.direction.name, R.id.openSpecificQuote))
    }

    override fun onProjectClicked(model: Projects_Model) {
        // The project id is put both in the session and in the intent extra.
        session.projectBeingViewedID = model.projectId
        val intent = Utils.Intent(this, ProjectDetailsActivity::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.projectId, model.projectId.`val`())
        Utils.startActivity(this, intent)
    }

    override fun onJobClicked(model: Jobs_Model) {
        session.setJobBeingViewed_ID(model.id)
        session.setJobBeingViewed_NAME(model.title)
        val intent = Utils.Intent(this, SharedMainActivity::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.JOB_SPECIFIC_VIEW_ACTIVITY_NAME_ALL)
        Utils.startActivity(this, intent)
    }

    override fun onImageClicked(message: Message) {
        val intent = Utils.Intent()
        intent.action = Intent.ACTION_VIEW
        val file = K.getCachedImageFile(message.message_id)
        // Only a cached copy keyed by message_id is opened, through the <package>.provider
        // FileProvider with a read grant; without one the click does nothing.
        if (null != file && file.exists()) {
            val photoURI = FileProvider.getUriForFile(this,
                    applicationContext.packageName + ".provider",
                    file)
            intent.setDataAndType(photoURI, "image/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            Utils.startActivity(this, intent)
        }
    }

    override fun onFileClicked(message: Message) {
        // Metadata must be present; baseName keeps only the last path segment, so "a/b/report.pdf"
        // becomes "report.pdf" before the local path is built.
        val f = baseName(message.metaData!!.get("file_name")?.toString())
        val t = baseName(message.metaData?.get("file_type")?.toString())
        val file: File = K.getFile(f, t)
        // The download target: the local file if it exists, else a new temp file.
        val download: File = if (file.exists()) file else K.createTempFile(f)

        // Create an intent to view the file.
        val mime = MimeTypeMap.getSingleton()
        // The MIME type comes from the raw file_type value; an unknown extension gives a null
        // type.
        val mimeType = mime.getMimeTypeFromExtension(message.metaData?.get("file_type")?.toString())
        val intent = Utils.Intent()
        intent.action = Intent.ACTION_VIEW
        val photoURI = FileProvider.getUriForFile(this,
                applicationContext.packageName + ".provider",
                download)
        intent.setDataAndType(photoURI, mimeType)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Try opening, else download it.
        if (file.exists()) {
            // An existing local copy opens through a chooser; with no app to handle it, an alert
            // is shown instead.
            try {
                Utils.startActivity(this, Intent.createChooser(intent, getString(R.string.open_with__)))
            } catch (ignored: Exception) {
                alert(getString(R.string.failure), getString(R.string.no_app_to_display_file))
            }
        } else {
            // Attempt to download the file
            // from cloud storage.
            showProgress()
            // Otherwise files/<message_id> is downloaded into the target, a notification carrying
            // the same view intent is posted, the file is scanned and then opened; a failure shows
            // a long toast and hides progress.
            storage!!.child("files").child(message.message_id).getFile(download)
                    .addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                        override fun onSuccess(p0: FileDownloadTask.TaskSnapshot?) {
                            // Notify that the file was downloaded.
                            notificationUtils.showNotificationMessage(getString(R.string.file_downloaded), getString(R.string.file_was_downloaded_with_args, download.nameWithoutExtension), Date(System.currentTimeMillis()), intent)

                            try {
                                K.scanNewItem(download, this@ChatActivity)
                                Utils.startActivity(this@ChatActivity, intent)
                            } catch (ignored: Exception) {
                                alert(getString(R.string.failure), getString(R.string.no_app_to_display_file))
                            }
                            hideProgress()
                        }
                    }).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(p0: Exception) {
                            toastLong(getString(R.string.failed_to_download_file))
                            hideProgress()
                        }
                    })
        }
    }

    /**
     * Keep only the last path segment of a file name.
     */
    private fun baseName(name: String?): String? {
        // Takes the text after the last '/' or '\\' and returns null for an empty segment, "." or
        // "..": "dir\\x.txt" gives "x.txt", while "folder/" gives null.
        if (null == name) return null
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isEmpty() || base == "." || base == "..") null else base
    }

    override fun onLongClick(message: Message, index: Int) {
        val mine = message.uid == uid
        AlertDialog.Builder(this)
                .setItems(if (mine || isAdmin) arrayOf(getString(R.string.delete_message), getString(R.string.copy_text)) else arrayOf(getString(R.string.copy_text)), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The sender or an admin gets two items, delete and copy; others get only
                        // copy, so index 0 means copy for them, which is why the inner else
                        // copies.
                        if (which == 0) {
                            if (mine || isAdmin) {
                                // Deletion removes the database node and the local row, then the
                                // Storage object keyed by message_id for image (type 3) and file
                                // (type 7) messages.
                                database!!.child("messages").child(chat_id!!).child(message.message_id).removeValue()
                                adapter.remove(message.message_id, true)

                                // Remove any attachments if exists in firebase storage.
                                if (message.type == 3) storage?.child("images")?.child(message.message_id)?.delete()
                                if (message.type == 7) storage?.child("files")?.child(message.message_id)?.delete()
                            } else {
                                // Copies the message text as plain text labelled "Ibuild" and
                                // confirms with a toast.
                                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("Ibuild", message.message))
                                Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.copied_to_clipboard))
                            }
                        } else if (which == 1) {
                            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("Ibuild", message.message))
                            Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.copied_to_clipboard))
                        }
                    }
                }).create()
                .show()
    }
}
