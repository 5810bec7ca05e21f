/*
 * Collects a first name and surname as one step of a flow hosted by an activity that implements
 * LoginProcessFlow. View setup wires the next and back buttons and prefills both fields from the
 * fragment arguments. On next, both fields must pass K.validated and contain no digits before
 * next() runs. next() hands the two values to the flow in a Bundle. When the session is
 * registering another user, the title text changes and the names are also stored in the session.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.SessionManager

class BasicInfoFragment : BaseFragment() {
    /**
     * Null when the hosting activity does not implement LoginProcessFlow; the back and next
     * actions then do nothing.
     */
    private var flowProcess: LoginProcessFlow? = null
    private val session = SessionManager.session()
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_basic_info, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        flowProcess = activity as? LoginProcessFlow
        if(session.isRegisteringAnotherUser())(requireView().findViewById<iBUILDTextView>(R.id.username_title)).text = getString(R.string.user_x_name)
        Utils.setOnClickListener(requireView().findViewById<FloatingActionButton>(R.id.btn_next), View.OnClickListener {
            if(K.validated(requireView().findViewById<AppCompatEditText>(R.id.firstname), requireView().findViewById<TextInputEditText>(R.id.surname))){
                // Only reached after K.validated returns true. A value such as "Ann2" in either
                // field shows the numbers_not_allowed toast, and the flow does not advance.
                if(!Utils.stringContainsNumber(requireView().findViewById<AppCompatEditText>(R.id.firstname).getValue())&&!Utils.stringContainsNumber(requireView().findViewById<TextInputEditText>(R.id.surname).getValue())){
                   next()
                }else Utils.toast(myActivity() as Context, getString(R.string.numbers_not_allowed))
            }
        })
        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.btn_back), View.OnClickListener { flowProcess?.goBack() })
        // Reads the same firstName and surname keys that next() writes into its bundle.
        if(arguments!=null){
            requireView().findViewById<AppCompatEditText>(R.id.firstname).setText(arguments?.getString("firstName"))
            requireView().findViewById<TextInputEditText>(R.id.surname).setText(arguments?.getString("surname"))
        }
    }
    private fun next(){
        // Stores the names in the session before the flow moves on, but only when registering
        // another user.
        if (session.isRegisteringAnotherUser()) {
            session.setFirstNameUserX(requireView().findViewById<AppCompatEditText>(R.id.firstname).getValue())
            session.setSurnameUserX(requireView().findViewById<TextInputEditText>(R.id.surname).getValue())
        }
        // The values are read from the fields again at the moment of the click.
        val bundle = Bundle()
        bundle.putString("firstName", requireView().findViewById<AppCompatEditText>(R.id.firstname).getValue())
        bundle.putString("surname", requireView().findViewById<TextInputEditText>(R.id.surname).getValue())
        flowProcess?.proceedToNextPage(bundle)
    }
}
