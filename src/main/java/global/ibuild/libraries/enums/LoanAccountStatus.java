/*
 * Converts loan account states between snake_case keys, constants and localized labels. Each named
 * state's key is its constant name in lower case, so toKey and fromKey round-trip; for example,
 * IBUILD_ACCOUNT_ACTIVE goes to "ibuild_account_active" and back. _OTHER covers null, empty and
 * unknown keys.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum LoanAccountStatus implements HasKey {
    STUB, LOAN_REQUEST, IBUILD_ACCOUNT_ACTIVE, IBUILD_ACCOUNT_NOT_ACTIVATED, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case STUB:
                return "stub";
            case LOAN_REQUEST:
                return "loan_request";
            case IBUILD_ACCOUNT_ACTIVE:
                return "ibuild_account_active";
            case IBUILD_ACCOUNT_NOT_ACTIVATED:
                return "ibuild_account_not_activated";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context raises IllegalStateException; otherwise each named state reads a
        // loan_status_ string resource.
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        switch (this) {
            case STUB:
                return context.getString(R.string.loan_status_stub);
            case LOAN_REQUEST:
                return context.getString(R.string.loan_status_loan_request);
            case IBUILD_ACCOUNT_ACTIVE:
                return context.getString(R.string.loan_status_account_active);
            case IBUILD_ACCOUNT_NOT_ACTIVATED:
                // The resource name ends in not_active while the key ends in not_activated; the
                // two are linked by the constant, not by spelling.
                return context.getString(R.string.loan_status_account_not_active);
            default:
                return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        if (key == null) {
            return _OTHER;
        } else if (key.equals("")) {
            return _OTHER;
        } else {
            // Exact match only, so upper-case input such as "STUB" falls through to _OTHER.
            switch (key) {
                case "stub":
                    return STUB;
                case "loan_request":
                    return LOAN_REQUEST;
                case "ibuild_account_active":
                    return IBUILD_ACCOUNT_ACTIVE;
                case "ibuild_account_not_activated":
                    return IBUILD_ACCOUNT_NOT_ACTIVATED;
                default:
                    return _OTHER;
            }
        }
    }

    public static LoanAccountStatus get(String key) {
        // STUB is just the receiver for fromKey; the result depends only on the key.
        return (LoanAccountStatus) STUB.fromKey(key);
    }
}
