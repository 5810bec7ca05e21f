/*
 * Lets a user register a bank account for withdrawals by picking a bank, entering an account
 * number and account name, and optionally attaching a photo, then posting it all as a multipart
 * form. onCreate wires the listeners and calls getAllBanks, which fills banks through a Volley
 * request. The bank_name picker is built from banks and sets selectedBank. A picked or captured
 * image arrives in onActivityResult and sets loaded_photo_path. The action button validates the
 * fields and calls addBankDetails, which reads selectedBank and loaded_photo_path, posts with
 * OkHttp and, on success, returns result code 245 and finishes.
 */
package global.ibuild.modules.payments_module.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request.Method
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.payments_module.models.BankModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_add_bank_details.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AddBankDetailsActivity : BaseActivity() {

    /**
     * Path of the image to upload; set by onActivityResult and read by addBankDetails, and null
     * means no file part is sent.
     */
    var loaded_photo_path: String? = null
    /**
     * Downscaled preview shown in check_images; the upload reads the file at loaded_photo_path,
     * not this bitmap.
     */
    var bitmap: Bitmap? = null
    /**
     * Bank chosen in the picker; it is assigned only in the BottomSpinner callback and is returned
     * to the caller after a successful save.
     */
    var selectedBank : BankModel? = null
    /**
     * Filled only by getAllBanks, which appends without clearing, so a second call would list
     * every bank twice.
     */
    val banks = mutableListOf<BankModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the slide animation applies to this activity's entrance.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bank_details)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        toolbar.setTitle(getString(R.string.add_bank_account_for_withdrawal))

        add_image.setOnClickListener(object : IbuildClickListener(this){
            override fun Click(view: View?) {
                choosePhoto()
            }

        })

        getAllBanks()

        btn_action.setOnClickListener(object : IbuildClickListener(this){
            override fun Click(view: View?) {

                // Checks run in order and stop at the first failure: bank, then account number
                // (inline field error), then account name (toast).
                if (bank_name.getText().length == 0) {
                    Utils.toast(
                        this@AddBankDetailsActivity,
                        getString(R.string.bank_name_cannot_be_empty)
                    )
                } else if (account_number.getText() == null || account_number.getText()!!.length == 0) {
                    account_number.setError("Account Number cannot be empty")
                } else if (account_name.getText() == null || account_name.getText()!!.length == 0) {
                    Utils.toast(
                        this@AddBankDetailsActivity,
                        getString(R.string.account_name_cannot_be_empty)
                    )
                } else {
                    //do send the request
                    addBankDetails(selectedBank!!.id, account_number.getText().toString(), account_name.getText().toString())
                }

            }

        })

        bank_name.setOnClickListener(object: IbuildClickListener(this){

            override fun Click(view: View?) {
                // Each bank is wrapped with its model as the value, so the picker callback can
                // recover the full BankModel and not just the name.
                val allBanks = banks.map {
                    GridSelection(null, it.bank_name, null, false, it)
                }
                BottomSpinner.newInstance(
                    allBanks.toMutableList(),
                    selectedBank,
                    null
                ) {

                    // The safe cast gives null if the chosen item's value is not a BankModel,
                    // while the title is still written to the field.
                    selectedBank = it.value as? BankModel
                    bank_name.setText(it.title)

                }.show(supportFragmentManager, "bank_names")
            }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CHOOSE_PHOTO) {

            if (resultCode == RESULT_OK) {
                try {
                    // A missing Intent or Uri ends handling here, leaving the preview and path as
                    // they were.
                    val selectedImageUri: Uri = data?.data ?: return
                    val projection = arrayOf(MediaStore.MediaColumns.DATA)
                    // A null cursor throws here and lands in the catch block, which restores the
                    // add button.
                    val cursor = contentResolver.query(selectedImageUri, projection, null, null, null)!!
                    cursor.moveToFirst()
                    // The DATA column gives a filesystem path; the saveFileInStorage callback
                    // below replaces it with the stored copy's path once it runs.
                    loaded_photo_path = cursor.getString(cursor.getColumnIndex(projection[0]))
                    cursor.close()
                    bitmap = K.decodedBitmap(
                        loaded_photo_path,
                        300, 300, 70
                    )
                    check_images.setImageBitmap(bitmap)
                    add_image.visibility = View.GONE
                    check_images.visibility = View.VISIBLE
                    // After this copy the upload points at the saved file instead of the media
                    // store path.
                    Utils.saveFileInStorage(selectedImageUri, this) { file ->
                        loaded_photo_path = file.absolutePath
                    }

                } catch (e: java.lang.Exception) {
                    // On any failure the add button is shown again and the preview hidden, so the
                    // user can retry.
                    Utils.toast(
                        this,
                        R.string.unable_to_load_image,
                        "3",
                        loaded_photo_path
                    )
                    add_image.visibility = View.VISIBLE
                    check_images.visibility = View.GONE
                }
            }
        }else if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // A null camera path leaves both the preview and loaded_photo_path unchanged.
                if(mCurrentPhotoPath != null){
                    bitmap = K.decodedBitmap(
                        mCurrentPhotoPath,
                        300, 300, 70
                    )
                    check_images.setImageBitmap(bitmap)
                    loaded_photo_path = mCurrentPhotoPath
                    add_image.visibility = View.GONE
                    check_images.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun getAllBanks(){
        // The bank list is filtered by the country stored in the session, passed as a query
        // parameter.
        val url: String = AppConfig.GET_ALL_BANKS() + "?country_id=" + session.userCountryId
        // The spinner on the field is hidden on both the success and the error path below.
        bank_name.showProgress()
        val req: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Method.GET,
            url, false, null, false, null, Response.Listener<JSONObject> { response: JSONObject ->

                val goodTogo = AppConfig.isResponseGoodToProceed_THOROUGH(response, this@AddBankDetailsActivity)
                // Rows are parsed only when the response check passes, and the progress is hidden
                // either way.
                if (goodTogo!!) {
                    try {
                        val data: JSONArray = response.getJSONArray("data")
                        val len = data.length()
                        for (i in 0 until len){
                            val modelll = BankModel.fromJson(Utils.getJSONObject(data, i))
                            banks.add(modelll)
                        }

                    }catch (e: java.lang.Exception){
                        // A parse error partway through keeps the banks already added and reports
                        // the error without stopping.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response)
                    }
                }

                bank_name.hideProgress()

            },
            Response.ErrorListener { error: VolleyError? ->
                bank_name.hideProgress()
                Utils.toast(this, getString(R.string.error_messageunknown))

            }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@AddBankDetailsActivity)
            }

        }
        // The first argument is the initial timeout in milliseconds, and retries and backoff use
        // Volley's defaults.
        req.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        AppController.getInstance().addToRequestQueue(req)
    }

    private fun addBankDetails(
        bank_id: ID,
        account_number: String,
        name_on_account: String,
    ){
        // Paired with hideProgress in every OkHttp callback branch.
        showProgress()
        val client = AppConfig.OkHttpClient(false)

        val url = AppConfig.GET_ALL_BANKS_ACCOUNTS() + "/withimage/"

        var jsonObject = JSONObject()
        try {
            jsonObject.put("bank_id", bank_id)
            jsonObject.put("account_number", account_number)
            jsonObject.put("currency", session.currentUserCurrency.id)
            jsonObject.put("country_id", session.userCountryId)
            jsonObject.put("name_on_account", name_on_account)
            // Exactly one owner key is sent: business_id for a contractor session, user_id
            // otherwise.
            if(session.userTypeCurrentlyLoggedIn == AppConfig.contractor){
                jsonObject.put("business_id", session.businessLoggedInId)
            }else{
                jsonObject.put("user_id", session.user.uuid)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // The JSON built so far is still sent below.
            ExceptionHandler.handleAndContinue(e, this, bank_id, url, jsonObject, this)
        }
        // The account fields travel as one JSON string in the "body" form part, next to any file
        // part.
        val formBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("body", jsonObject.toString())

        val file = if (loaded_photo_path != null) File(loaded_photo_path) else null
        // A file is attached only if the path is set and the file exists on disk.
        if (loaded_photo_path != null && file != null && file.exists()) {
            // The suffix test is case-sensitive, so "scan.png" is sent as image/png but "scan.PNG"
            // as image/jpeg.
            val MEDIA_TYPE_PNG = MediaType.parse(if (loaded_photo_path!!.endsWith("png")) "image/png" else "image/jpeg")
            formBody.addFormDataPart("file[]", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file))
        }

        var request = Request.Builder()
            .url(url)
            .headers(Headers.of(AppConfig.getHeadersForJsonUSER(session, this)))
            .post(formBody.build())
            .build()

        // OkHttp calls these methods on a background thread, so the success and error UI work is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                toast(getString(R.string.failed_try_again))
                Utils.logInternal(e)

                hideProgress()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: okhttp3.Response) {
                // The body can be read only once, so its text is kept for parsing and logging.
                val responseText: String? = response.body()?.string()
                if (null != responseText) {
                    Log.e("here ", "" + responseText)
                    // A body that is not JSON shows a retry toast, hides progress and returns
                    // early.
                    val json = try {
                        JSONObject(responseText)
                    } catch (e: JSONException) {
                        toast(getString(R.string.failed_try_again))
                        hideProgress()
                        return
                    }
                    val goodToGo = AppConfig.isResponseGoodToProceed_Without_Message(json,this@AddBankDetailsActivity)

                    if (goodToGo) {
                        runOnUiThread(object: Runnable{
                            override fun run() {
                                toast(Utils.getMessage(json))

                                val lt = Intent()
                                lt.putExtra("selected", selectedBank as Serializable?)
                                // Result code 245 tells the launching screen that an account was
                                // saved, with the selected bank in the "selected" extra.
                                setResult(245, lt)
                                finish()

                            }

                        })
                    } else {
                        runOnUiThread(object: Runnable{
                            override fun run() {
                                toast(Utils.getStatusMessage(json))
                            }

                        })

                    }
                }
                // Reached after both branches and when the body is null.
                hideProgress()
            }
        })
    }

    /**
     * Encodes the bitmap as PNG bytes; a null bitmap throws at the !! below.
     */
    private fun getFileDataFromDrawable(bitmap: Bitmap?): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }

}
