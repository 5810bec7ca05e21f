/*
 * A RecyclerView adapter over an ordered list of FAQ entries, plus a set holding the entries whose
 * answers are open. Each bind sets the answer's visibility from that set. A tap toggles the
 * entry's membership, rebinds the row and scrolls the optional RecyclerView to it. clear empties
 * the list and the set together.
 */
package global.ibuild.modules.fundimjanja.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.FAQ

/**
 * Lists questions and answers in the order they arrive: each row shows its question, and a tap
 * shows or hides its answer and brings the row into view.
 */
class SimpleAdapter(private val recycler: RecyclerView?) : RecyclerView.Adapter<SimpleAdapter.Holder>() {

    private val faqs = mutableListOf<FAQ>()
    /**
     * Holds the entries whose answer is showing; emptied with the list in clear.
     */
    private val open = mutableSetOf<FAQ>()

    fun clear() {
        faqs.clear()
        open.clear()
        notifyDataSetChanged()
    }

    /** A null entry is skipped. */
    fun addFaq(faq: FAQ?) {
        if (faq == null) return
        faqs.add(faq)
        // After the add, lastIndex is the new row's position.
        notifyItemInserted(faqs.lastIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_faq, parent, false))

    override fun getItemCount(): Int = faqs.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val faq = faqs[position]
        holder.question.text = faq.question
        holder.answer.text = faq.answer
        holder.answer.visibility = if (faq in open) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // remove returns false when the entry was not open, so the tap adds it instead; each
            // tap flips it.
            if (!open.remove(faq)) open.add(faq)
            // The position is read at tap time, since rows can move after binding; NO_POSITION
            // means the row is being laid out or removed.
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) {
                notifyItemChanged(at)
                // Without a RecyclerView there is no scrolling.
                recycler?.smoothScrollToPosition(at)
            }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val question: TextView = view.findViewById(R.id.question)
        val answer: TextView = view.findViewById(R.id.answer)
    }
}
