/*
 * A checkbox dropdown for choosing sections. The checked state of each row lives in
 * RequestQuotationsFragment.checkSelectedSections, indexed by row position, so the fragment and
 * this adapter share one array. Each checkbox tap runs setText, which flips that entry, updates a
 * running count and rewrites the summary label. It also stores the summary name and, for a single
 * choice, its id in static fields that other code reads through the static getters. Because those
 * fields are static, every instance of this adapter shares them.
 */
package global.ibuild.modules.projects_module.adapters.dropdownselectable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import global.ibuild.R;
import global.ibuild.modules.projects_module.fragments.RequestQuotationsFragment;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

public class DropDownListAdapterSECTIONS extends ArrayAdapter<Names_Id_Model> {
    /**
     * Static, so the selection summary and count outlive any single adapter instance and stay
     * readable without a reference to it.
     */
    private static String selected = "";
    private static Long allSelectedIds;
    private static int selectedCount;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Names_Id_Model> mListItems;
    private iBUILDTextView mSelectedItems;
    private Names_Id_Model firstSelected;

    public DropDownListAdapterSECTIONS(Context Context, int textViewResourceId,
                                       ArrayList<Names_Id_Model> interestsList, iBUILDTextView tv) {
        super(Context, textViewResourceId, interestsList);
        this.mContext = Context;
        // The adapter keeps its own list, so adding to or removing from the caller's list later
        // does not change the rows shown.
        mListItems = new ArrayList<>();
        mListItems.addAll(interestsList);
        mInflater = LayoutInflater.from(Context);
        mSelectedItems = tv;
    }

    public static String getSelected() {
        return selected;
    }

    private void setSelected(String str) {
        selected = str;
    }

    public static Long getSelectedInterestsId() {
        return allSelectedIds;
    }

    private void setSelectedInterestsId(Long str) {
        allSelectedIds = str;
    }

    @Override
    public int getCount() {
        return this.mListItems.size();
    }

    @Override
    public Names_Id_Model getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Row views are recycled; the ViewHolder stored as the tag avoids repeating findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drop_down_list_row, null);

            holder = new ViewHolder();
            holder.tv = (iBUILDTextView) convertView.findViewById(R.id.SelectOption);
            holder.chkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Names_Id_Model model = mListItems.get(position);
        holder.tv.setText(model.getName());
        // The listener is replaced on every bind so it toggles the position now shown, not the one
        // the recycled view first held.
        holder.chkbox.setOnClickListener(new IbuildClickListener(this, holder) {
            @Override
            public void Click(View v) {
                setText(position);
            }
        });
        // The checkbox is reset from the shared array each time, because a recycled row would
        // otherwise keep another position's check state. The array must be at least as long as the
        // item list.
        if (RequestQuotationsFragment.checkSelectedSections[position]) {
            holder.chkbox.setChecked(true);
        } else {
            holder.chkbox.setChecked(false);
        }
        return convertView;
    }

    /**
     * selectedCount is adjusted per tap rather than recounted from the array, so it stays right
     * only if every change to the array goes through here.
     */
    private void setText(int position) {
        if (!RequestQuotationsFragment.checkSelectedSections[position]) {
            RequestQuotationsFragment.checkSelectedSections[position] = true;
            selectedCount += 1;
        } else {
            RequestQuotationsFragment.checkSelectedSections[position] = false;
            selectedCount -= 1;
        }

        if (selectedCount == 0) {
            mSelectedItems.setText(R.string.select_items_to_add);
            setSelected("");
            setSelectedInterestsId(null);
        } else if (selectedCount == 1) {
            // The first checked entry in array order is chosen, not the last one tapped.
            for (int i = 0; i < RequestQuotationsFragment.checkSelectedSections.length; i++) {
                if (RequestQuotationsFragment.checkSelectedSections[i]) {
                    firstSelected = mListItems.get(i);
                    break;
                }
            }

            String textName = firstSelected.getName();
            Long textId = firstSelected.getId();
            mSelectedItems.setText(textName);
            setSelected(textName);
            setSelectedInterestsId(textId);

        } else if (selectedCount > 1) {
            for (int i = 0; i < RequestQuotationsFragment.checkSelectedSections.length; i++) {
                if (RequestQuotationsFragment.checkSelectedSections[i]) {
                    firstSelected = mListItems.get(i);
                    break;
                }
            }
            String textName = firstSelected.getName();
            mSelectedItems.setText(mContext.getString(R.string.m_arg_with_n_more_arg, textName, selectedCount - 1));
            setSelected(textName + " & " + (selectedCount - 1) + " more");
        }
    }

    private class ViewHolder {
        iBUILDTextView tv;
        CheckBox chkbox;
    }
}
