/*
 * Shows one row per Jobs_Model: rows are inflated from list_row_old_timesheet into
 * MainTimeSheetViewHolder, which gets the context and wallet id when created, and binding passes
 * the job at each position to setupViews. The list is kept by reference and the adapter never
 * calls notify methods itself.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder;
import global.ibuild.modules.shared_files.ID;

import java.util.List;

public class MainTimesheetAdapter extends RecyclerView.Adapter<MainTimeSheetViewHolder> {
    private Context ctx;
    private List<Jobs_Model> jobs;
    private ID.Wallet walletId;
    public MainTimesheetAdapter(Context ctx, List<Jobs_Model> jobs, ID.Wallet walletId) {
        this.ctx = ctx;
        this.jobs = jobs;
        this.walletId = walletId;
    }

    @Override
    public MainTimeSheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_old_timesheet, parent, false);
        // The wallet id is given at creation, not at bind, so every holder, recycled or not, uses
        // the adapter's one wallet.
        MainTimeSheetViewHolder viewHolder = new MainTimeSheetViewHolder(view, ctx, walletId);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MainTimeSheetViewHolder holder, int position) {
        holder.setupViews(jobs.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so changes to it show up after the caller notifies
        // the adapter.
        return jobs.size();
    }
}
