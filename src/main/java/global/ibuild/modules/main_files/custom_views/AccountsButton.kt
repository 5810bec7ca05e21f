/*
 * Inflates a fixed row layout into this ConstraintLayout and fills its title, icon, optional icon
 * tint and bottom divider from XML attributes, once, during construction; nothing here changes
 * them afterwards.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import global.ibuild.R
import android.view.View

class AccountsButton(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val title: TextView
    private val bottomLine: View
    private val icon: ImageView

    init {
        inflate(context, R.layout.accounts_button, this)

        title = findViewById(R.id.title)
        bottomLine = findViewById(R.id.line)
        icon = findViewById(R.id.icon)

        // The typed array must be recycled even if reading an attribute throws, hence the finally
        // block; the divider is shown by default when the visible attribute is absent.
        val a = context.obtainStyledAttributes(attrs, R.styleable.AccountsButton)
        try {
            bottomLine.visibility = if(a.getBoolean(
                    R.styleable.AccountsButton_visible,
                    true
                )
            )
                View.VISIBLE else View.GONE
            title.text = a.getString(R.styleable.AccountsButton_text)
            icon.setImageDrawable(a.getDrawable(R.styleable.AccountsButton_icon))
            // Tint is applied only when the attribute is set, so untinted icons keep their
            // drawable colours.
            if(a.hasValue(R.styleable.AccountsButton_iconTint)){
                icon.setColorFilter(a.getColor(R.styleable.AccountsButton_iconTint, R.color.colorPrimary))
            }
        } finally {
            a.recycle()
        }

        requestLayout()
    }

}
