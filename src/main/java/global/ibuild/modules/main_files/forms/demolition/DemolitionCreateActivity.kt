/*
 * Drives a multi-step repair request for one damage assessment. onCreate reads an assessment from
 * the intent; if it carries a building, the flow goes straight to onBuildingSelected; otherwise a
 * building picker is added, which calls onBuildingSelected back. onBuildingSelected stores the
 * assessment and building fields and writes their ids into the form data. checkForPreviousRepairs
 * then fetches estimates and adds one form per floor plan. It needs those fields already set.
 * After submission, the success screen can start a new request of this same kind, and
 * afterPostAction opens the assessment screen.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.os.Bundle

import global.ibuild.R as iBUILD
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.extractArr
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.forms.miyamoto_report.MiyamotoSelectProject
import global.ibuild.modules.projects_module.activities.DamageAssessmentActivity
import global.ibuild.modules.projects_module.models.Building
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.StabilizationEstimate
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class DemolitionCreateActivity : FormActivity(), MiyamotoSelectProject.BuildingSelector {

	private var assessment: DamageAssessment? = null
	private var building: Building? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		supportActionBar?.title = getString(iBUILD.string.repair_request)
		setFinalButtonText(getString(iBUILD.string.submit_request))

		findViewById<iBUILDTextView>(iBUILD.id.goHome).text = getString(iBUILD.string.view_repair_estimate)

		// A missing extra, or one of another type, yields null through the safe cast and leads to
		// the building picker.
		assessment = intent.getSerializableExtra("assessment") as? DamageAssessment
		building = assessment?.building

		if(assessment != null && building != null) onBuildingSelected(assessment!!)
		else addForm("building", MiyamotoSelectProject.newInstance(MiyamotoSelectProject.Type.BUILDING))
	}

	override fun onBuildingSelected(assessment: DamageAssessment?, selfNavigate: Boolean) {
		if(assessment != null) {
			this.assessment = assessment
			this.building = assessment.building
			// An assessment without a building only updates the two fields: no form data is
			// written and no estimates are fetched.
			if(building != null) {
				updateFormData("building_id", assessment.buildingId.toString())
				updateFormData("assessment_id", assessment.id.toString())

				checkForPreviousRepairs(selfNavigate)
			}
		}
	}

	// Loads the latest estimate for the selected building and adds a form for each floor plan
	private fun checkForPreviousRepairs(selfNavigate: Boolean? = false) {
		// Safe only because onBuildingSelected sets the assessment field before calling this.
		val selected = assessment!!
		val baseUrl = AppConfig.MIYAMOTO() + "/demolition-assessment/estimates/${selected.buildingId}?assessment_id=${selected.id}"
		ApiUtils.Builder(this)
				.url(baseUrl)
				.get()
				.showProgress { showProgress(getString(iBUILD.string.please_wait)) }
				.hideProgress { dismissProgress() }
				.build { response, body ->
					if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
						val estimates = Utils.getJSONArray(body, "estimates")
						if(estimates.length() != 0) {
							// The last array entry is taken as the latest estimate.
							val lastGoodEstimate = Utils.getJSONObject(estimates, estimates.length()-1)
							val allFloors = lastGoodEstimate.extractArr("building_floor_plans").asList()
											.map { FloorPlan.fromJson(it) }.toMutableList()

							val lastEstimate = StabilizationEstimate.fromJson(lastGoodEstimate)
							updateFormData("estimate_id", lastEstimate.id?.`val`())

							// Building floor plans whose id the estimate lacks are appended, so a
							// floor present in both keeps the estimate's copy.
							building!!.floorPlans?.forEach {
								if(allFloors.none { p -> p.id == it.id }) allFloors.add(it)
							}

							// Sorting by id value fixes floor numbering, e.g. ids 7 and 3 become
							// floor 1 (id 3) and floor 2 (id 7).
							if(allFloors.size > 1) allFloors.sortBy { it.id?.`val`() }

							// A floor with an image gets a repair-points form; one without gets a
							// drawing form so it can be drawn first.
							allFloors.forEachIndexed { index, floorPlan ->
								if (floorPlan.image != null) {
									addForm("repair_floor_$index", RepairPointsForm.newInstance(index+1, building!!.id, floorPlan))
								} else {
									addForm("draw_floor_${index + 1}", DrawingForm.newInstance(index + 1, building!!.id, floorPlan.id))
								}
							}
						} else {
							// With no estimates, a notes step comes first, and floor keys are
							// offset by 2 while floor numbers passed to the forms still start at
							// 1.
							addForm("notes", SingleInputForm.newInstance(SingleInputForm.Type.RepairComments, getString(iBUILD.string.comments_for_repairs), getString(iBUILD.string.provide_any_additional_notes)))
							building!!.floorPlans?.sortedBy { it.id?.`val`() }?.forEachIndexed { index, floorPlan ->
								if (floorPlan.image == null) {
									addForm("draw_floor_${index + 2}", DrawingForm.newInstance(index + 1, building!!.id, floorPlan.id))
								} else {
									addForm("repair_floor_${index + 2}", RepairPointsForm.newInstance(index+1, building!!.id, floorPlan))
								}
							}
						}

						// Advances past the current step only after the new forms exist.
						if(selfNavigate == true) forceNext()

					} else {
						// On a failed response no forms are added and the server message is shown.
						Utils.toast(this, Utils.getMessage(response))
					}
				}


	}

	override fun postData(data: JSONObject, fromButton: Boolean) {
		showSuccess()
	}

	/**
	 * The passed arguments are replaced with this screen's fixed title, prompt, button text and
	 * icon.
	 */
	override fun showSuccess(message: String?, prompt: String?, button: String?, iconRes: Int?) {
		super.showSuccess(getString(iBUILD.string.repair_service_requested), getString(iBUILD.string.repair_request_has_been_submitted_invite_contracors), getString(iBUILD.string.create_repair_estimate), iBUILD.drawable.ic_project_success)
	}

	override fun successAction() {
		super.successAction()
		// Starts a fresh request of this same kind.
		goTo(DemolitionCreateActivity::class.java)
	}

	override fun afterPostAction() {
		super.afterPostAction()

		// Opens the assessment screen on tab 2, passing along the current assessment.
		goToX(DamageAssessmentActivity::class.java, mapOf(ExtrasTag.assessment to assessment, ExtrasTag.tab to 2))
	}

}
