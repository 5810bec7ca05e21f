/*
 * A checkbox dropdown for choosing plans, built the same way as the sections dropdown but backed
 * by RequestQuotationsFragment.checkSelectedPlans. getView draws each row and restores its check
 * from that shared array. A tap calls setText, which flips the entry, adjusts the static running
 * count and rewrites the label text view. It also stores the summary in the static selected field,
 * read through getSelected. With several plans checked, the label lists all of their names instead
 * of a count.
 */
package global.ibuild.modules.projects_module.adapters.dropdownselectable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.projects_module.fragments.RequestQuotationsFragment;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

public class DropDownListAdapterSelectableSpinner extends ArrayAdapter<Names_Id_Model> {
    /**
     * Static, so all instances of this adapter share one summary, id and count.
     */
    private static String selected = "";
    private static Long allSelectedIds;
    private static int selectedCount;
    private ArrayList<Names_Id_Model> mListItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private iBUILDTextView mSelectedItems;
    private Names_Id_Model firstSelected;
    private PopupWindow pwSectionsOrServices;


    public DropDownListAdapterSelectableSpinner(Context Context, int textViewResourceId,
                                                ArrayList<Names_Id_Model> interestsList, iBUILDTextView tv,
                                                PopupWindow pwSectionsOrServices) {
        super(Context, textViewResourceId, interestsList);
        // Copies the item references into the adapter's own list, so later changes to the caller's
        // list do not change the rows.
        this.mListItems.addAll(interestsList);
        mInflater = LayoutInflater.from(Context);
        this.mSelectedItems = tv;
        this.pwSectionsOrServices = pwSectionsOrServices;
    }

    public static String getSelected() {
        return selected;
    }

    private void setSelected(String str) {
        selected = str;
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

        // Recycled rows reuse the ViewHolder kept in the view's tag.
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
        // Re-set on each bind so a recycled row toggles its current position.
        holder.chkbox.setOnClickListener(new IbuildClickListener(this, holder) {
            @Override
            public void Click(View v) {
                setText(position);
            }
        });
        // Restores the check from the shared array, which must be at least as long as the item
        // list.
        if (RequestQuotationsFragment.checkSelectedPlans[position]) {
            holder.chkbox.setChecked(true);
        } else {
            holder.chkbox.setChecked(false);
        }

        return convertView;
    }

    /**
     * The count changes by one per tap, so it matches the array only while every change to
     * checkSelectedPlans passes through here.
     */
    private void setText(int position) {
        if (!RequestQuotationsFragment.checkSelectedPlans[position]) {
            RequestQuotationsFragment.checkSelectedPlans[position] = true;
            selectedCount += 1;
        } else {
            RequestQuotationsFragment.checkSelectedPlans[position] = false;
            selectedCount -= 1;
        }

        // No items shows the prompt and clears the stored name and id.
        if (selectedCount == 0) {
            mSelectedItems.setText(R.string.select_items_to_add);
            setSelected("");
            setSelectedInterestsId(null);
        } else if (selectedCount == 1) {
            for (int i = 0; i < RequestQuotationsFragment.checkSelectedPlans.length; i++) {
                if (RequestQuotationsFragment.checkSelectedPlans[i]) {
                    firstSelected = mListItems.get(i);
                    break;
                }
            }

            // An exception while reading or showing the single choice is handed to
            // ExceptionHandler and the dropdown keeps running; the label may then stay as it was.
            try {
                if (this.firstSelected != null) {
                    String textName = firstSelected.getName();
                    Long textId = firstSelected.getId();
                    mSelectedItems.setText(textName);
                    setSelected(textName);
                    setSelectedInterestsId(textId);
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, position);
            }
        } else if (selectedCount > 1) {
            // The loop joins every checked plan's name, separated by ", ", for both the label and
            // the stored summary.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < RequestQuotationsFragment.checkSelectedPlans.length; i++) {
                if (RequestQuotationsFragment.checkSelectedPlans[i]) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    } else {
                        // firstSelected is set to the earliest checked plan, taken when the
                        // builder is still empty.
                        this.firstSelected = mListItems.get(i);
                    }
                    stringBuilder.append(mListItems.get(i).getName());
                }
            }

            // For example, with plans A, B and C where A and C are checked, the label and selected
            // both become "A, C".
            String textName = stringBuilder.toString();
            mSelectedItems.setText(textName);
            setSelected(textName);
        }
    }

    private class ViewHolder {
        iBUILDTextView tv;
        CheckBox chkbox;
    }
}
