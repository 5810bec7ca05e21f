/*
 * Runs a search screen for products and suppliers. Typed text is debounced through a Handler into
 * search(), which calls the endpoint for the current type and fills SearchAdapter with Searchable
 * results. Taps are routed by searchType: in picker mode the chosen item is returned through
 * setResult, otherwise products are toggled into the shared selection list that both SearchAdapter
 * and SelectionAdapter read, and suppliers open HardwareActivity. onCreate must finish wiring the
 * adapters and listeners before any search or tab callback runs, because those callbacks use the
 * lateinit adapters.
 */
package global.ibuild.modules.fundimjanja.Activities

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.transition.Fade
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kogitune.activity_transition.ActivityTransition
import com.nex3z.flowlayout.FlowLayout

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Adapters.SearchAdapter
import global.ibuild.modules.fundimjanja.Adapters.SearchRecentAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.JSONParser
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Hardware
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.fundimjanja.POJOs.ProductSku
import global.ibuild.modules.fundimjanja.POJOs.SearchType
import global.ibuild.modules.fundimjanja.POJOs.Searchable
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

class SearchActivity : BaseActivity() {

    internal var parser = JSONParser()

    lateinit var adapter: SearchAdapter
    var recentAdapter: SearchRecentAdapter? = null
    /**
     * Filled only when the activity is opened without a query extra. Each entry becomes a tappable
     * chip in recent_recycler.
     */
    var recents = mutableListOf<ProductOption>()
    /**
     * The same list instance is passed to SearchAdapter and read by SelectionAdapter. New picks
     * are inserted at index 0, so both adapters must be notified after every change.
     */
    var selection = mutableListOf<ProductOption>()
    lateinit var selectionAdapter: SelectionAdapter
    /**
     * Read at tap time by the SearchAdapter listener to choose the cast and handler. search()
     * copies it when a request starts.
     */
    var searchType = SearchType.PRODUCT
    /**
     * When true, a selection is returned to the caller with setResult and the activity finishes.
     * The tabs and selection pane are also hidden.
     */
    var isPicker = false
    /**
     * Set to true when a request starts. It is cleared by the hideProgress callback, by the
     * response handler, or in searchOld's failure path.
     */
    var stillSearching = false

    var db: Db? = null

    /**
     * Window features such as content transitions must be requested before super.onCreate and
     * setContentView, because requestFeature fails once content has been set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.setAllowEnterTransitionOverlap(true)
            window.enterTransition = Fade()
            window.reenterTransition = Fade()
            window.sharedElementEnterTransition = K.move(1)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val ctx = this@SearchActivity
        db = Db(ctx)

        // A null query means the screen was opened for free typing. Only then are recents loaded,
        // so a pre-filled search shows no recent chips.
        val intentString = Utils.getIntentString(intent, ExtrasTag.query)

        if (intentString == null) recents.addAll(db!!.getRecentOptions())
        isPicker = Utils.getIntentBoolean(intent, ExtrasTag.isPicker, false)

        // Before Lollipop the window transitions above are unavailable, so search_card is animated
        // with ActivityTransition for 200 ms. A NullPointerException during setup is passed to
        // Utils.ignoreException and the screen opens without the animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !isPicker)
            try {
                ActivityTransition.with(intent).to(findViewById<CardView>(R.id.search_card))
                        .duration(200)
                        .interpolator(DecelerateInterpolator())
                        .start(savedInstanceState)
            } catch (e: NullPointerException) {
                Utils.ignoreException(e)
            }

        // Focusing the field and setting SOFT_INPUT_STATE_VISIBLE opens the keyboard as soon as
        // the screen appears.
        findViewById<EditText>(R.id.search_text).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        Utils.setOnClickListener(findViewById<ImageButton>(R.id.backward), View.OnClickListener { finish() })

        adapter = SearchAdapter(this@SearchActivity,
                object : SearchAdapter.SearchListener {
                    // The as? casts give null when the tapped item does not match the current
                    // type, so both handlers accept nullable arguments.
                    override fun onClick(product: Searchable, pos: Int) {
                        when (searchType) {
                            SearchType.PRODUCT -> onSelectProduct(product as? ProductOption, pos)
                            SearchType.SUPPLIER -> onSelectSupplier(product as? Hardware)
                            SearchType.LOCATION -> throw NotImplementedError()
                        }
                    }

                    override fun emptyCheck(empty: Boolean) {
                        findViewById<ImageView>(R.id.empty_view).visibility = if (empty) View.VISIBLE else View.GONE
                    }
                }, selection = selection)

        findViewById<IbuildRecyclerView>(R.id.recycler)
                .layoutManager = LinearLayoutManager(this@SearchActivity)
        findViewById<IbuildRecyclerView>(R.id.recycler).adapter = adapter
        findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        findViewById<TabLayout>(R.id.tabLayout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Switching tabs resets the type, the results and the text. Clearing the
                        // text fires onTextChanged with count 0, which only hides progress and
                        // schedules no search.
                        searchType = findSearchType(tab?.position ?: 0)
                        adapter.searchType = searchType
                        adapter.clear()
                        findViewById<EditText>(R.id.search_text).text.clear()
                        findViewById<EditText>(R.id.search_text).requestFocus()
                        // The product tab outside picker mode shows the pane only if something is
                        // selected. Other tabs always hide it, but the selection itself is kept.
                        if (tab?.position == 0 && !isPicker)
                            toggleSelectionPane()
                        else
                            findViewById<LinearLayout>(R.id.selectionPane).visibility = View.GONE
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                })


        if (recents.isEmpty())
            findViewById<LinearLayout>(R.id.other).visibility = View.GONE

        // Each recent chip calls onSelectProduct with a null position, because the chip is not a
        // row in the results list.
        recentAdapter = SearchRecentAdapter(ctx, recents, {
            onSelectProduct(it, null)
        })
        // Each recent option is inflated as a TextView showing its product_name and added directly
        // to the FlowLayout.
        for (recent in recents) {
            val pa = layoutInflater.inflate(R.layout.row_product_recent, null, false)
            (pa as TextView).text = recent.product_name
            Utils.setOnClickListener(pa, View.OnClickListener { onSelectProduct(recent, null) })
            findViewById<FlowLayout>(R.id.recent_recycler).addView(pa)
        }

        findViewById<IbuildRecyclerView>(R.id.selectionRecycler).setHasFixedSize(true)
        // The selected products appear as a horizontal strip above the results.
        findViewById<IbuildRecyclerView>(R.id.selectionRecycler)
                .layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectionAdapter = SelectionAdapter()
        findViewById<IbuildRecyclerView>(R.id.selectionRecycler).adapter = selectionAdapter

        // Searches on the IME search action or IME_NULL, which is sent for a hardware Enter key.
        // Blank text is ignored. Returning false leaves the event unconsumed.
        findViewById<EditText>(R.id.search_text)
                .setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        val s = findViewById<EditText>(R.id.search_text).text.toString()
                        if (s.isNotEmpty() && !s.isBlank()) search(s)
                    }
                    return@setOnEditorActionListener false
                }

        findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // count is the number of characters just inserted. Only an insertion of more than one
            // character, for example pasting "cement" with count 6, restarts the 1300 ms debounce.
            // A single typed character or a deletion (count 1 or 0) only hides progress and does
            // not cancel a search that is already pending.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (count > 1) {
                    showProgress()
                    restart()
                } else
                    hideProgress()
            }
        })
        // Reruns the search with the current text as it is, with no blank check.
        Utils.setOnClickListener(findViewById<Button>(R.id.search_again), View.OnClickListener {
            search(findViewById<EditText>(R.id.search_text).text.toString())
        })
        // With two or more selected options, all their raw JSON objects go to MapActivity as one
        // array string under the products extra. With exactly one, its raw string goes under
        // "product". With none, a toast asks the user to review the selection.
        Utils.setOnClickListener(findViewById<Button>(R.id.btn_search), View.OnClickListener {
            if (selection.isNotEmpty()) {
                if (selection.size > 1) {
                    val ja = Utils.ja(*selection.map { it.raw }.toTypedArray())
                    Utils.startActivity(this@SearchActivity, Utils.Intent(this@SearchActivity, MapActivity::class.java)
                            .putExtra(ExtrasTag.products.name, ja.toString()))
                } else {
                    val sku = selection[0]
                    Utils.startActivity(this@SearchActivity, Utils.Intent(this@SearchActivity, MapActivity::class.java)
                            .putExtra("product", sku.raw.toString()))
                }
            } else Utils.toast(IbuildLocatingAppCompatActivity.context, getString(R.string.please_review_your_selection))
        })

        // Called after all listeners are wired. For position 0 it sets PRODUCT and the product
        // hint, and also makes other visible, so its place after the recents check decides that
        // section's final state.
        searchType = findSearchType(0)

        // Since the tabs are hidden, picker mode stays on the PRODUCT type set just above.
        if (isPicker) {
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.selectionPane).visibility = View.GONE
        }

        if (intentString != null)
            if (intentString.isNotBlank() && intentString.isNotEmpty()) {
                // The query is placed in the field and searched at once. The recents section is
                // hidden because recents were not loaded for this case.
                findViewById<EditText>(R.id.search_text).append(intentString)
                search(intentString)
                findViewById<LinearLayout>(R.id.other).visibility = View.GONE
            }
    }

    /**
     * Every non-null pick is recorded as a recent, in both picker and browse mode. In picker mode
     * a null product is sent as the text "null", since null.toString() yields that.
     */
    private fun onSelectProduct(product: ProductOption?, pos: Int?) {
        product?.let { db?.addRecentOption(it) }
        if (isPicker) {
            val intent = Utils.Intent()
                    .putExtra("product", product?.raw.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // Works as a toggle. A product not yet selected, judged by ProductOption equality, is
            // inserted at the front; one already selected is removed. The row is refreshed so it
            // can redraw its selected state.
            if (product != null && !selection.contains(product)) {
                selection.add(0, product)
                selectionAdapter.notifyDataSetChanged()
                if (pos != null)
                    adapter.notifyItemChanged(pos)
            } else {
                if (product != null) {
                    selection.remove(product)
                    selectionAdapter.notifyDataSetChanged()
                    // Without a position (a recent chip), the row is found by matching getSearchId
                    // plus getSearchName against id plus product_name. For example, id 12 and name
                    // Cement form the key "12Cement". This lookup runs only on removal; adding
                    // from a chip refreshes no result row.
                    if (pos == null)
                        adapter.notifyItemChanged(
                                adapter.results.indexOfFirst { it.getSearchId() + it.getSearchName() == "${product.id}${product.product_name}" })
                    else
                        adapter.notifyItemChanged(pos)
                }
            }
            // Pane visibility is recomputed after every add or remove.
            toggleSelectionPane()
        }
    }

    /**
     * Sets the pane from the selection's emptiness rather than flipping its current state. Visible
     * means at least one option is selected.
     */
    private fun toggleSelectionPane() {
        if (selection.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.selectionPane).visibility = View.VISIBLE
        } else findViewById<LinearLayout>(R.id.selectionPane).visibility = View.GONE
    }

    /**
     * In picker mode the id, name and location are returned as separate extras. Otherwise
     * HardwareActivity opens with the tab extra set to 1.
     */
    private fun onSelectSupplier(product: Hardware?) {
        if (isPicker) {
            val intent = Utils.Intent()
                    .putExtra("id", product?.id)
                    .putExtra("name", product?.name)
                    .putExtra("location", product?.location)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            Utils.startActivity(this, Utils.Intent(this, HardwareActivity::class.java)
                    .putExtra("id", product?.id).putExtra(ExtrasTag.tab.name, 1))
        }
    }

    override fun onBackPressed() {
        if (isPicker) {
            // In picker mode the caller receives RESULT_CANCELED when the user backs out.
            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }
        super.onBackPressed()
    }

    /**
     * Maps a tab index to a type and updates the UI as a side effect. It first hides other,
     * no_results and btn_near_me. Position 0 gives PRODUCT and 1 gives SUPPLIER, both showing
     * other. Any other index, such as 2, gives LOCATION and shows btn_near_me instead.
     */
    private fun findSearchType(position: Int): SearchType {
        var type = SearchType.PRODUCT
        findViewById<LinearLayout>(R.id.other).visibility = View.GONE
        findViewById<LinearLayout>(R.id.no_results).visibility = View.GONE
        findViewById<LinearLayout>(R.id.btn_near_me).visibility = View.GONE
        when (position) {
            0 -> {
                type = SearchType.PRODUCT
                findViewById<TextView>(R.id.no_listed_type).text = getString(R.string.there_are_no_listed_products_that_match_your_search, getString(R.string.products))
                findViewById<EditText>(R.id.search_text).hint = getString(R.string.search_arg, getString(R.string.products))
                findViewById<LinearLayout>(R.id.other).visibility = View.VISIBLE
            }
            1 -> {
                type = SearchType.SUPPLIER
                findViewById<TextView>(R.id.no_listed_type).text = getString(R.string.there_are_no_listed_products_that_match_your_search, getString(R.string.suppliers))
                findViewById<EditText>(R.id.search_text).hint = getString(R.string.search_arg, getString(R.string.suppliers))
                findViewById<LinearLayout>(R.id.other).visibility = View.VISIBLE
            }
            else -> {
                type = SearchType.LOCATION
                findViewById<TextView>(R.id.no_listed_type).text = getString(R.string.there_are_no_listed_products_that_match_your_search, getString(R.string.location))
                findViewById<EditText>(R.id.search_text).hint = getString(R.string.search_arg, getString(R.string.location))
                findViewById<LinearLayout>(R.id.btn_near_me).visibility = View.VISIBLE
            }
        }
        return type
    }

    override fun showProgress() {
        // Hides the previous "no results" message so it does not sit under the spinner.
        findViewById<LinearLayout>(R.id.no_results).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Reads the field when it runs, not when it was posted, so after a burst of edits the latest
     * text is searched.
     */
    private var myRunnable = Runnable {
        val k: String = findViewById<EditText>(R.id.search_text).text.toString()
        if (k.isNotEmpty() && !k.isBlank()) search(k)
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the runnable runs on that thread.
     */
    private var myHandler = Handler()
    /**
     * The debounce delay in milliseconds.
     */
    private val TIME_TO_WAIT: Long = 1300

    fun getMyRunnable(): Runnable {
        return myRunnable
    }

    /**
     * start, stop and restart use whatever runnable and handler are current. If either is replaced
     * while a post is pending, that post cannot be removed through the new pair.
     */
    fun setMyRunnable(myRunnable: Runnable) {
        this.myRunnable = myRunnable
    }

    fun getMyHandler(): Handler {
        return myHandler
    }

    fun setMyHandler(myHandler: Handler) {
        this.myHandler = myHandler
    }

    fun start() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    fun stop() {
        myHandler.removeCallbacks(myRunnable)
    }

    /**
     * Removing before reposting keeps at most one pending search. Edits at 0 ms and 500 ms
     * therefore search once, at 1800 ms.
     */
    fun restart() {
        showProgress()
        myHandler.removeCallbacks(myRunnable)
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    /**
     * The endpoint depends on the type. SUPPLIER uses SUPPLIER_MODULE() plus "/hardware" with the
     * parameter "search"; every other type, LOCATION included, uses SERVER() plus "productsearch"
     * with the parameter "Search".
     */
    private fun search(query: String) {
        // the type is fixed when the request starts, later tab changes don't affect the parsing
        val st = searchType
        var url = AppConfig.SUPPLIER_MODULE() + "/hardware"
        var param = "search"

        if (st != SearchType.SUPPLIER) {
            url = AppConfig.SERVER() + "productsearch"
            param = "Search"
        }

        showProgress()
        stillSearching = true

        ApiUtils.Builder(this@SearchActivity).get().url(url).params(param to query)
                .showProgress { showProgress() }
                .hideProgress {
                    hideProgress()
                    stillSearching = false
                }
                .build { it, message ->
                    val context = this@SearchActivity
                    // If the response check fails, only stillSearching is reset; the current
                    // results and messages stay as they were.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(it, context)) {
                        val list = mutableListOf<Searchable>()
                        // Supplier responses carry a "data" array of hardware objects. Product
                        // responses carry a "data" object whose "skus" and "product_options"
                        // arrays may be absent, and an absent array is treated as empty.
                        if (st == SearchType.SUPPLIER) {
                            val data = Utils.getJSONArray(it, "data")
                            for (i in 0 until data.length())
                                list.add(Hardware.fromJson(Utils.getJSONObject(data, i)))
                        } else {
                            val data = Utils.getJSONObject(it, "data")
                            var skus = Utils.getJSONArray(data, "skus")
                            if (skus == null) skus = JSONArray()
                            var prodOptions = Utils.getJSONArray(data, "product_options")
                            if (prodOptions == null) prodOptions = JSONArray()

                            // Options are listed first, then SKUs converted to stub options. Two
                            // options and three SKUs give five rows, with the options at the top.
                            for (i in 0 until prodOptions.length())
                                list.add(ProductOption.fromJson(JSON(Utils.getJSONObject(prodOptions, i))))
                            for (i in 0 until skus.length())
                                list.add(ProductSku.fromJson(JSON(Utils.getJSONObject(skus, i))).asStubProductOption())
                        }

                        if (list.isNotEmpty()) {
                            findViewById<LinearLayout>(R.id.other).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.no_results).visibility = View.GONE
                        }
                        // New results always replace the old ones. An empty list shows no_results
                        // with the query placed in the message.
                        adapter.clear()
                        adapter.addAll(list)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        if (list.isEmpty()) {
                            findViewById<TextView>(R.id.no_results_text).text = getString(R.string.no_results_for_search, query)
                            findViewById<LinearLayout>(R.id.no_results).visibility = View.VISIBLE
                        }

                        if (stillSearching) stillSearching = false
                    } else {
                        stillSearching = false
                    }
                }
    }

    /**
     * Queries the search service through OkHttp with the trimmed query and active=true. Unlike
     * search(), it reads searchType when the response arrives, so a tab change during the request
     * changes how results are parsed.
     */
    private fun searchOld(query: String) {
        val client = AppConfig.OkHttpClient()
        var urlString = "https://search-api.example/searchSupplier"

        when (searchType) {
            SearchType.PRODUCT ->
                urlString = "https://search-api.example/searchProducts"
            else -> {
            }
        }

        val request = Request.Builder().url(
                HttpUrl.parse(urlString)?.newBuilder()
                        ?.addQueryParameter("query", query.trim())
                        ?.addQueryParameter("active", "true")
                        ?.build().toString())
                .build()
        showProgress()
        stillSearching = true
        // OkHttp invokes these callbacks off the main thread, so all view and state changes go
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                ExceptionHandler.handleAndContinue(e, this)
                runOnUiThread {
                    stillSearching = false
                    hideProgress()
                    Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.ooops__ncheck_your_internet_connection_and_try_again)
                }
            }

            override fun onResponse(call: Call, response: Response?) {
                // The body is read here, in the callback, before switching to the UI thread. A
                // response body can be consumed only once.
                val results = if (response != null && response.body() != null)
                    response.body()!!.string()
                else null

                runOnUiThread {
                    hideProgress()

                    val list = mutableListOf<Searchable>()
                    if (response != null && !response.isSuccessful) {
                        Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.please_try_again)
                    }
                    try {
                        Log.e("RESULTS", results)
                        val gson = Gson()
                        // Expects a top-level object with a "results" array. Each element is
                        // mapped to Product or Hardware depending on the type.
                        val element = gson.fromJson(results, JsonObject::class.java).get("results")
                        val iter = element.asJsonArray
                        val size = iter.size()
                        val c = when (searchType) {
                            SearchType.PRODUCT -> Product::class.java
                            else -> Hardware::class.java
                        }
                        (0 until size)
                                .map { iter[it].asJsonObject }
                                .forEach {
                                    // An element that fails to convert is logged and skipped, so
                                    // one bad item does not drop the rest.
                                    try {
                                        list.add(gson.fromJson(it, c)!!)
                                    } catch (e: Exception) {
                                        Log.e("ERROR", e.localizedMessage, e)
                                    }
                                }

                        if (list.isNotEmpty()) {
                            findViewById<LinearLayout>(R.id.other).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.no_results).visibility = View.GONE
                        }
                        adapter.clear()
                        adapter.addAll(list)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        if (list.isEmpty()) {
                            findViewById<TextView>(R.id.no_results_text).text = getString(R.string.no_results_for_search, query)
                            findViewById<LinearLayout>(R.id.no_results).visibility = View.VISIBLE
                        }


                        if (stillSearching) stillSearching = false
                    } catch (e: JSONException) {
                        ExceptionHandler.handleAndContinue(e, response)
                        Utils.toast(IbuildLocatingAppCompatActivity.context, R.string.please_try_again)
                        ExceptionHandler.handleAndContinue(e, this, call, response)
                    }
                }
            }
        })
    }

    /**
     * An inner class, so it reads the activity's selection list directly. Tapping a chip removes
     * that option and hides the pane once nothing is left.
     */
    inner class SelectionAdapter : RecyclerView.Adapter<SelectionAdapter.SelectionHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SelectionHolder(
                layoutInflater.inflate(R.layout.row_product_selected, parent, false))

        override fun getItemCount() = selection.size

        override fun onBindViewHolder(holder: SelectionHolder, position: Int) {
            val option = selection[position]
            holder.text?.text = option.product_name

            Utils.setOnClickListener(holder.itemView, View.OnClickListener {
                selection.remove(option)
                notifyDataSetChanged()
                if (selection.isEmpty())
                    findViewById<LinearLayout>(R.id.selectionPane).visibility = View.GONE
            })
        }

        inner class SelectionHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The id is resolved through com.hbb20.R. The field is nullable, and binding skips the
             * text when the view is not found.
             */
            val text: TextView? = view.findViewById(com.hbb20.R.id.text)
        }
    }
}
