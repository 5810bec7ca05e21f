/*
 * Holds a single transfer mode, MPESA, with key "mpesa" and its localized label; every other key
 * parses to _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum RaveTransferMode implements HasKey {
    MPESA,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case MPESA: return "mpesa";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Throws IllegalStateException for a null context before the lookup.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case MPESA: return context.getString(R.string.rave_transfer_mode_mpesa);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null and empty keys return _OTHER; only the exact lowercase "mpesa" gives MPESA.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "mpesa": return MPESA;
            default: return _OTHER;
        }
    }

    public static RaveTransferMode get(String key) {
        // MPESA is only the instance used to reach fromKey.
        return (RaveTransferMode) MPESA.fromKey(key);
    }
}
