/*
 * A shared base for fragments. It exposes Firebase database and storage references, the current
 * user and an ImageLoader, and tracks whether the view is alive. It wraps navigation, toasts,
 * alerts, keyboard hiding, view visibility and runtime permission checks around myActivity().
 * alive turns true in ViewCreated and false in onDestroyView, so async callbacks can check it
 * before touching views. Many helpers force myActivity() to be non-null with !!, so they must run
 * while the fragment is attached.
 */
package global.ibuild.modules.fundimjanja.Commoners

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.nostra13.universalimageloader.core.ImageLoader

import global.ibuild.R
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable

open class BaseFragment : IbuildFragment() {
    var alive = false
    var database: DatabaseReference = K.getDatabase().reference
    var storage: StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Read once when the fragment is constructed, so later sign-in changes are not reflected here.
     */
    var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    var imageLoader: ImageLoader = ImageLoader.getInstance()!!

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        myActivity()
        alive = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        alive = false;
    }

    /**
     * The request code that checkforPerms passes to requestPermissions; the permission result
     * callback receives it back.
     */
    val PERMISSIONS_REQUEST = 909

    open fun goTo(
        cls: Class<*>,
        animate: Boolean = true,
        map: Map<String, Any?>? = null,
        requestCode: Int? = null
    ) {
        val intent = Utils.Intent(myActivity(), cls)
        // Only the listed value types are copied into extras, and nulls and other types are
        // dropped silently. A String matches its own branch before the Serializable one.
        map?.forEach { (k, v) ->
            when (v) {
                is String -> intent.putExtra(k, v)
                is Int -> intent.putExtra(k, v)
                is Long -> intent.putExtra(k, v)
                is Double -> intent.putExtra(k, v)
                is Float -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                is Serializable -> intent.putExtra(k, v)

            }
        }
        // Without a requestCode the activity starts normally. With one, its result returns under
        // that code.
        if (requestCode == null)
            Utils.startActivity(this, intent)
        else
            Utils.startActivityForResult(this, intent, requestCode)
        // The slide transition is applied after the start call.
        if (animate)
            myActivity()?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
    }

    fun toast(msg: String) {
        Utils.toast(myActivity()!!, msg)
    }

    fun toastLong(msg: String) {
        Utils.toast(myActivity()!!, msg)
    }

    /**
     * Requests only the permissions not yet granted and returns false while any is missing. For
     * example, if CAMERA is granted and a storage permission is not, only the storage permission
     * is requested.
     */
    fun checkforPerms(vararg permissions: String): Boolean {
        val permissionsNeeded = ArrayList<String>()
        for (permission in permissions) {
            if (!permission_granted(permission)) {
                permissionsNeeded.add(permission)
            }
        }
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                myActivity()!!,
                permissionsNeeded.toTypedArray(),
                PERMISSIONS_REQUEST
            )
            return false
        }
        return true
    }

    fun permission_granted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            myActivity()!!,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs the same check as checkforPerms but never prompts the user.
     */
    fun checkforPermsWithoutAsk(vararg permissions: String): Boolean {
        val permissionsNeeded = ArrayList<String>()
        for (permission in permissions) {
            if (!permission_granted(permission)) {
                permissionsNeeded.add(permission)
            }
        }
        if (permissionsNeeded.isNotEmpty()) return false
        return true
    }

    var filterRequestCode = 9343

    /**
     * onDismiss runs on OK and on any other dismissal, such as a back press.
     */
    fun alert(title: String, msg: String, onDismiss: (() -> Unit)? = null) {
        AlertDialog.Builder(myActivity())
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .setOnDismissListener { onDismiss?.invoke() }
            .create()
            .show()
    }

    fun hideKeyboard() {
        val view = myActivity()!!.currentFocus
        // When no view has focus there is nothing to hide.
        if (view != null) {
            val imm: InputMethodManager =
                myActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

    }

    fun showViews(vararg views: View) {
        views.forEach { v ->
            myActivity().showViews(v)
        }
    }

    fun hideViews(vararg views: View) {
        views.forEach { v ->
            myActivity().hideViews(v)
        }
    }

}
