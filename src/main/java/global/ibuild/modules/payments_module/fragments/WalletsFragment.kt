/*
 * Shows the session user's wallets as a snapping, scaled carousel with a dash indicator, and
 * reports selection, clicks and deposit requests to a WalletListener. ViewCreated wires things up
 * in this order: the adapter, the snap and scale behaviour, the initial selection and then the
 * item-changed listener. setListener has to be called before the view is created, otherwise the
 * initial onWalletSelected call and any delayed onDeposit are skipped by the null-safe calls.
 * selectedWallet and previousSelection are the only state kept between scroll events.
 */
package global.ibuild.modules.payments_module.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.DashIndicator
import global.ibuild.modules.payments_module.adapters.WalletsAdapter
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class WalletsFragment : IbuildFragment() {
    private val session = SessionManager.session()
    private val user = session.user
    private var walletListener: WalletListener? = null
    private val wallets = user.wallets
    /**
     * Public so a host can preset it before the view is created; ViewCreated then reports it and
     * scrolls to it instead of reporting the first wallet.
     */
    var selectedWallet: WalletModel? = null
    private var adapter: WalletsAdapter? = null
    /**
     * Index of the last centred item, compared with the new index so onWalletSelected can tell
     * whether the carousel moved towards a higher index.
     */
    private var previousSelection = 0

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wallets, container, false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)


        // The click lambda looks the wallet up by position in the adapter's own list and passes
        // the item's views on to the listener unchanged.
        adapter = WalletsAdapter(
            myActivity() as Context,
            wallets
        ) { position, name, info, amount, background ->
            this.walletListener?.onWalletClick(
                adapter?.wallets?.get(position),
                name,
                info,
                amount,
                background
            )
        }

        // Makes one wallet settle in the centre after a fling.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById(R.id.recycler))

        requireView().findViewById<DashIndicator>(R.id.indicator).setItemCount(wallets.size)

        // Items away from the centre shrink to 85% of their size.
        requireView().findViewById<DiscreteScrollView>(R.id.recycler).setItemTransformer(
            ScaleTransformer.Builder()
                .setMinScale(0.85f)
                .build()
        )

        requireView().findViewById<DiscreteScrollView>(R.id.recycler).adapter = adapter

        // With no preset wallet and a listener present, the first wallet is reported as the
        // initial selection; otherwise the preset wallet, possibly null, is reported and the
        // carousel jumps to its index.
        if (selectedWallet == null && this.walletListener != null && wallets.isNotEmpty()) {
            walletListener?.onWalletSelected(wallets[0], true)
        } else {
            walletListener?.onWalletSelected(selectedWallet, true)

            val index: Int? = adapter?.wallets?.indexOfFirst { it.id == selectedWallet?.id }

            if (index != null)
                (requireView().findViewById<DiscreteScrollView>(R.id.recycler)).scrollToPosition(index)
        }

        requireView().findViewById<DiscreteScrollView>(R.id.recycler)
            .addOnItemChangedListener(object :
                DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
                // Fires whenever the centred item changes, with i as an index into this fragment's
                // wallets list; moving from 1 to 2 reports true, from 2 to 1 reports false.
                override fun onCurrentItemChanged(holder: RecyclerView.ViewHolder?, i: Int) {
                    selectedWallet = wallets[i]
                    walletListener?.onWalletSelected(selectedWallet, previousSelection < i)
                    previousSelection = i
                    requireView().findViewById<DashIndicator>(R.id.indicator).setSelected(i)
                }
            })

        // When the arguments carry amount_to_load, the wallet chosen for this context is centred
        // and the listener is asked to start a deposit into it; an id not found in the list
        // returns early with no deposit.
        if (arguments != null && arguments!!.containsKey("amount_to_load")) {
            val selectedWalletToPerformAction =
                Utils.selectedWalletForContext(session, myActivity() as Context)

            if (selectedWalletToPerformAction != null) {
                val index =
                    wallets.indexOfFirst { it.id.`is`(selectedWalletToPerformAction) }

                if (index < 0 || wallets.size <= index) return

                requireView().findViewById<DiscreteScrollView>(R.id.recycler).scrollToPosition(index)

                // Handler() uses the current thread's looper, so onDeposit runs on that thread
                // 1500 ms after the scroll is requested.
                Handler().postDelayed(Runnable {
                    walletListener?.onDeposit(selectedWalletToPerformAction)
                }, 1500)
            }

        }

    }


    fun setListener(listener: WalletListener) {
        this.walletListener = listener
    }

    /**
     * Implemented by the host; right is true when selection moved to a higher index, and also on
     * the initial report.
     */
    interface WalletListener {
        fun onWalletSelected(wallet: WalletModel?, right: Boolean)

        fun onWalletClick(
            wallet: WalletModel?,
            name: View,
            info: View,
            balance: View,
            bg: View
        )

        fun onDeposit(walletID: ID.Wallet?)
        fun onFilter(filters: JSONObject?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }
}
