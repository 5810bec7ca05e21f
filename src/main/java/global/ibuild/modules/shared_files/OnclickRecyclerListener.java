/*
 * Callback pair for click and long click, each given an item position.
 */
package global.ibuild.modules.shared_files;

public interface OnclickRecyclerListener {
    void onClickListener(int position);
    void onLongClickListener(int position);
}
