/*
 * A RecyclerView adapter for a paged list of DisplayableItem. Normal rows are created and bound by
 * an AdapterDelegatesManager that holds a ContractorsMainListAdapter delegate. When the list has
 * more than one entry, the last position is drawn as a progress footer. With a
 * LinearLayoutManager, a scroll listener appends a null placeholder and calls
 * OnLoadMoreListener.onLoadMore once the end comes within VISIBLE_THRESHOLD rows. The loading flag
 * and previousTotal allow one request per growth of the list, and resetItems zeroes them when the
 * data is replaced.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegatesManager;
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.IbuildOnScrollListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.List;

public class SelecttionAppAdapter extends RecyclerView.Adapter {

    /**
     * The number of rows still below the visible window at which the next load is triggered.
     */
    private final int VISIBLE_THRESHOLD = 5;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll only records the initial item count as previousTotal.
     */
    private boolean loading = true;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    /**
     * The footer type must not equal any view type that the delegate returns.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;
    /**
     * The caller's list is stored and mutated in place by the add, remove and reset methods.
     */
    private List<DisplayableItem> dataSet;

    public SelecttionAppAdapter(RecyclerView recyclerView, List<DisplayableItem> dataSet,
                                final OnLoadMoreListener onLoadMoreListener,
                                final Context mycontext) {
        this.dataSet = dataSet;

        setHasStableIds(false);
        delegatesManager = new AdapterDelegatesManager<>();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new IbuildOnScrollListener(SelecttionAppAdapter.this, recyclerView) {
                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {
                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // Growth since the last request marks that load as finished. With
                    // previousTotal 20 and a total of 30, loading becomes false and previousTotal
                    // becomes 30.
                    if (loading && (totalItemCount > previousTotal)) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }

                    // Triggers when the rows after the window number at most the threshold. With a
                    // total of 30, 8 visible and the first at 17, 22 <= 22 triggers; with the
                    // first at 16, 22 <= 21 does not.
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
                        // End has been reached
                        recyclerView.post(() -> {
                            /** Add 'Progress' into dataSet**/
                            addItem(null);
                        });

                        // The placeholder insert is posted so it runs after this scroll callback,
                        // while onLoadMore is called at once; addItem skips a second null.
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }

                        // Further scrolls do nothing until the item count grows past
                        // previousTotal.
                        loading = true;
                    }
                }
            });
        }

        // Every non-footer row is created and bound by this delegate.
        delegatesManager.addDelegate(new ContractorsMainListAdapter(SelecttionAppAdapter.this, mycontext));
        WindowManager wm = (WindowManager) mycontext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // A single entry always goes to the delegate, so it is never shown as a footer.
        if (dataSet.size() == 1) return delegatesManager.getItemViewType(dataSet, position);

        // Otherwise the last position is the footer, whatever item it holds.
        if ((dataSet.size() - 1) == position)
            return ITEM_VIEW_TYPE_FOOTER;
        else
            return delegatesManager.getItemViewType(dataSet, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The view type is recomputed here to route binding the same way creation was routed.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            delegatesManager.onBindViewHolder(dataSet, position, holder);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public int getFirstVisibleItem(){
        return this.firstVisibleItem;
    }

    /**
     * Resetting the counters restarts paging. The removal is announced with the old size before
     * the list is cleared and refilled.
     */
    public void resetItems(List<DisplayableItem> dataSet) {
        loading = true;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;

        notifyItemRangeRemoved(0, this.dataSet.size());
        this.dataSet.clear();
        addItems(dataSet);
    }

    /**
     * Appends the items and notifies both an insertion and a change over the same range, starting
     * at the old size.
     */
    private void addItems(List<DisplayableItem> dataSetItems) {
        int itemCount = this.dataSet.size();
        this.dataSet.addAll(dataSetItems);
        notifyItemRangeInserted(itemCount, dataSetItems.size());
        notifyItemRangeChanged(itemCount, dataSetItems.size());
    }

    /**
     * The items are inserted at position, which shifts later items down by the number added.
     */
    public void addItems(int position, List<DisplayableItem> dataSetItems) {
        this.dataSet.addAll(position, dataSetItems);
        notifyItemRangeInserted(position, dataSetItems.size());
        notifyItemRangeChanged(position, dataSetItems.size());
    }

    /**
     * Items already present by equals are skipped, so at most one null placeholder is ever
     * appended.
     */
    private void addItem(DisplayableItem item) {
        if (!this.dataSet.contains(item)) {
            this.dataSet.add(item);
            notifyItemInserted(dataSet.size() - 1);
        }
    }

    public void addItem(int position, DisplayableItem item) {
        if (!this.dataSet.contains(item)) {
            this.dataSet.add(position, item);
            notifyItemInserted(position);
        }
    }

    /**
     * Removes the first entry equal to item, which may be the null placeholder; an absent item
     * changes nothing.
     */
    public void removeItem(DisplayableItem item) {
        int indexToRemove = dataSet.indexOf(item);
        if (indexToRemove != -1) {
            dataSet.remove(indexToRemove);
            notifyItemRemoved(indexToRemove);
        }
    }

    /**
     * A null entry, such as the placeholder, is reported through ExceptionHandler.except, while an
     * index out of range fails inside get before that check.
     */
    public DisplayableItem getItem(int position) {
        DisplayableItem data;
        if (dataSet != null && dataSet.get(position) != null) data = dataSet.get(position);
        else
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + position + " doesn't exist, dataSet is " + dataSet), new Object[]{this, dataSet, position});
        return data;
    }

    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.progress_bar, parent, false);

        return new ProgressViewHolder(v);
    }

    /**
     * Shows an indeterminate spinner and hides it 1000 ms later, through a Handler on the binding
     * thread's looper.
     */
    private void onBindFooterView(RecyclerView.ViewHolder genericHolder, int position) {
        final ProgressViewHolder holder = (ProgressViewHolder) genericHolder;
        holder.progressBar.setIndeterminate(true);
        holder.progressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> {
            Utils.LogI("Ptah", "hide progress bar after 3 seconds");
            holder.progressBar.setVisibility(View.GONE);
        }, 1000);
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }
}
