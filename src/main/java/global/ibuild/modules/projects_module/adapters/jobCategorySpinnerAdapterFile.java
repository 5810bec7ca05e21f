/*
 * Gives a spinner its Names_Id_Model items through NamesSpinnerAdapter, so each row and drop-down
 * entry shows the item's getName(), and a null item an empty row.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.res.Resources;

import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

/**
 * Spinner of job categories, one named row per item.
 */
public class jobCategorySpinnerAdapterFile extends NamesSpinnerAdapter<Names_Id_Model> {

    public jobCategorySpinnerAdapterFile(Context context, int resource, ArrayList<Names_Id_Model> items, Resources resources) {
        super(context, resource, items, resources);
    }
}
