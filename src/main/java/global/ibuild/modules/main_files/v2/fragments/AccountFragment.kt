/*
 * Account screen that shows the signed-in user's name and photo and turns rows of a button list
 * into actions: confirmed logout, support and about screens, referral and profile sharing,
 * inviting people, registering or switching accounts, and a staff list. The session is read when
 * the fragment is built, and the role it gives decides which extra rows ViewCreated makes visible.
 * Direct children of the buttons list share one listener that dispatches on view id, while a few
 * rows get their own listeners. onResume re-reads the user and redraws name and avatar. Every
 * sharing path ends in shareLink.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Activities.FAQActivity
import global.ibuild.modules.fundimjanja.Activities.LoginActivity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.AccountsButton
import global.ibuild.modules.main_files.forms.LanguageSelection
import global.ibuild.modules.main_files.general.AboutUsActivity
import global.ibuild.modules.main_files.general.AcocuntSwitcherDialog
import global.ibuild.modules.main_files.general.CustomerSupportActivity
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity
import global.ibuild.modules.users_locations.activities.ProfileActivity

class AccountFragment : BaseFragment() {
    /**
     * Property initializers run in order, so session must come first: userModel and userType are
     * both read from it at construction. userType is a val, so the role is fixed for the
     * fragment's lifetime, while userModel is reassigned in onResume.
     */
    val session: SessionManager = SessionManager.session()
    var userModel: UserModel = session.user
    val userType: UserRoleModel = session.userTypeCurrentlyLoggedIn

    private val TAG = javaClass.simpleName
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * One listener for every direct child of the buttons list, chosen by view id; an id with no
     * branch, or a null view, does nothing. If a row also gets its own setOnClickListener later in
     * ViewCreated, that later listener replaces this one for that row.
     */
    private val clicker: IbuildClickListener = object : IbuildClickListener(this) {
        override fun Click(view: View?) {
            when (view?.id) {
                R.id.logout -> initiateLogout()
                R.id.feedback -> goTo(CustomerSupportActivity::class.java)
                R.id.information -> goTo(AboutUsActivity::class.java)
                // Opens the referral dialog with the welcome title; the actual share happens only
                // from the dialog's own button.
                R.id.btn_share_code -> displayDialogueShareReferralCode(
                    getString(R.string.welcome_back_to_ibuild),
                    getString(R.string.share_referral_description)
                )

                // Opens the help page with an ACTION_VIEW intent, so whichever installed app
                // handles web links shows it.
                R.id.get_help -> {
                    val help = Utils.Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://support.example/servicedesk/customer/portals")
                    )
                    Utils.startActivity(myActivity(), help)
                }

                R.id.register_another_user -> {
                    // The flag is stored in the session before the login screen is launched, so it
                    // is already set when that screen starts; the new_user extra is sent alongside
                    // it as true.
                    session.setRegisteringAnotherUser(true)
                    val nextActivity =
                        Utils.Intent(myActivity(), LoginActivity::class.java).putExtra(
                            "new_user",
                            true
                        )
                    Utils.startActivity(myActivity(), nextActivity)
                }

                R.id.switch_account -> {
                    // The map's key is the name of ExtrasTag.name, and its value tells
                    // SharedMainActivity which inner screen to show, here the account switcher.
                    goTo(
                        SharedMainActivity::class.java,
                        false,
                        mapOf(ExtrasTag.name.name to ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME)
                    )
                }

                R.id.btn_share_profile -> {
                    val businessProfileUrl = session.businessProfileUrl
                    Utils.LogI(TAG, "Sharing profile: $businessProfileUrl")
                    // The share text resource is used as a format pattern, and the session's
                    // business profile URL is filled into it before sharing.
                    var link = getString(R.string.share_text_contractor)
                    link = String.format(link, businessProfileUrl)
                    shareLink(link)
                }

                R.id.invite_people -> {
                    // Any exception while building or launching the invite chooser is passed to
                    // Utils.ignoreException, so a failure leaves the screen as it was.
                    try {
                        val sendIntent: Intent = Utils.Intent(Intent.ACTION_SEND)
                        sendIntent.type = "text/plain"
                        sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Hey there!\nSiteWorks enables you to easily manage your construction, find projects as a contractor and find jobs as a worker. Try out the app here: \n" + getString(
                                R.string.store_url
                            ) + "\n\nSiteWorks\nEmpowering the world to build"
                        )
                        Utils.startActivity(
                            myActivity(),
                            Intent.createChooser(sendIntent, getString(R.string.share_through_))
                        )
                    } catch (e: Exception) {
                        Utils.ignoreException(e)
                    }
                }

                R.id.staff -> {

                    // Same host activity as the switch-account row, but here the intent and its
                    // screen-name extra are built by hand instead of through goTo.
                    val intent: Intent =
                        Utils.Intent(myActivity(), SharedMainActivity::class.java)
                    Utils.putIntentExtra(
                        intent,
                        ExtrasTag.name,
                        ActivityName.ALL_STAFF_ACTIVITY_NAME
                    )
                    Utils.startActivity(myActivity(), intent)
                }
            }
        }
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The name is set here for the first draw and again in onResume, which also loads the
        // photo.
        requireView().findViewById<TextView>(R.id.username).text = getString(
            R.string.full_name_args,
            userModel.first_name,
            userModel.last_name
        )
        // Only direct children of the buttons layout get the shared listener; views nested inside
        // a child are not wired by this loop.
        for (i in 0 until requireView().findViewById<LinearLayout>(R.id.buttons).childCount)
            Utils.setOnClickListener(
                requireView().findViewById<LinearLayout>(R.id.buttons).getChildAt(i),
                clicker
            )
        // Rows are only ever made visible here, never hidden, so any other role keeps whatever
        // visibility the layout gives these rows.
        if (userType == AppConfig.contractor) {
            requireView().findViewById<AccountsButton>(R.id.staff).visibility = View.VISIBLE
            requireView().findViewById<AccountsButton>(R.id.shareProfile).visibility =
                View.VISIBLE
        } else if (userType == AppConfig.supplier) {
            requireView().findViewById<AccountsButton>(R.id.tutorials).visibility = View.VISIBLE
            requireView().findViewById<AccountsButton>(R.id.faq).visibility = View.VISIBLE
        }
        // The extra row appears and gets a listener only while the session is in account switch
        // mode; otherwise it stays at its layout default and is not wired here.
        if (session.isInAccountSwitchMode) {
            requireView().findViewById<AccountsButton>(R.id.god_mode).visibility = View.VISIBLE
            Utils.setOnClickListener(
                requireView().findViewById<AccountsButton>(R.id.god_mode),
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val moduleSelector = Utils.Intent(
                            myActivity(),
                            AcocuntSwitcherDialog::class.java
                        )
                        Utils.startActivity(myActivity(), moduleSelector)
                        // The host activity is finished after launching the switcher, so pressing
                        // back from the switcher does not return to this screen.
                        myActivity().finish()
                    }
                })
        }

        // Tapping the header opens a profile: contractors go to the business profile with its id
        // and name as extras, and every other role goes to the personal profile. If
        // businessLoggedInId is null, the id extra is null.
        requireView().findViewById<ConstraintLayout>(R.id.root).setOnClickListener(object :
            IbuildClickListener(this) {
            override fun Click(view: View?) {
                if (userType == AppConfig.contractor) {
                    goTo(
                        ContractorProfileActivity::class.java, false, mapOf(
                            ExtrasTag.business_id.name to session.businessLoggedInId?.`val`(),
                            ExtrasTag.business_name.name to session.businessCurrentlyLoggedIn_NAME
                        )
                    )
                } else {
                    goTo(
                        ProfileActivity::class.java
                    )
                }
            }
        })
        // Set after the loop, so if this row is also a child of the buttons list, this listener
        // replaces the shared one.
        requireView().findViewById<AccountsButton>(R.id.faq)
            .setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(view: View?) {
                    Utils.startActivity(
                        myActivity(),
                        Utils.Intent(myActivity(), FAQActivity::class.java)
                    )
                }
            })
        // The tutorials row opens the help URL from resources in whichever app handles
        // ACTION_VIEW.
        requireView().findViewById<AccountsButton>(R.id.tutorials)
            .setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(view: View?) {
                    val intent = Utils.Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(
                        getString(R.string.url_help)
                    )
                    Utils.startActivity(myActivity(), intent)
                }
            })

        // Language selection is opened through goTo with no extras.
        Utils.setOnClickListener(
            requireView().findViewById<AccountsButton>(R.id.change_language),
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    goTo(LanguageSelection::class.java)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The user is re-read from the session on every resume, so name or avatar changes saved
        // while another screen was on top appear on return.
        userModel = session.user
        requireView().findViewById<TextView>(R.id.username).text = getString(
            R.string.full_name_args,
            userModel.first_name,
            userModel.last_name
        )
        // The avatar URL, the result of Utils.maybeSetInitials, the photo view and a default
        // avatar are passed to the loader; the whole call is skipped when the layout has no photo
        // view.
        if (requireView().findViewById<IbuildCircularImageView>(R.id.photo) != null) K.loadImageFromUrl(
            userModel.avatar_url,
            Utils.maybeSetInitials(requireView().findViewById(R.id.photo), userModel, userModel.uuid),
            requireView().findViewById(R.id.photo),
            Constants.defaultAvatar()
        )
    }

    /**
     * The dialog asks for confirmation. Cancel only dismisses it, while yes hands the session and
     * activity to Utils.forceLogout.
     */
    private fun initiateLogout() {
        val builder = AlertDialog.Builder(myActivity())
        builder.setTitle(getString(R.string.logout))
            .setMessage(getString(R.string.are_you_sure_you_want_to_logout_))
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ -> })
            .setPositiveButton(R.string.yes_1, DialogInterface.OnClickListener { _, _ ->
                Utils.forceLogout(session, myActivity())
            })
        val alert = builder.create()
        alert.show()
    }

    /**
     * The dialog uses a custom layout filled with the given title and message plus the user's
     * referral code. Its share button closes the dialog and then shares a download message built
     * around the same code.
     */
    fun displayDialogueShareReferralCode(title: String, message: String) {
        val alertDialogBuilder = AlertDialog.Builder(myActivity())
        // Inflated with a null parent because the dialog, not this fragment's view, hosts the
        // layout.
        val view = layoutInflater.inflate(R.layout.custom_layout_share_referral, null, false)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(false)
        val descriptionText = view.findViewById<TextView>(R.id.title)
        val messageText = view.findViewById<TextView>(R.id.description)
        val referral_code = view.findViewById<TextView>(R.id.referral_code)

        descriptionText.text = title
        messageText.text = message
        referral_code.text =
            getString(R.string.your_referral_code, session.userReferralCode)
        val btn_share_code = view.findViewById<Button>(R.id.btn_share_code)
        // The dialog is created before the button listener is attached, so the click handler can
        // refer to it and dismiss it.
        val alert = alertDialogBuilder.create()
        btn_share_code.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                // Dismissing before sharing closes the dialog even when building or launching the
                // share throws; the exception goes to ExceptionHandler and the screen carries on.
                alert.dismiss()
                try {
                    shareLink(
                        getString(
                            R.string.download_and_use_code,
                            session.userReferralCode
                        )
                    )
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(e, this)
                }
            }
        })
        // Applied to the created dialog after the builder's setCancelable(false), so a tap outside
        // the dialog closes it.
        alert.setCanceledOnTouchOutside(true)
        alert.show()
    }

    /**
     * Wraps the text in a plain-text ACTION_SEND intent and shows it through a chooser, so the
     * user picks the target app each time; a null message is passed through as the extra
     * unchanged.
     */
    fun shareLink(message: String?) {
        val sendIntent = Utils.Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(
            Intent.EXTRA_TEXT, message
        )
        Utils.startActivity(
            myActivity(),
            Intent.createChooser(sendIntent, getString(R.string.share_through_))
        )
    }
}
