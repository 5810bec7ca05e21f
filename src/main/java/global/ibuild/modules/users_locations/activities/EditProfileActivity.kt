/*
 * Lets the signed-in user edit their profile and sends the changes to the server as one batched
 * request. The form is filled from the session user, and any field edit turns on the submit
 * button. If the phone number differs from the stored one, a PATCH request starts an OTP, and only
 * a successful verification leads to the save. Photo picking or capture starts a background upload
 * whose returned id is kept in avatar and sent with the next save, while location picking fills
 * the country, county and sub-county fields and their tags. Workers also get an embedded skills
 * fragment whose specs join the same batch.
 */
package global.ibuild.modules.users_locations.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.users_locations.ProfileListener
import global.ibuild.modules.users_locations.fragments.OtpVerificationBottomDialog
import global.ibuild.modules.users_locations.fragments.WorkerProfileFragment
import kotlinx.android.synthetic.main.activity_profile_edit.*
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Works as the ProfileListener for its fields and the worker fragment, so any onFieldUpdate call
 * enables submit.
 */
class EditProfileActivity : BaseActivity(), ProfileListener {
    /**
     * Replaced by the parsed server user after each successful save, so later comparisons of email
     * and phone use the saved values.
     */
    private var mUser: UserModel = session.user
    private val userType: UserRoleModel = session.userTypeCurrentlyLoggedIn
    private val TAG = javaClass.simpleName

    /**
     * Server id of the last uploaded avatar; it stays null until an upload response parses, and it
     * is cleared after a successful save so the same id is not sent again.
     */
    private var avatar: Long? = null
    private var selectedFilePath: String? = null
    /**
     * Null until a date is picked, and dob is sent only when it is set, so the text loaded from
     * mUser.dob alone never changes the saved date.
     */
    private var mDob : Date? = null
    private var workerProfileFragment: WorkerProfileFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        supportActionBar?.title = getString(R.string.args_profile, mUser.first_name)

        // initData must run before initUI, because initUI attaches change listeners and the
        // initial text assignments should not count as edits.
        initData()
        initUI()
    }

    private fun initUI() {
        Utils.setOnClickListener(cancel, View.OnClickListener {
            finish()
        })
        Utils.setOnClickListener(submit, View.OnClickListener {
            // The comparison ignores case, so only a real change of the number sends the user
            // through OTP; otherwise the save starts with an empty spec array.
            if (!mUser.phone_no.equals(phone_number.text, true)) {
                initiateOtp()
            } else {
                submitData(Utils.ja())
            }
        })
        Utils.setOnClickListener(dob, View.OnClickListener {
            datePicker()
        })
        // 3434 is the request code of the location picker
        Utils.setOnClickListener(country, View.OnClickListener {
            goTo(SharedMainActivity::class.java, mapOf(ExtrasTag.name.name to ActivityName.LOCATION_PICKER), false, 3434)
        })
        Utils.setOnClickListener(sub_county, View.OnClickListener {
            goTo(SharedMainActivity::class.java, mapOf(ExtrasTag.name.name to ActivityName.LOCATION_PICKER), false, 3434)
        })
        Utils.setOnClickListener(camera, View.OnClickListener {
            // The third entry has value 2 and matches no branch below, so choosing it does
            // nothing.
            BottomSpinner.newInstance(
                    mutableListOf(
                            GridSelection(title = getString(R.string.take_picture), iconRes = R.drawable.ic_camera_blue, value = 0),
                            GridSelection(title = getString(R.string.upload_photo), iconRes = R.drawable.ic_gallery, value = 1),
                            GridSelection(title = "", value = 2)
                    )
            ) {
                when (it.value) {
                    0 -> {
                        dispatchTakePictureIntent()
                    }
                    1 -> {
                        //Explicitly only pick photos from the gallery
                        val intent = Utils.Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        Utils.startActivityForResult(this, Intent.createChooser(intent, getString(R.string.pick_some_photos_from_your_gallery)), CHOOSE_PHOTO)
                        IbuildLocatingAppCompatActivity.dialog.dismiss()
                    }
                }
            }.show(supportFragmentManager, "ss")
        })
        // Listeners are attached one second later, so only edits made after that delay enable
        // submit.
        Handler().postDelayed({
            first_name.setOnData {
                onFieldUpdate()
            }
            last_name.setOnData {
                onFieldUpdate()
            }
            email.setOnData {
                onFieldUpdate()
            }
            phone_number.setOnData {
                onFieldUpdate()
            }
            country.setOnData {
                onFieldUpdate()
            }
            sub_county.setOnData {
                onFieldUpdate()
            }
            national_id.setOnData {
                onFieldUpdate()
            }
        }, 1000)
    }

    override fun onFieldUpdate() {
        submit.isEnabled = true
    }

    /**
     * With partialUpdate true, only the text fields are refreshed, and the avatar reload and
     * fragment add are skipped; calling it in full again would add a second fragment instance.
     */
    private fun initData(partialUpdate : Boolean = false) {
        first_name.text = mUser.first_name
        last_name.text = mUser.last_name
        phone_number.text = mUser.phone_no
        // The phone field is disabled here on every call, including the refresh after a save.
        phone_number.isEnabled = false
        national_id.text = mUser.national_id_no
        email.text = mUser.email_address
        dob.text = mUser.dob
        country.text = mUser.country?.localize(this)
        sub_county.text = mUser.subcounty_name
        if (partialUpdate)
            return

        if (Utils.present(mUser.avatar_url)) {
            Utils.getPicasso(this)
                    .load(mUser.avatar_url)
                    .placeholder(R.drawable.default_avatar)
                    .into(profile_photo)
        }
        if (userType == AppConfig.worker) {
            // An existing fragment instance is reused, and editMode tells it to show its editable
            // form.
            workerProfileFragment = workerProfileFragment ?: WorkerProfileFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ExtrasTag.editMode.name, true)
                }
            }
            addFragment(workerProfileFragment!!)
        }
    }

    /**
     * Appends the user PUT, and for workers the skills specs, to whatever specs already holds,
     * then posts the whole array through makeSimpleListQuery.
     */
    private fun submitData(specs: JSONArray) {
        Utils.LogI("LIST_SPECS", specs)
        val body = Utils.jo(
                "first_name", first_name.text,
                "last_name", last_name.text,
                "national_id_no", national_id.text
        )
        if (!mUser.email_address.equals(email.text, true)) {
            body.put("email_address", email.text)
        }
        if (avatar != null) {
            body.put("avatar", avatar!!)
        }
        // A location is sent only when a tag was set by the location picker and the field
        // validates, so text loaded from the user alone never sends an id.
        if (country.tag != null && country.valid()) {
            body.put("country_id", country.tag.toString())
        }
        if (sub_county.tag != null && sub_county.valid()) {
            body.put("subcounty_id", sub_county.tag.toString())
        }
        if (county.tag != null && county.valid()) {
            body.put("county_id", county.tag.toString())
        }
        if (mDob != null) {
            body.put("dob", Utils.userStringFromDate(mDob!!))
        }
        // stop_on_error false is passed with the PUT entry, so the batch is asked to go on to the
        // skills entries even if this one fails.
        specs.put(
                Utils.toJsonObject(
                        "method", "PUT",
                        "url", AppConfig.USERS_LISTS() + "/" + mUser.uuid,
                        "body", body,
                        "stop_on_error", false
                )
        )
        if (userType == AppConfig.worker) {
            workerProfileFragment!!.skillsSpecs()?.apply {
                specs.put(this)
            }
        }
        showProgress()
        val request = Utils.makeSimpleListQuery(session, this,
                Response.Listener<JSONObject> { response ->
                    Utils.LogI(TAG, response)
                    if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@EditProfileActivity)) {
                        // The updated user is read from the first batch result's own data object;
                        // if that path is missing, nothing is reset and only the progress is
                        // hidden.
                        Utils.getJSONObject(Utils.getJSONObject(response.optJSONArray("data"), 0), "data")?.apply {
                            mUser = UserModel.fromJson(this, true, true)
                            avatar = null
                            selectedFilePath = null
                            Utils.toast(this@EditProfileActivity, this@EditProfileActivity.getString(R.string.success))
                            submit.isEnabled = false
                            // RESULT_OK is set only after a successful save, so the caller gets it
                            // only when the profile changed.
                            setResult(Activity.RESULT_OK)
                            initData(true)
                        }
                    }
                    hideProgress()
                }, specs)
        // Timeout of 0 ms and at most one retry; the same values are used for the OTP request.
        request!!.retryPolicy = DefaultRetryPolicy(
                0,
                1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun datePicker() {
        val now = Calendar.getInstance(Utils.getDefaultTimeZone())
        val datePickerDialog = DatePickerDialog(
            this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                now.set(Calendar.YEAR, year)
                now.set(Calendar.MONTH, monthOfYear)
                now.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                mDob = now.time
                onFieldUpdate()
                dob.text = Utils.toMySqlDateString(mDob!!)
            }, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DATE]
        )
        val mDatePicker = datePickerDialog.datePicker
        // maxDate is taken from now before the listener changes it, so dates after today cannot be
        // chosen.
        mDatePicker.maxDate = now.timeInMillis
        datePickerDialog.show()
    }

    private fun initiateOtp() {
        showProgress(getString(R.string.sending_verification_code___))
        val baseUrl = AppConfig.USERS_LISTS()
        // The path uses session.userId, while submitData's PUT uses mUser.uuid.
        val url = baseUrl + "/" + session.userId.`val`() + "/phone/initiateupdate"
        val errorMessage = getString(R.string.unable_to_send_otp)
        val body = JSONObject()
        body.put("phone_no", phone_number.text)
        val request = object : IbuildJsonObjectRequest(
            Request.Method.PATCH, url, body,
            Response.Listener { response ->
                Utils.LogI(TAG, response)
                dismissProgress()
                // A response that fails the check and a network error both end in the same toast,
                // and verifyOtp runs only on success.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this@EditProfileActivity)) {
                    verifyOtp()
                } else {
                    Utils.toast(this@EditProfileActivity, errorMessage)
                }
            },
            Response.ErrorListener {
                dismissProgress()
                Utils.toast(this@EditProfileActivity, errorMessage)
            }
        ) {
            // Session headers are added to this request because it is built directly and not
            // through makeSimpleListQuery.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@EditProfileActivity)
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
            0,
            1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(request, TAG)
    }

    private fun verifyOtp() {
        // The dialog is given the stored number, not the edited text field.
        val phone = mUser.phone_no!!
        OtpVerificationBottomDialog.newInstance(phone
        ) { success ->
            if (success) {
                // A fresh empty array is passed, so the save after OTP has the same batch as a
                // save with no phone change.
                val specs = Utils.ja()
                submitData(specs)
            } else {
                Utils.toast(this, getString(R.string.unable_to_verify_otp))
            }
        }.show(supportFragmentManager, "")
    }

    private fun addFragment(frag: IbuildFragment) {
        supportFragmentManager.beginTransaction().add(R.id.content, frag).commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery result: the file path is read through the MediaStore DATA column for a 300x300
        // preview, and the upload uses a copy made by saveFileInStorage.
        if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                var filePath: String = "Undefined"
                try {
                    if (data?.data == null)
                        return

                    val imageUri = data.data!!
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor: Cursor? = getContentResolver().query(imageUri, filePathColumn, null, null, null)
                    cursor!!.moveToFirst()
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]))
                    cursor.close()
                    val bitmap = K.decodedBitmap(filePath, 300, 300, 70)
                    profile_photo.setImageBitmap(bitmap)
                    Utils.saveFileInStorage(imageUri, this@EditProfileActivity) { file ->
                        selectedFilePath = file.absolutePath
                        UploadFile().execute(selectedFilePath)
                    }
                    // Returning here skips the failure toast; any exception, such as a null
                    // cursor, falls through to that toast with the path reached so far.
                    return
                } catch (e: Exception) {
                }
                Utils.toast(this, R.string.unable_to_load_image, "4", filePath)
                return
            }
        } else if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            // mCurrentPhotoPath is used for both the preview and the upload, so nothing happens
            // when it is null.
            if (mCurrentPhotoPath != null) {
                selectedFilePath = mCurrentPhotoPath
                val bitmap = K.decodedBitmap(mCurrentPhotoPath, 300, 300, 70)
                profile_photo.setImageBitmap(bitmap)
                UploadFile().execute(selectedFilePath)
            }
        } else if (requestCode == 3434 && data != null) {//Coming from location picker
            // The picker returns the location as a JSON string; each text value is paired with its
            // id stored in the view tag, which submitData later reads.
            val gson = data.getStringExtra("location")
            val json = JSONObject(gson)
            country.text = Utils.getString(json, "country")
            country.tag = Utils.getString(json, "country_id")
            sub_county.text = Utils.getString(json, "sub_county")
            sub_county.tag = Utils.getString(json, "sub_county_id")
            county.text = Utils.getString(json, "county")
            county.tag = Utils.getString(json, "county_id")
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class UploadFile : AsyncTask<String?, Void, Pair<String, String>?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // Submit is turned off during the upload, so a save cannot go out before the avatar id
            // arrives.
            if (submit.isEnabled) {
                submit.isEnabled = false
            }
            imageProgress.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String?): Pair<String, String>? {
            val uriString = params[0]
            if (uriString != null) {
                // The category query parameter is appended to the base uploads URL, which must
                // already end ready to take "image".
                val urlString = AppConfig.FILE_UPLOADS_URL() + "image&category=avatar"
                return uriString to Utils.uploadVideo(session, urlString, true, uriString)
            }
            return null
        }

        override fun onPostExecute(result: Pair<String, String>?) {
            super.onPostExecute(result)
            dismissProgress()
            // Submit is turned back on after every upload, whether it succeeded or not.
            onFieldUpdate()
            imageProgress.visibility = View.GONE
            if (result != null) {
                val res = result.second
                if (Utils.isValidJSON(res)) try {
                    val theRes = JSONObject(res)
                    // getString throws when status_message is missing, so such a response leaves
                    // avatar unchanged.
                    theRes.getString("status_message")
                    val data = theRes.getJSONArray("data")
                    // The first element of data is taken as the uploaded file's id and is sent as
                    // avatar on the next save.
                    avatar = data.getLong(0)
                } catch (e: Exception) {
                }
            }
        }
    }
}
