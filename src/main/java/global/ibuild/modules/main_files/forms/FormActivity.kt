/*
 * Runs a multi-step form: an ordered list of FormFragment pages with a parallel list of tags, one
 * page at a time in R.id.container, with currentPosition pointing at the page on screen. Pages
 * call back through the FormListener methods to store answers in jsonData (and editJsonData in
 * edit mode), to move forward, and to add or remove pages. On the last page the Next button hands
 * the payload to the subclass's postData, which is expected to call showSuccess or hideProgress.
 * When pausable is set, answers and the page index are saved in default SharedPreferences under
 * formSlug and "${formSlug}Index", and resumeFormIfPossible restores them once the pages have been
 * added.
 */
package global.ibuild.modules.main_files.forms

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.plattysoft.leonids.ParticleSystem

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildImageView
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView

import org.json.JSONObject

abstract class FormActivity : BaseActivity(), FormListener {
    /**
     * pages and tags are kept in step, so tags[i] names pages[i]; addForm, addFormNext, removeForm
     * and clearForward change both lists together.
     */
    val pages = mutableListOf<FormFragment>()
    val tags = mutableListOf<String>()
    var finalButtonText: String? = null
    var currentPosition = 0
    /**
     * Stays false until the first switchFragment, so the first page is never put on the back stack
     * and goBack reports false on it.
     */
    var initialised = false
    var jsonData = JSONObject()

    /**
     * In edit mode only the keys changed in this session land here, and the final Next button
     * posts this object instead of jsonData.
     */
    var editJsonData = JSONObject()
    var enableBackButton = true
    var formSlug = "currentForm"



    /**
     * Set once the success screen is shown or the exit dialog is answered, so onBackPressed then
     * finishes without prompting again.
     */
    var canExit = false
    var editMode = false
    var pausable = false
    var fullScreenLoader = false
    var loading = false
    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /** Call forms of the settings above, for subclasses that write setFinalButtonText(...) etc. */
    @JvmName("assignFinalButtonText") fun setFinalButtonText(text: String?) { finalButtonText = text }
    @JvmName("assignFormSlug") fun setFormSlug(slug: String) { formSlug = slug }
    @JvmName("assignPausable") fun setPausable(value: Boolean) { pausable = value }
    @JvmName("assignJsonData") fun setJsonData(data: JSONObject) { jsonData = data }
    @JvmName("assignEnableBackButton") fun setEnableBackButton(value: Boolean) { enableBackButton = value }
    @JvmName("assignFullScreenLoader") fun setFullScreenLoader(value: Boolean) { fullScreenLoader = value }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_form)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        Utils.setNavigationOnClickListener(toolbar, object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        icon = findViewById(com.hbb20.R.id.icon)
        editMode = Utils.getIntentBoolean(intent, ExtrasTag.editMode, false)
        // The trailing let returns its argument unchanged, so this is simply the finish string
        // outside edit mode.
        finalButtonText = if (editMode) getString(R.string.update_details) else getString(R.string.finish)?.let {
            it
        }

        findViewById<TextView>(R.id.btn_back).text = if (editMode) getString(R.string.cancel) else  getString(R.string.previous)
        findViewById<TextView>(R.id.btn_back)?.setOnClickListener(object : IbuildClickListener(this@FormActivity) {
            override fun Click(view: View?) {
                goBack()
            }

        })

        findViewById<TextView>(R.id.btn_next)?.setOnClickListener(object : IbuildClickListener(this@FormActivity){
            override fun Click(view: View?) {
                goNext()
            }

        })

        findViewById<iBUILDTextView>(R.id.goHome).setOnClickListener(object : IbuildClickListener(this@FormActivity){
            override fun Click(view: View?) {
                afterPostAction()
            }

        })

        findViewById<iBUILDButton>(R.id.successButton).setOnClickListener(object : IbuildClickListener(this@FormActivity){
            override fun Click(view: View?) {
                successAction()
            }

        })

        // A click listener makes the success overlay clickable, so it takes taps instead of the
        // form views under it; the handler only keeps it visible.
        findViewById<View>(R.id.successLayout).setOnClickListener(object : IbuildClickListener(this@FormActivity){
            override fun Click(view: View?) {
                findViewById<View>(R.id.successLayout).visibility = View.VISIBLE
            }

        })
    }

    /**
     * Nothing happens unless the page passes isGoodToGo and does not handle its own navigation; on
     * the last page the data is posted with fromButton true instead of moving on.
     */
    private fun goNext() {
        val currentFragment = pages[currentPosition]
        if (currentFragment.isGoodToGo() && !currentFragment.canSelfNavigate) {
            if (currentPosition == pages.size - 1) {
                postData(if (editMode) editJsonData else jsonData, true)
            } else
                forceNext()
        }
    }

    /**
     * updateViews disables Next again, so each newly shown page must call enableNext.
     */
    fun forceNext() {
        switchFragment(currentPosition + 1)
        currentPosition++
        updateViews()
    }

    override fun proceed() {
        goNext()
    }

    /**
     * Keeps pages 0..index and drops the rest; with 5 pages and index 1, size is 3 and two pages
     * remain.
     */
    override fun clearForward(index: Int) {
        val size = pages.size - (index + 1)
        val newQs = pages.dropLast(size)
        val newTags = tags.dropLast(size)
        pages.clear()
        pages.addAll(newQs)
        tags.clear()
        tags.addAll(newTags)
        updateViews()
    }

    override fun skipSteps(count: Int) {
        currentPosition += count
        switchFragment(currentPosition)
        updateViews()
    }

    override fun navigateTo(index: Int) {
        switchFragment(index)
        currentPosition = index
        updateViews()
    }

    /**
     * Returns the same object the activity keeps writing to, not a copy.
     */
    override fun getPayload(): JSONObject {
        return jsonData
    }

    override fun getPayloadValue(key: String): Any? {
        return if (jsonData.has(key)) jsonData.get(key) else null
    }

    /**
     * Writing null for a key removes it from SharedPreferences, so resumeFormIfPossible finds no
     * draft afterwards.
     */
    open fun successAction() {
        prefs.edit().putString(formSlug, null).apply()
        finish()
    }

    open fun afterPostAction(){
        prefs.edit().putString(formSlug, null).apply()
        finish()
    }

    /**
     * The no-argument form used by pages posts jsonData with fromButton false, so postData can
     * tell it apart from the Next button.
     */
    override fun postData() {
        postData(jsonData, false)
    }

    abstract fun postData(data: JSONObject, fromButton: Boolean = true)
    private var icon: IbuildImageView? = null

    /**
     * Must run after the pages are added, since the saved index is checked against pages.size.
     * Pages 1..cp are replayed so each one goes on the back stack and goBack can step back through
     * them; with cp 2, pages 1 and 2 are shown, and with cp 0 the loop does nothing. Each replayed
     * page gets the restored jsonData as its payload argument.
     */
    fun resumeFormIfPossible(){
        if (pausable && prefs.contains(formSlug) && prefs.getString(formSlug, null) != null){
            val payloadJson = prefs.getString(formSlug, null)
            val cp = prefs.getInt("${formSlug}Index", -1)
            jsonData = JSONObject(payloadJson)
            if (cp != -1 && cp<pages.size){
                currentPosition = cp
                for (i in 1..cp) switchFragment(i)
                updateViews()
            }
        }
    }

    /**
     * Clears the draft and resets its index to 0, then lets each non-null argument replace the
     * default text or icon on the success overlay.
     */
    open fun showSuccess(message: String? = null, prompt: String? = null, button: String? = null, iconRes: Int? = null) {
        hideProgress()
        canExit = true
        prefs.edit().putString(formSlug, null).apply()
        prefs.edit().putInt("${formSlug}Index", 0).apply()
        if (message != null){
            findViewById<iBUILDTextView>(R.id.success_message).text = message
        }

        if (prompt != null){
            findViewById<iBUILDTextView>(R.id.successPrompt).text = prompt
        }

        if (button != null){
            findViewById<iBUILDButton>(R.id.successButton).text = button
        }

        if (iconRes != null){
            iconRes.apply {
                iconRes
            }?.let { this.icon?.setImageResource(it) }
        }
        findViewById<View>(R.id.successLayout).visibility = View.VISIBLE

        // Handler() binds to the calling thread's looper; after 1000 ms a one-shot particle burst
        // is emitted from the icon.
        Handler().postDelayed(object : Runnable{
            override fun run() {

                //Sparks
                val p = this@FormActivity.drawable(R.drawable.circle2)
                ParticleSystem(this@FormActivity, 50, p, 5000)
                    .setSpeedRange(0.2f, 0.5f)
                    .oneShot(this@FormActivity.icon, 100)

            }

        }, 1000)
    }
    /**
     * org.json removes the key when value is null. While pausable, every change rewrites the whole
     * draft and the current index, so a draft always matches the last stored answer.
     */
    override fun updateFormData(key: String, value: Any?) {
        jsonData.put(key, value)
        if (editMode){
            editJsonData.put(key, value)
        }
        if (pausable){
            prefs.edit().putString(formSlug, jsonData.toString()).apply()
            prefs.edit().putInt("${formSlug}Index", currentPosition).apply()
        }
    }

    /**
     * The saved draft is not rewritten here, so the removed key stays in preferences until the
     * next updateFormData.
     */
    override fun removeValue(key: String?) {
      if (key != null){
          jsonData.remove(key)
          if (editMode){
              editJsonData.remove(key)
          }
      }
    }

    override fun updateNextText(text: String) {
        findViewById<TextView>(R.id.btn_next).text = text
    }

    /**
     * Does not call super, so the system back key never pops pages; it either asks to save or
     * discard the draft or closes the activity.
     */
    override fun onBackPressed() {
        if (pausable && !canExit){

            BottomAlert.newInstance(getString(R.string.are_you_sure_you_want_to_exit),
                getString(R.string.discard_or_save),
                getString(R.string.save_as_draft),
                object : Function0<Unit>{
                    override fun invoke() {

                        // Saves the answers and the page index so resumeFormIfPossible can reopen
                        // at the same page.
                        prefs.edit().putString(formSlug, jsonData.toString()).apply()
                        prefs.edit().putInt("${formSlug}Index", currentPosition).apply()
                        canExit = true
                        finish()

                    }

                },
                getString(R.string.discard),
                object : Function0<Unit>{
                    override fun invoke() {
                        prefs.edit().putString(formSlug, null).apply()
                        prefs.edit().putInt("${formSlug}Index", 0).apply()
                        canExit = true
                       finish()
                    }

                }).show(supportFragmentManager, "sae")

        }else finish()

    }
    /**
     * Pops one page; returns false on the first page, whose transaction was not added to the back
     * stack.
     */
    open fun goBack(): Boolean {
        return if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            currentPosition -= 1
            updateViews()
            true
        } else {
            false
        }
    }

    /**
     * Positions past the end are ignored. Each page receives a snapshot of jsonData as a "payload"
     * string in its arguments, taken when it is shown.
     */
    private fun switchFragment(position: Int) {
        if (position > pages.lastIndex) {
            return
        }
        val fragment = pages[position]
        val b = fragment.arguments ?: Bundle()
        b.putString("payload", jsonData.toString())
        fragment.arguments = b
        val f = supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_from_left)
            .replace(R.id.container, fragment)
        if (initialised) {
            // The current time is used as the entry name, so every entry gets its own name.
            f.addToBackStack(System.currentTimeMillis().toString())
        }
        // Allows the switch even after the activity state has been saved, at the cost of that
        // transaction being lost on restore.
        f.commitAllowingStateLoss()
        initialised = true
    }

    override fun enableNext() {
        findViewById<TextView>(R.id.btn_next).isEnabled = true
    }

    override fun disableNext() {
        findViewById<TextView>(R.id.btn_next).isEnabled = false
    }


    fun updateViews() {
        updateProgress()
        updateButtons()
        findViewById<TextView>(R.id.btn_next).isEnabled = false
    }

    /**
     * A duplicate tag replaces the old page by removing it and appending the new one at the end,
     * not in its old slot. The first page added is shown at once.
     */
    override fun addForm(tag: String, form: FormFragment) {
        if (!tags.contains(tag)) {
            pages.add(form)
            tags.add(tag)
            updateProgress()
            if (pages.size == 1) {
                switchFragment(0)
            }
        } else {
            removeForm(tag)
            addForm(tag, form)
        }
    }

    /**
     * Inserts right after the visible page, e.g. at index 1 while on page 0; a duplicate tag is
     * ignored.
     */
    override fun addFormNext(tag: String, form: FormFragment) {
        if (!tags.contains(tag)) {
            pages.add(currentPosition + 1, form)
            tags.add(currentPosition + 1, tag)
            updateProgress()
        }
    }

    /**
     * An unknown tag changes nothing except refreshing the progress bar.
     */
    override fun removeForm(tag: String) {
        val index = tags.indexOf(tag)
        if (index >= 0) {
            tags.removeAt(index)
            pages.removeAt(index)
        }
        updateProgress()
    }

    /**
     * With enableBackButton false the back button's visibility is left as it was on later pages;
     * Next shows finalButtonText only on the last page.
     */
    private fun updateButtons() {
        if (currentPosition == 0) {
            findViewById<TextView>(R.id.btn_back).visibility = View.GONE
        } else if (enableBackButton){
            findViewById<TextView>(R.id.btn_back).visibility = View.VISIBLE
        }

        if (currentPosition == pages.size - 1) {
            findViewById<TextView>(R.id.btn_next).text = finalButtonText
        } else {
            findViewById<TextView>(R.id.btn_next).text = getString(R.string.next)
        }
    }

    override fun updateLocation(){
        // The location is recorded only when checkforPerms returns true.
        if (checkforPerms(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)){
            recordLastLocation(null)
        }
    }

    /**
     * Only the first grant result is checked; a denial closes the form with a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                updateLocation()
            }else{
                finish()
                Utils.toast(this, getString(R.string.permissions_are_required))
            }
        }
    }

    /**
     * fullScreenLoader picks the in-layout loader instead of the progress shown by BaseActivity.
     */
    override fun showProgress() {
        loading = true
        if(fullScreenLoader){
            findViewById<LinearLayout>(R.id.loader).visibility = View.VISIBLE
        }else
        super.showProgress()
    }

    override fun showProgress(msg: String?) {
        loading = true
        if (fullScreenLoader){
            findViewById<LinearLayout>(R.id.loader).visibility = View.VISIBLE
            findViewById<TextView>(R.id.loadertext).text = msg

        }else
            super.showProgress(msg)
    }

    /**
     * Hides both loaders, whichever one was shown.
     */
    override fun hideProgress() {
        super.hideProgress()
        loading = false
        findViewById<LinearLayout>(R.id.loader).visibility = View.GONE
    }

    /**
     * Percent done: with 4 pages and currentPosition 1, this gives 2 × 25 = 50.
     */
    private fun updateProgress() {
        val total = pages.size.toDouble()
        findViewById<ProgressBar>(R.id.progress).progress = (((currentPosition + 1).toDouble() * (100.0 / total)).toInt())
    }


    /**
     * Returning false means no options menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return false
    }




}
