/*
 * Shows one phase of a checklist: its items with their updates, how many items are certified,
 * photo evidence, non-image documents and a map of evidence locations. onCreate parses the
 * checklist JSON from the intent, selects the phase by id and looks up the project from the
 * session, then initData builds every list from the phase's reports and fills the shared docs
 * list. setMarkers reads docs once the map is ready. A pull to refresh or a successful report
 * reloads through MiyamotoUtils, which replaces checkList and phase and runs initData again with
 * isRefresh set, so the markers are redrawn.
 */
package global.ibuild.modules.projects_module.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import global.ibuild.R
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.forms.miyamoto_report.ReportCreationActivity
import global.ibuild.modules.projects_module.MiyamotoUtils
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.adapters.v2.PhaseItemsAdapter
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.ChecklistUpdatePhoto
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.activity_phase_detail.*
import org.json.JSONObject

class PhaseDetailActivity : BaseActivity() {
    /**
     * Request code that onActivityResult matches to recognise the result of the report creation
     * screen.
     */
    private var REPORT_REQUEST_CODE = 92
    private var phaseId: ID.Phase? = null
    private var checkList: CheckList? = null
    private var phase: Phase? = null
    private var itemId: Long? = null
    private var canBeginObservation: Boolean = false
    private var mMap: GoogleMap? = null
    private var project: Projects_Model? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phase_detail)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        checkList = CheckList.fromJSON(JSONObject(Utils.getIntentString(intent, ExtrasTag.res)))
        itemId = Utils.getIntentLong(intent, ExtrasTag.item_id)
        // The project is looked up only when itemId is a project ID; otherwise it stays null, so
        // the subtitle is empty and the map coordinates fall back to 0.0.
        project = if (ID.Project.isProjectID(itemId)) session.projectMapGet(
            ID.Project.wrap(
                itemId
            )
        ) else null
        // The phase is the first one whose id equals phaseId; if none matches, phase stays null.
        phaseId = Utils.getIntentId(intent, ExtrasTag.phaseId) as ID.Phase?
        phase = checkList?.phases?.firstOrNull { it.id == phaseId }
        canBeginObservation = Utils.getIntentBoolean(intent, ExtrasTag.canProceed)
        // The bottom pane with the report button is shown only when the canProceed extra is true;
        // otherwise it keeps its layout visibility.
        if (canBeginObservation) {
            showViews(this, findViewById(R.id.bottom_pane))
        }
        supportActionBar?.title = phase?.name
        supportActionBar?.subtitle = project?.projectName
        // Passes the item id, the raw checklist JSON and the phase id, so the report screen works
        // on the same checklist and phase; its result returns under REPORT_REQUEST_CODE.
        Utils.setOnClickListener(btn_action) {
            goTo(
                ReportCreationActivity::class.java,
                mapOf(
                    ExtrasTag.item_id.name to itemId,
                    ExtrasTag.res.name to checkList?.raw?.toString(),
                    ExtrasTag.phaseId.name to phaseId
                ),
                requestCode = REPORT_REQUEST_CODE
            )
        }
        // initData runs before the map exists, so it does not draw markers here; the getMapAsync
        // callback draws them from the docs that initData has already filled.
        initData()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync {
            mMap = it
            setMarkers()
        }
        // Opens the phase reports screen with the raw JSON of this phase.
        Utils.setOnClickListener(certified) {
            goTo(
                PhaseReportsActivity::class.java, false, mapOf(
                    ExtrasTag.res.name to phase?.raw?.toString(),
                    ExtrasTag.item_id.name to itemId,
                )
            )
        }
        refresh.setOnRefreshListener { reloadData() }
    }

    private fun reloadData() {
        // The first two callbacks start and stop the refresh spinner; the result callback finds
        // the phase again by the same phaseId in the new checklist.
        MiyamotoUtils.loadMiyamotoData(this, itemId, {
            refresh.isRefreshing = true
        }, {
            refresh.isRefreshing = false
        }, { c, _ ->
            checkList = c
            phase = c?.phases?.firstOrNull { it.id == phaseId }
            initData(true)
        })
    }

    private fun initData(isRefresh: Boolean = false) {
        val crs = phase?.checklistItems
        val reports = phase?.reports
        val updates: MutableList<ChecklistUpdate> = arrayListOf()
        // Flattens reports into updates, then updates into photos, keeping report order.
        reports?.forEach {
            updates.addAll(it.checklistUpdates)
        }
        val photos: MutableList<ChecklistUpdatePhoto> = arrayListOf()
        updates.forEach {
            photos.addAll(it.checklistUpdatePhotos)
        }
        // checklist items with at least one certified update
        val certifiedChecks =
            updates.groupBy { it.checklistItemId }
                .filterValues { it.any { update -> update.setStatus == ChecklistUpdateStatus.certified } }
        // Example: updates for item 1 (one certified, one not) and item 2 (none certified) give
        // certifiedChecks a size of 1; with 5 checklist items the label reads 1 of 5.
        certified.text =
            Html.fromHtml(
                getString(
                    R.string.arg_of_arg_checks_certified,
                    certifiedChecks.size.toString(),
                    crs?.size.toString()
                )
            )
        // All updates grouped by checklist item id, so the adapter can find each item's history.
        val updatesMap = updates.groupBy { it.checklistItemId }
        progressRecycler.setHasFixedSize(false)
        progressRecycler.adapter = PhaseItemsAdapter(this).apply {
            setItems(crs!!)
            this.updates = updatesMap
        }
        // docs is shared with setMarkers; clearing it before refilling keeps a refresh from
        // duplicating entries.
        docs.clear()
        docs.addAll(photos)
        initDocuments(docs)
        val adapter = MediaAdapter(
            this,
            docs.filter { it.document.isIs_image }.toMutableList() as MutableList<PersonalMedia?>,
            MediaAdapter.REPORT_EVIDENCE_VIEW,
            listener = {
                ProjectUtils.InitializeFileDownload(it, this)
            }
        )
        // Project coordinates go to the evidence adapter, each missing value falling back to 0.0;
        // with no project it gets null.
        adapter.latLng = (if (project != null) LatLng(
            project?.projectLatitude ?: 0.0, project?.projectLongitude ?: 0.0
        ) else null)
        evidenceRecycler.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        evidenceRecycler.adapter = adapter
        // docs holds images and other documents alike, so the evidence section stays visible even
        // when only non-image files exist.
        if (docs.isEmpty())
            hideViews(this, findViewById(R.id.evidence))
        else showViews(this, findViewById(R.id.evidence))
        // On refresh the map callback has already run, so the markers must be redrawn here.
        if (isRefresh)
            setMarkers()
    }

    private var docs: MutableList<ChecklistUpdatePhoto> = arrayListOf()

    /**
     * Replaces every marker with one per document. Each coordinate falls back on its own, first to
     * the project's value and then to 0.0. The camera zooms to level 12 on the last marker placed;
     * with no docs the camera does not move.
     */
    private fun setMarkers() {
        mMap?.clear()
        var latlng: LatLng? = null
        docs.map { it.document }.forEach {
            latlng = LatLng(
                it.lat ?: project?.projectLatitude ?: 0.0, it.lng ?: project?.projectLongitude ?: 0.0
            )
            mMap?.addMarker(
                MarkerOptions().position(latlng!!).title(it.name)
                    .icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_hardware_marker
                        )
                    )
            )
        }
        latlng?.run {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(this, 12f))
        }
    }

    private fun initDocuments(docs: List<ChecklistUpdatePhoto>) {
        // The spacing decoration is added only on the first call, while no adapter is set, so
        // refreshes do not stack extra spacing.
        if (docsRecycler.adapter == null)
            docsRecycler.addItemDecoration(SpacesItemDecoration(8))
        // The document list shows only non-image files; images appear in the evidence list
        // instead.
        docsRecycler.adapter = (MediaAdapter(
            this,
            docs.map { it.document }.filterNot { it.isIs_image }.toMutableList() as MutableList<PersonalMedia?>,
            listener = {
                ProjectUtils.InitializeFileDownload(it, this)
            }
        ).apply {
            notifyDataSetChanged()
        })
        // The label counts the same non-image documents that the list above shows.
        docs_tag.text = getString(
            R.string.documents_args,
            docs.map { it.document }.count { !it.isIs_image }.toString()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both outcomes report RESULT_OK to the caller, which signals that the checklist may have
        // changed.
        if (requestCode == REPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                reloadData()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
