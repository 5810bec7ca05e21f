/*
 * Shows quotation bids in a RecyclerView and fetches them for a quotation request from the server.
 * A null entry in the shared projects list stands for a loading row. loadBids appends that null
 * before a Volley GET and removes it in both the success and error callbacks. On success it parses
 * the "data" array into Quotations_Model items, appends them and refreshes the list. Binding uses
 * a compact or full layout depending on small, and the full layout changes its title and visible
 * fields by whether the logged-in role is contractor. Row and button taps go to BidsListener.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.squareup.picasso.Picasso
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Quotations_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppConfig.contractor
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * projects is both what the adapter displays and where loadBids appends results. small picks the
 * compact row layout in onCreateViewHolder and the matching binding branch in onBindViewHolder.
 */
class BidsListingAdapter(
	var context: Context,
	var projectListener: BidsListener,
    var projects: MutableList<Quotations_Model?> = mutableListOf(),
	var small: Boolean = false
) : RecyclerView.Adapter<BidsListingAdapter.Holder>() {

	private val inflater: LayoutInflater = LayoutInflater.from(context)
	val session: SessionManager = SessionManager.session()
	/**
	 * The role is read once, when the adapter is built, so a role change after construction does
	 * not affect binding.
	 */
	private val userType: UserRoleModel? = session.userTypeCurrentlyLoggedIn

	/**
	 * Null entries are the placeholders that addLoadingView adds and removeLoadingView takes away.
	 */
	override fun getItemViewType(position: Int): Int {
		return if (projects[position] == null) {
			VIEW_TYPE_LOADING
		} else {
			VIEW_TYPE_ITEM
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
		return if (viewType == VIEW_TYPE_LOADING) {
			val v = inflater.inflate(R.layout.row_loader, parent, false)
			Holder(v)
		} else {
			val v = if (small) {
				inflater.inflate(R.layout.row_bid_small, parent, false)
			} else {
				inflater.inflate(R.layout.row_bid, parent, false)
			}
			Holder(v)
		}
	}

	override fun getItemCount() = projects.size

	override fun onBindViewHolder(holder: Holder, position: Int) {
		// For a loading row, project is null, so the let block is skipped and row_loader gets no
		// binding or click listener.
		val project = projects[position]
		val billsOfQuotation = project?.billOfQuotations

		project?.let {

			if (small) {
				val price = holder.itemView.findViewById<TextView>(R.id.price)
				price.text = it.quotationValueQuantity?.prettyString()

				val businessName = holder.itemView.findViewById<TextView>(R.id.businessName)
				businessName.text = it.contractorName

				val ratingText = holder.itemView.findViewById<TextView>(R.id.rating_text)
				ratingText.text = it.contractorRating?.toString()

				val rating = holder.itemView.findViewById<ScaleRatingBar>(R.id.rating)
				// A missing rating shows as zero stars, while the rating text is set to null.
				rating.rating = it.contractorRating?.toFloat() ?: 0f

				// The image is the first bill of quotation's imageAsset, falling back to
				// featured_image_url. With no bills, any pending load is cancelled and the image
				// cleared, so a recycled holder does not keep or later receive an earlier row's
				// picture.
				if (!billsOfQuotation.isNullOrEmpty()) {
					Utils.getPicasso(context).load(billsOfQuotation.first().imageAsset ?: it.featured_image_url)
						.into(holder.itemView.findViewById<IbuildCircularImageView>(R.id.contractor_icon))
				} else {
					val contractorIcon = holder.itemView.findViewById<IbuildCircularImageView>(R.id.contractor_icon)
					Picasso.get().cancelRequest(contractorIcon)
					contractorIcon.setImageDrawable(null)
				}

			} else {
				val title = holder.itemView.findViewById<TextView>(R.id.title)
				// Contractors see the request title, or the project name when it is null; other
				// roles see the contractor's name.
				title.text = if (userType == contractor) {
					it.requestTitle ?: it.projectName
				} else {
					it.contractorName
				}

				// The price is wrapped in a font tag, inserted into the string resource and parsed
				// with Html.fromHtml so only the price is coloured.
				val quotePrice = "<font color='#00A4E4'>" + CurrencyQuantity.prettyString(it.quotationValueQuantity) + "</font>"
				val totalQuote = holder.itemView.findViewById<TextView>(R.id.totalQuote)
				totalQuote.text = Html.fromHtml(context.getString(R.string.quote_with_arg, quotePrice))

				// The project count and project name are shown only to non-contractors; for
				// contractors both views are hidden.
				if (userType != contractor) {
					val projectsDone = "<font color='#00A4E4'>" + it.contractorNumberOfProjects + "</font>"
					val projects_done = holder.itemView.findViewById<TextView>(R.id.projectsDone)
					projects_done.text = Html.fromHtml(context.getString(R.string.projects_done_with_arg, projectsDone))

					val projectName = holder.itemView.findViewById<TextView>(R.id.projectName)
					projectName.text = context.getString(R.string.project_name_with_arg, it.projectName)
				} else {
					hideViews(context, *arrayOf(
						holder.itemView.findViewById<TextView>(R.id.projectsDone),
						holder.itemView.findViewById<TextView>(R.id.projectName)
					))
				}

				val date = holder.itemView.findViewById<TextView>(R.id.date)
				date.text = Utils.prettyPrintDateTime(it.createdAt, Utils.PrettyDateType.COMPACT)

				if (!billsOfQuotation.isNullOrEmpty()) {
					Utils.getPicasso(context).load(billsOfQuotation.first().imageAsset ?: it.featured_image_url)
						.into(holder.itemView.findViewById<ImageView>(R.id.icon))
				} else {
					val icon = holder.itemView.findViewById<ImageView>(R.id.icon)
					Picasso.get().cancelRequest(icon)
					icon.setImageDrawable(null)
				}

				// A null action hides the button further down, although its text and listener are
				// still set.
				val action = getAction(it)

				val buttonAction = holder.itemView.findViewById<TextView>(R.id.btn_action)
				buttonAction.text = getActionText(action)
				// The listener captures this bind's model and action, and it is replaced on every
				// bind, so a recycled row reports its current item.
				holder.itemView.findViewById<TextView>(R.id.btn_action).setOnClickListener(object : IbuildClickListener(this@BidsListingAdapter) {
					override fun Click(view: View?) {
						projectListener.onActionButton(it, action)
					}
				})

				holder.itemView.findViewById<TextView>(R.id.btn_action).visibility =
					if (action == null) View.GONE
					else View.VISIBLE
			}

			holder.itemView.setOnClickListener(object : IbuildClickListener(this@BidsListingAdapter) {
				override fun Click(view: View?) {
					projectListener.onMainClick(it)
				}
			})
		}
	}

	fun loadBids(request: ProjectQuotationRequestModel) {
		val projectQuotationRequestsEndPoint = AppConfig.QUOTATION_REQUESTS()
		// For example, a request with id 12 gives the endpoint followed by "/12/quotations".
		val quotations = "$projectQuotationRequestsEndPoint/${request.id}/quotations"

		// The placeholder goes in before the request is queued, so the loader row shows at the
		// bottom while the call runs.
		addLoadingView()

		val postRequest = object :
            IbuildJsonObjectRequest(Request.Method.GET, quotations, false, null, false, null,
                Response.Listener { response ->

                    removeLoadingView()

                    try {
                        // When this check fails, nothing is added and the list is not refreshed.
                        val goodToProceed = AppConfig.isResponseGoodToProceed_Without_Message(
                            response,
                            context
                        )

                        if (goodToProceed) {
	                        // If "data" is missing or not an array, the list stays unchanged and
	                        // notifyDataSetChanged is skipped.
	                        response.optJSONArray("data")?.also { jsonArray ->
		                        (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
				                        .map { Quotations_Model.fromJson(it) }
				                        .forEach {
					                        // map builds the whole parsed list before forEach
					                        // runs, so a parse failure adds no items. Results are
					                        // appended, so calling loadBids again without clearing
					                        // adds the same quotations a second time.
					                        projects.add(it)
				                        }

		                        notifyDataSetChanged()
		                        request.bids = projects
	                        }
                        }
                    } catch (e: Exception) {
                        // Exceptions are passed on with the URL and raw response instead of being
                        // rethrown, so the adapter stays usable.
                        ExceptionHandler.handleAndContinue(
                            e,
                            AppController.getAppContext(),
                            this@BidsListingAdapter,
                            quotations,
                            response
                        )
                    }
                },
                Response.ErrorListener {
                    removeLoadingView()
                }) {

            override fun getHeaders(): MutableMap<String, String> {
                // Headers are built from the current session each time Volley asks for them.
                return AppConfig.getHeadersForJsonUSER(session, this@BidsListingAdapter)
            }
        }

		// Adding request to request queue
		postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
		// The arguments to Volley's DefaultRetryPolicy are the initial timeout in milliseconds,
		// the maximum number of retries and the backoff multiplier. Volley delivers the listeners
		// above on the main thread.
		AppController.getInstance().addToRequestQueue(postRequest)
	}

	/**
	 * Callers that use this directly must pair it with removeLoadingView.
	 */
	fun addLoadingView() {
		//add null, so the adapter will check view_type and show progress bar at bottom
		projects.add(null)
		notifyDataSetChanged()
	}

	/**
	 * Both callbacks receive the bound model; onActionButton also receives the Action computed at
	 * bind time.
	 */
	interface BidsListener {
		fun onActionButton(project: Quotations_Model?, action: Action?)
		fun onMainClick(project: Quotations_Model?)
	}

	inner class Holder(view: View) : RecyclerView.ViewHolder(view)

	private fun getAction(project: Quotations_Model): Action? {
		return null
	}

	private fun getActionText(action: Action?): String {
        return ""
	}

	enum class Action {
		RequestBid,
		RequestQuotes,
		HireWorkers,
		Delete,
		ViewBids,
		ActiveWorks
	}

	/**
	 * The two ids only need to differ from each other for getItemViewType to tell rows apart.
	 */
	private val VIEW_TYPE_ITEM = 0
	private val VIEW_TYPE_LOADING = 4545

	/**
	 * This removes the last element whatever it is, so the placeholder must still be last. On an
	 * empty list, removeAt(-1) throws.
	 */
	fun removeLoadingView() {
		//remove loading view
		projects.removeAt(projects.size - 1)
		notifyDataSetChanged()
	}
}
