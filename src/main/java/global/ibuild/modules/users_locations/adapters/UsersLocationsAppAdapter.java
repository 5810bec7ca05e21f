/*
 * Backs a RecyclerView of DisplayableItem rows whose view types and bindings come from an
 * AdapterDelegatesManager holding one StaffListAdapter delegate, while the last row of a non-empty
 * list is drawn as a progress-bar footer. When the RecyclerView uses a LinearLayoutManager, a
 * scroll listener watches how close the user is to the end of the list. Once within
 * VISIBLE_THRESHOLD rows it appends a null item as the footer and calls the OnLoadMoreListener,
 * and the loading and previousTotal fields stop it firing again until the item count grows. The
 * list passed in is held rather than copied, and the add, remove and reset methods edit it in
 * place before sending the matching notify call.
 */
package global.ibuild.modules.users_locations.adapters;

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

public class UsersLocationsAppAdapter extends RecyclerView.Adapter {

    /**
     * Number of rows left below the visible window at which the next page is requested.
     */
    private final int VISIBLE_THRESHOLD = 5;
    /**
     * Scroll bookkeeping shared by the listener and resetItems; previousTotal is the item count
     * seen when the last load settled, so a load counts as finished only once getItemCount rises
     * above it.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * Starts true so the first scroll event copies the initial item count into previousTotal
     * before the threshold check can run.
     */
    private boolean loading = true;
    private List<DisplayableItem> dataSet;
    //footer to display load more when infinite scrolling
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;
    // The AdapterDelegatesManager is the real core of this adapter.
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;


    /**
     * OnLoadMoreListener onLoadMoreListener could be null if there is no more LOAD MORE ITEMS
     */
    public UsersLocationsAppAdapter(RecyclerView recyclerView, final List<DisplayableItem> items, final OnLoadMoreListener onLoadMoreListener, final Context mycontext, final Activity activity) {
        dataSet = items;
        setHasStableIds(false);
        delegatesManager = new AdapterDelegatesManager<List<DisplayableItem>>();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            //check for load more / footer
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Scrolled or Not
            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {
                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {

                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    // Example: previousTotal 20, a page of 20 arrives so totalItemCount becomes
                    // 40; loading clears and previousTotal becomes 40, re-arming the trigger.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Fires when the rows after the visible window number at most
                    // VISIBLE_THRESHOLD: with 40 items, 8 visible and the first at 27, 40 - 8 = 32
                    // <= 27 + 5, so a load starts.
                    if (!loading && (totalItemCount - visibleItemCount <= (firstVisibleItem + VISIBLE_THRESHOLD))) {

                        // Posting defers inserting the null footer until after this callback,
                        // since RecyclerView rejects adapter change notifications made inside a
                        // scroll callback.
                        recyclerView.post(() -> {
                            // Adding load more footer
                            addItem(null);
                        });

                        // Load more results here
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set whether or not a listener exists, so nothing triggers again until
                        // the item count exceeds previousTotal.
                        loading = true;
                    }
                }
            });
        }

        // delegates are the elements which make up the adapter.
        // So every delegate represents one ViewType which you see in the RecyclerView.
        delegatesManager.addDelegate(new StaffListAdapter(this, mycontext));

        Display display = ((WindowManager) mycontext.getSystemService(mycontext.WINDOW_SERVICE)).getDefaultDisplay();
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
        // An empty list has no footer position, so the call goes straight to the delegates.
        if (dataSet.size() == 0) {
            return delegatesManager.getItemViewType(dataSet, position);
        }

        // The last position reports the footer type whatever item sits there, which is how the
        // null item added by the scroll listener ends up rendered as the progress bar.
        if (dataSet.size() - 1 == position) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return delegatesManager.getItemViewType(dataSet, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //check for FOOTER/ LOADMORE
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    /**
     * Re-derives the view type through getItemViewType so the footer row is bound by
     * onBindFooterView and every other row by the delegates.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //check for FOOTER/ LOADMORE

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

    public int getFirstVisibleItem() {
        return firstVisibleItem;
    }

    /**
     * Zeroes the scroll bookkeeping and sets loading true so the next scroll re-baselines
     * previousTotal against the new list; the removal is notified before clear so it still covers
     * the old size.
     */
    public void resetItems(List<DisplayableItem> newDataSet) {
        loading = true;
        firstVisibleItem = visibleItemCount = totalItemCount = previousTotal = 0;
        notifyItemRangeRemoved(0, dataSet.size());
        dataSet.clear();
        addItems(newDataSet);
    }

    /**
     * Appends at the end: adding 10 items to a list of 30 notifies positions 30 to 39 as inserted
     * and then as changed.
     */
    private void addItems(List<DisplayableItem> newDataSetItems) {
        int position = dataSet.size();
        dataSet.addAll(newDataSetItems);
        notifyItemRangeInserted(position, newDataSetItems.size());
        notifyItemRangeChanged(position, newDataSetItems.size());
    }

    /**
     * Inserts at position and shifts later items down; position must lie between 0 and the current
     * size or addAll throws IndexOutOfBoundsException.
     */
    public void addItems(int position, List<DisplayableItem> newDataSetItems) {
        dataSet.addAll(position, newDataSetItems);
        notifyItemRangeInserted(position, newDataSetItems.size());
        notifyItemRangeChanged(position, newDataSetItems.size());
    }

    /**
     * contains uses equals, so a second null footer is not added while one is already in the list.
     */
    public void addItem(DisplayableItem displayableItem) {
        //check if item already added for no duplication
        if (!dataSet.contains(displayableItem)) {
            dataSet.add(displayableItem);
            notifyItemInserted(dataSet.size() - 1);
        }
    }

    public void addItem(int position, DisplayableItem displayableItem) {
        //check if item already added for no duplication
        if (!dataSet.contains(displayableItem)) {
            dataSet.add(position, displayableItem);
            notifyItemInserted(position);
        }
    }

    /**
     * Removes only the first match found by indexOf; an absent item leaves both the list and
     * RecyclerView untouched.
     */
    public void removeItem(DisplayableItem displayableItem) {
        int position = dataSet.indexOf(displayableItem);
        if (position != -1) {
            dataSet.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * A null entry is reported by throwing what ExceptionHandler.except returns for an
     * IllegalArgumentException; an index outside the list throws from List.get itself.
     */
    public DisplayableItem getItem(int index) {
        if (dataSet == null || dataSet.get(index) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + index + " doesn't exist, dataSet is " + dataSet), new Object[] {this, index});
        }
        return dataSet.get(index);
    }

    /**
     * Returns the live list, so edits made through it skip the notify calls that the add and
     * remove methods send.
     */
    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    /**
     * Holds the footer's progress bar, looked up once when the footer view is created.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }


    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.progress_bar, parent, false);
        return new ProgressViewHolder(v);
    }

    /**
     * Shows the bar as indeterminate on every bind, then posts a task that sets it GONE after 3000
     * ms on the main thread's Handler.
     */
    private void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
        ProgressViewHolder footerHolder = (ProgressViewHolder) holder;
        footerHolder.progressBar.setIndeterminate(true);
        footerHolder.progressBar.setVisibility(View.VISIBLE);

        // Hides footer progress bar after 3 seconds
        new Handler().postDelayed(() -> {
            Utils.LogI("Ptah", "hide progress bar after 30 seconds");
            footerHolder.progressBar.setVisibility(View.GONE);
        }, 3000);

    }


}
