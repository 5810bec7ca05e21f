/*
 * Shows quotations and requests for quotation as expandable cards in a RecyclerView. Each row's
 * buttons, labels and colours depend on the quotation's state, its type and whether the signed-in
 * user owns it. Callers change the list only through add, change and removeQuotation, which edit
 * the quotes list and then fire the matching notify call, so indices stay in step with the view.
 * onBindViewHolder resets a reused row, fills it, and attaches a text watcher that writes typed
 * transport cost back into the bound Quotation. Button taps, expansion and the empty state are
 * reported through RFQListener using adapter positions.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.ReverseInterpolator
import global.ibuild.modules.fundimjanja.POJOs.Product
import global.ibuild.modules.fundimjanja.POJOs.Quotation
import global.ibuild.modules.main_files.custom_views.asPrettyCash
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.custom_views.getNumber
import global.ibuild.modules.main_files.custom_views.goToX
import global.ibuild.modules.main_files.custom_views.hidePhone
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal
import java.util.Date
import java.util.concurrent.TimeUnit

class InboxAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {


    companion object {

        /**
         * Compared against quotation.type; a null type or any value other than TYPE_QUOTE is
         * treated as a request for quotation when binding.
         */
        val TYPE_RFQ = 0
        val TYPE_QUOTE = 1

        /**
         * Int status codes; the holder stores STATUS_READ and STATUS_PAID in its row view's tag,
         * while the row logic itself switches on QuotationState.
         */
        const val STATUS_REPLIED = 0
        const val STATUS_READ = 1
        const val STATUS_ACTIVE = 2
        const val STATUS_PAID = 3
        const val STATUS_DELIVERED = 4
        const val STATUS_MARKED_DELIVERED = 5
        const val STATUS_PENDING_LOAN_REVIEW = 6
        const val STATUS_LOAN_REJECTED = 7
        const val STATUS_REQUOTING = 8
        const val STATUS_REJECTED = 9
    }


    /**
     * Backing list, newest first when items arrive through add(quotation); every edit must be
     * followed by the matching notify call, as the public mutators do.
     */
    val quotes = mutableListOf<Quotation>()
    /**
     * Lazy so it is built on first use, after the constructor has set context.
     */
    val infalter by lazy { LayoutInflater.from(context) }

    /**
     * Session and user id are read once when the adapter is created; on every bind, uid decides
     * whether the signed-in user owns a quotation.
     */
    val session = SessionManager.session()
    val uid = session.userId
    var listener: RFQListener? = null
    val baseCurrency = SessionManager.session().currentUserCurrency
    /**
     * Local store read by getReadTime for a saved copy of a quotation.
     */
    val db by lazy { Db(context) }

    var context: Context

    var isDebug = false
    var isPicker = false


    /**
     * Uses the context as listener when it implements RFQListener, so an activity gets callbacks
     * without passing itself twice.
     */
    constructor(context: Context) {
        this.context = context
        listener = if (context is RFQListener) context else null
    }

    /**
     * The delegated constructor may already have picked the context as listener; the explicit
     * listener then replaces it.
     */
    constructor(context: Context, listener: RFQListener) : this(context) {
        this.context = context
        this.listener = listener

    }


    /**
     * Adds a quote in the adapter
     *
     * @param quotation - [Quotation]
     */
    fun add(quotation: Quotation) {
        quotes.add(0, quotation)
        notifyItemInserted(0)
    }

    /**
     * Adds a quote in the adapter
     *
     * @param quotation - [Quotation]
     * @param pos       - position at which to insert
     */
    fun add(pos: Int, quotation: Quotation) {
        quotes.add(pos, quotation)
        notifyItemInserted(pos)
    }


    /**
     * Replaces a quote in the adapter
     *
     * @param change - [Quotation]
     */
    fun change(change: Quotation): Int? {
        // Finds the first quotation with the same id, swaps it in place and refreshes only that
        // row; returns its index, or 0 when no id matches and the list is left unchanged.
        val len = quotes.size
        for (i in 0 until len) {
            val quotation = quotes[i]
            if (quotation.id == change.id) {
                quotes.removeAt(i)
                quotes.add(i, change)
                notifyItemChanged(i)
                return i
            }
        }
        return 0
    }


    /**
     * Removes a quote from the recycler
     *
     * @param pos - position at which to remove
     */
    fun removeQuotation(pos: Int): Quotation {
        val quotation = quotes.removeAt(pos)
        notifyItemRemoved(pos)
        return quotation
    }


    /**
     * Removes a quote from the recycler
     *
     * @param key - quotation key
     */
    fun removeQuotation(key: ID.SupplierQuotation) {
        // Only the first quotation with a matching id is removed; the loop stops there, so it
        // never walks indices past the shrunken list.
        val len = quotes.size
        for (i in 0 until len) {
            val quotation = quotes[i]
            if (quotation.id == key) {
                quotes.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    /**
     * Rows are reused, so the steps below first clear what the previous quotation left behind: the
     * photo, the transport watcher and text, and the subtotal.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        val quotation = quotes[position]
        // This local copy shadows the field: the quotation's own currency wins when set; otherwise
        // the user's session currency is used.
        var baseCurrency = baseCurrency

        if (quotation.currency != null)
            baseCurrency = Currency.find(quotation.currency)


        val view = holder.itemView
        view.findViewById<IbuildCircularImageView>(R.id.photo).setImageResource(R.drawable.placeholder)
        (holder as QuoteHolder).transportWatcher?.let { view.findViewById<EditText>(R.id.transport).removeTextChangedListener(it) }
        view.findViewById<EditText>(R.id.transport).setText("")


        val sub_total = view.findViewById<TextView>(R.id.sub_total)
        sub_total.text = ""


        // Casts context to Activity, so tapping a row only works when the adapter was built with
        // an Activity; the tap opens QuoteActivity with the quotation id.
        Utils.setOnClickListener(holder.itemView) {
            (context as Activity).goToX(QuoteActivity::class.java, mapOf(ExtrasTag.quoteId to quotation.id))
        }

        val name = view.findViewById<TextView>(R.id.name)
        // The owner of a quotation sees the hardware's name and phone; anyone else sees the
        // customer's.
        name.text = if (quotation.uid == uid) quotation.hardware else quotation.username

        val mobile = view.findViewById<TextView>(R.id.phone)
        mobile.text = if (quotation.uid == uid) quotation.hardware_phone else quotation.customer_phone

        val transport = quotation.transport


        // Requests show the currency sign beside an editable transport amount, filled only when
        // above zero. Quotes instead print the whole transport cost, formatted in that currency,
        // in the sign label.
        if (quotation.type == null || quotation.type != TYPE_QUOTE) {

            val sign = view.findViewById<TextView>(R.id.kes)
            sign.text = baseCurrency.glyph

            if (Utils.GT0(transport ?: Utils.BD_ZERO)) {
                val value = view.findViewById<EditText>(R.id.transport)
                val money = Utils.getCurrencyQuantity(transport, baseCurrency)
                value.setText(money.prettyString(false))
            }

        } else {

            val sign = view.findViewById<TextView>(R.id.kes)
            sign.text = transport?.asPrettyCash(baseCurrency)

        }

        val hardware = view.findViewById<TextView>(R.id.hardware)
        hardware.text = quotation.hardware

        val location = view.findViewById<TextView>(R.id.location)
        location.text = quotation.location


        val date_view = view.findViewById<TextView>(R.id.date)

        date_view.text = Utils.prettyPrintDateTime(
            quotation.date,
            Utils.PrettyDateType.COZY
        )


        val distance_val = quotation.distance
        val distance = view.findViewById<TextView>(R.id.distance)
        // One decimal in the default locale, so 3.46 shows as "3.5 Km"; a null or zero distance
        // leaves the label blank.
        if (distance_val != null && distance_val > 0f) {
            val distanceKm = String.format("%.1f", distance_val)
            distance.text = "$distanceKm Km"
        } else
            distance.text = ""


        val action = view.findViewById<TextView>(R.id.action)
        action.text = if (quotation.type == null || quotation.type != TYPE_QUOTE) getRFQActionText(quotation) else getQuoteActionText(quotation)



        // Focus is restored on every bind because a reused row may have been made read-only for an
        // earlier quotation.
        val transportField = view.findViewById<EditText>(R.id.transport)
        transportField.isFocusable = true
        transportField.isFocusableInTouchMode = true
        when (quotation.state) {
            // An active request stays read-only for anyone not logged in as a supplier; every
            // other state enables the action button.
            QuotationState.STATUS_ACTIVE //RFQ
            -> if (session.userTypeCurrentlyLoggedIn != AppConfig.supplier) {
                val editText = view.findViewById<EditText>(R.id.transport)
                editText.isFocusable = false
                editText.isFocusableInTouchMode = false
            }

            else -> action.isEnabled = true
        }
        view.findViewById<TextView>(R.id.action).setBackgroundResource(getActionColor(quotation))
        view.findViewById<TextView>(R.id.action).setPadding(20, 10, 20, 10)
        view.findViewById<TextView>(R.id.phone).hidePhone()


        // Attached after all the setText calls above, so binding itself never writes back into the
        // quotation. Empty text stores zero; otherwise only the numeric part of the text is parsed
        // into the quotation's transport.
        val transportWatcher = (
            object : TextWatcher {
                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val big_decimal =
                        if (charSequence.isEmpty()) Utils.BD_ZERO else Utils.toBigDecimal(
                            Utils.numberPartOnly(charSequence.toString())
                        )
                    quotation.transport = big_decimal
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(editable: Editable) {}

            }
        )
        (holder as QuoteHolder).transportWatcher = transportWatcher
        view.findViewById<EditText>(R.id.transport).addTextChangedListener(transportWatcher)



        val reaction = view.findViewById<TextView>(R.id.reaction)
        setActionVisibility(action, reaction, quotation)





        val thumb = quotation.hardware_thumbnail
        // The placeholder set at the start stays when there is no thumbnail, and a failed load
        // falls back to it too.
        if (Utils.present(thumb)) {
            val img_req =
                Utils.getPicasso(context).load(quotation.hardware_thumbnail)
                    .error(R.drawable.placeholder)
            img_req.into(view.findViewById<IbuildCircularImageView>(R.id.photo))
        }
    }

    /**
     * Starts with the reaction hidden and the action shown, then adjusts both by state for the
     * owner or the other party. The type then overrides both: on a request, the owner sees neither
     * button and the other party sees both. States not listed keep the earlier values.
     */
    private fun setActionVisibility(action: TextView, reaction: TextView, quotation: Quotation) {

        reaction.visibility = View.GONE
        action.visibility = View.VISIBLE


        // Owner side: replied rows offer a requote request, requoting rows show a pending notice,
        // and paid, delivered and rejected rows hide the action.
        if (uid == quotation.uid) {
            when (quotation.state) {
                QuotationState.STATUS_REPLIED -> {
                    reaction.visibility = View.VISIBLE
                    reaction.text = context.getString(R.string.request_requote)
                    action.visibility = View.VISIBLE
                }
                QuotationState.STATUS_MARKED_DELIVERED -> {
                    action.visibility = View.VISIBLE
                    reaction.visibility = View.GONE
                }
                QuotationState.STATUS_PAID -> action.visibility = View.GONE
                QuotationState.STATUS_DELIVERED -> action.visibility = View.GONE
                QuotationState.STATUS_REQUOTING -> {
                    reaction.text = context.getString(R.string.pending_requote)
                    action.visibility = View.GONE
                    reaction.visibility = View.VISIBLE
                }
                QuotationState.STATUS_REJECTED -> {
                    action.visibility = View.GONE
                    reaction.text = context.getString(R.string.rejected)
                }
            }
        } else {

            // Other party: the action starts hidden and shows only when paid or requoting; a
            // requoting row offers resending the quote or rejecting it.
            action.visibility = View.GONE

            when (quotation.state) {

                QuotationState.STATUS_PAID -> action.visibility = View.VISIBLE

                QuotationState.STATUS_DELIVERED -> action.visibility = View.GONE

                QuotationState.STATUS_REQUOTING -> {

                    action.visibility = View.VISIBLE
                    reaction.visibility = View.VISIBLE
                    action.text = context.getString(R.string.resend_quote)
                    reaction.text = context.getString(R.string.reject)
                }
                QuotationState.STATUS_REJECTED -> {
                    action.visibility = View.GONE
                    reaction.text = context.getString(R.string.rejected)
                }
            }

        }


        if (quotation.type != null) {
            if (quotation.type == TYPE_RFQ) {
                if (quotation.uid == uid) {
                    action.visibility = View.GONE
                    reaction.visibility = View.GONE
                } else {
                    action.visibility = View.VISIBLE
                    reaction.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Adds each product's total_price to the transport cost, counting a null transport as zero;
     * transport 100 with products of 250 and 50 gives 400. A null product in the list throws.
     */
    private fun getProductQuotesSubtotal(
        bills: List<Product?>,
        transport: BigDecimal? = Utils.BD_ZERO
    ): BigDecimal {
        var amount = transport ?: Utils.BD_ZERO
        for (n in bills)
            amount = amount.add(n!!.total_price())
        return amount
    }


    /**
     * Prefers the date of the copy saved in the local store and falls back to the quotation's own
     * date.
     */
    private fun getReadTime(quotation: Quotation): Date? {
        val oQuote = db.getQuote(quotation.id)
        return if (oQuote != null) oQuote.date else quotation.date
    }

    /**
     * Splits milliseconds into hours, leftover minutes and leftover seconds; 3,723,000 ms gives
     * "01:02:03". Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00".
     */
    private fun formatMillis(millis: Long): String {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }

    /**
     * Action label for requests: a replied request offers to resend, and any other state offers to
     * send.
     */
    private fun getRFQActionText(quotation: Quotation): String {
        when (quotation.state) {
            QuotationState.STATUS_REPLIED -> return context.getString(R.string.resend_quote)
            else -> return context.getString(R.string.send_quote__)
        }
    }

    /**
     * For paid and marked-delivered quotes, the non-owner is offered to mark delivery and the
     * owner to confirm it; unlisted states fall through to accepting and requesting delivery.
     */
    private fun getQuoteActionText(quotation: Quotation): String {
        when (quotation.state) {

            QuotationState.STATUS_PAID -> if (quotation.uid != uid) return context.getString(
                R.string.mark_delivered
            ) else return context.getString(R.string.confirm_delivery_)


            QuotationState.STATUS_DELIVERED -> return context.getString(R.string.rate_hardware)


            QuotationState.STATUS_MARKED_DELIVERED -> if (quotation.uid != uid) return context.getString(
                R.string.mark_delivered
            ) else return context.getString(R.string.confirm_delivery_)


            QuotationState.STATUS_PENDING_LOAN_REVIEW -> return context.getString(R.string.pending_loan_review)
            QuotationState.STATUS_LOAN_REJECTED -> return context.getString(R.string.loan_rejected)

            else -> return context.getString(R.string.accept_and_request_delivery)
        }
    }

    /**
     * Green for paid, active, read and marked-delivered; yellow while a loan is under review; red
     * for every other state, including null.
     */
    private fun getActionColor(quotation: Quotation): Int {
        when (quotation.state) {
            QuotationState.STATUS_PAID, QuotationState.STATUS_ACTIVE, QuotationState.STATUS_READ, QuotationState.STATUS_MARKED_DELIVERED -> return R.drawable.green_btn
            QuotationState.STATUS_PENDING_LOAN_REVIEW -> return R.drawable.yellow_btn
            else -> return R.drawable.red_btn
        }
    }

    /**
     * Collapses without notifying the listener, so a reused row starts closed and no callback
     * fires for a position that is going away.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        val quoteHolder = holder as QuoteHolder
        quoteHolder.collapse(false)
    }

    /**
     * emptyCheck is a side effect of this call and runs each time RecyclerView asks for the count,
     * often with the same value.
     */
    override fun getItemCount(): Int {
        val number = quotes.size
        if (listener != null)
            listener!!.emptyCheck(number == 0)
        return number
    }

    /**
     * Every row uses the same layout and holder, which is why onBindViewHolder and onViewRecycled
     * can cast to QuoteHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = infalter.inflate(R.layout.row_quotation_header, parent, false)
        return QuoteHolder(view)
    }




    enum class QuoteAction {
        SendQuote,
        RequestRequote,
        MakePayment,
        RequestPayment,
        ConfirmDelivery,
        ViewInMap
    }


    /**
     * Positions passed to these callbacks come from adapterPosition at the time of the tap or
     * toggle.
     */
    interface RFQListener {
        fun onReaction(pos: Int)


        fun onPick(quotation: Quotation)

        fun emptyCheck(empty: Boolean)

        fun onAction(pos: Int)

        fun onLongAction(pos: Int)

        fun onExpand(pos: Int)

        fun onCollapse(pos: Int)
    }

    /**
     * Looks up its views once and wires click handlers to the listener; expansion state lives only
     * in the child view's visibility.
     */
    inner class QuoteHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var recycler: RecyclerView
        var child: View
        var card: CardView
        var status: ImageView
        var header: View
        var timer: CountDownTimer? = null
        var transportWatcher: TextWatcher? = null

        init {
            recycler = view.findViewById(R.id.recycler)
            child = view.findViewById(R.id.child)
            card = view.findViewById(R.id.expansion_layout)
            status = view.findViewById(R.id.status)
            header = view.findViewById(R.id.header)
            // The nested list holds the card's detail rows; its vertical divider decoration and
            // linear layout are set up once per holder.
            recycler.setHasFixedSize(false)
            recycler.addItemDecoration(
                MyDividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL,
                    10
                )
            )
            recycler.layoutManager = LinearLayoutManager(context)
            // Taps on the reaction, action and photo go to onReaction, onAction and onLongAction,
            // and each is skipped when there is no listener.
            Utils.setOnClickListener(view.findViewById(R.id.reaction)) { if (listener != null) listener!!.onReaction(adapterPosition) }
            Utils.setOnClickListener(view.findViewById(R.id.action)) { if (listener != null) listener!!.onAction(adapterPosition) }
            Utils.setOnClickListener(view.findViewById(R.id.photo)) { if (listener != null) listener!!.onLongAction(adapterPosition) }
        }

        fun showTransport(show: Boolean) {
            view.findViewById<EditText>(R.id.transport).visibility = if (show) View.VISIBLE else View.GONE
        }

        /**
         * Reads the current number from the transport field, separately from the value the watcher
         * keeps on the quotation.
         */
        fun getTransport(): BigDecimal {
            return view.findViewById<EditText>(R.id.transport).getNumber()
        }

        /**
         * Each status setter writes a tag on the row view and swaps the state and status images;
         * replied, paid and delivered also scale the status icon to 1.5 over 700 ms with
         * ReverseInterpolator.
         */
        fun active() {
            view.tag = 0
            view.findViewById<ImageView>(R.id.state).setImageResource(R.drawable.closed_envelope)
            status.setImageDrawable(drawable(context, R.drawable.circle2))

        }

        fun dormant() {
            view.tag = STATUS_READ
            status.setImageDrawable(drawable(context, R.drawable.circle2))
            view.findViewById<ImageView>(R.id.state).setImageResource(R.drawable.open_envelope)
        }

        fun replied() {
            view.tag = 2
            view.findViewById<ImageView>(R.id.state).setImageDrawable(drawable(context, R.drawable.ic_check_moderate))



            status.setImageDrawable(drawable(context, R.drawable.ic_check_moderate))
            status.animate().scaleY(1.5f).scaleX(1.5f).setDuration(700).interpolator = ReverseInterpolator()

        }

        fun paid() {
            view.tag = STATUS_PAID
            view.findViewById<ImageView>(R.id.state).setImageDrawable(drawable(context, R.drawable.ic_check))
            status.setImageDrawable(drawable(context, R.drawable.ic_check))
            status.animate().scaleY(1.5f).scaleX(1.5f).setDuration(700).interpolator = ReverseInterpolator()

        }

        fun delivered() {
            view.tag = STATUS_PAID
            view.findViewById<ImageView>(R.id.state).setImageDrawable(drawable(context, R.drawable.ic_truck))
            status.setImageDrawable(drawable(context, R.drawable.ic_truck))
            status.animate().scaleY(1.5f).scaleX(1.5f).setDuration(700).interpolator = ReverseInterpolator()

        }

        /**
         * Null or unlisted states show the active look; a replied quotation looks active to its
         * owner and replied to everyone else.
         */
        fun toggleStatus(state: QuotationState?, quotation: Quotation) {

            when (state) {

                QuotationState.STATUS_ACTIVE -> active()
                QuotationState.STATUS_REPLIED -> if (uid == quotation.uid) active() else replied()
                QuotationState.STATUS_PAID -> paid()
                QuotationState.STATUS_DELIVERED -> delivered()
                QuotationState.STATUS_READ -> dormant()

                else -> active()
            }

        }

        /**
         * Expanding refreshes the nested list if it has an adapter and raises elevation to 5;
         * collapsing lowers it to 2. Both paths always notify the listener.
         */
        fun toggle() {
            if (child.visibility == View.GONE) {
                child.visibility = View.VISIBLE
                if (recycler.adapter != null)
                    recycler.adapter!!.notifyDataSetChanged()
                if (listener != null)
                    listener!!.onExpand(adapterPosition)
                card.cardElevation = 5.0f
            } else {
                card.cardElevation = 2.0f
                child.visibility = View.GONE
                if (listener != null)
                    listener!!.onCollapse(adapterPosition)

            }

        }

        /**
         * Returns early when already collapsed, so repeated calls change nothing; notify decides
         * whether onCollapse fires.
         */
        fun collapse(notify: Boolean) {
            if (!isExpanded) return
            card.cardElevation = 2.0f
            child.visibility = View.GONE
            if (listener != null && notify)
                listener!!.onCollapse(adapterPosition)
        }

        /**
         * Mirrors collapse: returns early when already expanded, and notify decides whether
         * onExpand fires.
         */
        fun expand(notify: Boolean) {

            if (isExpanded) return

            card.cardElevation = 5.0f
            child.visibility = View.VISIBLE

            if (recycler.adapter != null)
                recycler.adapter!!.notifyDataSetChanged()

            if (listener != null && notify)
                listener!!.onExpand(adapterPosition)
        }

        /**
         * Derived from the child's visibility, so toggle, expand and collapse never disagree with
         * a separate flag.
         */
        val isExpanded: Boolean
            get() = child.visibility == View.VISIBLE

    }
}
