/*
 * Lists the hardwares a user has marked as favorite or recent, fetching them with a Volley request
 * each time the fragment resumes or the user pulls to refresh. The list kind travels in the
 * arguments bundle from newInstance and, lowercased, becomes the marked-type filter in the request
 * URL. A good response with rows fills the adapter, and one without rows shows an empty view whose
 * message depends on the kind. Tapping a row opens that hardware's screen.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity
import global.ibuild.modules.fundimjanja.Adapters.HomeHardwareAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.json.JSONObject

class HardwaresFragment : BaseFragment() {

    companion object {

        fun newInstance(loadType: LoadType) : HardwaresFragment{
            val fragment = HardwaresFragment()
            val args = Bundle()
            // The key must match the one read back in ViewCreated.
            args.putSerializable("loadType", loadType)
            fragment.arguments = args
            return fragment
        }
    }

    enum class LoadType{
        Favorite,
        Recent
    }

    var hardwareAdapter:HomeHardwareAdapter? = null
    internal val session: SessionManager = SessionManager.session()
    private var loadType: LoadType? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hardwares, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Create the fragment through newInstance; without a loadType argument this cast fails.
        loadType = arguments?.getSerializable("loadType") as LoadType

        hardwareAdapter = HomeHardwareAdapter(myActivity(), object: HomeHardwareAdapter.HardwareListener{
            override fun emptyCheck(empty: Boolean) {

            }

            // Passes only the hardware id, under the "id" extra.
            override fun onClick(hardware: Hardware) {
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), HardwareActivity::class.java)
                    .putExtra("id", hardware?.id)
                )
            }

        })
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = hardwareAdapter

        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh), SwipeRefreshLayout.OnRefreshListener{
            loadData()
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means the list is rebuilt from scratch whenever the user comes
        // back to this screen.
        loadData()
    }


    private fun loadData() {
        // Cleared before the request, so the old rows are gone while it runs and stay gone if it
        // fails.
        hardwareAdapter?.clear()
        // For example, Favorite gives a URL ending in
        // "/hardware/?supplier_module_marked.type=favorite".
        val url = AppConfig.SUPPLIER_MODULE() + "/hardware/?supplier_module_marked.type=" + loadType?.name?.toLowerCase(AppConfig.locale())
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        object : IbuildJsonObjectRequest(Request.Method.GET, url, true, null, false, 1,
            Response.Listener<JSONObject> { response ->
                Utils.LogI("RESPONSE", "Response: ", response)
                /**
                 * The response can arrive after the view is destroyed; returning early keeps
                 * requireView from throwing.
                 */
                if (view == null) return@Listener

                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    val data = Utils.getJSONArray(response, "data")
                    if (data.length() > 0) {
                        hideViews(myActivity(), requireView().findViewById<LinearLayout>(R.id.empty_view))
                        for (i in 0 until data.length()) {
                            val hardwareObj = Utils.getJSONObject(data, i)
                            val hardware = Hardware.fromJson(hardwareObj)
                            // Each item is inserted at the front, so the list shows the server's
                            // order reversed: data [A, B, C] ends up as C, B, A.
                            hardwareAdapter?.add(0, hardware)
                        }
                        // One full refresh after all inserts rather than one per item.
                        hardwareAdapter?.notifyDataSetChanged()

                    } else {
                        // Any kind other than Recent gets the favorite message.
                        requireView().findViewById<TextView>(R.id.empty_message).text =
                            if(loadType == LoadType.Recent) getString(R.string.recent_hardwares_will_appear_here) else getString(
                                R.string.favorite_hardwares_will_appear_here)
                        showViews(myActivity(), requireView().findViewById<LinearLayout>(R.id.empty_view))
                    }
                } else {
                    Utils.toast(context, Utils.getMessage(response))
                }

                /**
                 * Reached on both a good and a rejected response, so the spinner stops after any
                 * reply while the view exists.
                 */
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            },
            Response.ErrorListener {
                if (view == null) return@ErrorListener
                // Errors only stop the spinner; no message is shown and the list stays empty.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }) {
            // Every request carries the user's session headers.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }.setRetryPolicy(DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            .run { AppController.getInstance().addToRequestQueue(this) }
    }


}
