package global.ibuild.modules.users_locations.adapters;

import android.app.Activity;
import android.content.res.Resources;

import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;

import java.util.ArrayList;

/**
 * Spinner of the genders a staff member may be given; the first entry is the prompt.
 */
public class GenderTypeSpinnerAdapter extends SimpleNameSpinnerAdapter {
    public GenderTypeSpinnerAdapter(Activity activity, int resource, ArrayList<A_Simple_Name_Model> items, Resources resources) {
        super(activity, resource, items, resources);
    }
}
