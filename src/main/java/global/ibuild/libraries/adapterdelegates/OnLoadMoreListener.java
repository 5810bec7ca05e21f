/*
 * Callback with a single onLoadMore method for requesting more items.
 */
package global.ibuild.libraries.adapterdelegates;

public interface OnLoadMoreListener {
	void onLoadMore();
	}
