/*
 * Binds one TimeSheet to a list row. The constructor looks up the date, task, role and hours text
 * views once and gives each the app font. setupViews then fills them from the model, formatting
 * the date through Utils and adding the "Role: " and " hrs" labels.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class TimeSheetViewHolder extends RecyclerView.ViewHolder {

    private iBUILDTextView dateTv, taskNameTv, roleTv, timeTv;

    public TimeSheetViewHolder(View itemView, Context ctx) {
        super(itemView);

        dateTv = itemView.findViewById(R.id.dateTv);
        taskNameTv = itemView.findViewById(R.id.taskNameTv);
        roleTv = itemView.findViewById(R.id.roleTv);
        timeTv = itemView.findViewById(R.id.hoursTv);

        taskNameTv.setTypeface(AppConfig.getAppFont(ctx));
        dateTv.setTypeface(AppConfig.getAppFont(ctx));
        roleTv.setTypeface(AppConfig.getAppFont(ctx));
        timeTv.setTypeface(AppConfig.getAppFont(ctx));
    }

    public void setupViews(TimeSheet timeSheet) {
        dateTv.setText(Utils.shortDateFormattedString(timeSheet.getDate()));
        taskNameTv.setText(timeSheet.getTask());
        roleTv.setText(String.format("Role: %s", timeSheet.getRole()));
        // %s uses the value's string form, so 7.5 hours shows as "7.5 hrs" and a null hours shows
        // as "null hrs".
        timeTv.setText(String.format("%s hrs", timeSheet.getHours()));
    }
}
