/*
 * Builds the busy dialog in code, with no layout file: a horizontal row holding a spinner and a
 * text. The message reaches the dialog through the fragment's arguments, so it should be created
 * with newInstance.
 */
package global.ibuild.modules.fundimjanja.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * The module's busy dialog: a spinner beside a message.
 */
class Progress : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 20 dp in pixels, e.g. 60 px at density 3.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(requireContext())
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER_VERTICAL
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(requireContext()))
        val message = TextView(requireContext())
        message.setPadding(padding, 0, 0, 0)
        // This is null, leaving the text empty, when the fragment was created without newInstance.
        message.text = arguments?.getString(MESSAGE)
        content.addView(message)
        return AlertDialog.Builder(requireContext())
                .setView(content)
                .create()
    }

    companion object {
        private const val MESSAGE = "message"

        fun newInstance(message: String): Progress {
            val fragment = Progress()
            // Keeping the message in the arguments bundle lets it come back when the fragment
            // manager recreates the dialog.
            fragment.arguments = Bundle().apply { putString(MESSAGE, message) }
            return fragment
        }
    }
}
