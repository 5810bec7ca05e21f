/*
 * Shows the reports of one project phase. onCreate reads a project id and a phase JSON string from
 * the intent, then gathers every checklist update photo from all of the phase's reports into docs.
 * initUI and initData then fill four lists from that state: reports, image evidence, non-image
 * documents and corrective measures. The map loads asynchronously and its callback places one
 * marker per document. Tapping a report opens ReportDetailsActivity for that report.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.adapters.v2.ReportUpdatesAdapter
import global.ibuild.modules.projects_module.adapters.v2.ReportsAdapter
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.ChecklistUpdatePhoto
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.activity_phase_reports.*
import org.json.JSONObject

class PhaseReportsActivity : BaseActivity() {

    private var mMap: GoogleMap? = null
    /**
     * Filled in onCreate before initUI runs, and read again by setMarkers once the map is ready,
     * so it must be complete before initUI.
     */
    private val docs = mutableListOf<ChecklistUpdatePhoto>()
    private var phase: Phase? = null
    private var project: Projects_Model? = null
    private var reportsAdapter: ReportsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phase_reports)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        supportActionBar?.title = getString(R.string.reports)

        val projectId = Utils.getIntentLong(intent, ExtrasTag.item_id)
        if (ID.Project.isProjectID(projectId)) {
            // project stays null when the id is not a project id; later code falls back to 0.0
            // coordinates or a null LatLng in that case.
            project = session.projectMapGet(ID.Project.wrap(projectId))
        }
        // The JSONObject constructor throws if the extra is not parseable JSON, so this screen
        // needs a valid phase string.
        phase = Phase.fromJSON(JSONObject(Utils.getIntentString(intent, ExtrasTag.res)))
        supportActionBar?.subtitle = phase?.name
        // Flattens the photos of every update in every report, images and non-images alike; they
        // are split by isIs_image further down.
        phase?.reports?.forEach { report ->
            report.checklistUpdates?.forEach { checklistUpdate ->
                docs.addAll(checklistUpdate.checklistUpdatePhotos)
            }
        }
        initUI()
        initData()
    }

    private fun initUI() {

        reportsAdapter = ReportsAdapter(this, project) {
            // The details screen gets the phase as its raw JSON string plus the tapped report's
            // id.
            goTo(ReportDetailsActivity::class.java, false, mapOf(
                    ExtrasTag.res.name to phase?.raw?.toString(),
                    ExtrasTag.reportId.name to it.id
            ))
        }
        reportsRecycler.setHasFixedSize(false)
        reportsRecycler.addItemDecoration(MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 0))
        reportsRecycler.adapter = reportsAdapter
        reportsAdapter?.setAllItems(phase?.reports)

        //load map
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // This callback runs only once the map is ready, which may be after initUI returns; until
        // then mMap is null.
        mapFragment.getMapAsync { googleMap: GoogleMap? ->
            mMap = googleMap
            setMarkers()
        }

        initDocuments(docs)

        val imgsList = docs.filter { it.document.isIs_image }
        val imagesAdapter = MediaAdapter(this, imgsList.toMutableList(), MediaAdapter.REPORT_EVIDENCE_VIEW) {
            ProjectUtils.InitializeFileDownload(it, this)
        }
        // If a coordinate is missing it becomes 0.0; with no project there is no LatLng at all.
        imagesAdapter.latLng = if (project != null) LatLng(project!!.projectLatitude
                ?: 0.0, project!!.projectLongitude ?: 0.0) else null

        evidenceRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        evidenceRecycler.adapter = imagesAdapter

        // Visibility depends on docs, which also holds non-image documents, not only on imgsList.
        if (docs.isNullOrEmpty()) {
            hideViews(this, evidence)
        } else {
            showViews(this, evidence)
        }
    }

    private fun initData() {
        // updates that carry corrective actions, grouped by their checklist item
        val updates = ArrayList<ChecklistUpdate>()
        phase?.reports?.forEach { report ->
            updates.addAll(report.checklistUpdates.filter { !it.checklistCorrectiveActions.isNullOrEmpty() })
        }
        // For example, updates with item ids 5, 5 and 7 become {5: [first, second], 7: [third]}.
        val updatesMap = updates.groupBy { it.checklistItemId }

        measuresRecycler.setHasFixedSize(false)
        val reportUpdatesAdapter = ReportUpdatesAdapter(this)
        val checklistItemIds = updates.map { it.checklistItemId }
        // Lists only checklist items that have at least one update with corrective actions, in the
        // phase's own order. If the phase or its items are null, the list is empty.
        reportUpdatesAdapter.setItems(phase?.checklistItems?.filter { it.id in checklistItemIds } ?: listOf())
        reportUpdatesAdapter.updates = updatesMap
        reportUpdatesAdapter.notifyDataSetChanged()
        measuresRecycler.adapter = reportUpdatesAdapter
    }

    private fun setMarkers() {
        var lastLatLng: LatLng? = null
        // Each axis falls back separately: the document's value, then the project's, then 0.0. For
        // example, a document with a null lat and a project latitude of -1.28 gets -1.28.
        docs.map { it.document }.forEach {
            val latlng = LatLng(it.lat ?: project?.projectLatitude ?: 0.0, it.lng
                    ?: project?.projectLongitude ?: 0.0)
            lastLatLng = latlng
            val marker = MarkerOptions().position(latlng).title(it.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
            mMap?.addMarker(marker)
        }
        // The camera zooms to the last document's position at level 12; with no documents it is
        // not moved.
        lastLatLng?.let {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 12f))
        }
    }

    private fun initDocuments(docs: List<ChecklistUpdatePhoto>) {
        // The label counts only the non-image documents, the same ones shown in docsRecycler.
        docs_tag.text = getString(R.string.documents_args, docs.map { it.document }.filter { !it.isIs_image }.size.toString())
        docsRecycler.layoutManager = IBuildLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The spacing decoration is added only while no adapter is set, so a repeat call would not
        // add the spacing twice.
        if (docsRecycler.adapter == null)
            docsRecycler.addItemDecoration(SpacesItemDecoration(8))
        val docsAdapter = MediaAdapter(this, docs.map { it.document }.filter { !it.isIs_image }.toMutableList(), MediaAdapter.DOCUMENT_VIEW, true) {
            ProjectUtils.InitializeFileDownload(it, this)
        }
        docsAdapter.notifyDataSetChanged()
        docsRecycler.adapter = docsAdapter
    }
}
