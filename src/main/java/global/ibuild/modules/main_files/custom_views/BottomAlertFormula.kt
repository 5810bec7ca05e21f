/*
 * Shows a bottom-sheet alert with a title, a message and confirm and cancel buttons, each running
 * an optional callback and then closing the sheet. newInstance passes texts and callbacks to
 * initItems, which keeps them in fields. onViewCreated reads those fields once to fill the
 * inflated layout and wire the clicks. onCreateDialog builds the Material dialog and sets up the
 * sheet when it is shown.
 */
package global.ibuild.modules.main_files.custom_views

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

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView

class BottomAlertFormula : BottomSheetDialogFragment() {

    private lateinit var dialog_: BottomSheetDialog
    /**
     * Assigned only inside the show listener, so reading it before the dialog is first shown
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    private var title: String? = null
    private var message: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var positiveAction: (() -> Unit)? = null
    private var negativeAction: (() -> Unit)? = null

    companion object{
        /**
         * Every argument defaults to null, so a call with none gives empty title, message and
         * confirm label, and buttons that only close the sheet.
         */
        fun newInstance(title: String? = null,
                        message: String? = null,
                        positiveText: String? = null,
                        positiveAction: (() -> Unit)? = null,
                        negativeText: String? = null,
                        negativeAction: (() -> Unit)? = null): BottomAlertFormula{
            val formula = BottomAlertFormula()
            formula.initItems(title, message,
                              positiveText, positiveAction, negativeText, negativeAction)
            return formula
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog_ = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Runs once the dialog is showing, when the Material sheet container exists; the non-null
        // assertion throws if that id is not found.
        dialog_.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet)!!
            this.behavior = BottomSheetBehavior.from(bottomSheetInternal)

            // Hideable lets a downward swipe close the sheet, and collapsed opens it at its peek
            // height rather than fully expanded.
            this.behavior.isHideable = true
            this.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog_!!)
        }
        return dialog_!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottomsheet_dialog_formula, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cancel label is replaced only for non-null text, so the layout's own label stays;
        // confirm, title and message are assigned directly and show nothing when null.
        negativeText?.apply { requireView().findViewById<iBUILDTextView>(R.id.cancel).text = this }
        requireView().findViewById<iBUILDButton>(R.id.confirm).text = positiveText

        requireView().findViewById<iBUILDTextView>(R.id.prompt).text = title
        requireView().findViewById<iBUILDTextView>(R.id.dialog_message).text = message

        Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.cancel), View.OnClickListener {
            this.negativeAction?.invoke()
            this.dismiss()
        })

        Utils.setOnClickListener(requireView().findViewById<iBUILDButton>(R.id.confirm), View.OnClickListener {
            this.positiveAction?.invoke()
            this.dismiss()
        })

        // With only a negative callback the confirm button is hidden; with both null, both buttons
        // stay and each just closes the sheet.
        if (this.negativeAction != null && this.positiveAction == null){
            requireView().findViewById<iBUILDButton>(R.id.confirm).visibility = View.GONE
        }
    }

    /**
     * Texts are read only in onViewCreated, but callbacks are read at click time, so a later call
     * changes what the buttons run but not what is shown.
     */
    fun initItems(title: String?,
                  message: String? = null,
                  positiveText: String? = null,
                  positiveAction: (() -> Unit)? = null,
                  negativeText: String? = null,
                  negativeAction: (() -> Unit)? = null){
        this.title = title
        this.message = message
        this.positiveText = positiveText
        this.positiveAction = positiveAction
        this.negativeText = negativeText
        this.negativeAction = negativeAction
    }

    /**
     * Gives the dialog window a white layer below the screen height, behind the navigation bar.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window

        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

            val windowBackground = LayerDrawable(layers)
            // Layer 1 is inset from the top by the full screen height, so on a 2000-pixel-tall
            // display the white layer starts at y = 2000, past the visible area.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }
}
