package global.ibuild.modules.users_locations.adapters;

import android.app.Activity;
import android.content.res.Resources;

import global.ibuild.modules.projects_module.adapters.NamesSpinnerAdapter;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;

import java.util.List;

/**
 * Spinner rows for the add-staff choices (gender, staff role, branch): each row is the given
 * layout, whose R.id.text shows the item's name. The list is the caller's own, so the caller's
 * notifyDataSetChanged shows its changes. The Resources argument is accepted as callers pass it.
 */
abstract class SimpleNameSpinnerAdapter extends NamesSpinnerAdapter<A_Simple_Name_Model> {

    SimpleNameSpinnerAdapter(Activity activity, int resource, List<A_Simple_Name_Model> items, Resources resources) {
        super(activity, resource, items, resources);
    }

    @Override
    protected String label(A_Simple_Name_Model item) {
        return item == null || item.getName() == null ? "" : item.getName();
    }
}
