/*
 * Shows a vertical list of timesheet groups, each row a folding cell with header fields and a
 * nested list of detail rows bound by TimeSheetRowsAdapter. Which positions are unfolded is kept
 * in an adapter-wide set, so fold state survives views being recycled between positions. A click
 * on a cell flips the view and its holder flag, then records the position in the set, and each
 * bind checks the holder flag against the set. The action listener is passed into every nested
 * adapter with the group position, so row actions report both indexes.
 */
package global.ibuild.modules.timesheets_module.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.timesheets_module.ui.foldingsheets.FoldingCell;
import global.ibuild.modules.timesheets_module.ui.models.TimesheetBaseModel;
import global.ibuild.modules.timesheets_module.ui.utils.TimesheetActionListener;

import java.util.HashSet;
import java.util.List;

public class TimeSheetListBaseAdapter extends RecyclerView.Adapter<TimeSheetListBaseAdapter.MyViewHolder> {
    private List<TimesheetBaseModel> modelList;
    /**
     * Positions currently unfolded, keyed by adapter position; this set, not the holder, decides a
     * position's fold state.
     */
    private HashSet<Integer> unfoldedIndexes = new HashSet<>();
    private TimesheetActionListener listener;
    private Context context;
    /**
     * Replaced on every bind, because each nested RecyclerView needs its own layout manager; the
     * field only ever holds the latest one.
     */
    private StaggeredGridLayoutManager mStaggeredLayoutManager;

    public  TimeSheetListBaseAdapter(Context context,List<TimesheetBaseModel> models,TimesheetActionListener listener){
        this.context = context;
        this.modelList = models;
        this.listener =listener;

    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timesheets_row_item, parent, false);
        return new TimeSheetListBaseAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // getItemCount returns 0 for a null list, so binding only happens with a list present.
        TimesheetBaseModel model = modelList.get(position);
        holder.workIcon.setImageResource(model.getWorkIcon());
        // The count is wrapped in parentheses, so a count of 3 shows as "(3)".
        holder.workCount.setText("("+model.getCount()+")");
        holder.workLocation.setText(model.getLocation());
        holder.workName.setText(model.getWorkName());
        holder.workRate.setText(model.getRate());
        // Bring the cell's view in line with the state recorded for this position.
        boolean unfolded = unfoldedIndexes.contains(position);
        // A holder unfolded at position 2 and rebound to position 5, which is not in the set,
        // differs from the set and is toggled back to folded. The null check covers a holder whose
        // folding cell was not found.
        if (holder.foldingCell != null && holder.cellUnfolded != unfolded) {
            holder.foldingCell.toggle(true);
            holder.cellUnfolded = unfolded;
        }
        // A fresh nested adapter per bind, given this group's position so row callbacks can name
        // the group.
        TimeSheetRowsAdapter timeSheetRowsAdapter = new TimeSheetRowsAdapter(context,model.getTimesheetRowModels(),position,listener);
        timeSheetRowsAdapter.notifyDataSetChanged();
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        holder.recyclerView.setLayoutManager(mStaggeredLayoutManager);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        holder.recyclerView.setAdapter(timeSheetRowsAdapter);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (modelList!=null){
            return  modelList.size();
        }else{
            return 0;
        }

    }

    /**
     * Keeps its own cellUnfolded flag for the view it holds, which bind compares against the
     * adapter's set.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener {
        private android.widget.ImageView workIcon;
        private android.widget.TextView workName;
        private android.widget.TextView workCount;
        private  TextView workLocation;
        private android.widget.TextView workRate;
        private FoldingCell foldingCell;
        private boolean cellUnfolded;
        private RecyclerView recyclerView;

        public MyViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.items);
            workIcon = itemView.findViewById(R.id.service_image);
            workName = itemView.findViewById(R.id.title);
            workCount = itemView.findViewById(R.id.count);
            workLocation = itemView.findViewById(R.id.location);
            workRate = itemView.findViewById(R.id.payment);
            try {
                foldingCell = itemView.findViewById(R.id.folding_cell);
                // The view toggle, the flag flip and the set update happen together so the flag
                // and the set stay in step for the next bind. getAdapterPosition gives the
                // position at click time, not at bind time.
                foldingCell.setOnClickListener(IbuildClickListener.wrap(view -> {
                    foldingCell.toggle(false);
                    cellUnfolded = !cellUnfolded;

                    registerToggle(getAdapterPosition());
                }, this, itemView));
            } catch (Exception e) {
                // Setup failures go to ExceptionHandler and construction continues, leaving the
                // cell without its click handler.
                ExceptionHandler.handleAndContinue(e, this, itemView);
            }


        }

        /**
         * The holder's own click and selection callbacks are empty; folding is driven only by the
         * listener set on the folding cell.
         */
        @Override
        public void onClick(View v) {
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    // simple methods for register cell state changes
    public void registerToggle(int position) {
        // Present positions are folded (removed) and absent ones unfolded (added), so two calls
        // for the same position restore the original state.
        if (unfoldedIndexes.contains(position))
            registerFold(position);
        else
            registerUnfold(position);
    }

    public void registerFold(int position) {
        // The int is boxed to Integer and removed as an element; removing an absent position does
        // nothing.
        unfoldedIndexes.remove(position);
    }

    public void registerUnfold(int position) {
        // Adding a position already present does nothing.
        unfoldedIndexes.add(position);
    }
}
