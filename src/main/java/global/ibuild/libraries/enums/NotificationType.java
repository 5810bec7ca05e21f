/*
 * Maps notification categories between lower-case keys, enum constants and localized labels. toKey
 * writes a key for eleven categories, and fromKey lower-cases its input before matching, so those
 * keys round-trip and capitalised input also parses. UNKNOWN is parsed from "unknown" and has its
 * own label, but toKey has no case for it. Null and unmatched keys give _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum NotificationType implements HasKey {
    QUOTATION, PROJECT, JOB, JOB_APPLICATION, ACTIVE_WORKS, MILESTONE, TIMESHEETS, WALLET, EXPRESSION_OF_INTEREST, SUPPLIER_QUOTATION, SUPPLIER_MODULE, UNKNOWN, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case QUOTATION:
                return "quotation";

            case JOB:
                return "job";

            case PROJECT:
                return "project";

            case MILESTONE:
                return "milestone";

            case TIMESHEETS:
                return "timesheets";

            case ACTIVE_WORKS:
                return "active_works";

            case JOB_APPLICATION:
                return "job_application";

            case EXPRESSION_OF_INTEREST:
                return "expression_of_interest";

            case WALLET:
                return "wallet";

            case SUPPLIER_MODULE:
                return "supplier_module";

            case SUPPLIER_QUOTATION:
                return "supplier_quotation";

            // UNKNOWN and _OTHER both reach this default, so each serialises as "_other", which
            // fromKey reads back as _OTHER.
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Unlike the other HasKey enums here, no null check comes before the switch, so callers
        // must pass a non-null context.
        switch (this) {
            case QUOTATION:
                return context.getString(R.string.quotation);

            case JOB:
                return context.getString(R.string.job);

            case PROJECT:
                return context.getString(R.string.project);

            case MILESTONE:
                return context.getString(R.string.milestones);

            case TIMESHEETS:
                return context.getString(R.string.timesheets);

            case ACTIVE_WORKS:
                return context.getString(R.string.active_works);

            case JOB_APPLICATION:
                return context.getString(R.string.jobs___applications);

            case EXPRESSION_OF_INTEREST:
                return context.getString(R.string.express_of_interest);

            case WALLET:
                return context.getString(R.string.wallet);

            case SUPPLIER_MODULE:
                return context.getString(R.string.supplier_module);

            case SUPPLIER_QUOTATION:
                return context.getString(R.string.supplier_quotation);

            // UNKNOWN has its own label here, although toKey treats it like _OTHER.
            case UNKNOWN:
                return context.getString(R.string.unknown);

            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Only null is checked up front; an empty string reaches the switch and falls to the
        // default, which also gives _OTHER.
        if (key == null) return _OTHER;

        // toLowerCase() uses the default locale, so "JOB" and "Job" both become "job" and match
        // JOB.
        switch (key.toLowerCase()) {
            case "active_works":
                return ACTIVE_WORKS;
            case "expression_of_interest":
                return EXPRESSION_OF_INTEREST;
            case "job":
                return JOB;
            case "job_application":
                return JOB_APPLICATION;
            case "milestone":
                return MILESTONE;
            case "project":
                return PROJECT;
            case "quotation":
                return QUOTATION;
            case "supplier_module":
                return SUPPLIER_MODULE;
            case "supplier_quotation":
                return SUPPLIER_QUOTATION;
            case "timesheets":
                return TIMESHEETS;
            case "wallet":
                return WALLET;
            case "unknown":
                return UNKNOWN;
            default:
                return _OTHER;
        }
    }

    public static NotificationType get(String key) {
        // JOB is just the receiver for the instance method: get("Wallet") returns WALLET and
        // get(null) returns _OTHER.
        return (NotificationType) JOB.fromKey(key);
    }
}
