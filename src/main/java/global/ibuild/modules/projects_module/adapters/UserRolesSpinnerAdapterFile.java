package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.res.Resources;

import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

/**
 * Spinner of roles, statuses and projects, one named row per item.
 */
public class UserRolesSpinnerAdapterFile extends NamesSpinnerAdapter<Names_Id_Model> {

    public UserRolesSpinnerAdapterFile(Context context, int resource, ArrayList<Names_Id_Model> items, Resources resources) {
        super(context, resource, items, resources);
    }
}
