/*
 * Receives timesheet row events, each with a row position and an int data value; spinner events
 * also carry the selected index.
 */
package global.ibuild.modules.timesheets_module.ui.utils;

public interface TimesheetActionListener {
    void onEditValue(int position,int data);
    void onCheckAction(int position,int data);
    void onClockAction(int position,int data);
    void onRowClick(int position,int data);
    void onRowLongClick(int position,int data);
    void onSpinnerAction(int position,int data,int spinnerPosition);

}
