/*
 * Shows the list page of the hardware pager, filled from a JSON array string that the owning
 * screen passes to initData. Each row tap either opens the quotes screen or starts
 * MyHardwareActivity for that hardware's id. Swipe-to-refresh and onResume do not fetch anything
 * here; they call the MultiRefreshListener given to newInstance, and the owner answers by calling
 * initData again. That call clears and refills the adapter and stops the spinner.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Activities.MyHardwareActivity
import global.ibuild.modules.fundimjanja.Adapters.DrawerHardwareAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_my_hardwares.*

import org.json.JSONArray
import org.json.JSONException

class MyHardwares : BaseFragment() {

    /**
     * Set only by newInstance and not stored in the arguments bundle, so on any other instance it
     * stays null and refresh requests do nothing.
     */
    private var multiRefreshListener:MultiRefreshListener? = null
    var adapter: DrawerHardwareAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost its refresh listener,
        // and MyHardwaresMain fills the new page it made. It is removed, so the pager shows that one.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_hardwares, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The adapter callback passes the tapped hardware and a string tag. "quotes" opens the
        // viewQuotes destination with a title argument, and every other value opens
        // MyHardwareActivity.
        adapter = DrawerHardwareAdapter(myActivity() as Context, listener = { hardware, next ->
            if (next == "quotes")
                Navigation.findNavController(myActivity() as Activity, R.id.navHostFragment).navigate(R.id.viewQuotes, Bundle().apply {
                    putString(ExtrasTag.title.name, getString(R.string.open_quotes))
                })
            else
                Utils.startActivity(this, Utils.Intent(myActivity() as Context, MyHardwareActivity::class.java).putExtra(ExtrasTag.hardware_id.name, hardware.id))
        })

        adapter?.viewType = 0

        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        // The spinner this starts is turned off only in initData.
        Utils.setOnRefreshListener(refresh, SwipeRefreshLayout.OnRefreshListener { multiRefreshListener?.onRefresh() })
    }

    /**
     * Throws JSONException unless data is a JSON array of objects; for example, a two-object array
     * gives two rows in array order. Null data just leaves the list cleared. Before ViewCreated
     * the adapter is null, so the clear and adds are skipped and the data is dropped.
     */
    @Throws(JSONException::class)
    fun initData(data: String?) {

        adapter?.clear()

        data?.let {
            val arr = JSONArray(data)
            val hardwares = (0 until arr.length()).map { Hardware.fromJson(arr.getJSONObject(it)) }
            hardwares.forEach { adapter?.add(it) }
        }

        // The synthetic view reference is null when no view exists yet.
        if (refresh != null) refresh.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        // Asks the owner to reload only when the list already has items.
        if (!adapter?.isEmpty()!!) {
            multiRefreshListener?.onRefresh()
        }
    }

    companion object {

        fun newInstance(data: String?, refreshListener: MultiRefreshListener): MyHardwares {
            val fragment = MyHardwares()
            fragment.multiRefreshListener = refreshListener
            val bundle = Bundle()
            bundle.putString("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Implemented by the owner; one call reloads data for both pages.
     */
    interface MultiRefreshListener {
        fun onRefresh()
    }
}
