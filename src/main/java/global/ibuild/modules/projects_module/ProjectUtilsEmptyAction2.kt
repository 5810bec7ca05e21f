/*
 * Another singleton no-argument action; invoking it has no effect beyond returning Unit.
 */
package global.ibuild.modules.projects_module

internal object ProjectUtilsEmptyAction2 : () -> Unit {
    override fun invoke() = Unit
}
