/*
 * Lets the user choose a payment gateway (M-Pesa, iPay or Airtel) for a deposit or a withdrawal.
 * newInstance stores the action in the arguments, and ViewCreated reads it back. One shared click
 * listener puts the chosen gateway into a new Bundle and advances the flow through the listener.
 * For an iPay withdrawal, it first inserts a BankFragment step so bank details are collected. An
 * "emulated" label and the visibility of the Airtel and iPay buttons depend on flags from the
 * current session.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.enums.GateWay
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet.Action
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class GatewayFragment : WalletSheetFragment() {
    companion object {
        fun newInstance(action: Action): GatewayFragment {
            return GatewayFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("action", action)
                }
            }
        }
    }

    /**
     * The default is replaced in ViewCreated by the "action" argument, so instances are expected
     * to come from newInstance.
     */
    private var action = Action.DEPOSIT

    private val session = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gateway, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        action = arguments?.getSerializable("action") as Action
        val emulationMode = session.emulatePaymentServices()
        val withDrawalAction = action == Action.WITHDRAW

        requireView().findViewById<TextView>(R.id.emulated).apply {
            // GONE, not INVISIBLE, so the label takes no layout space outside emulation mode.
            visibility = if (emulationMode) View.VISIBLE else View.GONE
        }

        Utils.setOnClickListener(requireView().findViewById<ImageView>(R.id.btn_mpesa), clicker)
        Utils.setOnClickListener(requireView().findViewById<ImageView>(R.id.btn_ipay), clicker)
        Utils.setOnClickListener(requireView().findViewById<ImageView>(R.id.btn_airtel), clicker)

        // All three buttons are wired above. Hiding a button is what keeps its gateway unreachable
        // when its pre-release feature is off.
        if (!session.enablePreReleaseFeature(128)) {
            activity?.let { hideViews(it, requireView().findViewById<ImageView>(R.id.btn_airtel)) }
        }

        if (!session.enablePreReleaseFeature(4)) {
            activity?.let { hideViews(it, requireView().findViewById<ImageView>(R.id.btn_ipay)) }
        }
    }

    /**
     * A property initializer runs at construction, so the listener already exists when ViewCreated
     * registers it.
     */
    private val clicker = object : IbuildClickListener(this) {

        override fun Click(v: View?) {
            val args = Bundle()

            when (v?.id) {
                R.id.btn_ipay -> {
                    args.putSerializable("gateway", GateWay.IPAY)

                    // The bank step is added before goNext below, so an iPay withdrawal moves on
                    // to BankFragment, while an iPay deposit skips it.
                    if (action == Action.WITHDRAW) {
                        listener?.addNextStep(BankFragment())
                    }
                }

                R.id.btn_mpesa -> args.putSerializable("gateway", GateWay.MPESA)
                R.id.btn_airtel -> args.putSerializable("gateway", GateWay.AIRTEL)
            }

            // Runs for every click, even an unmatched id, in which case args holds no gateway. The
            // Bundle carries only "gateway", not the action.
            listener?.goNext(args)
        }
    }
}
