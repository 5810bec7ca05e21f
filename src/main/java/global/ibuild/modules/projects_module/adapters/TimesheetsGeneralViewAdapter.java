/*
 * Renders a titled section row for each TimesheetsGeneralModel item inside a delegating list. Each
 * bind builds a nested TimesheetAdapter over that section's entries: the list scrolls horizontally
 * when it has more than one entry and vertically otherwise. isForViewType selects rows by type,
 * but onBindViewHolder reads from the list given to the constructor, not from the items argument.
 * Both lists therefore have to hold the same item at each position.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.projects_module.models.Current_Timesheet_Model;
import global.ibuild.modules.projects_module.models.TimesheetsGeneralModel;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class TimesheetsGeneralViewAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private List<DisplayableItem> dataList;
    private Context mContext;

    TimesheetsGeneralViewAdapter(Context context, List<DisplayableItem> dataList) {
        this.dataList = dataList;
        this.mContext = context;
        SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Throws IndexOutOfBoundsException if the position lies outside items.
        return items.get(position) instanceof TimesheetsGeneralModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The parent is given so that its layout params apply, and false leaves attaching the view
        // to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_suggestions_general, parent, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // This throws ClassCastException if the constructor's list holds a different type at this
        // position than the items list checked in isForViewType.
        TimesheetsGeneralModel ml = (TimesheetsGeneralModel) dataList.get(position);
        ItemRowHolder itemRowHolder = (ItemRowHolder) holder;
        String sectionName = ml.getTitle();
        // A null entry list throws NullPointerException at the size check below.
        final ArrayList<Current_Timesheet_Model> singleSectionAds = ml.getAds();

        itemRowHolder.storyGroupTitle.setText(sectionName);
        itemRowHolder.recycler_view_list.setHasFixedSize(true);

        // Example: three entries give a horizontal list of cards; one entry or none gives a
        // vertical list.
        if (singleSectionAds.size() > 1) {
            // A new adapter and layout manager are created on every bind, so a recycled row never
            // keeps the previous section's entries.
            TimesheetAdapter itemListDataAdapter = new TimesheetAdapter(mContext, singleSectionAds, true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
        } else {
            TimesheetAdapter itemListDataAdapter = new TimesheetAdapter(mContext, singleSectionAds, false);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
        }
        // With nested scrolling off, the inner list does not scroll separately from the outer
        // list's gestures.
        itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
        itemRowHolder.wholeLayout.setVisibility(View.VISIBLE);
        itemRowHolder.bottomLineView.setVisibility(View.VISIBLE);
    }

    /**
     * An inner class, because it needs the adapter's mContext to load the font.
     */
    class ItemRowHolder extends RecyclerView.ViewHolder {

        private RelativeLayout wholeLayout;
        private ImageView hideShowButton;
        iBUILDTextView storyGroupTitle;
        RecyclerView recycler_view_list;
        iBUILDButton btnAddStory;
        View bottomLineView;

        ItemRowHolder(View itemView) {
            super(itemView);
            storyGroupTitle = (iBUILDTextView) itemView.findViewById(R.id.suggestions_title);
            bottomLineView = (View) itemView.findViewById(R.id.viewline);
            recycler_view_list = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            btnAddStory = (iBUILDButton) itemView.findViewById(R.id.add_story);
            hideShowButton = (ImageView) itemView.findViewById(R.id.dropdown_icon);
            wholeLayout = (RelativeLayout) itemView.findViewById(R.id.wholelayoutsuggestions);
            storyGroupTitle.setTypeface(AppConfig.getAppFont(mContext));
            btnAddStory.setTypeface(AppConfig.getAppFont(mContext));
        }
    }
}
