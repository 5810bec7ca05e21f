/*
 * Shows a fixed list of eight building-material categories in a RecyclerView, with each row
 * inflated from row_category to show an icon and the category name. Tapping a row passes that
 * row's Product to the listener lambda the caller supplied.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.shared_files.IbuildClickListener

import kotlinx.android.synthetic.main.row_category.view.*

class HomeCategoryAdapter(val context: Context, var listener:(Product) -> Unit) : RecyclerView.Adapter<HomeCategoryAdapter.Holder>(){
    val infalter = LayoutInflater.from(context)!!
    // The list is hard-coded, so getItemCount always returns 8. Each Product carries only a name,
    // which both the icon lookup and the row label read.
    val categories = mutableListOf<Product>(
            Product("Cement"),
            Product("Ballast & Hardcore"),
            Product("Sand"),
            Product("Steel Rebars"),
            Product("Timber"),
            Product("Locks"),
            Product("Roofing sheets"),
            Product("Electrical fittings")
    )

    // attachToRoot is false because RecyclerView attaches the row itself; parent is passed only so
    // that the row's layout params are applied.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(infalter.inflate(R.layout.row_category,parent, false))

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = categories.get(position)

        K.loadIcon(product.name, holder.itemView.icon)

        holder.itemView.category.text = product.name

        // A new listener is set on every bind, so a recycled row view drops its old click target
        // and reports the Product now at this position.
        holder.itemView.setOnClickListener(object: IbuildClickListener(context) {
            override fun Click(view: View?) {
                listener(product)
            }
        })


    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)


}
