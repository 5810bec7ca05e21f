/*
 * Lists a group's timesheets so unpaid ones can be selected together or opened one at a time. A
 * timesheet counts as paid when every segment is approved; paid rows show a green paid status,
 * cannot be selected or opened, and tapping them shows a toast. Selection is matched by user id,
 * and each selection change is reported to the GroupTimesheetListener. selectAll leaves paid
 * timesheets out and reports how many it skipped.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class GroupTimesheetAdapter extends RecyclerView.Adapter<GroupTimesheetAdapter.Holder> {

    /**
     * Rows in display order; addTimesheet is the only method here that adds to it.
     */
    private List<TimeSheet> items = new ArrayList<>();
    private List<TimeSheet> selection = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private GroupTimesheetListener timesheetListener;
    private SessionManager session;
    /**
     * One icon URL given at construction and used for every row.
     */
    private String skill_icon;

    public GroupTimesheetAdapter(Context context, String skill_icon, GroupTimesheetListener timesheetListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.timesheetListener = timesheetListener;
        this.session = SessionManager.session();
        this.skill_icon = skill_icon;
    }

    /**
     * Empties both lists without redrawing or calling the listener.
     */
    public void clearData() {
        this.items.clear();
        this.selection.clear();
    }

    public void clearSelection() {
        this.selection.clear();
        this.notifyDataSetChanged();
        this.timesheetListener.onSelectionUpdated(selection);
    }

    /**
     * Passing false lets a caller add many timesheets and redraw once at the end.
     */
    public void addTimesheet(TimeSheet item, boolean updateUI) {
        this.items.add(item);
        if (updateUI){
            this.notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_row_batch_timesheet, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int pos) {
        TimeSheet item = items.get(pos);
        boolean isSelected = isSelected(item);
        // Paid status is recomputed from the segments on every bind, so an approval applied to the
        // segments shows on the next redraw.
        boolean isBulkApproved = isBulkApproved(item);

        // The paid state is stored on the timesheet each time the row is bound.
        item.setBulkApproved(isBulkApproved);

        holder.worker_name.setText(String.format("%s %s", item.getUser().getFirst_name(), item.getUser().getLast_name()));
        // Hours come from getTotalDuration(true) to one decimal place, and the label is bolded
        // through the HTML tags.
        String hours_worked = String.format("<b>%s:</b> %s Hours", context.getString(R.string.hours_worked_button), AppConfig.format("%.1f", item.getTotalDuration(true)));
        holder.hours_worked.setText(Html.fromHtml(hours_worked));
        holder.checkBox.setChecked(isSelected);
        String total_pay = item.getTotalPay().prettyString();
        total_pay = String.format("<b>%s:</b> %s", context.getString(R.string.total_pay), total_pay);
        holder.total_pay.setText(Html.fromHtml(total_pay));
        holder.status.setText(isBulkApproved ? R.string.paid : R.string.submitted);
        holder.status.setTextColor(isBulkApproved ? ContextCompat.getColor(context, R.color.greenDark) : Color.BLACK);
        holder.skill.setText(String.format("%s - %s", item.getSkill().getName(), item.getJob().getExperience()));
        // The same icon loads on every row, with the carpentry drawable shown while loading and on
        // failure.
        if (Utils.present(skill_icon)) {
            Utils.getPicasso(context)
                    .load(skill_icon)
                    .placeholder(R.drawable.services_icons_carpentry)
                    .error(R.drawable.services_icons_carpentry)
                    .into(holder.skill_icon);
        }

        holder.itemView.setOnClickListener(new IbuildClickListener(holder, item) {
            @Override
            protected void Click(View view) {
                // Deselecting is always allowed, while selecting a paid timesheet is refused with
                // a toast; the row is rebound either way so the captured flags refresh.
                if (isSelected) {
                    removeSelection(item);
                } else {
                    if (!isBulkApproved) {
                        addSelection(item);
                    } else {
                        Utils.toast(context, R.string.timesheet_already_paid_for);
                    }
                }
                notifyItemChanged(pos);
            }
        });

        holder.btn_next.setOnClickListener(new IbuildClickListener(holder, item) {
            @Override
            protected void Click(View view) {
                // Only unpaid timesheets are passed on to be opened.
                if (!isBulkApproved) {
                    timesheetListener.onTimesheetClicked(item);
                } else {
                    Utils.toast(context, R.string.timesheet_already_paid_for);
                }
            }
        });
    }

    /**
     * A null timesheet or segment list counts as unpaid, while an empty segment list has no
     * unapproved segment and counts as paid. For segments approved, approved, not approved, it
     * returns false at the third.
     */
    private boolean isBulkApproved(TimeSheet timeSheet) {
        if (timeSheet != null && timeSheet.getTimeSheetSegments() != null) {
            for (TimeSheetSegment segment : timeSheet.getTimeSheetSegments()) {
                if (!segment.isApproved()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds by list equality so a timesheet is kept once, and calls the listener even if nothing
     * was added.
     */
    private void addSelection(TimeSheet item) {
        if (!this.selection.contains(item)) {
            this.selection.add(item);
        }
        this.timesheetListener.onSelectionUpdated(selection);
    }

    /**
     * Selects only unpaid timesheets, then redraws and calls the listener. If any are paid, it also
     * shows their count. For example, with 5 timesheets and 2 paid, the selection holds 3,
     * the toast reports 2 and the listener receives the 3.
     */
    public void selectAll() {
        this.selection.clear();
        int count = 0;
        for (TimeSheet item : items) {
            if (!isBulkApproved(item)) {
                this.selection.add(item);
            } else {
                count++;
            }
        }
        this.notifyDataSetChanged();
        this.timesheetListener.onSelectionUpdated(selection);
        if (count != 0) {
            Utils.toast(context, context.getString(R.string.args_timesheets_already_paid_for, count));
        }
    }

    public void deSelectAll() {
        this.selection.clear();
        this.notifyDataSetChanged();
        this.timesheetListener.onSelectionUpdated(selection);
    }

    /**
     * Compares counts only, so with 5 rows of which 2 are paid it returns false after selectAll,
     * and with no rows and no selection it returns true.
     */
    public boolean allSelected() {
        return selection.size() == items.size();
    }

    /**
     * Removes the first selected timesheet whose user id equals the tapped one's, then breaks so
     * the for-each stops before continuing over the changed list, which would throw
     * ConcurrentModificationException; the listener is called even if nothing matched.
     */
    private void removeSelection(TimeSheet item) {
        for (TimeSheet _item : this.selection) {
            ID.User user_id = _item.getUser_id();
            if(user_id != null){
                if (user_id.equals(item.getUser_id())) {
                    this.selection.remove(_item);
                    break;
                }
            }
        }
        this.timesheetListener.onSelectionUpdated(selection);
    }

    public List<TimeSheet> getSelection() {
        return selection;
    }

    /**
     * Matching is by user id equality, so every row sharing a selected timesheet's user also shows
     * as selected; selected entries with a null id never match.
     */
    private boolean isSelected(TimeSheet item) {
        for (TimeSheet _item : this.selection) {
            ID.User user_id = _item.getUser_id();
            if(user_id != null){
                if (user_id.equals(item.getUser_id())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView worker_name;
        TextView hours_worked;
        TextView skill;
        TextView status;
        TextView total_pay;
        AppCompatCheckBox checkBox;
        ImageButton btn_next;
        ImageView skill_icon;

        Holder(@NonNull View itemView) {
            super(itemView);
            worker_name = itemView.findViewById(R.id.worker_name);
            hours_worked = itemView.findViewById(R.id.hours_worked);
            skill = itemView.findViewById(R.id.skill);
            status = itemView.findViewById(R.id.approved);
            total_pay = itemView.findViewById(R.id.total_pay);
            checkBox = itemView.findViewById(R.id.checkbox);
            btn_next = itemView.findViewById(R.id.btn_next);
            skill_icon = itemView.findViewById(R.id.skill_icon);
        }
    }

    /**
     * onSelectionUpdated receives the adapter's own selection list after each change, and
     * onTimesheetClicked is called only for unpaid rows.
     */
    public interface GroupTimesheetListener {
        void onSelectionUpdated(List<TimeSheet> approvedTimeSheets);
        void onTimesheetClicked(TimeSheet timeSheet);
    }
}
