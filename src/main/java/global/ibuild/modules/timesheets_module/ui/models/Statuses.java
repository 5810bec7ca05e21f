package global.ibuild.modules.timesheets_module.ui.models;

/**
 * A status a timesheet row can be set to from its status spinner.
 */
public class Statuses {
}
