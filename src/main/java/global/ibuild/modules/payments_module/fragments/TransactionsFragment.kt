/*
 * Shows a paged list of payment statements for one wallet, fetched from the server with Volley.
 * ViewCreated wires the recycler, a load-more scroll listener, pull-to-refresh and the search
 * field's filter button, then loads the first page. getStatementData builds the URL, shows
 * progress and queues the request; on a good response processData appends the rows and
 * currentPageNumber advances. A refresh resets the page to 1 and clears the rows, while load-more
 * keeps them. newInstance puts the wallet id into arguments and sets filters and walletListener on
 * the instance itself.
 */
package global.ibuild.modules.payments_module.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.main_files.custom_views.SearchField
import global.ibuild.modules.main_files.filters.FilterUtils
import global.ibuild.modules.payments_module.adapters.TransactionsAdapter
import global.ibuild.modules.payments_module.models.Statement_List_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class TransactionsFragment : BaseFragment() {

    private val TAG = this.javaClass.simpleName

    private var walletID: ID.Wallet? = null
    private var adapter: TransactionsAdapter? = null
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    var walletListener: WalletsFragment.WalletListener? = null
    private var filters: JSONObject? = null

    /**
     * The session is taken when the fragment is constructed, and userType is read from it only
     * once, so a later change of logged-in user type is not seen by this instance.
     */
    val session = SessionManager.session()
    private val userType = session.userTypeCurrentlyLoggedIn
    /**
     * Page sent with each request; it starts at 1 and grows only after a good response, so a
     * failed page is asked for again with the same number.
     */
    private var currentPageNumber = 1


    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_transactions2, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // When the key is absent getLong gives 0; when arguments itself is null, a null is passed
        // to wrap.
        walletID = ID.Wallet.wrap(arguments?.getLong(ExtrasTag.walletID.name, 0))

        adapter = TransactionsAdapter(myActivity() as Context, ArrayList())
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)


        // implement scroll listener
        this.scrollListener = RecyclerViewLoadMoreScroll(requireView().findViewById<IbuildRecyclerView>(
            R.id.recycler
        ).layoutManager as LinearLayoutManager)
        // Load-more passes true, so the page counter and the rows already shown are kept.
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getStatementData(true)
            }
        })

        // scrollListener was assigned just above, so the throw branch is not reached here.
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).addOnScrollListener(
            scrollListener
                ?: throw NullPointerException())

        // A pull-to-refresh uses the default false, which resets the page to 1 and empties the
        // list before reloading.
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh), object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getStatementData()
            }

        })

        // Filters from newInstance go into the search field before the first load, because
        // getStatementData reads filters from the search field, not from this fragment's field.
        requireView().findViewById<SearchField>(R.id.search).filters = filters
        // The button handler is attached in a posted runnable, so it runs after the current
        // message; it hands the search field's current filters to walletListener, if one is set.
        requireView().findViewById<SearchField>(R.id.search).post {
            requireView().findViewById<SearchField>(R.id.search)
                .btnFilter.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        walletListener?.onFilter(requireView().findViewById<SearchField>(R.id.search).filters);
                    }
                })

        }

        getStatementData()


    }

    private fun getStatementData(more: Boolean = false) {
        var url: String
        if (walletID != null) {



            // The URL is built even when this id is null, but it is only sent after the null check
            // below.
            val id = WalletUtils.ensureId(session)

            if (!more) {
                // You are Checking for a new data, So Clear out any previous data we had!!
                this.currentPageNumber = 1
                adapter?.statements?.clear()
                // Notifying right after clearing removes the old rows from the screen before the
                // new page arrives.
                adapter?.notifyDataSetChanged()
            }


            // Contractors hit the businesses endpoint, other users the users endpoint; for an id
            // of 7 the URL is the base followed by "/7/payments/?wallet_id=" and the wallet id's
            // string form.
            if (userType == AppConfig.contractor) {
                url = "${AppConfig.BUSINESSES_URL()}/$id/payments/?wallet_id=$walletID"
            } else {
                url = "${AppConfig.USERS_LISTS()}/$id/payments/?wallet_id=$walletID"
            }

            if (id != null) {

                this.showProgress()

                // Filters are added after the endpoint is chosen, so they apply to both user
                // types.
                url = FilterUtils.applyFilters(url, requireView().findViewById<SearchField>(R.id.search).filters)

                // -------------- Start the Request -------------------
                val jsonReq: IbuildJsonObjectRequest =
                    object : IbuildJsonObjectRequest(
                        Request.Method.GET, url, false, null, true, this.currentPageNumber,
                        object : Response.Listener<JSONObject> {
                            override fun onResponse(response: JSONObject) {
                                Utils.LogI(TAG, "ALL STATEMENTS Response: ", response)

                                hideProgress()
                                // hideProgress already returns on a missing view; this return
                                // keeps a late response from touching a destroyed view.
                                if (view == null) return

                                val isGood =
                                    AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity() as Context)
                                if (isGood) {
                                    processData(response)
                                    // Incremented only after processData, so the next load-more
                                    // asks for the following page.
                                    currentPageNumber++
                                }
                            }
                        },
                        object : Response.ErrorListener {
                            override fun onErrorResponse(error: VolleyError) {

                                hideProgress()
                                // On error the page number is left unchanged.
                                Utils.toastException(activity, error)
                            }
                        }) {
                    override fun getHeaders(): Map<String, String> {
                        // Headers are built for each request from the current session.
                        val headers = AppConfig.getHeadersForJsonUSER(session, this@TransactionsFragment)
                        return headers
                    }
                }

                jsonReq.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

                AppController.getInstance().addToRequestQueue(jsonReq, "re_login_social")
            } else {
                Utils.LogE("Null ID in getStatementData")
            }
        } else {
            Utils.LogE("Null Wallet ID in getStatementData")
        }
    }

    /**
     * Parses each element of the "data" array with fromJson and appends the results to the
     * adapter. With three elements, three rows are added after the existing ones. A missing "data"
     * array changes nothing and leaves the scroll listener unreleased; an empty array still
     * notifies and calls setLoaded.
     */
    private fun processData(rawData: JSONObject) {
        var arrayList: ArrayList<Statement_List_Model> =
            ArrayList<Statement_List_Model>()
        val dataArray = rawData.optJSONArray("data")

        if (dataArray != null) {

            //check if data was found!!
            if (dataArray.length() > 0) {
                for (i in 0 until dataArray.length()) {
                    val jobject = dataArray.getJSONObject(i)
                    val sp = Statement_List_Model.fromJson(
                        jobject, session
                    )
                    arrayList.add(sp)
                }
            }

            adapter?.statements?.addAll(arrayList)
            adapter?.notifyDataSetChanged()
            scrollListener?.setLoaded()
        }
    }


    /**
     * With no rows yet the full-screen loader is shown; otherwise the adapter adds a loading row
     * at the end of the list.
     */
    override fun showProgress() {
        if (adapter?.statements?.isEmpty() == true) {
            requireView().findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
            return
        } else
            adapter?.addLoadingView()
    }

    /**
     * Runs in onResponse before processData, so the emptiness check below sees the list as it was
     * when showProgress ran.
     */
    override fun hideProgress() {
        if (view == null) return
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
        if (requireView().findViewById<ProgressBar>(R.id.loader) != null)
            requireView().findViewById<ProgressBar>(R.id.loader).setVisibility(View.GONE)
        requireView().findViewById<ProgressBar>(R.id.loader)?.let{
            it.visibility = View.GONE

            // A loading row exists only if the list was non-empty when showProgress ran, so it is
            // removed only in that case; on the first page only the full-screen loader was shown.
            if (adapter?.statements?.isEmpty() == false)
                adapter?.removeLoadingView()
        }
    }



    companion object {

        /**
         * Filters and the listener are set directly on the instance and not stored in arguments;
         * only the wallet id, as a long, goes into the bundle.
         */
        fun newInstance(walletID: ID.Wallet, walletListener: WalletsFragment.WalletListener, filters: JSONObject? = null) =
            TransactionsFragment().apply {
                this.filters = filters
                this.walletListener = walletListener
                arguments = Bundle().apply {
                    putLong(ExtrasTag.walletID.name, walletID.`val`())
                }
            }
    }

}
