/*
 * Implemented by the activity hosting login fragments; BusinessDetailsFragment calls
 * proceedToNextPage after the server accepts the business update.
 */
package global.ibuild.modules.fundimjanja.Fragments.LoginProcess

import android.os.Bundle
import androidx.fragment.app.Fragment

interface LoginProcessFlow {
    fun proceedToNextPage(withArgs: Bundle? = null)
    fun wasFundiSupplier(): Boolean
    fun goBack()
    fun updateProcess(list: List<Fragment>)
    fun workerNotAvailable()
    fun updateLocation(params: Map<String, String>)
}
