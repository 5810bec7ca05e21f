/*
 * Shows a scrolling list of quotation requests (tenders), where a null entry in the backing list
 * is drawn as a loading row. Callers add models with addQuotation and addLoadingView, and
 * getItemViewType and onBindViewHolder turn each entry into a row. In bids mode, tapping a row
 * expands its Holder and attaches a BidsListingAdapter built by bindBids. Otherwise, row and
 * button taps go to the TenderListener. getAction chooses the button label and Action from the
 * load type, the user type and the logged-in business's expression-of-interest status.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity
import global.ibuild.modules.projects_module.activities.ViewQuoteActivity
import global.ibuild.modules.projects_module.fragments.TenderListingFragment
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.row_tender.view.*

import org.json.JSONObject

/**
 * withBids switches every row between showing a bid count with an expandable bids list and showing
 * the expected start date with an action button.
 */
class TenderListingAdapter(var context: Context, var projectListener: TenderListener, val loadType: TenderListingFragment.LoadType?, var withBids: Boolean = false) : RecyclerView.Adapter<TenderListingAdapter.Holder>() {

    /**
     * Nullable entries let a trailing null act as the loading row. Every mutator below calls
     * notifyDataSetChanged, so the whole list is rebound on each change.
     */
    private val projectQuotationRequests: MutableList<ProjectQuotationRequestModel?> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session = SessionManager.session()
    /**
     * Read once when the adapter is built and used only for view-type selection; getAction reads
     * the session again on every bind.
     */
    private val userType = session.userTypeCurrentlyLoggedIn
    /**
     * Holders are marked non-recyclable only when loading ByProject, through setIsRecyclable in
     * the Holder init block.
     */
    private val recycleable = loadType != TenderListingFragment.LoadType.ByProject

    fun addQuotation(quotation: ProjectQuotationRequestModel) {
        projectQuotationRequests.add(quotation)
        notifyDataSetChanged()
    }

    fun clear() {
        projectQuotationRequests.clear()
        notifyDataSetChanged()
    }

    fun isEmpty() = projectQuotationRequests.isEmpty()

    /**
     * Three row kinds are used: 4545 for the loading entry, 32 for a customer viewing
     * ExpressedInterest, and 0 for everything else. For example, a customer on ExpressedInterest
     * with a non-null model gets 32.
     */
    override fun getItemViewType(position: Int): Int {
        val model = projectQuotationRequests[position]
        // a null entry stands for the loading row
        return when {
            model == null -> 4545
            userType == AppConfig.customer && loadType == TenderListingFragment.LoadType.ExpressedInterest -> 32
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Both type 0 and type 32 inflate row_tender; they differ only in how onBindViewHolder
        // fills it.
        return if (viewType == 4545) {
            Holder(inflater.inflate(R.layout.row_loader, parent, false))
        } else {
            Holder(inflater.inflate(R.layout.row_tender, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return projectQuotationRequests.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = projectQuotationRequests[position]
        // A reused holder may still be expanded from the row it showed before, so it is collapsed
        // before the new model is bound.
        if (holder.expanded()) {
            holder.collapse()
        }
        if (model != null) {
            if (holder.itemViewType == 0) {
                if (withBids) {
                    holder.itemView.bidsCount.visibility = View.VISIBLE
                    holder.itemView.count.visibility = View.VISIBLE
                    holder.itemView.chevron.visibility = View.VISIBLE
                    // A missing bid count is shown as 0 rather than left blank.
                    holder.itemView.bidsCount.text = (model.getBids_received() ?: 0).toString()
                } else {
                    holder.itemView.count.visibility = View.VISIBLE
                    holder.itemView.chevron.visibility = View.GONE
                    // Without bids, the count field holds the expected start date in compact form
                    // instead of a number.
                    holder.itemView.count.text = Utils.prettyPrintDateTime(model.getExpectedStartDate(), Utils.PrettyDateType.COMPACT)
                }
                // The title falls back to the project name when the request title is null or
                // empty.
                holder.itemView.title.text = model.getQuoteRequestTitle().takeUnless { it.isNullOrEmpty() } ?: model.getProjectName()
                // The value is wrapped in a grey font tag, inserted into the string resource and
                // parsed with Html.fromHtml, so only the argument is grey and not the label around
                // it.
                val description = "<font color='#808080'>${model.getProjectDescription().orEmpty()}</font>"
                holder.itemView.description.text = Html.fromHtml(context.getString(R.string.description_with_arg, description))
                val name = "<font color='#808080'>${model.getCustomerName()}</font>"
                holder.itemView.customer.text = Html.fromHtml(context.getString(R.string.customer_with_arg, name))
                holder.itemView.location.text = model.getProjectLocation()

                // Drops any bids adapter left from a previous binding, so a new one is built from
                // this model on the next expand.
                if (withBids) holder.itemView.recycler.adapter = null
                holder.itemView.setOnClickListener(object : IbuildClickListener(this@TenderListingAdapter) {
                    override fun Click(view: View) {
                        if (withBids) {
                            // toggle returns true only when it has just expanded. A fresh
                            // BidsListingAdapter is then attached, seeded with the model's bids or
                            // an empty list. When the model has no bids yet, loadBids is asked to
                            // fetch them.
                            if (holder.toggle()) {
                                holder.itemView.recycler.recycledViewPool.clear()
                                holder.itemView.recycler.adapter = bindBids(context, model)
                                if (model.getBids() == null) {
                                    holder.itemView.recycler.recycledViewPool.clear()
                                    (holder.itemView.recycler.adapter as BidsListingAdapter).loadBids(model)
                                }
                            }
                        } else projectListener.onMainClick(model)
                    }
                })
                // getAction also sets the button's text, visibility and enabled state as a side
                // effect. Its result is captured here, so the click listener reports the action
                // chosen at bind time.
                val action = getAction(model, holder.itemView.btn_action)
                holder.itemView.btn_action.setOnClickListener(object : IbuildClickListener(this@TenderListingAdapter) {
                    override fun Click(view: View) {
                        projectListener.onActionButton(model, action)
                    }
                })
                // In bids mode the button is hidden whatever getAction decided.
                if (withBids) holder.itemView.btn_action.visibility = View.GONE
            } else {
                // Type 32 rows describe the first business expressing interest: its name, and the
                // time at which that business's interest was recorded.
                val business = model.getBusinesses_expressing_interest()[0]
                holder.itemView.title.text = model.getProjectName()
                holder.itemView.description.text = context.getString(R.string.project_name_with_arg, model.getProjectName())
                val name = "<font color='#808080'>${business.getName()}</font>"
                holder.itemView.customer.text = Html.fromHtml(context.getString(R.string.contractor_with_arg, name))
                holder.itemView.count.text = Utils.prettyPrintDateTime(model.getExpression_of_interest_time(business.getId()), Utils.PrettyDateType.COMPACT)
                holder.itemView.location.text = model.getProjectLocation()
                holder.itemView.setOnClickListener(object : IbuildClickListener(this@TenderListingAdapter) {
                    override fun Click(view: View) {
                        projectListener.onMainClick(model)
                    }
                })
                holder.itemView.btn_action.visibility = View.GONE
            }
            // The icon comes from the first section's featured image when a link exists. The elvis
            // branch runs only when the section list, first section or link is null, and then the
            // default drawable is shown.
            model.getSections()
                    ?.firstOrNull()
                    ?.getFeatured_image_link()
                    ?.let { link ->
                        Utils.getPicasso(context)
                                .load(link)
                                .into(holder.itemView.icon)
                    }
                    ?: holder.itemView.icon.setImageResource(R.drawable.ibuild_default)
        }
    }

    /**
     * Builds the nested adapter for one request's bids. Taps go to DevelopmentWorksActivity for
     * developer, developer_administrator and developer_staff users. Those users receive the
     * project, quote and request ids, the name and the parent request's location. All other users
     * go to ViewQuoteActivity with only the quote id. The action-button callback does nothing.
     */
    internal fun bindBids(context: Context, projectQuoteReq: ProjectQuotationRequestModel): BidsListingAdapter {
        return BidsListingAdapter(context, object : BidsListingAdapter.BidsListener {
            override fun onMainClick(project: Quotations_Model?) {
                if (listOf(AppConfig.developer_administrator, AppConfig.developer_staff,
                                AppConfig.developer).contains(session.userTypeCurrentlyLoggedIn)) {
                    Utils.Intent(context, DevelopmentWorksActivity::class.java).apply {
                        putExtra(ExtrasTag.projectId.name, project!!.getProjectId().`val`())
                        putExtra(ExtrasTag.quoteId.name, project.getQuotationId().`val`().toString())
                        putExtra(ExtrasTag.requestId.name, project.getRequest_id().`val`())
                        putExtra(ExtrasTag.name.name, project.getProjectName().orEmpty())
                        putExtra(ExtrasTag.location.name, projectQuoteReq.getProjectLocation().orEmpty())
                        Utils.startActivity(context, this)
                    }
                } else {
                    Utils.Intent(context, ViewQuoteActivity::class.java).apply {
                        Utils.putIntentExtra(this, ExtrasTag.quoteId, project!!.getQuotationId().`val`().toString())
                        Utils.startActivity(context, this)
                    }
                }
            }

            override fun onActionButton(project: Quotations_Model?, action: BidsListingAdapter.Action?) {
            }
        }, projectQuoteReq.getBids() ?: mutableListOf(), true)
    }

    /**
     * Replaces the first entry whose id matches the given request with that request. No entry
     * changes when nothing matches, and exceptions are reported and swallowed.
     */
    private fun onBidsLoaded(request: ProjectQuotationRequestModel) {
        try {
            var matchIndex = -1
            for (pos in projectQuotationRequests.indices) {
                if (projectQuotationRequests[pos]?.getId()?.`is`(request.getId()) == true) {
                    matchIndex = pos
                    break
                }
            }
            if (matchIndex > -1) {
                projectQuotationRequests[matchIndex] = request
            }
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, request)
        }
    }

    /**
     * The button starts visible and enabled, and each branch then narrows that. The result is null
     * whenever the button ends up hidden or disabled. Status data is looked up under the logged-in
     * business id, so it is null when that business has no entry.
     */
    private fun getAction(projectQuoteReq: ProjectQuotationRequestModel?, view: TextView): Action? {
        val userType = session.userTypeCurrentlyLoggedIn
        var action: Action? = null
        val data = projectQuoteReq?.getExpression_of_interest_data()?.get(session.businessLoggedInId)
        view.visibility = View.VISIBLE
        view.isEnabled = true
        when (loadType) {
            TenderListingFragment.LoadType.OpenTenders -> {
                // In monopoly-funder countries the expression-of-interest step is skipped, and the
                // button offers a quote directly.
                if (session.userCountry.isMonopolyFunder) {
                    view.text = context.getString(R.string.submit_quote)
                    action = Action.QuoteForBid
                } else {
                    view.text = context.getString(R.string.express_interest_)
                    action = Action.ExpressInterest
                }
            }
            TenderListingFragment.LoadType.ExpressedInterest -> {
                if (userType == AppConfig.contractor) {
                    if (session.userCountry.isMonopolyFunder) {
                        view.text = context.getString(R.string.submit_quote)
                        action = Action.QuoteForBid
                    } else {
                        // A pending (UNKNOWN), rejected or already-quoted interest shows a
                        // disabled label with no action. Only APPROVED or PRIVATE_INVITE allow a
                        // quote, and any other status leaves the default visible, enabled button
                        // with no action.
                        when (data?.getStatus()) {
                            ExpressionOfInterestStatus.QUOTED -> {
                                view.text = context.getString(R.string.quote_sent_)
                                view.isEnabled = false
                            }
                            ExpressionOfInterestStatus.APPROVED,
                            ExpressionOfInterestStatus.PRIVATE_INVITE -> {
                                view.text = context.getString(R.string.submit_quote)
                                action = Action.QuoteForBid
                            }
                            ExpressionOfInterestStatus.REJECTED -> {
                                view.text = context.getString(R.string.rejected)
                                view.isEnabled = false
                            }
                            ExpressionOfInterestStatus.UNKNOWN -> {
                                view.text = context.getString(R.string.pending_approval)
                                view.isEnabled = false
                            }
                            else -> {
                            }
                        }
                    }
                } else {
                    // Non-contractors viewing expressed interest get no button.
                    view.visibility = View.GONE
                    view.isEnabled = false
                }
            }
            TenderListingFragment.LoadType.PrivateInvites -> {
                // Private invites allow quoting only when approved or invited, show a disabled
                // "sent" label after quoting, and hide the button otherwise.
                if (data?.getStatus() == ExpressionOfInterestStatus.APPROVED ||
                        data?.getStatus() == ExpressionOfInterestStatus.PRIVATE_INVITE) {
                    view.text = context.getString(R.string.submit_quote)
                    action = Action.QuoteForBid
                } else if (data?.getStatus() == ExpressionOfInterestStatus.QUOTED) {
                    view.text = context.getString(R.string.quote_sent_)
                    view.isEnabled = false
                } else {
                    view.visibility = View.GONE
                    view.isEnabled = false
                }
            }
            else -> {
                view.visibility = View.GONE
                view.isEnabled = false
            }
        }
        return action
    }

    /**
     * Hides the view, then fetches the request's quotations and keeps those whose business_id
     * equals the logged-in business id. If any remain, the view is relabelled as sent and
     * disabled. The view is shown again only when a good response carries a data array, so on an
     * error or missing data it stays hidden, because the error listener is empty.
     */
    private fun checkHasSubmittedQuote(requestId: String, view: TextView) {
        view.visibility = View.GONE
        val url = "${AppConfig.QUOTATION_REQUESTS()}/$requestId/quotations"
        object : IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null, Response.Listener<JSONObject> { response ->
            try {
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                    val data = response.optJSONArray("data")
                    data?.apply {
                        val list = mutableListOf<JSONObject>()
                        for (i in 0 until length()) list.add(getJSONObject(i))
                        val myQuoteRequests = list
                                .filter {
                                    it.getLong("business_id") == session.businessLoggedInId.`val`()
                                }
                        if (!myQuoteRequests.isNullOrEmpty()) {
                            view.text = context.getString(R.string.quote_sent_)
                            view.isEnabled = false
                        }
                        view.visibility = View.VISIBLE
                        Utils.LogE("SUBMITTED QUOTES", "Quotes: ${myQuoteRequests.size} for Biz: ${session.businessLoggedInId.`val`()} & Request: $requestId")
                    }
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, url, response)
            }
        }, Response.ErrorListener { }) {
            // Supplies the user session headers that AppConfig builds for this request.
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@TenderListingAdapter)
            }
        }.apply {
            retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            AppController.getInstance().addToRequestQueue(this)
        }
    }

    /**
     * Appends a null entry, which getItemViewType maps to the row_loader layout.
     */
    fun addLoadingView() {
        projectQuotationRequests.add(null)
        notifyDataSetChanged()
    }

    /**
     * True when the last entry is the null loading entry; it expects the list to be non-empty.
     */
    fun isShowingLoading(): Boolean = projectQuotationRequests[projectQuotationRequests.size - 1] == null

    /**
     * Removes the last entry unconditionally, so it should follow addLoadingView before any new
     * quotations are appended.
     */
    fun removeLoadingView() {
        projectQuotationRequests.removeAt(projectQuotationRequests.size - 1)
        notifyDataSetChanged()
    }

    enum class Action {
        ExpressInterest, QuoteForBid, None
    }

    /**
     * Bound to row_tender or row_loader layouts; the expand and collapse helpers drive the nested
     * bids list inside row_tender.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The null check guards setHasFixedSize, since not every inflated layout needs to
            // contain the nested recycler.
            if (itemView.recycler != null) {
                itemView.recycler.setHasFixedSize(false)
            }
            setIsRecyclable(recycleable)
        }

        /**
         * Uses the nested recycler's visibility as the expanded state. When it is hidden the
         * holder expands and returns true; otherwise it collapses and returns false.
         */
        fun toggle(): Boolean {
            return if (itemView.recycler.visibility == View.GONE) {
                expand()
                true
            } else {
                collapse()
                false
            }
        }

        /**
         * The safe call returns false instead of failing when the layout has no nested recycler.
         */
        fun expanded(): Boolean = itemView.recycler?.visibility == View.VISIBLE

        /**
         * Collapsing lowers the card elevation to 3 and rotates the chevron back to 1 degree over
         * 300 ms.
         */
        fun collapse() {
            itemView.recycler.visibility = View.GONE
            itemView.card.cardElevation = 3f
            itemView.chevron.animate()
                    .rotation(1f)
                    .setDuration(300L)
                    .setInterpolator(OvershootInterpolator())
        }

        /**
         * Expanding shows the list, runs the item's layout animation and clears the recycled view
         * pool before rebinding the current bids adapter. It then raises the elevation to 5 and
         * turns the chevron to 90 degrees.
         */
        fun expand() {
            itemView.recycler.visibility = View.VISIBLE
            (itemView as ViewGroup).startLayoutAnimation()

            itemView.recycler.apply {
                recycledViewPool.clear()
                adapter?.notifyDataSetChanged()
            }
            itemView.card.cardElevation = 5f
            itemView.chevron.animate()
                    .rotation(90f)
                    .setDuration(300L)
                    .setInterpolator(OvershootInterpolator())
        }
    }

    /**
     * Receives row taps outside bids mode and action-button taps. The Action passed on may be null
     * when getAction chose none.
     */
    interface TenderListener {
        fun onMainClick(project: ProjectQuotationRequestModel)
        fun onActionButton(project: ProjectQuotationRequestModel, action: Action?)
    }
}
