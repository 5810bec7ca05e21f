/*
 * Shows a bank-account picker step inside a wallet sheet, sized to 70% of the screen height. It
 * reloads the account list from the server each time it resumes, and a tap on a row enables
 * submit. Submit writes the selected account id into the fragment's own arguments and passes that
 * Bundle to the listener's goNext. The add-bank row opens AddBankDetailsActivity for a result, and
 * a result with data reloads the list. Cancel pops the back stack. The adapter displays
 * banksAccounts, and the request callback refills that same list.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.payments_module.activities.AddBankDetailsActivity
import global.ibuild.modules.payments_module.adapters.BankAccountsAdapter
import global.ibuild.modules.payments_module.models.BankAccountModel
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

class WalletAddBankFragment : WalletSheetFragment() {

    /**
     * Read when each request is built: the user type picks the query, the ids fill it, and
     * getHeaders passes the session in.
     */
    internal val session = SessionManager.session()

    /**
     * Handed to the adapter by reference and refilled in place, so notifyDataSetChanged is enough
     * for the adapter to show new rows.
     */
    private val banksAccounts: MutableList<BankAccountModel> = ArrayList()
    private var adapter: BankAccountsAdapter? = null

    /**
     * Matched in onActivityResult to tell the add-bank result apart from other results.
     */
    val bankRequestCode = 2034

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_add_bank, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Display metrics give the full height; for example, 2000 pixels sets the root to (2000 *
        // 0.7).toInt() = 1400 pixels.
        val realscreensize = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(realscreensize)
        val height = realscreensize.heightPixels
        val params = requireView().findViewById<ConstraintLayout>(R.id.root).layoutParams
        params.height = (height * 0.7).toInt()
        requireView().findViewById<ConstraintLayout>(R.id.root).layoutParams = params

        // The click callback only enables submit; the adapter keeps track of which account is
        // selected.
        adapter = BankAccountsAdapter(myActivity(),
            banksAccounts, object : BankAccountsAdapter.BankAccountsListener {
                override fun onMainClick(bankAccount: BankAccountModel) {
                    val submit: Button = requireView().findViewById(R.id.submit)
                    submit.isEnabled = true
                }

            })


        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.submit),
            View.OnClickListener {
                // Reads the adapter's current selection and stores its id under the
                // bank_account_id name, in the same Bundle that goes to the next step.
                val selected = adapter?.selected!!
                this.arguments?.putLong(ExtrasTag.bank_account_id.name, selected.id.`val`())

                // Without a listener the id is still written into the arguments, but no step
                // change happens.
                if (listener != null)
                    listener!!.goNext(this.arguments)
            })

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter


        requireView().findViewById<LinearLayout>(R.id.add_bank_layout).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                Utils.startActivityForResult(
                    this@WalletAddBankFragment,
                    Utils.Intent(this@WalletAddBankFragment.activity, AddBankDetailsActivity::class.java), bankRequestCode
                )
            }
        })

        requireView().findViewById<TextView>(R.id.cancel)
            .setOnClickListener(object : IbuildClickListener(this) {
                override fun Click(view: View) {
                    val fragmentManager = this@WalletAddBankFragment.fragmentManager
                    if (fragmentManager != null)
                        fragmentManager.popBackStack()
                }
            })
    }

    /**
     * Every resume fetches the list again, so accounts added elsewhere show up when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        getAllBankAccounts()
    }

    /***
     * * Get the results of the adding of bank accounts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result with non-null data triggers a reload; resultCode is not checked.
        if (requestCode == bankRequestCode) {
            if (data != null) {
                getAllBankAccounts()
            }
        }
    }

    // region SHARE PRIVATE METHODS
    /***
     * Get the user and business bank accounts.
     */
    private fun getAllBankAccounts() {
        val ibuildJSONRequest: IbuildJsonObjectRequest
        val url: String

        // Contractors query by their logged-in business id, and every other user type queries by
        // user id; the two query parameters differ.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor) {
            url = (AppConfig.GET_ALL_BANKS_ACCOUNTS()
                    + "?businesses_bank_accounts.business_id=" + session.businessLoggedInId)
        } else {
            url = (AppConfig.GET_ALL_BANKS_ACCOUNTS()
                    + "?users_bank_accounts.user_id=" + session.getUserId())
        }
        ibuildJSONRequest =
            object : IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null,
                Response.Listener { response ->

                    if (view == null) return@Listener
                    if (requireView().findViewById<View>(R.id.progressBar) != null)
                        requireView().findViewById<View>(R.id.progressBar).setVisibility(View.GONE)

                    // The list is replaced only when this check passes; otherwise the old entries
                    // stay and only the visibility below is updated.
                    if (AppConfig.isResponseGoodToProceed_THOROUGH(response, activity)!!) {
                        try {
                            // Cleared before parsing, so if a row throws, the list keeps only the
                            // rows parsed before it, and the exception goes to ExceptionHandler.
                            banksAccounts.clear()
                            val jsonArray = response.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val jsonobject = Utils.getJSONObject(jsonArray, i)
                                banksAccounts.add((BankAccountModel.fromJson(jsonobject)!!))
                            }
                            adapter?.notifyDataSetChanged()

                        } catch (e: Exception) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@WalletAddBankFragment, url, response)
                        }

                    }

                    // The recycler is hidden when there are no accounts, whether the list was
                    // empty or the response failed the check.
                    if (banksAccounts.isEmpty())
                        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setVisibility(View.GONE)
                    else
                        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setVisibility(View.VISIBLE)

                },
                    Response.ErrorListener { error ->
                        if (view == null) return@ErrorListener
                        // On a network error only a generic toast appears; the progress bar and
                        // the list stay as they were.
                        Utils.toast(activity, getString(R.string.error_messageunknown))
                    }) {

                /**
                 * Passing some request headers
                 */
                override fun getHeaders(): Map<String, String> {
                    // Headers are built from the current session each time Volley asks for them.
                    return AppConfig.getHeadersForJsonUSER(session, this@WalletAddBankFragment)
                }
            }


        // The arguments are an initial timeout of 0 ms, 1 retry and a backoff multiplier of 1.
        ibuildJSONRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(ibuildJSONRequest)
    }

    // endregion

    companion object {

        /**
         * Sets an empty Bundle so that arguments is non-null and submit's putLong has a Bundle to
         * write into.
         */
        fun newInstance(): WalletAddBankFragment {
            val f = WalletAddBankFragment()
            val b = Bundle()
            f.setArguments(b)
            return f
        }
    }
}
