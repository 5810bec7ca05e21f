/*
 * One method, row, fills both the closed spinner and its dropdown. It reuses the recycled view or
 * inflates the given layout, then puts the level's name into that layout's R.id.text.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import global.ibuild.R;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.List;

/**
 * Spinner adapter for the experience levels of a job form: one row per level, showing its name.
 */
public class ExperienceLevelsAdapterFile extends ArrayAdapter<Names_Id_Model> {
    /**
     * The layout given here must contain a TextView with id text, because row sets its text
     * without checking for null.
     */
    private final int resource;

    public ExperienceLevelsAdapterFile(Context context, int resource, List<Names_Id_Model> levels, Resources resources) {
        super(context, resource, levels);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return row(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return row(position, convertView, parent);
    }

    private View row(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new row for every position.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView text = view.findViewById(R.id.text);
        Names_Id_Model level = getItem(position);
        // A null level shows as an empty row, not as the text "null".
        text.setText(level == null ? "" : level.getName());
        return view;
    }
}
