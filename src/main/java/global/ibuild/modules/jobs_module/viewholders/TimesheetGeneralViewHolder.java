/*
 * Binds a GeneralModel that groups timesheets. setupViews nests a vertical RecyclerView inside the
 * row and hands the model's timesheet list to a TodaysTimeSheetsAdapter, so each group draws its
 * own inner list.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.adapters.TodaysTimeSheetsAdapter;
import global.ibuild.modules.jobs_module.models.GeneralModel;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class TimesheetGeneralViewHolder extends RecyclerView.ViewHolder {

    private iBUILDTextView titleView;
    private RecyclerView recyclerView;

    public TimesheetGeneralViewHolder(View itemView, Context ctx) {
        super(itemView);

        titleView = itemView.findViewById(R.id.titleTv);
        recyclerView = itemView.findViewById(R.id.recyclerView);

        titleView.setTypeface(AppConfig.getAppFont(ctx));
    }

    public void setupViews(GeneralModel generalModel) {
        // getTitle() must be non-null here, because toUpperCase is called on it directly.
        titleView.setText(generalModel.getTitle().toUpperCase());


        titleView.setVisibility(View.GONE);
        // A new layout manager and adapter are built on every bind, so a recycled row shows only
        // the current model's timesheets.
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        recyclerView.setAdapter(new TodaysTimeSheetsAdapter(itemView.getContext(), generalModel.getTimeSheets()));
    }
}
