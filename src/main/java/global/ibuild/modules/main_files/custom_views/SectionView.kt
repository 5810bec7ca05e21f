/*
 * A titled section container that inflates its own header, content list and footer, then sends
 * every child added after construction into the inner content LinearLayout. Styled attributes set
 * the title, the footer key and value, whether the footer shows, and an optional spacing between
 * children. Once the content list exists, padding is forwarded to it, so callers style the list
 * rather than the outer frame.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K

class SectionView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private lateinit var title: TextView
    private lateinit var footerKey: TextView
    private lateinit var footerValue: TextView
    private lateinit var footers: View
    private lateinit var content: LinearLayout

    /**
     * This is null when the spacing attribute is absent, and then children are stacked with no
     * margin between them.
     */
    private var childSpacing: Int? = null

    init {
        inflate(context, R.layout.section_view, this)

        title = findViewById(com.hbb20.R.id.title)
        footerKey = findViewById(R.id.footerKey)
        footerValue = findViewById(R.id.footerValue)
        footers = findViewById(R.id.footers)
        content = findViewById(R.id.content)

        // Indices into the R.styleable.SectionView attribute array
        val array = context.obtainStyledAttributes(attrs, R.styleable.SectionView)
        try {
            footers.visibility = if (array.getBoolean(4, true))
                View.VISIBLE
            else
                View.GONE

            title.text = array.getString(3)
            footerValue.text = array.getString(2)
            footerKey.text = array.getString(1)

            if (array.hasValue(0))
                childSpacing = array.getInt(0, 8)
        } finally {
            array.recycle()
        }

        requestLayout()
    }

    fun setFooterValue(res: String) {
        footerValue.text = res
    }

    fun removeAll() {
        content.removeAllViews()
    }

    fun removeAt(index: Int) {
        content.removeViewAt(index)
    }

    fun getChild(index: Int): View {
        return content.getChildAt(index)
    }

    fun getContentCount(): Int {
        return content.childCount
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // The layout inflated in init adds its own views through this method before content is
        // assigned, so those views must go to the ConstraintLayout itself; only children added
        // later are redirected.
        if (!::content.isInitialized) {
            super.addView(child, index, params)
            return
        }

        // Any params passed in are ignored: each child fills the content width and wraps its
        // height.
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val space = childSpacing

        // The first child gets no top margin, so spacing appears only between children; with a
        // spacing of 8, the second and later children get a top margin of K.dpToPx(8, context).
        if (space != null && content.childCount > 0) {
            lp.topMargin = K.dpToPx(space, context)
        }

        content.addView(child, index, lp)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding set before content exists applies to the frame; after that, it applies to the
        // content list only.
        if (!::content.isInitialized) {
            super.setPadding(left, top, right, bottom)
            return
        }

        content.setPadding(left, top, right, bottom)
    }
}
