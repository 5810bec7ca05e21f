/*
 * Shows one hardware's page: a collapsing header with name, rating and photo, a two-tab pager
 * holding an info fragment and a products fragment, a cart view, and favourite and share buttons.
 * onCreate reads the hardware id and flags from the intent, builds the UI in initUi, then calls
 * loadData, whose asynchronous callbacks fill in the header and both fragments. initUi has to run
 * before loadData, because the callbacks write into basicInfo and productsFrag, which initUi
 * creates. Cart changes are stored in the local Db before being passed to the base class, and
 * onResume redraws the cart view for this hardware.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.like.LikeButton
import com.like.OnLikeListener
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.CartListener
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.HardwareUtils
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Dialogs.RequestContacts
import global.ibuild.modules.fundimjanja.Fragments.HardwareInfo
import global.ibuild.modules.fundimjanja.Fragments.HardwareProducts
import global.ibuild.modules.fundimjanja.Fragments.HardwareSkusFragment
import global.ibuild.modules.fundimjanja.Fragments.HardwaresFragment
import global.ibuild.modules.fundimjanja.POJOs.Comment
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.main_files.custom_views.CartView
import global.ibuild.modules.shared_files.IBuildTabLayout
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.io.Serializable
import java.util.Calendar

class HardwareActivity : BaseActivity(),HardwareProducts.HardwareInteractor,CartListener {

    //region VARIABLES
      private val db: Db by lazy {
        // Created on first use, so it is never touched before the activity exists.
        Db.instance(this)
    }
    var pagerAdapter:PagerAdapter? = null
    var basicInfo:HardwareInfo? = null
    var productsFrag:HardwareSkusFragment? = null
    var hardware:Hardware? = null
    var hardware_id:ID.Hardware? = null
    var favMenu: MenuItem? = null
    var isFavourite: Boolean = false
    var likeButton: LikeButton? = null
    var rateAction = false

    var rating_count:Int = 0


    /**
     * Maximum sideways shift for the header views, 40dp converted to pixels for this screen.
     */
    private val translation: Int by lazy { K.dpToPx(40,this) }
    /**
     * Lazy so the lookups run only after setContentView. The first read happens inside the app bar
     * offset listener.
     */
    private val translatable: Array<View> by lazy { arrayOf<View>(findViewById(R.id.hardware_name), findViewById(R.id.rating), findViewById(R.id.simpleRatingBar)) }

    /**
     * Average rating shown in the header. It starts from the hardware's own rating and is
     * recomputed from comments in onCommentsChange.
     */
    var ratingVal = 0.0
    private var collapsed: Boolean = false
    //endregion  <!--/VARIABLES-->


    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so any window setup is in place before the base class sets
        // up the activity.
        setUpWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hardware)

        Utils.setNavigationOnClickListener(findViewById(R.id.toolbar)) { finish() }


        hardware_id = Utils.getIntentId(intent, ExtrasTag.id)
        rateAction = Utils.getIntentBoolean(intent,ExtrasTag.rate,false)

        canFinish = false

        if(hardware_id == null){
            finish()
        }
        this.initUi()
        val goTo = Utils.getIntentInt(intent,ExtrasTag.tab,0)
        if(goTo == 0){
            // The swipe hint runs only when the activity opens on the first tab. Otherwise the
            // requested tab is selected after 1300 ms, giving the pager time to be ready.
            this.showCase()
        }else{

            Handler().postDelayed({
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(goTo,true)
            },1300)


        }

        this.loadData()

    }

    /**
     * Called from onResume, so cart changes made in other screens appear when the user comes back.
     */
    override fun refreshCart(){
        val cartView:CartView = findViewById(R.id.cartView)
        cartView.refresh(hardware_id!!)
    }
    /**
     * The SKU is stored against this hardware's id together with its raw data, then the base class
     * handles the rest. A null SKU skips storage but still reaches super.
     */
    override fun addToCart(sku: ProductSku?) {
        if(sku != null){
             db.addToCart(sku.id?.`val`(),hardware_id?.`val`(),sku.raw.toString())
        }
        super.addToCart(sku)
    }

    override fun removeFromCart(sku: ProductSku?) {

        if(sku != null){
            db.removeFromCart(sku.id?.`val`(),hardware_id?.`val`())
        }

        super.removeFromCart(sku)

    }

    /**
     * The first callback gets the hardware and its comments and hands the products fragment null
     * SKUs. The second arrives with the SKU list and fills that fragment again. The progress
     * callbacks show and hide the activity's loading indicator.
     */
    private fun loadData(){
        HardwareUtils.loadHardware(
            this, hardware_id,
            { hardware,ratingResult ->
                this.hardware = hardware
                this.initData(ratingResult)
                productsFrag?.initData(hardware,null)
            },
            { skus->this.productsFrag?.initData(hardware,skus)
            },
            this::showProgress,
            this::dismissProgress)
    }


    /**
     * ratingVal is seeded from the hardware. The header text is updated only when the rating is
     * above zero; otherwise the rating bar is simply set to 0.
     */
    private fun initData(ratingResult: List<Comment>?){
        this.ratingVal = hardware?.rating?.toDouble() ?: 0.0
        val ratings = this.hardware?.rating ?: 0F
        if(ratings >0) this.updateRating()

        findViewById<TextView>(R.id.hardware_name).text = this.hardware?.name
        findViewById<ScaleRatingBar>(R.id.simpleRatingBar).setRating(this.hardware?.rating ?: 0F)
        this.basicInfo?.initData(this.hardware,ratingResult)
        // we show dialog to add photo if the user doesnt, we allow him to defer the action though
        if((hardware?.image_url == null) && (hardware?.uid == this.session.userId)){
            Handler().postDelayed({ showHelp() },1000)
        }
        // The rate request from the intent is acted on once and then cleared, so later calls to
        // initData do not open the comment form again.
        if(rateAction){
            basicInfo?.addComment()
            rateAction =false
        }

       if(Utils.present(hardware?.image_url)) Utils.getPicasso(this).load(hardware!!.image_url)
            .error(R.drawable.placeholder2)
            .into(findViewById<ImageView>(R.id.photo))

    }


    // Slides the pager to the other tab and back once, so the user sees the tabs can be swiped
    private fun showCase():Boolean{
        // Runs only the first time. Once the flag below is saved, later visits return false and
        // nothing is scheduled.
        if(this.settings?.getBoolean("slide_shown",false) == true){
            return false
        }

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        val pos = viewPager.currentItem
        // From tab 0 the pager slides to tab 1 after 1 s and back to tab 0 after 2.3 s. From any
        // other tab it slides to tab 0 and back instead.
        if(pos == 0){
            Handler().postDelayed({
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1,true)

                },1000)
            Handler().postDelayed({
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(pos,true)
            },2300)
        }
        else{
            Handler().postDelayed({
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0,true)
            },1000)
            Handler().postDelayed({
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(pos,true)
            },2300)
        }
        this.settings?.edit()?.putBoolean("slide_shown",true)?.apply()
        return true
    }

    /**
     * Recomputes the average from the comment list. For ratings 4, 5 and a missing one, count is 9
     * and size is 3, so ratingVal becomes 3.0 and rating_count is 3. With a null list, the count
     * becomes 0 and ratingVal keeps its old value.
     */
    override fun onCommentsChange(comments: List<Comment>?) {

        this.rating_count = comments?.size ?: 0

        comments?.let { comments ->
            var count = 0.0
            for(comment in comments){
                count += comment.rating?.toDouble() ?: 0.0
            }
            ratingVal = if (comments.isEmpty()) 0.0 else count / comments.size
        }

        updateRating()
    }

    /**
     * Writes ratingVal to both the star bar and the text, e.g. "3.0 (3 Reviews)".
     */
    private fun updateRating(){
        findViewById<ScaleRatingBar>(R.id.simpleRatingBar).setRating(this.ratingVal.toFloat())
        this.findViewById<View>(R.id.rating).let {
            (it as TextView).text = "$ratingVal ($rating_count Reviews)"
        }

    }
    private fun initUi(){

        basicInfo = HardwareInfo()
        productsFrag = HardwareSkusFragment()
        // Tab order is fixed here: index 0 is info and index 1 is products. showCase,
        // onBackPressed, onRequestContacts and the tab extra all rely on these indexes.
        pagerAdapter = PagerAdapter(this.supportFragmentManager,this)
        pagerAdapter?.addFrag(basicInfo as Fragment, this.getString(R.string.info).toUpperCase(AppConfig.locale()))
        pagerAdapter?.addFrag(productsFrag as Fragment, this.getString(R.string.products).toUpperCase(AppConfig.locale()))

        findViewById<ViewPager>(R.id.viewpager)!!.adapter = pagerAdapter
        findViewById<IBuildTabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewpager))
        this.findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            this.finish()
        }



        val appBarLayout = this.findViewById<AppBarLayout>(R.id.appbar)
        Utils.addOnOffsetChangedListener(appBarLayout,
            AppBarLayout.OnOffsetChangedListener { appBarLayout1, offset ->
                val offsetAlpha = Math.abs(offset) / appBarLayout1.totalScrollRange.toFloat()

                // The header counts as collapsed only when the absolute offset equals the full
                // scroll range exactly.
                val isCollapsed = Math.abs(offset) - appBarLayout1.totalScrollRange == 0


                this.reposition(offsetAlpha)
                if(this.collapsed != isCollapsed){
                    this.collapsed = isCollapsed
                }

            })

        val unlikeDrawable = VectorDrawableCompat.create(this.resources, R.drawable.ic_favorite_border_gray, null);
        val likeDrawable = VectorDrawableCompat.create(this.resources, R.drawable.ic_favorite_24, null);

        // The like button is created and wired up in code here. Liking sends code 1 and unliking
        // sends code 3 to markHardware under the Favorite load type, and the result is ignored.
        this.likeButton = LikeButton(this)
        this.likeButton?.setUnlikeDrawable(unlikeDrawable)
        this.likeButton?.setLikeDrawable(likeDrawable)
        this.likeButton?.setIconSizeDp(25)
        this.likeButton?.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton?) {
                HardwareUtils.markHardware(
                    this@HardwareActivity,
                    hardware_id, HardwaresFragment.LoadType.Favorite, 1,
                    { Utils.doNothing(it) },
                    this@HardwareActivity::showProgress,
                    this@HardwareActivity::dismissProgress
                )
            }

            override fun unLiked(likeButton: LikeButton?) {
                HardwareUtils.markHardware(
                    this@HardwareActivity,
                    hardware_id, HardwaresFragment.LoadType.Favorite, 3,
                    { Utils.doNothing(it) },
                    this@HardwareActivity::showProgress,
                    this@HardwareActivity::dismissProgress
                )
            }

        })

        this.findViewById<ImageButton>(R.id.btn_share_hardware).setOnClickListener {
            // Fall back to a generic link when the hardware has no share URL
            val text = this.hardware?.share_url?.toString() ?: "https://www.hardware-share.example/1/$hardware_id"
            // NEW_TASK is added to the share intent, and the text goes through the share_text
            // format string before being shown in a chooser.
            val sendIntent = Utils.Intent(Intent.ACTION_SEND)
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            sendIntent.type = "text/plain"
            val shareBody =  String.format(getString(R.string.share_text), text)
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            Utils.startActivity(this, Intent.createChooser(sendIntent, this.getString(R.string.send_to)))
        }
    }

    /**
     * Shifts the name, rating text and star bar right in proportion to the collapse. At 0.5 they
     * move by 20dp, and at 1.0 by the full 40dp.
     */
    private fun reposition(percentage: Float) {
        for (view in translatable) {
            view.translationX = translation * percentage
        }


    }

    /**
     * Collapses the header with animation whenever the selection in the products fragment changes,
     * leaving more room for the list.
     */
    override fun onSelectionChanged(){
        this.findViewById<AppBarLayout>(R.id.appbar).setExpanded(false,true)
    }

    override fun onRequestContacts(){
        RequestContacts.new_instance(
            this.hardware?.id,
            object : RequestContacts.RequestContactsListener {
                // A quote request switches to the products tab (index 1) and asks the user to pick
                // products first.
                override fun onRequestQuote(hardware_id: ID.Hardware?) {
                        this@HardwareActivity.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(1)
                        Utils.toast(IbuildAppCompatActivity.context,getString(R.string.select_products_first))
                }
                // After payment the info fragment shows the other contacts and is marked as paid,
                // so it knows they are already unlocked.
                override fun onContactsPaymentSuccess(hardware_id: ID.Hardware?) {
                    basicInfo?.showOtherContacts()
                    basicInfo?.contacts_paid_for = true
                }
                override fun onInsuficientFunds(amt: CurrencyQuantity) =
                    this@HardwareActivity.insufficientBalance(amt)
            }
        ).show(supportFragmentManager, "request_contacts")
    }

    override fun onResume() {
        super.onResume()
        refreshCart()
    }

    /**
     * On the products tab, Back returns to the info tab. Only on the info tab does it leave the
     * activity.
     */
    override fun onBackPressed() {

        val pager = this.findViewById<ViewPager>(R.id.viewpager)
        val currentItem = pager.currentItem
        if(currentItem == 1){
            this.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0,true)
        }
        else{
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Records the visit under the Recent load type with code 1. The progress callbacks are
        // empty because the activity is already being destroyed.
        HardwareUtils.markHardware(this,this.hardware_id, HardwaresFragment.LoadType.Recent,
            1, { Utils.doNothing(it) },
            {}, {})
    }


    //region HELP PROMPTS
    private fun showHelp(){
        // A stored value of 0 means the user was never prompted, so the day check is skipped and
        // the dialog is shown.
        val lastHelpStr = this.settings?.getLong("last_photo_prompt",0L)
        if(lastHelpStr == null || lastHelpStr.compareTo(0L) != 0){
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(lastHelpStr ?: System.currentTimeMillis())
            val lastHelpDay = calendar.get(Calendar.DAY_OF_YEAR)
            val currTime = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            // Compares day-of-year values. If the last prompt was on day 100 and today is day 100,
            // the difference is 0 and the method returns, so the prompt appears at most once per
            // day.
            val daysCurr = currTime - lastHelpDay
            if(daysCurr <= 0) return
        }

        // The prompt time is saved before the dialog is shown, so dismissing it with "not now"
        // still counts as today's prompt.
        this.settings?.edit()?.putLong("last_photo_prompt",System.currentTimeMillis())?.apply()
        AlertDialog.Builder(this)
            .setTitle("Photo")
            .setMessage(this.getString(R.string.consider_adding_hardware_photo))
            .setPositiveButton(this.getString(R.string.add_photo), {di,i->
                Utils.startActivity(this,
                    Utils.Intent(this, RegisterHardware::class.java)
                        .putExtra("id", this.hardware_id as Serializable?)
                )
            })
            .setNegativeButton(this.getString(R.string.not_now),null)
            .create().show()
    }
    //endregion  <!--/HELP PROMPTS-->
}
