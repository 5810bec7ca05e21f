/*
 * Shows a profile screen for the user whose id comes in the intent, with a collapsing toolbar, a
 * profile picture and a tab pager. It lets the logged-in user replace their own avatar. Account
 * types other than customer, worker and supplier may instead replace their business's featured
 * image. The floating button leads through showOptionsForMediaChooser to a gallery pick or a
 * camera capture, and onActivityResult previews the image and starts UploadFile. UploadFile
 * uploads the file in the background and passes the returned file id to updateData, which PUTs it
 * onto the user or business record and refreshes the session copy. profilePhotoOption, set when
 * the chooser opens, carries the user-or-business choice through that chain, so changing it before
 * the PUT redirects the update.
 */
package global.ibuild.modules.users_locations.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.CircularImageView
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.adapters.UserCurrentPagerAdapter

import org.json.JSONObject

class CurrentUserProfileActivity2 : BaseActivity() {
    private var smallerProfileImage: CircularImageView? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    /**
     * Target of the photo being changed: 0 means the user's own avatar and 1 means the business
     * featured image. It is read again in onActivityResult and updateData, after the upload
     * finishes.
     */
    private var profilePhotoOption = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currentprofilehome)
        session = SessionManager.session()
        // The viewed user id is stored in the session as the profile to view before the pager and
        // its fragments are created below.
        val userIdToView = Utils.getIntentLong(intent, ExtrasTag.user_id)
        val user = ID.User.wrap(userIdToView)
        session = SessionManager.session()
        session.setUserProfileToViewId(user)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val menu: ActionBar? = supportActionBar
        menu!!.setDisplayHomeAsUpEnabled(true)
        val collapsingToolbar = findViewById<View>(R.id.collapsing_toolbar) as CollapsingToolbarLayout
        smallerProfileImage = findViewById<View>(R.id.user_image) as CircularImageView
        smallerProfileImage!!.setVisibility(View.GONE)

        collapsingToolbar.setTitle(session.fullname)

        // set color for toolbar title when
        // collapsing and expanded
        collapsingToolbar.setExpandedTitleColor(Color.BLACK)
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE)
        collapsingToolbar.setExpandedTitleTypeface(AppConfig.getAppFont(this))
        collapsingToolbar.setCollapsedTitleTypeface(AppConfig.getAppFont(this))

        menu.setTitle(session.fullname)
        profile_image = findViewById<View>(R.id.profile_image) as ImageView
        loadProfilePicture()
        profile_image!!.setOnClickListener(object : IbuildClickListener(this, profile_image) {
            override fun Click(callbackView: View) {}
        })

        val fabProfile = findViewById<View>(R.id.fab_profile) as FloatingActionButton
        fabProfile.setVisibility(View.VISIBLE)

        // Only the owner of the profile gets a working button. Any other viewer gets a listener
        // whose Click does nothing.
        if (user != null && user == session.userId) {//That is the case when the loggedInUser == userToView
            fabProfile.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Customers, workers and suppliers have no business picture, so they go
                    // straight to avatar selection with option 0. Every other type picks from a
                    // two-item dialog, and the tapped index (0 avatar, 1 business) becomes the
                    // option.
                    if (session.userTypeCurrentlyLoggedIn === AppConfig.customer || session.userTypeCurrentlyLoggedIn === AppConfig.worker || session.userTypeCurrentlyLoggedIn === AppConfig.supplier) {
                        showOptionsForMediaChooser(0)
                    } else {
                        val choices: Array<CharSequence> = arrayOf(
                            getString(R.string.my_profile_picture),
                            getString(R.string.business_profile_picture)
                        )
                        val builder = AlertDialog.Builder(this@CurrentUserProfileActivity2)
                        builder.setTitle(getString(R.string.select_option_))
                        builder.setItems(choices, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                showOptionsForMediaChooser(i)
                            }
                        })
                        builder.create().show()
                    }
                }
            })
        } else {
            //No user has been set, or another user is viewed, show the action button
            fabProfile.setVisibility(View.VISIBLE)
            fabProfile.setOnClickListener(object : IbuildClickListener(this, fabProfile) {
                override fun Click(v: View) {}
            })
        }
        tabLayout = findViewById<View>(R.id.current_user_profile_tab_layout) as TabLayout
        tabLayout!!.setTabGravity(TabLayout.GRAVITY_FILL)
        tabLayout!!.setTabMode(TabLayout.MODE_FIXED)
        // "My Profile" is always the first title. A contractor gets a second tab named after the
        // logged-in business, so the adapter sees either one or two titles.
        val titles = ArrayList<String>()
        titles.add("My Profile")
        // For customers, workers and suppliers the single tab is hidden. Unhandled types keep one
        // visible "My Profile" tab, because visibility is left at its layout default.
        if (session.userTypeCurrentlyLoggedIn === AppConfig.customer || session.userTypeCurrentlyLoggedIn === AppConfig.worker || session.userTypeCurrentlyLoggedIn === AppConfig.supplier) {
            tabLayout!!.setVisibility(View.GONE)
        } else if (session.userTypeCurrentlyLoggedIn === AppConfig.contractor) {

            //Add the business name as a tab
            titles.add(session.businessCurrentlyLoggedIn_NAME)
            tabLayout!!.setVisibility(View.VISIBLE)
        } else {
            Utils.doNothing("Unhandled user types, e.g. lender...")
        }

        //Load up the tabs
        viewPager = findViewById<View>(R.id.current_user_profile_viewPager) as ViewPager
        // With at most two pages, a limit of 2 keeps every page alive while the user swipes
        // between tabs.
        viewPager!!.offscreenPageLimit = 2
        val adapter = UserCurrentPagerAdapter(supportFragmentManager, titles)
        viewPager!!.adapter = adapter
        // Starts on the first tab. A saved tab position is applied later, in
        // onRestoreInstanceState.
        viewPager!!.setCurrentItem(0, true)
        tabLayout!!.setupWithViewPager(viewPager)
    }

    private var selectedFilePath: String? = null//For uploading an image download from the disk, using Intent.

    /*Choose a photo from the gallery or the camera*/
    fun showOptionsForMediaChooser(option: Int) {
        // Recorded before the dialog shows, because the result arrives asynchronously in
        // onActivityResult and only this field remembers whether the user or the business picture
        // was requested.
        profilePhotoOption = option
        val choices: Array<CharSequence> = arrayOf(
            getString(R.string.gallery),
            getString(R.string.camera)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_option_))
        builder.setItems(choices, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                // Index 0 is gallery: an ACTION_PICK over external images wrapped in a chooser,
                // answered under CHOOSE_PHOTO. Any other index goes to camera capture.
                if (i == 0) {
                    val intent =
                        Utils.Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    Utils.startActivityForResult(
                        this@CurrentUserProfileActivity2,
                        Intent.createChooser(
                            intent,
                            getString(R.string.pick_some_photos_from_your_gallery)
                        ), CHOOSE_PHOTO
                    )
                } else {
                    dispatchTakePictureIntent()
                }
            }
        })
        builder.create().show()
    }

    /**
     * Assigned in onCreate before loadProfilePicture runs. It later receives the local preview
     * bitmap and, after a user update, the refreshed initials.
     */
    private var profile_image: ImageView? = null
    private fun loadProfilePicture() {
        Utils.loadProfilePicture(profile_image, session)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the selected tab under TAB_POSITION_INSTANCE. onCreate has already set tabLayout
        // by the time this runs.
        outState.putInt(TAB_POSITION_INSTANCE, tabLayout!!.getSelectedTabPosition())
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate has rebuilt the pager, so the saved tab (0 or 1) replaces the
        // default of 0 set there.
        viewPager!!.setCurrentItem(savedInstanceState.getInt(TAB_POSITION_INSTANCE))
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.main_dish_profile, menu)
        return true
    }

    /**
     * The home arrow enabled in onCreate closes the screen. Every other item goes to the
     * superclass.
     */
    public override fun OptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.OptionsItemSelected(menuItem)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHOOSE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Stays "Undefined" in the error toast when the failure happens before the cursor
                // yields a path.
                var filePath = "Undefined"
                try {
                    // A result with no URI ends silently. A null cursor is turned into an
                    // exception so it reaches the same error toast as any other failure.
                    val selectedImage = data?.data
                        ?: return
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null)
                        ?: throw NullPointerException()
                    cursor.moveToFirst()
                    // Reads the MediaStore DATA column of the first row, which is the on-disk path
                    // that K.decodedBitmap needs.
                    val columnIndex = cursor.getColumnIndex(filePathColumn.get(0))
                    filePath = cursor.getString(columnIndex)
                    cursor.close()
                    val options: Int = 70
                    val width: Int = 300
                    val height: Int = 300
                    // Decodes a preview with width and height 300 and options 70, shown at once,
                    // before any upload has succeeded.
                    val bitmap = K.decodedBitmap(
                        filePath, width, height, options
                    )
                    profile_image?.setImageBitmap(bitmap)

                    // The upload uses the copy produced by saveFileInStorage, not the MediaStore
                    // path. For a business picture, the copy's path is also stored as the local
                    // avatar URI until reloadBusiness replaces it with the server URL.
                    Utils.saveFileInStorage(selectedImage, this,  { file ->
                        selectedFilePath = file.absolutePath
                        if (profilePhotoOption == 1) {
                            session.setLocalAvatarUri(selectedFilePath)
                        }
                        UploadFile().execute(selectedFilePath)
                    })
                } catch (e: Exception) {
                    Utils.toast(
                        this, R.string.unable_to_load_image, "4", filePath
                    )
                }
            }
        } else if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // A camera result without a recorded photo path is ignored. Otherwise the captured
                // file is previewed the same way and uploaded directly, with no copy and no local
                // avatar URI stored.
                if (mCurrentPhotoPath == null) return
                selectedFilePath = mCurrentPhotoPath

                val options: Int = 70
                val width: Int = 300
                val height: Int = 300
                val bitmap = K.decodedBitmap(mCurrentPhotoPath, width, height, options)
                profile_image?.setImageBitmap(bitmap)
                UploadFile().execute(selectedFilePath)
            }
        }
    }

    /**
     * Inner so it can reach the activity's session, progress helpers and updateData. It holds a
     * reference to the activity while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    inner class UploadFile : AsyncTask<String?, Void?, Pair<String, String>?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress(getString(R.string.uploading_profile_picture___))
        }

        /**
         * Returns the file path paired with the raw server response. A null path skips the network
         * call and yields null, which onPostExecute then ignores.
         */
        override fun doInBackground(vararg params: String?): Pair<String, String>? {
            val selectedFilePath = params[0]
            if (selectedFilePath != null) {
                // The category is always avatar, even when the file is meant as a business
                // featured image.
                val subUrl: String = AppConfig.FILE_UPLOADS_URL() + "image&category=avatar"
                return Pair(selectedFilePath, Utils.uploadVideo(session, subUrl, true, selectedFilePath))
            }
            return null
        }

        override fun onPostExecute(dataPair: Pair<String, String>?) {
            super.onPostExecute(dataPair)
            hideProgress()
            if (dataPair != null) {
                val data = dataPair.second
                // A non-JSON response hides the progress and does nothing else. A JSON one must
                // contain "status_message" and a non-empty "data" array, or org.json throws here
                // on the main thread.
                if (Utils.isValidJSON(data)) {
                    val jsonObject = JSONObject(data)
                    val status_message = jsonObject.getString("status_message")
                    val jsonArray = jsonObject.getJSONArray("data")
                    // The first element of "data" is the uploaded file's numeric id, which
                    // updateData writes onto the record.
                    val fileId = jsonArray.getLong(0)

                    updateData(fileId)
                }
            }
        }
    }

    private fun updateData(uuid: Long) {
        // For example, option 1 with file id 812 sends {"featured_image":"812"} to
        // BUSINESSES_URL()/businessLoggedInId. Option 0 sends {"avatar":"812"} to
        // USERS_LISTS()/userId.
        val isBusiness = profilePhotoOption == 1

        val businessUrl = AppConfig.BUSINESSES_URL() + "/" + session.businessLoggedInId
        val userUrl = AppConfig.USERS_LISTS() + "/" + session.userId
        val payload = JSONObject()
        payload.put(if (isBusiness) "featured_image" else "avatar", uuid.toString())
        ApiUtils.Builder(this)
            .url(if (isBusiness) businessUrl else userUrl)
            .put(payload)
            .showProgress  {
            showProgress(getString(R.string.please_wait))
            }
            .hideProgress {
                hideProgress()
            }
            .build{ response: JSONObject, sent: JSONObject? ->
                val responseOK = AppConfig.isResponseGoodToProceed_Without_Message(
                    response,
                    this@CurrentUserProfileActivity2
                )
                if (responseOK) {


                    // A business update reloads the business, because only its id was sent. A user
                    // update takes the full user from the response's "data", stores it in the
                    // session and refreshes profile_image from it.
                    if (isBusiness) {
                        reloadBusiness()
                    } else {
                        val jsonObject = Utils.getJSONObject(response, "data")
                        val userModel = UserModel.fromJson(jsonObject,true, true)
                        session.setUser(userModel)

                        K.remove(Utils.maybeSetInitials(profile_image, userModel, userModel.uuid))
                    }
                    // The toast follows any accepted response, without waiting for reloadBusiness
                    // to finish.
                    toast(getString(R.string.done))
                }
            }
    }

    private fun reloadBusiness() {
        //Reload the business, as the session's copy does not have the updated image

        val businessUrl = AppConfig.BUSINESSES_URL() + "/" + session.businessLoggedInId

        // Takes the business in "data" (the first one when "data" is an array). When it is
        // missing, the session is left unchanged.
        ApiUtils.Builder(this).url(businessUrl).get().build { response, payload ->

            val responseGood = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
            // A rejected response leaves the session's business and local avatar URI as they were,
            // including any file path stored during the gallery flow.
            if (responseGood) {
                val jsonObject = Utils.getJSONObject(response, "data") ?: Utils.getJSONObject(Utils.getJSONArray(response, "data"), 0)
                if (jsonObject != null) {
                    val businesses_model = Businesses_Model.fromJson(jsonObject)
                    session.setBusinessLoggedIn(businesses_model)

                    // Replaces the local file path stored for a gallery pick with the business's
                    // avatar_url from the server.
                    session.setLocalAvatarUri(businesses_model.avatar_url)
                }
            }
        }
    }

    companion object {
        private const val PICK_PROFILEPIC_REQUEST = 4

        const val PICK_PROFILEPIC_REQUEST_CAMERA = 5
        private const val PICK_BUSINESS_PROFILEPIC_REQUEST = 55554

        const val PICK_BUSINESS_PROFILEPIC_REQUEST_CAMERA = 6

        /**
         * Bundle key shared by onSaveInstanceState and onRestoreInstanceState for the selected tab
         * index.
         */
        private const val TAB_POSITION_INSTANCE = "POSITION_INSTANCE"
        private val TAG = CurrentUserProfileActivity2::class.java.simpleName
    }
}
