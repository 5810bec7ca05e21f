/*
 * Base adapter that forwards view-type lookup, holder creation and binding to its manager. It
 * passes the whole items object rather than a single row. Subclasses supply the items and
 * getItemCount, and only classes in this package can extend it.
 */
package global.ibuild.libraries.adapterdelegates;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter that hands each row to the delegates of its {@link AdapterDelegatesManager}.
 */
abstract class AbsDelegationAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final AdapterDelegatesManager<T> delegatesManager;
    /**
     * Starts as null and is handed to the delegates unchanged, so it must be set before the
     * RecyclerView asks for any view type.
     */
    protected T items;

    public AbsDelegationAdapter() {
        this(new AdapterDelegatesManager<T>());
    }

    public AbsDelegationAdapter(AdapterDelegatesManager<T> delegatesManager) {
        this.delegatesManager = delegatesManager;
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The manager works out the row's view type again here instead of reading it from the
        // holder.
        delegatesManager.onBindViewHolder(items, position, holder);
    }
}
