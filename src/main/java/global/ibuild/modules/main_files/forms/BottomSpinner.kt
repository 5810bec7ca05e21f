/*
 * Shows a list of GridSelection items in a bottom sheet and reports the tapped item through a
 * callback. newInstance passes the items, preselected value, prompt, layout and listener to
 * initItems, which keeps them in fields. onViewCreated then builds a SheetSelectionAdapter from
 * those fields and fills the recycler. The dialog's show listener captures the sheet's
 * BottomSheetBehavior, which onSelection later collapses before it dismisses the dialog. These
 * fields are held only on this instance and are not written to any Bundle, so initItems has to run
 * before the view is created.
 */
package global.ibuild.modules.main_files.forms

import android.app.Dialog
import android.content.DialogInterface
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

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.shared_files.iBUILDTextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.from
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomSpinner: BottomSheetDialogFragment() {

    private lateinit var dialog: BottomSheetDialog
    /**
     * Called with the tapped item before the sheet closes; when it is null, a tap only closes the
     * sheet.
     */
    private var listener: ((GridSelection) -> Unit)? = null
    private var message: String? = null
    private var selected: Any? = null
    private var layout: SheetSelectionAdapter.ItemLayout? = null

    private val listItems = mutableListOf<GridSelection>()
    /**
     * Passed to the adapter as its click handler. It reads behavior, which is assigned only once
     * the dialog has been shown.
     */
    private val onSelection = { it: GridSelection ->
        listener?.invoke(it)
        behavior.state = STATE_COLLAPSED
        dialog.dismiss()
    }

    fun initItems(items: List<GridSelection>, selected: Any?, message: String? = null, itemListener: (GridSelection) -> Unit, layout: SheetSelectionAdapter.ItemLayout?) {
        // Clearing first means a second call replaces the list instead of appending to it.
        listItems.clear()
        this.message = message
        this.selected = selected
        listItems.addAll(items)
        listener = itemListener
        // A null layout is kept here and replaced with ItemLayout.Padded when the adapter is built
        // in onViewCreated.
        this.layout = layout

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { dialogInterface: DialogInterface ->

            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the Material container view inside a BottomSheetDialog; the
            // !! throws if that view is missing.
            val sheetInternal = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            behavior = from(sheetInternal)
            behavior.isHideable = true
            // The sheet opens collapsed, and because it is hideable the user can swipe it away.
            behavior.state = STATE_COLLAPSED
        }
        // The white navigation bar background is applied only on API 27 (O_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog


    }

    private lateinit var adapter: SheetSelectionAdapter

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.bottomsheet_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        message?.let {
            requireView().findViewById<iBUILDTextView>(R.id.prompt).text = it
            requireView().findViewById<iBUILDTextView>(R.id.prompt).visibility = View.VISIBLE

        }
        // activity!! throws if the fragment has no activity at this point.
        adapter = SheetSelectionAdapter(activity!!, listItems, onSelection, selected, layout?: SheetSelectionAdapter.ItemLayout.Padded)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        // With an empty item list, the empty_view text is shown in place of any rows.
        if (listItems.isEmpty()) {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        }
    }

    /**
     * Gives the dialog window a white background layer placed below the screen height,
     * so the navigation bar area is drawn white.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val dm = DisplayMetrics()
            val windowManager = window.windowManager

            windowManager.defaultDisplay.getMetrics(dm)

            val shadowDrawable = GradientDrawable()
            val backgroundDrawable = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                setColor(Color.WHITE)
            }

            // Layer 0 has no color set, so only layer 1 paints white.
            val layerDrawable = LayerDrawable(arrayOf<Drawable>(shadowDrawable, backgroundDrawable))
            // On a display 1920 pixels tall, the white layer starts at y = 1920, which is the
            // bottom edge of the reported display height.
            layerDrawable.setLayerInsetTop(1, dm.heightPixels)

            window.setBackgroundDrawable(layerDrawable)
        }
    }

    /**
     * Assigned in the show listener; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    companion object {
        /**
         * Spinner with full filled multi column item formData
         * @param items to display
         * @param itemListener to get the selections when selected callbacks
         */
        fun newInstance(items: List<GridSelection>, selected: Any? = null, message: String? = null, layout: SheetSelectionAdapter.ItemLayout = SheetSelectionAdapter.ItemLayout.Padded, itemListener: (GridSelection) -> Unit): BottomSpinner {

            // The layout parameter defaults to Padded here, so a caller going through newInstance
            // never passes a null layout.
            val spinner = BottomSpinner()

            spinner.initItems(items, selected, message, itemListener, layout)
            return spinner
        }
    }
}
