/*
 * A fragment form that gathers a supplier's listing details for a ProductOption (title,
 * description, unit of measure, pricing, photos, attribute choices and variants) and turns them
 * into a JSON payload. ViewCreated wires the adapters and click handlers, initData loads attribute
 * types and units, and then one of three modes is chosen: variant mode returns the edited
 * ProductOption, edit mode (a sku was given) returns the payload string, and new-product mode
 * hands the payload to formListener from isGoodToGo. Photos are uploaded one at a time through
 * uploadDocuments, docUpload and uploadNext, which walk photoAdapter.media from index 1 because
 * index 0 holds the null "add" tile. getPrimaryProduct must run before payload so that the view
 * values are copied into productOption first.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.joooonho.SelectableRoundedImageView
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotingType
import global.ibuild.modules.fundimjanja.Adapters.SkuAttributeOptionTypesAdapter
import global.ibuild.modules.fundimjanja.Adapters.VariantAdapter
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.SkuAttibuteOptionType
import global.ibuild.modules.fundimjanja.POJOs.SkuAttributeOption
import global.ibuild.modules.fundimjanja.POJOs.UnitOfMeasurement
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.shared_files.IBuildGridLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_product_details.*
import java.io.Serializable
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class ProductDetailsForm : FormFragment() {
    /**
     * The product being edited, set by newInstance; getPrimaryProduct and attribute selections
     * write into it.
     */
    var productOption: ProductOption? = null

    /**
     * Full attribute types as returned by the server, used for lookups in onAttributeChange and
     * createVariant, while the adapter receives a trimmed copy.
     */
    var optionTypes: List<SkuAttibuteOptionType>? = null
    internal var variantAdapter: VariantAdapter? = null
    internal var skuAttributeOptionTypesAdapter: SkuAttributeOptionTypesAdapter? = null
    private lateinit var photoAdapter: MediaAdapter
    private var hardwareId: ID.Hardware? = null
    internal var uoms: List<UnitOfMeasurement>? = null
    /**
     * Request codes that onActivityResult uses to tell an add-variants result from an edit-variant
     * result.
     */
    private val REQUEST_CODE_ADD_VARIANTS = 987
    internal val REQUEST_CODE_EDIT_VARIANTS = 989
    internal var isVariant: Boolean = false
    var sku: ProductSku? = null
    private val session: SessionManager = SessionManager.session()
    /**
     * Index into photoAdapter.media of the next photo to upload. It starts at 1 because index 0 is
     * the null add tile, so with only that tile the size (1) equals this value and isGoodToGo
     * starts no upload.
     */
    private var uploadedDocs = 1

    companion object {
        fun newInstance(
            productOption: ProductOption,
            isVariant: Boolean = false,
            sku: ProductSku? = null
        ): ProductDetailsForm {
            // The values are set as plain properties on the new instance rather than passed
            // through an arguments Bundle.
            val form = ProductDetailsForm()
            form.productOption = productOption
            form.isVariant = isVariant
            form.sku = sku
            return form
        }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_product_details, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Next is enabled as soon as the view exists; validation happens later in isGoodToGo.
        formListener?.enableNext()
        // The hardware id comes from the hosting activity's intent first and falls back to the
        // sku's own hardware_id.
        hardwareId = Utils.getIntentId(activity?.intent, ExtrasTag.hardware_id)
            ?: sku?.hardware_id
        //Icon setup
        val url: String? = productOption?.hash_link
            ?: productOption?.documents?.find { it.localFilePath != null }?.link
        // The icon uses hash_link when present, otherwise the link of the first document that has
        // a local file path; with neither, no image is loaded.
        url?.let {
            Utils.getPicasso(requireContext())
                .load(url).resize(40, 40)
                .into(icon as SelectableRoundedImageView)
        }
        //Label
        product_name.text = productOption?.product_name
        //Photos
        photoAdapter =
            MediaAdapter(activity!!, mutableListOf(null), MediaAdapter.DOCUMENT_IMAGE_VIEW, true) {
                // The media list starts as [null]; tapping that null tile opens the photo source
                // picker.
                if (it == null) {
                    pickMediaItem(true)
                }
            }
        //Photos
        photosRecycler.setHasFixedSize(false)
        photosRecycler.addItemDecoration(SpacesItemDecoration(8))
        photosRecycler.adapter = photoAdapter
        (photosRecycler.layoutManager as? IBuildGridLayoutManager)?.setScrollEnabled(false)
        //Attributes
        skuAttributeOptionTypesAdapter =
            SkuAttributeOptionTypesAdapter(
                activity!! as Context,
                childFragmentManager,
                object : SkuAttributeOptionTypesAdapter.Listener {
                    override fun onAttributeChange(attr: SkuAttributeOption) {
                        // The type is copied so that the shared optionTypes entry is not mutated;
                        // the copy holds only the chosen option. For example, choosing "Red" for
                        // Color leaves productOption with a single Color entry whose options are
                        // [Red].
                        var type = optionTypes?.find { it.id == attr.attribute_option_type_id }?.copy()
                        type?.sku_attribute_options = mutableListOf(attr)
                        if (type != null) {
                            val types = productOption?.sku_attribute_option_types?.toMutableList() ?: mutableListOf()
                            // This replaces any earlier entry for the type with one holding only
                            // the selected option in the product's attribute types.
                            types.removeAll { t -> t.id == type.id }
                            types.add(type)
                            productOption?.sku_attribute_option_types = types
                        }
                    }
                })
        attributesRecycler.adapter = skuAttributeOptionTypesAdapter
        attributesRecycler.setHasFixedSize(false)
        //Variants
        variantAdapter = VariantAdapter(activity!! as Context, VariantClickAction(this))
        variantsRecycler.adapter = variantAdapter
        variantsRecycler.setHasFixedSize(false)
        //Add Variants
        add_variant.setOnClickListener {
            // Variants can only be added once the basic fields pass validation, and
            // getPrimaryProduct first stores the current field values into productOption.
            if (basicDetailsAvailable()) {
                getPrimaryProduct()
                goTo(
                    VariantAttributesActivity::class.java,
                    false,
                    mapOf(ExtrasTag.product_id.name to productOption?.id),
                    REQUEST_CODE_ADD_VARIANTS
                )
            }
        }
        //UoM
        uom.setOnClickListener {
            // Before the units have loaded, uoms is null and the click does nothing.
            val options = uoms?.map { GridSelection(title = it.name, value = it) }?.toMutableList()
                ?: return@setOnClickListener
            BottomSpinner.newInstance(options) { selection ->
                val selected = selection.value as? UnitOfMeasurement
                uom.setText(selected?.name)
                // The tag holds the unit's id value; getPrimaryProduct reads it back with a safe
                // cast to Long, so any other type becomes a null uom_id.
                uom.tag = selected?.id?.`val`()
            }.show(childFragmentManager, "uoms")
        }
        //Fixed price
        fixed_price.setOnCheckedChangeListener { _, checked ->
            unitprice.visibility = if (checked) View.VISIBLE else View.GONE
        }
        // Mode setup comes after initData; variant mode takes precedence over edit mode, and with
        // neither the form stays blank for a new product.
        initData()
        if (isVariant) initVariantDetails()
        else if (sku != null) initEditMode()
    }

    private fun initVariantDetails() {
        // A variant cannot have its own variants or a separate name, so those sections are hidden
        // and the fields are filled from productOption.
        name_col.visibility = View.GONE
        variantsSection.visibility = View.GONE
        listing_title.setText(productOption?.listing_title)
        description.setText(productOption?.listing_description)
        fixed_price.isChecked = productOption?.quotingType == QuotingType.fixed_price
        unitprice.setText(productOption?.price)
        // Only documents with a local file path are shown, appended after the add tile at index 0.
        productOption?.documents?.filter { it.localFilePath != null }?.let {
            photoAdapter.media.addAll(it)
        }
        photoAdapter.notifyDataSetChanged()

        // Variant and edit modes show their own navigator buttons: Next finishes through the
        // update method and Back just closes the activity.
        navigator.visibility = View.VISIBLE
        btn_next.setOnClickListener { updateVariant() }
        btn_back.setOnClickListener { activity?.finish() }
    }

    private fun initEditMode() {
        product_name.text = productOption?.product_name
        listing_title.setText(productOption?.listing_title)
        description.setText(productOption?.listing_description)
        fixed_price.isChecked = productOption?.quotingType == QuotingType.fixed_price
        unitprice.setText(productOption?.price)
        // In edit mode the photos come from the sku rather than from productOption.
        sku?.documents?.filter { it.localFilePath != null }?.let {
            photoAdapter.media.addAll(it)
        }
        photoAdapter.notifyDataSetChanged()
        // Each child sku becomes a variant row, and its position i is passed to
        // ProductOption.fromSku.
        sku?.child_skus?.forEachIndexed { i, childSku ->
            variantAdapter?.items?.add(ProductOption.fromSku(childSku, i))
        }

        variantAdapter?.notifyDataSetChanged()

        // Checked only if every child sku is a parent. A null child list gives false, while an
        // empty list gives true because all() holds for no elements.
        list_idividually.isChecked = sku?.child_skus?.all { it.isParent() } ?: false

        navigator.visibility = View.VISIBLE
        btn_next.setOnClickListener { updateSku() }
        btn_back.setOnClickListener { activity?.finish() }
    }

    private fun initData() {
        // Loads the attribute types for the product between showProgress and hideProgress. The
        // adapter receives copies trimmed to the first three options of each type, so a type with
        // five options shows three.
        SupplierUtils.getAttributeOptions(activity!!,
            productOption!!.id!!, { showProgress() }, { hideProgress() }) { product ->
            val items = product.sku_attribute_option_types.orEmpty()
            optionTypes = items
            val attrs = items.map {
                it.copy(
                    sku_attribute_options = it.sku_attribute_options?.filterIndexed { i, _ -> i < 3 }
                        ?.toMutableList()
                )
            }
            // In variant mode the product's attribute types are replaced by the trimmed copies.
            if (isVariant) {
                productOption?.sku_attribute_option_types =
                    mutableListOf<SkuAttibuteOptionType>().apply {
                        this.addAll(attrs)
                    }
            }
            skuAttributeOptionTypesAdapter?.optionTypes?.apply { clear(); addAll(attrs) }
            skuAttributeOptionTypesAdapter?.notifyDataSetChanged()
        }

        SupplierUtils.getUoMs(activity!!) { uoms ->
            this.uoms = uoms
            // In variant and edit modes the unit field is preselected by matching
            // productOption.uom_id against the loaded units.
            if (isVariant || sku != null) {
                val currUom = uoms.find { it.id?.`val`() == productOption?.uom_id }
                uom.setText(currUom?.name)
                uom.tag = currUom?.id?.`val`()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Only OK results that carry data are handled; anything else is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                if (requestCode == REQUEST_CODE_ADD_VARIANTS) {
                    productOption ?: return
                    addVariants(resultData)
                } else if (requestCode == REQUEST_CODE_EDIT_VARIANTS) {
                    // The edited variant replaces the row with the same unique_variant_id at the
                    // same position; when no row matches, the index is -1 and nothing changes.
                    val item =
                        resultData.getSerializableExtra(ExtrasTag.product_options.name) as ProductOption
                    val index =
                        variantAdapter?.items?.indexOfFirst { (it as ProductOption).unique_variant_id == item.unique_variant_id }
                    if (index != null && index > -1) {
                        variantAdapter?.items?.removeAt(index)
                        variantAdapter?.items?.add(index, item)
                        variantAdapter?.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    private fun addVariants(resultData: Intent) {
        showProgress()
        // Variants are built by AddVariantsTask on a separate thread, with progress shown from
        // this point.
        Thread(AddVariantsTask(this, resultData)).start()
    }

    internal fun createVariant(
        index: Int,
        combos: List<SkuAttributeOption>
    ): ProductOption {
        //Copy the parent
        val variant =
            productOption!!.copy(unique_variant_id = System.currentTimeMillis() * (index + 1))
        val types = variant.sku_attribute_option_types?.toMutableList() ?: mutableListOf()
        // For each chosen option, any type with the same description is dropped and a copy holding
        // just that option is added. For example, parent types Color{Red, Blue} and Size{M} with
        // combo [Red] give Size{M}, Color{Red}. Options whose type is not found in optionTypes are
        // skipped.
        val primaryOpts = combos.map {
            val attr = optionTypes?.find { t -> t.id == it.attribute_option_type_id }?.copy()
            types.removeAll { t -> attr?.attribute_option_type_description == t.attribute_option_type_description }
            attr?.sku_attribute_options = mutableListOf(it)
            attr
        }.filterNotNull()
        types.addAll(primaryOpts)
        variant.sku_attribute_option_types = types

        return variant
    }

    override fun isGoodToGo(): Boolean {
        // If some photos are still pending, the upload chain starts and false is returned;
        // uploadNext later calls updateVariant or updateSku, which re-enter here with the counts
        // equal.
        if (photoAdapter.media.size != uploadedDocs) {
            uploadDocuments()
            return false
        }
        val good = basicDetailsAvailable()

        // The fields are copied into productOption, and outside variant mode the payload is handed
        // to formListener under the product id before the validation result is returned.
        getPrimaryProduct()
        if (!isVariant) {
            val json = payload(productOption!!, isVariant)
            formListener?.updateFormData(
                productOption?.id.toString(),
                json
            )
        }
        return good
    }

    private fun basicDetailsAvailable(): Boolean {
        // Title, description and unit are checked together; on failure the form scrolls back to
        // the top.
        val good = K.validated(
            listing_title, description, uom
        )
        if (!good) scroller.smoothScrollTo(0, 0)

        // A non-variant product needs at least one attribute type, which onAttributeChange adds
        // when the user picks an option.
        if (!isVariant) {
            val attrs = productOption!!.sku_attribute_option_types
            if (attrs == null || attrs.isEmpty()) {
                scroller.smoothScrollTo(attributesRecycler.x.toInt(), attributesRecycler.y.toInt())
                toast("You need to fill in at least one attribute")
                return false
            }
        }
        return good
    }

    private fun payload(opt: ProductOption, child: Boolean): JSONObject {
        val json = JSONObject()
        // sku_type is "Child" only for a child payload while list_idividually is unchecked; the
        // top-level call and every row listed individually are "Parent".
        val isSKUParent = list_idividually.isChecked
        json.put("hardware_id", hardwareId?.`val`())
        json.put("product_options_id", opt.id?.`val`())
        json.put("uom_id", opt.uom_id)
        json.put("sku_name", opt.listing_title)
        json.put("sku_description", opt.listing_description)
        json.put("sku_type", if (child && !isSKUParent) "Child" else "Parent")
        json.put("supplier_product_featured", 0)
        json.put("quoating_type", opt.quotingType?.toKey())
        // A missing price is sent as 0.0.
        json.put("price_per_unit", opt.price?.toDouble() ?: 0.0)
        json.put("currency", session.currentUserCurrency.id)
        val attrs = JSONArray()
        opt.sku_attribute_option_types?.forEach { attrs.put(it.toUpdatedJson()) }
        json.put("sku_attribute_option_types", attrs)
        if (opt.documents.isNotEmpty()) {
            // The first document becomes the featured image; its id must already be set by the
            // upload chain.
            json.put("featured_image_id", opt.documents.first().id!!.`val`())
            val docs = JSONArray()
            opt.documents.forEach { docs.put(it.toSerialJSON()) }
            json.put("documents", docs)
        }
        val opts = JSONArray()
        // Types with no selected option are skipped, and each remaining type contributes only its
        // first option.
        opt.sku_attribute_option_types
            ?.filter { !it.sku_attribute_options.isNullOrEmpty() }
            ?.map {
                JSONObject().apply {
                    put("attribute_option_type_id", it.id)
                    put("attribute_option_id", it.sku_attribute_options!!.first().id)
                    put(
                        "attribute_description", SupplierUtils.describeByType(
                            listOf(it)
                        )
                    )
                }
            }?.forEach(opts::put)
        json.put("attributes_json", opts)
        // The top-level payload nests one payload per variant row under child_skus. A child
        // payload carries variant_id only when it is a real child.
        if (!child) {
            val variants = JSONArray()
            variantAdapter?.items?.map { it as ProductOption }?.forEach {
                variants.put(payload(it, true))
            }
            json.put("child_skus", variants)
        } else if (!isSKUParent) json.put("variant_id", opt.unique_variant_id)
        return json
    }

    private fun getPrimaryProduct(): ProductOption {
        // Copies the view values into productOption. Photos are appended only when they have an
        // uploaded id and are not already in its documents, so repeated calls do not duplicate
        // them.
        productOption?.quotingType =
            if (fixed_price.isChecked) QuotingType.fixed_price else QuotingType.required
        productOption?.price = unitprice.getNumberValue()?.toDouble()
        productOption?.listing_description = description.getValue()
        productOption?.listing_title = listing_title.getValue()
        productOption?.uom_id = uom.tag as? Long?
        productOption?.documents?.addAll(photoAdapter.media.filterNotNull()
            .map { it as Document }
            .filter { it.id != null && productOption?.documents?.contains(it) != true })
        return productOption!!
    }

    private fun uploadDocuments() {
        // The upload chain always restarts at index 1; documents that already have an id are
        // skipped in docUpload.
        uploadedDocs = 1
        docUpload(photoAdapter.media[uploadedDocs] as? Document)
    }

    private fun docUpload(document: Document?) {
        // Only documents without a server id are uploaded. On success the id is written onto the
        // media item with the same local path, so a later pass skips it. Null entries and already
        // uploaded documents go straight to the next index.
        if (document != null && document.id == null) {
            SupplierUtils.uploadFile(activity!!, document, { showProgress(it) },
                { hideProgress() }) { uploadedDocumentId ->
                photoAdapter.media.filterNotNull().map { it as Document }
                    .find { it.localFilePath == document.localFilePath }?.id =
                    ID.Document.wrap(uploadedDocumentId)
                uploadNext()
            }
        } else uploadNext()
    }

    private fun uploadNext() {
        // With media [null, A, B], the counter moves 1 → 2 → 3, and at 3, equal to the size, the
        // chain ends.
        uploadedDocs += 1
        if (uploadedDocs == photoAdapter.media.size) {
            formListener?.proceed()
            // After the last upload the form proceeds, and in variant or edit mode it finishes
            // through the matching update method.
            if (isVariant) updateVariant()
            else if (sku != null) updateSku()
        } else
            docUpload(photoAdapter.media[uploadedDocs] as? Document)
    }

    private fun updateVariant() {
        // Returns the whole edited ProductOption as a Serializable extra so onActivityResult can
        // replace the matching row.
        if (isGoodToGo()) {
            val i = Intent()
            Utils.putIntentExtra(i, ExtrasTag.product_options, productOption as Serializable?)
            activity?.setResult(Activity.RESULT_OK, i)
            activity?.finish()
        }
    }

    private fun updateSku() {
        // Returns the payload as a JSON string under the data extra, then closes the activity.
        if (isGoodToGo()) {
            val i = Intent()
            Utils.putIntentExtra(i, ExtrasTag.data, payload(productOption!!, isVariant).toString())
            activity?.setResult(Activity.RESULT_OK, i)
            activity?.finish()
        }
    }

    private fun pickMediaItem(photos: Boolean) {
        val options = mutableListOf<GridSelection>()
        if (photos) {
            options.add(
                GridSelection(
                    iconRes = R.drawable.ic_camera_blue,
                    title = getString(R.string.take_picture),
                    value = 0
                )
            )
            options.add(
                GridSelection(
                    iconRes = R.drawable.ic_image,
                    title = getString(R.string.upload_photo),
                    value = 1
                )
            )
        } else
            options.add(
                GridSelection(
                    iconRes = R.drawable.ic_doc,
                    title = getString(R.string.upload_document),
                    value = 2
                )
            )

        val spinner = BottomSpinner.newInstance(options) {
            // The selection values map 0 to the camera, 1 to the photo picker and 2 to the
            // document picker; this form only opens the photo choices.
            when (it.value as? Int) {
                0 -> dispatchTakePictureIntent()
                1 -> openPicker(true)
                2 -> openPicker()
            }
        }
        spinner.show(childFragmentManager, "photos")
    }

    override fun addImage(image: Document) {
        // New images go to index 1, right after the add tile, stamped with the current time; the
        // size change makes isGoodToGo start a new upload pass.
        image.createdAt = Calendar.getInstance().time
        photoAdapter.media.add(1, image)
        photoAdapter.notifyItemInserted(1)
    }
}
