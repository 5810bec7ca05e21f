/*
 * Shows workers in a list where each row can be selected for a group action and has a toggle to
 * clock that worker in or out. Row state comes from three lists kept side by side: the workers,
 * the selected workers and the user ids counted as clocked in. The clock toggle only asks the
 * CheckInListener to act, while onClockedInSuccess and onClockedOutSuccess update timesheets and
 * clocked-in ids, clear the selection and report it. Every change to the selection made through
 * the adapter's selection methods is passed to the listener.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GroupChekinAdapter extends RecyclerView.Adapter<GroupChekinAdapter.Holder>{

    /**
     * Rows in display order; setItems stores the caller's list itself rather than a copy, so later
     * adds and removes here change that list too.
     */
    private List<Worker_Attendance> items = new ArrayList<>();
    private List<Worker_Attendance> selection = new ArrayList<>();
    /**
     * The same id may be added more than once, by addClockedIn and by onClockedInSuccess, and a
     * row shows as clocked in if any entry matches its user.
     */
    private List<ID.User> clockedIn = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private CheckInListener checkInListener;

    /**
     * When set, holders created afterwards hide their clock button, and rows that already have a
     * timesheet read as active instead of showing hours.
     */
    private boolean zombie = false;

    public GroupChekinAdapter(Context context, CheckInListener checkInListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.checkInListener = checkInListener;
    }

    public void setItems(List<Worker_Attendance> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public List<Worker_Attendance> getItems() {
        return items;
    }

    /**
     * Only stores the flag: holders read it when constructed and rows when bound, so it affects
     * only views created or rebound after this call.
     */
    public void setZombie(boolean zombie) {
        this.zombie = zombie;
    }

    /**
     * Empties all three lists without notifying the view or the listener.
     */
    public void clearData() {
        items.clear();
        selection.clear();
        clockedIn.clear();
    }

    public void clearSelection() {
        selection.clear();
        this.notifyDataSetChanged();
        checkInListener.onSelectionUpdated(selection);
    }

    /**
     * Each worker is removed by the list's equality, and workers not present are ignored; the
     * selection is dropped, but the listener is not told of it here.
     */
    public void removeItems(List<Worker_Attendance> workers) {
        for (Worker_Attendance item : workers) {
            items.remove(item);
        }
        selection.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Passing false lets a caller add many workers and redraw once at the end.
     */
    public void addWorker(Worker_Attendance item, boolean updateUI) {
        items.add(item);
        if (updateUI) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Attaches the timesheet to the first row whose user matches and stops; if no row matches,
     * nothing changes, and no redraw happens either way.
     */
    public void addWorkerTimesheet(TimeSheet timeSheet) {
        for (int i = 0; i < items.size(); i++) {
            Worker_Attendance item = items.get(i);
            if (ID.User.is(item.getUser_id(), timeSheet.getUser_id())) {
                item.setTimeSheet(timeSheet);
                items.set(i, item);
                break;
            }
        }
    }

    public void addClockedIn(ID.User user_id) {
        clockedIn.add(user_id);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_row_worker_attendance, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int pos) {
        Worker_Attendance item = items.get(pos);
        // Both flags are computed once per bind and captured by the click handlers below, so a
        // handler acts on the state shown at bind time until the row is rebound.
        boolean isSelected = isSelected(item);
        boolean isClockedIn = isClockedIn(item);
        TimeSheet timeSheet = item.getTimeSheet();

        holder.worker_name.setText(String.format("%s %s", item.getFirst_name(), item.getLast_name()));
        // In zombie mode having a timesheet is enough to show active; otherwise the clocked-in ids
        // decide, and a worker not clocked in shows hours today to one decimal place.
        if (zombie && timeSheet != null) {
            holder.hours_worked.setText(R.string.active);
        } else {
            holder.hours_worked.setText(isClockedIn ? context.getString(R.string.active) : context.getString(R.string.hours_today_with_arg, AppConfig.format("%.1f", item.getHours_today())));
        }
        holder.checkBox.setChecked(isSelected);

        holder.button.setChecked(isClockedIn);
        // The image loads only when a URL is present, with the default avatar shown while loading
        // and on failure.
        if (Utils.present(item.getAvatar_url())) {
            Utils.getPicasso(context)
                    .load(item.getAvatar_url())
                    .placeholder(Constants.defaultAvatar())
                    .error(Constants.defaultAvatar())
                    .into(holder.profile_image);
        }

        holder.itemView.setOnClickListener(new IbuildClickListener(holder, item) {
            @Override
            protected void Click(View view) {
                // Toggles selection, then rebinds this position so the checkbox and the captured
                // flags match the new state.
                if (isSelected){
                    removeSelection(item, false);
                }
                else {
                    addSelection(item);
                }
                notifyItemChanged(pos);
            }
        });

        holder.button.setOnClickListener(new IbuildClickListener(holder, item) {
            @Override
            protected void Click(View view) {
                // The toggle only forwards the request for this one worker; the clocked-in ids
                // change only through the success methods.
                if (isClockedIn) {
                    checkInListener.clockOut(item);
                } else {
                    checkInListener.clockIn(item);
                }
            }
        });
    }

    /**
     * Adds by list equality so a worker is kept once, and reports the selection even when nothing
     * was added.
     */
    private void addSelection(Worker_Attendance item) {
        if (!selection.contains(item)) {
            selection.add(item);
        }
        checkInListener.onSelectionUpdated(selection);
    }

    /**
     * The selection becomes a copy of every row, so allSelected then returns true.
     */
    public void selectAll() {
        this.selection.clear();
        this.selection.addAll(items);
        this.notifyDataSetChanged();
        checkInListener.onSelectionUpdated(selection);
    }

    public void deSelectAll() {
        this.selection.clear();
        this.notifyDataSetChanged();
        checkInListener.onSelectionUpdated(selection);
    }

    /**
     * Compares counts only; with no rows and nothing selected it returns true.
     */
    public boolean allSelected() {
        return selection.size() == items.size();
    }

    /**
     * Matches by user id: either the same id object, which includes both being null, or an id
     * whose is() accepts the other. Only the first match is removed, and silent skips the listener
     * call.
     */
    public void removeSelection(Worker_Attendance item, boolean silent) {
        for (Worker_Attendance _item : this.selection) {
            if (_item.getUser_id() == item.getUser_id()
                    || (_item.getUser_id() != null && _item.getUser_id().is(item.getUser_id()))) {
                // Breaking right after the removal keeps the for-each from continuing over the
                // changed list, which would throw ConcurrentModificationException.
                this.selection.remove(_item);
                break;
            }
        }
        if (!silent) {
            checkInListener.onSelectionUpdated(selection);
        }
    }

    public List<Worker_Attendance> getSelection() {
        return selection;
    }

    /**
     * Matches by user id rather than by object, so another Worker_Attendance for the same user
     * also shows as selected; selected entries with a null id never match.
     */
    private boolean isSelected(Worker_Attendance item) {
        for (Worker_Attendance _item : this.selection) {
            ID.User user_id = _item.getUser_id();
            if(user_id !=null){
                if (user_id.is(item.getUser_id())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isClockedIn(Worker_Attendance item) {
        for (ID.User user : clockedIn) {
            if(user.is(item.getUser_id()))
                return true;
        }
        return false;
    }

    /**
     * For each listed worker a fresh timesheet is built with one segment clocked in now; for
     * example, ids for the workers at rows 0 and 2 update those two rows and leave row 1
     * untouched. Rows are matched with the ids' equals, not is().
     */
    public void onClockedInSuccess(ID.User... worker_ids) {
        List<ID.User> ids = Arrays.asList(worker_ids);
        clockedIn.addAll(ids);

        for (int i = 0, len = items.size(); i < len; i++) {
            Worker_Attendance item = items.get(i);
            if (ids.contains(item.getUser_id())) {
                TimeSheet timeSheet = new TimeSheet(item.getUser_id(), new Date());
                //clock-in activity
                TimeSheetSegment clockIn = new TimeSheetSegment();
                clockIn.setClockInDateTime(Calendar.getInstance().getTime());
                timeSheet.setTimeSheetSegments(Collections.singletonList(clockIn));
                item.setTimeSheet(timeSheet);
                items.set(i, item);
                notifyItemChanged(i);
            }
        }
        // A finished group action clears the selection, tells the listener, and redraws every row
        // so their checkboxes clear.
        selection.clear();
        checkInListener.onSelectionUpdated(selection);
        this.notifyDataSetChanged();
    }

    /**
     * removeAll drops every copy of each id from the clocked-in list. Each matching row must
     * already hold a timesheet with an active segment, which gets its clock-out time set to now
     * and is written back.
     */
    public void onClockedOutSuccess(ID.User... worker_ids) {
        List<ID.User> ids = Arrays.asList(worker_ids);
        clockedIn.removeAll(ids);

        for (int i = 0, len = items.size(); i < len; i++) {
            Worker_Attendance item = items.get(i);
            if (ids.contains(item.getUser_id())) {
                TimeSheetSegment timeSheetSegment = item.getTimeSheet().getActiveTimeSheetSegment();
                timeSheetSegment.setClockOutDateTime(Calendar.getInstance().getTime());
                item.getTimeSheet().updateActiveSegment(timeSheetSegment);
                items.set(i, item);
                notifyItemChanged(i);
            }
        }
        selection.clear();
        checkInListener.onSelectionUpdated(selection);
    }

    /**
     * Returns the given workers' user ids in the same order; a worker without an id leaves a null
     * entry.
     */
    public ID.User[] getWorkerIds(List<Worker_Attendance> items) {
        ID.User[] ids = new ID.User[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).getUser_id();
        }
        return ids;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView worker_name;
        TextView hours_worked;
        AppCompatCheckBox checkBox;
        ToggleButton button;
        CircleImageView profile_image;

        Holder(@NonNull View itemView) {
            super(itemView);
            worker_name = itemView.findViewById(R.id.worker_name);
            hours_worked = itemView.findViewById(R.id.hours_worked);
            checkBox = itemView.findViewById(R.id.checkbox);
            button = itemView.findViewById(R.id.button);
            profile_image = itemView.findViewById(R.id.profile_image);

            if (zombie) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * clockIn and clockOut are called from a row's toggle with that single worker;
     * onSelectionUpdated receives the adapter's own selection list.
     */
    public interface CheckInListener {
        void onSelectionUpdated(List<Worker_Attendance> checkedWorkers);
        void clockIn(Worker_Attendance... workers);
        void clockOut(Worker_Attendance... workers);
    }




}
