/*
 * Shows one row per project section or service passed in its arguments, lets the user type
 * milestone names, checks them, and when the fragment stops turns each name field into a
 * MilestoneCreationPojo for the hosting MilestoneCreator. newInstance fills the Bundle and sets
 * projectId on the instance. ViewCreated reads the Bundle, fills the adapter, then asks the server
 * for the project's existing milestones so that previousMapping can shift the sort keys.
 * isGoodToGo and onStop both walk the same bound view holders and their TextInput children.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.io.Serializable

class MilestoneNamesForm : FormFragment() {

    private var existingNames: Array<String>? = null

    private val session = SessionManager.session()

    private var adapter: MilestoneNamesAdapter? = null

    /**
     * Set to one more than the number of milestones fetched, so 4 when the project already has
     * three.
     */
    private var sortStart = 0

    /**
     * Count of the project's existing milestones per section or service id. It stays empty until
     * the request answers, so onStop then uses 0 for every section.
     */
    private var previousMapping :Map<ID.ProjectSectionOrService, Int> = mapOf()

    /**
     * When null, loadPreviousMilestones sends no request and enables Next straight away.
     */
    private var projectId: ID.Project? = null

    private val TAG = this.javaClass.simpleName

    /**
     * Set by newInstance and again from the Bundle in ViewCreated; reading it before either
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var type: String

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_milestone_names, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        this.existingNames = arguments?.getStringArray(ExtrasTag.milestoneNames.name)
        arguments?.getString(TYPE_KEY)?.let { type = it }
        // If the entry is missing or is not that array type, the safe cast gives null and the list
        // starts empty.
        val pojos = arguments?.getSerializable(ExtrasTag.sections.name) as? Array<ProjectSectionOrService>

        adapter = MilestoneNamesAdapter(myActivity(), existingNames)

        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).apply {

            setHasFixedSize(false)

            adapter = this@MilestoneNamesForm.adapter
        }

        if (null != pojos) {
            adapter?.sectionMilestones?.addAll(pojos)
            adapter?.notifyDataSetChanged()
        }

        if ("services" == type) (requireView().findViewById<TextView>(R.id.pagePrompt)).text =
            getString(R.string.please_specify_number_of_milestones_per_service)

        loadPreviousMilestones()
    }


    /**
     * Next is enabled every time this page becomes visible, whatever the fields hold.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if(isVisibleToUser)
            formListener?.enableNext()
    }

    /**
     * Checks that every shown milestone name is valid and that at least one milestone was given.
     *
     * @return Boolean True if the form is good to go. False otherwise
     */
    override fun isGoodToGo(): Boolean {

        var good = true

        var numberOfMilestones = 0

        // Rows with no bound view holder give null from findViewHolderForAdapterPosition, and the
        // safe cast then skips them.
        for (pos in 0 until adapter!!.sectionMilestones.size) {

            (requireView().findViewById<IbuildRecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(pos) as? MilestoneNamesAdapter.Holder)?.root?.run {
                (0 until childCount).forEach { index ->

                    val child = getChildAt(index)

                    // Each valid TextInput adds one milestone, and any invalid one fails the whole
                    // form, so two rows with two and one valid fields give 3.
                    if (child is TextInput) {

                        if (!child.valid()) good = false
                        else {
                            numberOfMilestones++
                        }
                    }
                }
            }
        }

        // Invalid fields are checked first, so their toast wins over the "add one milestone"
        // toast.
        return when {
            !good -> {
                Utils.toast(context, getString(R.string.please_provide_names_for_the_open_milestones))
                false
            }
            numberOfMilestones == 0 -> {
                Utils.toast(context, getString(R.string.need_to_add_one_milestone))
                false
            }
            else -> good
        }
    }

    /**
     * In this case we will assemble the milestone pojos then send back to the creator.
     */
    override fun onStop() {
        super.onStop()

        // If the activity is not a MilestoneCreator, creator is null and the pojos are built but
        // never handed on.
        val creator = (myActivity() as? MilestoneCreator)

        for (pos in 0 until adapter!!.sectionMilestones.size) {

            val serviceOrProject = adapter!!.sectionMilestones[pos]

            (requireView().findViewById<IbuildRecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(pos) as? MilestoneNamesAdapter.Holder)?.root?.run {
                (0 until childCount).forEach { index ->

                    val child = getChildAt(index)

                    if (child is TextInput) {

                        // The id joins the section's primaryID with the child index, so the third
                        // child of a row ends in "-2".
                        val pojo = MilestoneCreationPojo(
                            MilestoneCreationPojo.CreationStage.MaterialCost,
                            serviceOrProject,
                            "${serviceOrProject.primaryID}-$index"
                        )
                        //the name at this position
                        pojo.milestoneName = child.text
                        //sort key from the position, the earlier milestones of this section and the index
                        pojo.sortKey = pos + 1.0 + (previousMapping[serviceOrProject.primaryID] ?: 0) / 100.0 + index / 100.0

                        // Example: pos 1, three earlier milestones in this section and child index
                        // 2 give 1 + 1.0 + 0.03 + 0.02 = 2.05.
                        creator?.addPojo(pojo)
                    }
                }
            }
        }
    }


    private fun loadPreviousMilestones(){

        if(projectId == null){
            formListener?.enableNext()
            return
        }

        // GET of the milestones list filtered by project_id. The callback enables Next before
        // checking the response, so a failed call still lets the user go on.
        ApiUtils.Builder(requireActivity())
            .url(AppConfig.MILESTONES_URL() + "/?project_id=$projectId")
            .get()
            .build { resp, _ ->

                formListener?.enableNext()

                // On a bad response the mapping and sortStart keep their earlier values.
                if(AppConfig.isResponseGoodToProceed_Without_Message(resp, myActivity())){

                    resp.optJSONArray("data")?.let{

                        (0 until it.length()).map { position ->

                            Milestones_Model.fromJson(
                                it.getJSONObject(
                                    position
                                )
                            )
                        }
                    }?.run {
                        sortStart = 1 + size

                        // Three fetched milestones, two under section A and one under B, give {A:
                        // 2, B: 1}.
                        previousMapping = groupingBy { it.sectionOrServiceId }.eachCount()
                    }
                }
            }
    }

    companion object {

        private const val TYPE_KEY = "type"

        /**
         * sectionServices is stored as Serializable and is read back in ViewCreated as an array of
         * ProjectSectionOrService.
         */
        fun newInstance(sectionServices: Serializable, existingNames: Array<String>?, type: String, projectId : ID.Project?): MilestoneNamesForm {

            val fragment = MilestoneNamesForm()

            val b = Bundle()
            // projectId lives only on this instance and is never written to the Bundle.
            fragment.projectId  = projectId

            b.putSerializable(ExtrasTag.sections.name, sectionServices)
            b.putStringArray(ExtrasTag.milestoneNames.name, existingNames)
            b.putString(TYPE_KEY, type)
            fragment.arguments = b

            // type is also kept in the Bundle. projectId is set on this instance only, not in
            // the Bundle.
            fragment.type = type

            return fragment
        }
    }
}
