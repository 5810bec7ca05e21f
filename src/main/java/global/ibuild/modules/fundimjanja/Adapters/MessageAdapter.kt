/*
 * Shows a chat conversation in a RecyclerView. Each Message in the list becomes a row whose layout
 * depends on its type and on whether its uid matches the logged-in id. getItemViewType turns that
 * pair into a view type, and onCreateViewHolder inflates the matching layout into one of the inner
 * holders. onBindViewHolder then fills the row by message type; quote, project and job rows are
 * filled through their holder's own methods. Uploads in progress are kept in uploadsQueue under
 * their message's list position, so bound image and file rows can follow the task's progress, and
 * taps and long presses go back to the hosting Context through MessageListener.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask
import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * Keeps the message list and pending uploads; its add and remove methods change the list and send
 * RecyclerView the matching change notice.
 */
class MessageAdapter(internal var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal var inflater: LayoutInflater
    /**
     * Used in init to choose uid and passed to Projects_Model.fromJson when project rows are
     * rendered.
     */
    private var session: SessionManager
    /**
     * Id of whoever is logged in: the business id when the session's user type is
     * AppConfig.contractor, else the user id. A message whose uid equals it is drawn as the user's
     * own.
     */
    private val uid: String

    /**
     * Rows in display order; indexes here are the adapter positions and also the keys used in
     * uploadsQueue.
     */
    internal var messages: MutableList<Message> = ArrayList()
    /**
     * Upload tasks keyed by the list position their message had when addUpload ran, not by message
     * id; onBindViewHolder and onViewRecycled look tasks up by position.
     */
    private val uploadsQueue: SparseArray<UploadTask>
    internal var messageListener: MessageListener

    /**
     * Callbacks for row interactions; onLongClick also gets the position the row had when it was
     * bound.
     */
    interface MessageListener {
        fun onLongClick(message: Message, i: Int)

        fun onImageClicked(message: Message)
        fun onFileClicked(message: Message)
        fun onQuoteClicked(id: String?)
        fun onProjectClicked(projectsModel: Projects_Model)
        fun onJobClicked(jobModel: Jobs_Model)
    }

    init {
        this.inflater = LayoutInflater.from(context)
        this.session = SessionManager.session()
        uid = if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
            session.businessLoggedInId.toString()
        else
            session.userId.toString()
        uploadsQueue = SparseArray()
        // The cast throws ClassCastException if the Context does not implement MessageListener.
        messageListener = context as MessageListener
    }

    fun size(): Int {
        return messages.size
    }

    /**
     * Appends and reports a single insertion at the new last index, so only that row is bound.
     */
    fun addMessage(msg: Message) {
        messages.add(msg)
        notifyItemInserted(messages.size - 1)
    }

    /**
     * The key is messages.size read before the append, which is the index the message is about to
     * take: with 4 messages, the task is stored under 4 and the message lands at index 4. Calling
     * addMessage first would put the key one past the message.
     */
    fun addUpload(task: UploadTask, msg: Message) {
        uploadsQueue.append(messages.size, task)
        addMessage(msg)
    }

    /**
     * Inserting mid-list shifts every later row, so the whole data set is reported changed and all
     * visible rows are rebound.
     */
    fun addMessage(msg: Message, pos: Int) {
        messages.add(pos, msg)
        notifyDataSetChanged()
    }

    /**
     * Removes by index; an index outside the list throws IndexOutOfBoundsException from removeAt.
     */
    fun remove(i: Int): Message {
        val message = messages.removeAt(i)
        notifyItemRemoved(i)
        return message
    }

    /**
     * Scans from the end, so with duplicate ids the last matching message is removed, and any
     * upload task stored at that position goes with it. With notify false the caller must report
     * the change itself. Returns null when no message has the id.
     */
    fun remove(id: String, notify: Boolean): Message? {
        for (x in messages.indices.reversed()) {
            val msg = messages[x]
            if (id == msg.message_id) {
                val msg2 = messages.removeAt(x)
                if (uploadsQueue.get(x) != null) {
                    uploadsQueue.remove(x)
                }
                if (notify) notifyItemRemoved(x)
                return msg2
            }
        }
        return null
    }

    /**
     * Returns the adapter's own list object, typed as read-only.
     */
    fun getMessages(): List<Message> {
        return messages
    }

    /**
     * Fills a row by msg.type, not by view type; the holder cast in each branch relies on
     * getItemViewType having chosen the matching holder for the same type. Branches that show a
     * sender load the profile photo only for other users' messages, and every row gets the
     * long-press listener.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, pos: Int) {
        val msg = messages[pos]
        val type = msg.type
        val me = msg.uid == uid
        // Message types: 10 alert, 0 text, 3 image, 7 file, 11 quote, 14 project, 17 job
        if (type == 10) {
            // Alert rows show only the text, so no holder cast is needed.
            val textView = viewHolder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
        } else if (type == 0) {
            val holder = viewHolder as Holder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById(R.id.time)
            // msg.time is read as epoch milliseconds by java.util.Date.
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))

            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        } else if (type == 3) {
            val holder = viewHolder as ImageHolder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById<TextView>(R.id.time)
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))
            // Stored so onViewRecycled can find this position's upload task later.
            holder.id = pos

            // A message carrying a local bitmap shows it directly; otherwise the image is loaded
            // by message id.
            if (msg.bitmap != null) {
                val imageView = holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image)
                imageView.setImageBitmap(msg.bitmap)
            } else {
                val messageId = msg.message_id
                val imageView = holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image)
                K.loadImage(messageId, imageView)
            }
            // Checked on every bind because holders are reused: a row with no task must hide the
            // progress bar and clear the foreground, or state left from an earlier item would
            // show.
            val uploadTask = uploadsQueue.get(pos)
            if (uploadTask != null) {
                // The holder's onProgress then drives this row's progress bar.
                uploadTask.addOnProgressListener(holder)
                val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE

                // View.setForeground exists only from API 23, so older devices show the progress
                // bar without the translucent white overlay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val image = holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image)
                    image.foreground = ColorDrawable(Color.parseColor("#d9ffffff"))
                }
            } else {
                val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val image = holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image)
                    image.foreground = null
                }
            }
            // Only the image itself, not the whole row, opens the image.
            holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image).setOnClickListener(
                    object : IbuildClickListener(context) {
                        override fun Click(view: View) {
                            messageListener.onImageClicked(msg)
                        }
                    }
            )
            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        } else if (type == 7) {

            val holder = viewHolder as FileHolder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById(R.id.time)
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))

            // Stays "file" unless metaData has a non-null file_type; the value is passed to
            // K.loadPng together with a fallback drawable.
            var fileType = "file"
            if (msg.metaData != null) {
                if (msg.metaData!!.get("file_type") != null) {
                    fileType = msg.metaData!!.get("file_type").toString()
                }
            }

            K.loadPng(
                    fileType,
                    holder.itemView.findViewById<SelectableRoundedImageView>(R.id.image),
                    R.drawable.ic_file_black_24dp
            )

            // Map.get gives null for a missing key and toString turns it into "null", so a message
            // without file_size_kb shows "null Kb".
            if (msg.metaData != null) {
                if (holder.fileSize != null) holder.fileSize!!.text = msg.metaData!!.get("file_size_kb").toString() + " Kb"
                if (holder.fileName != null) holder.fileName!!.text = msg.metaData!!.get("file_name").toString()
            }

            // While uploading, the size text is hidden and the progress bar shown; both are reset
            // otherwise, for the same reuse reason as image rows.
            val uploadTask = uploadsQueue.get(pos)
            if (uploadTask != null) {
                uploadTask.addOnProgressListener(holder)
                val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                if (holder.fileSize != null) holder.fileSize!!.visibility = View.GONE
            } else {
                if (holder.fileSize != null) holder.fileSize!!.visibility = View.VISIBLE
                val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
            }

            // File rows react to a tap anywhere on the row.
            holder.itemView.setOnClickListener(object : IbuildClickListener(context) {
                override fun Click(view: View) {
                    messageListener.onFileClicked(msg)
                }
            })
            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        } else if (type == 11) {
            val holder = viewHolder as QuoteHolder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById(R.id.time)
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))
            // A missing quote_id becomes an empty id, and msg.uid must be non-null or the !!
            // throws. Without metaData no quote is loaded.
            if (msg.metaData != null) {
                val obj = msg.metaData!!.get("quote_id")
                val id = obj?.toString() ?: ""
                holder.loadQuote(id, msg.uid!!)
            }
            // The click reads quote_id from metaData again and passes null when it is absent.
            holder.quote.setOnClickListener(object : IbuildClickListener(this@MessageAdapter) {
                override fun Click(view: View) {
                    messageListener.onQuoteClicked(msg.metaData?.get("quote_id")?.toString())
                }
            })
            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        } else if (type == 14) {
            val holder = viewHolder as ProjectHolder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById(R.id.time)
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))
            // Project and job rows keep the parsed model on the holder; the click forwards it only
            // once one has been parsed.
            if (msg.metaData != null) {
                holder.renderProject(msg.metaData!!)
            }
            holder.project.setOnClickListener(object : IbuildClickListener(this@MessageAdapter) {
                override fun Click(view: View) {
                    if (holder.projectModel != null)
                        messageListener.onProjectClicked(holder.projectModel!!)
                }
            })
            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        } else if (type == 17) {
            // Job messages reuse ProjectHolder and the project layouts, filled through renderJob.
            val holder = viewHolder as ProjectHolder
            var textView = holder.itemView.findViewById<TextView>(R.id.message)
            textView.setText(msg.message)
            textView = holder.itemView.findViewById(R.id.username)
            textView.text = msg.username
            textView = holder.itemView.findViewById(R.id.time)
            textView.setText(Utils.prettyPrintDateTime(java.util.Date(msg.time), Utils.PrettyDateType.COZY))
            if (msg.metaData != null)
                holder.renderJob(msg.metaData!!)
            holder.project.setOnClickListener(object : IbuildClickListener(this@MessageAdapter) {
                override fun Click(view: View) {
                    if (holder.jobModel != null)
                        messageListener.onJobClicked(holder.jobModel!!)
                }
            })
            if (!me) {
                val imageView = holder.itemView.findViewById<IbuildCircularImageView>(R.id.profile_photo)
                loadProfilePic(imageView, msg)
            }
        }
        // msg and pos are captured at bind time, so a long press reports the position the row had
        // when it was bound.
        Utils.setOnLongClickListener(
                viewHolder.itemView,
                object : View.OnLongClickListener {
                    override fun onLongClick(p0: View): Boolean {
                        messageListener.onLongClick(msg, pos)
                        return true
                    }
                }
        )

    }

    /**
     * Initials worked out for the sender's uid are passed along with the avatar URL and the
     * default avatar.
     */
    private fun loadProfilePic(imageView: ImageView, msg: Message) {
        val initials = Utils.maybeSetInitials(imageView, msg, msg.uid)
        K.loadImageFromUrl(msg.avatar_url, initials, imageView, Constants.defaultAvatar())
    }

    /**
     * Only view type 5 holders (own image rows) are detached from their upload task here, using
     * the id stored at bind time.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder.itemViewType == 5) {
            val h = holder as ImageHolder
            val task = uploadsQueue.get(h.id)
            if (task != null) {
                task.removeOnProgressListener(holder)
            }
        }
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Own rows use the row_chat_me layouts and other users' rows the row_chat_them ones. View
     * types 18 and 19 (jobs) reuse the project layouts, and any other view type falls back to an
     * own text row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> Holder(
                    inflater.inflate(R.layout.row_chat_me, viewGroup, false)
            )
            2 -> Holder(
                    inflater.inflate(R.layout.row_chat_them, viewGroup, false)
            )
            5 -> ImageHolder(
                    inflater.inflate(R.layout.row_chat_me_image, viewGroup, false)
            )
            6 -> ImageHolder(
                    inflater.inflate(R.layout.row_chat_them_image, viewGroup, false)
            )
            8 -> FileHolder(
                    inflater.inflate(R.layout.row_chat_me_file, viewGroup, false)
            )
            9 -> FileHolder(
                    inflater.inflate(R.layout.row_chat_them_file, viewGroup, false)
            )
            10 -> AlertHolder(
                    inflater.inflate(R.layout.row_chat_alert, viewGroup, false)
            )
            12 -> QuoteHolder(
                    inflater.inflate(R.layout.row_chat_me_quote, viewGroup, false)
            )
            13 -> QuoteHolder(
                    inflater.inflate(R.layout.row_chat_them_quote, viewGroup, false)
            )
            15 -> ProjectHolder(
                    inflater.inflate(R.layout.row_chat_me_project, viewGroup, false)
            )
            16 -> ProjectHolder(
                    inflater.inflate(R.layout.row_chat_them_project, viewGroup, false)
            )
            18 -> ProjectHolder(
                    inflater.inflate(R.layout.row_chat_me_project, viewGroup, false)
            )
            19 -> ProjectHolder(
                    inflater.inflate(R.layout.row_chat_them_project, viewGroup, false)
            )
            else -> Holder(
                    inflater.inflate(R.layout.row_chat_me, viewGroup, false)
            )
        }
    }

    // Maps a message type to a view type, split between own messages and other users' messages
    override fun getItemViewType(pos: Int): Int {
        // Example: an image (type 3) sent by the logged-in user gives 5 and the same from someone
        // else gives 6. An alert gives 10 whoever sent it, and an unlisted type gives 1 or 2.
        val msg = messages[pos]
        if (msg.type == 10) {
            return 10
        }

        if (msg.uid == uid) {
            if (msg.type == 3)
                return 5
            return if (msg.type == 7)
                8
            else if (msg.type == 11)
                12
            else if (msg.type == 14)
                15
            else if (msg.type == 17)
                18
            else
                1
        } else {
            if (msg.type == 3)
                return 6
            return if (msg.type == 7)
                9
            else if (msg.type == 11)
                13
            else if (msg.type == 14)
                16
            else if (msg.type == 17)
                19
            else
                2
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class AlertHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Shared by project and job rows; the last parsed model stays on the holder for the click
     * handler.
     */
    inner class ProjectHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView
        val project: View
        var projectModel: Projects_Model? = null
        var jobModel: Jobs_Model? = null

        init {
            // The !! makes holder creation throw NullPointerException when the layout has no
            // R.id.project view.
            project = view.findViewById<View>(R.id.project)!!
        }

        /**
         * The metaData map is wrapped in a JSONObject and parsed with the session. The icon comes
         * from projectImage when Utils.present accepts it, otherwise from a fixed drawable.
         */
        fun renderProject(data: Map<String, Any?>) {
            projectModel = Projects_Model.fromJson(JSONObject(data), session)
            var textView = view.findViewById<TextView>(R.id.name)
            textView.text = projectModel?.projectName
            textView = view.findViewById<TextView>(R.id.location)
            textView.text = context.getString(R.string.location_bolded_args, projectModel?.projectLocation)
            textView = view.findViewById<TextView>(R.id.desc)
            textView.text = projectModel?.projectDescription
            if (Utils.present(projectModel?.projectImage)) {
                K.loadImageFromUrl(
                        projectModel?.projectImage,
                        "${projectModel?.projectId ?: null}",
                        view.findViewById<ImageView>(R.id.icon),
                        Constants.defaultAvatar()
                )
            } else {
                val imageView = view.findViewById<ImageView>(R.id.icon)
                imageView.setImageResource(R.drawable.ic_project_pro)
            }
        }

        /**
         * Fills the same fields as renderProject, but the icon is always the workers drawable.
         */
        fun renderJob(data: Map<String, Any?>) {
            jobModel = Jobs_Model.fromJson(JSONObject(data))
            var textView = view.findViewById<TextView>(R.id.name)
            textView.text = jobModel?.title
            textView = view.findViewById<TextView>(R.id.location)
            textView.text = context.getString(R.string.location_bolded_args, jobModel?.locationDescription)
            textView = view.findViewById<TextView>(R.id.desc)
            textView.text = jobModel?.description ?: null
            val imageView = view.findViewById<ImageView>(R.id.icon)
            imageView.setImageResource(R.drawable.ic_workers)
        }
    }


    /**
     * Progress listener for an image upload; onBindViewHolder registers it on the task.
     */
    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        OnProgressListener<UploadTask.TaskSnapshot> {
        /**
         * Adapter position at the last bind, used as the uploadsQueue key.
         */
        var id: Int = 0

        override fun onProgress(p0: UploadTask.TaskSnapshot) {
            val bytesTransferred = p0.bytesTransferred.toDouble()
            val totalByteCount = p0.totalByteCount.toDouble()
            // Example: 512 of 1024 bytes gives 50.0, so the bar shows 50 and is determinate. 10 of
            // 1024 gives about 0.98, below 2, so the bar turns indeterminate. 0 of 0 bytes gives
            // NaN, which is not below 2 and converts to 0.
            val progress = 100.0 * bytesTransferred / totalByteCount
            Log.e("PROGRESS", progress.toString())
            this.itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = progress < 2
            this.itemView.findViewById<ProgressBar>(R.id.progressBar).progress = progress.toInt()
        }
    }

    /**
     * Same progress handling as ImageHolder, without the log line.
     */
    inner class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        OnProgressListener<UploadTask.TaskSnapshot> {
        var id: Int = 0
        /**
         * fileName and fileSize are nullable and checked at each use, so a layout lacking them
         * still binds.
         */
        var fileName: TextView?
        var view : View
        var fileSize: TextView?
        init {
            view=itemView
            fileName = view.findViewById<TextView>(R.id.file_name)
            fileSize = view.findViewById<TextView>(R.id.file_size)
        }

        override fun onProgress(p0: UploadTask.TaskSnapshot) {
            val bytesTransferred = p0.bytesTransferred.toDouble()
            val totalByteCount = p0.totalByteCount.toDouble()
            val progress = 100.0 * bytesTransferred / totalByteCount
            this.itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = progress < 2
            this.itemView.findViewById<ProgressBar>(R.id.progressBar).progress = progress.toInt()
        }
    }

    /**
     * Quote rows; the fetched Quotation is cached in the view's tag.
     */
    inner class QuoteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView
        val quote: View = view.findViewById<View>(R.id.quote)!!
        // Where the quote in the view's tag was read from: "<sender>/<id>".
        private var quoteKey: String? = null

        /**
         * Hides the spinner and fills in the hardware, destination, date and product count.
         */
        fun renderQuote(quote: Quotation) {
            view.findViewById<ProgressBar>(R.id.quote_progress).visibility = View.GONE
            var t = view.findViewById<TextView>(R.id.hardware)
            t.text = quote.hardware
            t = view.findViewById(R.id.location)
            t.text = context.getString(R.string.to_with_args, quote.location)
            t = view.findViewById(R.id.date)
            t.text = Utils.prettyPrintDateTime(quote.date, Utils.PrettyDateType.COZY)
            t = view.findViewById(R.id.products)
            t.text = quote.products.size.toString()
        }

        fun loadQuote(
            id: String,
            sender: String
        ) {

            // The view's tag holds the last quote fetched into this view. When it is this message's
            // quote, it is rendered with no database read.
            val key = "$sender/$id"
            if (view.tag != null && key == quoteKey) {
                renderQuote(view.tag as Quotation)
            } else {
                // One-time read of quotes/<sender>/<id>; the result reaches the listener later,
                // not during this call.
                K.getDatabase()
                        .reference
                        .child("quotes")
                        .child(sender)
                        .child(id)
                        .addListenerForSingleValueEvent(
                                object : ValueEventListener {
                                    // A cancelled read puts the failure text in the location field
                                    // and stops the spinner.
                                    override fun onCancelled(p0: DatabaseError) {
                                        view.findViewById<TextView>(R.id.location).text =
                                            context.getString(R.string.failed_to_load)
                                        view.findViewById<ProgressBar>(R.id.quote_progress).visibility =
                                            View.GONE
                                    }

                                    override fun onDataChange(p0: DataSnapshot) {
                                        if (p0.value != null) {
                                            // Only stored in the tag after a successful read.
                                            // Failed or empty reads leave the tag as it was, so
                                            // the next bind tries again.
                                            val quote = p0.getValue(Quotation::class.java)!!
                                            renderQuote(quote)
                                            view.tag = quote
                                            quoteKey = key
                                        } else {
                                            // When there is no data at that path, the
                                            // not-available text is shown instead.
                                            view.findViewById<TextView>(R.id.location).text =
                                                context.getString(R.string.quotation_not_available)
                                            view.findViewById<ProgressBar>(R.id.quote_progress).visibility =
                                                View.GONE
                                        }
                                    }

                                })
            }
        }
    }




}
