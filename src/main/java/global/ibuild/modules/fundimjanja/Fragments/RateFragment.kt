/*
 * Shows a screen where the user rates a hardware item with stars and a comment. newInstance stores
 * the hardware id and name in the fragment arguments. ViewCreated reads them back, puts the name
 * into the prompt and wires the action button. A click with a non-empty comment sends the rating
 * and comment through HardwareUtils.rateHardware. Its callback thanks the user, finishes the
 * activity and sets "modified" in the default shared preferences.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.main_files.custom_views.value
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

class RateFragment : BaseFragment() {
    /**
     * This is null when the "id" argument is missing or is not an ID.Hardware. It is still passed
     * to rateHardware as is.
     */
    var hardware_id: ID.Hardware? = null
    var settings: SharedPreferences? = null
    companion object {
        /**
         * The keys "id" and "hardware" must match the keys read back in ViewCreated.
         */
        fun newInstance(hardware_id: ID.Hardware?, hardware: String?): RateFragment {
            val args = Bundle()
            args.putSerializable("id", hardware_id)
            args.putString("hardware", hardware)
            val fragment = RateFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rate, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        val id = arguments?.getSerializable("id")
        // A type check is used instead of a cast, so a wrong type gives null rather than an
        // exception.
        hardware_id = if (id is ID.Hardware) id else null
        settings = PreferenceManager.getDefaultSharedPreferences(activity!!)
        val prompt = requireView().findViewById<TextView>(R.id.prompt)
        val str = prompt.text.toString()
        // The match on "A hardware" ignores case. When the name was null or never set, the default
        // "this hardware" is used instead.
        prompt.setText(str.replace("A hardware", arguments?.getString("hardware", "this hardware")!!, true))

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.action), object: View.OnClickListener {
            override fun onClick(v: View?) {
                val comment = requireView().findViewById<EditText>(R.id.comment)
                // An empty comment blocks the request and shows a toast.
                if(comment.value.length == 0)  Utils.toast(activity as Context, getString(R.string.please_leave_a_comment))
                else {
                    // The rating is read when the button is clicked, so it reflects the stars as
                    // they are at that moment.
                    val rating = requireView().findViewById<ScaleRatingBar>(R.id.simpleRatingBar).rating
                    val comment = requireView().findViewById<EditText>(R.id.comment).text.toString()
                    HardwareUtils.rateHardware(myActivity() as Activity,  hardware_id, Pair(rating, comment), { _ ->
                        Utils.toast(myActivity() as Context, getString(R.string.thank_you_for_your_feedback))
                        activity!!.finish()
                        // finish() does not stop this callback, so the "modified" flag is still
                        // written after the activity is asked to close.
                        settings!!.edit().putBoolean("modified", true).apply()
                    }, this@RateFragment::showProgress, this@RateFragment::hideProgress)
                }

            }
        })
    }

}
