/*
 * Package-private adapter that lists ProjectHistory entries: each row is inflated from
 * list_row_history into a HistoryViewHolder, and binding hands the entry at that position to
 * setupViews. The item count follows the list passed in, which is kept by reference.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.ProjectHistory;
import global.ibuild.modules.jobs_module.viewholders.HistoryViewHolder;

import java.util.List;

class ProjectHistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
    private List<ProjectHistory> historyList;


    public ProjectHistoryAdapter(Context ctx, List<ProjectHistory> historyList) {
        this.historyList = historyList;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_history, parent, false);
        HistoryViewHolder viewHolder = new HistoryViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // All per-row display logic lives in the holder's setupViews.
        holder.setupViews(historyList.get(position));
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }
}
