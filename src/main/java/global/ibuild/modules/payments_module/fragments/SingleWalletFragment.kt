/*
 * Shows one wallet's available, overall and outgoing-held amounts. newInstance stores the wallet
 * id in the arguments bundle and sets the listener. ViewCreated reads the id back under the same
 * ExtrasTag key, looks the wallet up with WalletModel.find, and fills the three TextViews only
 * when a model is found.
 */
package global.ibuild.modules.payments_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel

class SingleWalletFragment : IbuildFragment() {
    private var walletID: ID.Wallet? = null
    private var walletModel: WalletModel? = null
    private var walletListener: WalletsFragment.WalletListener? = null


    companion object {
        /**
         * Use this rather than the bare constructor: it is the only place here that sets
         * walletListener and puts the id into arguments.
         */
        fun newInstance(walletID: ID.Wallet, listener: WalletsFragment.WalletListener): SingleWalletFragment {
            return SingleWalletFragment().apply {
                setListener(listener)
                val bundle = Bundle().apply {
                    putLong(ExtrasTag.walletID.name, walletID.`val`())
                }

                arguments = bundle
            }
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_single_wallet, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // A missing key yields 0, and missing arguments pass null to wrap.
        walletID = ID.Wallet.wrap(arguments?.getLong(ExtrasTag.walletID.name, 0))
        walletModel = WalletModel.find(walletID)

        // When find returns null, the views keep whatever text the layout gives them.
        walletModel?.also { walletModel ->
            requireView().findViewById<TextView>(R.id.available).text =
                    CurrencyQuantity(
                            walletModel.current_balance.subtract(walletModel.held_amount),
                            walletModel.code
                    ).prettyString()

            // Unlike the available line, the overall and held amounts go through
            // Utils.getCurrencyQuantity, which is also given the canonical values.
            requireView().findViewById<TextView>(R.id.overral_balance).text = Utils.getCurrencyQuantity(walletModel.current_balance, walletModel.code, walletModel.canonical_current_balance).prettyString()

            requireView().findViewById<TextView>(R.id.outgoing_held_amount).text = Utils.getCurrencyQuantity(walletModel.held_amount, walletModel.code, walletModel.canonical_held_amount).prettyString()
        }

    }

    private fun setListener(listener: WalletsFragment.WalletListener) {
        walletListener = listener
    }
}
