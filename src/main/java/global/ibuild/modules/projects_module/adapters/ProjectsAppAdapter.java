/*
 * Shows a mixed list of project, job, quote, payment and timesheet rows in a RecyclerView and
 * pages more rows in as the user scrolls. Each row type is drawn by one of many delegates
 * registered in a delegates manager. When the list holds more than one entry, the last entry is
 * drawn by this class as a progress footer. A scroll listener watches how close the user is to the
 * end, appends a null entry as the footer and asks the load-more listener for data. Callers then
 * feed rows back through resetItems, addItems and addItem, which change the shared list and send
 * the matching change notifications.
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
import global.ibuild.modules.jobs_module.adapters.ApprovedJobsListAdapter;
import global.ibuild.modules.jobs_module.adapters.ApprovedWorkersListAdapter;
import global.ibuild.modules.jobs_module.adapters.JobWorkerClockinListAdapter;
import global.ibuild.modules.jobs_module.adapters.JobsListAdapter;
import global.ibuild.modules.jobs_module.adapters.Skills_Adapter;
import global.ibuild.modules.jobs_module.adapters.TodayTimesheetsAdapter;
import global.ibuild.modules.payments_module.adapters.PaymentGatewaysListAdapter;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildOnScrollListener;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

/**
 * The type Projects app adapter.
 */
public class ProjectsAppAdapter extends RecyclerView.Adapter {

    /**
     * Picks a view type, view holder and binding for every position that is not the footer.
     */
    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    /**
     * The list object passed in by the caller is kept as is, so the caller's list and this
     * adapter's rows are the same list.
     */
    private List<DisplayableItem> dataSet;
    /**
     * These are refreshed on each scroll event and reset by resetItems; getFirstVisibleItem reads
     * the first one.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    private final int VISIBLE_THRESHOLD = 6;

    /**
     * loading starts true, so the first scroll only records the current count. With 20 rows, the
     * first scroll sees 20 > 0, sets previousTotal to 20 and clears loading.
     */
    private int previousTotal = 0;
    private boolean loading = true;

    /**
     * Must differ from every view type the delegates return, or that delegate's rows would be
     * drawn as the footer.
     */
    private final int ITEM_VIEW_TYPE_FOOTER = 100_000;

    /**
     * Instantiates a new Projects app adapter.
     *
     * @param recyclerView         the recycler view
     * @param items                the items
     * @param onLoadMoreListener   the on load more listener
     * @param mycontext            the mycontext
     */
    public ProjectsAppAdapter(RecyclerView recyclerView, List<DisplayableItem> items, final OnLoadMoreListener onLoadMoreListener,
                              final Context mycontext) {

        this.dataSet = items;
        setHasStableIds(false);

        delegatesManager = new AdapterDelegatesManager<List<DisplayableItem>>();

        // Scroll paging is only set up when the layout manager is a LinearLayoutManager, or a
        // subclass such as GridLayoutManager, and already attached when the adapter is built.
        // Otherwise no load-more is ever triggered.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {

                @Override
                public void Scrolled(final RecyclerView recyclerView, int dx, int dy) {

                    totalItemCount = linearLayoutManager.getItemCount();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // Any growth in the count re-arms paging, including the single null footer
                    // posted below.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    // Fires when the rows left past the visible window fit within the threshold.
                    // With 20 rows, 5 visible and the first visible at 9, 20 - 5 = 15 <= 9 + 6, so
                    // more rows are requested.
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {

                        // A null item marks the loading footer
                        recyclerView.post(() -> {
                            // Posting defers the insert past the scroll callback, where
                            // RecyclerView rejects change notifications with an
                            // IllegalStateException. addItem skips the null if one is already in
                            // the list.
                            addItem(null);
                        });

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }

                        // Blocks further requests until the item count grows past previousTotal.
                        loading = true;
                    }
                }
            });
        }


        delegatesManager.addDelegate(new Product_BOQ_Adapter(this, mycontext));
        delegatesManager.addDelegate(new QuoteRequestsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new QuotationsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new ProjectsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new ProjectsListAdapterViewingOnly(this, mycontext));
        delegatesManager.addDelegate(new JobWorkerClockinListAdapter(this, mycontext));
        delegatesManager.addDelegate(new JobsListAdapter(this, mycontext));

        // The wallet is resolved once, from the session and context at construction, and given
        // only to the milestones delegate.
        ID.Wallet selectedWallet = Utils.selectedWalletForContext(SessionManager.session(), mycontext);
        delegatesManager.addDelegate(new MilestonesListAdapter(this, mycontext, selectedWallet));

        delegatesManager.addDelegate(new BidsListAdapter(this, mycontext));

        delegatesManager.addDelegate(new TodayTimesheetsAdapter(this, mycontext));
        // These general-view delegates are given the same list object as dataSet rather than the
        // adapter.
        delegatesManager.addDelegate(new TitleGeneralViewAdapter(mycontext, items));
        delegatesManager.addDelegate(new ProjectDashboardBidsGeneralViewAdapter(mycontext, items));
        delegatesManager.addDelegate(new ProjectDashboardQuotesGeneralViewAdapter(mycontext, items));
        delegatesManager.addDelegate(new TimesheetsGeneralViewAdapter(mycontext, items));

        delegatesManager.addDelegate(new Skills_Adapter(this, mycontext));


        delegatesManager.addDelegate(new Quotation_Summary_Form_Adapter(this, mycontext));
        delegatesManager.addDelegate(new BusinessesInvolvedListAdapter(this, mycontext));
        delegatesManager.addDelegate(new PaymentGatewaysListAdapter(this, mycontext));
        delegatesManager.addDelegate(new Detailed_BOQ_Summary_Adapter(this, mycontext));
        delegatesManager.addDelegate(new ApprovedJobsListAdapter(this, mycontext));
        delegatesManager.addDelegate(new ApprovedWorkersListAdapter(this, mycontext));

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
        // With a single entry that entry is a normal row, so a list never consists of the footer
        // alone.
        if (dataSet.size() == 1) {
            return delegatesManager.getItemViewType(dataSet, position);
        } else {
            // With more than one entry, the last position is always the footer, whatever it holds.
            // For 5 entries, position 4 returns ITEM_VIEW_TYPE_FOOTER and positions 0 to 3 go to
            // the delegates.
            return (dataSet.size() - 1 == position) ? ITEM_VIEW_TYPE_FOOTER : delegatesManager.getItemViewType(dataSet, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ITEM_VIEW_TYPE_FOOTER)
            return onCreateFooterViewHolder(parent, viewType);
        else
            return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Uses the same position rule as getItemViewType, so the footer binding only ever gets a
        // ProgressViewHolder.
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


    /**
     * Gets first visible item.
     *
     * @return the first visible item
     */
    public int getFirstVisibleItem() {
        return firstVisibleItem;
    }

    /**
     * Replace a list of items for displaying.
     *
     * @param newDataSet new list of items for displaying.
     */
    public void resetItems(List<DisplayableItem> newDataSet) {
        // Resetting the scroll counters lets the next scroll record the new row count before
        // paging can fire again.
        loading = true;

        firstVisibleItem = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;


        // The removal is announced with the old size before clearing. newDataSet must not be this
        // same list object, or clear would empty it before it is copied back.
        notifyItemRangeRemoved(0, this.dataSet.size());
        this.dataSet.clear();
        addItems(newDataSet);
    }

    /**
     * Appends at the end. If a notification throws IllegalStateException, the rows stay in the
     * list and the exception goes to Utils.ignoreException instead of the caller.
     */
    private void addItems(List<DisplayableItem> newDataSetItems) {
        try {
            int prevSize = dataSet.size();

            this.dataSet.addAll(newDataSetItems);
            notifyItemRangeInserted(prevSize, newDataSetItems.size());
            notifyItemRangeChanged(prevSize, newDataSetItems.size());
        } catch (IllegalStateException e) {
            Utils.ignoreException(e, this, newDataSetItems);
        }
    }

    /**
     * Add items.
     *
     * @param prevSize            the prev size
     * @param newDataSetItems the new data set items
     */
    public void addItems(int prevSize, List<DisplayableItem> newDataSetItems) {
        // prevSize must be between 0 and the current size, or addAll throws
        // IndexOutOfBoundsException before anything is notified.
        this.dataSet.addAll(prevSize, newDataSetItems);
        notifyItemRangeInserted(prevSize, newDataSetItems.size());
        notifyItemRangeChanged(prevSize, newDataSetItems.size());
    }

    /**
     * Add item.
     *
     * @param newDataSetItem the new data set item
     */
    public void addItem(DisplayableItem newDataSetItem) {
        // The contains check uses equals. For null it means at most one footer null is appended
        // through this method.
        if (!dataSet.contains(newDataSetItem)) {
            try {
                dataSet.add(newDataSetItem);
                notifyItemInserted(dataSet.size() - 1);
            } catch (IllegalStateException Illegal_Exception) {
                throw new StopTryingException(Illegal_Exception);
            }
        }
    }

    /**
     * Add item.
     *
     * @param newDataSetItem the new data set item
     * @param addDirection   the add direction
     */
    public void addItem(DisplayableItem newDataSetItem, int addDirection) {
        // Direction 2 inserts just before the last entry, ahead of a trailing footer; any other
        // value inserts at the top. On an empty list direction 2 gives position -1, and add throws
        // IndexOutOfBoundsException.
        if (!dataSet.contains(newDataSetItem)) {
            try {
                int addPosition = 0;
                if (addDirection == 2) {
                    addPosition = dataSet.size() - 1;
                }

                dataSet.add(addPosition, newDataSetItem);
                notifyItemInserted(addPosition);
            } catch (IllegalStateException Illegal_Exception) {
                throw new StopTryingException(Illegal_Exception);
            }
        } else {
            Utils.doNothing(newDataSetItem);
        }
    }

    /**
     * Add item.
     *
     * @param position        the position
     * @param newDataSetItem the new data set item
     */
    public void addItem(int position, DisplayableItem newDataSetItem) {
        // Unlike the other overloads, a failing notification here reaches the caller unwrapped.
        if (!dataSet.contains(newDataSetItem)) {
            dataSet.add(position, newDataSetItem);
            notifyItemInserted(position);
        }
    }


    public void removeItem(DisplayableItem displayableItem) {

        // indexOf removes only the first entry equal to the argument; when there is none, nothing
        // changes.
        int position = dataSet.indexOf(displayableItem);

        if (position != -1) {
            dataSet.remove(position);
            // If a non-null row moves into the freed slot, a single removal is notified. If the
            // footer null moves in, the whole list is cleared. For [a, b, null], removing b leaves
            // null at index 1, so a is dropped as well and the view is fully refreshed.
            if (dataSet.size() > position) {
                if (dataSet.get(position) != null) {
                    notifyItemRemoved(position);
                } else {
                    dataSet.clear();
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public DisplayableItem getItem(int index) {
        // A null entry is the footer, so asking for it throws the exception built by
        // ExceptionHandler.except. An index outside the list throws IndexOutOfBoundsException from
        // get first.
        if (dataSet == null || dataSet.get(index) == null) {
            throw ExceptionHandler.except(new IllegalArgumentException("Item with index " + index + " doesn't exist, dataSet is " + this.dataSet), this, this.dataSet, index);
        } else {
            return dataSet.get(index);
        }
    }

    /**
     * Changes made straight to the returned list send no notifications; the caller must notify the
     * adapter.
     */
    public List<DisplayableItem> getDataSet() {
        return dataSet;
    }


    private RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);

        return new ProgressViewHolder(v);
    }

    private void onBindFooterView(final RecyclerView.ViewHolder holder, int position) {

        final ProgressViewHolder progress_Holder = (ProgressViewHolder) holder;
        // Each bind shows the bar again, since a recycled footer holder may have been hidden by an
        // earlier delayed callback.
        progress_Holder.progressBar.setIndeterminate(true);
        progress_Holder.progressBar.setVisibility(View.VISIBLE);

        // Hide the progress bar one second after showing it
        new Handler().postDelayed(() -> {
            Utils.LogE("Ptah", "hide progress bar after 3 seconds");

            progress_Holder.progressBar.setVisibility(View.GONE);

        }, 1000);
    }

    /**
     * Looks up the bar once, by R.id.progressBar in the progress_bar layout, so later binds need
     * no view lookup.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
