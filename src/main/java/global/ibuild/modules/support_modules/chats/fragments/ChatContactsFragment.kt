/*
 * Shows a list of people to chat with and opens a ChatActivity for the one tapped. For PROJECT or
 * JOB items the list comes from an HTTP GET of the job's workers. For any other type it comes from
 * a Firebase child listener on the user's contacts node. Pull-to-refresh detaches that listener,
 * empties the adapter and reloads through the same branch. When opened as selectable, a button
 * writes the ticked members into the group's members node, and typed text filters the list by name
 * and role.
 */
package global.ibuild.modules.support_modules.chats.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.chats.adapters.GroupMembersAdapter
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.chats.models.GroupMember
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.chat_contacts_fragment.*

import org.json.JSONException
import org.json.JSONObject

class ChatContactsFragment : BaseFragment(), TextWatcher {
	private lateinit var membersAdapter: GroupMembersAdapter
	private var item_id: String? = null
	/**
	 * Parsed back from the string that newInstance stores with toString; it stays null when no
	 * type was passed.
	 */
	private var item_type: ChatItemType? = null
	private var item_desc: String? = null
	private var query: Query? = null
	
	override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
		return inflater.inflate(R.layout.chat_contacts_fragment, container, false)
	}
	
	override fun ViewCreated(view: View, savedInstanceState: Bundle? ) {
		super.ViewCreated(view, savedInstanceState)
		item_id = arguments?.getString("item_id")
		item_desc = arguments?.getString("item_desc")
		// Defaults to false when there are no arguments, so the add-participants button stays
		// hidden.
		val selectable = arguments?.getBoolean("selectable", false) ?: false
		
		arguments?.getString("item_type")?.let { item_type = ChatItemType.find(it) }
		
		// A member with a business_id opens the chat under that id instead of its user_id, so
		// business rows and worker rows start different conversations.
		membersAdapter = GroupMembersAdapter(myActivity() as Context, selectable) { user ->
			
			goTo(ChatActivity::class.java, false, mapOf(ExtrasTag.user_id.name to (user.business_id?:user.user_id),
			                                            ExtrasTag.username.name to user.name))
		}
		recycler.adapter = membersAdapter
		recycler.setHasFixedSize(true)
		
		
		// A null item_type falls into the else branch, so a fragment built without a type loads
		// plain contacts.
		when (item_type) {
			ChatItemType.PROJECT, ChatItemType.JOB -> {
				loadWorkers()
			}
			else -> loadBasicContacts()
		}
		
		if (selectable) {
			btn_add_participants.visibility = View.VISIBLE
		}
		
		btn_add_participants.setOnClickListener(object : IbuildClickListener(this@ChatContactsFragment) {
			override fun Click(vv: View) {
				arguments?.getString(ExtrasTag.chat_id.name)?.let { key ->
					val members = membersAdapter.members.filter { it.isSelected }.map { it.user_id to it }.toMap()
					K.getDatabase().reference.child("groups").child(key).child("members").updateChildren(members)
					
					// The toast and finish run right after the write is issued and do not wait for
					// Firebase to confirm it.
					Utils.toast(myActivity() as Context, R.string.success)
					myActivity().finish()
				}
			}
		})
		
		Utils.setOnRefreshListener(refresh) {
			// Detaches the listener before loadBasicContacts attaches it again, so an old query
			// does not keep adding rows to the list just cleared.
			query?.removeEventListener(childEventListener)
			membersAdapter.members.clear()
			membersAdapter.notifyDataSetChanged()
			when (item_type) {
				ChatItemType.PROJECT, ChatItemType.JOB -> {
					loadWorkers()
				}
				else -> loadBasicContacts()
			}
		}
	}
	
	/**
	 * Turning search on seeds searchResults with the full member list, so the view starts
	 * unfiltered. Turning it off empties searchResults.
	 */
	fun initSearchMode(on: Boolean) {
		membersAdapter.searchMode = on
		if (on) {
			membersAdapter.searchResults.clear()
			membersAdapter.searchResults.addAll(membersAdapter.members)
			membersAdapter.notifyDataSetChanged()
		} else {
			membersAdapter.searchResults.clear()
			membersAdapter.notifyDataSetChanged()
		}
	}
	
	//-----------------------------PRIVAE METHODS-----------------------------------------------
	private fun loadBasicContacts() {
		// Firebase path is contacts/<userId>; every existing child and each later addition arrive
		// through childEventListener.
		query = K.getDatabase().reference.child("contacts").child(session.userId.toString())
		query?.addChildEventListener(childEventListener)
		// The spinner is stopped at once because the listener delivers data asynchronously and has
		// no completion callback here.
		refresh.isRefreshing = false
	}
	
	private fun loadBusinesses() {
		val itemsUrl: String = AppConfig.PROJECTS_URL() + "/" + item_id + "/involvedbusinesses"
		
		showProgress(getString(R.string.loading____1))
		val projectRequest = object : IbuildJsonObjectRequest(
			Request.Method.GET,
			itemsUrl, false, null, false, null, Response.Listener { jObj ->
				this@ChatContactsFragment.hideProgress()
				refresh.isRefreshing = false
				Utils.LogI(TAG, "Response: ", jObj)
				try {
					processBusinesses(jObj)
				} catch (e: Exception) {
					ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemsUrl, jObj)
				}
			}, Response.ErrorListener {
			
		}) {
			//This is for Headers If You Needed
			override fun getHeaders(): Map<String, String> {
				return AppConfig.getHeadersForJsonUSER(session, this@ChatContactsFragment)
			}
		}
		
		projectRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
		AppController.getInstance().addToRequestQueue(projectRequest)
	}
	
	@Throws(JSONException::class)
	private fun processBusinesses(jObj: JSONObject) {
		val data = jObj.getJSONArray("data")
		var business: JSONObject? = null
		for (i in 0 until data.length()) {
			try {
				business = data.getJSONObject(i)
				val roleTypes = StringBuilder()
				val types = business!!.getJSONArray("roles")
				for (j in 0 until types.length()) {
					val type = types.getJSONObject(j)
					roleTypes.append(type.getString("role_name")).append(", ")
				}
				val user = GroupMember()
				user.business_id = Utils.getBusinessID(business, "id").toString()
				user.user_id = Utils.getUserID(business, "created_by").toString()
				user.name= Utils.getString(business,"name")
				user.role= roleTypes.toString()
				user.avatar= Utils.getString(business,"featured_image_url")
				
				membersAdapter.add(user, false)
			} catch (e: Exception) {
				ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jObj, e, data, i, business)
			}
		}
		membersAdapter.notifyDataSetChanged()
	}
	
	private fun loadWorkers() {
		
		// PROJECT and JOB items both use the jobs endpoint with item_id, for example
		// <jobs>/42/workers.
		val allworkersURL = AppConfig.JOBS() + "/" + item_id + "/workers"
		showProgress(getString(R.string.loading____1))
		val request = object : IbuildJsonObjectRequest(
			Request.Method.GET,
			allworkersURL, false, null, false, null, Response.Listener { jObj ->
				if (!isAdded || view == null) return@Listener
				hideProgress()
				refresh.isRefreshing = false
				Utils.LogI(TAG, "Response: ", jObj)
				try {
					processWorkersData(jObj)
				} catch (e: Exception) {
					ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, allworkersURL, jObj)
				}
			}, Response.ErrorListener {
				hideProgress()
				refresh.isRefreshing = false
			}) {
			//This is for Headers If You Needed
			override fun getHeaders(): Map<String, String> {
				return AppConfig.getHeadersForJsonUSER(session, this@ChatContactsFragment)
			}
		}
		// Volley policy with a 0 ms initial timeout, one retry and a backoff multiplier of 1.
		request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
		AppController.getInstance().addToRequestQueue(request)
	}
	
	private fun processWorkersData(jsonObject: JSONObject) {
		try {
			// A missing or non-array "data" yields null, so nothing is added, but the adapter is
			// still notified below.
			val your_array_list = jsonObject.optJSONArray("data")
			if (your_array_list != null) {
				for (i in 0 until your_array_list.length()) {
					val jobDATA = your_array_list.getJSONObject(i)
					val user = GroupMember()
					val user_id = Utils.getUserID(jobDATA, "user_id")
					// Entries without a readable user_id are skipped, since the id is needed to
					// open a chat and to key group members.
					if (user_id != null) {
						user.user_id = user_id.toString()
						
						user.name = getString(R.string.render_user_name_with_args, Utils.getString(jobDATA, "first_name"),
						                      Utils.getString(jobDATA, "last_name") )
						user.role = getString(R.string.worker)
						user.avatar = Utils.getString(jobDATA, "avatar_url")
						
						// Rows are added without individual notifications, and one
						// notifyDataSetChanged after the loop redraws them all.
						membersAdapter.add(user, false)
					}
				}
			}
		} catch (e: Exception) {
			ExceptionHandler.handleAndContinue(e, this, jsonObject)
		}
		membersAdapter.notifyDataSetChanged()
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Stops Firebase from calling into an adapter whose fragment is being destroyed.
		query?.removeEventListener(childEventListener)
	}
	
	companion object {
		/**
		 * The keys written here are the ones ViewCreated and the add button read back; chat_id is
		 * needed only when selectable is true.
		 */
		fun newInstance(item_id: String? = null, item_type: ChatItemType? = null, item_desc: String? =null, selectable: Boolean = false, chatId: String? = null): ChatContactsFragment {
			val f = ChatContactsFragment()
			val args = Bundle()
			args.putString("item_id", item_id)
			args.putString("item_type", item_type?.toString())
			args.putString("item_desc", item_desc)
			args.putBoolean("selectable", selectable)
			args.putString("chat_id", chatId)
			f.arguments = args
			return f
		}
	}
	
	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		// Matches case-insensitively against "name role". For example, "Ann" with role "Worker"
		// matches the query "work".
		val filtered = membersAdapter.members.filter { (it.name + " " + it.role).contains(s, true) }
		// When nothing matches, the list is left as it was, still showing the previous results.
		if (filtered.isNotEmpty()) {
			if (s.isNotEmpty()) {
				membersAdapter.animateTo(filtered)
				recycler.scrollToPosition(0)
			} else {
				membersAdapter.searchResults.clear()
				membersAdapter.searchResults.addAll(membersAdapter.members)
				membersAdapter.notifyDataSetChanged()
			}
		}
	}
	
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	
	override fun afterTextChanged(s: Editable?) {}
	
	/**
	 * Supplies the user id for the contacts path and the request headers.
	 */
	val session = SessionManager.session()
	private val TAG = javaClass.simpleName
	/**
	 * Handles only additions, so contacts changed or removed in Firebase are not reflected until a
	 * refresh.
	 */
	private val childEventListener = object : ChildEventListener {
		override fun onChildAdded(dataSnapshot: DataSnapshot, s: String? ) {
			// Children with no value are ignored; every other child is mapped onto GroupMember and
			// shown as it arrives.
			if (dataSnapshot.value != null) {
				val user = dataSnapshot.getValue(GroupMember::class.java)
				membersAdapter.add(user!!, true)
			}
			
		}
		override fun onChildChanged(dataSnapshot: DataSnapshot, s: String? ) {}
		
		override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
		
		override fun onChildMoved(dataSnapshot: DataSnapshot, s: String? ) {}
		
		override fun onCancelled(databaseError: DatabaseError) {}
	}
}
