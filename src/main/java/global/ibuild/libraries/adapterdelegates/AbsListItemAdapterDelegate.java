/*
 * Adapts the list-based AdapterDelegate contract to per-item callbacks. The final methods fetch
 * the element at the position and hand it, cast to I, together with the holder cast to VH, to the
 * subclass's abstract overloads.
 */
package global.ibuild.libraries.adapterdelegates;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * For AdapterDelegate whose items are inside a {@link List}.
 */
public abstract class AbsListItemAdapterDelegate<I, T, VH extends RecyclerView.ViewHolder> implements AdapterDelegate<List<T>> {
    @Override
    public final boolean isForViewType( List<T> items, int position) {
        // items.get throws IndexOutOfBoundsException for a position outside the list.
        return isForViewType(items.get(position), items, position);
    }

    @Override
    public final void onBindViewHolder( List<T> items, int position,  RecyclerView.ViewHolder holder) {
        // Both casts are unchecked, so a wrong element or holder type fails later inside the
        // subclass.
        onBindViewHolder((I) items.get(position), (VH) holder);
    }

    /**
     * @see #onCreateViewHolder(ViewGroup)
     */
    @Override
    public abstract VH onCreateViewHolder( ViewGroup parent);

    /**
     * @see AdapterDelegate#isForViewType(Object, int)
     */
    protected abstract boolean isForViewType( T item,  List<T> items, int position);

    /**
     * @see AdapterDelegate#onBindViewHolder(Object, int, RecyclerView.ViewHolder)
     */
    protected abstract void onBindViewHolder( I item,  VH holder);
}
