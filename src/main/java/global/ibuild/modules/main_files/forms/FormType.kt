/*
 * Kinds of multi-step form the app distinguishes.
 */
package global.ibuild.modules.main_files.forms

enum class FormType {
    Project, Job, LocationPicker, MiyamotoReport, Tender
}
