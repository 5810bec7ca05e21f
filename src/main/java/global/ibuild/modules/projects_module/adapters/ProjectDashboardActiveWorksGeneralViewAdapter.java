/*
 * Shows rows of ActiveWorksGeneralModel on the project dashboard. Each row is a titled section
 * whose items, a list of ProjectQuotationRequestModel, are shown in a nested horizontal
 * RecyclerView backed by a new dashboardActiveWorks adapter. The constructor stores the context
 * and the data list, and each bind reads its row from that stored list.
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
import global.ibuild.modules.projects_module.models.ActiveWorksGeneralModel;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ProjectDashboardActiveWorksGeneralViewAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    /**
     * The list onBindViewHolder reads from. It must hold the same rows in the same order as the
     * items the delegate manager passes in, or the cast to ActiveWorksGeneralModel fails.
     */
    private List<DisplayableItem> dataList;

    // creating a new constructor
    public ProjectDashboardActiveWorksGeneralViewAdapter(Context context, List<DisplayableItem> dataList) {

            this.dataList = dataList;
            this.mContext = context;
            SessionManager.session();

    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only ActiveWorksGeneralModel rows are claimed by this delegate.
        return items.get(position) instanceof ActiveWorksGeneralModel;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_suggestions_general_old, parent, false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // The row is taken from the stored dataList at this position, not from the items
        // parameter.
        ActiveWorksGeneralModel singleItem = (ActiveWorksGeneralModel) dataList.get(position);
        ItemRowHolder itemRowHolder = (ItemRowHolder) holder;

        String sectionName = singleItem.getTitle();
        ArrayList<ProjectQuotationRequestModel> singleSectionItems = singleItem.getAds();

        itemRowHolder.storyGroupTitle.setText(sectionName);


        // A new inner adapter is built on every bind, so a recycled row always shows the current
        // section's items.
        dashboardActiveWorks itemListDataAdapter = new dashboardActiveWorks(mContext, singleSectionItems, true);

        itemRowHolder.recycler_view_list.setHasFixedSize(true);
        // The nested list always scrolls horizontally, however many items the section has.
        itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
        // Turning off nested scrolling stops the inner list from taking part in the outer list's
        // scrolling.
        itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);

        // Made visible on every bind, because holders are reused.
        itemRowHolder.wholeLayout.setVisibility(View.VISIBLE);

        itemRowHolder.bottomLineView.setVisibility(View.VISIBLE);

    }



    class ItemRowHolder extends RecyclerView.ViewHolder {

        iBUILDTextView storyGroupTitle;
        View bottomLineView;
        RecyclerView recycler_view_list;
        iBUILDButton btnAddStory;
        private ImageView hideShowButton;
        private RelativeLayout wholeLayout;

        ItemRowHolder(View itemView) {
            super(itemView);

            storyGroupTitle = (iBUILDTextView) itemView.findViewById(R.id.suggestions_title);
            bottomLineView = (View) itemView.findViewById(R.id.viewline);
            recycler_view_list = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            btnAddStory = (iBUILDButton) itemView.findViewById(R.id.add_story);
            hideShowButton = itemView.findViewById(R.id.dropdown_icon);
            wholeLayout = itemView.findViewById(R.id.wholelayoutsuggestions);


            // Fonts for this section
            storyGroupTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            btnAddStory.setTypeface(AppConfig.getAppFont(mContext));

        }

    }


}
