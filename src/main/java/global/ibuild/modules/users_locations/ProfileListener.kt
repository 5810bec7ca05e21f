/*
 * Single no-argument callback, onFieldUpdate, for implementers to react to.
 */
package global.ibuild.modules.users_locations

interface ProfileListener {
    fun onFieldUpdate()
}
