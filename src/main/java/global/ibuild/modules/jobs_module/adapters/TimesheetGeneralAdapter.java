/*
 * RecyclerView adapter that shows one list_row_general row per GeneralModel and leaves all binding
 * to TimesheetGeneralViewHolder.setupViews. The list is kept by reference, so getItemCount
 * reflects later changes to the caller's list, which must still be signalled with the adapter's
 * notify methods.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.GeneralModel;
import global.ibuild.modules.jobs_module.viewholders.TimesheetGeneralViewHolder;

import java.util.List;

public class TimesheetGeneralAdapter extends RecyclerView.Adapter<TimesheetGeneralViewHolder> {
    private List<GeneralModel> timeSheets;
    private Context ctx;
    public TimesheetGeneralAdapter(Context context, List<GeneralModel> timeSheets) {
        ctx = context;
        this.timeSheets = timeSheets;
    }

    @Override
    public TimesheetGeneralViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_general, parent, false);
        // The constructor's context is handed to every holder, separately from the parent used for
        // inflation.
        return new TimesheetGeneralViewHolder(view,ctx);
    }

    @Override
    public void onBindViewHolder(TimesheetGeneralViewHolder holder, int position) {
        holder.setupViews(timeSheets.get(position));
    }

    @Override
    public int getItemCount() {
        return timeSheets.size();
    }
}
