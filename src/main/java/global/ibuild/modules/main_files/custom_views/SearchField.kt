/*
 * Wraps a text field in a card that debounces typing into a query callback and shows a count of
 * applied filters. Each insertion restarts a delayed Runnable on myHandler, so onQuery fires once
 * with the current text after typing pauses for TIME_TO_WAIT milliseconds, while deletions call
 * onEmpty at once. Filters are held as a JSONObject whose key count drives the counter badge. The
 * filter button is shown only when the matching XML flag is true.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.material.card.MaterialCardView

import global.ibuild.R

import org.json.JSONObject

class SearchField(context: Context, attributeSet: AttributeSet): MaterialCardView(context, attributeSet){

    private lateinit var searchText: EditText
    lateinit var btnFilter: ImageButton
    private lateinit var counter: TextView
    private var onQuery:((String) -> Unit)? = null
    private var onEmpty:(() -> Unit)? = null
    /**
     * Debounce delay in milliseconds: 1000 unless the attribute at index 3 overrides it.
     */
    private var TIME_TO_WAIT: Long = 1000L
    lateinit var myRunnable: Runnable
    lateinit var myHandler: Handler
    private var appliedFilters: JSONObject? = null

    init {
        inflate(context, R.layout.search_field, this)

        searchText = findViewById(R.id.search_text)
        btnFilter = findViewById(R.id.filter)
        counter = findViewById(R.id.filter_counter)

        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SearchField)
        try{
            btnFilter.visibility = if(typedArray.getBoolean(0, false)) View.VISIBLE else View.GONE
            searchText.hint = typedArray.getString(1)
            TIME_TO_WAIT = typedArray.getInt(3, TIME_TO_WAIT.toInt()).toLong()
        }finally {
            typedArray.recycle()
        }
        requestLayout()

        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // count is the number of characters inserted and before the number removed. Typing "a"
            // gives count 1 and restarts the timer, one backspace gives before 1 and count 0 and
            // calls onEmpty, and an edit with both at 0 does nothing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Debounce the query while typing; other edits notify the empty callback
                if(count > 0 ) restart()
                else if ((before != count)) onEmpty?.invoke()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Runs while appliedFilters is still null, so the counter starts hidden with the text 0.
        setFilters(appliedFilters)
        myRunnable = Runnable {
            val queryString = searchText.text.toString()
            // Empty or whitespace-only text never reaches onQuery, e.g. "   " is dropped.
            if(queryString.isNotEmpty() && !queryString.isBlank()) onQuery?.invoke(queryString)
        }
        myHandler = Handler()
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus requests on the card are passed to the text field, so focusing the card places the
        // cursor in the input.
        return searchText.requestFocus(direction, previouslyFocusedRect)
    }

    fun setFilters(filters: JSONObject?){
        this.appliedFilters = filters
        // A JSONObject with three keys shows the counter with "3"; null or an empty object hides
        // it.
        val filterCount = filters?.length()?:0
        counter.visibility = if(filterCount > 0) View.VISIBLE else View.GONE
        counter.text = filterCount.toString()
    }

    fun getFilters(): JSONObject?{
        return appliedFilters
    }

    /** The same filters as getFilters/setFilters, for property-style callers. */
    var filters: JSONObject?
        @JvmName("filtersValue") get() = getFilters()
        /**
         * JvmName renames the accessors so they do not clash on the JVM with the explicit
         * getFilters and setFilters methods.
         */
        @JvmName("updateFilters") set(value) = setFilters(value)

    /** Called with the typed query once typing pauses. */
    fun setOnQuery(listener: (String) -> Unit) {
        onQuery = listener
    }

    /** Called when the text is cleared or shortened. */
    fun setOnEmpty(listener: () -> Unit) {
        onEmpty = listener
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The listener is also set on the text field, so taps on the input reach the same listener
        // as taps on the card.
        searchText.setOnClickListener(l)
    }

    fun setClickable(){
        // With focus disabled, taps on the input no longer start editing; combined with
        // setOnClickListener, they act as clicks on the field.
        searchText.isFocusable = false
    }

    fun getInput(): String{
        return searchText.text.toString()
    }

    fun setInput(value: String){
        // setText passes through the watcher, so a non-empty value schedules a query after the
        // delay.
        searchText.setText(value)
    }

    fun clear(){
        // Clearing non-empty text reports a positive before and a count of 0 to the watcher, which
        // calls onEmpty.
        searchText.setText("")
    }

    fun stop(){
        // Cancels a pending query without scheduling a new one.
        myHandler.removeCallbacks(myRunnable)
    }

    fun restart(){
        // Removing before posting keeps at most one pending query, so rapid typing pushes the
        // query back instead of stacking runs.
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    fun setSearchPrompt(value: Int){
        searchText.hint = context.getString(value)
    }
}
