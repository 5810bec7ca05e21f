/*
 * RecyclerView adapter that shows the current day's timesheets in list_row_timesheet_2 rows.
 * Binding is left to CurrentTimeSheetViewHolder.setupViews, which receives the whole TimeSheet.
 * The list is kept by reference, so the count follows the caller's list once the adapter is
 * notified of changes.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.viewholders.CurrentTimeSheetViewHolder;

import java.util.List;

public class TodaysTimeSheetsAdapter extends RecyclerView.Adapter<CurrentTimeSheetViewHolder> {
    private List<TimeSheet> timeSheets;
    private Context ctx;
    public TodaysTimeSheetsAdapter(Context context, List<TimeSheet> timeSheets) {
        ctx = context;
        this.timeSheets = timeSheets;
    }

    @Override
    public CurrentTimeSheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_timesheet_2, parent, false);
        // Every holder receives the constructor's context; the parent is used only for inflating
        // the row.
        return new CurrentTimeSheetViewHolder(view,ctx);
    }

    @Override
    public void onBindViewHolder(CurrentTimeSheetViewHolder holder, int position) {
        holder.setupViews(timeSheets.get(position));
    }

    @Override
    public int getItemCount() {
        return timeSheets.size();
    }
}
