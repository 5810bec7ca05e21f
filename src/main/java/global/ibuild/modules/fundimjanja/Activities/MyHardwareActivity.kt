/*
 * Shows one hardware record to its owner: the header details, the subscription status and the list
 * of its registered products. It offers actions to add products, remove them by swiping (with
 * undo), edit the record or archive it. Each onResume runs HardwareUtils.loadHardware, which has
 * two callbacks: the first fills the header through setData and enables the edit and delete menu
 * items, and the second fills the ProductAdapter. The record's id is read from the intent in
 * onCreate, before the first load, and every request and every intent sent from here carries it.
 * Two settings keys make sure the intro tour runs once and the photo reminder appears at most once
 * per calendar day.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.material.snackbar.Snackbar

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.HardwareStatus
import global.ibuild.modules.fundimjanja.Adapters.ProductAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.Commoners.RecyclerItemTouchHelper
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.forms.supplier_product_registration.ProductRegistrationActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_my_hardware.*

import java.util.Calendar

class MyHardwareActivity : BaseActivity(), RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Null until onCreate reads it from the intent extras; every server call and every screen
     * opened from here receives it.
     */
    var hardware_id: ID.Hardware? = null
    /**
     * Stays null until the first load callback, so the fab click and the subscription dialog must
     * cope with a missing record.
     */
    var hardware: Hardware? = null
    var adapter: ProductAdapter? = null
    /**
     * Kept so setData can enable these items after a load; if setData runs before
     * onCreateOptionsMenu, the safe calls do nothing.
     */
    var editMenu: MenuItem? = null
    var deleteMenu: MenuItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        setUpWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_hardware)
        (toolbar as Toolbar).let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            Utils.setNavigationOnClickListener(it) {
                finish()
                setUpWindow()
            }
            // Read here, before onResume calls loadData, which sends this id.
            hardware_id = Utils.getIntentId(intent, ExtrasTag.hardware_id)
            initUi()
            // Runs on the main thread after 1.5 s; showIntro checks its own flag, so later
            // launches skip the tour.
            Handler().postDelayed({ showIntro() }, 1500)
        }
    }

    /**
     * The first callback receives the record and the second receives its product list;
     * showProgress and dismissProgress are passed as the progress hooks.
     */
    private fun loadData(){ HardwareUtils.loadHardware(
        this, hardware_id,
        { hardware, _ ->
            shimmer.visibility = View.GONE
            shimmer.stopShimmerAnimation()
            this.hardware = hardware
            setData()
        }, { products ->
                progressbar.visibility = View.GONE
                // A null product list is added as an empty list.
                adapter?.addAll(products ?: mutableListOf())
            // The count label changes only when there is at least one product; with 3 products it
            // reads the registered_products string followed by " (3)".
            if (!products.isNullOrEmpty()){
                p.text = "${getString(R.string.registered_products)} (${products.size})"
            }
        },
            ::showProgress, ::dismissProgress) }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen returns to the foreground, so changes made in the
        // registration or edit screens appear on return.
        loadData()
}

    private fun initUi() {
        fab.setImageDrawable(drawable(this, R.drawable.ic_plus))
        Utils.setOnClickListener(fab) {
            // Ignored until the record has loaded, because the phone and uid extras come from it.
            if (hardware == null) return@setOnClickListener
            Utils.startActivity(this, Utils.Intent(this, ProductRegistrationActivity::class.java)
                .putExtra("hardware_id", hardware_id)
                .putExtra("empty", adapter?.products?.isEmpty())
                .putExtra("customer_phone", hardware?.phone)
                .putExtra("uid", hardware?.uid))
        }

        Utils.setOnClickListener(hardware_detail) {
            Utils.startActivity(this,Utils.Intent(this, HardwareActivity::class.java).putExtra("id", hardware_id))
        }

        adapter = ProductAdapter(this, object : ProductAdapter.ProductListener{
            override fun onClick(product: ProductSku) {
            }
            // The empty view and the count label are always shown opposite to each other.
            override fun emptyCheck(empty: Boolean){
                empty_view.visibility = if (empty) View.VISIBLE else View.GONE
                p.visibility = if (empty) View.GONE else View.VISIBLE
            }

            override fun onSelectionChange() {
            }

        })
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
        // No drag directions and only left swipes are enabled; each swipe is passed to onSwiped in
        // this activity.
        RecyclerItemTouchHelper(
            0,
            ItemTouchHelper.LEFT,
            this
        ).let { ItemTouchHelper(it).attachToRecyclerView(recycler) }

        Utils.setOnClickListener(subscription) {
            // The message depends on the status. ACTIVE also appends the activation date when
            // last_paydate is set. Any other status, or a record that has not loaded, gives an
            // empty message.
            val message = when (hardware?.status) {
                HardwareStatus.PENDING -> getString(R.string.register_to_activate)
                HardwareStatus.EXPIRED -> getString(R.string.previous_subscription_expired)
                HardwareStatus.ACTIVE -> getString(R.string.hardware_active) +
                        (if (hardware!!.last_paydate != null)
                            getString(R.string.activated_on, Utils.prettyPrintDateTime(hardware?.last_paydate, Utils.PrettyDateType.COZY))
                                else
                        "")
                else -> ""
            }
            // The title uses the localized status; before a load the status is null, so the
            // template prints "null".
            AlertDialog.Builder(this).setTitle("Hardware ${hardware?.status?.localize(this)}")
                .setMessage(message).create().show()
        }
    }

    private fun setData() {
        editMenu?.isEnabled = true
        deleteMenu?.isEnabled = true
        name.text = hardware?.name
        location.text = hardware?.location
        phone.text = hardware?.phone
        // A missing rating shows as 0 stars.
        simpleRatingBar.rating = hardware?.rating?: 0f
        // The photo is requested only when a thumbnail URL is present; if loading fails,
        // placeholder2 is shown instead.
        if (Utils.present(hardware?.thumbnail_url)) {
            Utils.getPicasso(IbuildLocatingAppCompatActivity.context).load(hardware!!.thumbnail_url).error(R.drawable.placeholder2).into(photo)
        }
        subscription.text = hardware?.status?.localize(this)
        // Green means active, red means expired, and pending or any other status gets yellow.
        subscription.setBackgroundResource(
            when (hardware?.status) {
                HardwareStatus.ACTIVE -> R.drawable.green_btn
                HardwareStatus.EXPIRED -> R.drawable.red_btn
                else -> R.drawable.yellow_btn
            }
        )
        subscription.visibility = View.VISIBLE

        // Owners of a hardware without a photo are reminded to add one
        if (hardware?.image_url == null && (hardware?.uid ?: null) == session.userId){
            // The prompt is delayed by 1 s; showHelp decides whether it has already been shown
            // today.
            Handler().postDelayed({ showHelp() }, 1000)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        // Swipes on any other kind of holder are ignored.
        if (viewHolder !is ProductAdapter.Holder) return
        // Both the product and its index come from the holder's current adapter position, not from
        // the position argument; the index is kept so undo can reinsert the product at the same
        // place.
        val product = adapter?.products?.get((viewHolder as ProductAdapter.Holder).adapterPosition)
        val position = viewHolder.adapterPosition
        HardwareUtils.deleteProduct(this, hardware_id, product?.id,
            {response ->
                if (!AppConfig.isResponseGoodToProceed_Without_Message(response, this)) return@deleteProduct
                // The row is removed from the adapter only after the server accepts the deletion.
                adapter?.removeProduct((viewHolder as ProductAdapter.Holder).adapterPosition)
                val snackbar = Snackbar.make(root, getString(R.string.deleted__), Snackbar.LENGTH_LONG)
                // Undo re-adds the deleted product at its former position
                snackbar.setAction(getString(R.string.undo)) {
                    // Undo sends the same product id back to the server and reinserts the product
                    // locally only after a good response.
                    HardwareUtils.addProduct(this, hardware_id, product?.id,
                        {response ->
                            if (!AppConfig.isResponseGoodToProceed_Without_Message(response, this)) return@addProduct
                            toast(getString(R.string.done))
                            adapter?.add(position, product!!)
                        }, ::showProgress, ::dismissProgress)
                }
                snackbar.setActionTextColor(Color.YELLOW)
                snackbar.show()
            }, ::showProgress, ::dismissProgress)

    }


    /**
     * Returning true shows the inflated menu; the icons are replaced with the app's drawables.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_my_hardware, menu)
        editMenu = menu?.findItem(R.id.edit).also { it?.icon = drawable(this, R.drawable.ic_edit_table) }
        deleteMenu = menu?.findItem(R.id.delete).also { it?.icon = drawable(this, R.drawable.ic_delete) }
        return true
    }

    /**
     * Edit opens RegisterHardware for this id; delete starts a two-step confirmation.
     */
    override fun OptionsItemSelected(item: MenuItem) : Boolean{
        when (item.itemId) {
            R.id.edit -> Utils.startActivity(this, Utils.Intent(this, RegisterHardware::class.java)
                .putExtra("id", hardware_id))
            R.id.delete -> {
                delete()
            }
        }
        return true
    }

    /**
     * First dialog; only its positive button leads on to the second confirmation.
     */
    private fun delete(){
        AlertDialog.Builder(this).setTitle(getString(R.string.delete)).setMessage(getString(R.string.you_are_about_to_delete_this_hardware))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.delete)) { _,_ ->
                confirm()
            }
            .create().show()
    }

    private fun confirm(){
        // The delete action is on the neutral button and cancel is on the positive one. On success
        // the activity shows a toast and finishes; on failure it shows the server's message.
        val dialog = AlertDialog.Builder(this).setTitle(getString(R.string.confirm))
            .setMessage(getString(R.string.delete_hardware_prompt))
            .setPositiveButton(getString(R.string.cancel), null)
            .setNeutralButton(getString(R.string.delete)) { _,_ ->
                HardwareUtils.archiveHardware(this, hardware_id,{
                    if (AppConfig.isResponseGoodToProceed_Without_Message(it, this)){
                        Utils.toast(this, R.string.deleted__)
                        finish()
                    }else{  Utils.toast(this, Utils.getMessage(it)) }
                }, ::showProgress, ::hideProgress)
            }.create()

        dialog.show()
    }

    private fun showHelp() {
        // The value is 0 when no prompt has been recorded yet, and null when settings itself is
        // null.
        val last = settings?.getLong("last_photo_prompt", 0)
        // Compares calendar days, not a 24-hour window. A last prompt on day 100 blocks any
        // further prompt while today is day 100 of the same year, while day 101 (difference 1)
        // allows it. A prompt from another year never blocks. If settings is null, last is null,
        // the time is taken as now, and the prompt is always skipped.
        if (last != 0L) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = last ?: System.currentTimeMillis()
            val prev = cal.get(Calendar.DAY_OF_YEAR)
            val prevYear = cal.get(Calendar.YEAR)
            cal.timeInMillis = System.currentTimeMillis()
            val today = cal.get(Calendar.DAY_OF_YEAR)
            if (cal.get(Calendar.YEAR) == prevYear && (today - prev) <= 0) return
        }
        // The time is stored before the dialog appears, so choosing "not now" still counts as
        // prompted today.
        settings?.edit()?.putLong("last_photo_prompt", System.currentTimeMillis())?.apply()
        AlertDialog.Builder(this).setTitle("Photo")
            .setMessage(getString(R.string.consider_adding_hardware_photo))
            .setPositiveButton(
                getString(R.string.add_photo)
            ) { _, _ ->
                Utils.startActivity(this, Utils.Intent(this, RegisterHardware::class.java)
                    .putExtra("id", hardware_id)) }
            .setNegativeButton(getString(R.string.not_now), null)
            .create().show()
    }

    private fun showIntro(){
        // The flag is saved before the tour starts, so the tour shows only once even if it is
        // cancelled.
        if (settings!!.getBoolean("mhard_tuts", false)) return
        settings!!.edit().putBoolean("mhard_tuts", true).apply()
        // The tour has one target, the add button; the listener callbacks take no action.
        TapTargetSequence(this).targets(
            TapTarget.forView(fab, getString(R.string.add_products), getString(R.string.update_inventory))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.colorPrimaryDark)
                .targetCircleColor(R.color.colorAccent)
                .transparentTarget(true)
                .textColor(android.R.color.white)
        ).listener(object : TapTargetSequence.Listener{
            override fun onSequenceFinish() {

            }

            override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
            }

            override fun onSequenceCanceled(lastTarget: TapTarget?) {
            }

        }).start()
    }

}
