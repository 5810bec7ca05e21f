/*
 * Lists the four row kinds that a TimesheetRowModel can carry.
 */
package global.ibuild.modules.timesheets_module.ui.models;

public enum Type {
    TYPE_PAYMENT,
    TYPE_CLOCK,
    TYPE_STATUS,
    TYPE_VALUES
}
