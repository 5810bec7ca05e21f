/*
 * Two display modes for a listing: list or map.
 */
package global.ibuild.modules.shared_files

enum class ListingViewType {
    LIST,
    MAP
}
