/*
 * Shows a full-screen dialog where the user types a phone number, searches users and businesses by
 * that number and picks one result. display creates the dialog and stores the listener, and
 * onViewCreated wires up the search field, the grid adapter and the buttons. Each query that
 * qualifies goes to search, which sends one combined list request for both endpoints. processUser
 * and processBusinesses split the response and append GridSelection items to the shared adapter.
 * Picking an item sets selectedItem and enables confirm, which hands the item to the listener and
 * closes the dialog.
 */
package global.ibuild.modules.main_files.forms.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.net.URLEncoder

import org.json.JSONObject

class WalletPickerDialog : DialogFragment() {

    private val TAG = javaClass.simpleName

    private val session = SessionManager.session()

    private lateinit var selectionAdapter: GridSelectionAdapter

    /**
     * Holds the last non-null item the adapter reported. search never resets it, so after a new
     * search confirm stays enabled and still returns the earlier choice until another item is
     * picked.
     */
    private var selectedItem: GridSelection? = null

    /**
     * Assigned in onViewCreated. formatPhoneNumber reads it, so any search before the view exists
     * would fail on the uninitialized lateinit.
     */
    private lateinit var userPhonePrefix: String

    /**
     * Only display assigns this, so an instance created any other way does nothing on confirm
     * except dismiss.
     */
    private var listener: WalletListener? = null

    companion object {
        /**
         * Sets the listener before show so that it is in place by the time any button can be
         * clicked.
         */
        fun display(fragmentManager: FragmentManager, listener: WalletListener) {
            WalletPickerDialog().also {
                it.listener = listener
                it.show(fragmentManager, "wallet_picker")
            }
        }
    }

    /**
     * Runs on every start and stretches the dialog window to fill the screen with the slide
     * animation. The dialog and window are null-checked because both are nullable here.
     */
    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            window?.setWindowAnimations(R.style.AppTheme_Slide)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is built, for the full-screen theme to take
        // effect.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wallet_picker_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dial code is read once per view. The search hint, shown with it, and every formatted
        // query use this same prefix.
        userPhonePrefix = session.userCountry.dialCode()

        requireView().findViewById<TextInput>(R.id.searchField).setHint(getString(R.string.search_by_phone, userPhonePrefix))

        // Null selections are ignored, so a callback with no item never clears the current choice
        // or disables confirm.
        selectionAdapter = GridSelectionAdapter(requireActivity(), itemLayout = GridSelectionAdapter.ItemLayout.RoundedIcon) {
            if (it != null) {
                selectedItem = it
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            }
        }

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).also {
            it.setHasFixedSize(true)
            it.adapter = selectionAdapter
        }

        // Every change of the field triggers a search once it holds at least four characters, so
        // typing a longer number sends one request per keystroke.
        requireView().findViewById<TextInput>(R.id.searchField).setOnData {
            if (!it.isNullOrEmpty() && it.length >= 4)
                search(it)
        }

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel)) {
            dismiss()
        }

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.confirm)) {
            // Guards against confirming before anything was picked, since confirm starts disabled
            // only by layout.
            if (selectedItem == null)
                Utils.toast(requireActivity(), getString(R.string.please_select_one_option))
            else {
                listener?.onWalletPicked(selectedItem!!)
                dismiss()
            }
        }
    }

    private fun search(query: String) {
        // Clears the old results first, because both processors only append.
        selectionAdapter.clear()

        activity?.let { showViews(it, requireView().findViewById<LoadingView>(R.id.loader)) }

        // Each endpoint gets its own formatting. For example, with prefix 254 and query 712345,
        // users get %2B254712345 and businesses get 254712345.
        val usersUrl = "${AppConfig.USERS_LISTS()}?phone_no=${formatPhoneNumber(query, Type.USER)}"
        val businessesUrl = "${AppConfig.BUSINESSES_URL()}?phone_no=${formatPhoneNumber(query, Type.BUSINESS)}"

        val specs = Utils.makeSimpleListQueryBody(
            session,
            usersUrl,
            businessesUrl
        )

        // Both URLs go out as one request. The response listener is the only place the loader is
        // hidden.
        val request = Utils.makeSimpleListQuery(
            session,
            this,
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    Utils.LogI(TAG, "Response: ", jObj)

                    activity?.let { hideViews(it, requireView().findViewById<LoadingView>(R.id.loader)) }

                    try {
                        // The first entry goes to processUser and the second to processBusinesses.
                        // This is the order in which the users and businesses URLs were passed to
                        // makeSimpleListQueryBody. A missing data array silently adds nothing.
                        jObj.optJSONArray("data")?.run{
                            processUser(getJSONObject(0))

                            processBusinesses(getJSONObject(1))
                        }
                    }
                    catch (e: Exception) {
                        // Any parse failure, such as a data array with fewer than two entries,
                        // ends up here. It is reported unless Utils.unattached(e) is true, and the
                        // loader is hidden again either way.
                        if(!Utils.unattached(e))
                            ExceptionHandler.handleAndContinue(e, this, this, specs, jObj)

                        activity?.let { hideViews(it, requireView().findViewById<LoadingView>(R.id.loader)) }
                    }
                }
            },
            specs
        )

        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Requests queued from earlier keystrokes are not cancelled, so their results are added to
        // the adapter whenever they arrive.
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun processUser(json: JSONObject) = requireActivity().run {
        // The activity is the receiver, so it is what the response check gets. If the check fails,
        // nothing is added.
        AppConfig.isResponseGoodToProceed_Without_Message(json, this).let {
            if(it) {
                Utils.getJSONArray(json, "data")?.run {
                    if (length() > 0) {
                        for(i in 0 until length()){
                            Utils.getJSONObject(this, i).run {
                                val avatar = Utils.getString(this, "avatar_url")

                                // Missing names come out as whatever Utils.getString returns,
                                // joined by a single space.
                                val name = "${Utils.getString(this, "first_name")} ${Utils.getString(this, "last_name")}"

                                val obscuredPhone = obscurePhoneNumber(Utils.getString(this, "phone_no"))

                                // User rows are keyed by uuid and business rows by id, each
                                // wrapped in its own ID type, and value tags the row type.
                                val userId = ID.User.wrap(Utils.getLong(this, "uuid"))

                                val selectable = GridSelection(iconUrl = avatar, title = name, value = Type.USER, id = userId, subtitle = obscuredPhone)

                                selectionAdapter.addItem(selectable)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun processBusinesses(json: JSONObject) = requireActivity().run {
        AppConfig.isResponseGoodToProceed_Without_Message(json, this).let {
            if(it) {
                Utils.getJSONArray(json, "data")?.run {
                    if (length() > 0) {
                        for(i in 0 until length()){
                            Utils.getJSONObject(this, i).run {
                                val logo = Utils.getString(this, "featured_image_url")

                                val name = Utils.getString(this, "name")

                                val obscuredPhone = obscurePhoneNumber(Utils.getString(this, "phone_no"))

                                val businessId = ID.Business.wrap(Utils.getLong(this, "id"))

                                // Business rows follow the user rows, so the grid always lists
                                // users first.
                                selectionAdapter.addItem(GridSelection(iconUrl = logo, title = name, value = Type.BUSINESS, id = businessId, subtitle = obscuredPhone))
                            }
                        }
                    }
                }
            }
        }
    }

    // Users are looked up with a URL-encoded leading plus, businesses without any plus
    private fun formatPhoneNumber(phoneNumber: String, type: Type): String {
        // This evaluates to %2B, which keeps a literal plus from being read as a space in the
        // query string.
        val urlEncodedPlus = "${URLEncoder.encode("+", "UTF-8")}"

        // Makes sure the prefix is present. For example, with prefix 254, the query 712345 becomes
        // 254712345, while 254712345 and +254712345 are left as they are.
        val trueNumber = when {
            phoneNumber.startsWith("+$userPhonePrefix") -> phoneNumber
            !phoneNumber.startsWith(userPhonePrefix) -> "$userPhonePrefix$phoneNumber"
            else -> phoneNumber
        }

        return when (type) {
            Type.USER -> {
                val formattedPhone = if(trueNumber.startsWith("+")) trueNumber.substring(1, phoneNumber.length) else trueNumber
                "$urlEncodedPlus$formattedPhone"
            }
            Type.BUSINESS -> {
                if(trueNumber.startsWith("+")) trueNumber.substring(1, trueNumber.length) else trueNumber
            }
        }
    }

    /**
     * Null or empty input gives null, so that row shows no subtitle. Otherwise three digits before
     * the last one are removed and three asterisks are appended, so 254712345678 becomes
     * 254712348***.
     */
    private fun obscurePhoneNumber(phone: String?): String? = when {
        phone.isNullOrEmpty() -> null
        else -> "${ phone?.removeRange(phone.length - 4, phone.length - 1) }***"
    }

    /**
     * The dialog calls this interface once per confirmed pick, just before it dismisses itself.
     */
    interface WalletListener {
        fun onWalletPicked(wallet: GridSelection)
    }

    /**
     * These values route phone formatting and tag each GridSelection with the kind of account it
     * came from.
     */
    enum class Type {
        USER,
        BUSINESS
    }
}
