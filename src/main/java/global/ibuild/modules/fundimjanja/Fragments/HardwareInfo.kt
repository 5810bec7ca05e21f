/*
 * Shows one hardware supplier's phone, email, location, map snapshot and comments, and lets the
 * user rate it. Data and view can arrive in either order: initData always stores the hardware and
 * ratings, but fills the views only after ViewCreated has set ui_loaded, and ViewCreated replays
 * initData when data was stored first. Contact taps either open a dial list or are handed to the
 * host activity's interactor, depending on contacts_paid_for. onDestroyView clears both flags so
 * that a recreated view is filled again from the stored fields.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.maps.model.LatLng
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.willy.ratingbar.BaseRatingBar
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Adapters.CommentsAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.main_files.custom_views.hideEmail
import global.ibuild.modules.main_files.custom_views.hidePhone
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * A simple [Fragment] subclass.
 */
class HardwareInfo : BaseFragment() {
    /**
     * Created in ViewCreated; initData appends the ratings to its comments list.
     */
    var commentsAdapter: CommentsAdapter? = null
    private val session = SessionManager.session()
    private val mUser: UserModel? = session.user
    /**
     * Set at the end of initData once the views hold the data, and cleared in onDestroyView;
     * ViewCreated replays initData only while it is false.
     */
    var data_loaded = false
    var hardware: Hardware ?= null
    /**
     * Gates initData: while false, initData only stores its arguments.
     */
    var ui_loaded = false
    var ratings: List<Comment> ?= null
    var interactor: HardwareProducts.HardwareInteractor ?= null
    /**
     * When false, requestContacts defers to the interactor and taps on the email field do nothing.
     */
    var contacts_paid_for = false
    var settings: SharedPreferences ?= null
    var ignore = false
    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hardware_info, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        settings = PreferenceManager.getDefaultSharedPreferences(myActivity() as Context)
        // The host activity must implement HardwareInteractor, or this cast throws
        // ClassCastException.
        interactor = myActivity() as HardwareProducts.HardwareInteractor
        ui_loaded = true
        Utils.setOnClickListener(requireView().findViewById(R.id.show_contacts)) {
            // Toggles the contacts block between VISIBLE and GONE on each tap.
            if (requireView().findViewById<LinearLayout>(R.id.contacts).visibility == View.VISIBLE) requireView().findViewById<LinearLayout>(R.id.contacts).visibility = View.GONE else requireView().findViewById<LinearLayout>(R.id.contacts).visibility = View.VISIBLE
        }
        Utils.setOnClickListener(requireView().findViewById(R.id.all_phones)) { requestContacts() }
        commentsAdapter = CommentsAdapter(myActivity()!!) { }
        requireView().findViewById<IbuildRecyclerView>(R.id.comments).layoutManager = LinearLayoutManager(myActivity() as Context)
        requireView().findViewById<IbuildRecyclerView>(R.id.comments).setHasFixedSize(true)
        requireView().findViewById<IbuildRecyclerView>(R.id.comments).adapter = commentsAdapter
        // Comments are blocked until a hardware record has been set.
        Utils.setOnClickListener(requireView().findViewById(R.id.comment)) { if (hardware != null) addComment() }
        Utils.setOnClickListener(requireView().findViewById(R.id.phone)) { requestContacts() }
        Utils.setOnClickListener(requireView().findViewById(R.id.phone_icon)) { requestContacts() }
        Utils.setOnClickListener(requireView().findViewById(R.id.email)) {
            if (!contacts_paid_for) return@setOnClickListener
            val intent = Utils.Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:") // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(requireView().findViewById<TextView>(R.id.email).text.toString()))
            Utils.startActivity(this@HardwareInfo, Intent.createChooser(intent, "Send with"))
        }
        // Covers data that was passed in before the view existed. Example: initData runs while
        // ui_loaded is false, so it stores the data and returns; this line then fills the new
        // view.
        if (!data_loaded && hardware != null) initData(hardware, ratings)
    }

    fun requestContacts() {
        // Shared by the all_phones, phone and phone_icon taps.
        if (contacts_paid_for) showOtherContacts() else interactor?.onRequestContacts()
    }

    fun showOtherContacts() {
        val cts = ArrayList<String>()
        // The primary phone comes first, then each extra contact, with null contacts turned into
        // empty strings. Example: phone "A" and contacts [null, "B"] give ["A", "", "B"].
        if (hardware != null) if (hardware!!.phone != null) cts.add(hardware!!.phone!!)
        if (hardware != null) if (hardware!!.contacts != null) for (contact in hardware!!.contacts!!) cts.add(contact ?: "")
        val dialog = AlertDialog.Builder(myActivity()!!)
                .setTitle("Supplier Contacts")
                .setItems(cts.toTypedArray<CharSequence?>()) { dialog1: DialogInterface?, which: Int ->
                    val intent = Utils.Intent(Intent.ACTION_DIAL)
                    // which is the tapped row, so it indexes the same cts list. In the example
                    // above, row 2 dials "tel:B".
                    intent.data = Uri.parse("tel:" + cts[which])
                    Utils.startActivity(this@HardwareInfo, intent)
                }.create()
        dialog.show()
        // Replaces the shown text with the value kept in each view's tag. If the tag is null,
        // toString() gives the text "null".
        if (requireView().findViewById<View?>(R.id.phone) != null) requireView().findViewById<TextView>(R.id.phone).text = requireView().findViewById<TextView>(R.id.phone)?.tag.toString()
        if (requireView().findViewById<View?>(R.id.email) != null) requireView().findViewById<TextView>(R.id.email).text = requireView().findViewById<TextView>(R.id.email)?.tag.toString()
    }

    fun initData(hardware: Hardware?, ratings: List<Comment>?) {
        this.hardware = hardware
        this.ratings = ratings
        // The arguments stay stored, so ViewCreated can apply them once the view exists.
        if (!ui_loaded) return
        if (requireView().findViewById<View?>(R.id.phone) != null) requireView().findViewById<TextView>(R.id.phone).text = hardware?.phone
        if (requireView().findViewById<View?>(R.id.phone) != null) requireView().findViewById<TextView>(R.id.phone).hidePhone()
        // Falls back to "Not provided". The next line calls hideEmail only when a real email
        // exists, so the fallback text is left as it is.
        if (requireView().findViewById<View?>(R.id.email) != null) requireView().findViewById<TextView>(R.id.email).text = hardware?.email ?: "Not provided"
        if (hardware != null && hardware.email != null) if (requireView().findViewById<View?>(R.id.email) != null) requireView().findViewById<TextView>(R.id.email).hideEmail()
        if (requireView().findViewById<View?>(R.id.location) != null) requireView().findViewById<TextView>(R.id.location).text = hardware?.location
        // all_phones is made visible only for a non-empty contacts list. Otherwise its visibility
        // is left unchanged.
        if (hardware != null && hardware.contacts != null && !hardware.contacts!!.isEmpty()) requireView().findViewById<View>(R.id.all_phones).visibility = View.VISIBLE
        // The cache key is "map_" plus the id. A null hardware gives the key "map_null".
        val map = K.get("map_" + hardware?.id)
        // On a cache miss, the map is loaded only when hardware, latitude and longitude are
        // present.
        if (map != null) requireView().findViewById<ImageView>(R.id.map_image).setImageBitmap(map) else if (hardware?.latitude != null && hardware.longitude != null) imageLoader.loadImage(K.staticImageURl(LatLng(hardware.latitude!!, hardware.longitude!!)), object : SimpleImageLoadingListener() {
            // This can run after the view is destroyed, so the lookup goes through the nullable
            // view rather than requireView().
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view, loadedImage)
                if (loadedImage != null) {
                    this@HardwareInfo.view?.findViewById<ImageView>(R.id.map_image)?.setImageBitmap(loadedImage)
                    // Caches the loaded bitmap under the same key that K.get checked, so the next
                    // initData for this id skips the network load.
                    if (hardware != null) K.cache(loadedImage, "map_" + hardware.id)
                }
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                super.onLoadingFailed(imageUri, view, failReason)
                // A failure is only logged, and the map image keeps whatever it showed before.
                Log.e("MAP REASON", failReason?.toString() ?: "")
            }
        })
        requireView().findViewById<LinearLayout>(R.id.layout).scheduleLayoutAnimation()
        // Ratings are appended, not swapped in. Two initData calls on the same view add the same
        // ratings twice; the data_loaded check in ViewCreated prevents only the replay.
        if (ratings != null) {
            if (commentsAdapter != null) {
                // If the adapter's list is null, nothing is added, but the adapter is still told
                // to refresh.
                if (commentsAdapter!!.comments != null) commentsAdapter!!.comments?.addAll(ratings)
            }
            if (commentsAdapter != null) commentsAdapter!!.notifyDataSetChanged()
            // Passes the same ratings to the host activity.
            if (interactor != null) interactor!!.onCommentsChange(ratings)
        }
        data_loaded = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting both flags makes initData wait for the next view and makes that view's
        // ViewCreated replay the stored data.
        ui_loaded = false
        data_loaded = false
    }

    /**
     * Opens a two-step dialog. Send flips from the text page to the next page, and a rating change
     * there submits the rating together with the comment text.
     */
    fun addComment() {
        val addCommentView = layoutInflater.inflate(R.layout.dialog_comment, null)
        val dialog = AlertDialog.Builder(myActivity()!!).setView(addCommentView).create()
        val view_flipper = addCommentView.findViewById<ViewFlipper>(R.id.view_flipper)
        val comment = addCommentView.findViewById<EditText>(R.id.comment)
        val send_comment = addCommentView.findViewById<ImageButton>(R.id.send_comment)
        val bar = addCommentView.findViewById<ScaleRatingBar>(R.id.ratingBar)
        Utils.setOnClickListener(send_comment) { v: View? ->
            if (comment.text.length == 0 || hardware == null) return@setOnClickListener
            view_flipper.showNext()
            hideKeyboard()
        }
        view_flipper.setInAnimation(AnimationUtils.loadAnimation(myActivity() as Context, R.anim.in_from_right))
        view_flipper.setOutAnimation(AnimationUtils.loadAnimation(myActivity() as Context, R.anim.out_from_left))
        // Each rating change calls rateHardware with the current rating and comment text, while
        // showProgress and hideProgress bracket the request.
        bar.setOnRatingChangeListener { ratingBar: BaseRatingBar?, rating: Float ->
            HardwareUtils.rateHardware(
                myActivity(),
                hardware?.id,
                Pair(rating, comment.text.toString()),
                {
                    Utils.toast(myActivity() as Context, getString(R.string.thank_you_for_your_feedback))
                    dialog?.dismiss()
                    // Marks the shared "modified" flag in the default preferences. settings is set
                    // in ViewCreated, which is why the !! holds here.
                    settings!!.edit().putBoolean("modified", true).apply()
                },
                this::showProgress,
                this::hideProgress
            )
        }
        dialog.show()
    }

}
