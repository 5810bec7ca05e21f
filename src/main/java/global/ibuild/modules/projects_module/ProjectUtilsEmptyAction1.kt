/*
 * A singleton no-argument action whose invoke does nothing and returns Unit.
 */
package global.ibuild.modules.projects_module

internal object ProjectUtilsEmptyAction1 : () -> Unit {
    override fun invoke() = Unit
}
