package global.ibuild.modules.main_files.custom_views

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener

/**
 * Asks for the next page once a downward scroll brings the last visible row within
 * [visibleThreshold] rows of the end. It asks once, then waits until [setLoaded] says the page
 * has arrived.
 */
class RecyclerViewLoadMoreScroll(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var visibleThreshold = 5
    private var loading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    fun setOnLoadMoreListener(listener: OnLoadMoreListener?) {
        onLoadMoreListener = listener
    }

    fun setLoaded() {
        loading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Upward scrolls and the layout pass (dy == 0) never ask for more.
        if (dy <= 0) return

        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
            loading = true
            onLoadMoreListener?.onLoadMore()
        }
    }
}
