/*
 * Converts payment scheme constants to and from lowercase keys equal to their own names, looks up
 * localized labels, and offers a reduced list for menus.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum PaymentScheme implements HasKey {
    hourly,
    daily,
    weekly,
    monthly,
    lumpsum,
    piecework,
    _OTHER;

    /**
     * Returns a new four-element array in the order daily, hourly, lumpsum, piecework; weekly,
     * monthly and _OTHER are left out, so a menu built from it cannot offer them.
     */
    public static PaymentScheme[] menuValues() {
        return new PaymentScheme[] { daily, hourly, lumpsum, piecework };
    }

    @Override
    public String toKey() {
        switch (this) {
            case hourly: return "hourly";
            case daily: return "daily";
            case weekly: return "weekly";
            case monthly: return "monthly";
            case lumpsum: return "lumpsum";
            case piecework: return "piecework";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // Throws IllegalStateException on a null context, even for _OTHER.
        if (context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case hourly: return context.getString(R.string.hourly);
            case daily: return context.getString(R.string.daily);
            case weekly: return context.getString(R.string.weekly);
            case monthly: return context.getString(R.string.monthly);
            case lumpsum: return context.getString(R.string.lumpsum);
            case piecework: return context.getString(R.string.piecework);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null or empty gives _OTHER; "_other" itself has no case and reaches _OTHER through the
        // default branch, so _OTHER.toKey() round-trips.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "hourly": return hourly;
            case "daily": return daily;
            case "weekly": return weekly;
            case "monthly": return monthly;
            case "lumpsum": return lumpsum;
            case "piecework": return piecework;
            default: return _OTHER;
        }
    }

    /**
     * hourly is only a receiver for the instance method fromKey.
     */
    public static PaymentScheme get(String key) {
        return (PaymentScheme) hourly.fromKey(key);
    }
}
