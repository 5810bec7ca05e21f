/*
 * Feeds a RecyclerView with a mixed list of DisplayableItem objects. It hands the work of choosing
 * a view type, creating a holder and binding it to an AdapterDelegatesManager, which holds three
 * delegates: discussions, reviews and spine posts. The adapter keeps the list it was given and
 * changes it in place. Each mutation method updates the list first and then sends the matching
 * notify call, so the RecyclerView's count agrees with getItemCount.
 */
package global.ibuild.modules.support_modules.messages.messaging;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.libraries.adapterdelegates.AdapterDelegatesManager;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.messages.new_messaging.DiscussionsListAdapter;
import global.ibuild.modules.support_modules.reviews.ReviewsListAdapter;

import java.util.List;

public class ReviewsAppAdapter extends RecyclerView.Adapter {

    /**
     * This is the same list object the constructor received, not a copy. If the caller changes it
     * without a notify call, the RecyclerView's view of the data goes stale.
     */
    private List<DisplayableItem> dataSet;

    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;

    public ReviewsAppAdapter(RecyclerView recyclerView, List<DisplayableItem> items, Context mycontext, String data) {
        dataSet = items;
        setHasStableIds(false);

        // The manager chooses which delegate handles an item through each delegate's isForViewType
        // check. The data string is passed on only to the spine post delegate.
        delegatesManager = new AdapterDelegatesManager<>();
        delegatesManager.addDelegate(new DiscussionsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new ReviewsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new SpinePostAdapterDelegate(mycontext, data));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(dataSet, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (-1 == position) {
            holder.itemView.setSelected(true);
        }
        delegatesManager.onBindViewHolder(dataSet, position, holder);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public void resetItems(List<DisplayableItem> items) {
        // The removal is reported with the old size before the list is cleared, because clear()
        // would make that size zero. For example, with 5 old items and 3 new ones, positions 0 to
        // 4 are reported removed, then positions 0 to 2 are reported inserted.
        notifyItemRangeRemoved(0, dataSet.size());
        dataSet.clear();
        addItems(items);
    }

    private void addItems(List<DisplayableItem> items) {
        int last = dataSet.size();
        dataSet.addAll(items);
        notifyItemRangeInserted(last, items.size());
        notifyItemRangeChanged(last, dataSet.size());
    }

    /**
     * The index must be between 0 and the current size, or List.addAll throws
     * IndexOutOfBoundsException.
     */
    public void addItems(int index, List<DisplayableItem> items) {
        dataSet.addAll(index, items);
        notifyItemRangeInserted(index, items.size());
        notifyItemRangeChanged(index, dataSet.size());
    }

    /**
     * An item already in the list, judged by equals, is skipped, so this call never adds a
     * duplicate.
     */
    public void addItem(DisplayableItem item) {
        if (!dataSet.contains(item)) {
            dataSet.add(item);
            notifyItemInserted(dataSet.size() - 1);
        }
    }

    public void addItem(int index, DisplayableItem item) {
        if (!dataSet.contains(item)) {
            dataSet.add(index, item);
            notifyItemInserted(index);
            notifyItemRangeChanged(index, dataSet.size());
        }
    }

    /**
     * Only the first item equal to the argument is removed. Nothing happens, and no notify call is
     * sent, when the item is absent.
     */
    public void removeItem(DisplayableItem item) {
        int index = dataSet.indexOf(item);
        if (index != -1) {
            dataSet.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, dataSet.size());
        }
    }

    /**
     * An index outside the list fails with IndexOutOfBoundsException inside dataSet.get before the
     * null check can run. A null element at a valid index raises the IllegalArgumentException
     * passed through ExceptionHandler.except, together with the adapter and the position.
     */
    public DisplayableItem getItem(int position) {
        if (dataSet == null || dataSet.get(position) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + position + " doesn't exist, dataSet is " + dataSet), new Object[]{this, position});
        }
        return dataSet.get(position);
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }
}
