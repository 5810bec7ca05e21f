/*
 * Fills one scrollable row per job with its title, location, date range, business name and skill
 * icon, then the job's average review scores, its clocked and validated hours, and the written
 * reviews. The icon comes from the colored image link when present and otherwise from the plain
 * link, loaded with Picasso. Each bind looks its views up again with findViewById, because the
 * holder keeps no references of its own. The hour totals come from getTotalHours, which
 * onBindViewHolder calls only when the job has a timesheet list.
 */
package global.ibuild.modules.users_locations.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.Utils

class JobReviewsAdapter(val context: Context, val jobs: List<Jobs_Model>) : RecyclerView.Adapter<JobReviewsAdapter.Holder>() {

    /**
     * Created once from the constructor's context and reused for both the row layout and each
     * small review row.
     */
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_worker_job_review, parent, false))
    }

    override fun getItemCount(): Int {
        return jobs.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
       val job =  jobs[position]

        holder.itemView.findViewById<TextView>(R.id.jobName).text = job.title
        holder.itemView.findViewById<TextView>(R.id.location).text = job.locationDescription
        holder.itemView.findViewById<TextView>(R.id.duration).text = context.getString(R.string._to_args,
            job.startDate.pretty(Utils.PrettyDateType.COMPACT), job.endDate.pretty(Utils.PrettyDateType.COMPACT))
        holder.itemView.findViewById<TextView>(R.id.businessName).text = job.businessName
        (job.skillFeaturedImageLinkColor ?: job.skillFeaturedImageLink)?.also {
            Utils.getPicasso(context).load(it).into(holder.itemView.findViewById<ImageView>(R.id.icon))
        }

        // The divisor is raised to at least 1, so a job with no reviews shows 0 for every average
        // instead of dividing by zero.
        val avgSpeed = job.reviews.sumOf { it.speed } / job.reviews.size.coerceAtLeast(1)
        val avgPro = job.reviews.sumOf { it.professionalism } / job.reviews.size.coerceAtLeast(1)
        val avgQuality = job.reviews.sumOf { it.quality }/ job.reviews.size.coerceAtLeast(1)

       holder.itemView.findViewById<TextView>(R.id.avgPro).text = context.getString(R.string.arg_avg_rating, avgPro.toString())
       holder.itemView.findViewById<TextView>(R.id.avgSpeed).text = context.getString(R.string.arg_avg_rating, avgSpeed.toString())
       holder.itemView.findViewById<TextView>(R.id.avgQuality).text = context.getString(R.string.arg_avg_rating, avgQuality.toString())

        holder.itemView.findViewById<ScaleRatingBar>(R.id.speedBar).rating = avgSpeed.toFloat()
        holder.itemView.findViewById<ScaleRatingBar>(R.id.proBar).rating = avgPro.toFloat()
        holder.itemView.findViewById<ScaleRatingBar>(R.id.qualityBar).rating = avgQuality.toFloat()

        // A job with a null timesheet list shows 0.0 for both clocked and validated hours, the
        // same values getTotalHours returns for an empty list.
        job.timeSheets?.also { ts ->
           val calculatedSheets =  getTotalHours(ts)
            holder.itemView.findViewById<TextView>(R.id.hoursClocked).text = context.getString(R.string.hours_clocked_with_args, calculatedSheets.first.toString())
            holder.itemView.findViewById<TextView>(R.id.hours_validated).text = context.getString(R.string.validated_hours_, calculatedSheets.second.toString())
        } ?:let {
            holder.itemView.findViewById<TextView>(R.id.hoursClocked).text = context.getString(R.string.hours_clocked_with_args, 0.0.toString())
            holder.itemView.findViewById<TextView>(R.id.hours_validated).text = context.getString(R.string.validated_hours_, 0.0.toString())
        }

        // Holders are recycled, so the review container is cleared first; otherwise rows from a
        // previously bound job would stay and new ones would pile up after them.
        holder.itemView.findViewById<LinearLayout>(R.id.reviews).removeAllViews()
        job.reviews.forEach{ review: Reviews_Model ->
          if (  review.review.isNullOrBlank()){
            holder.itemView.findViewById<View>(R.id.view16).visibility = View.GONE
        }else{
            holder.itemView.findViewById<View>(R.id.view16).visibility = View.VISIBLE
            // The row is inflated without a parent and then attached by addView, which supplies
            // the layout params.
            val rowReview = inflater.inflate(R.layout.row_review_small, null, false)
            rowReview.findViewById<TextView>(R.id.text).text = review.review
            rowReview.findViewById<TextView>(R.id.date).text = review.created_at.pretty(Utils.PrettyDateType.COMPACT)
            holder.itemView.findViewById<LinearLayout>(R.id.reviews).addView(rowReview)
        }
    }

}

    /**
     * Returns a pair of clocked hours and validated hours, and gives (0.0, 0.0) for an empty list.
     */
    private fun getTotalHours(allTimeTimesheets: List<TimeSheet>): Pair<Double, Double> {
        return if (allTimeTimesheets.isEmpty()) Pair(0.0,0.0) else{
            var totalHours = 0.0
            var validated = 0.0
            // Clocked hours add every sheet's getTotalDuration(false). A validated first segment
            // whose validatedHours is 7.8 adds 7.0, because toInt drops the fraction. When
            // validatedHours is null, the sheet's totalDurationForPayableSegments is added
            // instead.
            allTimeTimesheets.forEach { ts ->
                totalHours +=  ts.getTotalDuration(false)
                // Validation state and hours are read from the first segment of each sheet
                if (ts.timeSheetSegments.isNotEmpty() && ts.timeSheetSegments[0].isValidated)  validated+=  if (ts.timeSheetSegments[0].validatedHours != null) ts.timeSheetSegments[0].validatedHours!!.toInt().toDouble() else ts.totalDurationForPayableSegments

            }
            Pair(totalHours,validated)
        }
    }

    /**
     * Holds only the row view and adds no state of its own.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
