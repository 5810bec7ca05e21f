/*
 * Completion callback passed unchanged through the pay-rate dialogs.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

public interface PayRateListener {

    void onCompletePayRate();

}
