/*
 * Maps the two quoting modes to keys that are readable phrases, to localized labels, and back.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

import java.io.Serializable;

public enum QuotingType implements HasKey, Serializable {
    required,
    fixed_price,
    _OTHER;

    @Override
    public String toKey() {
        // Keys contain spaces and capitals, "Required Quoting" and "Fixed Pricing", not the
        // constant names; fromKey matches these exact strings.
        switch (this) {
            case required: return "Required Quoting";
            case fixed_price: return "Fixed Pricing";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        if(context == null) throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case required: return context.getString(R.string.required_quoting);
            case fixed_price: return context.getString(R.string.fixed_price);
            default: return context.getString(R.string._OTHER_ENUM);
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null or empty keys give _OTHER, as do "required" or "fixed_price", since only the phrase
        // forms match.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "Required Quoting": return required;
            case "Fixed Pricing": return fixed_price;
            default: return _OTHER;
        }
    }

    public static QuotingType get(String key) {
        // required is only the receiver for fromKey.
        return (QuotingType) required.fromKey(key);
    }
}
