/*
 * Shows a bottom sheet that asks for a password and runs a callback when the typed text matches
 * it. newInstance creates the fragment and passes the expected password and the success callback
 * through initItems, which must happen before the sheet is shown. onCreateDialog keeps the dialog
 * and, once it is shown, captures its BottomSheetBehavior. onViewCreated wires the input and
 * buttons: the action button compares the input with the stored password, then either closes the
 * sheet and calls onSuccess or shows the error text. Both click handlers use the dialog and
 * behavior fields, which are set only after the dialog is shown.
 */
package global.ibuild.modules.main_files.v2

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.shared_files.Utils

class FeatureUnlock: BottomSheetDialogFragment() {
    /**
     * Expected answer set by initItems; the action button compares the trimmed input with it,
     * ignoring case.
     */
    private var password = ""
    private lateinit var dialog:BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Starts as a no-op and is replaced by initItems; runs only after the sheet has been dismissed
     * on a match.
     */
    private var onSuccess = fun(){}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what initItems set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Kept in a field so the click handlers can dismiss it; behavior is assigned later, inside
        // the show listener.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { d ->
            val bs = (d as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bs!!)
            behavior.isHideable = true
            // Makes the sheet open at its peek height each time it is shown.
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // The white navigation-bar background is applied only on API 27 (O_MR1) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setWhiteNavigationBar(dialog)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.feature_password, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The action button is enabled only while the input holds something other than whitespace.
        requireView().findViewById<TextInput>(R.id.pin).setOnData { s: String? ->
            requireView().findViewById<TextView>(R.id.btn_action).isEnabled = !s.isNullOrBlank()
        }

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action)){
            val typedPassword = requireView().findViewById<TextInput>(R.id.pin).getText().trim()
            // Trimmed input compared ignoring case, so " Ab12 " matches a stored "ab12"; a
            // mismatch leaves the sheet open and only reveals the error view.
            if (typedPassword.equals(password, true)){
                // Collapse and dismiss run before onSuccess, so the callback runs with the sheet
                // already closing.
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                dialog.dismiss()
                onSuccess()
            } else requireView().findViewById<TextView>(R.id.textView13).visibility = View.VISIBLE
        }

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel)){
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        }
    }

    /**
     * These values are not saved in a Bundle, so a recreated fragment has its defaults again and
     * closes itself (onCreate).
     */
    fun initItems(password: String, onSuccess: () -> Unit) {
        this.password = password
        this.onSuccess = onSuccess
    }

    /**
     * Sets the window background to two layers: an unfilled gradient over the whole window, and a
     * white rectangle inset from the top by the display height from getMetrics. The white layer
     * therefore fills only the part of the window past that height; with heightPixels 2000 it
     * begins 2000 px down.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window ?: return
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        val dimDrawable = GradientDrawable()
        val navigationBarDrawable = GradientDrawable()
        navigationBarDrawable.shape = GradientDrawable.RECTANGLE
        navigationBarDrawable.setColor(Color.WHITE)

        val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

        val windowBackground = LayerDrawable(layers)
        windowBackground.setLayerInsetTop(1, metrics.heightPixels)

        window.setBackgroundDrawable(windowBackground)
    }

    companion object{
        /**
         * Preferred way to build the sheet, because it sets the password and callback before the
         * fragment is shown.
         */
        fun newInstance(password: String, onSuccess: () -> Unit): FeatureUnlock {
            val modal = FeatureUnlock()
            modal.initItems(password, onSuccess)
            return modal
        }
    }
}
