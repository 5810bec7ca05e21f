/*
 * A bottom sheet that explains one checklist item. It shows the item's short name, its photo
 * guidance as a bulleted list and, when a featured image URL is present, the image once it has
 * downloaded. newInstance stores the item in a plain field, so the sheet must be built through it,
 * and onViewCreated relies on that item being set. onCreateDialog makes the sheet start collapsed
 * and hideable, and on newer systems paints the navigation bar area white. Both buttons only close
 * the sheet.
 */
package global.ibuild.modules.main_files.custom_views

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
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
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import global.ibuild.R
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView

class ChecklistInfo: BottomSheetDialogFragment() {

    companion object{
        fun newInstance(checklistItem: ChecklistItem): ChecklistInfo{
            val info = ChecklistInfo()
            info.checklistItem = checklistItem
            return info
        }
    }

    private lateinit var dialog: BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>
    private var checklistItem: ChecklistItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // The behavior is reached only once the dialog is shown, when the Material sheet
            // container with this id exists.
            val sheetInternal: View = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            behavior = BottomSheetBehavior.from(sheetInternal)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }


        // Applied only from API 27 up; older systems keep the default dialog window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.checklist_info_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<iBUILDTextView>(R.id.prompt).text = checklistItem!!.shortName

        // Each sentence becomes a bullet. "Show roof. Include gutters." splits into "Show roof", "
        // Include gutters" and "". The blank piece is dropped and the leading space trimmed,
        // giving two bullets separated by a blank line.
        val points = checklistItem!!.photoGuidance
            .split(".")
            .filter {
                it.isNotBlank()
            }.map {
                "\u2022 ${it.trimStart()}"
            }

        requireView().findViewById<iBUILDTextView>(R.id.dialog_message).text = points.joinToString("\n\n")

        // The image view keeps its layout visibility until loading completes; with no URL nothing
        // is loaded.
        checklistItem?.featured_image_url?.let {
            ImageLoader.getInstance()
                .loadImage(it, object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    super.onLoadingComplete(imageUri, view, loadedImage)
                    // The sheet may have been closed (its view gone) before the image arrived.
                    val image = this@ChecklistInfo.view?.findViewById<ImageView>(R.id.image) ?: return
                    image.visibility = View.VISIBLE
                    image.setImageBitmap(loadedImage)
                }
            })
        }

        // Cancel and confirm both just close the sheet; neither reports anything back to the
        // caller.
        Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.cancel)) {
            dismiss()
        }

        Utils.setOnClickListener(requireView().findViewById<iBUILDButton>(R.id.confirm)) {
            dismiss()
        }

    }

    /**
     * Builds a two-layer background: an empty layer and a white rectangle pushed down by the
     * display height that metrics reports. The white therefore shows only below that height, where
     * the navigation bar sits.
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
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }
}
