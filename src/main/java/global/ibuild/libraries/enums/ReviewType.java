/*
 * Maps each review kind to a lowercase string key and a localized label, and parses keys back into
 * constants. toKey and fromKey are inverses for every constant, and _OTHER is the catch-all in
 * both directions. get is the static entry point and routes through fromKey on an arbitrary
 * constant.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum ReviewType implements HasKey {
    MILESTONE,
    PLAN,
    JOB,
    TIMESHEET,
    QUOTATION,
    ORDER,
    LOAN,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case MILESTONE:
                return "milestone";
            case PLAN:
                return "plan";
            case JOB:
                return "job";
            case TIMESHEET:
                return "timesheet";
            case QUOTATION:
                return "quotation";
            case ORDER:
                return "order";
            case LOAN:
                return "loan";
        }
        // Only _OTHER reaches here, because every other constant returns inside the switch;
        // "_other" parses back to _OTHER through the default of fromKey.
        return "_other";
    }

    @Override
    public String localize(Context c) {
        // A null Context fails fast with IllegalStateException instead of a NullPointerException
        // inside getString.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case MILESTONE:
                return c.getString(R.string.review_type_milestone);
            case PLAN:
                return c.getString(R.string.review_type_plan);
            case JOB:
                return c.getString(R.string.review_type_job);
            case TIMESHEET:
                return c.getString(R.string.review_type_timesheet);
            case QUOTATION:
                return c.getString(R.string.review_type_quotation);
            case ORDER:
                return c.getString(R.string.review_type_order);
            case LOAN:
                return c.getString(R.string.review_type_loan);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        switch (key) {
            case "milestone":
                return MILESTONE;
            case "plan":
                return PLAN;
            case "job":
                return JOB;
            case "timesheet":
                return TIMESHEET;
            case "quotation":
                return QUOTATION;
            case "order":
                return ORDER;
            case "loan":
                return LOAN;
        }
        return _OTHER;
    }
    public static ReviewType get(String key) {
        // The cast cannot fail because fromKey returns only ReviewType constants; MILESTONE is
        // merely the receiver.
        return (ReviewType) MILESTONE.fromKey(key);
    }

}
