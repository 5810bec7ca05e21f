/*
 * Turns a list of WalletModel entries into row_wallet rows, each showing the wallet name, a line
 * that depends on the wallet type, and its available, held and total amounts. Holder keeps no view
 * references, so onBindViewHolder looks up every TextView by id on each bind. It also attaches a
 * click handler that hands the row position and four of its views to the listener given at
 * construction.
 */
package global.ibuild.modules.payments_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.models.WalletModel

class WalletsAdapter(
        context: Context,
        var wallets: List<WalletModel>,
        val listener: (Int, View, View, View, View) -> Unit
) : RecyclerView.Adapter<WalletsAdapter.Holder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_wallet, parent, false)
        return Holder(view)
    }

    override fun getItemCount() = wallets.size
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = wallets[position]
        // Available is balance minus held: a balance of 100 with 30 held shows 70 here, 30 as held
        // and 100 as total.
        val availableAmt = CurrencyQuantity(model.current_balance.subtract(model.held_amount), model.code)
        val heldfiat = CurrencyQuantity(model.held_amount, model.code)
        val totalfiat = CurrencyQuantity(model.current_balance, model.code)

        val walletName = holder.itemView.findViewById<TextView>(R.id.wallet_name)

        walletName.text = model.name

        val extraInfo = holder.itemView.findViewById<TextView>(R.id.extraInfo)

        // Business wallets show the merchant name. Loan types show the trimmed merchant id, or the
        // user id when merchant_id is null. Any other type sets the text to null.
        extraInfo.text = if(model.type == WalletType.BUSINESS){
            model.merchant_name
        }else if (WalletType.getLoanTypes().contains(model.type)){
            ID.trimIdVal(model.merchant_id ?: model.user_id)
        }else {
            null
        }

        val balance = holder.itemView.findViewById<TextView>(R.id.balance)
        balance.text = CurrencyQuantity.prettyString(availableAmt)

        val heldAmount = holder.itemView.findViewById<TextView>(R.id.heldAmount)
        heldAmount.text = CurrencyQuantity.prettyString(heldfiat)

        val totalAmount = holder.itemView.findViewById<TextView>(R.id.totalAmount)
        totalAmount.text = CurrencyQuantity.prettyString(totalfiat)

        // The position passed on is the one captured at this bind, and the views are found again
        // by id when the click happens.
        holder.itemView.setOnClickListener(object : IbuildClickListener(this@WalletsAdapter) {
            override fun Click(view: View) {
                listener.invoke(
                        position,
                        holder.itemView.findViewById<TextView>(R.id.wallet_name),
                        holder.itemView.findViewById<TextView>(R.id.extraInfo),
                        holder.itemView.findViewById<TextView>(R.id.balance),
                        holder.itemView.findViewById<ConstraintLayout>(R.id.bg)
                )
            }
        })
    }
}
