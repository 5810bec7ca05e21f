/*
 * Declares one callback, forceNavigateTo, which implementers receive with an integer direction.
 */
package global.ibuild.modules.main_files.v2

interface DashListener {
    fun forceNavigateTo(direction:Int)
}
