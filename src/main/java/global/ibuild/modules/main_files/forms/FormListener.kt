/*
 * Callbacks the host activity of a multi-step form provides: payload access, adding and removing
 * forms, next-button state, step navigation, location updates and submission.
 */
package global.ibuild.modules.main_files.forms

import org.json.JSONObject

interface FormListener {
    fun getPayloadValue(key:String):Any?
    fun getPayload():JSONObject
    fun addForm(tag: String, form: FormFragment)
    fun addFormNext(tag: String, form: FormFragment)
    fun updateFormData(key: String, value:Any?)
    fun disableNext()
    fun enableNext()
    fun removeForm(tag: String)
    fun clearForward(exclusive: Int)
    fun skipSteps(steps: Int)
    fun proceed()
    fun updateNextText(text: String)
    fun navigateTo(index: Int)
    fun updateLocation()
    fun removeValue(key: String?)
    fun postData()
}
