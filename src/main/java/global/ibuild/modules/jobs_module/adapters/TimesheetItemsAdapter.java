/*
 * RecyclerView adapter that shows past timesheet entries in list_row_old_timesheet_item rows. Each
 * row is bound by TimeSheetItemViewHolder.setupViews, using both the TimeSheet at its position and
 * one Jobs_Model shared by all rows. getTimeSheets returns the same list the adapter counts and
 * binds from.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.viewholders.TimeSheetItemViewHolder;

import java.util.List;

public class TimesheetItemsAdapter extends RecyclerView.Adapter<TimeSheetItemViewHolder> {
    private List<TimeSheet> timeSheets;
    /**
     * One job shared by all rows; every setupViews call receives it alongside that row's
     * timesheet.
     */
    private Jobs_Model jobs_model;
    private Context ctx;
    public TimesheetItemsAdapter(Context context, List<TimeSheet> timeSheets, Jobs_Model jobs_models) {
        ctx = context;
        this.timeSheets = timeSheets;
        this.jobs_model = jobs_models;
    }

    @Override
    public TimeSheetItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_old_timesheet_item, parent, false);
        return new TimeSheetItemViewHolder(view,ctx);
    }

    @Override
    public void onBindViewHolder(TimeSheetItemViewHolder holder, int position) {
        // With a null job nothing is bound, so a recycled row keeps whatever its holder last
        // displayed; the row count still follows the list.
        if(jobs_model != null)
            holder.setupViews(timeSheets.get(position),jobs_model);
    }

    @Override
    public int getItemCount() {
        return timeSheets.size();
    }
    public List<TimeSheet> getTimeSheets(){
        // Returns the adapter's own list reference, so changes made through it change what the
        // adapter shows.
        return timeSheets;
    }
}
