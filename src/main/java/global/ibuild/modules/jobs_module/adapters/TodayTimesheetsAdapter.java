/*
 * Adapter delegate that shows today's Current_Timesheet_Model rows with a project name, a worker
 * role and two shift buttons, and switches the buttons as they are tapped. bindData sets the
 * starting labels and visibility from the model's working status, then buttonClick wires the
 * listeners. clickedButton treats the tapped button's current label as the state: it matches that
 * label against the localized strings and sets the next labels. Taps change only the views, not
 * the model, so a later rebind resets the buttons from getWorkingStatus.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.local_database.DAO;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.projects_module.models.Current_Timesheet_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class TodayTimesheetsAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;

    private DAO dao;
    /**
     * Only the context is kept; the ProjectsAppAdapter argument is not stored.
     */
    public TodayTimesheetsAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Claims a position only when its item is a Current_Timesheet_Model, which the cast in
        // onBindViewHolder depends on.
        return items.get(position) instanceof Current_Timesheet_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // The cast to itemViewHolder holds because onCreateViewHolder below is the only place
        // these holders are created.
        bindData((itemViewHolder) holder, (Current_Timesheet_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_timesheets, parent, false);
        return new itemViewHolder(view);
    }

    private void bindData(final RecyclerView.ViewHolder mainHolder, final Current_Timesheet_Model currentlySelectedItem, final int position) {
        final itemViewHolder holder = (itemViewHolder) mainHolder;
        holder.projectName.setText(currentlySelectedItem.getProjectName());
        holder.workerRole.setText(currentlySelectedItem.getWorkerRole());

        // Both buttons are made visible first because holders are recycled and a previous row may
        // have hidden the left one; the branches below hide it again where needed.
        holder.timesheetLeftButton.setVisibility(View.VISIBLE);
        holder.timesheetRightButton.setVisibility(View.VISIBLE);

        String workingStatus = currentlySelectedItem.getWorkingStatus();

        // Status to buttons: "ongoing" shows start and end, "paused" shows resume and end,
        // "yettostart" shows start only, and "ended" shows restart only. For any other status both
        // buttons are shown with whatever labels the holder already had.
        if(workingStatus.equals("ongoing")){
            holder.timesheetRightButton.setText(R.string.start_shift);
            holder.timesheetLeftButton.setText(R.string.end_shift);
        }
        else if(workingStatus.equals("paused")){
            holder.timesheetRightButton.setText(R.string.resume_shift);
            holder.timesheetLeftButton.setText(R.string.end_shift);

        }
        else if(workingStatus.equals("yettostart")){
            holder.timesheetRightButton.setText(R.string.start_shift);
            holder.timesheetLeftButton.setVisibility(View.GONE);
        }
        else if(workingStatus.equals("ended")){
            holder.timesheetRightButton.setText(R.string.restart_shift);
            holder.timesheetLeftButton.setVisibility(View.GONE);
        }

        // Listeners are attached after the labels are set, because the click handlers read the
        // label text at tap time to decide what to do.
        buttonClick(holder,currentlySelectedItem);
    }
    /**
     * Rebinding replaces all three listeners, so each holder's listeners always refer to the item
     * it currently shows.
     */
    private void buttonClick(final itemViewHolder holder, final Current_Timesheet_Model currentlySelectedItem)
    {
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this,holder,currentlySelectedItem) {
            @Override
            public void Click(View v) {

            }
        });
        holder.timesheetLeftButton.setOnClickListener(new IbuildClickListener(this,holder,currentlySelectedItem) {
            @Override
            public void Click(View v) {
                // The label is read when the tap happens, not at bind time, so a label changed by
                // an earlier tap decides the next transition.
                clickedButton(holder,currentlySelectedItem,holder.timesheetLeftButton.getText().toString());
            }
        });
        holder.timesheetRightButton.setOnClickListener(new IbuildClickListener(this,holder,currentlySelectedItem) {
            @Override
            public void Click(View v) {
                clickedButton(holder,currentlySelectedItem, holder.timesheetRightButton.getText().toString());
            }
        });
    }
    /**
     * Compares the label with localized strings from mContext, so matching keeps working under any
     * locale as long as both sides use the same resources. A label that matches no branch, such as
     * restart_shift, leaves the buttons unchanged.
     */
    private void clickedButton( final itemViewHolder holder, final Current_Timesheet_Model currentlySelectedItem , String currentAction)
    {
        // Start leads to a running shift: the right button offers pause and the left offers end,
        // both visible.
        if(currentAction.equals(mContext.getString(R.string.start_shift))){
            holder.timesheetRightButton.setText(R.string.pause_shift);
            holder.timesheetLeftButton.setText(R.string.end_shift);
            holder.timesheetLeftButton.setVisibility(View.VISIBLE);
            holder.timesheetRightButton.setVisibility(View.VISIBLE);
        }
        else if(currentAction.equals(mContext.getString(R.string.end_shift))){
            holder.timesheetRightButton.setText(R.string.restart_shift);
            holder.timesheetLeftButton.setVisibility(View.GONE);
            holder.timesheetRightButton.setVisibility(View.VISIBLE);
        }
        else if(currentAction.equals(mContext.getString(R.string.pause_shift))){
            holder.timesheetRightButton.setText(R.string.resume_shift);
            holder.timesheetLeftButton.setText(R.string.end_shift);
            holder.timesheetLeftButton.setVisibility(View.VISIBLE);
            holder.timesheetRightButton.setVisibility(View.VISIBLE);
        }
        else if(currentAction.equals(mContext.getString(R.string.resume_shift))){
            holder.timesheetRightButton.setText(R.string.pause_shift);
            holder.timesheetLeftButton.setText(R.string.end_shift);
            holder.timesheetLeftButton.setVisibility(View.VISIBLE);
            holder.timesheetRightButton.setVisibility(View.VISIBLE);
        }
    }

    public void resetItems(List<Current_Timesheet_Model> newDataSet) {
    }

    /**
     * Holds the row's views; the right button is the ibuild_status view and the left button is the
     * confirm_order view.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        ProgressDialog pDialog;

        LinearLayout GeneralLayout,workerImageViewLayout;
        CircularImageView workerImageView;
        iBUILDTextView projectName, workerRole,workingCounter;
        iBUILDButton timesheetRightButton, timesheetLeftButton;

        itemViewHolder(View itemView) {
            super(itemView);

            GeneralLayout = (LinearLayout) itemView.findViewById(R.id.category_cardview_layout);
            workerImageViewLayout = (LinearLayout) itemView.findViewById(R.id.worker_image_layout);
            workerImageView = (CircularImageView) itemView.findViewById(R.id.worker_image);


            projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            workingCounter = (iBUILDTextView) itemView.findViewById(R.id.badge_notification_1);
            workerRole = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);

            timesheetRightButton = (iBUILDButton) itemView.findViewById(R.id.ibuild_status);
            timesheetLeftButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);

            // The font is fetched once per holder and applied to all five text views.
            Typeface appFont = AppConfig.getAppFont(mContext);

            projectName.setTypeface(appFont);
            workerRole.setTypeface(appFont);
            timesheetLeftButton.setTypeface(appFont);
            timesheetRightButton.setTypeface(appFont);
            workingCounter.setTypeface(appFont);

            pDialog = new ProgressDialog(mContext);
        }
    }
}
