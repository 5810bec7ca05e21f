/*
 * Translates a supplier product's stock status between constants, keys and localized labels. get
 * parses keys through fromKey with AVAILABLE as a throwaway receiver, and anything unrecognized
 * becomes _OTHER.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum SupplierProductStatus implements HasKey {
    AVAILABLE,
    OUT_OF_STOCK,
    _OTHER;

    public String toKey() {
        switch (this) {
            case AVAILABLE:
                return "available";
            case OUT_OF_STOCK:
                // The key uses a hyphen, not the constant's underscore, so "out_of_stock" would
                // parse to _OTHER.
                return "out-of-stock";
        }
        return "_other";
    }


    public String localize(Context c) {
        // A null Context throws IllegalStateException.
        if (c == null)
            throw new IllegalStateException("Context not attached to Activity");
        switch (this) {
            case AVAILABLE:
                return c.getString(R.string.supplier_product_status_available);
            case OUT_OF_STOCK:
                return c.getString(R.string.supplier_product_status_out_of_stock);
        }
        return c.getString(R.string._OTHER_ENUM);
    }

    public HasKey fromKey(String key) {
        if (key == null || key.equals(""))
            return _OTHER;
        // Matching is case-sensitive, so "Available" yields _OTHER.
        switch (key) {
            case "available":
                return AVAILABLE;
            case "out-of-stock":
                return OUT_OF_STOCK;
        }
        return _OTHER;
    }

    public static SupplierProductStatus get(String key) {
        return (SupplierProductStatus) AVAILABLE.fromKey(key);
    }

}
