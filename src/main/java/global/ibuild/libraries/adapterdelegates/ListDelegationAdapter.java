package global.ibuild.libraries.adapterdelegates;

import java.util.List;

/**
 * A delegation adapter whose items are a {@link List}, using an {@link AdapterDelegatesManager}.
 */
class ListDelegationAdapter<T extends List<?>> extends AbsDelegationAdapter<T> {

    public ListDelegationAdapter() {
    }

    public ListDelegationAdapter(AdapterDelegatesManager<T> delegatesManager) {
        super(delegatesManager);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any items are set.
        return items == null ? 0 : items.size();
    }
}
