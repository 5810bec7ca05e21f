/*
 * Sign-up screen that slides its email field, username field and sign-up button in one after
 * another when the view is created. Tapping sign-up only marks an empty username as required. The
 * terms link opens the URL from the string resources in a viewing app.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import androidx.fragment.app.Fragment
import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.fragment_sign_up.*

class SignUpFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animateIn()
        // The only check is for an empty username. A filled username leads to no further action in
        // this handler.
        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.sign_up), View.OnClickListener {
            if(username.text.isEmpty())
                username.error = "Required"
        })

        Utils.setOnClickListener(accept_terms, View.OnClickListener {
            val browserIntent = Utils.Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(getString(R.string.url_terms))
            Utils.startActivity(this, browserIntent)
        })
    }

    fun animateIn(){
        for (view in arrayOf<View>(email,
                username,
                sign_up
        )) {
            // Hidden and shifted right first, so that the animation below starts from this offset.
            view.alpha = 0F
            view.translationX = 200f
        }
        for ((i, view) in arrayOf<View>(email,
                username,
                sign_up
        ).withIndex()) {
            // Staggered by index: email starts at 0 ms, username at 250 ms and sign_up at 500 ms.
            // Each fades in over 500 ms, so the last view finishes at 1000 ms.
            view.animate()
                    .setStartDelay(i * 250L)
                    .alpha(1f)
                    .translationX(1f)
                    .setDuration(500)
                    .setInterpolator(DecelerateInterpolator())
        }
    }

}
