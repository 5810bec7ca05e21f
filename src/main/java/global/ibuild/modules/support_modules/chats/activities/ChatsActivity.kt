/*
 * Hosts a two-page pager of conversations and contacts for one item described by the launching
 * intent's extras, with a search bar that covers the tabs. onCreate reads the extras, builds both
 * fragments from them, and adds the visible page's fragment as a text watcher on the search field.
 * enterSearchMode and exitSearchMode share the searchMode flag: each locks or unlocks pager
 * swiping, shows or hides the search container (with a circular reveal on Lollipop and later), and
 * passes the new mode to the current page's fragment. Back closes an open search before leaving,
 * and selectable mode shows only the contacts page with search removed from the menu.
 */
package global.ibuild.modules.support_modules.chats.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.support_modules.chats.fragments.ChatContactsFragment
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment
import global.ibuild.modules.support_modules.chats.models.ChatItemType

import kotlinx.android.synthetic.main.chats_activity.*

class ChatsActivity : IbuildAppCompatActivity() {
    // Read from the intent in onCreate and passed unchanged to both fragments.
    private var item_id: String? = null
    private var item_type: ChatItemType? = null
    private var item_desc: String? = null
    // When true, the activity opens on the contacts page with tabs hidden, swiping locked and
    // search removed from the menu.
    private var selectable: Boolean = false

    // True while the search bar covers the tabs; read by onBackPressed and passed to the
    // fragments' initSearchMode.
    private var searchMode = false
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var chatsFragment: ChatsFragment
    // Assigned in onCreate, but the search handlers still null-check it before use.
    private var contactsFragment: ChatContactsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chats_activity)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener { finish() })

        item_id = Utils.getIntentString(intent, ExtrasTag.item_id)
        item_desc = Utils.getIntentString(intent, ExtrasTag.item_desc)
        item_type = ChatItemType.find(Utils.getIntentString(intent, ExtrasTag.item_type))
        selectable = Utils.getIntentBoolean(intent, ExtrasTag.selectable, false)

        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        chatsFragment = ChatsFragment.newInstance(item_id, item_type, item_desc)
        pagerAdapter.addFrag(chatsFragment, getString(R.string.conversations))
        // Only the contacts page also receives the selectable flag and the chat id extra.
        contactsFragment = ChatContactsFragment.newInstance(item_id, item_type, item_desc, selectable,  Utils.getIntentString(intent, ExtrasTag.chat_id))
        pagerAdapter.addFrag(contactsFragment!!, getString(R.string.contacts))

        // The title is replaced only when a description extra exists; selectable mode overrides it
        // further down.
        Utils.getIntentString(intent, ExtrasTag.item_desc)?.let {
            toolbar_title.text = getString(R.string.chats_args, it)
        }

        viewpager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewpager)

        btn_back.setOnClickListener(object : IbuildClickListener(this@ChatsActivity) {
            override fun Click(view: View) {
                exitSearchMode()
            }
        })
        // Position 0 is conversations and 1 is contacts, matching the order of the addFrag calls;
        // the search hint follows the selected page.
        viewpager.addOnPageChangeListener(object : IbuildOnPageChangeListener(this@ChatsActivity){
            override fun PageSelected(position: Int) {
                when (position) {
                    0 -> {
                        search_field.addTextChangedListener(chatsFragment)
                        search_field.hint = getString(R.string.search_chats)
                    }
                    1 -> {
                        if(contactsFragment != null)
                            search_field.addTextChangedListener(contactsFragment)
                        search_field.hint = getString(R.string.search_contacts)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
        // Page 0 is shown first, so its fragment is attached as a watcher before any page change
        // fires.
        search_field.addTextChangedListener(chatsFragment)
        search_container.setOnClickListener(object : IbuildClickListener(this@ChatsActivity) {
            override fun Click(view: View) {
                Utils.doNothing(searchMode)
            }
        })
        // Hide the search bar without the parent's disappearing animation
        search_container.post {
            // Posted so the container is attached and its parent's LayoutTransition can be read;
            // DISAPPEARING is re-enabled right after, so only this first hide skips the animation.
            val transition = (search_container.parent as ViewGroup).layoutTransition
            transition.disableTransitionType(LayoutTransition.DISAPPEARING)
            search_container.visibility = View.GONE
            transition.enableTransitionType(LayoutTransition.DISAPPEARING)
        }

        // Runs after the rest of setup so it pins the pager to contacts and overrides any
        // description title.
        if(selectable){
            tabLayout.visibility = View.GONE
            viewpager.currentItem = 1
            viewpager.disableScroll(true)
            toolbar_title.text = getString(R.string.select_new_participants)
        }
    }

    // Back first closes an open search instead of leaving the activity.
    override fun onBackPressed() {
        if(searchMode)
            exitSearchMode()
        else
            super.onBackPressed()
    }

    private fun exitSearchMode(){
        searchMode = false
        viewpager.disableScroll(searchMode)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The reveal centre is the container's right edge at mid-height, e.g. x=0, width=1080
            // and height=112 give (1080, 56), with a radius equal to the width.
            val cx = (search_container.x + search_container.width).toInt()
            val cy = (search_container.y + search_container.height / 2).toInt()

            tabLayout.visibility = View.VISIBLE
            // Shrinks from the full width to 0 over 400 ms; the container becomes GONE only when
            // the animation ends, so it stays visible while collapsing.
            val anim = ViewAnimationUtils.createCircularReveal(search_container, cx, cy, (search_container.width).toFloat(), 0f)
            anim.duration = 400
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    val transition = (search_container.parent as ViewGroup).layoutTransition
                    transition.disableTransitionType(LayoutTransition.DISAPPEARING)
                    search_container.visibility = View.GONE
                    transition.enableTransitionType(LayoutTransition.DISAPPEARING)
                }
            })
            anim.start()
        }else{
            search_container.visibility = View.GONE
            tabLayout.visibility = View.VISIBLE
        }
        // Clearing the text notifies every text watcher attached to the field.
        search_field.text.clear()
        // Only the fragment on the current page is told about the mode change.
        if(viewpager.currentItem == 0)
            chatsFragment.initSearchMode(searchMode)
        else
            contactsFragment?.initSearchMode(searchMode)
    }

    private fun enterSearchMode(){
        searchMode = true
        viewpager.disableScroll(searchMode)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            tabLayout.visibility = View.GONE
            val cx = (search_container.x + search_container.width).toInt()
            val cy = (search_container.y + search_container.height / 2).toInt()

            // Grows from radius 0 to the full width in 350 ms; the container is made visible
            // before start so the reveal can be drawn.
            val anim = ViewAnimationUtils.createCircularReveal(search_container, cx, cy, 0f, (search_container.width).toFloat())
            anim.duration = 350

            search_container.visibility = View.VISIBLE
            anim.start()
        }else{
            tabLayout.visibility = View.GONE
            search_container.visibility = View.VISIBLE
        }
        // Focus is requested first because the soft keyboard is shown for the focused field.
        search_field.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(search_field, InputMethodManager.SHOW_IMPLICIT)
        if(viewpager.currentItem == 0)
            chatsFragment.initSearchMode(searchMode)
        else
            contactsFragment?.initSearchMode(searchMode)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_chats, menu)
        // Hiding search here means enterSearchMode cannot be reached in selectable mode.
        menu?.let { m -> m.findItem(R.id.action_search)?.let { it.isVisible = !selectable } }
        return true
    }

    // Only action_search is handled; every item, search included, is still passed to the
    // superclass, whose result is returned.
    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        val id: Int? = item?.itemId
        if(id != null) when (id) {
            R.id.action_search -> enterSearchMode()
        }
        return super.OptionsItemSelected(item)
    }
}
