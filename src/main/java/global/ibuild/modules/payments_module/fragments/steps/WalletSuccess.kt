/*
 * Shows a success screen once a wallet, milestone, quote, order or insurance action has finished,
 * and decides where its two buttons lead. ViewCreated reads the fragment arguments in a fixed
 * order (amount, message, action, title, success_action), and each later step may overwrite text
 * set by an earlier one. It leaves the result in successAction, which both click handlers branch
 * on at click time. For milestone cases with an item_id, checkChats asks a backend function to
 * create a chat group before opening the chat. createGroup and addGroupMembers write a group and
 * its first message straight to the Firebase database in one update.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DatabaseReference
import com.google.gson.Gson
import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.Utils.putIntentExtra
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.Group
import global.ibuild.modules.support_modules.chats.models.GroupMember
import global.ibuild.modules.support_modules.chats.models.Message
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject
import java.math.BigDecimal

/**
 * Holds no state apart from the three fields below and its arguments Bundle, so every route it can
 * take is fixed by the arguments passed at creation.
 */
class WalletSuccess: IbuildFragment() {
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View { return inflater.inflate(R.layout.fragment_wallet_success, container, false) }
    /**
     * Session singleton that supplies the user's currency, ids, name, role and the project being
     * viewed.
     */
    private val session = SessionManager.session()
    private var action:BottomSheetWallet.Action = BottomSheetWallet.Action.DEPOSIT
    /**
     * Defaults to MilestoneCreation, so if neither a wallet action nor a matching success_action
     * is passed, both buttons behave as they do after milestone creation.
     */
    private var successAction:SuccessAction = SuccessAction.MilestoneCreation
    /**
     * Set only when the arguments contain the "message" key; newInstance always writes that key,
     * sometimes with a null value, so this can stay null.
     */
    private var customMessage:String? = null

    /**
     * Sets the screen text in layers: the wallet action text first, then the raw message and title
     * overrides, then the success_action block, which may replace them again.
     */
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Uses the "amount" argument with the user's currency when that key exists, falling back
        // to zero if the value is not a BigDecimal; otherwise it uses the amount the session is
        // tracking for the current transaction.
        val currency = if (arguments?.containsKey("amount") == true){
            CurrencyQuantity(arguments?.getSerializable("amount") as? BigDecimal ?: Utils.BD_ZERO,
                    session.currentUserCurrency)
        }else session.amountBeingTransactedCurrently

        // Only checks that the key exists, so a key stored with a null value still runs this and
        // leaves customMessage null.
        if (arguments?.containsKey("message")!!){
            customMessage = arguments?.getString("message")
        }
        // The is-check is false for a null or missing action, so the default newInstance arguments
        // skip the wallet texts.
        if (arguments?.getSerializable("action") is BottomSheetWallet.Action){
            action = arguments?.getSerializable("action") as BottomSheetWallet.Action
            when(action){
                BottomSheetWallet.Action.DEPOSIT -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = getString(R.string.you_have_deposited_args_into_your_wallet, currency.prettyString())
                    requireView().findViewById<TextView>(R.id.success_message).text = getString(R.string.deposit_nsuccessful)
                    successAction = SuccessAction.DEPOSIT
                }

                BottomSheetWallet.Action.WITHDRAW -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = getString(R.string.withdraw_request_submitted_message, currency.prettyString())
                    requireView().findViewById<TextView>(R.id.success_message).text = getString(R.string.withdraw_request_submitted)
                    requireView().findViewById<TextView>(R.id.successPrompt).text = getString(R.string.notification_for_funds)
                    successAction = SuccessAction.WITHDRAW
                }

                else -> {}
            }
        }
        
        // Runs after the wallet texts, so a passed message replaces the deposit or withdraw
        // sentence built from the amount.
        arguments?.getString("message")?.let {
            requireView().findViewById<TextView>(R.id.textView18).text = it
        }

        // Same layering for the heading: a non-null title wins over the wallet heading.
        arguments?.getString("title")?.let {
            requireView().findViewById<TextView>(R.id.success_message).text = it
        }

        // Skipped entirely when success_action is absent or null, which keeps the DEPOSIT or
        // WITHDRAW value chosen above.
        if (arguments?.getSerializable("success_action") != null){
            val value = arguments?.getSerializable("success_action")
            // Accepts either the enum itself or its name as a string (newInstance stores a
            // string). For example "ProjectQuote" resolves to SuccessAction.ProjectQuote, while a
            // name with different case such as "projectquote" matches nothing and the previous
            // successAction is kept.
            successAction = (value as? SuccessAction)
                ?: SuccessAction.values().firstOrNull { it.name == value } ?: successAction
            // DEPOSIT and WITHDRAW reach the empty else branch, so their wallet texts stay in
            // place. Most other branches set textView18 to customMessage, and a null value there
            // leaves the line empty.
            when(successAction){
                SuccessAction.MilestoneCreation -> {

                    requireView().findViewById<TextView>(R.id.textView18).text = getString(R.string.milestone_have_been_created)
                    requireView().findViewById<TextView>(R.id.success_message).text = getString(R.string.milestones_created)
                    requireView().findViewById<TextView>(R.id.successPrompt).text = getString(R.string.message_customer_coordinate)
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.chat_with_customer)
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.view_milestone)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.milestone_success_icon)
                }

                // Loan review and approval differ from each other only in the heading and icon.
                // Both offer a chat with the contractor, and goHome opens the milestones screen.
                SuccessAction.MilestoneLoanReview -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    requireView().findViewById<TextView>(R.id.success_message).text = getString(R.string.milestone_sent_for_loan_review)
                    requireView().findViewById<TextView>(R.id.successPrompt).text = getString(R.string.message_customer_coordinate_on_site)
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.chat_with_contractor)
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.view_milestone)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_milestone_approved)
                }

                SuccessAction.MilestoneApproved -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    requireView().findViewById<TextView>(R.id.success_message).text = getString(R.string.milestone_approved)
                    requireView().findViewById<TextView>(R.id.successPrompt).text = getString(R.string.message_customer_coordinate_on_site)
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.chat_with_contractor)
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.view_milestone)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_milestone_approved)
                }

                // Heading, prompt and main button label come from optional arguments; if an
                // argument is missing, the layout's default or an earlier text stays in place.
                SuccessAction.OrderSupplies -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    arguments?.getString("msg_prompt")?.let {
                        requireView().findViewById<TextView>(R.id.successPrompt).text = it
                    }
                    arguments?.getString("chat_with")?.let {
                        requireView().findViewById<Button>(R.id.successButton).text = it
                    }
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.view_orders)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_request_quote)
                }

                // Hides the prompt line and does not relabel goHome; the main button only finishes
                // the activity.
                SuccessAction.QuoteSubmitted -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    arguments?.getString("chat_with")?.let {
                        requireView().findViewById<Button>(R.id.successButton).text = it
                    }
                    // GONE removes the prompt from the layout rather than just blanking it, so the
                    // views below move up.
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_request_quote)
                }

                SuccessAction.ProjectQuote -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    arguments?.getString("chat_with")?.let {
                        requireView().findViewById<Button>(R.id.successButton).text = it
                    }
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.or_go_to_homescreen)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_request_quote)
                }

                // Here goHome is relabelled from msg_prompt because, for this case, the secondary
                // button opens a chat instead of going home.
                SuccessAction.ACCEPT_QUOTATION -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    arguments?.getString("chat_with")?.let {
                        requireView().findViewById<Button>(R.id.successButton).text = it
                    }
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    // The msg_prompt text is used as the goHome label, not as the prompt, because
                    // the prompt line was just hidden.
                    arguments?.getString("msg_prompt")?.let {
                        requireView().findViewById<TextView>(R.id.goHome).text = it
                    }
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_accept_quote)
                }

                SuccessAction.BidRequestSubmitted -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.view_project)
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.or_go_to_homescreen)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_request_quote)
                }

                SuccessAction.ORDERS_REQUEST_QUOTE -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.message_supplier)
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.or_go_to_homescreen)
                    requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_request_quote)
                }

                // Both insurance outcomes share texts and routes; only the icon differs, chosen by
                // the nested when below.
                SuccessAction.RENEW_INSURANCE, SuccessAction.PURCHASE_INSURANCE -> {
                    requireView().findViewById<TextView>(R.id.textView18).text = customMessage
                    arguments?.getString("title")?.let {
                        requireView().findViewById<TextView>(R.id.success_message).text = it
                    }
                    requireView().findViewById<Button>(R.id.successButton).text = getString(R.string.view_your_policy)
                    requireView().findViewById<TextView>(R.id.successPrompt).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.goHome).text = getString(R.string.or_go_to_homescreen)
                    // successAction can only be one of the two insurance values here, so else
                    // means PURCHASE_INSURANCE.
                    when(successAction){
                        SuccessAction.RENEW_INSURANCE -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_renew_insurance_large)
                        else -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_insurance_success)
                    }
                }

                else -> {}
            }
        }
        
        // Both listeners call methods that read successAction when clicked, so they follow
        // whatever ViewCreated settled on above.
        requireView().findViewById<Button>(R.id.successButton).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                successButtonClicked()
            }
        })

        requireView().findViewById<TextView>(R.id.goHome).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                goToHomeButtonClicked()
            }
        })
    }

    /**
     * Routes the main button by successAction. Most branches finish this activity, either before
     * or after starting the next screen.
     */
    fun successButtonClicked() {
        when(successAction){
            SuccessAction.MilestoneCreation,
            SuccessAction.MilestoneLoanReview,
            SuccessAction.MilestoneApproved -> {
                // With an item_id the user goes to a group chat about that item, created by the
                // server first. Without one the user lands on the full chat list.
                if (arguments?.containsKey("item_id") == true){
                    checkChats()
                }else {
                    activity?.finish()
                    Utils.startActivity(myActivity(), Utils.Intent(myActivity(), ChatsActivity::class.java))
                }
            }

            // Reads the chat partner from chat_uid and chat_username, unlike the quote branches
            // below, which use the ExtrasTag key names.
            SuccessAction.OrderSupplies,
            -> {
                activity?.finish()
                myActivity().goTo(ChatActivity::class.java, mapOf(
                    ExtrasTag.user_id.name to this@WalletSuccess.arguments?.getString("chat_uid"),
                    ExtrasTag.username.name to this@WalletSuccess.arguments?.getString("chat_username"),
                ))
            }

            // Starts the chat before finishing; the extras are read from this fragment's
            // arguments, so they must be built before finish runs.
            SuccessAction.ProjectQuote,
            SuccessAction.ORDERS_REQUEST_QUOTE,->{
                myActivity().goTo(ChatActivity::class.java, mapOf(
                    ExtrasTag.user_id.name to this@WalletSuccess.arguments?.getString(ExtrasTag.user_id.name),
                    ExtrasTag.username.name to this@WalletSuccess.arguments?.getString(ExtrasTag.username.name),
                ))
                activity?.finish()
            }

            // Opens the project currently held in the session. The project id must be set, because
            // the !! throws when it is null.
            SuccessAction.BidRequestSubmitted,
            SuccessAction.ACCEPT_QUOTATION,->{
                Utils.Intent(activity, ProjectDetailsActivity::class.java).also {
                    // The project id comes from the session, not from the arguments, so it must
                    // match the project the user acted on.
                    Utils.putIntentExtra(it, ExtrasTag.projectId, session.projectBeingViewedID!!.`val`())
                }.also {
                    Utils.startActivity(this, it)
                }
                activity?.finish()
            }

            SuccessAction.QuoteSubmitted -> {
                activity?.finish()
            }

            // Clears the task and opens the dashboard on the insurance section with tab index 1,
            // so Back cannot return to the purchase flow.
            SuccessAction.RENEW_INSURANCE, SuccessAction.PURCHASE_INSURANCE -> {
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity::class.java)
                    .putExtra(ExtrasTag.direction.name, R.id.navigation_insurance)
                    .putExtra(ExtrasTag.tab.name, 1)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
                activity?.finish()
            }

            else -> {
                // DEPOSIT and WITHDRAW end up here and open the dashboard on the wallet section,
                // without clearing the task.
                activity?.finish()
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity::class.java)
                    .putExtra(ExtrasTag.direction.name, R.id.navigation_wallet))
            }
        }
    }

    /**
     * Routes the secondary button. Most branches rebuild the task around the dashboard so the
     * finished flow cannot be reached with Back.
     */
    fun goToHomeButtonClicked() {
        when(successAction){
            SuccessAction.DEPOSIT,
            SuccessAction.WITHDRAW,
            SuccessAction.BidRequestSubmitted -> {
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity::class.java)
                    .putExtra(ExtrasTag.direction.name, R.id.navigation_home)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    ))
                activity?.finish()
            }

            // Opens the dashboard with no direction extra, so the dashboard picks its own default
            // screen.
            SuccessAction.ProjectQuote,
            SuccessAction.PURCHASE_INSURANCE,
            SuccessAction.RENEW_INSURANCE,
            SuccessAction.ORDERS_REQUEST_QUOTE,-> {
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity::class.java)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    ))
                activity?.finish()
            }

            // MilestoneCreation is not in this branch even though its label reads "view
            // milestone"; it falls to the else branch and only finishes.
            SuccessAction.MilestoneApproved,
            SuccessAction.MilestoneLoanReview -> {
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), DashboardActivity::class.java)
                    .putExtra(ExtrasTag.direction.name, R.id.openMilestones)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                )
                activity?.finish()
            }

            // For an accepted quotation this button opens the chat with the user named in the
            // arguments, while the main button opens the project.
            SuccessAction.ACCEPT_QUOTATION -> {
                myActivity().goTo(ChatActivity::class.java, mapOf(
                    ExtrasTag.user_id.name to this@WalletSuccess.arguments?.getString(ExtrasTag.user_id.name),
                    ExtrasTag.username.name to this@WalletSuccess.arguments?.getString(ExtrasTag.username.name),
                ))
                activity?.finish()
            }

            else -> {
                // MilestoneCreation, OrderSupplies and QuoteSubmitted just close the activity and
                // return to the previous screen.
                activity?.finish()
            }
        }

    }

    /**
     * Asks a backend function to create a group chat keyed by item_id, then opens it. If the
     * response has an error flag or no data field, the user stays on this screen with the progress
     * dialog hidden.
     */
    private fun checkChats() {
        val item_id = arguments?.getString("item_id")
        val item_desc = arguments?.getString("item_desc")
        // the item type may be passed either as a plain string or as a ChatItemType
        val item_type = arguments?.getString("item_type") ?: (arguments?.getSerializable("item_type") as? ChatItemType)?.type
        // item_id is also the group id and the chat_id passed on, so one item maps to one group.
        if (null != item_id){
            // With no item_desc the group is named "New Group" and its description stays null; the
            // metadata keeps all three item fields, nulls included.
            val group = Group(
                id = item_id,
                name = item_desc ?: "New Group",
                description = item_desc,
                metadata = mapOf(
                        "item_id" to item_id,
                        "item_desc" to item_desc,
                        "item_type" to item_type,
                )
            )
            // The current user is one member. The receiver below takes the same logged-in user
            // type as its role, localised for this activity.
            val group_member = GroupMember(
                    user_id = session.userId.toString(),
                    name = session.fullname,
                    role = session.userTypeCurrentlyLoggedIn?.localise(activity)
            )
            // The receiver comes from chat_uid and chat_username; a missing username becomes an
            // empty string, but a missing uid stays null.
            val receiver_group_member = GroupMember(
                    user_id = arguments?.getString("chat_uid"),
                    name = arguments?.getString("chat_username") ?: "",
                    role = session.userTypeCurrentlyLoggedIn?.localise(activity)
            )
            // Keys each member by user_id, or by business_id when user_id is null. With ids "42"
            // and "77" the map is {"42": me, "77": them}; if both ids are equal, toMap keeps only
            // the receiver.
            group.members = listOf(group_member, receiver_group_member).map { (it.user_id ?: it.business_id) to it }.toMap()
            // Only the receiver is made admin. This needs chat_uid to be present, because the !!
            // throws otherwise.
            group.admins = mutableMapOf(receiver_group_member.user_id!! to receiver_group_member.name)
            // Gson serialises the Group's fields into the request body; the JSONObject built from
            // it is what gets posted.
            val json = Gson().toJson(group)
            // Requires an attached activity because of the !!. The progress callbacks show and
            // hide this fragment's dialog around the request.
            ApiUtils.Builder(activity!!)
                    .url(session.functionsUrl("https://functions.example/createGroup?item_id=${item_id}"))
                    .post(JSONObject(json))
                    .showProgress {
                        showProgress(
                                getString(R.string.please_wait)
                        )
                    }
                    .hideProgress {
                        hideProgress()
                    }
                    .build { response, success ->
                        if (!response.optBoolean("error", false) && response.has("data")){
                            // The chat opens in group mode with the item fields, so ChatActivity
                            // can load the group the server just created.
                            activity?.goTo(ChatActivity::class.java, mapOf(
                                    "chat_id" to item_id,
                                    "item_id" to item_id,
                                    "item_desc" to item_desc,
                                    "item_type" to item_type,
                                    "group" to true
                            ))
                            activity?.finish()
                        }
                    }
        }
    }

    /**
     * Creates the group directly in the database instead of through the backend. It builds the
     * group and an opening message, then hands both to addGroupMembers for the write.
     */
    private fun createGroup(chat_id:String, item_desc:String?, item_id:String?, item_type: String?) {
        val group_id = session.userId.toString()
        // push() generates a new unique child key under messages/chat_id on the client; nothing is
        // written until the update in addGroupMembers.
        val firstPost: DatabaseReference =
                K.getDatabase().reference.child("messages").child(chat_id).push()
        val group = Group(
                id = chat_id,
                name = item_desc ?: "New Group",
                description = item_desc,
                metadata = mapOf(
                        "item_id" to item_id,
                        "item_desc" to item_desc,
                        "item_type" to item_type,
                )
        )
        // The generated key becomes the message id, and the current user's id fills the sender
        // slots. The text is the localised "beginning of conversation" line, stamped with the
        // current time and the group name.
        val message = Message(
                firstPost.key!!,
                group_id,
                chat_id,
                session.fullname,
                getString(R.string.this_is_the_beginning_of_convo),
                chat_id,
                10,
                System.currentTimeMillis(),
                group.name
        )
        // Makes sure the metadata map exists before the item fields are set, because the set calls
        // below go through a nullable receiver and would otherwise do nothing.
        message.metaData = message.metaData ?: mutableMapOf()
        message.metaData?.set("item_id", item_id)
        message.metaData?.set("item_type", item_type)
        message.metaData?.set("item_desc", item_desc)

        // The message's chat_id is the same chat_id used as the group id, which addGroupMembers
        // relies on to build both database paths.
        addGroupMembers(message, group, item_desc, item_id, item_type)

    }

    /**
     * Adds the two members, then writes the group and the first message together so that neither
     * exists without the other.
     */
    private fun addGroupMembers(msg: Message, group: Group, item_desc: String?, item_id: String?, item_type: String?) {
        val group_member = GroupMember(
                user_id = session.userId.toString(),
                name = session.fullname,
                role = session.userTypeCurrentlyLoggedIn?.localise(activity)
        )
        val receiver_group_member = GroupMember(
                user_id = arguments?.getString("chat_uid"),
                name = arguments?.getString("chat_username") ?: "",
                role = session.userTypeCurrentlyLoggedIn?.localise(activity)
        )
        // Same member keying and admin rules as in checkChats: the receiver's user_id must be
        // non-null or the !! throws.
        group.members = listOf(group_member, receiver_group_member).map { (it.user_id ?: it.business_id) to it }.toMap()
        group.admins = mutableMapOf(receiver_group_member.user_id!! to receiver_group_member.name)

        // Paths are relative to the database root: the group goes under groups/chatId and the
        // message under messages/chatId/messageId.
        val childUpdates = mutableMapOf<String, Any?>()
        childUpdates["groups/${msg.chat_id}"] = group.toMap()
        childUpdates["messages/${msg.chat_id}/${msg.message_id}"] = msg

        showProgress(getString(R.string.adding_members))
        // updateChildren applies all paths in one atomic write; each listener hides the progress
        // dialog it opened above.
        K.getDatabase().reference.updateChildren(childUpdates)
                .addOnSuccessListener {
                    hideProgress()
                    activity?.goTo(ChatActivity::class.java, mapOf(
                            "chat_id" to msg.chat_id,
                            "item_id" to item_id,
                            "item_desc" to item_desc,
                            "item_type" to item_type,
                            "group" to true
                    ))
                    activity?.finish()
                }.addOnFailureListener {
                    hideProgress()
                    Utils.toast(activity!!, getString(R.string.failed_try_again))
                    activity?.finish()
                }
                .addOnCanceledListener {
                    // Cancellation only hides the dialog and leaves the user on this screen.
                    hideProgress()
                }
    }

    /**
     * Thirteen outcomes. ViewCreated matches string arguments against these names exactly, so
     * renaming a constant breaks any caller that passes the old name.
     */
    enum class SuccessAction {
        DEPOSIT, WITHDRAW, MilestoneCreation, MilestoneLoanReview, MilestoneApproved, OrderSupplies, QuoteSubmitted, ProjectQuote, BidRequestSubmitted, ORDERS_REQUEST_QUOTE, ACCEPT_QUOTATION, PURCHASE_INSURANCE, RENEW_INSURANCE
    }

    companion object {
        /**
         * Every parameter is optional. All four keys are always written, with null values where
         * nothing is given.
         */
        fun newInstance(action: BottomSheetWallet.Action?= null, customTitle:String? = null,
                        customMessage:String? = null, success_action:String? = null): WalletSuccess {
            val fragment = WalletSuccess()
            val args = Bundle()
            // A null action fails the is-check in ViewCreated, so no wallet text is shown.
            args.putSerializable("action", action)
            // Stored as a String, so ViewCreated resolves it by enum name rather than by cast.
            args.putSerializable("success_action", success_action)
            // Written with putSerializable but read with getString; a String value is returned by
            // getString either way. Keys such as amount, item_id or chat_uid are not written here,
            // so routes that read them get null unless the caller adds them to the arguments.
            args.putSerializable("message", customMessage)
            args.putSerializable("title", customTitle)
            fragment.arguments=args
            return fragment
        }
    }
}
