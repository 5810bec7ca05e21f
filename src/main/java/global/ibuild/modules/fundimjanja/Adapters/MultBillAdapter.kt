/*
 * Binds a fixed list of ProductSku to row_bill_mult rows, showing each SKU name. The bills list is
 * supplied at construction and is not changed by any method here.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.ProductSku

class MultBillAdapter( var context: Context, var bills: List<ProductSku>) : RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {


    val inflater = LayoutInflater.from(context)!!
    val defaultList: List<String> = listOf("KG", "FT", "NO.", "PC", "MTR", "ROLL","TON", "LTR", "BAG", "ML", "CARTON", "PACKET", "Cubic Mtr.",
            "Cubic Ft.")
    inner class BillHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

    }

    override fun onBindViewHolder(h: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {

        var bill = bills[position]
        h.itemView.let {
            it.findViewById<TextView>(R.id.product).text = bill.sku_name
            // Stores the ProductSku on the row view so code holding only the view can read back
            // which bill it shows.
            it.tag = bill
            var units = ArrayList<String>()
        }
    }

    override fun getItemCount(): Int {
        return bills.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        var view = inflater.inflate(R.layout.row_bill_mult, parent, false)
        // The same plain holder is used for every row, since getItemViewType is not overridden.
        return BillHolder(view)
    }
}
