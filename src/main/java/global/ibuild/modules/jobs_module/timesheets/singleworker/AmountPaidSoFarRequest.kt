/*
 * Sends a Volley JSON request through IbuildJsonObjectRequest, passing the method, url, body and
 * both listeners straight to the base class. Only the request headers are overridden here.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import com.android.volley.Response

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class AmountPaidSoFarRequest(private val adapter: WorkerJobsAdapter, private val amountPaidSoFarUrl: String, private val jsonObject: JSONObject?, private val userId: ID.User?, private val totalAmountForWorker: CurrencyQuantity, private val holder: WorkerJobsAdapter.Holder, private val jobsModel: Jobs_Model?, method: Int, url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(method, url, body, listener, errorListener) {

    /**
     * The headers are built by AppConfig from the adapter's session together with the adapter
     * itself.
     */
    override fun getHeaders(): Map<String, String> =
            AppConfig.getHeadersForJsonUSER(adapter.session, adapter)
}
