/*
 * Bottom-sheet alert with a title, a message and confirm/cancel buttons. Their texts and callbacks
 * are stored on the fragment through newInstance, which calls initItems before the fragment is
 * shown. onCreateDialog sets up the sheet behaviour once the dialog appears and makes the
 * navigation bar white on API 27 and up. onViewCreated then copies the stored fields into the
 * inflated layout and wires both buttons to run their callback and dismiss.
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

class BottomAlert: BottomSheetDialogFragment() {

    private lateinit var dialog:BottomSheetDialog
    private lateinit var behavior:BottomSheetBehavior<View>
    private var title: String? = null
    private var message: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var positiveAction: (() -> Unit)? = null
    private var negativeAction: (() -> Unit)? = null

    companion object {
        fun newInstance(title:String? = null, message:String? = null, positiveText: String? = null, positiveAction: (() -> Unit)? = null, negativeText: String? = null, negativeAction: (() -> Unit)? = null): BottomAlert {
            return BottomAlert().apply {
                initItems(title, message, positiveText, positiveAction, negativeText, negativeAction)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet container exists only once the dialog is shown, so the behaviour is fetched
        // here; behavior stays uninitialised until then, and the sheet opens collapsed but can be
        // swiped away.
        dialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cancel text is set only when given, otherwise the layout's own text remains; the other
        // three fields are assigned even when null.
        negativeText?.run {
            requireView().findViewById<iBUILDTextView>(R.id.cancel).apply {
                text = negativeText
            }
        }
        requireView().findViewById<iBUILDButton>(R.id.confirm).apply {
            text = positiveText
        }
        requireView().findViewById<iBUILDTextView>(R.id.prompt).apply {
            text = title
        }
        requireView().findViewById<iBUILDTextView>(R.id.dialog_message).apply {
            text = message
        }
        // Each button runs its callback, if any, and then dismisses, so a button with no callback
        // simply closes the sheet.
        Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.cancel), View.OnClickListener {
            negativeAction?.invoke()
            dismiss()
        })
        Utils.setOnClickListener(requireView().findViewById<iBUILDButton>(R.id.confirm), View.OnClickListener {
            positiveAction?.invoke()
            dismiss()
        })

        // Confirm is hidden only when there is a negative callback and no positive one; with
        // neither callback both buttons stay visible and just dismiss.
        negativeAction?.run {
            if(positiveAction == null) {
                requireView().findViewById<iBUILDButton>(R.id.confirm).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    fun initItems( title: String?, message:String? = null, positiveText: String? = null, positiveAction: (() -> Unit)? = null, negativeText: String? = null, negativeAction: (() -> Unit)? = null){
        this.title = title
        this.message = message
        this.positiveText = positiveText
        this.positiveAction = positiveAction
        this.negativeText = negativeText
        this.negativeAction = negativeAction
    }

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
            // The white layer is inset from the top by the display height taken from the metrics,
            // so it covers only the part of the window below that height, the navigation bar area,
            // while the rest shows the plain first layer.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }

}
