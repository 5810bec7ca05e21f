/*
 * Displays a list of timesheet entries, one row per entry, with the project name and worker role
 * filled into format strings and two shift buttons whose labels depend on the entry's working
 * status. bindData fills the text and sets the starting labels from getWorkingStatus, then
 * buttonClick attaches listeners to the row. A button press passes that button's current label to
 * clickedButton, which moves both labels to the next shift step. After a press the new step is
 * held only in the button texts, so rebinding a recycled row sets the labels again from the
 * model's status.
 */
package global.ibuild.modules.projects_module.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.modules.projects_module.models.Current_Timesheet_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class TimesheetAdapter extends RecyclerView.Adapter<TimesheetAdapter.ItemViewHolder> {
    /**
     * Kept by reference from the caller; getItemCount handles a null list, but binding reads from
     * it by position.
     */
    private List<Current_Timesheet_Model> dataList;
    private Context mContext;

    /**
     * Package-private, so instances are built from within this package, as
     * TimesheetsGeneralViewAdapter does for each section.
     */
    TimesheetAdapter(Context context, ArrayList<Current_Timesheet_Model> itemsList, Boolean isMultipleAds) {
        this.dataList = itemsList;
        this.mContext = context;
        SessionManager.session();

        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.showImageOnLoading(R.drawable.ibuild_default).showImageForEmptyUri(R.drawable.ibuild_default).showImageOnFail(R.drawable.ibuild_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_timesheets, null);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        bindData(holder, dataList.get(i), i);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never calls onBindViewHolder on it.
        return dataList != null ? dataList.size() : 0;
    }

    private void bindData(RecyclerView.ViewHolder holder, final Current_Timesheet_Model currentlySelectedItem, int currentPosition) {
        final ItemViewHolder genericHolder = (ItemViewHolder) holder;
        // Each value is wrapped in a font tag and parsed with Html.fromHtml, and the result is
        // passed as the argument of the project_with_arg and role_with_arg format strings.
        String fontColor = "<font color='#9B26AF'>" + currentlySelectedItem.getProjectName() + "</font>";
        String workerRole = "<font color='#9B26AF'>" + currentlySelectedItem.getWorkerRole() + "</font>";
        genericHolder.projectName.setText(mContext.getString(R.string.project_with_arg, Html.fromHtml(fontColor)));
        genericHolder.workerRole.setText(mContext.getString(R.string.role_with_arg, Html.fromHtml(workerRole)));

        // Both buttons are shown again first because a recycled holder may still have the left
        // button GONE from an earlier "yettostart" or "ended" row.
        genericHolder.timesheetLeftButton.setVisibility(View.VISIBLE);
        genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        // A null status throws NullPointerException here. A status matching none of the four
        // values keeps both buttons visible with whatever labels the layout or an earlier binding
        // left. For example, "yettostart" gives a right button reading start_shift and no left
        // button.
        if (currentlySelectedItem.getWorkingStatus().equals("ongoing")) {
            genericHolder.timesheetRightButton.setText(R.string.pause_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
        } else if (currentlySelectedItem.getWorkingStatus().equals("paused")) {
            genericHolder.timesheetRightButton.setText(R.string.resume_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
        } else if (currentlySelectedItem.getWorkingStatus().equals("yettostart")) {
            genericHolder.timesheetRightButton.setText(R.string.start_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.GONE);
        } else if (currentlySelectedItem.getWorkingStatus().equals("ended")) {
            genericHolder.timesheetRightButton.setText(R.string.restart_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.GONE);
        }
        // Listeners are attached again on every bind so that they refer to this row's item rather
        // than the one the recycled holder showed before.
        buttonClick(genericHolder, currentlySelectedItem);
    }

    /**
     * An inner, non-static class, because it reads the adapter's mContext for the font and the
     * dialog.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout GeneralLayout, workerImageViewLayout;
        CircularImageView workerImageView;
        iBUILDButton timesheetRightButton, timesheetLeftButton;
        iBUILDTextView projectName, workerRole, workingCounter;
        ProgressDialog pDialog;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.GeneralLayout = (LinearLayout) itemView.findViewById(R.id.category_cardview_layout);
            this.workerImageViewLayout = (LinearLayout) itemView.findViewById(R.id.worker_image_layout);
            this.workerImageView = (CircularImageView) itemView.findViewById(R.id.worker_image);
            this.projectName = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            this.workingCounter = (iBUILDTextView) itemView.findViewById(R.id.working_counter);
            this.workerRole = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);
            this.timesheetRightButton = (iBUILDButton) itemView.findViewById(R.id.ibuild_status);
            this.timesheetLeftButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            // The font is set once when the holder is created, not on each bind.
            Typeface appFont = AppConfig.getAppFont(mContext);
            this.projectName.setTypeface(appFont);
            this.workerRole.setTypeface(appFont);
            this.timesheetLeftButton.setTypeface(appFont);
            this.timesheetRightButton.setTypeface(appFont);
            this.workingCounter.setTypeface(appFont);

            pDialog = new ProgressDialog(mContext);
        }
    }

    private void buttonClick(final ItemViewHolder genericHolder, final Current_Timesheet_Model currentlySelectedItem) {
        genericHolder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, new Object[]{genericHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                //Nothing here
            }
        });

        genericHolder.timesheetLeftButton.setOnClickListener(new IbuildClickListener(this, new Object[]{genericHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                // The label is read when the tap happens, not when the row is bound, so a label
                // changed by an earlier press decides the next step.
                clickedButton(genericHolder, currentlySelectedItem, genericHolder.timesheetLeftButton.getText().toString());
            }
        });

        genericHolder.timesheetRightButton.setOnClickListener(new IbuildClickListener(this, new Object[]{genericHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                clickedButton(genericHolder, currentlySelectedItem, genericHolder.timesheetRightButton.getText().toString());
            }
        });
    }

    // Updates the button labels according to the label of the button that was pressed
    private void clickedButton(final ItemViewHolder genericHolder, final Current_Timesheet_Model currentlySelectedItem, String buttonPressed) {
        // Labels are compared with strings loaded through getString, so the match works in
        // whatever language the resources provide. Example: an "ongoing" row shows pause_shift and
        // end_shift. Pressing pause_shift turns the right button to resume_shift, and pressing
        // resume_shift turns it back to pause_shift.
        if (buttonPressed.equals(mContext.getString(R.string.start_shift))) {
            genericHolder.timesheetRightButton.setText(R.string.pause_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.VISIBLE);
            genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        } else if (buttonPressed.equals(mContext.getString(R.string.resume_shift))) {
            genericHolder.timesheetRightButton.setText(R.string.pause_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.VISIBLE);
            genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        } else if (buttonPressed.equals(mContext.getString(R.string.end_shift))) {
            // After ending a shift only the right button stays, reading restart_shift. Pressing it
            // brings back pause_shift and end_shift, the same labels that start and resume give.
            genericHolder.timesheetRightButton.setText(R.string.restart_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.GONE);
            genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        } else if (buttonPressed.equals(mContext.getString(R.string.pause_shift))) {
            genericHolder.timesheetRightButton.setText(R.string.resume_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.VISIBLE);
            genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        } else if (buttonPressed.equals(mContext.getString(R.string.restart_shift))) {
            genericHolder.timesheetRightButton.setText(R.string.pause_shift);
            genericHolder.timesheetLeftButton.setText(R.string.end_shift);
            genericHolder.timesheetLeftButton.setVisibility(View.VISIBLE);
            genericHolder.timesheetRightButton.setVisibility(View.VISIBLE);
        }
    }
}
