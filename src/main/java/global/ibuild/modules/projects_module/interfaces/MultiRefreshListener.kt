/*
 * Callback contract with one method, onRefresh, which takes no arguments and returns nothing.
 */
package global.ibuild.modules.projects_module.interfaces

interface MultiRefreshListener {
    fun onRefresh()
}
