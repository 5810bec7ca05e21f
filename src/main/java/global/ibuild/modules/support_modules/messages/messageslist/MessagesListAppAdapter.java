/*
 * Shows a list of messages in a RecyclerView that pages itself as the user scrolls. A scroll
 * listener reads counts from the LinearLayoutManager. When the last rows come near, it appends a
 * null item as a loading footer and asks the OnLoadMoreListener for more. The `loading` flag and
 * `previousTotal` are shared between that listener and `resetItems`, and together they stop a
 * second load from starting before the list grows. View types, view holders and bindings go to the
 * delegates manager, except for the last row, which gets a progress-bar footer holder.
 */
package global.ibuild.modules.support_modules.messages.messageslist;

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
import global.ibuild.modules.support_modules.messages.new_messaging.AllChatsListAdapter;

import java.util.List;

public class MessagesListAppAdapter extends RecyclerView.Adapter {
    /**
     * Checked in onCreateViewHolder before the delegates are asked, so no delegate view type may
     * use this value.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100000;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private final int VISIBLE_THRESHOLD = 5;
    /**
     * Item count recorded when the last load was seen to finish; a count above it means new rows
     * have arrived.
     */
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private List<DisplayableItem> dataSet;
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    /**
     * Snapshots of the layout manager taken on every scroll event; only firstVisibleItem is
     * exposed.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Paging is wired only if the RecyclerView already has a LinearLayoutManager; with any other
     * layout manager, or none, no load-more ever fires.
     */
    public MessagesListAppAdapter(RecyclerView recyclerView, List<DisplayableItem> dataSet, final OnLoadMoreListener onLoadMoreListener, final Context mycontext) {
        this.dataSet = dataSet;
        this.setHasStableIds(false);
        delegatesManager = new AdapterDelegatesManager<>();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {

                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Example with VISIBLE_THRESHOLD 5: total 20, 8 children on screen and first
                    // visible 8 gives 20 - 8 = 12 <= 8 + 5, so a load starts.
                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // While loading, the flag clears on the first scroll that sees more items than
                    // previousTotal. For example, previousTotal 20 and total 31 sets loading false
                    // and previousTotal to 31.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    if (!loading
                            && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
                        // A null item acts as the loading footer
                        recyclerView.post(() -> addItem(null));
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Blocks further triggers until a scroll sees the item count grow past
                        // previousTotal.
                        loading = true;
                    }

                }});

        }

        delegatesManager
                .addDelegate(new AllChatsListAdapter(this, mycontext));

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
        // With exactly one item, the delegates decide its type, so a lone item is not shown as a
        // footer. With any other size, the last position is always the footer.
        if (dataSet.size() == 1) {
            return this.delegatesManager.getItemViewType(dataSet, position);
        }
        else
        return this.dataSet.size() - 1 == position ? ITEM_VIEW_TYPE_FOOTER : this.delegatesManager.getItemViewType(dataSet, position);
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
        // The type is computed again here so that the footer row never reaches the delegates
        // manager.
        if (this.getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            this.delegatesManager.onBindViewHolder(this.dataSet,
                    position, holder);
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
     * Clears the paging state so that the first scroll after the new items arrive sees total > 0,
     * clears loading and records the new previousTotal. The removal is notified with the old size
     * before the list is cleared.
     */
    public void resetItems(List<DisplayableItem> newDataSetItems) {
        this.loading = true;
        this.firstVisibleItem = 0;
        this.visibleItemCount = 0;
        this.totalItemCount = 0;
        this.previousTotal = 0;

        notifyItemRangeRemoved(0, dataSet.size());
        dataSet.clear();
        addItems(newDataSetItems);
    }

    private void addItems(List<DisplayableItem> newDataSetItems) {
        int oldLastPosition = dataSet.size();
        dataSet.addAll(newDataSetItems);
        // Example: 10 existing items plus 5 new notifies an insert and a change for positions 10
        // to 14.
        notifyItemRangeInserted(oldLastPosition, newDataSetItems.size());
        notifyItemRangeChanged(oldLastPosition, newDataSetItems.size());
    }

    /**
     * position must lie in 0..size, or List.addAll throws IndexOutOfBoundsException before
     * anything is notified.
     */
    public void addItems(int position, List<DisplayableItem> newDataSetItems) {
        dataSet.addAll(position, newDataSetItems);
        notifyItemRangeInserted(position, newDataSetItems.size());
        notifyItemRangeChanged(position, newDataSetItems.size());
    }

    public void addItem(DisplayableItem item) {
        // Duplicates are detected with equals (null matches null); a duplicate is skipped silently
        // with no notification.
        if (!dataSet.contains(item)) {
            dataSet.add(item);
            notifyItemInserted(dataSet.size() - 1);
        }
    }

    public void addItem(int position, DisplayableItem item) {
        if (!dataSet.contains(item)) {
            dataSet.add(position, item);
            notifyItemInserted(position);
        }
    }

    public void removeItem(DisplayableItem item) {
        // Only the first equal item is removed; an item not in the list is ignored.
        int position = dataSet.indexOf(item);
        if (position != -1) {
            dataSet.remove(position);
            notifyItemRemoved(position);
        }
    }

    public DisplayableItem getItem(int position) {
        // An out-of-range position throws IndexOutOfBoundsException from get before this check. A
        // null entry, such as the footer, is reported through ExceptionHandler.except as an
        // IllegalArgumentException.
        if (dataSet == null || dataSet.get(position) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + position + " doesn't exist, dataSet is " + dataSet), new Object[]{this, position});
        }

        return dataSet.get(position);
    }

    /**
     * Returns the live list, so changes made through it skip the adapter notifications.
     */
    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }

    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
        return new ProgressViewHolder(v);
    }

    private void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
        final ProgressViewHolder genericHolder = (ProgressViewHolder) holder;

        // Each bind shows the spinner and hides it 3000 ms later, whether or not the next page has
        // arrived. The no-argument Handler posts to the binding thread, which is the main thread.
        genericHolder.progressBar.setIndeterminate(true);
        genericHolder.progressBar.setVisibility(View.VISIBLE);

        new Handler().postDelayed(() ->
        {
            Utils.LogE("Ptah","hide progress bar after 30 seconds");
            genericHolder.progressBar.setVisibility(View.GONE);
        }, 3000);
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);

            progressBar = v.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }
}
