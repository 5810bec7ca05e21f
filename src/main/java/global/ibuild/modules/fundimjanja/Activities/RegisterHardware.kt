/*
 * Registers a new hardware entry or edits an existing one, depending on whether the launching
 * intent carries a hardware id. A blank form collects name, phone, email, a place from Places
 * autocomplete, a photo from the gallery or camera, and any number of extra phone rows. In edit
 * mode, HardwareUtils.loadHardware fetches the record and initEditMode fills the form.
 * postHardware validates the form, builds a multipart form from createHardware, getOtherContacts
 * and the session, and posts it asynchronously. The activity closes only on a successful response.
 * Place and photo results come back through onActivityResult, which fills place and
 * selectedFilePath for the next post.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.HardwareStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.io.File
import java.io.IOException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_register_hardware.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray

class RegisterHardware : BaseActivity() {

    var key: String = ""
    /**
     * Preview decoded from the chosen or captured photo and shown in the photo view; the upload
     * itself uses selectedFilePath.
     */
    var bitmap: Bitmap? = null
    /**
     * Set by autocomplete or rebuilt in initEditMode; its latLng takes priority over hardware's
     * coordinates in createHardware.
     */
    var place: Place? = null
    private lateinit var mUser: UserModel
    var hardware: Hardware? = null
    /**
     * When true, postHardware no longer requires a newly picked place or photo.
     */
    var editMode = false
    private val TAG = javaClass.simpleName
    /**
     * Non-null means editing: it enables edit mode in onCreate and appends the id to the post URL.
     */
    var hardware_id: ID.Hardware? = null
    /**
     * Absolute path of the image to upload, set by the gallery branch (after copying to storage)
     * or the camera branch.
     */
    var selectedFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the slide animation applies to this activity's entry.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_hardware)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar) { onBackPressed() }

        mUser = session.user

        // A missing id yields null, which is the new-registration path.
        hardware_id = Utils.getIntentId(intent, ExtrasTag.id) as ID.Hardware?
        initUi()
        // New entries open with the keyboard shown and focus on the name field.
        if(null == hardware_id)
        {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            name.requestFocus()
        }
        hardware_id?.let {
            // Edit mode applies only when the session is not registering another user; otherwise
            // an id still changes the post URL but the form starts blank.
            if (!session.isRegisteringAnotherUser) {
                supportActionBar?.title = getString(R.string.edit_hardware)
                editMode = true
                // Submit stays disabled and dimmed until initEditMode runs with the loaded record,
                // so a half-empty form cannot be posted.
                finish.isEnabled = false
                finish.alpha = 0.5f


                HardwareUtils.loadHardware(this,
                        it, { h: Hardware, c: List<Comment> ->
                     initEditMode(h)
                }, { }, ::showProgress, ::dismissProgress)

            }
        }

        // Prefills name and phone from the session, taking the other user's values when
        // registering on their behalf.
        if (Utils.getIntentBoolean(intent, ExtrasTag.fromRegister, false)) {
             name.setText(if(session.isRegisteringAnotherUser) session.keyBusinessXName else session.businessCurrentlyLoggedIn_NAME)
             phone.setText(if(session.isRegisteringAnotherUser) session.usernameUserX else session.getUsername())
        }
    }


    private fun initUi() {

        Utils.setOnClickListener(photo) { selectPhoto() }
        Utils.setOnClickListener(finish) { postHardware() }
        Utils.setOnClickListener(map_image) { pickLocation() }
        Utils.setOnClickListener(add_phone) { other_phones.addView(otherPhoneView()) }
        Utils.setOnClickListener(loader) { toast(getString(R.string.please_wait__)) }
    }

    private fun postHardware() {

        if (!K.validated(name, phone, location_text)) return

        // A place is mandatory only for new entries; edits can keep the location loaded from the
        // server.
        if (place == null && !editMode) {
            Utils.toast(this, getString(R.string.please_choose_a_location_by_tapping))
            return
        }

        if (selectedFilePath == null && !editMode) {
            Utils.toast(this, getString(R.string.please_provide_a_photo_for_hardware))
            return
        }

        // Null means formattedPhone rejected the number and already set an error on the phone
        // field.
        var ph = formattedPhone(phone.text.toString().trim())

        if (ph != null) {

            // Writes the normalized number back so the user sees what is sent.
            phone.setText(ph)
            loader.visibility = View.VISIBLE
            load_msg.text = getString(R.string.saving_details___)

            val hardware = createHardware()
            hardware.uid = session.userId
            hardware.let {
                val client = AppConfig.OkHttpClient(false)

                val cal = Calendar.getInstance(AppConfig.locale())
                val other_phones = getOtherContacts()

                // The same basics values are sent as form fields below; contacts goes as the JSON
                // array's text, for example ["0711","0722"].
                val basics = Utils.jo(
                        "name", it.name,
                        "email_address", it.email,
                        "phone_no", it.phone,
                        "user_id",mUser.uuid.toString(),
                        "location", it.location,
                        "lat", it.latitude.toString(),
                        "lng", it.longitude.toString(),
                        "contacts", other_phones.toString()
                )
                // The status is always the key of PENDING from createHardware, the rating starts
                // at "0.0", and last_paydate is the current time in the app locale's calendar.
                val builderX = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("status", it.status?.toKey())
                        .addFormDataPart("rating", "0.0")
                        .addFormDataPart("last_paydate",
                                Utils.toMySqlDateString(cal.time))
                        .addFormDataPart("country",mUser.country_id.toString())
                        .addFormDataPart("currency",session.currentUserCurrency.id)
                        .addFormDataPart("timezone",Utils.getDefaultTimeZone().id)

                // Copies every key of basics into the multipart form, one field per key.
                basics.keys().let {
                    it.forEach {
                        builderX.addFormDataPart(it, Utils.getString(basics, it))
                    }
                }

                val mediaType = MediaType.parse("application/json")
                val body = RequestBody.create(mediaType, basics.toString())

                // The content type is chosen by suffix: a path ending in "png" is sent as
                // image/png, and anything else, such as "a.jpg", as image/jpeg. A missing or
                // vanished file is only logged, and the post goes on without an image.
                selectedFilePath?.let {
                    val file = File(it)
                    val fileExt = if (it.endsWith("png")) "image/png" else "image/jpeg"
                    if (file.exists()) {
                        builderX.addFormDataPart("file[]", file.name, RequestBody.create(MediaType.parse(fileExt), file))
                    } else
                        Utils.LogE(TAG, "Selected file doesn't exist")
                } ?: Utils.LogE(TAG, "No selected file")

                // Both create and update are POSTs; an update targets /hardware/<id>.
                val req = if (null == hardware_id) AppConfig.SUPPLIER_MODULE() + "/hardware"
                else AppConfig.SUPPLIER_MODULE() + "/hardware/" + hardware_id

                val rq = Request.Builder()
                        .url(req)
                        .header("Authorization", "Bearer " + session.sessionAuthorizationToken)
                        .post(builderX.build())


                Utils.LogE(TAG, "Payload: ${it.name}")
                // OkHttp callbacks run off the main thread, so each one hops to runOnUiThread
                // before touching views.
                client.newCall(rq.build()).enqueue(object : Callback {
                    // A network failure hides the loader and logs the error; the form stays open
                    // for another try.
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            loader.visibility = View.GONE
                            Utils.LogE(TAG, e.message)
                        }
                    }

                    // Any non-2xx response just hides the loader and leaves the screen open.
                    override fun onResponse(call: Call, response: Response) {
                        runOnUiThread {
                            loader.visibility = View.GONE
                            if (response.isSuccessful) finish()
                        }
                    }
                })

            }

        }

    }

    private fun createHardware(): Hardware {
        val um = session.userId
        val hardwareName = K.toTitleCase(name.text.toString().trim())
        val phn = phone.text.toString()
        val email = email.text.toString()
        val loc = location_text.text.toString()
        // Coordinates come from the picked place first, then from hardware; if neither is set they
        // are null and basics receives their string form.
        val latitude = place?.latLng?.latitude ?: hardware?.latitude
        val longitude = place?.latLng?.longitude ?: hardware?.longitude
        val status = HardwareStatus.PENDING

        return Hardware(null, um, hardwareName, phn, email, loc, latitude,
                longitude, status = status)
    }

    private fun initEditMode(hardware: Hardware) {

        // Reached only after the record loads, so submitting is allowed again from here.
        finish.isEnabled = true
        finish.alpha = 1.0f
        location_text.isEnabled = true

        name.setText(hardware.name)
        phone.setText(hardware.phone)
        email.setText(hardware.email)
        location_text.setText(hardware.location)


        // Each saved contact becomes its own removable row, which getOtherContacts reads back on
        // the next post.
        hardware.contacts?.forEach {
            other_phones.addView(otherPhoneView(it))
        }

        if (Utils.present(hardware.thumbnail_url))
            Utils.getPicasso(IbuildLocatingAppCompatActivity.context).load(hardware.thumbnail_url).error(R.drawable.placeholder2).into(photo)

        // The !! throws when either coordinate is null, and the catch turns that into simply
        // having no map preview.
        try {
            loadStaticMap(LatLng(hardware.latitude!!, hardware.longitude!!))
        } catch (e: Exception) {
        }

        // Rebuilds place from the saved record so createHardware reuses its coordinates; a missing
        // coordinate becomes 0.0 here instead of null.
        place = Place.builder().setAddress(hardware.location)
                .setLatLng(LatLng(hardware.latitude ?: 0.0, hardware.longitude
                        ?: 0.0))
                .build()


    }

    /**
     * Reads the rows in order and skips blank ones. If any row throws, the numbers collected so
     * far are still returned.
     */
    private fun getOtherContacts(): JSONArray {
        val cons = Utils.ja()
        try {
            (0 until other_phones.childCount).forEach {
                val otherPhone = other_phones.getChildAt(it).findViewById<EditText>(R.id.other_phone)
                val ph = otherPhone.text.toString()
                if (!ph.isBlank() && ph.length > 0) {
                    cons.put(ph)
                }
            }
        } catch (e: Exception) {
            Utils.ignoreException(e)
        }

        return cons
    }


    /**
     * Opens the picker only when checkforPerms reports the fine-location permission as held.
     */
    private fun pickLocation() {
        //check permission
        if (checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION))
            AppConfig.openPlacePickerNew(this, getString(R.string.where_is_your_hardware_located))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for any permission request code. If fine location is now held it opens the picker;
        // otherwise it toasts and closes the activity.
        if(checkforPermsWithoutAsk(Manifest.permission.ACCESS_FINE_LOCATION))
            AppConfig.openPlacePickerNew(this, getString(R.string.where_is_your_hardware_located))
        else{
            Utils.toast(this,"Permissions are required")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // super.onActivityResult is not called, so only these three request codes are handled
        // here.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                if(data == null)
                    return

                // Replaces any previous place, including one rebuilt in edit mode, so the new
                // coordinates win in createHardware.
                place = Autocomplete.getPlaceFromIntent(data)
                location_text.isEnabled = true
                loadStaticMap(place?.latLng)
                location_text.setText(place?.address)
            }

        } else if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    data?.data?.let {
                        Utils.LogI(TAG, "Uri: $it")
                        // The Uri is first copied into local storage so that later steps have a
                        // real file path. The preview is then decoded with the same arguments as
                        // the camera branch.
                        Utils.saveFileInStorage(it, this@RegisterHardware) { file ->
                            selectedFilePath = file.absolutePath
                            bitmap = K.decodedBitmap(selectedFilePath, 300, 300, 70)
                            photo.setImageBitmap(bitmap)
                        }
                    }

                } catch (e: Exception) {
                    Utils.toast(this, R.string.unable_to_load_image, "0", "Undefined")
                }

            }
        } else if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null) {
            selectedFilePath = mCurrentPhotoPath
            bitmap = K.decodedBitmap(mCurrentPhotoPath, 300, 300, 70)
            photo.setImageBitmap(bitmap)

        }

    }

    private fun loadStaticMap(lng: LatLng?){

        // A null position leaves the map image untouched.
        lng?:return

        val imageUrl = K.staticImageURl(lng)
        // Loads asynchronously and sets the bitmap only if one arrives; if imageLoader is null
        // nothing happens.
        imageLoader?.loadImage(imageUrl, object: SimpleImageLoadingListener(){
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view, loadedImage)
                loadedImage?.let {
                    map_image.setImageBitmap(it)
                }
            }
        })
    }


    /**
     * Always reports errors on the main phone field, whichever number is checked. Empty input
     * gives "required"; fewer than five characters, such as "1234", gives "incorrect format";
     * anything else is passed through numberFormatted.
     */
    private fun formattedPhone(phn: String): String? {
        if (TextUtils.isEmpty(phn)) {
            phone.error = getString(R.string.required_)
            return null
        }

        if (phn.length < 5) {
            phone.error = getString(R.string.incorrect_format)
            return null
        }

        return numberFormatted(phn)
    }


    private fun otherPhoneView(phone: String? = null): View {
        // Inflated with attachToRoot false, so the caller adds the row to other_phones.
        val rowView = layoutInflater.inflate(R.layout.row_add_phone, other_phones, false)
        val otherPhone = rowView.findViewById<EditText>(R.id.other_phone)
        otherPhone.setText(phone)

        // Pressing remove drops the row in every case, so getOtherContacts no longer sends that
        // number.
        Utils.setOnClickListener(rowView.findViewById<ImageButton>(R.id.remove_phone)) {
            if (otherPhone.text.length > 0 && !otherPhone.text.isBlank()) {
                other_phones.removeView(rowView)
                if (null != formattedPhone(otherPhone.text.toString())) {
                    hardware_id?.let {

                    }
                }
            } else {
                other_phones.removeView(rowView)
            }
        }

        return rowView
    }


    override fun onBackPressed() {
        // When registering for another user, back asks for confirmation: Cancel only dismisses the
        // dialog and Exit finishes the activity.
        if (session.isRegisteringAnotherUser) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.exit)
                    .setMessage(getString(R.string.are_you_sure_hardware_reg))
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.exit) { _, _ -> finish() }
                    .create().show()

        } else {
            super.onBackPressed()
        }
    }


}
