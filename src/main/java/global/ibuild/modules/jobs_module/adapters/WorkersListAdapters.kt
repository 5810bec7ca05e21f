/*
 * Shows a list of users as rows with name, job rating, hours logged, avatar, and either a heart
 * toggle or a hire button. Rows come from favoriteUserModel, which add fills; null entries stand
 * for loading rows and get a loader layout instead. favorite_user_list decides which hearts appear
 * selected, and sendingIntent "hire" swaps the heart for the hire button. Clicks go to
 * FavoriteListener, and a hire click is passed on only while open positions exceed approved
 * applicants.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildImageView
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.FavoriteUserModel
import global.ibuild.modules.shared_files.models.UserModel

import org.json.JSONObject

class WorkersListAdapters(
    var context: Context,
    var favoriteListener: FavoriteListener,
    var favorite_user_list: List<FavoriteUserModel>,
    var sendingIntent: String,
    var jobOpenPositions: Int?,
    var no_of_approved_applicants: Int
) : RecyclerView.Adapter<WorkersListAdapters.Holder>() {
    /**
     * Rows shown by the adapter, with null entries as loading placeholders; getItemCount is its
     * size, so every change here must be followed by a notify call.
     */
    val favoriteUserModel: MutableList<UserModel?> = ArrayList()
    private val inflater: LayoutInflater
    /**
     * When true, the heart image follows checkUserFavorite; when false, it is always drawn
     * selected. setViewAll changes it, and it takes effect on the next bind.
     */
    private var viewAll = false
    enum class Action {
        Like, LikeSelected
    }

    override fun getItemViewType(position: Int): Int {
        // 4545 marks a null loader row, and onCreateViewHolder checks the same value to pick
        // row_loader, so the two must stay equal.
        return if (favoriteUserModel[position] == null) 4545 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        if (viewType == 4545) {
            val view = inflater.inflate(R.layout.row_loader, parent, false)
            holder = Holder(view)
        } else {
            val view = inflater.inflate(R.layout.row_favorite, parent, false)
            holder = Holder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return favoriteUserModel.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A null model is a loader row, and nothing is bound to it.
        val model = favoriteUserModel[position]
        if (model != null) {
            // Surname is used when present and non-empty; otherwise last_name is used, both
            // followed by first_name.
            if (model.getSurname() != null && model.getSurname().length > 0) {
                val fullName = holder.itemView.findViewById<TextView>(R.id.title)
                fullName.text = Utils.cleanUpName(model.getSurname() + " " + model.first_name)
            } else {
                val fullName = holder.itemView.findViewById<TextView>(R.id.title)
                fullName.text = Utils.cleanUpName(model.getLast_name() + " " + model.first_name)
            }
            if (viewAll) {
                if (checkUserFavorite(model)) {
                    holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                        .setImageResource(R.drawable.like_selected)
                } else {
                    holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                        .setImageResource(R.drawable.like)
                }
                holder.itemView.findViewById<IbuildImageView>(R.id.heart).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.btn_action).visibility = View.GONE
            } else {
                holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                    .setImageResource(R.drawable.like_selected)
                // The visibility set here is set again below regardless of viewAll, so in effect
                // only sendingIntent decides visibility and viewAll decides only the heart image.
                if (sendingIntent.contentEquals("hire")) {
                    holder.itemView.findViewById<IbuildImageView>(R.id.heart).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.btn_action).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<IbuildImageView>(R.id.heart).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.btn_action).visibility = View.GONE
                }
            }
            // Rating comes from the "job" entry's avg_overall; it falls back to 0 so a recycled
            // row does not keep the previous user's stars.
            if (model.getRatings() != null && model.getRatings()
                    .containsKey("job") && model.getRatings()["job"] != null
            ) {
                val ratingBar = holder.itemView.findViewById<ScaleRatingBar>(R.id.rating)
                ratingBar.rating = model.getRatings()["job"]!!.avg_overall.toFloat()
            } else {
                val ratingBar = holder.itemView.findViewById<ScaleRatingBar>(R.id.rating)
                ratingBar.rating = 0f
            }
            val date = holder.itemView.findViewById<TextView>(R.id.date)
            // duration_worked is turned into a rough hour count by hoursworked; without it the row
            // shows 0 hours.
            if (model.getWorker_profile() != null && model.getWorker_profile().duration_worked != null) {
                date.text = hoursworked(model.getWorker_profile().duration_worked)
            } else {
                date.text = String.format("0 %s", context.getString(R.string.hours_logged))
            }
            holder.itemView.setOnClickListener(object : IbuildClickListener(this, *arrayOf()) {
                override fun Click(view: View) {
                    favoriteListener.onMainClick(model)
                }
            })
            if (sendingIntent.contentEquals("hire")) {
                holder.itemView.findViewById<IbuildImageView>(R.id.heart).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.btn_action).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<IbuildImageView>(R.id.heart).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.btn_action).visibility = View.GONE
            }
            holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                .setOnClickListener(object : IbuildClickListener(this, *arrayOf()) {
                    override fun Click(view: View) {
                        // If the user is in favorite_user_list, the heart is cleared, the row is
                        // dropped from this adapter, and the listener is told with status_delete
                        // true. Otherwise it is only marked selected and reported with false.
                        // favorite_user_list itself is not changed here.
                        if (checkUserFavorite(model)) {
                            holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                                .setImageResource(R.drawable.like)
                            favoriteUserModel.remove(model)
                            notifyDataSetChanged()
                            favoriteListener.onActionButton(model, true)
                        } else {
                            holder.itemView.findViewById<IbuildImageView>(R.id.heart)
                                .setImageResource(R.drawable.like_selected)
                            favoriteListener.onActionButton(model, false)
                        }
                    }
                })
            holder.itemView.findViewById<TextView>(R.id.btn_action)
                .setOnClickListener(object : IbuildClickListener(this, *arrayOf()) {
                    override fun Click(view: View) {
                        // Hiring needs jobOpenPositions set and strictly above
                        // no_of_approved_applicants: with 3 positions and 2 approved it goes
                        // ahead, but 3 and 3 shows the limit toast. The adapter never raises
                        // no_of_approved_applicants itself.
                        if (jobOpenPositions != null && jobOpenPositions!! > no_of_approved_applicants) {
                            favoriteListener.onHireClick(model)
                            // After the listener call, the button is restyled to the hired text,
                            // colour and background on this row only.
                            holder.itemView.findViewById<TextView>(R.id.btn_action)
                                .setText(context.getString(R.string.worker_hired))
                            holder.itemView.findViewById<TextView>(R.id.btn_action).setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent2
                                )
                            )
                            holder.itemView.findViewById<TextView>(R.id.btn_action)
                                .setBackgroundResource(R.drawable.btn_active_wire)
                        } else {
                            Utils.toast(context, context.getString(R.string.worker_limit_reached))
                        }
                    }
                })
            // The avatar is loaded only when avatar_url is present. Initials for the icon are
            // computed first and passed, with the default drawable, to the image loader.
            if (Utils.present(model.avatar_url)) {
                val initials =
                    Utils.maybeSetInitials(
                        holder.itemView.findViewById(R.id.icon),
                        model,
                        model.getUUID()
                    )
                K.loadImageFromUrl(
                    model.avatar_url,
                    initials,
                    holder.itemView.findViewById<ImageView>(R.id.icon),
                    R.drawable.ibuild_default
                )
            }
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Appends one row and refreshes the whole list.
     */
    fun add(fav: UserModel) {
        favoriteUserModel.add(fav)
        notifyDataSetChanged()
    }

    /**
     * A null entry renders as the loader row; removeLoadingView below removes only the first null
     * in the list.
     */
    fun addLoadingView() {
        favoriteUserModel.add(null)
        notifyDataSetChanged()
    }

    fun removeLoadingView() {
        favoriteUserModel.remove(null)
        notifyDataSetChanged()
    }

    /**
     * Uses only the largest non-zero unit, with 8 hours per day, 30 days per month and 360 days
     * per year, and ignores smaller units. For example, 0 years and 2 months with 5 days gives
     * 2*30*8 = 480 hours. Minutes alone use integer division: 90 gives 1, 45 gives 0. getInt
     * throws if any of the five keys is missing.
     */
    fun hoursworked(hoursWorkedObjSKILL: JSONObject): String {
        val UX_YRS = hoursWorkedObjSKILL.getInt("years")
        val UX_MNTHS = hoursWorkedObjSKILL.getInt("months")
        val UX_DAYS = hoursWorkedObjSKILL.getInt("days")
        val UX_HOURS = hoursWorkedObjSKILL.getInt("hours")
        val UX_MINUTES = hoursWorkedObjSKILL.getInt("minutes")
        var hours = 0
        hours = if (UX_YRS == 0) {
            if (UX_MNTHS == 0) {
                if (UX_DAYS == 0) {
                    if (UX_HOURS == 0) {
                        if (UX_MINUTES == 0) {
                            0
                        } else {
                            hours + UX_MINUTES / 60
                        }
                    } else {
                        hours + UX_HOURS
                    }
                } else {
                    hours + UX_DAYS * 8
                }
            } else {
                hours + UX_MNTHS * 30 * 8
            }
        } else {
            hours + UX_YRS * 360 * 8
        }
        return String.format("%d %s", hours, context.getString(R.string.hours_logged))
    }

    /**
     * Linear scan of favorite_user_list comparing uuid val strings; it runs on every bind when
     * viewAll is set and on every heart click.
     */
    fun checkUserFavorite(userModel: UserModel): Boolean {
        val `val` = userModel.getUuid().`val`()
        for (i in favorite_user_list.indices) {
            if (favorite_user_list[i].getUuid().`val`().equals(`val`)) {
                return true
            }
        }
        return false
    }

    /**
     * status_delete is true when the heart removed a favorite and false when it added one;
     * onMainClick gets the tapped row's model.
     */
    interface FavoriteListener {
        fun onActionButton(favorite: UserModel, status_delete: Boolean)
        fun onMainClick(favorite: UserModel?)
        fun onHireClick(favorite: UserModel)
    }

    fun setViewAll(view: Boolean) {
        viewAll = view
    }

    init {
        // Built once from the constructor context and reused for both row layouts.
        inflater = LayoutInflater.from(context)
    }
}
