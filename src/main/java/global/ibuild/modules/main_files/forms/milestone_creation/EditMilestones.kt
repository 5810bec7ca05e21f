/*
 * Shows one section's milestones in an editable list inside a bottom sheet and returns the edited
 * labor and material costs to a caller-supplied listener. Data must be handed in through
 * newInstance or initItems before the sheet is shown; if no entry was given, the sheet dismisses
 * itself as soon as its view exists. onCreateDialog creates the dialog, and the show listener
 * captures its BottomSheetBehavior, which cancel later uses. On confirm, the costs are read from
 * the visible rows, wrapped in the user's currency, and passed back as a single entry under the
 * same section key.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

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
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.main_files.custom_views.getNumber
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * Bottom sheet for editing the labor and material costs of one section's milestones.
 */
class EditMilestones : BottomSheetDialogFragment() {
    private val session = SessionManager.session()
    private var adapter: MilestoneMiniAdapter? = null
    /**
     * The section and its milestones, set only by initItems; it is a plain field and is not saved
     * in a Bundle, so after the fragment is recreated it is null and the sheet closes.
     */
    private var map: Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>? = null
    private lateinit var dialog: BottomSheetDialog
    /**
     * Assigned only in the show listener, so calling cancel before the dialog has been shown would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private var listener: ((Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            // design_bottom_sheet is the Material library's container for the sheet content; the
            // !! throws if that view is absent.
            val bottomSheet: View = d.findViewById<View>(R.id.design_bottom_sheet)!!
            behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // The white navigation-bar background is applied only on API 27 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setWhiteNavigationBar(dialog)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainLayout = inflater.inflate(R.layout.bottom_sheet_milestones_edit, container, false)
        return mainLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The prompt is filled before the null check below, so it runs even when map is null and
        // the sheet is about to close.
        requireView().findViewById<TextView>(R.id.prompt)
            .text = getString(R.string.edit_costs_for_args_section,
            map?.key?.displayName)

        if (map == null) {
            dismiss()
            return
        }
        // activity!! throws if the fragment is no longer attached when its view is created.
        adapter = MilestoneMiniAdapter(activity!!,map!!.value,
            MilestoneBudgetForm.Display.Edit)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<Button>(R.id.confirm).setOnClickListener (object : IbuildClickListener(this@EditMilestones){
            override fun Click(view: View?) {
                // confirm runs before cancel, so the listener receives the edited list before the
                // dialog is dismissed.
                confirm()
                cancel()
            }
        })
        requireView().findViewById<Button>(R.id.cancel).setOnClickListener (object : IbuildClickListener(this@EditMilestones){
            override fun Click(view: View?) {
                cancel()
            }
        })


    }

    private fun confirm() {
        val currency = session.currentUserCurrency
        val list = mutableListOf<MilestoneCreationPojo>().apply {
            addAll(adapter!!.sectionMilestones)
        }
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, such as
        // rows scrolled off screen. Those rows are skipped and keep their earlier values.
        for (i in 0 until adapter!!.sectionMilestones.size) {
            // The milestone objects held by the adapter are changed in place; the copied list
            // holds the same references.
            val mileston = adapter!!.sectionMilestones[i]
            val holder = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
                    .findViewHolderForAdapterPosition(i) as? MilestoneMiniAdapter.EHolder ?: continue

            // A null field or a null result from getNumber falls back to zero, for example a field
            // holding 1500 gives CurrencyQuantity(1500, currency).
            mileston.laborCostQuantity =
                    CurrencyQuantity(
                            holder?.laborCost?.getNumber() ?:
                            Utils.BD_ZERO, currency)

            mileston.materialCostQuantity =
                    CurrencyQuantity(
                            holder?.materialCost?.getNumber() ?:
                            Utils.BD_ZERO, currency)
            list[i] = mileston
        }

        // The one-entry map exists only to build a Map.Entry that pairs the original key with the
        // new list.
        listener?.invoke(mapOf(map!!.key to list).entries.toList()[0])
    }


    fun initItems(
        items: Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>,
        itemListener: (Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>) -> Unit
    ) {
        map = items
        listener = itemListener
    }

    private fun cancel() {
        // The sheet is collapsed first and then the dialog is dismissed.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        dialog.dismiss()
    }

    // Paints the area below the sheet white so the navigation bar stays light
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window: Window? = dialog.window
        if (window != null) {
            val displayMetrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(displayMetrics)

            // The empty first layer leaves the normal window area undrawn, so only the second
            // layer paints anything.
            val deDim = GradientDrawable()
            val biDim = GradientDrawable()
            biDim.setShape(GradientDrawable.RECTANGLE)
            biDim.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(deDim, biDim)
            val layerDrawable = LayerDrawable(layers)
            // Insetting the white layer by the display height, for example 1920 px, starts it at y
            // = 1920, so it covers only the area past the reported display height.
            layerDrawable.setLayerInsetTop(1, displayMetrics.heightPixels)

            window.setBackgroundDrawable(layerDrawable)
        }
    }


    companion object {
        /**
         * Preferred over the constructor because it sets the entry and listener in one step before
         * the sheet is shown.
         */
        fun newInstance(
            map: Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>,
            itemListener: (Map.Entry<ProjectSectionOrService, List<MilestoneCreationPojo>>) -> Unit
        ) = EditMilestones().also {
            it.initItems(map, itemListener)
        }
    }

}
