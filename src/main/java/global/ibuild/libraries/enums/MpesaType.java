/*
 * Converts Mpesa transaction directions between keys, constants and labels. DEPOSIT and WITHDRAWAL
 * round-trip as "deposit" and "withdrawal", and any other key, including null or empty, becomes
 * _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum MpesaType implements HasKey {
    DEPOSIT, WITHDRAWAL, _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case DEPOSIT:
                return "deposit";
            case WITHDRAWAL:
                return "withdrawal";
            default:
                return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");

        // Each direction reads its mpesa_type_ resource after the null-context check, and _OTHER
        // falls back to _OTHER_ENUM.
        switch (this) {
            case DEPOSIT:
                return context.getString(R.string.mpesa_type_deposit);
            case WITHDRAWAL:
                return context.getString(R.string.mpesa_type_withdrawal);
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
            // Case-sensitive, so "Deposit" yields _OTHER.
            switch (key) {
                case "deposit":
                    return DEPOSIT;
                case "withdrawal":
                    return WITHDRAWAL;
                default:
                    return _OTHER;
            }
        }
    }

    public static MpesaType get(String key) {
        // DEPOSIT only supplies an instance; the cast holds because fromKey returns MpesaType
        // values.
        return (MpesaType) DEPOSIT.fromKey(key);
    }
}
