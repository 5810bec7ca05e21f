/*
 * Shows one titled section of milestones inside a larger list of DisplayableItem, as one delegate
 * among others in an AdapterDelegate setup. isForViewType claims positions holding a
 * MilestonesGeneralModel. onCreateViewHolder inflates a row with a title, a divider line and an
 * inner RecyclerView. onBindViewHolder fills the title and hands the section's milestone list to a
 * new vertical dashboardMilestonesProject adapter, along with the wallet id given at construction.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.projects_module.models.MilestonesGeneralModel;
import global.ibuild.modules.projects_module.models.Milestones_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ProjectDashboardMilestonesGeneralViewAdapter implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * The bind step reads the section from this list rather than from the items argument, by the
     * same position, so it must be the same list the host adapter displays.
     */
    private List<DisplayableItem> dataList;
    private Context mContext;
    /**
     * Passed unchanged to every inner milestone adapter created in onBindViewHolder.
     */
    private ID.Wallet walletId;

    public ProjectDashboardMilestonesGeneralViewAdapter(Context context, List<DisplayableItem> dataList, ID.Wallet walletId) {
        this.dataList = dataList;
        this.mContext = context;
        this.walletId = walletId;

        SessionManager.session();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only the runtime type decides; for example, a QuotationsGeneralModel at this position is
        // left to another delegate.
        return (items.get(position) instanceof MilestonesGeneralModel);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_suggestions_general_old, parent, false);
        return new ProjectDashboardMilestonesGeneralViewAdapter.ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Must cast type here.
        MilestonesGeneralModel singleAllSuggestionsGroup = (MilestonesGeneralModel) dataList.get(position);

        String sectionTitle = singleAllSuggestionsGroup.getTitle();
        ArrayList<Milestones_Model> ads = singleAllSuggestionsGroup.getAds();

        // The cast holds because onCreateViewHolder only ever returns this class's ItemRowHolder.
        ProjectDashboardMilestonesGeneralViewAdapter.ItemRowHolder holder = (ProjectDashboardMilestonesGeneralViewAdapter.ItemRowHolder) viewHolder;

        holder.storyGroupTitle.setText(sectionTitle);

        holder.recycler_view_list.setHasFixedSize(true);
        // A new inner adapter is built on every bind, so a recycled row does not keep the
        // milestones of the section it showed before.
        dashboardMilestonesProject itemListDataAdapter = new dashboardMilestonesProject(mContext, ads, true, walletId);
        holder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        holder.recycler_view_list.setAdapter(itemListDataAdapter);
        // With nested scrolling off, the inner list scrolls with the outer list instead of
        // capturing the gesture itself.
        holder.recycler_view_list.setNestedScrollingEnabled(false);
        // Both views are set visible on every bind, so a row never depends on the layout's default
        // visibility.
        holder.wholeLayout.setVisibility(View.VISIBLE);
        holder.bottomLineView.setVisibility(View.VISIBLE);
    }

    class ItemRowHolder extends RecyclerView.ViewHolder {
        iBUILDTextView storyGroupTitle;
        View bottomLineView;
        RecyclerView recycler_view_list;
        iBUILDButton btnAddStory;
        private RelativeLayout wholeLayout;
        private ImageView hideShowButton;

        ItemRowHolder(View view) {
            super(view);
            this.storyGroupTitle = view.findViewById(R.id.suggestions_title);
            this.bottomLineView = view.findViewById(R.id.viewline);
            this.recycler_view_list = view.findViewById(R.id.recycler_view_list);
            this.btnAddStory = view.findViewById(R.id.add_story);
            this.hideShowButton = view.findViewById(R.id.dropdown_icon);
            this.wholeLayout = view.findViewById(R.id.wholelayoutsuggestions);

            // Fonts are applied once per holder, when it is created, using the enclosing adapter's
            // context; the holder is a non-static inner class so that it can reach mContext.
            storyGroupTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            btnAddStory.setTypeface(AppConfig.getAppFont(mContext));
        }
    }

}
