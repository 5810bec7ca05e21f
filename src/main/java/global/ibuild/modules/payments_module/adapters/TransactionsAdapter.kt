/*
 * Binds a mutable list of payment statements to RecyclerView rows and shows a loading row for any
 * null entry. getItemViewType sorts each position into a loader type or a transaction type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only transaction
 * rows. Binding shows the amount and direction, the charge, the gateway id, the status and a
 * counterparty line. The counterparty is picked from the resource type, the transaction type and
 * the role read from the shared session. addLoadingView and removeLoadingView change the list
 * directly, so the loading null must be the last entry when it is removed.
 */
package global.ibuild.modules.payments_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.TransactionResourceType
import global.ibuild.libraries.enums.StatementDirection
import global.ibuild.libraries.enums.TransactionStatus
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.payments_module.models.Statement_List_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.row_transaction.view.*

class TransactionsAdapter(
    var context: Context,
    var statements: MutableList<Statement_List_Model?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Built once from the constructor context and reused for every inflation of either row layout.
    val inflater: LayoutInflater = LayoutInflater.from(context)
    // Kept for the adapter's lifetime. The MILESTONE and JOB branches in onBindViewHolder read
    // userTypeCurrentlyLoggedIn from it each time a row is bound.
    val session = SessionManager.session()

    // A null entry marks the loading row at the end of the list
    override fun getItemViewType(position: Int): Int {
        // 4545 must match the check in onCreateViewHolder. Every non-null model gives 0, the only
        // type onBindViewHolder fills.
        return if (statements.get(position) == null)
            4545
        else
            0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {
        // The loader layout gets a Loader holder and nothing else; onBindViewHolder leaves it
        // untouched.
        return if (viewType == 4545) {
            val view = inflater.inflate(R.layout.row_loader, parent, false)
            Loader(view)
        } else {
            val view = inflater.inflate(R.layout.row_transaction, parent, false)
            Holder(view)
        }
    }

    // Includes the trailing null while a loading row is shown, so the loader takes a position of
    // its own.
    override fun getItemCount(): Int {
        return statements.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        val context = itemView.context
        // Loader rows skip all binding. Type 0 comes only from non-null entries, so the apply
        // block below runs for each transaction row.
        if (holder.itemViewType == 0) {
            val model: Statement_List_Model? = statements[position]
            model?.apply {

                // Only StatementDirection.IN gets the inbound icon and green text. Any other
                // direction, null included, gets the outbound icon and grey text. The chosen HTML
                // is applied to the amount view further down.
                val transactionAmount = if (direction == StatementDirection.IN) {
                    itemView.direction_icon.setImageResource(R.drawable.ic_inbound)
                    "<font color='#4FC44F'> ${CurrencyQuantity.prettyString(amount)}</font>"
                } else {
                    itemView.direction_icon.setImageResource(R.drawable.ic_outbound)
                    "<font color='#969698'> ${CurrencyQuantity.prettyString(amount)}</font>"
                }

                // The amount row is hidden unless amount.GT0() is true, so an amount that fails
                // that check still gets its text but shows nothing.
                itemView.amount.visibility = if (amount.GT0()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The formatted charge goes into a string resource and is then parsed as HTML, so
                // markup in the resource is rendered rather than shown as text.
                val transactionCharge = context.getString(
                    R.string.transaction_charge_with_currency_arg,
                    CurrencyQuantity.prettyString(transactionCharge)
                )
                itemView.transaction_charges.text = transactionCharge.toHtml()

                // Both branches set visibility, so a recycled row that showed an id loses it when
                // this model has no gatewayCode.
                if (!gatewayCode.isNullOrEmpty()) {
                    context.showViews(itemView.transaction_id)
                    val transactionId = context.getString(R.string.transaction_id_arg, gatewayCode)
                    itemView.transaction_id.text = transactionId.toHtml()
                } else {
                    context.hideViews(itemView.transaction_id)
                }

                // A blank description falls back to the localized transaction type. If
                // transactionType is also null the text is set to null and the view shows nothing.
                itemView.description.text = if (description.isNullOrBlank()) {
                    transactionType?.localize(context)
                } else {
                    description
                }

                itemView.amount.text = transactionAmount.toHtml()

                itemView.date.text =
                    Utils.prettyPrintDateTime(transactionDate, Utils.PrettyDateType.FULL)

                // PENDING and FAILED share one label and icon and differ only in tint and wording.
                // Every other status hides both, which also clears what a recycled row showed
                // before.
                when (status) {
                    TransactionStatus.PENDING -> {
                        itemView.pending_text.visibility = View.VISIBLE
                        itemView.pending_icon.apply {
                            visibility = View.VISIBLE
                            setColorFilter(ContextCompat.getColor(context, R.color.wallet_green))
                        }
                        itemView.pending_text.text = context.getString(R.string.pending)
                    }
                    TransactionStatus.FAILED -> {
                        itemView.pending_text.visibility = View.VISIBLE
                        itemView.pending_icon.apply {
                            visibility = View.VISIBLE
                            setColorFilter(ContextCompat.getColor(context, R.color.expired))
                        }
                        itemView.pending_text.text = context.getString(R.string.failed)
                    }
                    else -> {
                        itemView.pending_text.visibility = View.GONE
                        itemView.pending_icon.visibility = View.GONE
                    }
                }

                // Which party is shown depends on the resource type and, for MILESTONE and JOB, on
                // the logged-in role. A recycled row may carry another row's visibility, so it is
                // reset here first.
                context.showViews(itemView.sender, itemView.receiver)
                // transfer_type stays hidden unless the fallback branch below finds a localized
                // direction.
                context.hideViews(itemView.transfer_type)
                when (transactionResourceType) {
                    TransactionResourceType.MILESTONE -> {
                        // A contractor sees the sender and the sender's phone. Every other role
                        // sees the receiver's business name and the receiver's phone.
                        if (session.userTypeCurrentlyLoggedIn == UserRoleModel.contractor) {
                            context.hideViews(itemView.receiver)
                            context.showViews(itemView.sender)
                            val senderText =
                                context.getString(R.string.transaction_sender_arg, senderFullName)
                            itemView.sender.text = senderText.toHtml()
                            val phoneText =
                                context.getString(R.string.phone_arg, sender_phone_no)
                            itemView.phone.text = phoneText.toHtml()
                        } else {
                            context.hideViews(itemView.sender)
                            context.showViews(itemView.receiver)
                            val receiverText = context.getString(
                                R.string.transaction_receiver_arg,
                                receiverBusinessName
                            )
                            itemView.receiver.text = receiverText.toHtml()
                            val phoneText =
                                context.getString(R.string.phone_arg, receiver_phone_no)
                            itemView.phone.text = phoneText.toHtml()
                        }
                    }
                    TransactionResourceType.SUPPLY_ORDER -> {
                        // Escrow and subscription orders show who paid, using the business name
                        // when isSenderTypeBusiness is true and the full name otherwise. Every
                        // other supply order shows the receiver with the same rule.
                        if (transactionType == TransactionType.SUPPLIER_MODULE_ESCROW ||
                            transactionType == TransactionType.SUPPLIER_MODULE_SUBSCRIPTION
                        ) {
                            context.hideViews(itemView.receiver)
                            val senderName = if (isSenderTypeBusiness) {
                                val senderText = context.getString(
                                    R.string.transaction_sender_arg,
                                    senderBusinessName
                                )
                                senderText.toHtml()
                            } else {
                                val senderText =
                                    context.getString(
                                        R.string.transaction_sender_arg,
                                        senderFullName
                                    )
                                senderText.toHtml()
                            }
                            itemView.sender.text = senderName
                            val phoneText =
                                context.getString(R.string.phone_arg, sender_phone_no)
                            itemView.phone.text = phoneText.toHtml()
                        } else {
                            context.hideViews(itemView.sender)
                            val receiverName = if (isReceiverTypeBusiness) {
                                val receiverText = context.getString(
                                    R.string.transaction_receiver_arg,
                                    receiverBusinessName
                                )
                                receiverText.toHtml()
                            } else {
                                val receiverText =
                                    context.getString(
                                        R.string.transaction_receiver_arg,
                                        receiverFullName
                                    )
                                receiverText.toHtml()
                            }
                            itemView.receiver.text = receiverName
                            val phoneText =
                                context.getString(R.string.phone_arg, receiver_phone_no)
                            itemView.phone.text = phoneText.toHtml()
                        }
                    }
                    TransactionResourceType.JOB -> {
                        // A worker sees the sender's business name. Every other role sees the
                        // receiver's full name. The phone line follows whichever party is shown.
                        if (session.userTypeCurrentlyLoggedIn == AppConfig.worker) {
                            context.hideViews(itemView.receiver)
                            val sender = context.getString(
                                R.string.transaction_sender_arg,
                                senderBusinessName
                            )
                            itemView.sender.text = sender.toHtml()
                            itemView.phone.text = context.getString(
                                R.string.phone_arg,
                                sender_phone_no
                            ).toHtml()
                        } else {
                            context.hideViews(itemView.sender)
                            val receiver =
                                context.getString(
                                    R.string.transaction_receiver_arg,
                                    receiverFullName
                                )
                            itemView.receiver.text = receiver.toHtml()
                            itemView.phone.text =
                                context.getString(R.string.phone_arg, receiver_phone_no).toHtml()
                        }
                    }
                    else -> {
                        // A business sender needs both a name and a phone, or the text is empty. A
                        // person needs only a first name or a phone. For example, a business with
                        // a name but no phone gets "", and that view is then hidden.
                        val senderText = if (isSenderTypeBusiness) {
                            if (Utils.present(senderBusinessName) && Utils.present(sender_phone_no)) {
                                context.getString(
                                    R.string.sender_arg,
                                    senderBusinessName ?: "",
                                    sender_phone_no ?: ""
                                )
                            } else
                                ""
                        } else {
                            if (Utils.present(senderFirstName) || Utils.present(sender_phone_no)) {
                                context.getString(
                                    R.string.sender_arg,
                                    senderFullName ?: "",
                                    sender_phone_no ?: ""
                                )
                            } else
                                ""
                        }
                        itemView.sender.text = senderText.toHtml()
                        // The view stays visible from the reset above only when there is a
                        // senderWalletId and the built text is non-empty.
                        if (senderWalletId == null || !Utils.present(senderText))
                            itemView.sender.visibility = View.GONE
                        // The receiver text follows the same rules as the sender, using the
                        // receiver's name, phone and business flag.
                        val receiverText = if (isReceiverTypeBusiness) {
                            if (Utils.present(receiverBusinessName) && Utils.present(receiver_phone_no)) {
                                context.getString(
                                    R.string.receiver_arg,
                                    receiverBusinessName ?: "",
                                    receiver_phone_no ?: ""
                                )
                            } else
                                ""
                        } else {
                            if (Utils.present(receiverFirstName) || Utils.present(receiver_phone_no)) {
                                context.getString(
                                    R.string.receiver_arg,
                                    receiverFullName ?: "",
                                    receiver_phone_no ?: ""
                                )
                            } else
                                ""
                        }
                        itemView.receiver.text = receiverText.toHtml()
                        // A missing receiverWalletId hides the receiver line even when names and
                        // phone were found.
                        if (receiverWalletId == null || !Utils.present(receiverText))
                            itemView.receiver.visibility = View.GONE
                        // Only this fallback branch can show transfer_type. It reads
                        // localized_transaction_direction, which is separate from transactionType.
                        if (!localized_transaction_direction.isNullOrEmpty()) {

                            context.showViews(itemView.transfer_type)

                            val transactionType = context.getString(
                                R.string.transaction_type_arg,
                                localized_transaction_direction
                            )
                            itemView.transfer_type.text = transactionType.toHtml()
                        } else {
                            context.hideViews(itemView.transfer_type)
                        }
                    }
                }

                // Collapsed on every bind, so a recycled row never opens with another row's
                // details expanded.
                itemView.details.visibility = View.GONE

                // A new listener is attached on each bind and captures this row's itemView, so a
                // tap toggles only this row's details panel.
                itemView.setOnClickListener(object : IbuildClickListener(this@TransactionsAdapter) {
                    override fun Click(v: View?) {
                        if (itemView.details.visibility == View.VISIBLE) {
                            itemView.details.visibility = View.GONE
                        } else {
                            // The cast on the next line needs the root of row_transaction to be a
                            // ViewGroup, or the expanding tap throws ClassCastException.
                            itemView.details.visibility = View.VISIBLE
                            (itemView as ViewGroup).startLayoutAnimation()
                        }
                    }

                })
            }
        }
    }

    // The appended null becomes the last position, and getItemViewType turns it into a loader row.
    // notifyDataSetChanged then rebinds every visible row.
    fun addLoadingView() {
        statements.add(null)
        notifyDataSetChanged()
    }

    fun removeLoadingView() {
        // Removes the last entry whether or not it is the loading null. On an empty list,
        // removeAt(-1) throws IndexOutOfBoundsException, so call this only after addLoadingView
        // and before new statements are appended.
        statements.removeAt(statements.size - 1)
        notifyDataSetChanged()
    }

    // Holds no view references; binding reaches each child view through the synthetic accessors on
    // itemView.
    inner class Holder(view: View) : RecyclerView.ViewHolder(view)

    // Wraps the row_loader view; onBindViewHolder never writes to it.
    inner class Loader(view: View) : RecyclerView.ViewHolder(view)

}
