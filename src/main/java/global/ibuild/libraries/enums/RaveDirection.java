/*
 * Maps the DEPOSIT and WITHDRAWAL directions to lowercase keys and localized labels and parses
 * keys back, using _OTHER for anything else.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum RaveDirection implements HasKey {
    DEPOSIT,
    WITHDRAWAL,
    _OTHER;

    @Override
    public String toKey() {
        // fromKey uses the same two strings; "_other" has no case there and reaches _OTHER through
        // its default.
        switch (this) {
            case DEPOSIT: return "deposit";
            case WITHDRAWAL: return "withdrawal";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // A null context throws IllegalStateException, including for _OTHER.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case DEPOSIT: return context.getString(R.string.rave_direction_deposit);
            case WITHDRAWAL: return context.getString(R.string.rave_direction_withdrawal);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null, empty and unmatched keys, for example "Deposit", return _OTHER.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "deposit": return DEPOSIT;
            case "withdrawal": return WITHDRAWAL;
            default: return _OTHER;
        }
    }

    public static RaveDirection get(String key) {
        // DEPOSIT only serves as the instance that carries fromKey.
        return (RaveDirection) DEPOSIT.fromKey(key);
    }
}
