/*
 * Volley error listener that ignores the error itself and only runs the dismiss callback.
 */
package global.ibuild.modules.projects_module

import com.android.volley.Response
import com.android.volley.VolleyError

internal class UpdateExpressionErrorListener(
        private val onDismiss: () -> Unit
) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        onDismiss()
    }
}
