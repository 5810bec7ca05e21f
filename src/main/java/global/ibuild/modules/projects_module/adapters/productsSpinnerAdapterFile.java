/*
 * Fills a spinner with plain strings through NamesSpinnerAdapter; each string is shown as its own
 * text, and a null entry as an empty row.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * Spinner of product names.
 */
public class productsSpinnerAdapterFile extends NamesSpinnerAdapter<String> {

    public productsSpinnerAdapterFile(Context context, int resource, ArrayList<String> items, Resources resources) {
        super(context, resource, items, resources);
    }
}
