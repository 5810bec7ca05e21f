/*
 * Singleton no-argument callback that does nothing when invoked.
 */
package global.ibuild.modules.fundimjanja.Activities

internal object OnCreateCallback : () -> Unit {   override fun invoke() { } }
