/*
 * Lets the user dispute payment on a quotation by picking a reason from a radio group or typing
 * one, then writes a Dispute record under the "disputes" node of the database. The quotation can
 * arrive through initData before or after the view exists, and ViewCreated passes it to initData
 * again once the view is built. Submitting checks the choice, builds the record through
 * createDispute and getReason, then swaps the action row for a chat button. The chat button opens
 * a chat with the quotation's hardware user and finishes the activity.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.POJOs.Dispute
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.activities.ChatActivity

class DisputePaymentFragment: BaseFragment(){

    var quotation: Quotation? = null
    var created = false
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dispute_payment, container, false)

    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException unless the host activity implements
        // ReleasePaymentFragment.Listener, so the fragment can only live in such an activity.
        listener = activity as ReleasePaymentFragment.Listener
        created = true

        if(quotation != null) {
            initData(quotation!!)
        }
        // The free-text field is enabled and shown only while other_radio is checked, and the soft
        // keyboard is requested for it at that point.
        Utils.setOnCheckedChangeListener(view!!.findViewById(R.id.radiogroup), object:RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                view!!.findViewById<EditText>(R.id.other_field).isEnabled = checkedId == R.id.other_radio
                view!!.findViewById<EditText>(R.id.other_field).visibility = if(checkedId == R.id.other_radio) View.VISIBLE else View.GONE
                if(checkedId == R.id.other_radio){
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(view!!.findViewById(R.id.other_field), InputMethodManager.SHOW_IMPLICIT)
                }

            }
        })
        Utils.setOnClickListener(view!!.findViewById(R.id.reaction), object:View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.goBack()
            }
        })
        Utils.setOnClickListener(view!!.findViewById(R.id.action), object:View.OnClickListener{
            override fun onClick(v: View?) {
                var isValidated = true
                // NO_ID means no radio button is checked, so the form fails with a prompt to pick
                // a reason.
                if(view!!.findViewById<RadioGroup>(R.id.radiogroup).checkedRadioButtonId == View.NO_ID){
                    isValidated = false
                    toastLong("Please specify a reason for your dispute")
                }else if(view!!.findViewById<RadioGroup>(R.id.radiogroup).checkedRadioButtonId == R.id.other_radio){
                    // isBlank is also true for empty text, so both "" and "   " fail here.
                    isValidated = (view!!.findViewById<EditText>(R.id.other_field).text.isNotEmpty()) && !view!!.findViewById<EditText>(R.id.other_field).text.isBlank()
                    if(!isValidated){
                        toastLong("Please type in a reason")
                    }

                }
                if(isValidated){
                    val dispute = createDispute()
                    // The record is stored under the key that push() produced in createDispute.
                    // The write is not awaited, so the toast and UI change happen right away.
                    database.child("disputes").child(dispute.id!!).setValue(dispute)
                    Utils.toast(context, getString(R.string.we_will_lookinto_the_issue))
                    // Hiding the action row removes the submit button, so this form cannot send a
                    // second dispute.
                    view!!.findViewById<LinearLayout>(R.id.actions).visibility = View.GONE
                    view!!.findViewById<Button>(R.id.btn_chat).visibility = View.VISIBLE
                    view!!.findViewById<RadioGroup>(R.id.radiogroup).isEnabled = false

                }
            }
        })
        view!!.findViewById<Button>(R.id.btn_chat).setOnClickListener(object: IbuildClickListener(this){
            override fun Click(view: View?) {
                goTo(ChatActivity::class.java, map = mapOf("user_id" to quotation?.hardware_uid, "username" to quotation?.hardware))
                activity?.finish()
            }
        })
    }

    /**
     * push() only generates a fresh unique child key here; nothing is written until the caller
     * calls setValue with that key.
     */
    fun createDispute(): Dispute {
        val ref = database.child("disputes").push()
        return Dispute(ref.key, quotation, getReason(), 0, System.currentTimeMillis())
    }

    var listener: ReleasePaymentFragment.Listener? = null

    /**
     * Stores the quotation for later use by createDispute and the chat button. Before the view
     * exists it returns early, and ViewCreated calls it again.
     */
    fun initData(quotation: Quotation?){
        this.quotation = quotation
        if(!created){
            return
        }


    }

    /**
     * Returns the typed text when other_radio is checked, otherwise the label of the checked radio
     * button. Callers must ensure some button is checked.
     */
    private fun getReason(): String{
       return if(view!!.findViewById<RadioGroup>(R.id.radiogroup).checkedRadioButtonId == R.id.other_radio){
            view!!.findViewById<EditText>(R.id.other_field).getValue()
        }else{
            view!!.findViewById<RadioGroup>(R.id.radiogroup).findViewById<AppCompatRadioButton>(view!!.findViewById<RadioGroup>(R.id.radiogroup).checkedRadioButtonId).text.toString()
        }
    }

}
