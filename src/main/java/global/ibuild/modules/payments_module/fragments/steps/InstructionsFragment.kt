/*
 * Shows numbered payment instructions for the Airtel or EazyPay channel, filled in with the amount
 * and account from the given metadata. newInstance sets the channel and metadata directly as
 * fields. ViewCreated then builds the instruction strings, renders each one as HTML in its own
 * TextView, and wires the action button to copy the account to the clipboard and confirm with a
 * toast.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity

class InstructionsFragment : WalletSheetFragment() {

    companion object {
        fun newInstance(channel: Channel, metaData: Map<String, String>) =
            InstructionsFragment().apply {
                this.metaData = metaData
                this.channel = channel
            }
    }

    enum class Channel {
        Airtel,
        EazyPay
    }

    /**
     * Only the "account" and "amount" keys are read. A missing key becomes an empty string rather
     * than failing.
     */
    private var metaData: Map<String, String>? = null
    private var channel: Channel? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_instructions, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        val account = metaData?.get("account") ?: ""

        // The channel must be set through newInstance, because the non-null assertion throws
        // otherwise.
        getInstructions(channel!!,  metaData?.get("amount") ?: "", account).forEach { addInstruction(it) }

        requireView().findViewById<TextView>(R.id.btn_action).setOnClickListener {
            // Copies the same account value that the instructions show as the reference or account
            // number, so the user can paste it in their payment app.
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText("Ibuild", account)
            )

            Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.copied_to_clipboard))
        }
    }

    /**
     * Each call appends one TextView at the end of the container, so list order is display order.
     * A null string gives an empty TextView.
     */
    private fun addInstruction(i: String? = null){
        requireView().findViewById<LinearLayout>(R.id.instructions).addView(
            TextView(activity!!).apply {
                // toHtml turns the font and bold tags in each line into styled text, highlighting
                // the business number, amount and account.
                text = i?.toHtml()
            }
        )
    }

    /**
     * Returns nine lines for either channel, with the amount and account placed inside them. For
     * example, amount "500" shows as "KSh. 500.00".
     */
    private fun getInstructions(channel: Channel, amount: String, account: String): List<String>{
        return when (channel) {
            Channel.Airtel -> mutableListOf(
                "1. Go to the Airtel Money menu on your phone.",
                "2. Select To Make Payments.",
                "3. Select Pay Bill Option.",
                "4. Select Others.",
                "5. Enter the Business name <font color='#00A4E4'> <b>510800</b></font>.",
                "6. Enter the EXACT amount(<font color='#00A4E4'> <b>KSh. $amount.00</b></font>).",
                "7. Enter your PIN.",
                "8. Enter <font color='#00A4E4'> <b>$account</b></font> as the Reference and then send the money.",
                "9. You will receive a transaction confirmation SMS from Airtel Money."
            )

            Channel.EazyPay -> mutableListOf(
                "1. Log in to your EazzyBanking App or Equitel Menu.",
                "2. Click the + button and Select Paybill Option.",
                "3. Enter Business Number: <font color='#00A4E4'> <b>510800</b></font>.",
                "4. Enter <font color='#00A4E4'> <b>$account</b></font> as the Account Number.",
                "5. Enter the EXACT amount (<font color='#00A4E4'> <b>KSh. $amount.00</b></font>).",
                "6. Then click PAY/Send.",
                "7. Complete your transaction on your phone.",
                "8. You will receive a transaction confirmation SMS from EQUITY BANK.",
                "9. You will also receive a courtesy transaction confirmation SMS from iPay."
            )
        }

    }
}
