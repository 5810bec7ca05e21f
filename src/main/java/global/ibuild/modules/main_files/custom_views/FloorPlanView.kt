/*
 * Draws a floor-plan bitmap stretched over the whole view, overlays circles and type icons for
 * stabilization repairs, and reports taps as fractions of the view size. Repair positions arrive
 * as fractions, are turned into pixels by setRepairPoint and kept in mXmYMaps. A tap away from
 * every stored point leaves one faint placeholder circle in mXmY until a repair point is set or
 * clearDummies runs. Plan and icon bitmaps are read from K's cache first; when missing they are
 * fetched with ImageLoader, cached under the same key, and the view is invalidated.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.shared_files.ID

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlin.math.pow
import kotlin.math.sqrt

class FloorPlanView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : android.view.View(context, attrs, defStyleAttr) {

    private val mPaint = Paint()
    private val faintPaint = Paint()
    private val newPaint = Paint()
    /**
     * When set, only the repair whose id equals this draws in the full red paint and all others
     * draw faint.
     */
    public var activeRepair: ID.StabilizationRepair? = null
    /**
     * Pixel positions of unplaced taps; each new tap clears it before adding, so it holds at most
     * one point.
     */
    private val mXmY = ArrayList<kotlin.Pair<Float, Float>>()
    /**
     * Insertion order decides draw order, so later repairs paint over earlier ones; setting a
     * point for an existing key replaces its position.
     */
    private val mXmYMaps = LinkedHashMap<StabilizationRepair, kotlin.Pair<Float,Float>>()
    private var radius = 0f
    private val offsetMultiplier = 1.1
    /**
     * A tap counts as a hit within radius + clickOffset, i.e. 2.1 × radius: with a 40px radius,
     * any tap within 84px of a point selects it.
     */
    private var clickOffset = 0.0
    public var editable = true
    init {
        radius = K.dpToPx(27, context).toFloat()
        clickOffset = radius * offsetMultiplier
        mPaint.color = ContextCompat.getColor(context, R.color.red)
        faintPaint.color = ContextCompat.getColor(context, R.color.red_faint)
        newPaint.color = ContextCompat.getColor(context, R.color.track_error)
    }

    /**
     * Recomputes clickOffset so the hit area follows the new radius; it does not redraw by itself.
     */
    fun setRadius(dp: Int){
        radius = K.dpToPx(dp, context).toFloat()
        clickOffset = radius * offsetMultiplier
    }

    private var bitmap: Bitmap? = null

    fun setFloorPlan(bitmap: Bitmap){
        this.bitmap = bitmap
        invalidate()
    }

    /**
     * A cached bitmap is shown at once; otherwise the image loads asynchronously and is cached
     * under the same key for later calls.
     */
    fun setFloorPlan(url: String, floorPlanId: ID.FloorPlan?){
        val key = floorPlanId.toString()
        val bmp = K.get(key)
        bmp?.let {
            setFloorPlan(bmp)
            return@setFloorPlan
        }
        ImageLoader.getInstance().loadImage(url, object : SimpleImageLoadingListener(){
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view, loadedImage)
                loadedImage?.let {
                    bitmap = it
                    K.cache(it, key)
                    invalidate()
                }
            }
        })
    }

    fun setRepairPoint(stab: StabilizationRepair){
        // Missing coordinates default to 0, placing the point at the top-left corner.
        val x = stab.drawing_x_coordinate ?: 0f
        val y = stab.drawing_y_coordinate ?: 0f
        // Uses the current width and height, so points set before layout, while both are zero,
        // land at 0,0.
        val fraction = fromFraction(x, y)
        mXmYMaps[stab] = kotlin.Pair(fraction.first, fraction.second)
        // A placed repair replaces the faint placeholder from the last tap.
        mXmY.clear()
        invalidate()
    }

    fun removeRepairPoint(stab: StabilizationRepair){
        mXmYMaps.remove(stab)
        invalidate()
    }

    fun clearDummies(){
        mXmY.clear()
        invalidate()
    }

    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener){
        this.clickListener = clickListener
    }

    interface ClickListener{
        /**
         * x and y are fractions of the view size; stab is null when the tap should create a new
         * point.
         */
        fun onClick(x: Float, y: Float, stab: StabilizationRepair?)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        bitmap?.let {
            // The destination is the full canvas, so the plan is stretched without keeping its
            // aspect ratio.
            val dest = Rect(0, 0, canvas?.width ?: 100, canvas?.height ?: 100)
            canvas?.drawBitmap(bitmap!!, null, dest, null)
        }
        if (mXmY.isNotEmpty())
            for ((x, y) in mXmY)
                canvas?.drawCircle(x, y, radius, faintPaint)
        if (mXmYMaps.isNotEmpty()){
            for ((repair, dim) in mXmYMaps){
                // Icons are squares 1.5 × radius wide: a 40px radius gives 60 × 60px, centred on
                // the circle below.
                val bmp = K.getPNGSized(
                        repair.stabilization_repair_type_id.toString(), (radius * 1.5).toInt(), (radius * 1.5).toInt())
                canvas?.drawCircle(dim.first, dim.second, radius, getRelevantPaint(repair))
                if (bmp == null)
                    // Once the load finishes and caches the icon, a later draw finds it and paints
                    // it.
                    loadIcon(repair.stabilization_repair_type_id.toString(), repair.stabilization_repair_type?.icon)
                else
                    canvas?.drawBitmap(bmp,
                        dim.first - (bmp.width / 2), dim.second - (bmp.height / 2), null)
            }
        }
        invalidate()
    }

    /**
     * An active repair decides first; otherwise an unsaved repair with tempIdentifier set draws in
     * newPaint.
     */
    private fun getRelevantPaint(stab: StabilizationRepair?): Paint{
        if (activeRepair != null)
            return if (activeRepair == stab?.id) mPaint else faintPaint
        else if (stab?.tempIdentifier != null)
            return newPaint
        else
            return mPaint
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!editable)  return false
        // Only the first touch of a gesture is handled.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            var newRepairPoint = true
            var repair: StabilizationRepair? = null
            // A touch near an existing point selects it instead of placing a new one
            for ((r, coordinates) in mXmYMaps)
                if (sqrt((event.x.toDouble() - coordinates.first).pow(2) + (event.y.toDouble() - coordinates.second).pow(2)) < radius + clickOffset){
                    newRepairPoint = false
                    repair = r
                }
            // Fractions come from the raw tap pixels, e.g. x 300 in a 600px-wide view gives 0.5.
            val (fx, fy) = toFraction(event.x, event.y)
            if (newRepairPoint) {
                mX = event.x
                mY = event.y
                mXmY.clear()
                mXmY.add(kotlin.Pair(mX, mY))
                clickListener?.onClick(fx, fy, null)
            } else    clickListener?.onClick(fx, fy, repair)
        }
        return super.onTouchEvent(event)
    }

    private var mX: Float = 0.0f
    private var mY: Float = 0.0f

    /**
     * Caches under the repair type id, the key onDraw passes to getPNGSized; a null url does
     * nothing.
     */
    private fun loadIcon(iconId: String, url: String?){
        url?.let { ImageLoader.getInstance().loadImage(it, object : SimpleImageLoadingListener(){
            override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view, loadedImage)
                loadedImage?.let {
                    K.cache(loadedImage, iconId)
                    invalidate()
                }
            }
        })
        }
    }

    // Converts view pixels to fractions of the view size
    private fun toFraction(x: Float, y: Float): kotlin.Pair<Float, Float>{
        return kotlin.Pair(x / width, y / height)
    }

    // Converts fractions of the view size back to view pixels
    private fun fromFraction(x: Float, y: Float): kotlin.Pair<Float, Float>{
        // A fraction 0.5 in an 800px-wide view gives 400px.
        return kotlin.Pair(x * width, y * height)
    }
}
