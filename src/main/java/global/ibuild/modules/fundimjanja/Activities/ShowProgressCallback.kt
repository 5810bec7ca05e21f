/*
 * Forwards a message string to QuoteActivity.showProgress as a (String) -> Unit callback.
 */
package global.ibuild.modules.fundimjanja.Activities

internal class ShowProgressCallback(private val activity: QuoteActivity): (String) -> Unit {
    override fun invoke(message: String) {
        activity.showProgress(message)
    }

}
