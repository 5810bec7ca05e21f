/*
 * A form page with one text field whose value is stored in the shared form payload under a key
 * chosen by Type. newInstance packs the prompt, hint, optional field prompt, type and character
 * limit into arguments. ViewCreated applies these arguments and pre-fills the field from the
 * payload. isGoodToGo writes the text back to the payload before the form moves on. For
 * RepairComments, it also posts the whole payload to the stabilization-estimates endpoint, and the
 * step counts as done only after that request succeeds.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.projects_module.models.StabilizationEstimate
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

class SingleInputForm : FormFragment() {
    private var type: Type? = null
    internal val TAG = "SELECTION_FRAGMENT"

    companion object {
        /**
         * Passing maxChars = null leaves the key out of the bundle. ViewCreated then reads 0 and
         * sets no limit or counter. A null prompt is stored and later skipped, so the field keeps
         * its default prompt.
         */
        fun newInstance(type: Type, pagePrompt: String, hint: String, prompt: String? = null, maxChars: Int? = 1000): SingleInputForm {
            val args = Bundle()
            args.putString("pagePrompt", pagePrompt)
            args.putString("hint", hint)
            args.putString("prompt", prompt)
            args.putSerializable("type", type)
            maxChars?.let { args.putInt("maxChars", it) }
            return SingleInputForm().apply { arguments = args }
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_single_input_form, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        setInputsParent(requireView().findViewById<ConstraintLayout>(R.id.root))
        requireView().findViewById<TextInput>(R.id.input_view).setOnData { onData() }
        arguments?.let {
            type = it.getSerializable("type") as Type
            requireView().findViewById<TextView>(R.id.prompt).text = it.getString("pagePrompt")
            requireView().findViewById<TextInput>(R.id.input_view).setHint(it.getString("hint"))
            it.getString("prompt")?.let { prompt -> requireView().findViewById<TextInput>(R.id.input_view).setPrompt(prompt) }
            // A missing key reads as 0. Only a positive value turns on both the limit and the
            // visible counter.
            val maxChars = it.getInt("maxChars", 0)
            if (maxChars > 0) {
                requireView().findViewById<TextInput>(R.id.input_view).setMaxChars(maxChars)
                requireView().findViewById<TextInput>(R.id.input_view).showCounter(true)
            }
        }
        // RepairComments and a null type have no case, so the field starts empty even though
        // RepairComments saves its text under "description".
        requireView().findViewById<TextInput>(R.id.input_view).setText(when (type) {
            Type.TITLE -> formListener?.getPayloadValue("title")?.toString()
            Type.DESCRIPTION -> formListener?.getPayloadValue("description")?.toString()
            Type.NAME, Type.ReportName -> formListener?.getPayloadValue("name")?.toString()
            Type.NOTES -> formListener?.getPayloadValue("notes")?.toString()
            else -> ""
        })
    }

    /**
     * posted becomes true only after the estimate request succeeds. posting is true while a
     * request is in flight, so repeated isGoodToGo calls cannot send it twice.
     */
    private var posted = false
    private var posting = false
    /**
     * Every type except RepairComments saves its text and defers to the base check. RepairComments
     * returns early and skips the base check.
     */
    override fun isGoodToGo(): Boolean {
        type?.let {
            when (it) {
                Type.TITLE -> formListener?.updateFormData("title", requireView().findViewById<TextInput>(R.id.input_view).getText())
                Type.DESCRIPTION -> formListener?.updateFormData("description", requireView().findViewById<TextInput>(R.id.input_view).getText())
                Type.NAME, Type.ReportName -> formListener?.updateFormData("name", requireView().findViewById<TextInput>(R.id.input_view).getText())
                Type.NOTES -> formListener?.updateFormData("notes", requireView().findViewById<TextInput>(R.id.input_view).getText())
                Type.RepairComments -> {
                    formListener?.updateFormData("description", requireView().findViewById<TextInput>(R.id.input_view).getText())
                    if (!posted && !posting && requireView().findViewById<TextInput>(R.id.input_view).valid()) postRepairEstimate()
                    // The first call with valid input starts the request and returns false because
                    // posted is still false. If the request succeeds, proceed() advances the form,
                    // and any later call returns true while the input stays valid.
                    return posted && requireView().findViewById<TextInput>(R.id.input_view).valid()
                }
            }
        }
        return super.isGoodToGo()
    }

    private fun postRepairEstimate() {
        // posting is cleared on error and on every response, including rejected ones. This lets a
        // later isGoodToGo call try again.
        posting = true
        val url = AppConfig.MIYAMOTO() + "/demolition-assessment/stabilization-estimates"
        ApiUtils.Builder(myActivity())
            .post(formListener?.getPayload())
            .url(url)
            .showProgress(this::showProgress)
            .hideProgress(this::hideProgress)
            .onError { posting = false }
            .build { response, body ->
                posting = false
                // A rejected response leaves posted false, so the form stays on this page.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    val data = Utils.getJSONObject(body, "stabilization_estimate")
                    val estimate = StabilizationEstimate.fromJson(data)
                    posted = true
                    // estimate_id is written into the payload before proceed() is called, so the
                    // value is already there when the form moves on.
                    formListener?.updateFormData("estimate_id", estimate.id?.`val`())
                    formListener?.proceed()
                }
            }
    }

    enum class Type {
        TITLE, NAME, DESCRIPTION, ReportName, NOTES, RepairComments
    }
}
