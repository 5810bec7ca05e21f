/*
 * Collects the details for one stabilization repair of a given type on a floor plan (attribute
 * values, costed line items and photos) and submits them to the server in a fixed order. onCreate
 * reads the repair type, floor plan, estimate id and an optional existing repair from the intent.
 * initChildren then fetches the type's attributes and line items into two adapters. Attribute
 * edits feed recalibrateCosts, which hands the values to the materials adapter and refreshes the
 * subtotal. The Next button dispatches on stage, so postRepair, postRepairChildren and postPhoto
 * run in that order, and after a failed request, pressing Next again retries the step that failed.
 */
package global.ibuild.modules.main_files.forms.demolition

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.roundTo
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.RepairAttribute
import global.ibuild.modules.projects_module.models.RepairLineEstimate
import global.ibuild.modules.projects_module.models.RepairLineItem
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.projects_module.models.StabilizationRepairType
import global.ibuild.modules.shared_files.IBuildGridLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_stabilization_repair_form.*

import java.io.File
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class StabilizationRepairForm : BaseActivity() {
    /*
* Flow:
*   Next first posts the repair, then its line estimates.
*   Captured photos are then either uploaded right away or stashed for a later upload.
*   The last successful step finishes this activity.
* */
    private val READ_REQUEST_CODE = 42


    /**
     * Values of stage. stage begins at UPLOADING_REPAIR, and postRepairChildren and postPhoto set
     * it as they start. No step changes it on failure, so Next resumes at the failed step instead
     * of restarting the whole flow.
     */
    private val UPLOADING_ESTIMATES = 1
    private val UPLOADING_PHOTOS = 2
    private var UPLOADING_REPAIR = 0
    private var stage: Int = UPLOADING_REPAIR


    private lateinit var imagesAdapter: MediaAdapter
    private lateinit var attributesAdapter: AttributesAdapter
    private lateinit var materialsAdapter: MaterialsAdapter

    private var floorPlan: FloorPlan? = null
    private var estimateID: ID.StabilizationEstimate? = null
    private var repairType: StabilizationRepairType? = null
    private var repair: StabilizationRepair? = null
    /**
     * Starts as the id of a repair passed in for editing. postRepair replaces it with the id the
     * server returns, and the estimates and photos are attached to that id.
     */
    private var repairID: ID.StabilizationRepair? = null
    private var isOther = false

    /**
     * Files of every picked or captured photo, added in the same order as their thumbnails in
     * imagesAdapter. uploadIndex points at the next file to send and only advances after a
     * successful upload.
     */
    private var photos: MutableList<File> = ArrayList()
    private var uploadIndex = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stabilization_repair_form)
        val typeString = Utils.getIntentString(intent, ExtrasTag.raw)
        repairType = StabilizationRepairType.fromJson(JSONObject(typeString))
        // A type counts as "other" when its name contains "other" or the localized other string,
        // ignoring case; for example, "Other shoring" qualifies. The flag switches the attributes
        // grid to one column and is passed on to the attributes adapter.
        isOther = repairType?.name?.contains("other", true) == true
                || repairType?.name?.contains(getString(R.string.other_), true) == true
        floorPlan = FloorPlan.fromJson(JSONObject(intent.getStringExtra("floorplan")))
        // A missing estimate_id extra becomes 0.
        estimateID = ID.StabilizationEstimate.wrap(java.lang.Long.valueOf(intent.getLongExtra("estimate_id", 0)))
        val rrString = intent.getStringExtra(ExtrasTag.repairRaw.name)
        // When a repair is passed in, the form edits it: its id goes into the repair payload, and
        // its attribute values prefill the fields in initChildren.
        if (rrString != null) {
            repair = StabilizationRepair.fromJson(JSONObject(rrString))
            repairID = repair?.id
        }
        pagePrompt.text = getString(R.string.please_capture_photos_and_details_for_args, repairType?.name)
        initUI()
        initChildren()
        if (isOther) {
            (dimensionsRecycler.layoutManager as? IBuildGridLayoutManager)?.spanCount = 1
        }
    }

    private fun initChildren() {
        // Fetches the attributes and line items for the chosen type. Both lists are read from the
        // stabilization_repair_type object of the response.
        ApiUtils
                .Builder(this)
                .url("${AppConfig.MIYAMOTO()}/demolition-assessment/repair-attributes/${repairType?.id}")
                .showProgress(this::showProgress)
                .hideProgress(this::hideProgress)
                .get().build { _, json ->
                    val existingValues = mutableMapOf<ID.RepairAttribute?, Double?>()
                    // Existing values are keyed by attribute id, so an attribute that the
                    // passed-in repair has no value for gets null.
                    repair?.attributes?.forEach {
                        existingValues[it.id] = it.value
                    }
                    val repairTypeObject = Utils.getJSONObject(json, "stabilization_repair_type")
                    val attributes = Utils.getJSONArray(repairTypeObject, "repair_type_attributes")
                    val asAttributes = attributes.asList().map {
                        val attribute = RepairAttribute.fromJson(it)
                        attribute.value = existingValues[attribute.id]
                        attribute
                    }
                    val costs = Utils.getJSONArray(repairTypeObject, "repair_type_line_items")
                    // Each line item is wrapped in a fresh RepairLineEstimate; none are prefilled
                    // from the existing repair.
                    val asCosts = costs.asList().map {
                        RepairLineEstimate(RepairLineItem.fromJson(it))
                    }
                    attributesAdapter.isOther = isOther
                    attributesAdapter.attributes.addAll(asAttributes)
                    attributesAdapter.notifyDataSetChanged()
                    materialsAdapter.items.addAll(asCosts)
                    materialsAdapter.notifyDataSetChanged()
                }
    }

    private fun initUI() {
        val context = this
        // Shows thumbnails only: the click handler does nothing and caching is turned off.
        imagesAdapter = MediaAdapter(context,
                ArrayList(),
                MediaAdapter.IMAGE_VIEW) {
        }.also {
            it.cacheable = false
        }
        photosRecycler.addItemDecoration(SpacesItemDecoration(8))
        photosRecycler.setHasFixedSize(false)
        photosRecycler.adapter = imagesAdapter

        // The first callback receives the attributes whenever they change and turns each into an
        // (id, value) pair, using value, then fixed_amount, then 0.0. For example, an attribute
        // with no value and a fixed amount of 25 becomes (id, 25.0).
        attributesAdapter = AttributesAdapter(context, false, {
            val otherCosts = mutableListOf<Pair<String, Double>>()
            for (attribute in it) {
                val value = attribute.value ?: attribute.fixed_amount
                        ?: 0.0
                otherCosts.add(Pair(attribute.id.toString(), value))
            }
            recalibrateCosts(otherCosts)
        }, {
            // Use the custom description as the name of the first line item
            if (materialsAdapter.items.isEmpty()) return@AttributesAdapter
            val pair = materialsAdapter.items[0]
            pair.line_item?.name = it
            // Clearing the list and re-adding one item keeps only the first line item, so any
            // others drop out of the list and of the estimates payload.
            materialsAdapter.items.clear()
            materialsAdapter.items.add(pair)
            materialsAdapter.notifyDataSetChanged()
        })
        attributesAdapter.recycler = dimensionsRecycler
        dimensionsRecycler.addItemDecoration(SpacesItemDecoration(8))
        dimensionsRecycler.setHasFixedSize(false)
        dimensionsRecycler.adapter = attributesAdapter

        materialsAdapter = MaterialsAdapter(this,
                false, context.supportFragmentManager)
        materialsRecycler.setHasFixedSize(false)
        materialsRecycler.adapter = materialsAdapter

        // Opens a bottom sheet with two choices; value 0 starts a camera capture and value 1 opens
        // the gallery picker.
        Utils.setOnClickListener(fab) {
            val items = ArrayList<GridSelection>()
            items.add(GridSelection(null,
                    getString(R.string.take_picture),
                    R.drawable.ic_camera_blue,
                    false,
                    0))
            items.add(GridSelection(null,
                    getString(R.string.upload_photo), R.drawable.ic_image,
                    false, 1))
            BottomSpinner.newInstance(items, itemListener = {
                val value = it.value
                when (value) {
                    0 -> dispatchTakePictureIntent()
                    1 -> openPicker()
                }
            }).show(supportFragmentManager, "photos")
        }
        Utils.setOnClickListener(btn_back) {
            // Back reports RESULT_CANCELED and closes without sending anything further.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        Utils.setOnClickListener(btn_next) {
            // Next does not restart the flow. It runs the step recorded in stage, and for photos
            // it re-sends the one at uploadIndex.
            when (stage) {
                UPLOADING_REPAIR -> postRepair()
                UPLOADING_ESTIMATES -> postRepairChildren()
                UPLOADING_PHOTOS -> postPhoto(photos[uploadIndex])
            }
        }
        // The schematic is shown only when the type has a detailed schematic icon, and the image
        // is cached under a key built from the type id.
        repairType?.detailed_schematic_icon?.let {
            schematics.visibility = View.VISIBLE
            K.loadImageFromUrl(it, "${repairType?.id}-schematic",
                    schematics, R.color.select, true)
        }
    }

    private fun recalibrateCosts(otherCosts: MutableList<Pair<String, Double>>) {
        // The attribute pairs stored here also become repair_type_attributes in
        // getEstimatesPayload.
        materialsAdapter.arguments.clear()
        materialsAdapter.arguments.addAll(otherCosts)
        materialsAdapter.notifyDataSetChanged()
        // The subtotal is computed 800 ms later on the main thread. It sums every item's estimate
        // quantity, counting a missing one as 0, and uses the first item's currency; estimates of
        // 120.5 and 30 show 150.5. With no items, the subtotal text is left as it was.
        Handler().postDelayed({
            materialsAdapter.items.firstOrNull()?.let {
                val listPrice = materialsAdapter.items.map {
                    it.estimate?.quantity?.toDouble() ?: 0.0
                }.sum()
                subtotal.text = CurrencyQuantity(BigDecimal(listPrice), it.estimate?.currency).prettyString()
            }
        }, 800)
    }

    private fun postRepair() {
        progressText.text = getString(R.string.uploading_the_repair)
        val url = "${AppConfig.MIYAMOTO()}/demolition-assessment/stabilization-repairs"
        // The payload carries the repair id when repairID is already set, so an edited repair, or
        // a retry after a later step, sends its existing id.
        val json = getRepairPayload()
        ApiUtils.Builder(this)
                .post(json)
                .url(url)
                .showProgress { showProgress() }
                .hideProgress { hideProgress() }
                .build { res, o ->
                    val validResponse = AppConfig.isResponseGoodToProceed_Without_Message(res, this)
                    // A rejected response ends here with stage still UPLOADING_REPAIR, so Next
                    // posts the repair again.
                    if (validResponse) {
                        val repairJSON = Utils.getJSONObject(o, "stabilization_repair")
                        repairID = StabilizationRepair.fromJson(repairJSON).id
                        val result = Intent()
                        Utils.putIntentExtra(result, ExtrasTag.stabilizationData,
                                repairJSON.toString())
                        // RESULT_OK and the returned repair JSON are set before the estimates are
                        // posted, so the caller receives the repair even if a later step fails and
                        // the user leaves with Back.
                        setResult(RESULT_OK, result)
                        postRepairChildren()
                    }
                }
    }

    private fun postRepairChildren() {
        // stage is set before the request, so a failure below leaves Next pointing at this step.
        stage = UPLOADING_ESTIMATES
        progressText.text = getString(R.string.attaching_estimates)
        val url = "${AppConfig.MIYAMOTO()}/demolition-assessment/repair-type-line-estimate"
        val json = getEstimatesPayload()
        ApiUtils.Builder(this)
                .post(json)
                .url(url)
                .showProgress(this::showProgress)
                .hideProgress(this::hideProgress)
                .build { res, obj ->
                    if (!AppConfig.isResponseGoodToProceed_Without_Message(res, this)) {
                        Utils.toast(this, Utils.getMessage(res))
                        return@build
                    }
                    Utils.getJSONArray(obj, "stabilization_repair_line_estimates")
                    // If photos are waiting, the user chooses to upload them now or later;
                    // otherwise the flow ends here.
                    if (photos.isNotEmpty()) {
                        promptAddOrStash()
                    } else {
                        finish()
                    }
                }
    }

    /**
     * Later records the photos with Db for a later upload and finishes. Upload now starts the
     * sequential upload at uploadIndex.
     */
    private fun promptAddOrStash() {
        AlertDialog.Builder(this).setMessage(getString(R.string.upload_now_or_later))
                .setNegativeButton(getString(R.string.later)) { _, _ ->
                    stashPhotos()
                    finish()
                }
                .setPositiveButton(getString(R.string.upload_now)) { _, _ ->
                    postPhoto(photos[uploadIndex])
                }
                .create().show()
    }

    private fun getRepairPayload(): JSONObject {
        return JSONObject().also {
            it.put("stabilization_estimate_id", estimateID.toString())
            it.put("stabilization_repair_type_id", repairType?.id?.`val`())
            it.put("floor_plan_id", floorPlan?.id.toString())
            it.put("estimated_cost", materialsAdapter.getEstimatedCost())
            // Falls back to the signed-in user's currency when the materials adapter has no
            // estimate currency.
            val currency = materialsAdapter.getEstimateCurrency()?.id
                    ?: session.currentUserCurrency.id
            it.put("estimated_cost_currency", currency)
            // The x and y coordinates come from intent extras and default to 0 when absent.
            it.put("drawing_x_coordinate", intent.getFloatExtra("x_value", 0f))
            it.put("drawing_y_coordinate", intent.getFloatExtra("y_value", 0f))
            if (repairID != null) {
                it.put("id", repairID.toString())
            }
        }
    }

    /**
     * Builds the body for the line estimates. It holds the repair id and one object per line item,
     * with uom defaulting to "FT" and units and estimate passed through roundTo(2). It also holds
     * the attribute pairs from materialsAdapter.arguments as id/value objects.
     */
    private fun getEstimatesPayload(): JSONObject {
        return JSONObject().also {
            it.put("stabilization_repair_id", repairID?.`val`())
            val array = JSONArray()
            materialsAdapter.items.map { estimate ->
                val lineItem = estimate.line_item
                JSONObject().also { obj ->
                    obj.put("line_item_id", lineItem?.id?.`val`())
                    obj.put("name", lineItem?.name)
                    obj.put("uom", lineItem?.uom ?: "FT")
                    obj.put("units", estimate.units?.roundTo(2))
                    obj.put("estimate", estimate.estimate?.quantity?.toDouble()?.roundTo(2))
                    obj.put("estimate_currency", lineItem?.cost_per_uom_currency?.id)
                }
            }.forEach { array.put(it) }
            it.put("line_item_estimates", array)
            val attributes = JSONArray()
            materialsAdapter.arguments.map {
                JSONObject().also { ja ->
                    ja.put("id", it.first)
                    ja.put("value", it.second.roundTo(2))
                }
            }.forEach {
                attributes.put(it)
            }
            it.put("line_item_estimates", array)
            it.put("repair_type_attributes", attributes)

        }
    }


    private fun postPhoto(file: File) {
        /*
        * Uploads one photo; once it succeeds the next one follows,
        * and the activity finishes after the last one.
        * */
        stage = UPLOADING_PHOTOS
        progressText.text = getString(R.string.uploading_args, file.name)
        val url = "${AppConfig.MIYAMOTO()}/atc-20/assessmentfiles"
        // Each photo is sent as a multipart upload, linked to the repair through target_type and
        // target_primary_key.
        ApiUtils
                .Builder(this)
                .url(url)
                .showProgress(this::showProgress)
                .hideProgress(this::hideProgress)
                .multipart("annotations" to "",
                        "target_type" to "stabilization_repair",
                        "target_primary_key" to repairID.toString())
                .file(file)
                .build { response, _ ->
                    val goodToGo = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
                    // With three photos, a failure on the second leaves uploadIndex at 1, and
                    // pressing Next re-sends photos[1] before going on to photos[2].
                    if (goodToGo) {
                        uploadIndex++
                        if (uploadIndex >= photos.size)
                            finish()
                        else
                            postPhoto(photos[uploadIndex])
                    } else {
                        Utils.toast(this, Utils.getMessage(response))
                    }
                }

    }

    /**
     * Stores one pending-upload row per photo, keyed by the estimate and repair ids and the file's
     * absolute path. It uses the same target type as the direct upload.
     */
    private fun stashPhotos() {
        for (photo in photos) {
            Db.instance(this).addUpload(estimateID.toString(),
                    repairID.toString(),
                    "stabilization_repair",
                    photo.absolutePath,
                    "")
        }
    }


    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
        // The FAB is hidden while a request runs, so no photos are added mid-upload.
        fab.hide()
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
        fab.show()
    }

    fun openPicker() {
        // ACTION_GET_CONTENT lets the user choose a file through the system's picker.
        val intent = Intent(Intent.ACTION_GET_CONTENT)

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // Filter to show only images, using the image MIME data type.
        intent.type = "image/*"
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Focus returns to the FAB for every result, before cancelled results are dropped.
        fab.requestFocusFromTouch()
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == READ_REQUEST_CODE) {
            val uri: Uri = resultData?.data ?: return
            // Picked content is first copied into local storage. The callback receives the copy,
            // and its path, together with the content's display name, fills the new Image.
            Utils.saveFileInStorage(uri, this) {
                val item = Document()
                item.is_image = true
                item.link = uri.toString()
                item.localFilePath = it?.absolutePath
                contentResolver
                        ?.query(uri, null, null,
                                null, null, null)?.use { cursor ->
                                    if (cursor.moveToFirst()) {
                                        // The display name is read from the first row of the
                                        // content query; if the query returns no row, the name
                                        // stays unset.
                                        item.name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                                    }
                                }
                val image = Image()
                image.link = item.link
                image.localFilePath = item.localFilePath
                image.name = item.name
                addImage(image)
                photos.add(it)
            }
        } else if (requestCode == TAKE_PHOTO && mCurrentPhotoPath != null) {
            val item = Image()
            item.link = mCurrentPhotoPath
            item.localFilePath = mCurrentPhotoPath
            addImage(item)
            photos.add(File(mCurrentPhotoPath))
        }
    }

    fun addImage(item: Image) {
        // Stamps the image with the current time, appends it to the adapter, and shows the photo
        // count label, for example 3 after the third image.
        item.createdAt = Calendar.getInstance().time
        imagesAdapter.media.add(item)
        imagesAdapter.notifyDataSetChanged()
        photos_tag.visibility = View.VISIBLE
        photos_tag.text = getString(R.string.photos_args, imagesAdapter.media.size.toString())
    }
}
