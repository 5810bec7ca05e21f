/*
 * Collects the bank and account number for a wallet payment step. Tapping the bank field opens a
 * bottom sheet listing the banks from AppConfig; the pick is kept in selectedBank and shown in the
 * field. Entering account data enables the action button. The action button passes the incoming
 * arguments, with the bank and account added, to the listener's goNext, but only once a bank has
 * been picked.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.support_modules.helpers.AppConfig

class BankFragment : WalletSheetFragment() {
    /**
     * Stays null until the bottom-sheet callback sets it, and the action button does nothing while
     * it is null.
     */
    var selectedBank: GridSelection? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bank, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        requireView().findViewById<TextInput>(R.id.bank).setOnClickListener {
            // Each map entry becomes one GridSelection, with the key as the value and the map
            // value as the shown title.
            val bankItems = AppConfig.getiPayBanks().map {
                GridSelection(value = it.key, title = it.value)
            }

            BottomSpinner.newInstance(bankItems.toMutableList(), null, null,
                SheetSelectionAdapter.ItemLayout.Padded) { grid ->
                selectedBank = grid
                requireView().findViewById<TextInput>(R.id.bank).text = grid.title
            }.show(childFragmentManager, "banks")
        }

        // The button is enabled on account data and is never disabled again here.
        requireView().findViewById<TextInput>(R.id.bankaccount).setOnData {
            requireView().findViewById<TextView>(R.id.btn_action).apply {
                isEnabled = true
            }
        }

        requireView().findViewById<TextView>(R.id.btn_action).setOnClickListener {
            val bank = selectedBank ?: return@setOnClickListener
            listener?.let {
                // Reuses this fragment's own arguments when present, so keys from earlier steps
                // carry forward; otherwise it starts from an empty Bundle.
                it.goNext((arguments ?: Bundle()).apply {
                    // The picked bank's value is stored as text here.
                    putString("bank", bank.value.toString())
                    putString("account",
                        requireView().findViewById<TextInput>(R.id.bankaccount).text)
                })
            }
        }
    }
}
