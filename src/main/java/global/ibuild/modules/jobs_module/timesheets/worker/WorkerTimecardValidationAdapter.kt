package global.ibuild.modules.jobs_module.timesheets.worker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Constants
import com.squareup.picasso.Picasso
import global.ibuild.modules.shared_files.Utils

/**
 * Shows one row per Worker_Attendance, with the worker's name and profile image.
 */
class WorkerTimecardValidationAdapter (//creating all the necessary variables
    var context: Context,
    private val workersList: List<Worker_Attendance>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Inflates a worker row
     * @return a view holder when the row is created/rendered
     */

    //creating fun to connect the viewholder to the view that will be rendered
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(
            R.layout.worker_validate_row, parent, false
        )
        return Holder(view)
    }

    /**
     * @return the number of workers to be viewed
     */
    //fun to check for the size of the array with the workers
    override fun getItemCount(): Int {
        return workersList.size
    }

    /**
     * Binds a holder to the view holder
     */
    //to bind the view to the holder so that it will be rendered when it's called

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder as Holder
        val worker_attendance = workersList[position]
        var l_name = String.format("%s", worker_attendance.first_name)
        if (worker_attendance.first_name != null) l_name = String.format(
            "%s",
            worker_attendance.first_name
        )
        row.workerName.text = worker_attendance.first_name ?: l_name
        // Initials are set before any photo load, so rows without an avatar_url still show an
        // image.
        Picasso.get().cancelRequest(row.profile)
        Utils.maybeSetInitials(row.profile, worker_attendance)
        // The photo is loaded only when an avatar_url is present. The default avatar shows while
        // it loads and stays if loading fails.
        if (Utils.present(worker_attendance.avatar_url)) {
            Utils.maybeSetInitials(row.profile, worker_attendance)

            //using Picasso to load the profile photo of the worker and display it in the designed area
            Utils.getPicasso(context).load(worker_attendance.avatar_url)
                .placeholder(Constants.defaultAvatar())
                .error(Constants.defaultAvatar()).into(row.profile)
        }
    }


    /**
     * Holds the TextView that will add the name
     * to each cell
     */

    // viewholder class that will hold the view items
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var workerName: TextView
        internal var profile: CircleImageView

        init {
            workerName = itemView.findViewById(R.id.worker_name)
            profile = itemView.findViewById(R.id.profile_image)
        }
    }

    //initializing the worker validation adapter class
    init {
        // One inflater, built from the adapter's context, is reused for every row.
        inflater = LayoutInflater.from(context)
    }
}
