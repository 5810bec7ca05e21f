/*
 * Declares the job chat screen as a BaseFragment that inflates job_chat_fragment through the base
 * class's CreateView and ViewCreated hooks. It also declares the state a chat view keeps: the user
 * and chat ids, the Firebase group and message queries, pending file, image, quote, project and
 * job attachments, and sound and request codes. The lateinit fields are not assigned in the shown
 * code, and reading one before it is assigned throws UninitializedPropertyAccessException.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.database.Query

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Adapters.MessageAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.Group
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.support_modules.push_notifications.NotificationUtils

class JobChatFragment : BaseFragment() {


    private lateinit var mUser: UserModel

    private  var notify: Boolean = false

    private lateinit var uid: String
    private lateinit var user_id: String

    private  var db: Db? = null

    private lateinit var chat_id: String
    val session: SessionManager = SessionManager.session()



    private var mediaPlayer: MediaPlayer? = null
    /**
     * Indexed by SOUND_RECEIVED (0, "received") and SOUND_SENT (1, "sent").
     */
    private val sounds = arrayOf("received", "sent")

    // intent codes
    private var PICK_IMAGE = 0
    private var SOUND_RECEIVED = 0
    private val SOUND_SENT = 1
    /**
     * PICK_FILE and SOUND_SENT are both 1, but one is a request code and the other an index into
     * sounds, so they are never compared.
     */
    private val PICK_FILE = 1
    private val PICK_QUOTE = 2
    private val GROUPDETAILS = 3
    private val PICK_PROJECT = 4
    private val PICK_JOB = 5

    // messaging variables
    private var fileToUpload: Uri? = null
    private var imageToUpload: Bitmap? = null
    private var quoteToUpload: Quotation? = null
    private var groupQuery: Query? = null
    private var messageQuery: Query? = null
    private var mGroup: Group? = null
    private var item_id: String? = null
    private var item_desc: String? = null
    private var item_type: ChatItemType? = null
    private var projectToUpload: Projects_Model? = null
    private var jobToUpload: Jobs_Model? = null
lateinit var adapter: MessageAdapter

    // variables
    private  var isGroup: Boolean = false
    private  var isAdmin: Boolean = false
    lateinit var notificationUtils: NotificationUtils
    private var key: String? = null
    private var fileName: String = ""
    private var to_username: String = ""
    private var send_as: String = ""

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.job_chat_fragment, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)


    }


    companion object {

        /**
         * Lives in the companion object, so all instances share one flag.
         */
        var active = false

        /**
         * Takes no arguments, so all chat state has to be set on the instance after it is created.
         */
        fun newInstance(): JobChatFragment {
            return JobChatFragment()
        }
    }

}
