/*
 * Package-private RecyclerView adapter that inflates list_row_timesheet_1 for each TimeSheet and
 * leaves all binding to TimeSheetViewHolder.setupViews. The list is kept by reference, so the item
 * count follows the caller's list, and the caller must notify the adapter after changing it.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.viewholders.TimeSheetViewHolder;

import java.util.List;

class TimeSheetsAdapter  extends RecyclerView.Adapter<TimeSheetViewHolder> {
    private List<TimeSheet> timeSheets;
    private Context ctx;
    public TimeSheetsAdapter(Context context, List<TimeSheet> timeSheets) {
        ctx = context;
        this.timeSheets = timeSheets;
    }

    @Override
    public TimeSheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_timesheet_1, parent, false);
        // The holder gets the context given to the constructor, not the parent view's context.
        return new TimeSheetViewHolder(view,ctx);
    }

    @Override
    public void onBindViewHolder(TimeSheetViewHolder holder, int position) {
        // No binding happens here; the whole TimeSheet at this position goes to the holder.
        holder.setupViews(timeSheets.get(position));
    }

    @Override
    public int getItemCount() {
        return timeSheets.size();
    }
}
