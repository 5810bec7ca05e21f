/*
 * Converts insurance claim question types between capitalised keys and constants. Parsing
 * lower-cases the input first, so "Date", "DATE" and "date" all give DATE, and null, empty or
 * other keys give OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

import java.util.Locale;

public enum InsuranceClaimQuestionType implements HasKey {
    DATE, TIME, CURRENCY, OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case DATE:
                return "Date";
            case TIME:
                return "Time";
            case CURRENCY:
                return "Currency";
            default:
                return "_other";
        }
    }


    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // Every constant, not just OTHER, yields the same _OTHER_ENUM string, since there is no
        // per-type branch.
        return context.getString(R.string._OTHER_ENUM);
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null) {
            return OTHER;
        } else if (key.equals("")) {
            return OTHER;
        } else {
            // Lower-casing lets the capitalised keys from toKey round-trip: "Currency" becomes
            // "currency" and matches CURRENCY.
            switch (key.toLowerCase(Locale.getDefault())) {
                case "date":
                    return DATE;
                case "time":
                    return TIME;
                case "currency":
                    return CURRENCY;
                default:
                    return OTHER;
            }
        }
    }

    public static InsuranceClaimQuestionType get(String key) {
        return (InsuranceClaimQuestionType) DATE.fromKey(key);
    }
}
