/*
 * Fills a spinner with Names_Id_Model items via NamesSpinnerAdapter; every row, closed or dropped
 * down, shows getName(), and a null item shows empty.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.res.Resources;

import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

/**
 * Spinner of counties, one named row per item.
 */
public class CountySpinnerAdapterFile extends NamesSpinnerAdapter<Names_Id_Model> {

    public CountySpinnerAdapterFile(Context context, int resource, ArrayList<Names_Id_Model> items, Resources resources) {
        super(context, resource, items, resources);
    }
}
