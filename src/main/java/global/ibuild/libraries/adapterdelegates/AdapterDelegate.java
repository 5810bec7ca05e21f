package global.ibuild.libraries.adapterdelegates;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Delegate to create view holders and bind views for view types.
 */
public interface AdapterDelegate<T> {

    /**
     * @return true if this {@link AdapterDelegate} is for the given position.
     */
    boolean isForViewType( T items, int position);

    /**
     * Creates and returns a new {@link RecyclerView.ViewHolder} using {@code parent} and this {@link AdapterDelegate}'s view type.
     */
    RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent);

    /**
     * Binds the item stored at {@code items.get(position)} to the {@code holder}'s view.
     */
    void onBindViewHolder(T items, int position,  RecyclerView.ViewHolder holder);
}
