/*
 * Lists GlobalProduct_Model entries by name in a RecyclerView and narrows them with a
 * case-insensitive name search from getFilter. Rows are read from contactListFiltered, which
 * starts as the same list as contactList and is swapped for each filter result before
 * notifyDataSetChanged. Tapping a row passes the product's id, name and unit of measurement to
 * AppConfig.updateSectionBOQJsonArrayWithData. The same call also gets the BOQ section ids, the
 * section name and the currency held in the SessionManager.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class GlobalProductsAdapter extends RecyclerView.Adapter<GlobalProductsAdapter.MyViewHolder> implements Filterable {
    private Context context;
    private List<GlobalProduct_Model> contactList;
    private List<GlobalProduct_Model> contactListFiltered;
    private SessionManager session;

    public GlobalProductsAdapter(Context context, List<GlobalProduct_Model> contactList, CategoriesAdapterListener listener) {
        this.context = context;
        this.session = SessionManager.session();
        this.contactList = contactList;
        // Both fields point at the same list object until the first filter result is published.
        this.contactListFiltered = contactList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_row_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Positions index the filtered list, so the same position can mean a different product
        // after each filter.
        final GlobalProduct_Model currentlySelectedItem = contactListFiltered.get(position);

        holder.name.setText(currentlySelectedItem.getName());
        Utils.LogI("ADAPTING====>>>>>> ", currentlySelectedItem.getName());


        holder.wholesuggestionlayout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem, position}) {
            @Override
            public void Click(View v) {

                // Section ids and name are read from the session when the row is tapped, so they
                // reflect whichever BOQ section is being viewed at that moment, not when the row
                // was bound.
                AppConfig.updateSectionBOQJsonArrayWithData(session, context, session.getBOQSectionOrServiceBeingViewed_ID(), session.getBOQProjectSectionOrServiceBeingViewed_ID(), session.getBOQSectionOrServiceBeingViewed_NAME(), currentlySelectedItem.getId(), currentlySelectedItem.getName(), currentlySelectedItem.getUnitOfMeasurement(), 0.0, Utils.BD_ZERO, 0.0, session.getCurrentUserCurrency());
            }
        });
    }


    @Override
    public int getItemCount() {
        return contactListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Filter runs this off the UI thread and then passes the result to publishResults on
            // the UI thread, so only publishResults changes the adapter's list.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<GlobalProduct_Model> result;
                // An empty query restores the full list; otherwise both sides are lower-cased, so
                // the query "ce" keeps a product named "Cement".
                if (charString.isEmpty()) {
                    result = contactList;
                } else {
                    List<GlobalProduct_Model> filteredList = new ArrayList<>();
                    for (GlobalProduct_Model row : contactList) {

                        // case-insensitive name match
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the whole list at once, and notifyDataSetChanged redraws every row
                // because no per-item changes are tracked.
                contactListFiltered = (ArrayList<GlobalProduct_Model>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface CategoriesAdapterListener {

    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView name;
        LinearLayout wholesuggestionlayout;

        MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            wholesuggestionlayout = view.findViewById(R.id.wholesuggestionlayout);
        }
    }
}
