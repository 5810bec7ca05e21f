/*
 * Builds a bill of quantities for one project section or service. On creation it launches product
 * selection at once, and the chosen product options are added to BOQadapter, which reports a
 * running subtotal back to the screen. Pressing next turns the products and the section or service
 * details into JSON, returns them as the activity result and stores them in the session. If
 * product selection does not return a matching OK result, the activity finishes.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.forms.supplier_product_registration.ProductSelectionActivity
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.activity_milestone_boq.*

import org.json.JSONArray
import org.json.JSONObject

class MilestoneBoqActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milestone_boq)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }


        // The callback runs whenever the adapter updates its total; a null prettyString leaves the
        // subtotal text empty.
        boqAdapter = BOQadapter(this, {
            // when subtotal is updated
            subtotal.text = Utils.getCurrencyQuantity(Utils.toBigDecimal(boqAdapter.total), session.currentUserCurrency)?.prettyString() ?: ""

        })
        boqAdapter.currency = session.currentUserCurrency

        recycler.adapter = boqAdapter
        recycler.setHasFixedSize(false)

        // Request code 345 must match the check in onActivityResult.
        goTo(ProductSelectionActivity::class.java,
                requestCode = 345)
        btn_back.setOnClickListener { finish() }
        btn_next.setOnClickListener {
            val data = Intent()
            // Accumulates each line's price × quantity, treating a missing price or quantity as 0;
            // price 250 and quantity 4 give total_cost 1000.0, which is added to subTotal.
            var subTotal = .0
            val products = JSONArray().apply {

                for (option in boqAdapter.productOptions) {
                    val total = (option.price?.toDouble() ?: .0) * (option.quantity?.toDouble() ?: .0)
                    subTotal += total
                    put(JSONObject().apply {
                        put("product_name", option.product_name)
                        // The unit of measurement is always sent as an empty string.
                        put("unit_of_measurement", "")
                        put("product_id", option.id?.`val`())
                        put("currency", boqAdapter.currency?.id)
                        put("quantity", option.quantity)
                        put("unit_cost", option.price)
                        put("total_cost", total)
                    })
                }
            }
            val sections = JSONArray().apply {
                put(JSONObject().apply {
                    put("total_cost", subTotal)
                    put("currency", boqAdapter.currency?.id)
                    // The session's section type picks the key names: the service keys for
                    // "services" and the section keys for any other value.
                    if (session.typeOfSectionsAProjectIsHaving == "services") {
                        put("project_service_id", Utils.getIntentId(intent, ExtrasTag.projectSectionId))
                        put("service_name", Utils.getIntentString(intent, ExtrasTag.section))
                        put("service_id", Utils.getIntentId(intent, ExtrasTag.sectionId))
                    } else {
                        put("project_section_id", Utils.getIntentId(intent, ExtrasTag.projectSectionId))
                        put("section_name", Utils.getIntentString(intent, ExtrasTag.section))
                        put("section_id", Utils.getIntentId(intent, ExtrasTag.sectionId))
                    }
                    put("products", products)
                })
            }
            val detailedBoq = JSONObject().apply {
                // The same check chooses whether the top-level key is "services" or "sections".
                if (session.typeOfSectionsAProjectIsHaving == "services") {
                    put("services", sections)
                } else {
                    put("sections", sections)
                }
            }
            // The same JSON is returned both in the "data" extra and through
            // session.detailedMilestoneBOQ.
            data.putExtra("data", detailedBoq.toString())
            session.detailedMilestoneBOQ = detailedBoq
            setResult(Activity.RESULT_OK, data)
            finish()


        }
    }

    /**
     * Initialized in onCreate before any click handler or result callback can use it.
     */
    private lateinit var boqAdapter: BOQadapter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other combination, including a cancelled selection or a different request code,
        // falls to the else branch and finishes the activity.
        if (resultCode == Activity.RESULT_OK && requestCode ==  345 && data != null) {
            val products = data.getStringExtra("products")

            // Expects the "products" extra to hold a JSON array string, each element parsed into a
            // ProductOption.
            val options = JSONArray(products)
                    .asList().map { ProductOption.fromJson(JSON(it)) }

            if (options.isNotEmpty()) {
                // New options are appended to the existing list, so repeated selections accumulate
                // instead of replacing earlier ones.
                boqAdapter.productOptions.addAll(options)
                boqAdapter.notifyDataSetChanged()
            }
        } else {
            finish()
        }
    }
}
