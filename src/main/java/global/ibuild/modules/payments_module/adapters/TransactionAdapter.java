/*
 * Shows a list of statement items as simple rows of transaction type, description and amount. The
 * list and context come in through the constructor. onCreateViewHolder inflates the transaction
 * layout, and onBindViewHolder fills the row for a position from that list.
 */
package global.ibuild.modules.payments_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.payments_module.models.Statement_List_Model;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.CustomViewHolder> {
    /**
     * The caller's list is held by reference, so the item count follows its size; RecyclerView
     * redraws only after a notify call.
     */
    private List<Statement_List_Model> transactions;
    private Context context;

    public TransactionAdapter(List<Statement_List_Model> transactions, Context context) {
        this.transactions = transactions;
        this.context = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the row's own layout_ attributes are not applied, and RecyclerView
        // supplies default layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // Each bind reads the item at position again and sets the localised type, the description
        // and the amount's pretty string.
        holder.transactionType.setText(transactions.get(position).getTransactionType().localize(context));
        holder.transactionDesc.setText(transactions.get(position).getDescription());
        holder.transactionBal.setText(transactions.get(position).getAmount().prettyString());
    }

    @Override
    public int getItemCount() {
        // The count comes from the live list, so it must match what the last notify call told
        // RecyclerView.
        return this.transactions.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView transactionBal, transactionDesc, transactionType;

        CustomViewHolder(View view) {
            super(view);
            this.transactionBal = (TextView) view.findViewById(R.id.transactionBal);
            this.transactionDesc = (TextView) view.findViewById(R.id.transactionDesc);
            this.transactionType = (TextView) view.findViewById(R.id.transactionType);
        }
    }
}
