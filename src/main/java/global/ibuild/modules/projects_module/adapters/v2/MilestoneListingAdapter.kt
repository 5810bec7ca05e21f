/*
 * Lists milestones as cards, with an optional trailing null entry that is drawn as a loading row.
 * Each card shows the name, the contractor, the expected start date, the summed material and
 * labour cost, and a status text worded for the logged-in user type. A click hands the milestone
 * to MilestoneListener. The photo comes from the first section or service that has an image,
 * otherwise from the milestone's own image, otherwise from the business avatar. addLoadingView and
 * removeLoadingView work as a pair on the end of the list.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

import global.ibuild.R
import global.ibuild.libraries.AbstractInternableModel
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.main_files.forms.milestone_creation.ProjectSectionOrService
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class MilestoneListingAdapter(
    var context: Context,
    var projectListener: MilestoneListener,
    var small: Boolean = false) :  RecyclerView.Adapter<MilestoneListingAdapter.Holder>() {

    private val inflater: LayoutInflater
    /**
     * Callers fill this list directly. A null element stands for the loader row.
     */
    val milestones: MutableList<Milestones_Model?> = mutableListOf()
    private val session: SessionManager = SessionManager.session()
    /**
     * Read once at construction, so a change of user type later is not reflected in the status
     * text.
     */
    private val userType = session.userTypeCurrentlyLoggedIn


    init {
        inflater = LayoutInflater.from(context)
    }

    // 4545 marks the loader row shown for a null placeholder entry
    override fun getItemViewType(position: Int): Int {
        return if(milestones[position] == null) 4545 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {

        val holder: Holder

        if(viewType == 4545){
            val view = inflater.inflate(R.layout.row_loader, parent, false)
            holder = Holder(view)
        }
        else {
            val view = inflater.inflate(R.layout.row_milestone, parent, false)
            holder = Holder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return milestones.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        // Loader rows have no milestone to bind.
        val milestone = milestones.get(position) ?: return

        // May be null; it is used only as the last fallback for the photo.
        val business: Businesses_Model? = AbstractInternableModel.find(milestone.businessId, Businesses_Model::class.java)

        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.title).text = milestone.milestoneName

        itemView.findViewById<TextView>(R.id.contractor).text = milestone.businessName

        itemView.findViewById<TextView>(R.id.date).text =
            context.getString(R.string.expected_start_date_with_arg, milestone.expectedStartDate.pretty(Utils.PrettyDateType.COMPACT))

        // Total cost is material plus labour; for example, 300 and 200 show as 500 in prettyString
        // form.
        itemView.findViewById<TextView>(R.id.totalCost).text = Utils.add(milestone.materialCostQuantity, milestone.laborCostQuantity).prettyString()

        itemView.findViewById<TextView>(R.id.status).also {
            it.text = ProjectUtils.describeMilestoneStatus(milestone.status, userType, context).capitalize()
        }

        itemView.setOnClickListener(
            object:IbuildClickListener(this@MilestoneListingAdapter) {
                override fun Click(view: View?) {
                    projectListener.onMainClick(milestone)
                }
            }
        )

        // Cancels any pending load and clears the image so that a reused holder does not show the
        // previous milestone's photo.
        Picasso.get().cancelRequest(itemView.findViewById<ImageView>(R.id.photo))
        itemView.findViewById<ImageView>(R.id.photo).setImageDrawable(null)

        if(!milestone.sections_services.isNullOrEmpty()){

            // When sections or services exist but none has an image link, the method returns here.
            // The photo stays empty, and the milestone image and the business avatar are not
            // tried.
            val sect_link = milestone.sections_services.firstOrNull{
                !it.featured_image_link.isNullOrEmpty()
            }?.featured_image_link?:return

            Utils.getPicasso(context).load(sect_link).into(itemView.findViewById<ImageView>(R.id.photo))
        }
        else if(!milestone.featured_image_link.isNullOrBlank()){
            Utils.getPicasso(context).load(milestone.featured_image_link).into(itemView.findViewById<ImageView>(R.id.photo))
        }
        else if(business != null && Utils.present(business.avatar_url)) {
            Utils.loadProfilePicture(business, itemView.findViewById<ImageView>(R.id.photo), context)
        }
    }

    /**
     * Collects the cached project's sections and services from the session and picks the first one
     * whose primary ID matches the milestone's sectionOrServiceId and that has an image. It stores
     * that link on the milestone and loads it into the icon. It returns without loading when
     * dataObj is null, when the project is not cached, or when nothing matches.
     */
    private fun loadIconFromCache(milestone: Milestones_Model, dataObj: JSONObject?, icon: ImageView){

        if(dataObj == null)
            return

        val allSectionsAndServices: MutableList<ProjectSectionOrService> = mutableListOf()
        val project = session.projectMapGet(milestone.projectId)

        if(project != null) {

            if(project.sections!= null)
                allSectionsAndServices.addAll(project.sections!!)

            if(project.services != null)
                allSectionsAndServices.addAll(project.services!!)
        }

        val sect_service = allSectionsAndServices.firstOrNull{ i: ProjectSectionOrService ->

            return@firstOrNull i.getPrimaryID() == milestone.sectionOrServiceId && Utils.present(i.featured_image_link)

        }?:return

        milestone.featured_image_link = sect_service.featured_image_link
        Utils.getPicasso(context).load(sect_service.featured_image_link).into(icon)
    }

    /**
     * Appends a null entry, which getItemViewType turns into the loader row at the end of the
     * list.
     */
    fun addLoadingView() {
        milestones.add(null)
        notifyDataSetChanged()
    }

    /**
     * Removes the last element, whatever it is. Call it only after addLoadingView, with no
     * milestones appended in between. On an empty list, removeAt throws.
     */
    fun removeLoadingView() {

        milestones.removeAt(milestones.size-1)
        notifyDataSetChanged()
    }

    /**
     * Receives the milestone bound to the clicked card.
     */
    interface MilestoneListener{
        fun onMainClick(milestone: Milestones_Model?)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
}
