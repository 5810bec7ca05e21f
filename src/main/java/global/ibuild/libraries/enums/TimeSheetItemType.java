/*
 * Declares three constants with no key strings or localized labels.
 */
package global.ibuild.libraries.enums;

public enum TimeSheetItemType {
    ATTENDANCE,
    TIMESHEETS,
    PAYMENTS
}
