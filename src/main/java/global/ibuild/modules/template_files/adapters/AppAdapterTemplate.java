/*
 * Shows a list of DisplayableItem through an AdapterDelegatesManager, with a progress footer at
 * the end and load-more driven by scrolling. With a linear layout manager, a scroll listener
 * checks how close the user is to the end; past a threshold it appends a null placeholder and
 * calls the load-more listener, then waits until the item count grows before it can fire again.
 * getItemViewType maps the last position to a footer type, which onCreateViewHolder and
 * onBindViewHolder use to pick the progress-bar holder instead of the delegates. resetItems
 * restores the paging counters and replaces the contents; the add and remove methods edit the list
 * and send the matching change notifications.
 */
package global.ibuild.modules.template_files.adapters;

import android.app.Activity;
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

public class AppAdapterTemplate extends RecyclerView.Adapter {

    private List<DisplayableItem> dataSet;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    private int visibleItemCount;
    /**
     * Starts true, so the first scroll only records the current total in previousTotal before
     * load-more is allowed to fire.
     */
    private boolean loading = true;
    private int previousTotal = 0;
    /**
     * Returned for the last position; it must differ from every delegate view type, or
     * onCreateViewHolder would build a footer for delegate rows.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;

    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Load-more fires once the first visible position comes within this many rows of the last
     * screenful.
     */
    private final int VISIBLE_THRESHOLD = 5;


    public AppAdapterTemplate(RecyclerView recyclerView, List<DisplayableItem> dataSet,
                              final OnLoadMoreListener onLoadMoreListener, final Context mycontext, final Activity activity) {


        this.dataSet = dataSet;
        this.setHasStableIds(false);

        this.delegatesManager = new AdapterDelegatesManager<List<DisplayableItem>>();

        // Only a linear layout manager gets paging; other layouts get no scroll listener.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager
                    = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {
                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {
                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // After a load, loading stays true until the total rises past previousTotal,
                    // that is, until new rows have arrived; that total then becomes the new
                    // baseline.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    // Example: total 20, visible 8, first visible 8 gives 20 - 8 = 12 <= 8 + 5 =
                    // 13, so it fires; with first visible 6, 12 > 11 and it does not.
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
                        // End has been reached

                        recyclerView.post(() -> addItem(null));
                        // Do something
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }

                        // Blocks further triggers until the item count grows.
                        loading = true;
                    }
                }
            });
        }

        // Registers the only delegate, which renders every non-footer row.
        this.delegatesManager.addDelegate(new SpecificListAdapterTemplate(this, mycontext));

        WindowManager wm = (WindowManager) mycontext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public int getItemViewType(int position) {
        // An empty list is left to the delegates; otherwise the last position is always the
        // footer, whatever it holds, so with 3 items rows 0 and 1 go through delegates and row 2
        // is the footer.
        if (dataSet.size() == 0) {
            return delegatesManager.getItemViewType(dataSet, position);

        } else if (dataSet.size() - 1 == position) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return delegatesManager.getItemViewType(dataSet, position);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        return this.delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Repeats the footer check so a footer holder never reaches the delegates.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            this.delegatesManager.onBindViewHolder(dataSet, position, holder);
        }
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * The counters return to the constructor's starting state so paging on the new list starts
     * fresh; the removal is announced before the clear, while the old size is still known.
     */
    public void resetItems(List<DisplayableItem> newDataSet) {
        this.loading = true;
        this.firstVisibleItem = 0;
        this.visibleItemCount = 0;
        this.totalItemCount = 0;
        this.previousTotal = 0;

        notifyItemRangeRemoved(0, dataSet.size());
        dataSet.clear();
        addItems(newDataSet);

    }

    private void addItems(List<DisplayableItem> newDataSetItems) {

        int previousDataSetSize = dataSet.size();
        dataSet.addAll(newDataSetItems);
        // Inserted and changed notifications cover the same range, starting at the old end of the
        // list.
        notifyItemRangeInserted(previousDataSetSize, newDataSetItems.size());
        notifyItemRangeChanged(previousDataSetSize, newDataSetItems.size());
    }

    private void addItem(DisplayableItem dataSetItem) {
        // Items already present by equals are ignored, so any item or the null placeholder is
        // added at most once.
        if (!dataSet.contains(dataSetItem)) {
            dataSet.add(dataSetItem);
            notifyItemInserted(dataSet.size() - 1);
        }

    }

    /**
     * The index must lie in 0..size, or List.add throws IndexOutOfBoundsException; duplicates are
     * skipped with no notification.
     */
    public void addItem(int index, DisplayableItem dataSetItem) {
        if (!dataSet.contains(dataSetItem)) {
            dataSet.add(index, dataSetItem);
            notifyItemInserted(index);
        }

    }


    /**
     * Removes the first equal occurrence; absent items are ignored and nothing is notified.
     */
    public void removeItem(DisplayableItem dataSetItem) {
        int index = dataSet.indexOf(dataSetItem);
        if (index != -1) {
            dataSet.remove(index);
            notifyItemRemoved(index);
        }
    }

    public DisplayableItem getItem(int index) {
        // A null entry is reported through ExceptionHandler.except; an index out of range throws
        // from get before that point.
        if (dataSet == null || dataSet.get(index) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + index +
                    " doesn't exist, dataSet is " + dataSet), this, index);
        } else {
            return dataSet.get(index);
        }
    }


    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    // The ViewHolder for loading more items
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
        return new AppAdapterTemplate.ProgressViewHolder(view);
    }


    /**
     * Shows an indeterminate spinner, then hides it 3000 ms later through a Handler on the binding
     * thread's looper, by which time the holder may have been recycled.
     */
    private void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
        AppAdapterTemplate.ProgressViewHolder progressViewHolder = (AppAdapterTemplate.ProgressViewHolder) holder;
        progressViewHolder.progressBar.setIndeterminate(true);
        progressViewHolder.progressBar.setVisibility(View.VISIBLE);
        long delayInMillis = 3000;
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Utils.LogE("Kestrel", "hide progress bar after 30 seconds");
            progressViewHolder.progressBar.setVisibility(View.GONE);
        }, delayInMillis);
    }


}
