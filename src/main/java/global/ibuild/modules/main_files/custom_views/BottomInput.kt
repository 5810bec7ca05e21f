/*
 * Shows a bottom sheet that asks for one line of text and passes it to a callback once the input
 * field accepts it. newInstance hands the title, prompt, button label and callback to initItems,
 * which keeps them in fields for onViewCreated to apply to the inflated layout. onCreateDialog
 * sets up the Material sheet behavior when the dialog is shown and, from API 27 on, replaces the
 * window background.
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

class BottomInput : BottomSheetDialogFragment() {

    private lateinit var dialog_: BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>

    private var title: String? = null
    private var message: String? = null
    /**
     * Receives the entered text; when it is null on a recreated view, onViewCreated closes the
     * sheet.
     */
    private var positiveAction: ((input:String) -> Unit)? = null
    private var positiveText: String? = null

    companion object{
        fun newInstance(title: String? = null,
                        message: String? = null,
                        positiveText: String? = null,
                        onData: ((input:String) -> Unit)? = null): BottomInput{
            val input = BottomInput()
            input.initItems(title, message,
                            positiveText, onData)
            return input
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog_ = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Sheet behavior can only be looked up once the dialog is shown and its Material container
        // exists, so it stays uninitialized until then.
        dialog_.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet)!!
            this.behavior = BottomSheetBehavior.from(bottomSheetInternal)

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
        return inflater.inflate(R.layout.bottomsheet_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A recreated sheet has lost its texts and callback, so it closes instead of showing empty.
        if (savedInstanceState != null && positiveAction == null) {
            this.dismiss()
            return
        }

        // Only a non-null label replaces the confirm text, keeping the layout's default otherwise;
        // title and prompt are assigned even when null.
        positiveText?.apply { requireView().findViewById<iBUILDButton>(R.id.confirm).text = this }

        requireView().findViewById<iBUILDTextView>(R.id.prompt).text = title
        requireView().findViewById<TextInput>(R.id.dialog_message).setPrompt(message)

        // Cancel never calls the callback, so closing this way reports no input.
        Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.cancel), View.OnClickListener {
            this.dismiss()
        })

        Utils.setOnClickListener(requireView().findViewById<iBUILDButton>(R.id.confirm), View.OnClickListener {
            // Confirm submits only when the field reports valid: the text goes to the callback and
            // the sheet closes. Otherwise a required-field error shows and the sheet stays open
            // for another try.
            if (requireView().findViewById<TextInput>(R.id.dialog_message).valid()){
                this.positiveAction?.invoke(requireView().findViewById<TextInput>(R.id.dialog_message)
                                                         .getText())
                this.dismiss()
            }else{
                requireView().findViewById<TextInput>(R.id.dialog_message).setError(getString(R.string.required_))
            }
        })
    }

    /**
     * Texts are read only in onViewCreated, but the callback is read at click time, so a later
     * call still changes where the input goes.
     */
    fun initItems(title: String?,
                  message: String? = null,
                  positiveText: String? = null,
                  positiveAction: ((input:String) -> Unit)? = null){
        this.title = title
        this.message = message
        this.positiveText = positiveText
        this.positiveAction = positiveAction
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
            // The white layer starts one full screen height down, for example at y = 1920 on a
            // 1920-pixel display, so it only fills area past the bottom edge.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }
}
