/*
 * Shows a list of jobs in a RecyclerView, with a null entry in the list standing for a trailing
 * loading row. Each job row shows its title, contractor, pay, dates, location, supervisors and an
 * icon. The row also gets an action button whose meaning depends on the job status and the
 * logged-in user type. For the ViewWorkers action the button expands a nested list fed by an
 * ApplicationsListingAdapter. Expand and collapse events and all other actions go out through
 * JobListener.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

@Suppress("PrivatePropertyName", "PrivateMemberName")
class JobListingAdapter(var context: Context, var listener: JobListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Any value different from VIEW_TYPE_ITEM works here; getItemViewType returns it for every
	 * null entry in jobs.
	 */
	private val VIEW_TYPE_LOADING = 4545
	private val VIEW_TYPE_ITEM = 0
	/**
	 * Callers may edit this list directly, but they must then notify the adapter themselves.
	 */
	val jobs = mutableListOf<Jobs_Model?>()
	/**
	 * A position that gets expanded on its next bind; onBindViewHolder clears it again right after
	 * that bind.
	 */
	private var expandIndex: Int? = null
	/**
	 * Only the secondary constructor sets this, so with the primary one ApplicationsListingAdapter
	 * receives null.
	 */
	private var applicationListener: ApplicationsListingAdapter.ApplicationListener? = null

	private val inflater: LayoutInflater = LayoutInflater.from(context)

	constructor(context: Context, listener: JobListener, applicationListener: ApplicationsListingAdapter.ApplicationListener) : this(context, listener) {
		this.applicationListener = applicationListener
	}

	enum class Action {ViewWorkers, ViewContractor, Apply, ViewApplications, ManageSupervisors}
	private val session = SessionManager.session()
	/**
	 * The user type is read once, when the adapter is built. getAction and getActionText read it
	 * again on each call.
	 */
	private val isContractor = session.userTypeCurrentlyLoggedIn == AppConfig.contractor

	inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
		var recycler: RecyclerView
		var card: MaterialCardView = view.findViewById(R.id.card)

		init {
			recycler = view.findViewById(R.id.children)
			recycler.setHasFixedSize(false)
			// This is registered once per holder, but onBindViewHolder registers onMainClick on
			// the same itemView at every bind.
			Utils.setOnClickListener(itemView) { toggle() }
		}

		/**
		 * Returns true when the call expanded the row and false when it collapsed it; the action
		 * button only attaches a nested adapter on true.
		 */
		fun toggle(): Boolean {
			if (recycler.visibility == View.GONE) {
				recycler.visibility = View.VISIBLE
				(itemView as ViewGroup).startLayoutAnimation()

				// Drops child views cached from an earlier adapter. Right after a bind the adapter
				// is null, so the refresh below does nothing.
				recycler.recycledViewPool.clear()
				recycler.adapter?.notifyDataSetChanged()

				listener.onExpand(adapterPosition)
				card.cardElevation = 5f
				return true
			}

			recycler.visibility = View.GONE
			listener.onCollapse(adapterPosition)
			card.cardElevation = 3f
			return false
		}

		/**
		 * Unlike toggle, this does not call the listener, so binds can reset recycled rows
		 * silently.
		 */
		fun collapse() {
			recycler.visibility = View.GONE
			card.cardElevation = 3f
		}
	}

	inner class Loader(view: View) : RecyclerView.ViewHolder(view)

	override fun getItemViewType(position: Int): Int {
		return when {
			jobs[position] == null -> VIEW_TYPE_LOADING
			else -> VIEW_TYPE_ITEM
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		when {
			viewType == VIEW_TYPE_LOADING -> {
				val view = inflater.inflate(R.layout.row_loader, parent, false)
				return Loader(view)
			}
			else -> {
				val view = inflater.inflate(R.layout.row_job, parent, false)
				return Holder(view)
			}
		}
	}

	override fun getItemCount(): Int {
		return jobs.size
	}

	@Suppress("PropertyName")
	override fun onBindViewHolder(_holder: RecyclerView.ViewHolder, position: Int) {
		// Null entries are loading rows with nothing to bind. Every other entry got a Holder from
		// onCreateViewHolder, which makes the cast below hold.
		val job = jobs[position] ?: return
		val holder = _holder as Holder

		_holder.itemView.findViewById<TextView>(R.id.title).text = job.title
		val businessName = "<font color='#808080'>${job.businessName}</font>"
		_holder.itemView.findViewById<TextView>(R.id.description).text = Html.fromHtml(context.getString(R.string.contractor_with_arg, businessName))
		_holder.itemView.findViewById<TextView>(R.id.payRate).text = getPayRate(job)
		_holder.itemView.findViewById<TextView>(R.id.date).text = context.getString(R.string.date_for_days, Utils.prettyPrintDateTime(job.startDate, Utils.PrettyDateType.COMPACT), job.number_of_days)
		_holder.itemView.findViewById<TextView>(R.id.location).text = job.locationDescription

		_holder.itemView.findViewById<TextView>(R.id.btn_action).setOnClickListener(object : IbuildClickListener(this) {
			// getAction is evaluated at click time, so the action follows the current session user
			// type.
			override fun Click(v: View) {
				if (getAction(job) == Action.ViewWorkers) {
					// With no applicants the click does nothing, so an empty list is never opened.
					if (job.numberOfApplicants < 1) return
					if (holder.toggle()) {
						// A new adapter is built on every expansion, seeded with the cached
						// applications or an empty list. When nothing is cached, the accepted
						// applications are loaded and handed to onApplicationsLoaded.
						holder.recycler.adapter = ApplicationsListingAdapter(context, applicationListener, job, (job.applications ?: mutableListOf()))
						if (job.applications == null) {
							(holder.recycler.adapter as ApplicationsListingAdapter).loadApplications(job, ::onApplicationsLoaded, JobApplicationStatus.ACCEPTED)
						}
					}
				} else {
					listener.onActionButton(job, getAction(job))
				}
			}
		})

		Utils.setOnClickListener(_holder.itemView.findViewById<TextView>(R.id.manageSups)) { listener.onActionButton(job, Action.ManageSupervisors) }

		_holder.itemView.findViewById<TextView>(R.id.btn_action).text = getActionText(job)

		// display supervisor
		run {
			val supervisors = job.supervisors

			// For example, supervisors with first names A and B give "A, B", the default
			// joinToString separator.
			val supName = when {
				supervisors.isNotEmpty() -> supervisors.joinToString(transform = { it.first_name })
				else -> context.getString(R.string.none)
			}

			val text = context.getString(R.string.job_supervisor, supName)
			_holder.itemView.findViewById<TextView>(R.id.supervisors).visibility = View.VISIBLE
			_holder.itemView.findViewById<TextView>(R.id.supervisors).text = Html.fromHtml(text)
		}

		// A recycled holder may still hold another job's nested adapter; the nested list stays
		// empty until the action button attaches a new one.
		holder.recycler.adapter = null

		Utils.setOnClickListener(holder.itemView, View.OnClickListener { listener.onMainClick(job) })

		if (isContractor) _holder.itemView.findViewById<TextView>(R.id.manageSups).visibility = View.VISIBLE
		else _holder.itemView.findViewById<TextView>(R.id.manageSups).visibility = View.GONE

		// Recycled rows may still be expanded, so every other position is collapsed. The matching
		// position is expanded once, reported through onExpand, and then the index is cleared.
		if (expandIndex == null || expandIndex != position) {
			holder.collapse()
		} else {
			holder.toggle()
			expandIndex = null
		}

		//region Load Icon
		_holder.itemView.findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout).startShimmerAnimation()

		// The shimmer runs until the image loads. A failed load or a missing link shows the
		// fallback drawable instead.
		if (Utils.present(job.skillFeaturedImageLinkColor)) {
			Utils.getPicasso(context).load(job.skillFeaturedImageLinkColor).into(_holder.itemView.findViewById<ImageView>(R.id.icon), object : Callback {
				override fun onSuccess() {
					_holder.itemView.findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout).visibility = View.GONE
					_holder.itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
					_holder.itemView.findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout).stopShimmerAnimation()
				}

				override fun onError(e: Exception?) {
					onErrorIconLoad(_holder)
				}
			})
		} else {
			onErrorIconLoad(_holder)
		}

		//endregion
	}

	/**
	 * Only swaps the image and stops the shimmer; the visibility of the icon and the shimmer
	 * layout is left as it was.
	 */
	private fun onErrorIconLoad(_holder: RecyclerView.ViewHolder) {
		_holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_walling_50x50)
		_holder.itemView.findViewById<ShimmerFrameLayout>(R.id.parentShimmerLayout).stopShimmerAnimation()
	}

	internal fun onApplicationsLoaded(job: Jobs_Model) {
		try {
			// Finds the entry with the same id and swaps in the loaded model. No notify follows,
			// so the row shows the cached applications only on a later bind. Any exception is
			// reported and then swallowed.
			val index = jobs.indexOfFirst { it?.id?.`is`(job.id) == true }
			if (index > -1) this.jobs[index] = job
		} catch (e: Exception) {
			ExceptionHandler.handleAndContinue(e, job)
		}
	}

	/**
	 * Every branch formats rate-per-unit through args_per_args. For example, a weekly job gives
	 * the rate followed by the week string. Piecework uses the job's own unit name, and any other
	 * scheme, null included, falls back to hour.
	 */
	private fun getPayRate(job: Jobs_Model): String {
		return when (job.payment_scheme) {
			PaymentScheme.daily -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.day))
			PaymentScheme.weekly -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.week))
			PaymentScheme.monthly -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.month))
			PaymentScheme.lumpsum -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.unit))
			PaymentScheme.piecework -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity?.prettyString(), job.pieceworkUnitName)
			else -> return context.getString(R.string.args_per_args, job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.hour))

		}
	}

	/**
	 * Ongoing jobs always give ViewWorkers. Open jobs give Apply to workers and ViewApplications
	 * to everyone else. Any other status, or a null job, gives ViewContractor to workers and
	 * ViewWorkers to everyone else. getActionText must keep this same table.
	 */
	internal fun getAction(job: Jobs_Model?): Action {
		val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn

		return when (job?.status) {
			JobStatus.ongoing -> Action.ViewWorkers
			JobStatus.open -> {
				when {
					userTypeCurrentlyLoggedIn == AppConfig.worker -> Action.Apply
					else -> Action.ViewApplications
				}
			}
			else -> {
				when {
					userTypeCurrentlyLoggedIn == AppConfig.worker -> Action.ViewContractor
					else -> Action.ViewWorkers
				}
			}
		}
	}

	private fun getActionText(job: Jobs_Model?): String {
		val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn

		return when (job?.status) {
			JobStatus.ongoing -> context.getString(R.string.view_workers)
			JobStatus.open -> {
				when {
					userTypeCurrentlyLoggedIn == AppConfig.worker -> context.getString(R.string.apply)
					else -> context.getString(R.string.view_applications)
				}
			}
			else -> {
				when {
					userTypeCurrentlyLoggedIn == AppConfig.worker -> context.getString(R.string.view_contractor)
					else -> context.getString(R.string.view_workers)
				}
			}
		}
	}

	/**
	 * Appends the null placeholder that getItemViewType turns into a loader row.
	 */
	fun addLoadingView() {
		jobs.add(null)
		notifyDataSetChanged()
	}

	/**
	 * Removes the last entry whether or not it is the placeholder, so it must come after
	 * addLoadingView and before new jobs are appended. On an empty list it throws
	 * IndexOutOfBoundsException.
	 */
	fun removeLoadingView() {
		jobs.removeAt(jobs.size - 1)
		notifyDataSetChanged()
	}

	/**
	 * The adapter's owner implements this to hear about expand and collapse by position, row
	 * clicks, and every non-ViewWorkers action, including ManageSupervisors.
	 */
	interface JobListener {
		fun onExpand(pos: Int)
		fun onCollapse(pos: Int)
		fun onMainClick(job: Jobs_Model?)
		fun onActionButton(job: Jobs_Model?, action: Action)
	}
}
