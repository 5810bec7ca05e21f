/*
 * Shows one development's details: its description, completion status and progress, assigned
 * staff, clusters, and address with a static map image. It also shows the development's attached
 * files, split into documents and photos. newInstance stores the development and the involvement
 * flag on the instance. CreateView inflates the layout, and ViewCreated then calls initViews,
 * which reads the development and fills every view. Tapping a file starts
 * ProjectUtils.InitializeFileDownload only when isInvolved is true; otherwise a toast explains
 * that the file cannot be viewed.
 */
package global.ibuild.modules.projects_module.fragments.developments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.AssignedStaffAdapter
import global.ibuild.modules.projects_module.adapters.v2.ClustersAdapter
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.fragment_development_details.view.*

class DevelopmentDetailsFragment : BaseFragment() {
    // Must be set by newInstance before the view is created, because initViews reads it first and
    // an unset lateinit throws there.
    private lateinit var development: Development
    // Checked on every file tap in both media lists, so it decides at click time whether a
    // download starts or a toast is shown.
    private var isInvolved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost the development that
        // newInstance set. It is removed, and its host adds a new one once it has the development.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_development_details, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        initViews()
    }

    // Fills every section from the development in one pass. A section with no data shows its empty
    // view instead of its list.
    private fun initViews() {
        if (development.description.isNullOrEmpty())
            hideViews(requireView().description)
        else requireView().description.text = development.description
        // Any value other than exactly 100, including null, counts as in progress: 100 shows
        // completed, while 40 or null shows inprogress.
        requireView().developmentStatus.text =
            if (development.percentageComplete != 100) getString(R.string.inprogress)
            else getString(R.string.completed)
        // A null percentage draws the bar at 0, and the true flag animates the change.
        requireView().progressBar.setProgress(development.percentageComplete ?: 0, true)
        requireView().progressValue.text = "${development.percentageComplete}%"
        // With no staff, only the empty-state view is shown and the list gets no adapter.
        if (development.assignedStaff.isEmpty())
            showViews(requireView().staffEmpty)
        else {
            showViews(requireView().staffRv)
            requireView().staffRv.apply {
                setHasFixedSize(true)
                adapter = AssignedStaffAdapter(development.assignedStaff)
            }
        }
        if (development.clusters.isEmpty())
            showViews(requireView().clustersEmpty)
        else {
            showViews(requireView().clustersRv)
            requireView().clustersRv.apply {
                setHasFixedSize(true)
                adapter = ClustersAdapter(development.clusters)
            }
        }
        requireView().locationDescription.text = development.physicalAddress
        // Missing coordinates fall back to 0.0, so a development without a location still requests
        // a map image for (0.0, 0.0). The placeholder covers both loading and a failed load.
        val latLng = LatLng(development.latitude ?: 0.0, development.longitude ?: 0.0)
        Utils.getPicasso(myActivity()).load(K.staticImageURl(latLng))
            .error(R.drawable.map_placeholder)
            .placeholder(R.drawable.map_placeholder)
            .into(requireView().mapView)
        // Split attached files into images and other documents
        val photos = development.documents.filter { it.isIs_image }
        // Every file lands in exactly one of the two lists, so the document and photo counts add
        // up to the total.
        val documents = development.documents.filter { !it.isIs_image }
        requireView().documentTitle.text =
            getString(R.string.documents_args, documents.size.toString())
        requireView().documentsRecycler.apply {
            setHasFixedSize(true)
            addItemDecoration(SpacesItemDecoration(8))
        }
        // Each adapter gets its own mutable copy of the filtered list. The click lambda receives
        // the tapped media item.
        requireView().documentsRecycler.adapter =
            MediaAdapter(
                context = myActivity(),
                media = documents.toMutableList(),
                viewType = MediaAdapter.DOCUMENT_VIEW
            ) { media ->
                if (isInvolved)
                ProjectUtils.InitializeFileDownload(media, myActivity())
                else Utils.toast(myActivity(), getString(R.string.unable_to_view_documents))
            }.apply { notifyDataSetChanged() }
        requireView().photosTitle.text =
            getString(R.string.photos_args, photos.size.toString())
        requireView().photosRecycler.apply {
            setHasFixedSize(true)
            addItemDecoration(SpacesItemDecoration(8))
        }
        // Built the same way as the documents list, but with the image view type and a
        // photo-specific refusal message.
        requireView().photosRecycler.adapter =
            MediaAdapter(
                context = myActivity(),
                media = photos.toMutableList(),
                viewType = MediaAdapter.DOCUMENT_IMAGE_VIEW
            ) { media ->
                if (isInvolved)
                ProjectUtils.InitializeFileDownload(media, myActivity())
                else Utils.toast(myActivity(), getString(R.string.unable_to_view_photos))
            }.apply { notifyDataSetChanged() }
    }

    companion object {
        /**
         * Sets both fields directly on the new instance instead of through arguments, so a page
         * the system restores removes itself in onCreate. isInvolved defaults to false, which
         * blocks opening any file.
         */
        fun newInstance(development: Development, isInvolved: Boolean = false) =
            DevelopmentDetailsFragment().also {
                it.development = development
                // Left false when the caller omits the flag, so every file tap shows the refusal
                // toast instead of downloading.
                it.isInvolved = isInvolved
            }
    }
}
