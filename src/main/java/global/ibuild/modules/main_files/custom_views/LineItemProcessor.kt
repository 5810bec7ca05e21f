/*
 * Turns a written quantity formula into an mXparser expression and evaluates it. The constructor
 * normalises the text and collects each word starting with A348 as an argument with no value yet.
 * It also records unknown words and unbalanced parentheses in errors. Values are then supplied
 * through setAttributes or setAttribute before calculate, which refuses to run while any argument
 * is null; Builder chains these steps.
 */
package global.ibuild.modules.main_files.custom_views

import global.ibuild.modules.shared_files.Utils

import org.mariuszgromada.math.mxparser.Argument
import org.mariuszgromada.math.mxparser.Expression
import org.mariuszgromada.math.mxparser.Function
import org.mariuszgromada.math.mxparser.PrimitiveElement

class LineItemProcessor(var formular: String) {

    private val TAG: String = javaClass.simpleName
    var errors = StringBuilder()
    /**
     * Argument names mapped to values; null marks an argument found in the formula but not yet
     * given a value.
     */
    var arguments: MutableMap<String, Double?> = mutableMapOf()
    var keyWords: MutableList<String> = mutableListOf(
        "max",
        "round",
        "roundup",
        "min",
        "ceil",
        "floor"

    )

    init {
        // Example: "348a x 2" does not start with A, so 348 becomes A348, then " x " becomes "*",
        // giving "A348a*2".
        formular = formular.asParam().replace("'", "")
            .replace("\"", "").replace(" x ", "*").replace("roundup", "round")
        // True when this index is the last letter of "max"; an index below 2 throws and counts as
        // false.
        fun Int.isMaxAt() = try{
            formular.substring(this - 2, this + 1) == "max"
        }catch (e: IndexOutOfBoundsException){
            false
        }
        if (this.formular.contains("x")) {
            val chars = this.formular.toCharArray()
            formular.forEachIndexed { index, c ->
                if (!(index == 0 || index == chars.size - 1) && c == 'x') {
                    if (!index.isMaxAt()) {
                        chars[index] = '*'
                    }
                }
            }
            formular = chars.concatToString()
        }
        // Each word must be a number, a listed function name or an A348 argument; anything else is
        // only reported.
        words().forEach { word ->
            if (word.isNumeric()) {
                // Numbers need no argument
            } else if (keyWords.contains(word)) {
                //No-op
            } else if (word.startsWith("A348")) {
                addArgument(word)
            } else {
                errors.append("\n").append("Unknow value '$word'")
            }
        }
        if (formular.count { it == '(' } != formular.count { it == ')' }) {
            errors.append("\n").append("Error with formula parenthesis")
        }

    }

    class Builder(private val formular: String) {
        private var errors: StringBuilder? = null
        private var arguments: List<Pair<String, Double>> = listOf()

        fun errors(errors: StringBuilder): Builder {
            this.errors = errors
            return this
        }

        fun withArgs(arguments: List<Pair<String, Double>>): Builder {
            this.arguments = arguments
            return this
        }

        fun calculate(): Double {
            val lineItemProcessor = LineItemProcessor(formular)
            // Assigned after the constructor ran, so messages from init stay in the replaced
            // builder and only those from calculate reach this one.
            errors?.let { lineItemProcessor.errors = it }
            lineItemProcessor.setAttributes(*arguments.toTypedArray())
            return lineItemProcessor.calculate()
        }

    }


    /**
     * Every argument in the formula must appear in params or this throws before any value is set;
     * names pass through asParam, so "348a" matches A348a, and unknown names are ignored.
     */
    fun setAttributes(vararg params: Pair<String, Double>) {
        val paramKeys = params.map { it.first.asParam() }
        arguments.keys.find { !paramKeys.contains(it) }?.let { throw IllegalArgumentException(
            "Missing value for $it"
        ) }
        params.filter { arguments.keys.contains(it.first.asParam()) }
            .forEach { arguments[it.first.asParam()] = it.second }
        Utils.LogD(
            TAG ,arguments , paramKeys
        )
    }

    fun setAttribute(param: Pair<String, Double>) {
        arguments[param.first.asParam()] = param.second
    }

    fun calculate(): Double {
        if (arguments.containsValue(null)) {
            throw IllegalArgumentException("Missing values for ${arguments.filterValues { it == null }.keys.joinToString()}")
        }
        val params: MutableList<PrimitiveElement> = mutableListOf()
        // With A348a and A348b this gives Fx(A348a,A348b), defined by the formula; the Argument
        // elements supply the values the call reads by name.
        val function = "Fx(${arguments.keys.joinToString(",")})"
        params.add(Function("$function = $formular"))
        for ((key, value) in arguments) {
            params.add(Argument(key, value ?: 0.0))
        }
        val expression: Expression = if (arguments.isNotEmpty()) {
            Expression(function, *params.toTypedArray())
        } else
            Expression(formular)
        Utils.LogI(TAG , formular)
        expression.checkSyntax()
        errors.append("\n\n").append(expression.errorMessage)
        Utils.LogE(TAG, errors.toString())
        return expression.calculate()
    }

    private fun addArgument(word: String) {
        if (word.length == 2 && word.first().toString().isNumeric()){
            formular = formular.replace(word , "${word.first()} * ${word.last()}")
            addArgument(word.last().toString())
            return
        }
        if (!arguments.containsKey(word) && word.isNotEmpty())
            arguments[word] = null
    }

    /**
     * Splits on runs of non-word characters, so "A348a*2" gives A348a and 2.
     */
    private fun words() = formular.split("\\W+".toRegex()).filter { it.isNotEmpty() }

    private fun String.asParam() = if (!this.startsWith("A")) this.replace("348", "A348")
    else this

    private fun String.isNumeric() = this.toDoubleOrNull() != null

}
