/*
 * Wraps QuoteActivity.hideProgress as a no-argument function value for callback parameters.
 */
package global.ibuild.modules.fundimjanja.Activities

internal class HideProgressCallback(private val activity: QuoteActivity): () -> Unit {
    override fun invoke() { activity.hideProgress() }

}
