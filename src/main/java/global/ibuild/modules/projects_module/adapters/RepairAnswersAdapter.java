/*
 * A list adapter that shows each RepairCategoryModel as a checkbox and keeps its own list of
 * checked models. The "from" string sets the mode. "first" labels rows by sub category and tests
 * membership with List.contains. Any other value labels rows by second sub category and matches by
 * second sub category id. getView rebuilds each row's checked state from that list, and the change
 * handler toggles membership before reporting the model to the OnChooseListener given to
 * setOnChooseListener.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import global.ibuild.R;
import global.ibuild.modules.projects_module.interfaces.OnChooseListener;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;

import java.util.ArrayList;
import java.util.List;

public class RepairAnswersAdapter extends BaseAdapter{


    private LayoutInflater mInflater;
    private List<RepairCategoryModel> repairAnswersList;
    private String from;
    /**
     * Selection state lives here rather than in the views, so a recycled row gets its checked
     * state back from this list on every bind.
     */
    private List<RepairCategoryModel> checkedAnswers=new ArrayList<>();
    Context context;
    OnChooseListener listener;
    public RepairAnswersAdapter(
            Context context,List<RepairCategoryModel> repairAnswers, String from) {
        this.context=context;
        this.repairAnswersList =repairAnswers;
        mInflater = LayoutInflater.from(context);
        this.from=from;
        checkedAnswers.clear();
    }


    @Override
    public int getCount() {
        return repairAnswersList.size();
    }

    @Override
    public RepairCategoryModel getItem(int position) {
        return repairAnswersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        private AppCompatCheckBox chkbox;
        LinearLayout bottom_list_row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A row is inflated only when there is no view to recycle; its checkbox is cached in a
        // ViewHolder stored as the view's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_repair_project, null);
            holder = new ViewHolder();
            holder.chkbox = (AppCompatCheckBox)  convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RepairCategoryModel model = repairAnswersList.get(position);
        // The listener is detached before setChecked so that restoring a recycled row's state does
        // not run the handler bound for the previous model.
        holder.chkbox.setOnCheckedChangeListener(null);

        // The comparison ignores case, so "First" also takes this branch.
        if (from.equalsIgnoreCase("first")){
            holder.chkbox.setText(model.getSub_category());

            if (checkedAnswers.contains(model)){
                holder.chkbox.setChecked(true);

            }else {
                holder.chkbox.setChecked(false);
            }

        }else {
            holder.chkbox.setText(model.getSecond_sub_category());
            // A row counts as checked when any checked model has the same second sub category id,
            // even if it is a different object.
            if (containsValue(model)){
                holder.chkbox.setChecked(true);

            }else {
                holder.chkbox.setChecked(false);

            }
        }





        // The handler ignores the new state b and decides from the list. If the model is present
        // it is removed and the box unchecked; otherwise it is added and the box checked.
        holder.chkbox.setOnCheckedChangeListener((compoundButton, b) -> {

            if (from.equalsIgnoreCase("first")){

                if (checkedAnswers.contains(model)){
                    holder.chkbox.setChecked(false);
                    checkedAnswers.remove(model);
                }
                else {
                    holder.chkbox.setChecked(true);
                    checkedAnswers.add(model);

                }

            }
            else {
                if (containsValue(model)){
                    holder.chkbox.setChecked(false);
                    removeValue(model);
                }else {
                    holder.chkbox.setChecked(true);
                    checkedAnswers.add(model);
                }
            }


            // The listener is optional and is called only after the list has been updated.
            if (listener!=null){
                listener.onItemClick(model);
            }

        });

        return convertView;
    }

    public void setOnChooseListener(OnChooseListener listener){
        this.listener=listener;
    }

    /**
     * Scans the whole list and returns true on any id match; an empty list gives false.
     */
    private boolean containsValue( RepairCategoryModel repairCat) {

        boolean is_contain=false;
        for (RepairCategoryModel category:checkedAnswers){
            if (category.getSecond_sub_category_id() == repairCat.getSecond_sub_category_id()){
                is_contain= true;
            }
        }

        return is_contain;
    }

    /**
     * Removes entries whose second sub category id equals that of repairCat.
     */
    public void removeValue (RepairCategoryModel repairCat){
        for (int j = 0; j < checkedAnswers.size(); j++) {
            if (checkedAnswers.get(j).getSecond_sub_category_id() == repairCat.getSecond_sub_category_id()){
                checkedAnswers.remove(j);
            }
        }
    }


}
