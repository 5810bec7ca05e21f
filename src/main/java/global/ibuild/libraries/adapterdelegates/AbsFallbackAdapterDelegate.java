package global.ibuild.libraries.adapterdelegates;

/**
 * For FallbackAdapterDelegate.
 *
 * Implements {@link AdapterDelegate#isForViewType(Object, int)} so it will always return {@code true}.
 */
public abstract class AbsFallbackAdapterDelegate<T> implements AdapterDelegate<T> {
    /**
     * This claims every position, so it acts as the catch-all delegate.
     */
    @Override
    public boolean isForViewType( T items, int position) {
        return true;
    }
}
