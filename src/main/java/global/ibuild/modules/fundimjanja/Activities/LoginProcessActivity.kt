/*
 * Drives sign-up and login as a queue of fragments. onCreate picks the queue from the session's
 * role or from the intent. Each proceedToNextPage call takes the head of the queue, shows it and
 * records it on backStack. goBack undoes one step by moving the last shown fragment back to the
 * front of the queue and popping the fragment manager. The count of fragments shown so far is
 * saved in the default shared preferences under "login_process_index", so a registration restarted
 * later resumes near where it stopped.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.firebase.auth.FirebaseAuth

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.BasicInfoFragment
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.BusinessDetailsFragment
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.LoginProcessFlow
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.PINFragment
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.ProfessionalDetails
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.SelectionFragment
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.SingleInputFragment
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

class LoginProcessActivity : IbuildLocatingAppCompatActivity(), LoginProcessFlow {

    /**
     * backPressed variable;
     * Update this variable to true once back button has been pressed.
     * This enables the app to exit on 2nd onBackPressed
     */
    private var backPressed: Boolean = false

    /**
     * Fragment stack : we store all fragments that have been shown to the user here
     */
    private val backStack = mutableListOf<Fragment>()

    /*
     *initialisation for when the app was just downloaded and new user has to register
     */
    private val process = mutableListOf<Fragment>(SingleInputFragment.newInstance(),
          BasicInfoFragment(),
          SingleInputFragment.newInstance("email"),
          SelectionFragment.newInstance(SelectionFragment.SelectionType.USER_TYPE))

    /**
     * Read from the intent in onCreate, defaulting to true; when no registration is in progress it
     * chooses between the new-user queue and the PIN screen.
     */
    private var isNewUser = true
    /**
     * Defaults to false when the intent lacks the extra; fragments read it only through
     * wasFundiSupplier.
     */
    private var isFundiSupplier = true
    /**
     * Length of the whole current process, not of what remains; proceedToNextPage saves
     * processCount minus the remaining size as the position reached, so it starts at 4 for the
     * default queue.
     */
    private var processCount: Int = process.size

    private lateinit var prefs: SharedPreferences

    /**
     * False until the first fragment is committed, so that first screen never goes on the fragment
     * manager's back stack.
     */
    private var initialised: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_process)

        // Assigned before any branch below reads the session.
        session = SessionManager.session()

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        /**
         * this is true if the user is new
         */

        isNewUser = Utils.getIntentBoolean(this.intent, ExtrasTag.isNew, true)
        isFundiSupplier = Utils.getIntentBoolean(this.intent, ExtrasTag.isSupplier, false)

        /*
         * determine the fragment carrying the user on the registration process
         * */
        val isReg = session.isRegistering()

        if (isReg) {
            val requestSource = session.getUserTypeCurrentlyLoggedIn()

            // With no matching role, the default four-step queue set at construction stays in
            // place.
            when {
                requestSource == AppConfig.customer          -> {
                    updateProcess(list = CUSTOMER_PROCESS)
                }

                requestSource == AppConfig.worker            -> {
                    updateProcess(list = WORKER_PROCESS)
                }

                requestSource == AppConfig.contractor        -> {
                    updateProcess(list = CONTRACTOR_PROCESS)
                }

                requestSource == AppConfig.supplier          -> {
                    updateProcess(list = SUPPLIER_PROCESS)
                }

                requestSource == AppConfig.architect ||
                      requestSource == UserRoleModel.engineer  -> {
                    updateProcess(list = ARCHITECT_PROCESS)
                }

                requestSource == AppConfig.developer_administrator ||
                      requestSource == AppConfig.developer_staff ||
                      requestSource == AppConfig.developer         -> {
                    updateProcess(list = CUSTOMER_PROCESS)
                }
            }

            // The stored value counts fragments already shown, so stepping back by one shows again
            // the last screen the user reached.
            if (prefs.contains("login_process_index")) {

                var fragSkipIndex = prefs.getInt("login_process_index", 0)

                // Example: a worker queue of 2 with a saved 2 gives index 1, so only the PIN
                // fragment is left to show.
                fragSkipIndex = if (fragSkipIndex > 0) {
                    fragSkipIndex - 1
                } else {
                    fragSkipIndex
                }

                val skipped = mutableListOf<Fragment>()

                // An index beyond the queue falls back to the start; an index equal to the size
                // gives an empty list, so the next call only shows the completion toast.
                skipped.addAll(process.subList(if (fragSkipIndex <= process.size) fragSkipIndex else 0, process.size))

                // Keep the full length so the saved index stays a position in the whole process.
                val fullCount = processCount
                updateProcess(list = skipped)
                processCount = fullCount
            }

            // Shows the first fragment of whichever queue was chosen above.
            proceedToNextPage()
        } else {

            //new user
            if (isNewUser) {
                var extras: Bundle? = null
                if (intent.hasExtra("email_address")) {
                    // Removing index 1 twice drops BasicInfoFragment and then the email
                    // SingleInputFragment, which has shifted into index 1; processCount keeps its
                    // value of 4.
                    process.removeAt(1)
                    process.removeAt(1)

                    extras = Bundle()
                    // Copies every intent extra, so the first fragment receives the email address
                    // along with anything else passed in.
                    extras.putAll(intent.extras)
                }
                proceedToNextPage(extras)
            } else {
                //existing user: acknowledge re-registration of another user
                if (session.isRegisteringAnotherUser()) {
                    Utils.toast(this, getString(R.string.user_already_exists))
                    session.setRegisteringAnotherUser(false)
                }
                // Existing users skip the queue and go straight to the PIN screen with false; the
                // queue and the saved index are left untouched.
                switchFragment(PINFragment.newInstance(false))
            }
        }

        // Runs on every path, after the session flags above have been settled.
        setUsername()
    }

    /**
     * this method is responsible for switching fragments. It also adds the toBackStack to substitute as
     * a "back button"
     */
    fun switchFragment(f: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_from_left)
                .replace(R.id.container, f)

        // Each entry after the first gets a name from the current time, so the pop in goBack can
        // return to the previous screen.
        if (initialised) {
            transaction.addToBackStack(System.currentTimeMillis().toString())
        }

        // Allowing state loss lets the commit run even after the activity state has been saved,
        // though that transaction may then be lost on restore.
        transaction.commitAllowingStateLoss()
        initialised = true
    }

    /**
     * Each call consumes one fragment from the head of the queue; an empty queue means the flow is
     * over, so only a toast is shown and nothing is navigated.
     */
    override fun proceedToNextPage(withArgs: Bundle?) {
        if (process.isNotEmpty()) {
            val frag: Fragment = process.removeAt(0)
            setArgs(frag = frag, args = withArgs)
            switchFragment(f = frag)
            // add the fragment to the backstack
            backStack.add(frag)

            //save the current process index
            prefs.edit().putInt("login_process_index", processCount - process.size).apply()

        } else {
            //process has completed thus show a toast telling user registration is successful
            Utils.toast(this, getString(R.string.registration_complete))
        }
    }

    /**
     * Acts only when both stacks hold an entry, which keeps backStack and the fragment manager in
     * step. The popped fragment returns to the front of the queue, so the next proceedToNextPage
     * shows it again. The saved index is not updated here.
     */
    override fun goBack() {
        if (backStack.isNotEmpty()) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                val prevFrag = backStack.removeAt(backStack.size - 1)
                process.add(0, prevFrag)
                // Calls the superclass directly, bypassing this class's double-press exit, so the
                // fragment manager pops one transaction.
                super.onBackPressed()
            }
        }
    }

    //shows the success layout with a button that opens Facebook
    override fun workerNotAvailable() {
        val success: ConstraintLayout = findViewById(R.id.successLayout)
        success.visibility = View.VISIBLE

        val facebook: Button = findViewById(R.id.successFacebookButton)
        facebook.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                Utils.startActivity(this@LoginProcessActivity, Utils.getOpenFacebookIntent(this@LoginProcessActivity))
            }
        })
    }

    /**
     * Merges args into a fragment's existing arguments, with args winning when keys clash; a
     * fragment without arguments takes args as is, which may be null.
     */
    private fun setArgs(frag: Fragment, args: Bundle?) {

        if (frag.arguments != null) {
            if (args != null) {
                val bundle = frag.arguments
                bundle?.putAll(args)
                frag.arguments = bundle
            }
        } else {
            frag.arguments = args
        }
    }

    private fun setUsername() {
        if (session.isRegisteringAnotherUser()) {
            // Fills the stored name from the signed-in Firebase user's phone number only when it
            // is missing or holds the literal "data"; a second account uses the separate UserX
            // slot.
            if (session.getUsernameUserX() == null || session.getUsernameUserX().equals("data")) {
                session
                      .setUsernameUserX(FirebaseAuth.getInstance().currentUser?.phoneNumber)
            }
        } else {
            if (session.getUsername() == null || session.getUsername().equals("data")) {
                session.setUsername(FirebaseAuth.getInstance().currentUser?.phoneNumber)
            }
        }
    }

    /**
     * this method is useful when a new process is defined, it changes both the process fragment list and the processCount
     */
    override fun updateProcess(list: List<Fragment>) {
        // Copies into the existing list rather than replacing it; processCount becomes the new
        // size, which onCreate restores to the full length when resuming.
        this.process.clear()
        this.process.addAll(list)
        processCount = list.size
    }

    /**
     * Passes location data from a fragment on to the base activity's recordLastLocation.
     */
    override fun updateLocation(params: Map<String, String>) {
        recordLastLocation(params)
    }

    override fun wasFundiSupplier(): Boolean {
        return isFundiSupplier
    }

    /**
     * A second press within 1500 ms finishes the activity, while the first press only sets the
     * flag and shows a hint; backward fragment navigation goes through goBack instead.
     */
    override fun onBackPressed() {

        if (backPressed) {
            //just exit the app
            finish()
        } else {
            backPressed = true
            // Clears the flag after 1500 ms, so an earlier press no longer counts toward exiting.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    backPressed = false
                }
            }, 1500)

            Utils.toast(this, getString(R.string.press_back_again_to_exit))
        }
    }

    /**
     * Each access builds new lists and fragment instances, so activity instances never share them;
     * updateProcess copies them rather than consuming them.
     */
    companion object {
        //predefined processes which dictate the order of the registration process
        val CUSTOMER_PROCESS get() = mutableListOf<Fragment>(PINFragment.newInstance(true))
        /**
         * Workers pick skills and then set a PIN; every role's queue here ends with
         * PINFragment.newInstance(true).
         */
        val WORKER_PROCESS get() = mutableListOf<Fragment>(SelectionFragment.newInstance(SelectionFragment.SelectionType.SKILLS),
              PINFragment.newInstance(true))
        val CONTRACTOR_PROCESS get() = mutableListOf<Fragment>(
              SingleInputFragment.newInstance("business"),
              SelectionFragment.newInstance(SelectionFragment.SelectionType.SERVICES),
              BusinessDetailsFragment(),
              PINFragment.newInstance(true))
        /**
         * onCreate uses this queue for both architects and engineers.
         */
        val ARCHITECT_PROCESS get() =
              mutableListOf<Fragment>(
                    SingleInputFragment.newInstance("business"),
                    ProfessionalDetails(),
                    PINFragment.newInstance(true))
        val SUPPLIER_PROCESS get() = mutableListOf<Fragment>(SingleInputFragment.newInstance("supplier"),
              PINFragment.newInstance(true))
    }


}
