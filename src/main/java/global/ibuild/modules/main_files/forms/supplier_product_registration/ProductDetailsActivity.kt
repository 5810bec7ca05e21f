/*
 * Registers product SKUs for one hardware through a multi-step form, charges the user's wallet for
 * them, then posts each SKU to the server. onCreate reads product options and existing SKUs from
 * the intent, prefills jsonData with the existing SKUs, and adds one form per option plus a review
 * page. postData collects the SKUs and opens the wallet sheet until the payment has gone through;
 * pay then sets paid and calls postData again, which uploads the SKUs one by one. parentRshp links
 * product options to parent SKU ids, so that each child SKU is sent with its parent's id.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.content.Intent
import android.os.Bundle

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.toJsonArray
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.ceil

class ProductDetailsActivity:FormActivity() {
	private lateinit var productOptions: List<ProductOption>
	var TAG: String=javaClass.simpleName
	private val products=mutableListOf<ProductSku>()
	private var existingProducts:List<ProductSku> = emptyList()
	private var hardwareId: ID.Hardware?=null
	private var stage=0
	/**
	 * Position in products of the SKU being uploaded. It only moves forward after a successful
	 * response, so a later postData picks up where a failure stopped.
	 */
	private var uploadIndex=0
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setFullScreenLoader(true)
		supportActionBar?.title=getString(R.string.product_registration)
		setFinalButtonText(getString(R.string.add_products))
		setEnableBackButton(false)
		hardwareId=Utils.getIntentId(intent,ExtrasTag.hardware_id)
		makeProgressMandatory()
		var s=Utils.getIntentString(intent, ExtrasTag.product_options)
		productOptions=JSONArray(s).asList().map { ProductOption.fromJson(JSON(it)) }
		s=Utils.getIntentString(intent,ExtrasTag.products)
		existingProducts=JSONArray(s).asList().map {
			val sku = ProductSku.fromJson(JSON(it))
			// The server id is dropped from the prefilled data; the SKU is still keyed by that id
			// in jsonData.
			sku.raw?.remove("id")
			sku.attributes_json=sku.sku_attributes?.map { it.toUploadJson() }?.toMutableList()
			if(sku.raw!=null) {
				if(!sku.attributes_json.isNullOrEmpty()) sku.raw?.put("attributes_json", sku.attributes_json?.toJsonArray())
				// The raw data keeps the SKU's existing hardware id value, while the SKU object is
				// switched to the hardware from the intent.
				sku.raw?.put("hardware_id",sku.hardware_id?.`val`())
				sku.hardware_id=hardwareId
			}
			val parentId=sku.product_options_id
			val parentSkuId=sku.parent_sku_id
			// A child that already names its parent seeds the map, so new children under the same
			// option can resolve their parent SKU.
			if(!sku.isParent() && parentId!=null && parentSkuId!=null) parentRshp[parentId]=parentSkuId
			jsonData.put(sku.id.toString(), sku.raw)
			sku
		}
		// Form tags are the option indexes "0", "1" and so on, with the review page added last.
		productOptions.forEachIndexed { i, it -> addForm(i.toString(), ProductDetailsForm.newInstance(it)) }
		addForm("review", ReviewProductsFragment())
	}
	
	override fun postData(data: JSONObject, fromButton: Boolean) {
		disableNext()
		Utils.LogI(TAG,"uploading")
		// products is only filled while empty, so when pay calls postData again after payment, the
		// list is not collected twice.
		if(products.isEmpty()) {
			val keys=data.keys()
			while (keys.hasNext()){
				val k=keys.next()
				val v=Utils.getJSONObject(data,k)
				val sku=ProductSku.fromJson(v)
				products.add(sku)
			}
			val list= mutableListOf<ProductSku>()
			// Child SKUs nested in parents are added after all top-level entries, so they come
			// later in the upload order.
			products.filter { !it.child_skus.isNullOrEmpty() }.forEach { it.child_skus?.let { it1 -> list.addAll(it1) } }
			products.addAll(list)
		}
		// Before payment, the wallet sheet only asks for confirmation; its success listener starts
		// pay, and nothing is uploaded yet.
		if(!paid) {
			val cost=getCost()
			BottomSheetWallet.newInstance(BottomSheetWallet.Action.SUPPLIER_PRODUCTS, null,
				message = getString(R.string.confirm_products_message,products.size.toString(),cost.prettyString()),
				successListener = { pay() }
			).show(supportFragmentManager,"pin")
			enableNext()
			return
		}
		enableNext()
		val parents=products.filter { it.isParent() }
		val children=products.filter { !it.isParent() }
		uploadNextSku()
	}
	// Uploads the SKU at uploadIndex, then moves on to the next one until all are uploaded
	private fun uploadNextSku() {
		val sku=products[uploadIndex]
		// A child looks up its parent SKU id by product option. This only works once that parent
		// is in parentRshp, from existing data or from an earlier upload.
		if(!sku.isParent()) {
			stage=2
			sku.parent_sku_id=parentRshp[sku.product_options_id]
		}
		ApiUtils.Builder(this).url(AppConfig.SKUS()).post(sku.toPayload(hardwareId))
			.showProgress { showProgress(getString(R.string.uploading_args, sku.sku_name)) }
			.onError { hideProgress() }
			.build { response, data ->
				if(AppConfig.isResponseGoodToProceed_Without_Message(response,this)) {
					uploadCount++
					if(sku.isParent()) {
						// The returned sku_id is stored under its product option so that later
						// children in the list can use it.
						parentRshp[ID.ProductOption.wrap(Utils.getLong(data,"product_options_id"))]=ID.ProductSku.wrap(Utils.getLong(data,"sku_id"))
					}
					// The upload ends when the count of successful responses equals the number of
					// SKUs.
					if(uploadCount==products.size) {
						setResult(RESULT_OK)
						showSuccess(getString(R.string.congratulations)
							,getString(R.string.you_have_successfully_registered_your_products)
							,getString(R.string.return_to_hardware)
							,R.drawable.ic_success_wallet
						)
						hideProgress()
					} else {
						uploadIndex++
						uploadNextSku()
					}
				} else hideProgress()
			}
	}
	/**
	 * Sends all given SKUs as one batched request. When children are given, it sends them in a
	 * second call with null children, which ends the chain.
	 */
	private fun uploadSkus(parents:List<ProductSku>,children:List<ProductSku>?) {
		val params= mutableListOf<JSONObject>()
		parents.forEach {
			params.add(Utils.toJsonObject("method","POST"
															,"url",AppConfig.SKUS()
															,"body",it.toPayload(hardwareId)
															,"stop_on_error",true)
			)
		}
		// Each entry is a POST to the SKU endpoint with stop_on_error set.
		val batched=Utils.makeSimpleListQueryBody(session,*params.toTypedArray())
		showProgress(getString(R.string.uploading___))
		val request=Utils.makeSimpleListQuery(session
															 ,this
															 ,Response.Listener {
																 Utils.LogI(TAG,"Response: ",it)
																 dismissProgress()
																 
																 try {
																	 val data = it.optJSONArray("data")
																	 if(data!=null){
																		 Utils.LogI(TAG,data)
																		 if (!AppConfig.isResponseGoodToProceed_THOROUGH(it,this)) return@Listener
																		 val list=data.asList()
																		 // Only entries that pass the response check are used
																		 // to get product_options_id and sku_id pairs.
																		 val list2=list.filter { itd -> AppConfig.isResponseGoodToProceed_THOROUGH(itd,this)
																		 }.map {  Utils.getJSONObject(it,"data")}
																		 val p=list2.map { ID.ProductOption.wrap(Utils.getLong(it,"product_options_id")) to ID.ProductSku.wrap(Utils.getLong(it,"sku_id")) }
																		 //update our reference
																		 p.forEach {
																			 // An existing mapping is kept and is never
																			 // overwritten by a batch result.
																			 if(!parentRshp.containsKey(it.first)) parentRshp[it.first]=it.second
																		 }
																		 if(p.isNotEmpty() && children!=null && children.isNotEmpty()){
																			 setResult(RESULT_OK)
																			 children.forEach {
																				 it.parent_sku_id=parentRshp[it.product_options_id]
																			 }
																			 stage = 2
																			 uploadSkus(children, null)
																		 } else if(p.isNotEmpty()) {
																			 setResult(RESULT_OK)
																			 showSuccess(getString(R.string.congratulations)
																								,getString(R.string.you_have_successfully_registered_your_products)
																								,getString(R.string.return_to_hardware)
																								,R.drawable.ic_success_wallet
																			 )
																		 } else Utils.toast(this,R.string.failed_try_again)
																	 }
																	 
																 }catch (e:Exception){
																	 if(Utils.unattached(e)) return@Listener
																	 ExceptionHandler.handleAndContinue(e,this,this,params,it)
																 }
																 
															 },
															 Response.ErrorListener {
																 dismissProgress()
																 Utils.toast(this,AppConfig.getVolleyErrorMessageToDisplay(it))
															 },
															 batched
		)
		// Zero initial timeout and at most one retry for the batched request.
		request.retryPolicy=DefaultRetryPolicy(0,1,1f)
		AppController.getInstance().addToRequestQueue(request)
	}
	private var paid=false
	private fun pay(){
		val amount=getCost()
		val availableBalance=session.currentWalletAvailableBalance
		// If available balance minus cost is negative, the shortfall is passed on. For example, a
		// balance of 300 and a cost of 500 gives 200.
		if(Utils.subtract(availableBalance,amount).LT0()) {
			insufficientBalance(Utils.subtract(amount,availableBalance))
			Utils.toast(this,R.string.insufficient_funds)
			return
		}
		payFor(TransactionType.SUPPLIER_PRODUCT_REGISTRATION,amount,{
			// Setting paid first makes the repeated postData skip the wallet sheet and go to the
			// upload.
			paid=true
			postData()
		},{
			hideProgress()
			Utils.toast(this,it)
		})
	}
	val parentRshp = mutableMapOf<ID.ProductOption, ID.ProductSku>()
	private fun getCost():CurrencyQuantity{
		// The charge for one block is the transaction charge on a zero base amount in the user's
		// currency.
		val amount=AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.SUPPLIER_MODULE_SUBSCRIPTION
			, CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency), Utils.MC_LIABILITIES
		)!!
		// One charge is made per started block of 20 SKUs: 20 SKUs give ceil(1.0)=1, 45 give
		// ceil(2.25)=3, and none give 0.
		return Utils.times(amount, ceil(products.size/20.0))
	}
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// After a successful M-Pesa result, the balance is reloaded and payment is tried again,
		// whether the top-up state is success or pending.
		if(requestCode == Mpesa.MPESA_REQUESTCODE &&resultCode== RESULT_OK) {
			val state=Utils.getIntentInt(data, ExtrasTag.state,Mpesa.STATE_PENDING)
			val amount=Utils.getIntentString(data, ExtrasTag.amount)
			val checkoutId=Utils.getIntentString(data, ExtrasTag.checkout_id)
			val msg=Utils.getIntentString(data, ExtrasTag.msg)
			if(state==Mpesa.STATE_SUCCESS) toastLong(getString(R.string.success_proceeding_with_pay))
			else if(msg!=null) toast(msg)
			loadWalletBalance { pay() }
		}
	}
	/**
	 * Counts SKUs that uploaded successfully; it is compared against products.size to decide when
	 * the upload is done.
	 */
	private var uploadCount=0
	override fun onBackPressed() {
		// Back is blocked while loading, so an upload in progress is not left.
		if(!loading)super.onBackPressed()
		else toast(getString(R.string.please_wait))
	}
}
