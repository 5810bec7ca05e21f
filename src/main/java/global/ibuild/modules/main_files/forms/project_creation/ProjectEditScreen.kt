/*
 * Names the edit screens; each editable row's tag must equal one constant's name.
 */
package global.ibuild.modules.main_files.forms.project_creation

enum class ProjectEditScreen {
    Title,
    Description,
    ServicesRequested,
    SectionsToComplete,
    ContractType,
    Dates,
    Budget,
    Location,
    Size,
    Documents,
}
