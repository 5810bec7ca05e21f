/*
 * Runs a wallets screen with two child containers: the top one shows the wallet list
 * (WalletsFragment) or one wallet's details, and the bottom one shows the chosen wallet's
 * transactions. On resume it asks AppConfig to check the user's basic details, and in the callback
 * it rebuilds the wallet list. Child fragments call back through WalletListener for clicks,
 * selections, filters and deposits. These callbacks share the selected wallet and a map of filter
 * JSON for each wallet. A floating action menu offers transfer, deposit and withdraw. Deposit and
 * withdraw act only after some wallet has been selected.
 */
package global.ibuild.modules.payments_module.fragments

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.TransitionSet
import com.github.clans.fab.FloatingActionMenu
import global.ibuild.R
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.filters.WalletFilter
import global.ibuild.modules.main_files.forms.wallet.WalletTransferActivity
import global.ibuild.modules.main_files.v2.DashListener
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_my_wallets.*
import org.json.JSONObject

class MyWalletsFragment : BaseFragment(), WalletsFragment.WalletListener {
    /**
     * Set by wallet click, wallet selection or the wallet_id argument. Deposit and withdraw check
     * isInitialized before they read it, and filter results are stored under its id.
     */
    private lateinit var selectedWallet:WalletModel
    private var dashListener:DashListener?=null

    /**
     * Filter JSON for each wallet id, handed to TransactionsFragment when that wallet is selected,
     * so a wallet keeps its filters across switches.
     */
    private var filters:MutableMap<ID.Wallet, JSONObject> = mutableMapOf()
    private lateinit var walletsFragment: WalletsFragment
    private var session = SessionManager.session()
    private var mLoader: LoadingView? = null
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_my_wallets,container,false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar,object:View.OnClickListener{
            override fun onClick(v:View){
                // When opened to load an amount, back closes the whole activity. Otherwise it
                // navigates up, and it falls back to finishing the activity if no navigation
                // controller can be found or navigating fails.
                if (arguments!=null && arguments!!.containsKey("amount_to_load")) activity?.finish()
                else {
                    try {
                        Navigation.findNavController(view).navigateUp()
                    }catch (e:Exception){
                        myActivity().finish()
                    }
                }
            }
        })
        initHomeActionBar(toolbar)
        // Non-null only when the host context implements DashListener. It is used after a deposit
        // or withdraw sheet completes.
        dashListener = context as? DashListener

        toolbar2.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar2,object:View.OnClickListener{
            override fun onClick(v:View)=goBack()
        })

        handleWalletActions()

        mLoader = view.findViewById<LoadingView>(R.id.loader)


    }
    private fun handleWalletActions(){
        Utils.setOnClickListener(walletAction,object:View.OnClickListener{
            // The single action button only opens the menu. The toggle listener below swaps which
            // of the two views is visible.
            override fun onClick(v:View)=walletMenu.open(true)
        })
        Utils.setOnClickListener(transfer,object:View.OnClickListener{
            override fun onClick(v:View){
                walletMenu.close(true)
                Utils.startActivity(myActivity(), Utils.Intent(myActivity(), WalletTransferActivity::class.java))
            }
        })
        Utils.setOnClickListener(deposit,object:View.OnClickListener{
            override fun onClick(v:View){
                walletMenu.close(true)
                if(::selectedWallet.isInitialized)onDeposit(selectedWallet.id)
            }
        })
        Utils.setOnClickListener(withdraw,object:View.OnClickListener{
            override fun onClick(v:View){
                walletMenu.close(true)
                if(::selectedWallet.isInitialized)onWithdraw()
            }
        })
        walletMenu.setOnMenuToggleListener(object: FloatingActionMenu.OnMenuToggleListener{
            override fun onMenuToggle(opened: Boolean){
                // Reads walletMenu.isOpened rather than the opened parameter, hiding the button
                // while the menu is open and restoring it when closed.
                when{
                    walletMenu.isOpened ->{
                        hideViews(myActivity(),walletAction)
                        showViews(myActivity(),walletMenu)
                    }else                ->            {
                    hideViews(myActivity(),walletMenu)
                    showViews(myActivity(),walletAction)
                }
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // The loader stays visible until the server-check callback finishes and calls
        // hideProgress.
        mLoader?.visibility = View.VISIBLE
        AppConfig.checkBasicUseDetailsFromServer(session, myActivity(), myActivity()){
            // A wallet_id argument preselects the matching wallet from the session. The key is
            // removed even when no wallet matches, so later resumes do not apply it again.
            if (arguments!=null && arguments!!.containsKey(ExtrasTag.wallet_id.name)){
                arguments?.getLong(ExtrasTag.wallet_id.name)?.also { walletId->
                    session.user.wallets.find { it.id.`val`() == walletId }?.also { selectedWallet = it }
                }.also {
                    arguments?.remove(ExtrasTag.wallet_id.name)
                }
            }
            walletsFragment = WalletsFragment()
            // The same argument bundle, now without wallet_id, is passed on to the list fragment.
            walletsFragment.arguments = arguments
            walletsFragment.setListener(this)
            walletsFragment.selectedWallet = if (::selectedWallet.isInitialized) selectedWallet else null
            switchTo(R.id.top,walletsFragment)
            hideProgress()
        }
    }
    override fun hideProgress() {
        super.hideProgress()
        mLoader?.visibility = View.GONE
    }

    override fun onWalletClick(wallet: WalletModel?, name: View, info: View, balance: View, bg: View){
        wallet?.also { selectedWallet = it }
        // A null wallet throws here, before any transition or toolbar change happens.
        val fragment=SingleWalletFragment.newInstance(wallet?.id ?: throw NullPointerException(),this)
        // Shared-element and enter/exit transitions are attached only on API 21 and above. On
        // older APIs the detail fragment replaces the list without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ChangeBounds().setDuration(500)
            fragment.sharedElementEnterTransition = DetailsTransition()
            fragment.enterTransition = DetailsTransition()
            exitTransition = DetailsTransition()
            fragment.sharedElementReturnTransition = DetailsTransition()
        }
        toolbar.title = wallet!!.name
        // Business wallets show the merchant name, loan-type wallets show the merchant id, and
        // every other type clears the subtitle.
        toolbar.subtitle = when(wallet.type){
            WalletType.BUSINESS ->wallet.merchant_name
            in WalletType.getLoanTypes()->wallet.merchant_id?.toString()
            else -> null
        }
        // Unlike switchTo, this replacement goes on the back stack, so back returns from the
        // details to the list.
        childFragmentManager.beginTransaction().addToBackStack(null)
            .replace(R.id.top, fragment).commit()
    }

    override fun onWalletSelected(wallet:WalletModel?,right:Boolean){
        wallet?.also { selectedWallet = it }
        if (wallet!=null){
            if (toolbar!=null){
                toolbar.title = getString(R.string.your_wallets)
                toolbar.subtitle = ""
                // right = true slides the new transactions in from the right and the old ones out
                // to the left. false mirrors this.
                val enterAnim:Int = if (right) R.anim.slide_in_right_txn else R.anim.slide_in_left_txn
                val exitAnim:Int = if (right) R.anim.slide_out_left_txn else R.anim.slide_out_right_txn
                // Passes the filters stored for this wallet, or null when none were chosen.
                val fragment= TransactionsFragment.newInstance(wallet.id,this,filters[wallet.id])
                switchTo(R.id.bottom,fragment,enterAnim,exitAnim)
            }
        }
    }
    /**
     * Runs a 300 ms bounds change and a transform change at the same time for the detail screen's
     * transitions.
     */
    class DetailsTransition:TransitionSet(){
        init {
            ordering = ORDERING_TOGETHER
            addTransition(ChangeBounds().setDuration(300)).addTransition(ChangeTransform())
        }
    }

    override fun onDeposit(walletID:ID.Wallet?){
        try{
            // Deposits continue only when the user's country id equals the id for KENYA. Any other
            // value, including a missing user or country, shows a toast and stops.
            if (session?.user?.country_id?.`val`() != ClientCountry.KENYA.ibuildCountryId()){
                Utils.toast(myActivity(), R.string.deposits_are_not_supported_in_your_area_yet)
                return
            }
            walletID?.also {
                // An amount_to_load argument is converted with Utils.toBigDecimal and passed to
                // the deposit sheet. When the sheet's callback runs, the host is forced to the
                // wallet tab.
                BottomSheetWallet.newInstance(BottomSheetWallet.Action.DEPOSIT,it, Utils.toBigDecimal(arguments?.getSerializable("amount_to_load"))) {
                    dashListener?.forceNavigateTo(R.id.navigation_wallet)
                }.show(childFragmentManager,"depo")
            }
        }catch(e:Exception){if (!Utils.unattached(e)) throw e}
    }

    private fun onWithdraw(){
        if (!(::selectedWallet.isInitialized)) return
        try{
            BottomSheetWallet.newInstance(BottomSheetWallet.Action.WITHDRAW,selectedWallet.id,null) {
                dashListener?.forceNavigateTo(R.id.navigation_wallet)
            }.show(childFragmentManager,"withdraw")
        }catch(e:Exception){if (!Utils.unattached(e)) throw e}
    }

    /**
     * Puts the wallet list back in the top container and hides the second toolbar.
     */
    fun goBack(){
        switchTo(R.id.top,walletsFragment)
        toolbar2.visibility = View.GONE
    }

    /**
     * Replaces without adding to the back stack. Custom animations apply only when both enter and
     * exit are given. commitAllowingStateLoss does not throw when the commit comes after state is
     * saved.
     */
    private fun switchTo(container:Int,fragment: IbuildFragment,enter:Int?=null,exit:Int?=null){
        try{
            val mFragTransaction = childFragmentManager.beginTransaction()
            if (enter!=null && exit!=null)mFragTransaction.setCustomAnimations(enter, exit)
            mFragTransaction.replace(container, fragment)
            mFragTransaction.commitAllowingStateLoss()
        }catch(e:Exception){if (!Utils.unattached(e)) throw e}
    }

    /**
     * Current filters travel as a JSON string under "filters". Null filters send no extra.
     */
    override fun onFilter(filters: JSONObject?) {
        val extras = mutableMapOf<String,Any>()
        filters?.let {
            extras["filters"] = it.toString()
        }
        goTo(WalletFilter::class.java, false, extras,requestCode = filterRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null){
            // Only OK results carrying data for the filter request are handled. A returned
            // "filters" string replaces this wallet's entry, and its absence removes the entry, so
            // transactions show unfiltered on the next selection.
            if (requestCode == filterRequestCode) {
                data.getStringExtra("filters")?.also {
                    this.filters[selectedWallet.id] = JSONObject(it)
                } ?: run {
                    this.filters.remove(selectedWallet.id)
                }
            }
        }
    }
}
