/*
 * Lists project estimates of several kinds in one RecyclerView, each row showing title, location,
 * status, rating and an optional avatar; callers fill estimates and a tap passes the bound
 * estimate to onClick. The status text depends on the runtime subtype. A
 * ProjectQuotationRequestModel shows "invite sent" or "expressed interest", a Quotations_Model
 * computes its own status from the context, and any other estimate gets an empty status.
 */
package global.ibuild.modules.projects_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.projects_module.models.ProjectEstimate
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Quotations_Model
import kotlinx.android.synthetic.main.row_project_estimage.view.*

class ProjectEstimateAdapter(
    val context: Context,
    val onClick: (ProjectEstimate) -> Unit
) : RecyclerView.Adapter<ProjectEstimateAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    val estimates = mutableListOf<ProjectEstimate>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_project_estimage, parent, false))
    }

    override fun getItemCount() = estimates.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        estimates[position].let {
            h.itemView.title.text = it.estimateTitle
            h.itemView.location.text = it.estimateLocation
            h.itemView.status.text = when(it) {
                is ProjectQuotationRequestModel -> {
                    // A request that carries a businessId counts as an invite sent; without one,
                    // it reads as interest expressed.
                    if (it.businessId != null) {
                        context.getString(R.string.invite_sent)
                    } else {
                        context.getString(R.string.expressed_interest)
                    }
                }
                is Quotations_Model -> {
                    it.getEstimateStatus(context)
                }
                else -> {
                    ""
                }
            }
            // A missing rating shows as zero stars.
            h.itemView.rating.rating = it.estimateRating?.toFloat() ?: 0.0f

            // The image is loaded only when an avatar URL exists; the title and
            // R.drawable.default_avatar are passed along with the URL.
            it.estimateAvatar?.let {url ->
                K.loadImageFromUrl(
                    url,
                    it.estimateTitle,
                    h.itemView.icon,
                    R.drawable.default_avatar
                )
            }

            h.itemView.setOnClickListener { _ ->  onClick.invoke(it) }
        }
    }

    class Holder(view:View) : RecyclerView.ViewHolder(view)

}
