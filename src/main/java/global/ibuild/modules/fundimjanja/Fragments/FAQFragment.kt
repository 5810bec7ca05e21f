/*
 * Shows a live list of FAQ entries for one group, read from the "faqs" node and filtered on each
 * entry's "group" child. instance stores the group in the arguments. ViewCreated builds the query,
 * using "general" when no group is given, then sets up the recycler and attaches the listener.
 * onDestroyView detaches that same listener. Only added entries reach the adapter, while changes,
 * moves, removals and cancellations are ignored.
 */
package global.ibuild.modules.fundimjanja.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Adapters.SimpleAdapter
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.POJOs.FAQ

class FAQFragment : BaseFragment() {

    var adapter: SimpleAdapter? = null
    var query: Query? = null
    companion object {

        // Argument key for the FAQ group.
        private const val ARG = "group"

        /**
         * Returns a new instance of this fragment for the given FAQ group.
         */
        fun instance(group: String): Fragment {
            val fragment = FAQFragment()
            val args = Bundle()
            args.putString(ARG, group)
            fragment.arguments = args
            return fragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // orderByChild("group") must come before equalTo, so equalTo matches against each entry's
        // group value.
        query = database.child("faqs").orderByChild("group")
        query = query?.equalTo(arguments?.getString(ARG) ?: "general")
        adapter = SimpleAdapter(view?.findViewById(R.id.recycler))
        view?.findViewById<IbuildRecyclerView>(R.id.recycler)?.setAdapter(adapter)
        // A missing activity throws NullPointerException here rather than leaving the recycler
        // without a layout manager.
        view?.findViewById<IbuildRecyclerView>(R.id.recycler)?.setLayoutManager(LinearLayoutManager(activity ?: throw NullPointerException()))
        view?.findViewById<IbuildRecyclerView>(R.id.recycler)?.setHasFixedSize(true)
        view?.findViewById<IbuildRecyclerView>(R.id.recycler)?.addItemDecoration(DividerItemDecoration(activity ?: throw NullPointerException(), DividerItemDecoration.VERTICAL))
        adapter?.clear()
        // Firebase calls onChildAdded once for each existing matching entry when the listener is
        // attached, and again for each later addition.
        query?.addChildEventListener(listener)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the same listener object stops callbacks from filling an adapter whose view is
        // gone.
        query?.removeEventListener(listener)
    }

    /**
     * Kept as a field so the same instance is passed to both addChildEventListener and
     * removeEventListener.
     */
    val listener = object : ChildEventListener{
        override fun onCancelled(p0: DatabaseError) {
        }

        override fun onChildMoved(p0: DataSnapshot, p1: String?) {

        }

        override fun onChildChanged(p0: DataSnapshot, p1: String?) {
        }

        override fun onChildAdded(item: DataSnapshot, p1: String?) {
            // Entries with no value are skipped, so only real data is mapped to FAQ and added.
            if(item.value != null){
                adapter?.addFaq(item.getValue(FAQ::class.java))
            }
        }

        override fun onChildRemoved(p0: DataSnapshot) {
        }

    }
}
