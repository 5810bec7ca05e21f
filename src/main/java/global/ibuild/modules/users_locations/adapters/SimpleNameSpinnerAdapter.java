package global.ibuild.modules.users_locations.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;

import java.util.List;

/**
 * Spinner rows for the add-staff choices (gender, staff role, branch): each row is the given
 * layout, whose R.id.text shows the item's name. The list is the caller's own, so the caller's
 * notifyDataSetChanged shows its changes. The Resources argument is accepted as callers pass it.
 */
abstract class SimpleNameSpinnerAdapter extends ArrayAdapter<A_Simple_Name_Model> {
    private final int resource;
    private final LayoutInflater inflater;

    SimpleNameSpinnerAdapter(Activity activity, int resource, List<A_Simple_Name_Model> items, Resources resources) {
        super(activity, resource, R.id.text, items);
        this.resource = resource;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent);
    }

    private View row(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        A_Simple_Name_Model item = getItem(position);
        ((TextView) row.findViewById(R.id.text)).setText(item == null || item.getName() == null ? "" : item.getName());
        return row;
    }
}
