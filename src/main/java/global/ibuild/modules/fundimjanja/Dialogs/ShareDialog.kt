/*
 * Builds a dialog whose child views grow and fade into place, and whose share button opens the
 * system share chooser with a plain-text message. All the work happens in onCreateDialog. It
 * inflates the layout, sets each child's starting state, animates every child to full size, and
 * then wires the button. The message is built from the app's share text and store link strings.
 */
package global.ibuild.modules.fundimjanja.Dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import global.ibuild.R
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils

// Custom Dialog class
class ShareDialog : DialogFragment() {


    var share: Button? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialogview = this.activity?.layoutInflater?.inflate(R.layout.dialog_share, null, false)

        val builder = AlertDialog.Builder(this.activity!!)
                .setView(dialogview)
        val dialog = builder.create()

        // Animate
        val viewGroup = dialogview as LinearLayout

        // Every child starts at 30% of its size and fully transparent, which gives the second loop
        // a state to animate from.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            child.scaleX = 0.3f
            child.scaleY = 0.3f
            child.alpha = 0f
        }

        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            // All children run the same 500 ms animation at once, slowing down as they reach full
            // size and full opacity.
            child.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500).interpolator = DecelerateInterpolator()
        }

        share = dialogview.findViewById<Button>(R.id.share)!!
        share?.setOnClickListener(object : IbuildClickListener(share!!.context) {
            override fun Click(v: View) {
                val sendIntent = Utils.Intent(Intent.ACTION_SEND)
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                sendIntent.type = "text/plain"
                // share_text is used as a format string, and store_url fills its placeholder.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text), getString(R.string.store_url)))
                Utils.startActivity(activity, Intent.createChooser(sendIntent, "Send to ..."))

                // The dialog closes as soon as the chooser is launched, without waiting for any
                // share result.
                dialog.dismiss()
            }
        })


        return dialog
    }


}
