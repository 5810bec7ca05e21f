/*
 * Shows a RecyclerView list of DisplayableItem entries whose rows are built by registered
 * delegates, with an endless-scroll footer. The constructor adds a scroll callback. Near the end
 * of the list it appends a null placeholder and calls the OnLoadMoreListener. In any list longer
 * than one, the last position is then typed as a footer and drawn as a progress bar. The caller's
 * list is kept and changed in place, so changes must go through the add, remove and reset methods
 * to reach the view through their notify calls.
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
import global.ibuild.modules.projects_module.adapters.TitleGeneralViewAdapter;
import global.ibuild.modules.shared_files.IbuildOnScrollListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.users_locations.adapters.UserAccountsListAdapter;

import java.util.List;

public class BasicAppAdapter extends RecyclerView.Adapter {


    /**
     * How close, in rows, the last visible row may get to the end before another page is
     * requested.
     */
    private final int VISIBLE_THRESHOLD = 5;
    private List<DisplayableItem> dataSet;
    /**
     * Scroll snapshot written by the callback; previousTotal is the item count seen when the
     * load-more latch was last released.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * Latch against repeated load requests: it is set after a request or a reset, and cleared once
     * a scroll sees more items than previousTotal.
     */
    private boolean loading = true;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    /**
     * View type reserved for the footer; creation and binding send it to the progress-bar code
     * instead of the delegates.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


    public BasicAppAdapter(RecyclerView recyclerView, List<DisplayableItem> dataSet, final OnLoadMoreListener mOnLoadMoreListener, final Context mycontext, final Activity activity) {

        this.dataSet = dataSet;
        setHasStableIds(false);

        delegatesManager = new AdapterDelegatesManager<>();

        // Paging exists only for LinearLayoutManager and its subclasses; with any other layout
        // manager no scroll hook is added.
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
                    // Example: 20 items, 6 on screen and the first visible at 10 give 20 - 6 = 14
                    // <= 10 + 5 = 15, so a page is requested.
                    if (!loading
                            && (totalItemCount - visibleItemCount) <= (firstVisibleItem
                            + VISIBLE_THRESHOLD)) {

                        // Posted so the insertion runs after the scroll callback returns; the null
                        // entry is the footer placeholder, and addItem skips it if a null is
                        // already present.
                        recyclerView.post(() -> BasicAppAdapter.this.addItem(null));

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Re-arms the latch so later scrolls request nothing until the count grows
                        // past previousTotal.
                        loading = true;
                    }
                }
            });
        }

        // These delegates handle every position that is not the footer.
        delegatesManager
                .addDelegate(new UserAccountsListAdapter(this, mycontext, activity));

         delegatesManager
                .addDelegate(new TitleGeneralViewAdapter(mycontext, dataSet));



        WindowManager wm = (WindowManager) mycontext
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) { // Just in case
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
        }
    }

    @Override
    public int getItemViewType(final int position) {

        // A one-item list gets no footer. Otherwise the last index is always the footer, whatever
        // item it holds: with size 10, position 9 is the footer.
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
        // Derives the type again from the position, so binding follows the same footer rule as
        // getItemViewType.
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
     * Zeroes the paging counters so the latch starts over. The removal is notified with the old
     * size before the list is emptied, and the new items are then appended from index 0.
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
     * Appends at the current end; with 4 existing and 3 new items, positions 4 to 6 are notified.
     */
    private void addItems(List<DisplayableItem> list){
        int size = this.dataSet.size();

        this.dataSet.addAll(list);

        notifyItemRangeInserted(size, list.size());
        notifyItemRangeChanged(size, list.size());

    }

    /**
     * size is the insertion index and must lie between 0 and the current size, or addAll throws.
     */
    public void addItems(int size, List<DisplayableItem> list){
        this.dataSet.addAll(size, list);

        notifyItemRangeInserted(size, list.size());
        notifyItemRangeChanged(size, list.size());

    }

    /**
     * Items already present by equals are skipped, which also stops a second null footer.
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

    public void addItem(final int position, DisplayableItem item) {

        if(!dataSet.contains(item)) {

            dataSet.add(position, item);
            notifyItemInserted(position);

        }

    }


    /**
     * Only the first equal item is removed; an absent item is ignored and nothing is notified.
     */
    public void removeItem(DisplayableItem item) {

        int indexPosition = dataSet.indexOf(item);
        if(indexPosition != -1){
            dataSet.remove(indexPosition);
            notifyItemRemoved(indexPosition);
        }

    }

    public DisplayableItem getItem(final int position) {
        // A null entry, such as the footer placeholder, is reported through ExceptionHandler with
        // the adapter, list and position attached.
        if (dataSet == null || dataSet.get(position) == null) {
            String message = "Item with index " + position + " doesn't exist, dataSet is " + dataSet;
            throw ExceptionHandler.except(new IllegalArgumentException(message),
                    new Object[]{this, dataSet, position});
        }
        return dataSet.get(position);
    }

    /**
     * Returns the live list, not a copy; direct edits skip the notify calls.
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

        // The Handler uses the binding thread's looper; after 1000 ms the bar in this holder is
        // hidden.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Utils.LogE("Ptah", "hide progress bar after 3 seconds");
            holder.progressBar.setVisibility(View.GONE);
        },1000);

    }

    /**
     * Footer holder that finds the progress bar inside the inflated progress_bar layout.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(final View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }
}
