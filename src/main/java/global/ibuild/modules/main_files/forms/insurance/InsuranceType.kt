/*
 * Two insurance kinds: SINGLE and GROUP.
 */
package global.ibuild.modules.main_files.forms.insurance

enum class InsuranceType {
    SINGLE,
    GROUP
}
