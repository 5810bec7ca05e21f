/*
 * Shows a bottom sheet that lists GridSelection items and lets the user pick one or several of
 * them, then passes the picks to a callback. newInstance or initItems loads the items, the
 * preselected entries, the prompt and the mode into fields before the view exists. onViewCreated
 * builds a GridSelectionAdapter from those fields and wires the confirm and cancel buttons. The
 * sheet's behavior is captured only when the dialog is shown, and both buttons collapse the sheet
 * through it before dismissing.
 */
package global.ibuild.modules.main_files.forms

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
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Adapters.GridSelectionAdapter
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

class MultiBottomSpinner : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateDialog, and the click handlers and onSelection use it later to dismiss.
     */
    private lateinit var dialog: BottomSheetDialog
    /**
     * Set only inside the show listener, so it stays uninitialized until the dialog has actually
     * been displayed.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private var singleSelect: Boolean = false
    private var listItems: MutableList<GridSelection> = mutableListOf()
    /**
     * Copied into the adapter's selection in onViewCreated, so these entries appear already
     * picked.
     */
    private var selected: MutableList<GridSelection> = mutableListOf()
    private var listener: ((List<GridSelection>) -> Unit)? = null
    private var message: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { di ->
            val d = di as BottomSheetDialog
            val bottomSheetInternal =
                d.findViewById<View>(global.ibuild.R.id.design_bottom_sheet)
            // The design_bottom_sheet view wraps the inflated layout, and BottomSheetBehavior.from
            // needs that container rather than the content view.
            behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        // The white navigation-bar layer is applied only on API 27 (O_MR1) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setWhiteNavigationBar(dialog)

        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_multiple_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (message != null) {
            requireView().findViewById<iBUILDTextView>(R.id.prompt).text = message
            requireView().findViewById<iBUILDTextView>(R.id.prompt).visibility = View.VISIBLE
        }
        // The adapter works directly on listItems, so the field must be filled by initItems before
        // the view is created.
        adapter = GridSelectionAdapter(
            requireActivity(),
            listItems,
            singleSelect,
            GridSelectionAdapter.ItemLayout.FlatPadded,
            selectionChange = {
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = true
            })
        adapter?.selection?.addAll(selected)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.confirm), View.OnClickListener {
            // Hands over the adapter's live selection list; if the adapter is null, onSelection
            // receives null and the sheet stays open.
            onSelection(adapter?.selection)
        })
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel), View.OnClickListener {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        })

        // Shows the empty-state text only when no items were supplied, for example when
        // newInstance was called with an empty list.
        if(listItems.isEmpty())
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        else requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
    }

    private var adapter: GridSelectionAdapter? = null

    companion object {
        fun newInstance(items: List<GridSelection>, selected: List<GridSelection>? = null, message: String? = null, singleSelect: Boolean = false, itemListener: (List<GridSelection>) -> Unit) =
            MultiBottomSpinner().apply {
                initItems(items, selected, message, itemListener, singleSelect)
            }
    }

    fun initItems(items: List<GridSelection>, selected: List<GridSelection>?, message: String? = null, itemListener: (List<GridSelection>) -> Unit, singleSelect: Boolean = false) {
        Utils.LogE(">>>", "Adding ${items.size} supervisors")
        // listItems is replaced on every call, while selected entries are appended to whatever the
        // field already holds.
        listItems.clear()
        this.message = message
        if(selected != null)
            this.selected.addAll(selected)
        listItems.addAll(items)
        this.listener = itemListener
        this.singleSelect = singleSelect
    }

    private val onSelection: (List<GridSelection>?) -> Unit = {selection: List<GridSelection>? ->
        selection?.let {
            // The listener runs before the sheet is collapsed and dismissed.
            listener?.invoke(it)
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        }
    }

    // Gives the window a white layer below the screen height so the navigation bar area is white
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val dm = DisplayMetrics()
            (window.windowManager.defaultDisplay.getMetrics(dm))

            // This first layer has no colour set, so only the white second layer paints anything.
            val backgroundDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layerDrawable = LayerDrawable(arrayOf<Drawable>(backgroundDrawable, navigationBarDrawable))
            // The white layer starts at the display height, so on a 1920-pixel-tall screen it is
            // drawn only from y = 1920 downward.
            layerDrawable.setLayerInsetTop(1, dm.heightPixels)
            window.setBackgroundDrawable(layerDrawable)
        }
    }
}
