/*
 * A list adapter shows quotation requests by title and can narrow them with a case-insensitive
 * substring search on the title. It keeps two lists: the full source list and the displayed list.
 * Both start as the same reference. The filter builds a new displayed list and triggers a full
 * refresh. Tapping a row stores that request's id in the shared session and does nothing else.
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
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class WorksFloatingAdapter extends RecyclerView.Adapter<WorksFloatingAdapter.MyViewHolder> implements Filterable {

    /**
     * Full, unfiltered source that every search starts from; the filter reads it but never changes
     * it.
     */
    private List<ProjectQuotationRequestModel> contactList;
    /**
     * List that is actually displayed. Item count and binding both index into it, so row positions
     * refer to filtered results rather than to contactList.
     */
    private List<ProjectQuotationRequestModel> contactListFiltered;

    private SessionManager session = SessionManager.session();

    public WorksFloatingAdapter(Context context, List<ProjectQuotationRequestModel> contactList, final CategoriesAdapterListener listener) {
        this.contactList = contactList;
        // Both fields point at the same list at first, so the full list shows until a filter
        // result is published.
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
        // The position counts within the filtered list; after a search, position 0 is the first
        // match, not the first request overall.
        final ProjectQuotationRequestModel currentlySelectedItem = contactListFiltered.get(position);
        holder.name.setText(currentlySelectedItem.getQuoteRequestTitle());
        Utils.LogI("ADAPTING====>>>>>> ",currentlySelectedItem.getQuoteRequestTitle());

        holder.wholesuggestionlayout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                // Only the request id is recorded in the session; this listener opens no screen.
                session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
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
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ProjectQuotationRequestModel> result;
                // An empty query returns the source list itself, not a copy, which restores the
                // full view.
                if (charString.isEmpty()) {
                    result = contactList;
                } else {
                    List<ProjectQuotationRequestModel> filteredList = new ArrayList<>();
                    // Both sides are lowercased before comparing, so the query "ROOF" keeps a row
                    // titled "Flat roof repair".
                    for (ProjectQuotationRequestModel row : contactList) {

                        // title match condition
                        if (row.getQuoteRequestTitle().toLowerCase().contains(charString.toLowerCase())) {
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
                // The Filter framework calls this on the UI thread after performFiltering
                // finishes, so the displayed list is swapped here and every row is redrawn.
                contactListFiltered = (ArrayList<ProjectQuotationRequestModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface CategoriesAdapterListener {

    }

    /**
     * Resolves the title text and the clickable row layout once per inflated row, so binding only
     * updates text and listeners.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView name;
        LinearLayout wholesuggestionlayout;


        MyViewHolder(View view) {
            super(view);
            name = (iBUILDTextView) view.findViewById(R.id.name);
            wholesuggestionlayout = (LinearLayout) view.findViewById(R.id.wholesuggestionlayout);
        }
    }
}
