/*
 * Draws every spinner row, closed or dropped down, from one layout. getView and getDropDownView
 * both go to row, which reuses or inflates the view and writes label(item) into its R.id.text.
 * Subclasses only fix T and pass their list through; label can be overridden for other item types.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import global.ibuild.R;

import java.util.List;

/**
 * Spinner rows for the *SpinnerAdapterFile adapters: each row is the given layout, whose
 * R.id.text shows the item's label (a Names_Id_Model's name, anything else as text).
 */
public class NamesSpinnerAdapter<T> extends ArrayAdapter<T> {

    private final int resource;
    private final LayoutInflater inflater;
    protected final Resources resources;

    protected NamesSpinnerAdapter(Context context, int resource, List<T> items, Resources resources) {
        super(context, resource, R.id.text, items);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.resources = resources;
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
        // A recycled convertView is used as it is, so it must come from the same layout and hold
        // an R.id.text.
        View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        TextView text = row.findViewById(R.id.text);
        T item = getItem(position);
        text.setText(label(item));
        return row;
    }

    /**
     * A Names_Id_Model gives its getName(), a String gives itself, and null gives an empty string.
     */
    protected String label(T item) {
        if (item instanceof global.ibuild.modules.users_locations.models.Names_Id_Model)
            return ((global.ibuild.modules.users_locations.models.Names_Id_Model) item).getName();
        return item == null ? "" : item.toString();
    }
}
