/*
 * Feeds a RecyclerView from a shared list of DisplayableItem, handing ordinary rows to an
 * AdapterDelegatesManager and drawing the last row as a progress footer. When the list uses a
 * LinearLayoutManager, the constructor adds a scroll listener that watches how close the user is
 * to the end. Near the end it appends a null entry as the footer and asks the OnLoadMoreListener
 * for more data. The loading and previousTotal fields gate that trigger so it fires once each time
 * the item count grows, and resetItems clears them along with the list. Callers change data
 * through the item methods so each change is followed by the matching notify call.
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

public class EventsAppAdapter extends RecyclerView.Adapter {
    private int visibleItemCount;
    private int firstVisibleItem;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    private List<DisplayableItem> dataSet;
    private final int VISIBLE_THRESHOLD = 5;
    private int totalItemCount, previousTotal = 0;
    /**
     * Starts true so no load is requested until a scroll sees an item count above previousTotal;
     * it is set true again after each request.
     */
    private boolean loading = true;


    public EventsAppAdapter(RecyclerView recyclerView, List<DisplayableItem> dataSet, final OnLoadMoreListener onLoadMoreListener, final Context mycontext) {
        this.dataSet = dataSet;
        setHasStableIds(false);
        this.delegatesManager = new AdapterDelegatesManager<>();

        // init this recycler view to listen when the bottom of the recycler view is reached, to load more data
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {
                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {

                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // Once the item count has grown past the count recorded when the trigger was
                    // last re-armed, the previous load counts as finished and the trigger is armed
                    // again.
                    if (loading && totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }


                    // Fires when the items past the visible window are within VISIBLE_THRESHOLD of
                    // the first visible position: with 20 items, 6 visible and first visible 10,
                    // 20 - 6 = 14 <= 10 + 5, so more data is requested.
                    if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
                        // End has been reached, so do something
                        recyclerView.post(() -> addItem(null));

                        // The posted addItem(null) appends the footer marker on a later pass
                        // rather than inside this scroll callback; the listener may be null and is
                        // then skipped.
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }

                        // Disarms the trigger until the item count rises again, so further
                        // scrolling near the end doesn't request the same page repeatedly.
                        loading = true;
                    }

                }
            });
        }

        WindowManager wm = (WindowManager) mycontext.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public int getItemViewType(int position) {
        // With a single entry, that entry gets its delegate type; with more, whatever sits at the
        // last position is drawn as the footer, which is where addItem(null) puts the null marker.
        if (dataSet.size() == 1) {
            return delegatesManager.getItemViewType(dataSet, position);
        } else if (dataSet.size() - 1 == position) return ITEM_VIEW_TYPE_FOOTER;
        else {
            return delegatesManager.getItemViewType(dataSet, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        } else
            return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the type so binding follows the same last-position footer rule as
        // getItemViewType.
        int itemViewType = getItemViewType(position);

        if (itemViewType == ITEM_VIEW_TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            delegatesManager.onBindViewHolder(dataSet, position, holder);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public int getFirstVisibleItem() {
        return firstVisibleItem;
    }


    //--------- Item related methods

    public void resetItems(List<DisplayableItem> aDisplayableItems) {

        loading = true;
        // Counters go back to zero so the scroll trigger behaves as it does for a fresh list.
        firstVisibleItem = visibleItemCount = totalItemCount = previousTotal = 0;
        // Notified before clearing because the removed range needs the size of the old list.
        notifyItemRangeRemoved(0, dataSet.size());
        dataSet.clear();

        addItems(aDisplayableItems);
    }

    private void addItems(List<DisplayableItem> items) {
        int previousDataSize = dataSet.size();
        dataSet.addAll(items);
        notifyItemRangeInserted(previousDataSize, items.size());
        notifyItemRangeChanged(previousDataSize, items.size());
    }

    /**
     * startPosition must lie between 0 and the current size, or List.addAll throws before any
     * notification is sent.
     */
    public void addItems(int startPosition, List<DisplayableItem> items) {
        dataSet.addAll(startPosition, items);
        notifyItemRangeInserted(startPosition, items.size());
        notifyItemRangeChanged(startPosition, items.size());
    }

    /**
     * Passing null appends the footer marker; contains(null) stops a second marker from being
     * added while one is already in the list.
     */
    private void addItem(DisplayableItem item) {
        // add only if recycler item doesn't already exist
        if (dataSet.contains(item) == false) {
            dataSet.add(item);
            notifyItemInserted(dataSet.size() - 1);
        }
    }

    public void addItem(int position, DisplayableItem item) {
        // add only if recycler item doesn't already exist
        if (dataSet.contains(item) == false) {
            dataSet.add(position, item);
            notifyItemInserted(position);
        }
    }

    /**
     * Removes only the first equal entry, and notifies with the index found before removal.
     */
    public void removeItem(DisplayableItem item) {
        int indexOfItem = dataSet.indexOf(item);
        if (indexOfItem != -1) {
            dataSet.remove(indexOfItem);
            notifyItemRemoved(indexOfItem);
        }
    }

    public DisplayableItem getItem(int position) {
        if (dataSet == null || dataSet.get(position) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + position + " doesn't exist, dataSet is " + dataSet), new Object[]{this, dataSet, position});
        } else return dataSet.get(position);
    }

    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    //--------------------------------------------------------------------------

    private static final int ITEM_VIEW_TYPE_FOOTER = 100000;

    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
        return new ProgressViewHolder(view);
    }


    /**
     * Shows an indeterminate spinner and hides it 1000 ms later through a Handler on the binding
     * thread's looper, so the footer shows only briefly after each bind.
     */
    private void onBindFooterView(final RecyclerView.ViewHolder genericHolder, int position) {
        ProgressViewHolder holders = ((ProgressViewHolder) genericHolder);
        holders.progressBar.setIndeterminate(true);
        holders.progressBar.setVisibility(View.VISIBLE);

        (new Handler()).postDelayed(() -> {
            Utils.LogE("Ptah", "hide progress bar after 3 seconds");

            holders.progressBar.setVisibility(View.GONE);
        }, 1000);
    }


    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            this.progressBar = view.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }


}
