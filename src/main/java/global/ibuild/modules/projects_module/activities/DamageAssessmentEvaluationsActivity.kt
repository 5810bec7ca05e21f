/*
 * Shows a damage assessment passed in the launching intent: its evaluations in a list, its photos
 * in a horizontal strip, its documents in a list, and a map with one marker per photo. onCreate
 * reads the assessment before initViews sets up the toolbar, the map and the three recyclers. The
 * map arrives asynchronously, so setMarkers is called both from loadPhotos and from the map
 * callback. Calls made while mMap is null do nothing, so the markers come from whichever call runs
 * after the map exists. Tapping a photo or a document starts a download through ProjectUtils.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.DamageAssessmentEvaluationsAdapter
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.activity_damage_assessment_evaluations.*

class DamageAssessmentEvaluationsActivity : BaseActivity() {
    private val TAG = this::class.java.simpleName
    // Set in onCreate before initViews runs, and every other method reads it, so none of them may
    // run earlier.
    private lateinit var assessment: DamageAssessment
    // Stays null until the map fragment's callback delivers the map; every use goes through ?. so
    // earlier calls are skipped.
    private var mMap: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_damage_assessment_evaluations)
        // The hard cast throws when the extra is missing or of another type, so the screen cannot
        // open without an assessment.
        assessment = Utils.getIntentSerializable(intent, ExtrasTag.assessment) as DamageAssessment
        Utils.LogE(TAG, "Documents: ${assessment.documents.size} & Images: ${assessment.images.size}")
        initViews()
    }

    private fun initViews(){
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.let {
            it.title = assessment.building.name
        }
        supportActionBar?.let {
            it.subtitle = getString(R.string.assessment)
        }
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            onBackPressed()
        })

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync {
            mMap = it
            // The map usually becomes ready after the photos were loaded, so place the markers now
            if(assessment.images.isNotEmpty()){
                setMarkers()
            }
        }

        Utils.LogE(TAG, "Evaluations: ${assessment.evaluations}")
        evaluationsRecycler.apply {
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(this@DamageAssessmentEvaluationsActivity)
            adapter = DamageAssessmentEvaluationsAdapter(assessment.evaluations)
        }

        loadPhotos()
        loadDocuments()
    }

    private fun loadPhotos(){
        val images = assessment.images
        // The title shows the count even when it is zero; the recycler setup below is skipped for
        // an empty list.
        photosTitle.text = getString(R.string.photos_args, images.size.toString())
        if(images.any()){
            imagesRecycler.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@DamageAssessmentEvaluationsActivity, RecyclerView.HORIZONTAL, false)
                // toMutableList gives the adapter its own new list rather than the assessment's.
                adapter = MediaAdapter(this@DamageAssessmentEvaluationsActivity, images.toMutableList(), MediaAdapter.EVIDENCE_VIEW) {
                    ProjectUtils.InitializeFileDownload(it, this@DamageAssessmentEvaluationsActivity)
                }
                // If the map is not ready yet, this call does nothing and the map callback places
                // the markers later.
                setMarkers()
            }
        }
    }

    private fun loadDocuments(){
        val documents = assessment.documents
        documentTitle.text = getString(R.string.documents_args, documents.size.toString())
        if(documents.any()){
            documentsRecycler.setHasFixedSize(true)
            documentsRecycler.addItemDecoration(SpacesItemDecoration(8))
            documentsRecycler.adapter = MediaAdapter(this, documents.toMutableList()){
                ProjectUtils.InitializeFileDownload(it, this)
            }.also {
                it.notifyDataSetChanged()
            }
        } else{
            // With no documents, the recycler is hidden and only the title with a count of zero
            // remains.
            hideViews(documentsRecycler)
        }
    }

    private fun setMarkers(){
        // Clearing first means a second call, from the other of the two callers, redraws the
        // markers instead of doubling them.
        mMap?.clear()
        var latLng: LatLng? = null
        assessment.images.forEach {
            // A photo without coordinates falls back to the building's, so a photo with lat null
            // and lng 36.8 is placed at the building's latitude and 36.8.
            latLng = LatLng(it.lat ?: assessment.building.lat.toDouble(), it.lng ?: assessment.building.lng.toDouble())
            mMap?.addMarker(MarkerOptions().position(latLng!!).title(it.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker)))
        }
        // latLng holds the last photo's position, and the camera zooms to it at level 18; with no
        // images it stays null and the camera is not moved.
        latLng?.run {
            Utils.LogE(TAG, "Last: ${this.latitude} ${this.longitude}")
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(this, 18f))
        }
    }
}
