/*
 * Lists businesses that have shown interest in, or bid on, a project or quotation request. Each
 * row shows the name, a time, a verification badge, a star rating with count, a done-projects
 * count and the project name, and tapping the row opens ViewCustomerInterestActivity. The
 * constructor attaches a scroll listener that asks the OnLoadMoreListener for the next page when
 * the user nears the end of the list. The loading flag and the item-count fields are shared
 * between that listener and resetItems. typeOfProjectsDataToShow chooses which timestamp a row
 * shows and which session id goes to the detail screen.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.projects_module.activities.ViewCustomerInterestActivity;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModelInSitu;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildOnScrollListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class ProjectInterestAdapter extends RecyclerView.Adapter {
    /**
     * How many items before the end of the list a load-more request is triggered.
     */
    private final int VISIBLE_THRESHOLD = 6;
    private List<ProjectQuotationRequestModelInSitu> businesses_models;
    private int firstVisibleItem;
    /**
     * Item count seen when the last load completed; a later increase past it means the requested
     * page has arrived.
     */
    private int previousTotal = 0;
    /**
     * Starts true, so no load-more fires until the list first grows beyond previousTotal.
     */
    private boolean loading = true;
    private int visibleItemCount;
    private int totalItemCount;
    private SessionManager session;
    private Context mContext;
    private Constants.Page typeOfProjectsDataToShow;

    public ProjectInterestAdapter(final RecyclerView recyclerView, List<ProjectQuotationRequestModelInSitu> businesses_models, final OnLoadMoreListener loadMore, final Context mycontext, Constants.Page typeOfProjectsDataToShow) {
        this.mContext = mycontext;
        this.session = SessionManager.session();
        this.businesses_models = businesses_models;
        this.typeOfProjectsDataToShow = typeOfProjectsDataToShow;

        // Paging is wired only for a LinearLayoutManager; with any other layout manager no scroll
        // listener is added and onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new IbuildOnScrollListener(this, recyclerView) {
                @Override
                public void Scrolled(RecyclerView recyclerView, int dx, int dy) {
                    ProjectInterestAdapter.this.totalItemCount = linearLayoutManager.getItemCount();
                    ProjectInterestAdapter.this.visibleItemCount = linearLayoutManager.getChildCount();
                    ProjectInterestAdapter.this.firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    // A pending load ends once the item count exceeds the value recorded at the
                    // previous load; for example, previousTotal 20 and a new count of 30 clears
                    // loading and records 30.
                    if (loading) {
                        if (ProjectInterestAdapter.this.totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = ProjectInterestAdapter.this.totalItemCount;
                        }
                    }
                    // Fires when the items left past the visible window are within the threshold.
                    // For example, with 20 items, 8 visible and the first visible item at 7, 20 −
                    // 8 = 12 ≤ 7 + 6 = 13, so it triggers.
                    if (!loading && ProjectInterestAdapter.this.totalItemCount - ProjectInterestAdapter.this.visibleItemCount
                            <= (ProjectInterestAdapter.this.firstVisibleItem + VISIBLE_THRESHOLD)) {
                        // End has been reached
                        recyclerView.post(() -> addItem(null));
                        if (loadMore != null) {
                            loadMore.onLoadMore();
                        }
                        // Blocks further requests until the item count grows past previousTotal
                        // again.
                        loading = true;
                    }
                }
            });
        }

    }

    /**
     * Adds a single model and refreshes the whole list. Models already in the list (by equals),
     * null models, and models whose name is null or empty are skipped.
     */
    public void addItem(ProjectQuotationRequestModelInSitu model){
        if (!businesses_models.contains(model) && model != null) {
            try {
                if (model.getName() != null && !model.getName().isEmpty()) {
                    businesses_models.add(model);
                    notifyDataSetChanged();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException raised while adding or notifying is handed to
                // Utils.ignoreException instead of propagating.
                Utils.ignoreException(e, this, model);
            }
        }
    }


    private void bindData(RecyclerView.ViewHolder viewHolder, final ProjectQuotationRequestModelInSitu currentlySelectedItem, int position) {
        itemViewHolder holder = (itemViewHolder) viewHolder;

        // These ids stay null unless the matching case below sets them; they are then passed to
        // the click handler for the detail screen.
        ID.Project projectId = null;
        ID.QuotationRequest quotationRequestId = null;
        String time = "";

        if (currentlySelectedItem != null) {
            if (!currentlySelectedItem.getName().equals("")) {
                holder.itemTitle.setText(currentlySelectedItem.getName());
            }

            // Each page type selects the timestamp shown: the created time, or for a specific
            // project or quotation request, that item's expression-of-interest time for the id
            // currently viewed in the session, falling back to the created time when there is
            // none.
            switch (typeOfProjectsDataToShow) {
                case CONTRACTOR_ALL_OUTGOING_BIDS_CREATED:
                    time = "<font color='#10345C'>" +
                            Utils.getShortDateTimeFormattedString(currentlySelectedItem.getCreated_at())
                            + "</font>";
                    break;

                case CUSTOMER_PROJECTS_INCOMING_BIDs:
                    projectId = session.getProjectBeingViewedID();

                    if (currentlySelectedItem.getExpression_of_interest_time(projectId) != null) {
                        time = "<font color='#10345C'>" +
                                Utils.getShortDateTimeFormattedString(currentlySelectedItem.getExpression_of_interest_time(projectId))
                                + "</font>";
                    } else {
                        time = "<font color='#10345C'>" +
                                Utils.getShortDateTimeFormattedString(currentlySelectedItem.getCreated_at())
                                + "</font>";
                    }
                    break;

                case CUSTOMER_REQUESTS_SPECIFIC_INCOMING_BIDs:
                    quotationRequestId = session.getQuotationRequestbeingViewedID();

                    if (currentlySelectedItem.getExpression_of_interest_time(quotationRequestId) != null) {
                        time = "<font color='#10345C'>" +
                                Utils.getShortDateTimeFormattedString(currentlySelectedItem.getExpression_of_interest_time(quotationRequestId))
                                + "</font>";
                    } else {
                        time = "<font color='#10345C'>" +
                                Utils.getShortDateTimeFormattedString(currentlySelectedItem.getCreated_at())
                                + "</font>";
                    }
                    break;

                case CUSTOMER_ALL_INCOMING_BIDs:
                    time = "<font color='#10345C'>" +
                            Utils.getShortDateTimeFormattedString(currentlySelectedItem.getCreated_at())
                            + "</font>";
                    break;

                default:
                    // An unknown page type is reported through ExceptionHandler, and the method
                    // returns, so the rest of the row is left unbound.
                    ExceptionHandler.handleAndRestart(new IllegalArgumentException("Unhandled typeOfProjectsDataToShow"), mContext, typeOfProjectsDataToShow);
                    return;
            }

            // The time is wrapped in a font tag and inserted into a string resource, so
            // Html.fromHtml is needed to render the colour.
            holder.itemTime.setText(Html.fromHtml(mContext.getString(R.string.time_with_arg, time)));

            if (currentlySelectedItem.isNca_verified()) {
                holder.itemVerified.setVisibility(View.VISIBLE);
            } else {
                holder.itemVerified.setVisibility(View.GONE);
            }

            // The bottom button bar is shown only to a logged-in contractor and hidden for every
            // other user type.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                holder.bottom_buttons_layout.setVisibility(View.VISIBLE);
            } else {
                holder.bottom_buttons_layout.setVisibility(View.GONE);
            }


            // The stars show the average rating (ratings sum over count, none while unrated); the
            // rating text shows the count.
            holder.ratingBar.setRating(currentlySelectedItem.getRatings_count() == 0 ? 0f : (float) (currentlySelectedItem.getBusiness().getRatings_sum() / currentlySelectedItem.getRatings_count()));
            holder.itemRating.setText(String.valueOf(currentlySelectedItem.getRatings_count()));


            String projectCountStar;
            // A missing project count is shown as 0 instead of the text "null".
            if (null == currentlySelectedItem.getContractorNumberOfProjects()) {
                projectCountStar = "<font color='#cc002b'>" + "0" + "</font>";
            } else {
                projectCountStar = "<font color='#cc002b'>" + currentlySelectedItem.getContractorNumberOfProjects() + "</font>";
            }

            holder.itemDoneProjects.setText(Html.fromHtml(mContext.getString(R.string.projects_done_with_arg, projectCountStar)));

            String projectName = "<font color='#10345C'>" + currentlySelectedItem.getProject_name() + "</font>";
            holder.itemProjectTitle.setText(Html.fromHtml(mContext.getString(R.string.project_name_with_arg, projectName)));

            // The click listener is set again on every bind, so a recycled row opens the item it
            // currently shows.
            businessClick(holder, currentlySelectedItem, projectId, quotationRequestId);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_interest_layout, parent, false);
        return new itemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        itemViewHolder itemsHolder = (itemViewHolder) holder;
        // Delegates to bindData, which does nothing for a null entry at this position.
        bindData(itemsHolder, businesses_models.get(position), position);
    }

    @Override
    public int getItemCount() {
        return businesses_models.size();
    }

    private void businessClick(final itemViewHolder holder, final ProjectQuotationRequestModelInSitu currentlySelectedItem, ID.Project projectId, ID.QuotationRequest quotationRequestId) {
        // The click handler captures the ids chosen in bindData; for page types whose case sets
        // neither id, both stay null.
        holder.items_whole_layout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem, projectId, quotationRequestId);
            }
        });

    }

    /**
     * Removes the first entry equal to the model. When another entry moves into the freed position
     * it animates a single removal, unless that entry is null, in which case the whole list is
     * cleared. When the last entry is removed it refreshes everything; for example, removing index
     * 4 from 5 entries leaves size 4, which is not greater than 4, so notifyDataSetChanged runs.
     */
    public void removeItem(ProjectQuotationRequestModelInSitu model) {
        int position = businesses_models.indexOf(model);
        if (position != -1) {
            this.businesses_models.remove(position);

            if (businesses_models.size() > position) {
                if ((ProjectQuotationRequestModelInSitu) businesses_models.get(position) != null) {
                    notifyItemRemoved(position);
                } else {
                    businesses_models.clear();
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the paging counters together with the data, so the scroll listener treats the new
     * list as a first page and waits for it to grow before asking for more.
     */
    public void resetItems(List<ProjectQuotationRequestModelInSitu> objectModels) {
        loading = true;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        totalItemCount = 0;
        previousTotal = 0;
        businesses_models.clear();
        addItems(objectModels);
    }

    /**
     * Appends in bulk without calling any notify method on the adapter.
     */
    public void addItems(List<ProjectQuotationRequestModelInSitu> objectsModels) {
        try {
            this.businesses_models.addAll(objectsModels);
        } catch (IllegalStateException e) {
            Utils.ignoreException(e, this, objectsModels);
        }
    }

    private void openProjectsActivity(final ProjectQuotationRequestModelInSitu currentlySelectedItem, ID.Project projectId, ID.QuotationRequest quotationRequestId) {
        ViewCustomerInterestActivity.open(mContext, currentlySelectedItem, projectId, quotationRequestId);
    }

    class itemViewHolder extends RecyclerView.ViewHolder {

        iBUILDTextView itemTitle;
        iBUILDTextView itemTime;
        LinearLayout items_whole_layout;
        iBUILDTextView itemDoneProjects;
        iBUILDTextView itemProjectTitle;
        RelativeLayout itemVerified;
        iBUILDTextView itemRating;
        RatingBar ratingBar;
        iBUILDTextView call_action;
        LinearLayout bottom_buttons_layout;

        itemViewHolder(View arg0) {
            super(arg0);
            this.itemTitle = arg0.findViewById(R.id.item_title);
            this.itemTime = arg0.findViewById(R.id.item_details_time);
            this.itemDoneProjects = arg0.findViewById(R.id.item_details);
            this.itemProjectTitle = arg0.findViewById(R.id.item_project);
            this.itemRating = arg0.findViewById(R.id.item_rating);
            // call_action is looked up here, but no bind step in this adapter uses it.
            this.itemVerified = arg0.findViewById(R.id.activity_contractor_profile_1_0_0_8);
            this.bottom_buttons_layout = arg0.findViewById(R.id.bottom_buttons_layout);
            this.call_action = arg0.findViewById(R.id.call_action);
            this.ratingBar = arg0.findViewById(R.id.ratingBar);
            this.items_whole_layout = arg0.findViewById(R.id.items_whole_layout);
        }
    }

}
