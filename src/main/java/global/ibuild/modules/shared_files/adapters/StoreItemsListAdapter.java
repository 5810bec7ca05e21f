/*
 * Lists A_FAQs entries, showing each one's response text in the description view and hiding the
 * name view. StoreItemsGeneralViewAdapter creates one of these per category row as that row's
 * nested list. The row holder gives the click listener an empty body, so taps trigger no action of
 * their own here.
 */
package global.ibuild.modules.shared_files.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_FAQs;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class StoreItemsListAdapter extends RecyclerView.Adapter<StoreItemsListAdapter.StoreViewHolder> {
   private Context mContext;
    private List<A_FAQs> dataList;

    /**
     * Keeps the caller's list by reference. A null list yields zero items instead of failing.
     */
    StoreItemsListAdapter(Context context, ArrayList<A_FAQs> itemsList) {
        this.dataList = itemsList;
        this.mContext = context;
        SessionManager.session();
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the row layout's own root layout parameters from XML are
        // not applied, and the layout manager supplies defaults.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_all_categories, null);
        return new StoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int i) {
        final A_FAQs currentlySelectedItem = dataList.get(i);
        bindData(holder, currentlySelectedItem, i);

    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }


    private void bindData(RecyclerView.ViewHolder holder,
                          final A_FAQs currentlySelectedItem,
                          int position) {

        StoreViewHolder dataModel = (StoreViewHolder) holder;

        // The same element as currentlySelectedItem, read again at the same position.
        A_FAQs feed = dataList.get(position);
        dataModel.combinationDescription.setText(feed.getResponse());

        // Only the response text is shown. The name view is hidden on every bind, which also
        // clears any visibility left from an earlier row.
        dataModel.combinationName.setVisibility(View.GONE);
        dataModel.combinationDescription.setVisibility(View.VISIBLE);



    }



    class StoreViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView combinationName;
        iBUILDTextView combinationDescription;
        RelativeLayout wholeLayout;

        StoreViewHolder(final View itemView) {
            super(itemView);
            combinationName = itemView.findViewById(R.id.item_name);
            combinationDescription = itemView.findViewById(R.id.item_name_description);
            wholeLayout = itemView.findViewById(R.id.profile_layout);

            // The Click body is empty, so a tap on the row runs no code here.
            IbuildClickListener mOnClickListener = new IbuildClickListener(this) {

                @Override
                public void Click(View v) {


                }

            };

            itemView.setOnClickListener(mOnClickListener);

            // Both text views use the regular app font, unlike the bold title in the category
            // header row.
            combinationName.setTypeface(AppConfig.getAppFont(mContext));
            combinationDescription.setTypeface(AppConfig.getAppFont(mContext));



        }
    }


    /**
     * A static holder for a progress-bar row, so it needs no adapter instance to build.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;


        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }



}
