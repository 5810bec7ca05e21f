/*
 * Shows a wallet sheet step that loads the wallet's approval requests pending withdrawal, lets the
 * user select some, and hands their total and a JSON array of withdrawal entries to the next step.
 * newInstance puts the wallet id into the arguments, and ViewCreated reads it back before anything
 * else uses it. ViewCreated then binds the adapter to the requests list, wires both buttons and
 * starts the GET call. The response handler appends into the list the adapter reads, and the
 * action button later reads each item's selected flag from that same list.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.payments_module.adapters.MilestoneRequestsAdapter
import global.ibuild.modules.payments_module.models.ApprovalRequest
import global.ibuild.modules.payments_module.models.MilestoneApprovalRequest
import global.ibuild.modules.payments_module.models.SelectableApprovalRequest
import global.ibuild.modules.payments_module.models.SupplyOrderApprovalRequest
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils.BD_ZERO
import global.ibuild.modules.shared_files.Utils.getJSONObject
import global.ibuild.modules.shared_files.Utils.ja
import global.ibuild.modules.shared_files.Utils.jaAdd
import global.ibuild.modules.shared_files.Utils.jo
import global.ibuild.modules.shared_files.Utils.joPut
import global.ibuild.modules.shared_files.Utils.toast
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig.FUNDER_URL
import global.ibuild.modules.support_modules.helpers.AppConfig.getHeadersForJsonUSER
import global.ibuild.modules.support_modules.helpers.AppConfig.isResponseGoodToProceed_THOROUGH
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import global.ibuild.libraries.IbuildJsonObjectRequest

import java.math.BigDecimal

class MilestoneWithdrawFragment : WalletSheetFragment() {
    val session = SessionManager.session()
    /**
     * The adapter is built on this same list instance, so items added by the response handler
     * appear after notifyDataSetChanged without rebuilding the adapter.
     */
    private val requests: MutableList<ApprovalRequest> = ArrayList()
    private var adapter: MilestoneRequestsAdapter? = null
    /**
     * Null until ViewCreated fills it from the arguments, so the network call and the click
     * handler must run after that step.
     */
    private var walletID: ID.Wallet? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_milestone_withdraw, container,
            false
        )
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        val displayMetrics = DisplayMetrics()
        val windowManager = activity!!.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val layout = requireView()!!.findViewById<ConstraintLayout>(R.id.root)
        val params = layout.layoutParams
        // For example, a 2000 px tall display gives a sheet height of 1400 px.
        params.height = (height * 0.7).toInt() // 70% of the display height

        val root = requireView()!!.findViewById<ConstraintLayout>(R.id.root)
        root.layoutParams = params

        // getLong falls back to 0 when the bundle has no walletID entry.
        walletID = ID.Wallet.wrap(arguments?.getLong(ExtrasTag.walletID.name, 0))
        adapter = MilestoneRequestsAdapter(myActivity(), requests)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setAdapter(adapter)


        requireView().findViewById<TextView>(R.id.btn_action).setOnClickListener(object :IbuildClickListener(this){
            override fun Click(v:View) {
                val result = ja()
                // the last selected request decides which extras key is used
                var is_milestone = true

                // Only items whose selected flag is set at click time are sent on.
                val selectedRequests = requests.filter {
                    it.selected
                }
                // Sum of the selected quantities, for example 100 and 250 give 350.
                var all_amount: BigDecimal = BD_ZERO

                if (selectedRequests.isNotEmpty()) {
                    for (request in selectedRequests) {
                        val qunatity = request!!.amount.quantity
                        all_amount = all_amount.add(qunatity)
                        val jo = jo(
                            "loan_id", request.loanID,
                            "withdrawal_amount", request.amount.quantity,
                            "currency", request.currency.id,
                            "receiver_wallet_id", walletID
                        )
                        // Any request that is not a milestone is cast to
                        // SupplyOrderApprovalRequest, so the list is expected to hold only these
                        // two kinds.
                        if (request.request is MilestoneApprovalRequest) {
                            val mileastone = (request.request as MilestoneApprovalRequest)
                            joPut(jo, "milestone_id", mileastone.milestoneID)
                            joPut(jo, "business_id", mileastone.getMilestone().businessId)
                            is_milestone = true
                        } else {
                            joPut(
                                jo,
                                "supply_order_id",
                                (request.request as SupplyOrderApprovalRequest).supply_order_id
                            )
                            is_milestone = false
                        }
                        jaAdd(result, jo)
                    }
                    // The fragment's own arguments bundle is changed in place and then passed on,
                    // so the next step receives the walletID entry along with these new entries.
                    arguments?.putSerializable("amount",all_amount)
                    // All entries go under one key, so a selection that mixes milestones and
                    // supply orders is stored under whichever kind was selected last.
                    arguments?.putString(
                        if (is_milestone) ExtrasTag.milestones.name else ExtrasTag.supply_orders.name,
                        result.toString()
                    )
                    // The safe call means nothing happens if no listener is attached.
                    listener?.goNext(arguments)
                } else {
                    toast(myActivity(), R.string.select_items_first)
                }

            }
        })


        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener(object :IbuildClickListener(this){
            override fun Click(v:View) {
                listener?.cancel()
            }
        })

        // Started after the adapter is attached, so results can be displayed as soon as they
        // arrive.
        getPendingApprovalRequests()
    }

    companion object {
        fun newInstance(walletID: ID.Wallet): MilestoneWithdrawFragment {

            val fragment = MilestoneWithdrawFragment()
            val args = Bundle()
            // The wallet must carry a non-null value, or the !! throws before the fragment is
            // created.
            args.putLong(ExtrasTag.walletID.name, walletID.`val`()!!)
            fragment.arguments = args
            return fragment
        }
    }

    private fun getPendingApprovalRequests() {
        var url = FUNDER_URL() + "/approvalrequestspendingwithdrawal" + "?wallet_id=" + walletID
        val request = object :
            IbuildJsonObjectRequest(
                Request.Method.GET,
                url,
                false,
                null,
                false,
                null,
                Response.Listener { response ->
                    if (view == null) return@Listener
                    // The progress bar is hidden for every successful HTTP response, even when the
                    // server check below fails.
                    if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.GONE
                    }
                    // The data array is parsed only when this check passes.
                    val isGoodToProceed = isResponseGoodToProceed_THOROUGH(
                        response,
                        getActivity()
                    )!!
                    if (isGoodToProceed) {
                        try {
                            val jsonArray = response.getJSONArray("data")
                            var length: Int = jsonArray.length()
                            // Items are appended without clearing the list first, so a second load
                            // would add duplicates.
                            for (i in 0 until length) {
                                val jsonObject = getJSONObject(jsonArray, i)
                                val co = SelectableApprovalRequest.fromJson(jsonObject)
                                requests.add(co)
                            }
                            adapter?.notifyDataSetChanged()
                        } catch (ex: Exception) {
                            // An exception thrown while parsing stops the loop, and items added
                            // before it stay in the list.
                            ExceptionHandler.handleAndContinue(
                                ex,
                                AppController.getAppContext(), this@MilestoneWithdrawFragment, url, response
                            )
                        }
                    }

                    // Shown whenever nothing was loaded, whether the data was empty, the check
                    // failed or parsing failed on the first item.
                    if (requests.isEmpty()) {
                        val emptyView = requireView().findViewById<iBUILDTextView>(R.id.empty_view)
                        emptyView.visibility = View.VISIBLE
                    }
                }, Response.ErrorListener { error ->
                    if (view == null) return@ErrorListener
                    // On a network error only a toast is shown: the progress bar and the empty
                    // view are left unchanged.
                    toast(
                        getActivity(),
                        getString(R.string.error_messageunknown)
                    )
                }
            ) {
            override fun getHeaders(): Map<String, String> {
                // Headers are built from the session each time Volley asks for them.
                return getHeadersForJsonUSER(session, this@MilestoneWithdrawFragment)
            }
        }
        // Initial timeout 0 ms, one retry, backoff multiplier 1.
        request.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1f
        )
        // Volley runs the request asynchronously and posts the listeners back to the main thread,
        // which is why both listeners first check that the view still exists.
        AppController.getInstance().addToRequestQueue(request)
    }
}
