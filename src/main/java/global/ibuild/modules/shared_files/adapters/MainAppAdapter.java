/*
 * Shows a RecyclerView list of DisplayableItem entries for project dashboard sections, statements
 * and store items, each drawn by a registered delegate, with an endless-scroll footer. A scroll
 * callback watches a LinearLayoutManager. Near the end it appends a null placeholder and calls the
 * OnLoadMoreListener. In lists longer than one item, the last position is typed as a footer and
 * drawn as a temporary progress bar. The caller's list is held and changed in place, so the add,
 * remove and reset methods are the way to keep the view in step through their notify calls.
 */
package global.ibuild.modules.shared_files.adapters;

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
import global.ibuild.modules.payments_module.adapters.StatementListAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectDashboardActiveWorksGeneralViewAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectDashboardBidsGeneralViewAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectDashboardMilestonesGeneralViewAdapter;
import global.ibuild.modules.projects_module.adapters.ProjectDashboardQuotesGeneralViewAdapter;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildOnScrollListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class MainAppAdapter extends RecyclerView.Adapter {


    /**
     * Number of rows left past the last visible one at which the next page is requested.
     */
    private final int VISIBLE_THRESHOLD = 5;
    private List<DisplayableItem> dataSet;
    /**
     * Scroll snapshot from the callback; previousTotal is the count recorded when the load latch
     * was last released.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * Load latch: true after a request or reset, false again once a scroll reports more items than
     * previousTotal.
     */
    private boolean loading = true;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    /**
     * Footer view type, handled here and never passed to the delegates.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    public MainAppAdapter(RecyclerView recyclerView, List<DisplayableItem> dataSet, final OnLoadMoreListener mOnLoadMoreListener, final Context mycontext, final Activity activity) {

        this.dataSet = dataSet;
        setHasStableIds(false);

        delegatesManager = new AdapterDelegatesManager<>();

        // Only LinearLayoutManager and its subclasses get paging; other layout managers get no
        // scroll callback.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView.addOnScrollListener( new IbuildOnScrollListener(this, recyclerView) {

                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {

                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Example: 30 items, 8 visible, first visible at 17 give 30 - 8 = 22 <= 17 + 5
                    // = 22, so the next page is requested.
                    if (!loading
                            && (totalItemCount - visibleItemCount) <= (firstVisibleItem
                            + VISIBLE_THRESHOLD)) {

                        // Deferred with post so the list changes after the scroll callback; the
                        // null item is the footer placeholder, and a second null is refused by
                        // addItem.
                        recyclerView.post(() -> MainAppAdapter.this.addItem(null));

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Blocks further requests until the item count grows past previousTotal.
                        loading = true;
                    }
            }
            });
        }

        delegatesManager
                .addDelegate(new ProjectDashboardQuotesGeneralViewAdapter(mycontext, dataSet));

        delegatesManager
                .addDelegate(new ProjectDashboardBidsGeneralViewAdapter(mycontext, dataSet));

         // The wallet selected for this activity in the current session is read once here, so the
         // milestones delegate keeps that wallet for the adapter's lifetime.
         ID.Wallet current = Utils.selectedWalletForContext(SessionManager.session(), activity);
         delegatesManager
                .addDelegate(new ProjectDashboardMilestonesGeneralViewAdapter(mycontext, dataSet, current));

        delegatesManager
                .addDelegate(new ProjectDashboardActiveWorksGeneralViewAdapter(mycontext, dataSet));

        delegatesManager
                .addDelegate(new StatementListAdapter(this, mycontext));

        delegatesManager
                .addDelegate(new StoreItemsGeneralViewAdapter(mycontext, dataSet));


        WindowManager wm = (WindowManager) mycontext
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) { // Just in case
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
        }
    }

    @Override
    public int getItemViewType(final int position) {

        // With exactly one item there is no footer. Otherwise the last index is always the footer:
        // with size 5, position 4 returns 100000 and positions 0 to 3 go to the delegates.
        if(dataSet.size() == 1){
            return delegatesManager.getItemViewType(dataSet, position);
        }else if(dataSet.size()-1 == position){
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return delegatesManager.getItemViewType(dataSet, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        } else {
            return delegatesManager.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Uses getItemViewType again so binding and creation agree on which position is the
        // footer.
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
     * Resets the paging counters so loading starts fresh. The removal is notified using the old
     * size before clearing, and the given items are then appended from index 0.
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
     * Inserts at the old end and notifies that range; with 6 existing and 2 new items, positions 6
     * and 7 are notified.
     */
    private void addItems(List<DisplayableItem> list){
        int size = this.dataSet.size();

        this.dataSet.addAll(list);

        notifyItemRangeInserted(size, list.size());
        notifyItemRangeChanged(size, list.size());

    }

    /**
     * size is the index to insert at, valid from 0 to the current size; outside that range addAll
     * throws.
     */
    public void addItems(int size, List<DisplayableItem> list){
        this.dataSet.addAll(size, list);

        notifyItemRangeInserted(size, list.size());
        notifyItemRangeChanged(size, list.size());

    }

    /**
     * Skips any item already present by equals, so at most one null footer exists.
     */
    public void addItem(DisplayableItem item) {

        if(!dataSet.contains(item)) {

            int indexPosition = dataSet.size();
            // To add item at the end of view. It is useful for footer
            dataSet.add(item);
            // Notify Items
            notifyItemInserted(indexPosition);

        }

    }

    /**
     * Same duplicate rule; position must be within 0 to the current size.
     */
    public void addItem(final int position, DisplayableItem item) {

        if(!dataSet.contains(item)) {

            dataSet.add(position, item);
            notifyItemInserted(position);

        }

    }


    /**
     * Removes only the first equal item; if none is found nothing changes or is notified.
     */
    public void removeItem(DisplayableItem item) {

        int indexPosition = dataSet.indexOf(item);
        if(indexPosition != -1){
            dataSet.remove(indexPosition);
            notifyItemRemoved(indexPosition);
        }

    }

    /**
     * A null item, as the footer placeholder is, raises an IllegalArgumentException routed through
     * ExceptionHandler with context objects.
     */
    public DisplayableItem getItem(final int position) {
        if (dataSet == null || dataSet.get(position) == null) {
            String message = "Item with index " + position + " doesn't exist, dataSet is " + dataSet;
            throw ExceptionHandler.except(new IllegalArgumentException(message),
                    new Object[]{this, dataSet, position});
        }
        return dataSet.get(position);
    }

    /**
     * Hands out the live list; changes made through it are not notified.
     */
    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    private RecyclerView.ViewHolder onCreateFooterViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent,
                false);
        return new ProgressViewHolder(view);
    }

    private void onBindFooterView(final RecyclerView.ViewHolder genericHolder, final int position) {
        final ProgressViewHolder holder = (ProgressViewHolder) genericHolder;
        holder.progressBar.setIndeterminate(true);
        holder.progressBar.setVisibility(View.VISIBLE);

        // Handler on the binding thread's looper; the bar in this holder is hidden after 1500 ms.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Utils.LogE("Ptah", "hide progress bar after 30 seconds");
            holder.progressBar.setVisibility(View.GONE);
        },1500);

    }

    /**
     * Footer holder; keeps the progress bar found in the progress_bar layout.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(final View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
}
