/*
 * Shows one selection step of the sign-up flow, chosen by the SelectionType stored under the
 * "type" argument: a two-column grid of user roles built locally, or a list of services or skills
 * fetched from the server. Picking a role drives next() through a chain of Volley calls. First the
 * role definitions load (getUserRoles), then the account is created with a random password
 * (registerUser), then the same credentials log in (retrieveExtras) to fill the session with
 * token, role and business id. Selected services and skills are posted to the user's or the
 * business's skills endpoint by saveSkills. Every branch checks session.isRegisteringAnotherUser
 * to decide whether values go into the logged-in user's session fields or into the UserX fields.
 * The host activity, cast to LoginProcessFlow, is told when to go back, move on or change its page
 * list.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.floatingactionbutton.FloatingActionButton
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.SpokenLanguage
import global.ibuild.modules.fundimjanja.Activities.LoginProcessActivity
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.Utils.LoginUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.Roles_Model
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject
import java.util.UUID

/**
 * The three flags rolesLoaded, registegred and extrasLoaded record how far the role path has got,
 * and next() reads them to pick the next network call; they are set only inside the response
 * handling below and never reset in this class.
 */
class SelectionFragment : BaseFragment() {
    internal val TAG = "SELECTION_FRAGMENT"
    val session: SessionManager = SessionManager.session()
    private var adapter: GridSelectionAdapter? = null
    private var selectionType: SelectionType? = null
    private var flowProcess: LoginProcessFlow? = null
    /**
     * Backing list for the adapter: ViewCreated clears or replaces it, loadItems appends server
     * rows, and populateList adds placeholder cells to it in place.
     */
    private var listItems: MutableList<GridSelection> = ArrayList<GridSelection>()
    private var rolesLoaded = false
    /**
     * Each known role id starts with no model; processUserRoles fills the value when the server
     * returns a role with that id and ignores roles whose id is not a key.
     */
    private val acceptedRoles = mutableMapOf<ID.Role, Roles_Model?> ( Pair(AppConfig.contractor.id, null),
                               Pair(AppConfig.supplier.id, null),
                               Pair(AppConfig.worker.id, null),
                               Pair(AppConfig.customer.id, null),
                               Pair(AppConfig.architect.id, null),
                               Pair(AppConfig.engineer.id, null))
    /**
     * Becomes true once retrieveExtras has logged in and stored the user data; on the skills step
     * next() saves only after this, otherwise it repeats the login.
     */
    private var extrasLoaded = false
    /**
     * Set after a successful signup so that a later tap on next logs in with the stored password
     * instead of creating the account a second time.
     */
    private var registegred = false


    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_selection, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Null when the host does not implement LoginProcessFlow; every call on it below is
        // null-safe, so navigation then does nothing.
        flowProcess = activity as? LoginProcessFlow
        // A missing or mistyped argument leaves this null, which falls to the else branch: the
        // list stays empty and nothing is loaded.
        selectionType = arguments?.getSerializable("type") as? SelectionType
        listItems.clear()

        when (selectionType) {
            SelectionType.USER_TYPE -> {
                requireView().findViewById<Button>(R.id.btn_back).visibility = View.VISIBLE
                // Professionals get only architect and engineer, everyone else four roles; each
                // item carries its UserRoleModel as the value that next() reads back. Both lists
                // have an even count, so the two-column grid needs no padding.
                listItems = if (session.isProfessional)
                    mutableListOf(
                            GridSelection(null, AppConfig.architect.localise(myActivity()), R.drawable.ic_architect, false, AppConfig.architect),
                            GridSelection(null, AppConfig.engineer.localise(myActivity()), R.drawable.ic_engineer, false, AppConfig.engineer)
                    )
                else
                    mutableListOf(
                            GridSelection(null, getString(R.string.customer), R.drawable.icon_customer, false, AppConfig.customer),
                            GridSelection(null, getString(R.string.contractor), R.drawable.icon_contractors, false, AppConfig.contractor),
                            GridSelection(null, getString(R.string.worker),  R.drawable.icon_workers, false, AppConfig.worker),
                            GridSelection(null, getString(R.string.supplier), R.drawable.icon_supplies, false, AppConfig.supplier)
                    )

                //then populate the list
                getUserRoles(false)
                // Role loading runs in the background while the grid shows at once, because the
                // role items are local; rolesLoaded later tells next() whether that loading
                // finished.
                populateList()
                // The prompt wording changes when another user is being registered.
                requireView().findViewById<iBUILDTextView>(R.id.prompt).setText(getString(if(session.isRegisteringAnotherUser) R.string.user_choice_ibuild_use else R.string.what_best_describes_you))
            }

            SelectionType.SERVICES -> {
                // Logs in without proceeding so the session already holds the token and ids that
                // saveSkills needs; the list itself comes from loadItems, and the two requests run
                // independently.
                retrieveExtras(false)
                loadItems() //from server
                requireView().findViewById<iBUILDTextView>(R.id.prompt).setText(getString(if(session.isRegisteringAnotherUser) R.string.services_user_provides else R.string.select_the_services_you_provide))
            }

            SelectionType.SKILLS -> {
                retrieveExtras(false)
                loadItems() //from server
                requireView().findViewById<iBUILDTextView>(R.id.prompt).setText(getString(if(session.isRegisteringAnotherUser) R.string.users_skills else R.string.select_your_skills))

            }

            else -> Unit
        }

        // Back is only shown on the role step, but the listener is attached for every type.
        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.btn_back), View.OnClickListener { flowProcess?.goBack() })

        Utils.setOnClickListener(requireView().findViewById<FloatingActionButton>(R.id.btn_next), View.OnClickListener {
            // A tap with nothing selected only shows a toast, so next() can assume at least one
            // selected entry.
            if (adapter != null && adapter!!.selection != null && adapter!!.selection!!.isNotEmpty())
                next()
            else
                Utils.toast(activity, getString(R.string.select_items_to_add))
        })
    }

    /**
     * Acts on the current selection according to selectionType; on the role step each tap advances
     * the registration chain by one stage, chosen from the flags already set.
     */
    private fun next() {
        when (selectionType) {
            SelectionType.USER_TYPE -> {
                val selection = adapter?.selection
                // Only the first selected entry is read, so the role step acts as a single choice
                // even if the adapter returns more.
                val one = selection?.get(0)
                val type : UserRoleModel? = one?.value as? UserRoleModel
                // Maps the chosen role to the flow's page list; architect and engineer share
                // ARCHITECT_PROCESS, and a role matching none gives an empty list.
                val process = when {
                    type == AppConfig.customer -> LoginProcessActivity.CUSTOMER_PROCESS
                    type == AppConfig.worker -> LoginProcessActivity.WORKER_PROCESS
                    type == AppConfig.contractor -> LoginProcessActivity.CONTRACTOR_PROCESS
                    type == AppConfig.supplier -> LoginProcessActivity.SUPPLIER_PROCESS
                    type == AppConfig.architect ||   type == AppConfig.engineer-> LoginProcessActivity.ARCHITECT_PROCESS
                    else -> mutableListOf()
                }

                // For another user the role id is looked up with Roles_Model.find on the item's
                // displayed title, or on an empty string when the item has no title.
                if(session.isRegisteringAnotherUser){
                    session.userTypeUserX = type
                    val title = one?.title ?: ""
                    session.userTypeUserXID  = Roles_Model.find(title).id
                }else{
                    session.setUserTypeCurrentlyLoggedIn(type)

                }

                //workers are not available where the country is a monopoly funder
                if (session.getUserCountry().isMonopolyFunder && type == AppConfig.worker) {
                    flowProcess?.workerNotAvailable()
                    return
                }

                // Order after updating the flow: roles not loaded means fetch them and stop;
                // loaded but not registered means sign up; registered means log in and proceed.
                // For example, a first tap after roles arrived calls registerUser, whose success
                // itself calls retrieveExtras(true).
                flowProcess?.updateProcess(process)
                if (rolesLoaded) {
                    if (registegred)
                        retrieveExtras(true)
                    else
                        registerUser()
                } else
                    getUserRoles(true)
            }

            // Skills are saved only once the login data exists; otherwise this tap reloads it
            // without proceeding, and the user has to tap again.
            SelectionType.SKILLS -> if (extrasLoaded){
              saveSkills()
            } else
                retrieveExtras(false)

            // Services go straight to saveSkills, which stops with a log entry if the id it needs
            // is still missing.
            SelectionType.SERVICES -> saveSkills()

            else -> {
                // Reached only when selectionType is null, since the enum values are all handled
                // above; the selected values are passed to the next page as an int array under
                // "selection".
                val bundle = Bundle()
                adapter?.selection?.let {
                    val selection = it.map { it.value as Int }.toTypedArray()
                    bundle.putIntArray("selection", selection.toIntArray())
                }

                flowProcess?.proceedToNextPage(bundle)
            }
        }
    }

    /**
     * Builds the adapter and layout for listItems. It runs once for the local role list and after
     * every server load, and returns early when alive is false, so a late network reply leaves the
     * view untouched.
     */
    private fun populateList() {
        if (!alive){
            return
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        // Services and skills use 4 for the placeholder arithmetic below even though they are laid
        // out as a linear list.
        val numColumns = if (selectionType == SelectionType.USER_TYPE) 2 else 4

            // Pads with placeholder cells (last flag true) up to a multiple of numColumns: 10
            // services with 4 columns leave remainder 2, so 2 placeholders are added, giving 12
            // entries.
            val remainder = listItems.size % numColumns
            if (remainder != 0) {
                //we need to add to position items so that the rest of the grid functions well
                for (i in 0 until numColumns - remainder) {
                    listItems.add(GridSelection(null, null, null, true))
                }
            }
            // The third argument is true only on the role step, so inside the first branch it is
            // always false; services and skills also get the Flat item layout.
            adapter = when (selectionType) {
                SelectionType.SERVICES, SelectionType.SKILLS -> GridSelectionAdapter(activity!!, listItems, (selectionType == SelectionType.USER_TYPE), GridSelectionAdapter.ItemLayout.Flat)
                else -> GridSelectionAdapter(activity!!, listItems, (selectionType == SelectionType.USER_TYPE))
            }

            // Services and skills use a vertical list on a transparent background; the role step
            // uses a grid with 2 dp of padding around the recycler.
            val layoutManager = when (selectionType) {
                SelectionType.SKILLS, SelectionType.SERVICES -> {
                    requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.setBackgroundResource(android.R.color.transparent)
                    LinearLayoutManager(activity)
                }

                else -> {
                    val padding = K.dpToPx(2, activity)
                    requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.setPadding(padding, padding, padding, padding)
                    GridLayoutManager(activity, numColumns)
                }
            }
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.layoutManager = layoutManager
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.setHasFixedSize(false)
            requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.setAdapter(adapter)
            // The adapter is rebuilt on each call, so a fresh adapter is attached and notified
            // every time items are appended.
            adapter?.notifyDataSetChanged()

    }

    /**
     * Fetches the service or skill catalogue, turns each row into an item carrying its featured
     * image link, name and id, appends them to listItems, then redraws through populateList.
     */
    private fun loadItems() {
        val URL = if (selectionType == SelectionType.SERVICES) AppConfig.SERVICES_LISTS() else AppConfig.SKILLS()
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, URL, JSONObject(), Response.Listener<JSONObject> { response ->
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, activity)) {

                //parse and obtain the information
                val data = response.getJSONArray("data")
                // Rows are collected first and appended only after the loop, so if any row throws
                // while parsing, none of them reach listItems.
                val toAdd = ArrayList<GridSelection>()

                for (i in 0 until data.length()) {
                    val service = data.getJSONObject(i)
                    // The id is read as a Long and becomes the item's value, which saveSkills
                    // later sends back to the server.
                    val item = GridSelection(Utils.getString(service, "featured_image_link"),
                                             Utils.getString(service, "name"),
                                                             null,
                                             false,
                                             Utils.getLong(service, "id"))
                    toAdd.add(item)
                }

                for (i in toAdd) {
                    listItems.add(i)
                }
                populateList()
            }
        }, Response.ErrorListener { error -> Utils.toastException(activity, error) }) {
            override fun getHeaders() = AppConfig.getHeadersForJson_LESS()
        }

        // The requests in this class use an initial timeout of 0 with Volley's default retry count
        // and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "services")
    }

    /**
     * Creates the account from session and argument data. On success it stores the new id and
     * password in the session, sets registegred, and logs in through retrieveExtras(true).
     */
    private fun registerUser() {
        val args = arguments
        val phoneNo = if(session.isRegisteringAnotherUser) session.usernameUserX else  session.username

        // For the logged-in user, first name and surname come from this fragment's arguments,
        // under "firstName" and "surname".
        val firstName = if(session.isRegisteringAnotherUser) session.firstNameUserX else args?.getString("firstName")

val lastName = if(session.isRegisteringAnotherUser) session.surnameUserX else args?.getString("surname")

        val email =  if(session.isRegisteringAnotherUser) session.emailUserX else session.email

        // The role id comes from the UserX id set in next() or from the logged-in user's type.
        val role =  if(session.isRegisteringAnotherUser) session.userTypeUserXID else session.userTypeCurrentlyLoggedIn.id
        val role_id = role.`val`()

        // Falls back to the default country when the session has none.
        val country_obj = if(session.getUserCountry() == null) session.defaultUserCountry() else session.getUserCountry()
        val country_id = country_obj.ibuildCountryId()
        // The password is a random UUID and is never shown. It is saved to the session after
        // signup, so the follow-up login in retrieveExtras can send it.
        val password = UUID.randomUUID().toString()

        val body = mutableMapOf( Pair("phone_no", phoneNo),
                                Pair("password", password),
                Pair("first_name", firstName),
                Pair("last_name", lastName),
                Pair("email_address", email),
                Pair("role_id", role_id),
                Pair("timezone_id", Utils.getDefaultTimeZone().id),
                Pair("country_id", country_id))

        // The password key is filtered out before the body is logged.
        Log.e(TAG, "BODY: ${body.filterKeys { it != "password" }}")

        showProgress()

        val URL = AppConfig.SIGNUP_URL()
        val request = object :IbuildJsonObjectRequest(Request.Method.POST, URL, JSONObject(body), Response.Listener { response ->
            hideProgress()
            Log.e(TAG, "Signup Response: $response")
            try {
                // A null reason means success; any returned text is shown as a toast instead.
                val errorReason = AppConfig.responseNotGoodToProceedReason(response, activity)

                if (errorReason == null) { //then it worked

                    Log.e(TAG, "======>>>>SIGNUP SUCCESSFUL")
                    // Without a user id in "data" the signup counts as failed, shows the
                    // unknown-error toast, and registegred stays false.
                    val id = Utils.getUserID(response, "data")
                    if (id != null) {
                        session.setRegistering(true)
                        if(session.isRegisteringAnotherUser)
                            session.userIdUserX = id
                        else
                            session.setUserId(id)
                        registegred = true

                        //we need to add to firebase with hasEmailProvider: false
                        val user = user
                        if (user != null) {
                            database.child("users").child(user.uid).child(schema()).child("hasEmailProvider").setValue(false)
                        }
                        // Must come before retrieveExtras, which reads session.password for the
                        // login body.
                        session.setPassword(password)
                        retrieveExtras(true)
                    } else
                        Utils.toast(context, getString(R.string.error_messageunknown))

                } else
                    Utils.toast(activity, errorReason)
            } catch (e: Exception) {
                // Parsing or session errors are reported with the request body and response, and
                // their text is shown as a toast.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SelectionFragment, context, body, URL, response)
                Utils.toast(activity, e.toString())
            }

        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.LogD(TAG, "Error: " + error.message)
            Utils.toast(activity, AppConfig.getVolleyErrorMessageToDisplay(error))
            // After a signup error the roles are requested again with fromFailure true. If they
            // are cached this only re-parses them; otherwise the retry toast appears when they
            // arrive.
            getUserRoles(true)
        }) {
            override fun getHeaders() = AppConfig.getHeadersForJson_LESS()
        }

        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "register")
    }

    /**
     * Posts the selected values keyed by their index in the selection, e.g. a selection with ids 7
     * and 12 gives {"0":"7","1":"12"}. Null entries are skipped, so their index keys are simply
     * absent.
     */
    private fun saveSkills() {
        val jsonBody = JSONObject()

        val selection =  adapter?.selection?.size ?: 0
        val selectedPositions = ArrayList<Int>()

        for (i in 0 until selection) {
            if (adapter?.selection?.get(i) != null) //skip null entries
                selectedPositions.add(i)
        }

        for (position in  selectedPositions) {
            val user_service = adapter!!.selection[position]
            jsonBody.put(position.toString(), user_service.value.toString())
        }

        Log.e("UPDATING SKILLS:", "Body: $jsonBody")
        var userID: Any?

        val URL = if (session.isRegisteringAnotherUser){
            if(session.userTypeUserX === AppConfig.contractor){
                showProgress(getString(R.string.submitting_categories___))
                userID = session.businessXCurrentlyLoggedIn_ID
                AppConfig.BUSINESSES_URL() + "/" + session.businessXCurrentlyLoggedIn_ID?.`val`() + "/skills"

            } else {
                showProgress(getString(R.string.submitting_skills___))
                userID = session.userIdUserX
                AppConfig.USERS_LISTS() + "/" + session.userIdUserX?.`val`() + "/skills"
            }
        }else {
            if(session.userTypeCurrentlyLoggedIn === AppConfig.contractor){
                showProgress(getString(R.string.submitting_categories___))
                userID = session.businessLoggedInId
                AppConfig.BUSINESSES_URL() + "/" + session.businessLoggedInId?.`val`() + "/skills"
            }else {
                showProgress(getString(R.string.submitting_skills___))
                userID = session.userId
                AppConfig.USERS_LISTS() + "/" + session.userId?.`val`() + "/skills"

            }
        }


        // With a null id the URL string already contains the text null, but the method returns
        // before the request is queued.
        if (userID == null) {
            hideProgress()
            Utils.LogE("Missing ID in saveSkills")
            return
        }

        val request = object :  IbuildJsonObjectRequest(Request.Method.POST, URL, jsonBody, Response.Listener { response ->
            hideProgress()
            var msg:JSONObject? = null
            val res = response.toString()
            Log.e("UPDATING DETAILS:", "Response: $response")
            try {
                msg = JSONObject(res)
                // A good response advances the flow; the server's "message" is shown either way,
                // and if that key is missing the exception goes to the handler.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    flowProcess?.proceedToNextPage()
                } else
                    Utils.doNothing(jsonBody, response)

                Utils.toast(context, msg.getString("message"))

            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SelectionFragment, jsonBody, response, msg)
            }

        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            // Unlike the signup and login calls, this request uses user-authenticated headers from
            // the session.
            override fun getHeaders(): MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(session, this@SelectionFragment)
        }

        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "save_skills")

    }

    /**
     * Uses the cached roles payload for the current registration mode when present, which skips
     * the network and the fromFailure toast. Otherwise it fetches user roles, caches the raw
     * response in the matching session slot, and parses it.
     */
    fun getUserRoles(fromFailure: Boolean) {
        val rawData: JSONObject? = if(session.isRegisteringAnotherUser) session.allUserXRolesData else session.allUserRolesData
        if (!Utils.jsonAbsent(rawData)) {
            val rawData  = if(session.isRegisteringAnotherUser) session.allUserXRolesData else session.allUserRolesData
            processUserRoles(rawData)
            return
        }

        showProgress()

        val URL = AppConfig.ROLES_LISTS_URL() + "?type=user"
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, URL, false, null, false, null, Response.Listener { response ->
            hideProgress()
            Log.e("", "Response: " + response)

            try {
                if(session.isRegisteringAnotherUser)
                    // The response is cached before parsing, so a payload that fails to parse is
                    // still stored and reused on the next call.
                    SessionManager.session().setAllUserXRolesData(response)
                else
                    SessionManager.session().setAllUserRolesData(response)

                processUserRoles(response)
                // fromFailure only adds the retry toast after a successful reload; it does not
                // resume the signup, so the user taps next again.
                if (fromFailure)
                    Utils.toast(context, getString(R.string.failed_try_again))

            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SelectionFragment, URL, response)
            }
        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.toast(activity, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            override fun getHeaders()= AppConfig.getHeadersForJson_LESS()
        }

        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * rolesLoaded is set before any parsing, so next() treats roles as loaded even for an error
     * payload. A payload whose error is 1 is skipped, and each entry is parsed on its own, so one
     * bad entry is reported while the rest still load.
     */
    private fun processUserRoles(rawdata: JSONObject?) {
        rolesLoaded = true
        try {
            if (rawdata != null && rawdata.getInt("error") != 1) {
                val data = rawdata.getJSONArray("data")
                for (i  in 0 until data.length()) {
                    var object_: JSONObject? = null
                    try {
                        object_ = data.getJSONObject(i)
                        val role = Roles_Model.fromJson(object_)
                        val roleId = role.id
                        if (acceptedRoles.keys.contains(roleId))
                            acceptedRoles[roleId] = role
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), rawdata, data, i, object_)
                    }

                }
            } else
                Utils.doNothing(rawdata!!)
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), rawdata)
        }
    }

    /**
     * Logs in with the current credentials to fill the session with user, token, role, language
     * and primary business id; proceed decides whether success also advances the flow.
     */
    private fun retrieveExtras(proceed: Boolean) {
        val username = if(session.isRegisteringAnotherUser) session.usernameUserX else session.getUsername()
        // When the stored password is null or equals the literal "data", the username is sent in
        // its place.
        val pass = if(session.password == "data" || session.password == null ) username else session.password
        val body = mutableMapOf(Pair("username", username),
                             Pair("password", pass),
                             Pair("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate())),
                             Pair("app_version", Utils.getAppVersion(context)))

        Log.e("PARAMS", body.filterKeys { it != "password" }.toString())
        showProgress()

        val URL = AppConfig.LOGIN_URL()
        val request: IbuildJsonObjectRequest = object :  IbuildJsonObjectRequest(Request.Method.POST, URL, JSONObject(body), Response.Listener { response ->
            hideProgress()
            Log.e(TAG, "LOGIN. Response: " + response.optString("message"))

            //here, we want to check for this app version first before we can proceed. If it is invalid, quit

            if (LoginUtils.stopIfIncompatible(response, activity)) return@Listener

            try {
            // Within a good response, an empty error field only shows the message, error 0 is the
            // success path, and any other value shows the message too.
            val proceedLogin = AppConfig.isResponseGoodToProceed(response.toString(), activity)

            if (proceedLogin) {
                if (response.getString("error") == ""){
                    Utils.toast(activity, response.getString("message"))
                } else if (response.getInt("error") == 0) {
                    session.setUser(UserModel.fromJson(response, true))
                    val data = response.getJSONObject("data")
                    val token = data.getString("token")
                    setSessionAuthorizationToken(token)

                    val user = data.getJSONObject("user")
                    Log.e("User Object=>", user.toString())

                    val user_roles = user.getJSONArray("roles")

                    // Only the first entry of roles becomes the user's type; likewise only the
                    // first business is taken as the primary one below.
                    val latestRole = user_roles.getJSONObject(0)
                    setUserType(latestRole)

                    session.setUserLanguage(SpokenLanguage.get(Utils.getString(user, "spoken_language")))

                    // The business id goes to the UserX field or the logged-in field, matching the
                    // registration mode.
                    if (LoginUtils.getIfUserHasBusiness(user)!!) {
                        val businessItem = user.getJSONArray("businesses")
                        val primaryBusiness = businessItem.getJSONObject(0)
                        if (session.isRegisteringAnotherUser)
                            session.businessXCurrentlyLoggedIn_ID = Utils.getBusinessID(primaryBusiness, "id")
                        else
                            session.businessLoggedInId = Utils.getBusinessID(primaryBusiness, "id")
                    }

                    //now let us move to the next page
                    extrasLoaded = true
                    // A former fundi supplier whose current type is not supplier gets the supplier
                    // role added first; addSupplierRole then advances the flow itself.
                    if (proceed) {
                        if (flowProcess?.wasFundiSupplier() == true && session.getUserTypeCurrentlyLoggedIn() != AppConfig.supplier) {
                            addSupplierRole()
                            return@Listener
                        } else
                            flowProcess?.proceedToNextPage()
                    }
                } else
                    Utils.toast(context, response.getString("message"))
            } else {
                Utils.toast(context, response.getString("message"))
            }

        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SelectionFragment, body, URL, response)
        } }, Response.ErrorListener { error ->
            hideProgress()
            Utils.LogD(TAG, "Error: " + error.message)
            Utils.toast(activity, getString(R.string.error_logging_in))

        }) {
            // Only a JSON content type is sent, with no auth headers, since this call is the one
            // that obtains the token.
            override fun getHeaders(): MutableMap<String, String>{
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                return headers
            }
        }
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request,"updating pin")
    }



    /**
     * Stored as a Serializable under "type" by newInstance and read back in ViewCreated.
     */
    enum class SelectionType {
        USER_TYPE, SERVICES, SKILLS
    }

    companion object {

        /**
         * Puts the type into a new bundle and merges any arguments the fresh fragment already has
         * before attaching the bundle.
         */
        fun newInstance(selectionType: SelectionType): SelectionFragment {
            val bundle = Bundle()
            bundle.putSerializable("type", selectionType)
            val fragment = SelectionFragment()
            val arguments = fragment.arguments
            if (arguments != null)
                bundle.putAll(arguments)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Routes the login token to the UserX slot when registering someone else, otherwise to the
     * logged-in session.
     */
    private fun setSessionAuthorizationToken(token: String?) {
       if(session.isRegisteringAnotherUser)
            session.setUserXSessionAuthorizationToken(token)
        else
            session.setSessionAuthorizationToken(token)
    }

    /**
     * Writes the role to the UserX fields when registering someone else, otherwise to the
     * logged-in user's fields; only the UserX path also stores the role id separately.
     */
    private fun setUserType(roleObj: JSONObject) {
        if(session.isRegisteringAnotherUser) {
            session.setUserTypeUserX(UserRoleModel.find(roleObj))
            session.userTypeUserXID = Utils.getRoleID(roleObj, "id")
            session.currentUserXRole = Roles_Model.intern(roleObj.getLong("id"), roleObj.getString("name"))
        } else {
            session.setUserTypeCurrentlyLoggedIn(UserRoleModel.find(roleObj))
            session.currentUserRole = Roles_Model.intern(roleObj.getLong("id"), roleObj.getString("name"))
        }
    }

    /**
     * Adds the supplier role to the user or UserX id. The flow advances after both a response and
     * an error, so a failed attempt does not block sign-up.
     */
    private fun addSupplierRole() {
        showProgress(getString(R.string.transferring_previous_account_data))

        val params = JSONObject()
        try {
            params.put("role_id", AppConfig.supplier.id)
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, params, acceptedRoles)
        }

        val customerPhone = if(session.isRegisteringAnotherUser) session.usernameUserX else session.username

       val userIDx = if(session.isRegisteringAnotherUser) session.userIdUserX else session.userId
        val userID = userIDx.`val`()
        // The target path is USERS_LISTS()/<id>/roles, using the UserX id or the logged-in user's
        // id.
        val URL = AppConfig.USERS_LISTS() + "/$userID/roles"
        val request = object : IbuildJsonObjectRequest(Request.Method.POST, URL, params, Response.Listener { response ->

            hideProgress()
            Log.e("", "ROLE REG. Response: " + response)
            flowProcess?.proceedToNextPage()
        }, Response.ErrorListener { error ->
            hideProgress()
            Utils.LogD(TAG, "Error: " + error.message)
            flowProcess?.proceedToNextPage()

        }) {
            // Besides the JSON content type, sends the phone number under customer_phone-no and
            // the auth parameters added from the session.
            override fun getHeaders(): HashMap<String, String>? {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json; charset=utf-8"
                headers["customer_phone-no"] = customerPhone!!
                Utils.addParamsAuthParamsEtc(headers, this@SelectionFragment.session)
                return headers
            }
        }
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request,"re_login_social")
    }

    /**
     * Strips an http or https prefix and returns the text before the first dot, so a host written
     * sub.rest yields sub; with no dot, indexOf gives -1 and substring throws.
     */
    private fun schema(): String {
        val url = session.environmentUrl
        val schema = url.replace("https://", "").replace("http://", "") //strip out the scheme
        val indexOfDot = schema.indexOf(".")
        return schema.substring(0, indexOfDot)
    }

}
