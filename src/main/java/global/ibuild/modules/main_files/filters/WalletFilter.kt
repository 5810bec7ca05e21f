/*
 * Screen for picking wallet transaction filters. It reads a JSON object of filters from the
 * launching intent and shows one checkbox per transaction type and per status. It returns the
 * edited object as a string extra with RESULT_OK. Checkbox state lives in typeFilters and
 * statusFilters, which are folded into filters only when apply is pressed; the date picker writes
 * into filters directly.
 */
package global.ibuild.modules.main_files.filters

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import global.ibuild.R
import global.ibuild.libraries.enums.TransactionStatus
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.activity_wallet_filter.*

import org.json.JSONObject

class WalletFilter : BaseActivity() {

    /**
     * Keys used here are transactions.created_at_between, transactions.transaction_type and
     * transactions.status; the last two hold comma-joined lists of keys.
     */
    private var filters = JSONObject()
    /**
     * Used as a set: each checked type's key maps to itself, so checking the same type twice keeps
     * one entry and unchecking removes it.
     */
    private var typeFilters = JSONObject()
    private var statusFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        if(intent.hasExtra("filters")) filters = JSONObject(intent.getStringExtra("filters")!!)
        initFilters(false)
        // The picker's value is stored as is under the date-range key, replacing any range stored
        // before.
        date.setOnDates({
            filters.put("transactions.created_at_between",it)
        })
        apply.setOnClickListener {
            // Turns the checked keys into one comma-separated value, e.g. keys a and b give "a,b";
            // with nothing checked the key is removed so no empty filter is sent back.
            if(typeFilters.length()>0) filters.put("transactions.transaction_type",typeFilters.keys().asSequence().joinToString(",")) else filters.remove("transactions.transaction_type")
            if(statusFilters.length()>0) filters.put("transactions.status",statusFilters.keys().asSequence().joinToString(",")) else filters.remove("transactions.status")
            val data = Intent()
            data.putExtra("filters",filters.toString())
            setResult(RESULT_OK,data)
            finish()
        }
        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    private fun initFilters(clear:Boolean){
        date.reset()
        // Rebuilds the checked sets from the incoming comma lists; when filters is empty the sets
        // are kept as they are before the checkboxes are redrawn from them.
        if(filters.length()>0){
            typeFilters = FilterUtils.filterFromString(Utils.getString(filters,"transactions.transaction_type"))
            statusFilters = FilterUtils.filterFromString(Utils.getString(filters,"transactions.status"))
        }
        initTypes()
        initStatuses()
        if(clear) filters = JSONObject()
    }


    private fun initTypes(){
        transactionType.removeAllViews()
        TransactionType.values().map { type->
            CheckBox(this).also { ch ->
                ch.text = type.localize(this)
                ch.tag = type
                ch.isChecked = typeFilters.has(type.toKey())
                ch.setOnCheckedChangeListener { cb, b ->
                    when(b){
                        true ->{
                            typeFilters.put(type.toKey(),type.toKey())
                        }

                        else ->{
                            typeFilters.remove(type.toKey())
                        }
                    }
                }
            }
        }.forEach { transactionType.addView(it) }
    }

    private fun initStatuses(){
        status.removeAllViews()
        TransactionStatus.values().map { type->
            CheckBox(this).also { ch ->
                ch.text = type.localize(this)
                ch.tag = type
                ch.isChecked = statusFilters.has(type.toKey())
                ch.setOnCheckedChangeListener { cb, b ->
                    when(b){
                        true ->{
                            statusFilters.put(type.toKey(),type.toKey())
                        }

                        else ->{
                            statusFilters.remove(type.toKey())
                        }
                    }
                }
            }
        }.forEach { status.addView(it) }
    }
}
