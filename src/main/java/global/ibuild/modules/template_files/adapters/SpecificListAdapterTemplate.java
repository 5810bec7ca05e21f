/*
 * Adapter delegate that takes the list positions holding a Data_Model_Template and binds each one
 * to a list_row_item_template row. That row shows the item's getItem value as whole-number text,
 * or hides the view when the value is null. isForViewType decides ownership, onCreateViewHolder
 * builds the holder, and onBindViewHolder fills it. The constructor only calls
 * SessionManager.session() and ignores its arguments.
 */
package global.ibuild.modules.template_files.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.template_files.modules.Data_Model_Template;

import java.util.List;

public class SpecificListAdapterTemplate implements AdapterDelegate<List<DisplayableItem>> {
    SpecificListAdapterTemplate(AppAdapterTemplate MainAppAdapterTemplate, Context mycontext) {
        SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Returning true only for Data_Model_Template is what makes the casts in onBindViewHolder
        // hold.
        return items.get(position) instanceof Data_Model_Template;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        bindData((itemsViewHolder) holder, (Data_Model_Template) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Passing the parent with attachToRoot false applies the row's layout params but leaves
        // attaching to the RecyclerView.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_item_template, parent, false);
        return new itemsViewHolder(view);
    }

    private void bindData(final RecyclerView.ViewHolder genericHolder, final Data_Model_Template currentlySelectedItem, int position) {
        final itemsViewHolder holder = (itemsViewHolder) genericHolder;

        // The null check comes before intValue, which would throw on a null boxed value; intValue
        // also drops any fraction, so 3.7 would show as "3".
        if (currentlySelectedItem.getItem() != null) {
            holder.therapistStatus.setText(String.valueOf(currentlySelectedItem.getItem().intValue()));
            holder.therapistStatus.setVisibility(View.VISIBLE);

        } else {
            // GONE frees the space and also hides text left visible by a previously bound item
            // when the holder is reused.
            holder.therapistStatus.setVisibility(View.GONE);
        }
    }

    public void resetItems(List<Data_Model_Template> newDataSet) {
    }


    class itemsViewHolder extends RecyclerView.ViewHolder {

        iBUILDTextView therapistStatus;

        itemsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /*=========================================================================
    * SHOW PROGRESS BAR WHEN MORE ITEMS ARE LOADING VIEWHOLDER
    =========================================================================*/
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }
}
