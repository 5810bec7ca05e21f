/*
 * Base fragment for one step of a multi-step form whose host activity implements FormListener.
 * Once the view exists it takes the host as its listener, and onData validates the inputs under
 * inputsParent so that the host can enable its next button. It can also fetch an attachment
 * through the system content picker or the camera. Each launcher records state first
 * (isImagePicker or mCurrentPhotoPath), and onActivityResult reads that state to build a Document,
 * which it passes to the overridable addImage hook.
 */
package global.ibuild.modules.main_files.forms

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.main_files.custom_views.BaseInput
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

open class FormFragment:BaseFragment() {
    private val REQUEST_CODE: Int = 9009
    private val READ_REQUEST_CODE: Int = 42
    private val CAMERA_REQUEST_CODE: Int = 43
    var formListener: FormListener? = null
    var isImagePicker:Boolean = false
    var mCurrentPhotoPath: String? = null
    var inputsParent: ViewGroup? = null

    /** Call forms of the two properties above, for steps that write getFormListener()/setInputsParent(). */
    @JvmName("formListenerOrNull")
    fun getFormListener(): FormListener? = formListener

    /**
     * The JvmName keeps this method from clashing on the JVM with the setter Kotlin generates for
     * inputsParent.
     */
    @JvmName("assignInputsParent")
    fun setInputsParent(parent: ViewGroup?) {
        inputsParent = parent
    }
    /**
     * Open default that always accepts; subclasses can override it to refuse.
     */
    open fun isGoodToGo():Boolean{
        return true
    }
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_form, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // This is a safe cast, so the listener stays null when the host does not implement
        // FormListener, and onData then has no effect.
        formListener = myActivity() as? FormListener
    }

    var canSelfNavigate = false
    /**
     * This only ever enables next when validation passes; it never calls disableNext. It does
     * nothing while inputsParent is unset.
     */
    fun onData(){
        inputsParent?.let { root->
            if (BaseInput.validate(root)) {
                formListener?.enableNext()
            }
        }
    }


    open fun openPicker(isImage: Boolean = false){
        // The mode is stored so that onActivityResult can mark the returned document as an image.
        isImagePicker = isImage
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (isImage) intent.type = "image/*" else intent.type = "*/*"


            startActivityForResult(intent, READ_REQUEST_CODE)

    }


    fun dispatchTakePictureIntent() {
        val takePictureIntent = Utils.Intent(MediaStore.ACTION_IMAGE_CAPTURE)
// Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.requireActivity().packageManager) != null) {
// Create the File where the photo should go
            var photoFile: File? = null
            try {
                // An IOException leaves photoFile null, so no camera is launched.
                photoFile = createImageFile()
            } catch (ex: IOException) {
// Error occurred while creating the File

            }
// Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI: Uri = FileProvider.getUriForFile(
                    activity!!,
                    "${activity?.applicationContext?.packageName}.provider",
                    photoFile
                )
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // With EXTRA_OUTPUT the camera writes the full image into photoFile. The result
                // branch therefore reads mCurrentPhotoPath rather than the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                Utils.startActivityForResult(
                    this,
                    takePictureIntent,
                    CAMERA_REQUEST_CODE
                )
            }
        }
    }

    @Throws(IOException::class)
    fun createImageFile(): File {
// Create an image file name

        val timeStamp: String? =
            SimpleDateFormat("yyyyMMdd_HHmmss", AppConfig.locale()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // This is the app-specific external pictures folder; if it is null, createTempFile falls
        // back to the system temp directory.
        val storageDir: File? = getActivity()?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts a unique number between the prefix and ".jpg", so two shots
        // within the same second still get distinct files.
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // Cancelled or failed results are dropped for both request codes.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == READ_REQUEST_CODE) {
            // The URI of the selected document is taken from resultData.getData().
            resultData?.data?.also { uri ->
                Utils.saveFileInStorage(uri, this.myActivity()) { file ->

                        val doc = Document()

                    doc.setIs_image(isImagePicker)
                    // The link keeps the original content URI, while the local path points at the
                    // copy made by saveFileInStorage.
                    doc.setLink(uri.toString())
                    doc.setLocalFilePath(file?.absolutePath)

                        val returnCursor: Cursor? =
                            this@FormFragment.activity?.contentResolver?.query(
                                uri,
                                null,
                                null,
                                null,
                                null,
                                null
                            )
                        // use closes the cursor even if reading the name throws.
                        returnCursor?.use { returnCursor ->
                            if (returnCursor.moveToFirst()) {
                                val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val name: String = returnCursor.getString(nameIndex)

                                doc.setName(name)
                            }
                        }

                    if (isImagePicker) {
                        doc.setIs_image(true)
                    }
                    addImage(doc)


                }
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // This is null when the fragment never created a file in this instance, and in that
            // case no document is added.
            if (mCurrentPhotoPath != null) {
                val doc = Document()
                doc.setLink(mCurrentPhotoPath)
                doc.setLocalFilePath(mCurrentPhotoPath)
                doc.setIs_image(true)

                    addImage(doc)

            }
        }
    }

    /**
     * No-op hook that subclasses override to receive each picked or captured Document.
     */
    open fun addImage(image:Document){

    }

}
