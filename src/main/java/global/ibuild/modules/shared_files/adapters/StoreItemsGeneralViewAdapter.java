/*
 * Renders each AllCategoriesGeneralModel row of an adapter-delegates list as a title with a nested
 * vertical list of its A_FAQs entries, built with StoreItemsListAdapter. A tap on the row layout
 * or the title toggles the nested list open or closed and swaps the dropdown icon. The add_story
 * button is hidden on bind, so its identical listener cannot fire. Binding reads the row from the
 * dataList given to the constructor rather than the items argument, so that list must hold the
 * same elements at the same positions as the list the delegate is registered on.
 */
package global.ibuild.modules.shared_files.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_FAQs;
import global.ibuild.modules.shared_files.models.AllCategoriesGeneralModel;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class StoreItemsGeneralViewAdapter implements AdapterDelegate<List<DisplayableItem>> {
    private Context mContext;
    private List<DisplayableItem> dataList;

    StoreItemsGeneralViewAdapter(Context context, List<DisplayableItem> dataList) {

        this.dataList = dataList;
        this.mContext = context;
        SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Claims only positions holding an AllCategoriesGeneralModel, and the cast in
        // onBindViewHolder depends on that check.
        return items.get(position) instanceof AllCategoriesGeneralModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_categories_general, parent, false);
        return new MealTypesHolder(itemView);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holderr) {
        // Indexes the constructor's dataList with the position from the items list, so the two
        // must line up. A shorter dataList throws IndexOutOfBoundsException here.
        AllCategoriesGeneralModel dataItem = (AllCategoriesGeneralModel) dataList.get(position);
        MealTypesHolder bundle = (MealTypesHolder) holderr;

        String mealTypeName = dataItem.getTitle();
        ArrayList<A_FAQs> mealtypes = dataItem.getCategories();


        bundle.mealtypeName.setText(mealTypeName);

        // A new nested adapter is created on every bind, so a recycled row never shows the
        // previous row's entries.
        StoreItemsListAdapter restaurantMenuListAdapter = new StoreItemsListAdapter(mContext, mealtypes);

        // The nested list's contents only change by swapping in a new adapter, which lets
        // RecyclerView skip re-measuring on item changes.
        bundle.recycler_view_list.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        bundle.recycler_view_list.setLayoutManager(linearLayoutManager);

        bundle.recycler_view_list.setAdapter(restaurantMenuListAdapter);
        // With nested scrolling off, the inner list does not scroll by itself and moves with the
        // outer list.
        bundle.recycler_view_list.setNestedScrollingEnabled(false);

        bundle.btnHideMealType.setVisibility(View.GONE);

        // The listeners are reassigned on every bind, replacing those from the row this recycled
        // holder showed before, so each click toggles the holder's current row.
        bundle.wholeLayout.setOnClickListener(new IbuildClickListener(this, bundle.wholeLayout) {

            @Override
            public void Click(View v) {
                handleLiveMenuVisibilities(bundle);

            }

        });

        bundle.mealtypeName.setOnClickListener(new IbuildClickListener(this, bundle.mealtypeName) {

            @Override
            public void Click(View v) {
                handleLiveMenuVisibilities(bundle);

            }

        });

        bundle.btnHideMealType.setOnClickListener(new IbuildClickListener(this, bundle.btnHideMealType) {

            @Override
            public void Click(View v) {
                handleLiveMenuVisibilities(bundle);

            }

        });

        // Bind never resets the nested list's visibility. A recycled holder keeps whichever open
        // or closed state its previous row was left in.
        bundle.wholeLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Flips the nested list and keeps the icon in step with it. A visible list becomes GONE and
     * shows menu_open, and a hidden list becomes VISIBLE and shows menu_hide. The layout
     * transition runs only when AppConfig reports the device as strong enough, and the toggle
     * itself happens either way.
     */
    private void handleLiveMenuVisibilities(MealTypesHolder holder) {
        if (AppConfig.isDeviceStrongEnough()) {
            Utils.beginDelayedTransition(holder.wholeLayout);
        }

        if (holder.recycler_view_list.getVisibility() == View.VISIBLE) {
            holder.recycler_view_list.setVisibility(View.GONE);
            holder.hideShowButton.setImageResource(R.drawable.menu_open);
        } else {
            holder.recycler_view_list.setVisibility(View.VISIBLE);
            holder.hideShowButton.setImageResource(R.drawable.menu_hide);
        }
    }


    /**
     * An inner (non-static) class because the constructor reads the outer mContext to load the
     * bold app font.
     */
    class MealTypesHolder extends RecyclerView.ViewHolder {
        iBUILDTextView mealtypeName;
        iBUILDButton btnHideMealType;
        RecyclerView recycler_view_list;
        private RelativeLayout wholeLayout;
        private ImageView hideShowButton;

        MealTypesHolder(View itemView) {
            super(itemView);
            mealtypeName = (iBUILDTextView) itemView.findViewById(R.id.suggestions_title);
            recycler_view_list = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            btnHideMealType = (iBUILDButton) itemView.findViewById(R.id.add_story);
            hideShowButton = (ImageView) itemView.findViewById(R.id.dropdown_icon);
            wholeLayout = (RelativeLayout) itemView.findViewById(R.id.wholelayoutsuggestions);

            Typeface mTypeface = AppConfig.getAppFontBold(mContext);
            mealtypeName.setTypeface(mTypeface);


        }

    }


}
