/*
 * Lets the user release money held against a quotation, or raise a dispute about it, and passes
 * the choice to the host activity through Listener. ViewCreated fills the screen from the
 * `quotation` field if it was set. initData works out the outstanding balance and limits the
 * amount field to between zero and that balance. The action button turns itself off on each tap,
 * and stays off until the host calls enableAction.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.InputFilterMinMax
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.asPrettyCash
import global.ibuild.modules.main_files.custom_views.getNumber
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_release_payment.*
import java.math.BigDecimal

class ReleasePaymentFragment : BaseFragment() {

    var quotation: Quotation? = null
    var listener: Listener? = null
    val session : SessionManager = SessionManager.session()

    /**
     * Set once the view exists. initData returns early until then, so a quotation given before
     * that must go into the `quotation` field.
     */
    var created = false
    /**
     * Outstanding balance. It stays zero until initData runs, so an empty-amount release before
     * then sends zero.
     */
    var amountRequired : BigDecimal = Utils.BD_ZERO
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_release_payment, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The host activity must implement Listener, or this cast throws.
        listener = activity as Listener
        created = true
        quotation?.let { initData(it) }


        Utils.setOnClickListener(reaction, View.OnClickListener {
            listener?.dispute()
        })
        Utils.setOnClickListener(action, View.OnClickListener {
            // An empty amount releases the whole outstanding balance
            if(amountText.text.isEmpty()){
                // Turned off so that repeat taps cannot send a second release. enableAction turns
                // it back on.
                action.isEnabled = false
                listener?.release(amountRequired)
            }else {
                action.isEnabled = false
                listener?.release(amountText.getNumber())
            }
        })
    }

    fun initData(quotation: Quotation?) {
        if (!created || prompt == null) return
        this.quotation = quotation
        prompt?.let {
            prompt.text = getString(R.string.completion_prompt,quotation?.hardware)
            // Total bill minus the amount already released. A null released amount counts as zero.
            // For example, 10000 minus 4000 gives 6000.
            amountRequired = QuotesFragment.total_bill(quotation!!).subtract(quotation?.amount_released?:Utils.BD_ZERO)
            // Limits typed input to the range from "0" to the balance string, for example "6000".
            amountText.filters = arrayOf<InputFilter>(InputFilterMinMax("0", "${amountRequired}"))
            // Uses the quotation's currency first, then the user's session currency id, then
            // "KES".
            val currency = Currency.find(quotation.currency ?: session.getCurrentUserCurrency()?.id?:"KES")
            amountText.hint = amountRequired.asPrettyCash(currency)
        }
    }
    fun enableAction(){
        action.isEnabled = true
    }

    interface Listener {
        fun release(amount: BigDecimal)
        fun goBack()
        fun dispute()
    }
}
