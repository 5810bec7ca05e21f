/*
 * A labelled text field that inflates a prompt, an EditText, an underline, a character counter, an
 * edit button and a progress bar, configured from styled attributes or the inner Builder. Every
 * text change updates the remaining-character counter and restarts a 600 ms debounce on a Handler.
 * When typing pauses, the runnable reports blank input through onEmpty or the raw text through
 * onData, then clears any pending post. valid() decides required-field state from the text and the
 * EditText error, and setClickable switches the field between typed input and tap-only use.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import global.ibuild.R
import global.ibuild.libraries.TextValidator
import global.ibuild.modules.fundimjanja.Commoners.K
import java.math.BigDecimal

class TextInput(context: Context, attrs: AttributeSet?) : BaseInput(context, attrs) {

    constructor(context: Context) : this(context, null)

    var onData: ((text: String) -> Unit)? = null
    var onEmpty: (() -> Unit)? = null

    /**
     * This starts as the maximum length but is adjusted on every edit, so afterwards it holds the
     * number of characters left, which is what the counter shows.
     */
    private var maxChars = 1000
    private lateinit var prompt: TextView
    private lateinit var bottomLine: View
    private lateinit var input: EditText
    private lateinit var counter: TextView
    private lateinit var edit: ImageButton
    private lateinit var progressBar: ProgressBar
    private var canClick = false

    lateinit var myRunnable: Runnable
    lateinit var myHandler: Handler
    private var TIME_TO_WAIT: Long = 600 //time to wait in milliseconds

    init {
        inflate(context, R.layout.text_input_view, this)

        prompt = findViewById(R.id.prompt)
        bottomLine = findViewById(R.id.line)
        input = findViewById(R.id.input)
        counter = findViewById(R.id.counter)
        edit = findViewById(R.id.edit)
        progressBar = findViewById(R.id.progress)

        // Indices into the R.styleable.TextInput attribute array
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextInput)
        try {
            // The same attribute selects either the underline or the counter, never both.
            bottomLine.visibility = if (!array.getBoolean(9, false)) View.VISIBLE else View.GONE
            counter.visibility = if (array.getBoolean(9, false)) View.VISIBLE else View.GONE
            edit.visibility = if (array.getBoolean(10, false)) View.VISIBLE else View.GONE
            optional = array.getBoolean(7, false)
            canClick = array.getBoolean(1, false)
            // This is read before the counter text and the LengthFilter are set, so both use the
            // attribute value.
            maxChars = array.getInt(8, maxChars)
            counter.text = maxChars.toString()
            input.inputType = array.getInt(4, InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)
            input.gravity = array.getInt(0, Gravity.START)
            prompt.text = array.getString(6)
            input.hint = array.getString(5)

            if (array.hasValue(3))
                input.setCompoundDrawablesWithIntrinsicBounds(null, null, array.getDrawable(3), null)

            if (array.hasValue(2)) {
                input.setCompoundDrawablesWithIntrinsicBounds(array.getDrawable(2), null, null, null)
                input.compoundDrawablePadding = K.dpToPx(8, context)
            }

            if (!array.hasValue(6))
                prompt.visibility = View.GONE

            // Assigning isClickable goes through the overridden setClickable below, which also
            // sets the EditText's focusability.
            isClickable = canClick
            // Assigning a new array replaces any filters the EditText already had, leaving the
            // length limit as the only one.
            val FilterArray = arrayOfNulls<InputFilter>(1)
            FilterArray[0] = LengthFilter(maxChars)
            input.filters = FilterArray

        } finally {
            array.recycle()
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count - before is the net change in length: typing one character (count 1,
                // before 0) lowers the remainder by 1, replacing 1 character with a paste of 3
                // (count 3, before 1) lowers it by 2, and deleting raises it.
                maxChars -= count - before
                counter.text = maxChars.toString()
                // Programmatic setText calls also arrive here, so they schedule the debounced
                // callback too.
                restart()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        requestLayout()

        // This runs only after 600 ms pass with no further change, because restart cancels any
        // pending post before posting again.
        myRunnable = Runnable {
            val data = input.text.toString()
            // Whitespace-only text counts as empty; any other text is passed to onData untrimmed,
            // unlike the result of getText().
            if (data.isEmpty() || data.isBlank()) {
                onEmpty?.invoke()
            } else {
                input.error = null
                onData?.invoke(data)
            }
            stop()
        }
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // the callbacks run on that thread.
        myHandler = Handler()
    }

    fun setValidator(validator: TextValidator) {
        // The validator is added next to the counter watcher rather than replacing it.
        input.addTextChangedListener(validator)
    }

    fun getInputView(): EditText {
        return input
    }

    fun getEditView(): ImageButton {
        return edit
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    override fun valid(): Boolean {

        // Optional fields are always valid; a required field fails on empty text or on a non-blank
        // error set on the EditText.
        if (!optional) {
            if (TextUtils.isEmpty(input.text))
                return false


            if (input.error != null && !input.error.isNullOrBlank())
                return false
        }

        return true
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // Forwarding the listener to the EditText means taps on the field itself, not only on the
        // surrounding view, reach the same listener.
        input.setOnClickListener(l)
    }

    fun setPrompt(promptText: String?) {
        prompt.text = promptText
        prompt.visibility = View.VISIBLE
    }

    fun setPromptVisibility(show: Boolean?) {
        prompt.visibility = if (show == true) View.VISIBLE else View.GONE
    }

    fun setLineVisibility(show: Boolean?) {
        bottomLine.visibility = if (show == true) View.VISIBLE else View.GONE
    }

    fun setError(error: String?) {
        input.error = error
    }

    fun setHint(hintText: String?) {
        input.hint = hintText
    }

    fun getHint(): String {
        return input.hint.toString()
    }

    fun setText(text: String?) {
        input.setText(text)
    }

    fun setTransformationMethod(method: TransformationMethod?) {
        input.transformationMethod = method
    }

    fun setText(value: Any?) {
        input.setText(value?.toString())
    }

    fun getText(): String {
        // The result is trimmed, so leading and trailing whitespace never reaches callers;
        // getValue returns the raw text.
        return input.text.toString().trim()
    }

    fun getValue(): String {
        return input.text.toString()
    }

    /**
     * Property form of getText/setText for callers that write `input.text`. Its JVM accessors are
     * renamed so they don't collide with those two functions.
     */
    @get:JvmName("textProperty")
    @set:JvmName("textProperty")
    var text: String?
        get() = getText()
        set(value) = setText(value)

    /**
     * Function form of the onData property, renamed on the JVM for the same reason.
     */
    @JvmName("setOnDataCallback")
    fun setOnData(callback: ((text: String) -> Unit)?) {
        onData = callback
    }

    fun getNumberValue(): BigDecimal {
        return getNumber(input)
    }

    fun getNumber(): BigDecimal {
        return getNumber(input)
    }

    fun showCounter(show: Boolean) {
        // This mirrors the init logic: the counter and the underline are shown alternately.
        bottomLine.visibility = if (!show) View.VISIBLE else View.GONE
        counter.visibility = if (!show) View.GONE else View.VISIBLE
        requestLayout()
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        canClick = clickable
        // A clickable input cannot take focus for typing, so a tap goes to the click listener
        // instead.
        input.isFocusable = !canClick
        input.isClickable = canClick
    }

    fun setMaxChars(max: Int) {
        // This resets the remaining count to the new maximum without subtracting text already in
        // the field.
        maxChars = max
        counter.text = max.toString()
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = LengthFilter(maxChars)
        input.filters = FilterArray
    }

    fun setInputType(inputType: Int) {
        input.inputType = inputType
    }

    /**
     * As an inner class, a Builder can only be created from an existing TextInput, although
     * build() returns a fresh one constructed with no attributes.
     */
    inner class Builder(var context: Context) {
        private var prompt: String? = null
        private var hint: String? = null
        private var inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        private var inputTypeSet = false
        private var showCounter = false
        private var maxChars = 1000

        fun setPrompt(promptText: String): Builder {
            prompt = promptText
            return this
        }

        fun setHint(hintText: String): Builder{
            hint = hintText
            return this
        }

        fun setInputType(inputType: Int): Builder{
            this.inputType = inputType
            inputTypeSet = true
            return this
        }

        fun showCounter(show: Boolean): Builder {
            showCounter = show
            return this
        }

        fun maxChars(max: Int): Builder {
            maxChars = max
            return this
        }

        fun build(): TextInput {
            val textInput = TextInput(context)
            textInput.setMaxChars(maxChars)
            // setPrompt always makes the prompt visible, so without a prompt value the label shows
            // empty.
            textInput.setPrompt(prompt)
            textInput.setHint(hint)
            textInput.showCounter(showCounter)
            // Without a setInputType call, the new view keeps the input type chosen in init.
            if (inputTypeSet)
                textInput.setInputType(inputType)
            return textInput
        }
    }

    fun stop() {
        myHandler.removeCallbacks(myRunnable)
    }

    fun restart() {
        // Removing first keeps at most one pending callback, so rapid typing keeps pushing the
        // deadline back.
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }
}
