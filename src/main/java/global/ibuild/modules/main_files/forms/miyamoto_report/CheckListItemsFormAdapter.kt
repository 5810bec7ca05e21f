/*
 * Builds one editable form row per checklist item, with a status picker, a comment field, new and
 * earlier corrective actions, and photo and document grids. Media arrives from outside through
 * addMedia and is kept per item id in photoMap, and every change rebinds the whole list. Each
 * Holder keeps its item and chosen status, so a caller can check isValid and then call
 * generatePayload to read that row's views back into JSON. Rows with a certified update are
 * locked, and rows with a fixes_required update start on that status.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.forEach
import global.ibuild.modules.main_files.custom_views.getValue
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.isEmpty
import global.ibuild.modules.fundimjanja.Commoners.isVisible
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.main_files.custom_views.ChecklistInfo
import global.ibuild.modules.main_files.custom_views.NumberInput
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.shared_files.IBuildGridLayoutManager
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * pickPhoto and pickDoc are called with the row's item and its generated key only when the
 * trailing empty tile of the photo or document grid is tapped.
 */
class CheckListItemsFormAdapter(var context: Context,
                                val fragmentManager: FragmentManager,
                                val pickPhoto: (checklistItem: ChecklistItem, sessionKey: Long) -> Unit,
                                val pickDoc: (checklistItem: ChecklistItem, sessionKey: Long) -> Unit) : RecyclerView.Adapter<CheckListItemsFormAdapter.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    var items: MutableList<ChecklistItem?> = mutableListOf()
    /**
     * Earlier updates per item id. When this map is null, no row counts as certified or
     * fixes-required and no row lists earlier corrective actions.
     */
    var updates: Map<ID.CheckListItem, List<ChecklistUpdate>?>? = null
    private val session = SessionManager.session()
    /**
     * Media per item id in the order it was added; binding splits it by isIs_image and reverses
     * each part.
     */
    private var photoMap: MutableMap<ID.CheckListItem, MutableList<PersonalMedia>?> = mutableMapOf()
    var sessionKey: Long = System.currentTimeMillis()
    private var country: ClientCountry = ClientCountry.get(session.user.country_id)
    /**
     * Joins the position's digits in front of sessionKey's digits and parses the result, so
     * position 3 with key 12345 gives 312345. Position -1 gives a negative number, and too many
     * digits make toLong throw.
     */
    var generateSessionKey : (position: Int) -> Long = {
        "$it$sessionKey".toLong()
    }

    /**
     * Copies into the adapter's own list rather than keeping the caller's, then rebinds every row.
     */
    fun setAllItems(items: List<ChecklistItem?>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The item's list is created on first use and appended to, so repeated calls add in order.
     */
    fun addMedia(media: Document, checklistItem: ChecklistItem?) {
        var list = photoMap[checklistItem?.id]
        if (list == null) {
            list = mutableListOf()
        }
        list.add(media)
        // A null checklistItem throws here. Binding shows images under photos and the rest under
        // documents.
        photoMap[checklistItem?.id!!] = list
        notifyDataSetChanged()
    }

    /**
     * A linear scan that returns the first index whose item id equals the argument, or -1. A null
     * argument matches the first null item or the first item with a null id.
     */
    fun positionFor(checkListItemID: ID.CheckListItem?): Int {
        var index = -1
        var i = 0
        for (item in this.items) {
            if (item?.id == checkListItemID) {
                index = i
                break
            }
            i++
        }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_checklist_item_form, parent, false))
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A row that is never recycled keeps its own views, so typed comments and switch states,
        // which live only in those views, are not handed to another position.
        holder.setIsRecyclable(false)
        val view = holder.itemView
        val item = this.items[position]
        holder.checklistItem = item
        //region variables
        val bulkCertified = bulkCertified(item?.id)
        // Gathers the corrective actions of every update for this item, in update order; a null
        // action list counts as empty.
        val previous = arrayListOf<ChecklistCorrectiveAction>()
        updates?.get(item?.id)?.forEach {
            previous.addAll(it.checklistCorrectiveActions ?: arrayListOf())
        }
        //endregion
        view.findViewById<TextView>(R.id.title).text = item?.shortName
        // The chosen status is stored on the holder for isValid and generatePayload. The counter
        // and the new-actions list show only for fixes_required or major.
        val statusAdapter = UpdateStatusAdapter(context) { status ->
            holder.activeStatus = status
            when (status) {
                ChecklistUpdateStatus.fixes_required, ChecklistUpdateStatus.major -> {
                    showViews(context, view.findViewById<NumberInput>(R.id.counter), view.findViewById<IbuildRecyclerView>(R.id.newRecycler))
                }
                else -> {
                    hideViews(context, view.findViewById<NumberInput>(R.id.counter), view.findViewById<IbuildRecyclerView>(R.id.newRecycler))
                }
            }
        }
        view.findViewById<IbuildRecyclerView>(R.id.statusesRecycler).setHasFixedSize(true)
        view.findViewById<IbuildRecyclerView>(R.id.statusesRecycler).adapter = statusAdapter
        (view.findViewById<IbuildRecyclerView>(R.id.statusesRecycler).layoutManager as? IBuildGridLayoutManager)?.setScrollEnabled(false)
        view.findViewById<IbuildRecyclerView>(R.id.statusesRecycler).addItemDecoration(SpacesItemDecoration(K.dpToPx(4, context)))

        // generateCorrectiveActions reads the rows of this adapter back from their views, so its
        // click callback does nothing.
        val newAdapter = CorrectiveActionsAdapter(context, 35) { _, _ ->
        }
        view.findViewById<IbuildRecyclerView>(R.id.newRecycler).setHasFixedSize(false)
        (view.findViewById<IbuildRecyclerView>(R.id.newRecycler).layoutManager as? IBuildLinearLayoutManager)?.setScrollEnabled(false)
        view.findViewById<IbuildRecyclerView>(R.id.newRecycler).adapter = newAdapter
        // Only open earlier actions are listed and counted in the heading; for example, three
        // earlier actions with one resolved gives a count of 2.
        val currentValues = previous.filter {
            it.status == CorrectiveActionStatus.open
        }
        val previousAdapter = CorrectiveActionsAdapter(context, 0) { _, correctiveAction ->
        }
        view.findViewById<IbuildRecyclerView>(R.id.previousRecycler).setHasFixedSize(false)
        view.findViewById<IbuildRecyclerView>(R.id.previousRecycler).adapter = previousAdapter
        val actionsTxt = view.findViewById<TextView>(R.id.previous_actions_txt)
        actionsTxt.text = context.getString(R.string.previouse_corrective_actions_args, currentValues.size.toString())
        (view.findViewById<IbuildRecyclerView>(R.id.previousRecycler).layoutManager as? IBuildLinearLayoutManager)?.setScrollEnabled(false)
        previousAdapter.setAllItems(currentValues)
        // The row's added images, newest first, then the null entry: the tile whose click opens
        // the photo picker.
        val pics: MutableList<PersonalMedia?> = photoMap[item?.id].orEmpty().filter { (it as Document).isIs_image }.reversed().plus(null).toMutableList()
        view.findViewById<IbuildRecyclerView>(R.id.photosRecycler).setHasFixedSize(false)
        view.findViewById<IbuildRecyclerView>(R.id.photosRecycler).addItemDecoration(SpacesItemDecoration(8))
        view.findViewById<IbuildRecyclerView>(R.id.photosRecycler).adapter = MediaAdapter(context, pics, MediaAdapter.DOCUMENT_IMAGE_VIEW) {
            if (it == null) {
                pickPhoto(item!!, generateSessionKey(position))
            }
        }
        (view.findViewById<IbuildRecyclerView>(R.id.photosRecycler).layoutManager as? IBuildGridLayoutManager)?.setScrollEnabled(false)
        // As with photos, the added documents come first and the null entry is the tile that
        // opens the document picker.
        val docs: MutableList<PersonalMedia?> = photoMap[item?.id].orEmpty().filter { !(it as Document).isIs_image }.reversed().plus(null).toMutableList()
        view.findViewById<IbuildRecyclerView>(R.id.docsRecycler).setHasFixedSize(false)
        view.findViewById<IbuildRecyclerView>(R.id.docsRecycler).addItemDecoration(SpacesItemDecoration(8))
        view.findViewById<IbuildRecyclerView>(R.id.docsRecycler).adapter = MediaAdapter(context, docs, MediaAdapter.DOCUMENT_VIEW) {
            if (it == null) {
                pickDoc(item!!, generateSessionKey(position))
            }
        }
        (view.findViewById<IbuildRecyclerView>(R.id.docsRecycler).layoutManager as? IBuildGridLayoutManager)?.setScrollEnabled(false)
        // Each rise of the counter adds one field and each fall removes one, whatever the size of
        // the step, so a jump from 1 to 3 adds only one field.
        view.findViewById<NumberInput>(R.id.counter).onValueChange = { oldValue, newValue ->
            if (newValue > oldValue) {
                newAdapter.addField()
                newAdapter.notifyDataSetChanged()
            } else {
                newAdapter.removeField()
                newAdapter.notifyDataSetChanged()
            }
        }
        when {
            // Certified takes precedence over fixes-required. disableEverything runs after the
            // status adapter has been attached, because it casts that adapter without a null
            // check.
            bulkCertified -> {
                holder.disableEverything()
                statusAdapter.updateStatus(ChecklistUpdateStatus.certified)
            }
            fixesRequired(item?.id) -> {
                statusAdapter.updateStatus(ChecklistUpdateStatus.fixes_required)
            }
            else -> {
                statusAdapter.updateStatus(null)
            }
        }
        // The tap throws if the row's item is null.
        Utils.setOnClickListener(holder.itemView.findViewById<TextView>(R.id.title), View.OnClickListener {
            ChecklistInfo.newInstance(item!!).show(fragmentManager, "ss")
        })
    }

    /**
     * True when any update for the id has setStatus certified; false when updates is null, the id
     * has no entry, or no update matches.
     */
    private fun bulkCertified(checkListItem: ID.CheckListItem?) : Boolean {
        updates?.get(checkListItem)?.let {
            return (it.firstOrNull { it.setStatus == ChecklistUpdateStatus.certified } != null)
        }
        return false
    }

    /**
     * Same lookup as bulkCertified, matching fixes_required instead.
     */
    private fun fixesRequired(checkListItem: ID.CheckListItem?) : Boolean {
        updates?.get(checkListItem)?.let {
            return (it.firstOrNull { it.setStatus == ChecklistUpdateStatus.fixes_required } != null)
        }
        return false
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var checklistItem: ChecklistItem? = null
        var activeStatus: ChecklistUpdateStatus? = null
        /**
         * Only isValid sets this flag, and nothing in this adapter clears it.
         */
        var shouldStop: Boolean = false

        /**
         * Rejects a disabled row view and a row with no chosen status. A visible but empty comment
         * field also fails and gets the required error. Comments hidden by disableEverything skip
         * that check.
         */
        fun isValid(): Boolean {
            val view = itemView
            val comments = view.findViewById<EditText>(R.id.comments)
            if (!view.isEnabled) {
                return false
            }
            if (activeStatus == null) {
                return false
            }
            if (comments.getValue().isEmpty() && comments.isVisible()) {
                comments.error = context.getString(R.string.required_)
                // activeStatus was already checked for null above, so this always sets the flag to
                // true.
                shouldStop = (activeStatus != null)
                return false
            }
            return true
        }

        /**
         * Reads the row's current views rather than stored data. A null item gives the id text
         * "null". With Android's org.json, putting a null value removes the key, so set_status is
         * left out when no status is chosen.
         */
        fun generatePayload(): JSONObject {
            val jo = JSONObject()
            jo.put("checklist_item_id", checklistItem?.id.toString())
            val comments = itemView.findViewById<EditText>(R.id.comments)
            jo.put("notes", comments.getValue())
            jo.put("report_id", "**expected**")
            jo.put("set_status", activeStatus?.toKey())
            // New actions come first, then earlier ones, and the corrective_actions key is left
            // out when both are empty.
            val items = JSONArray()
            generateCorrectiveActions().forEach {
                items.put(it)
            }
            getCorrectiveActions().forEach {
                items.put(it)
            }
            if (!items.isEmpty) {
                jo.put("corrective_actions", items)
            }
            // adapterPosition is -1 when the holder is not bound, which yields a negative tracker.
            jo.put("tracker", generateSessionKey(adapterPosition))
            return jo
        }

        /**
         * Stops focus and input on the row and its status picker, and hides the comment field and
         * the media grids with their labels.
         */
        fun disableEverything() {
            itemView.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                findViewById<IbuildRecyclerView>(R.id.statusesRecycler).isFocusableInTouchMode = false
                (findViewById<IbuildRecyclerView>(R.id.statusesRecycler)?.adapter as UpdateStatusAdapter).disable()
                hideViews(this@CheckListItemsFormAdapter.context,
                        findViewById<EditText>(R.id.comments),
                        findViewById<IbuildRecyclerView>(R.id.photosRecycler),
                        findViewById<TextView>(R.id.photos_tag),
                        findViewById<IbuildRecyclerView>(R.id.docsRecycler),
                        findViewById<TextView>(R.id.docs_tag))
            }
        }

        /**
         * Iterates the attached child views of the new-actions list, not the adapter's data, so
         * only rows currently laid out are sent. Each is sent as open with its description text.
         */
        private fun generateCorrectiveActions(): JSONArray {
            val actions = JSONArray()
            val recyclerView = itemView.findViewById<IbuildRecyclerView>(R.id.newRecycler)
            (0 until recyclerView.childCount).map {
                recyclerView.getChildAt(it).findViewById<TextInput>(R.id.description)
            }.forEach {
                val jo = Utils.jo(
                        "description", it.text,
                        "status", CorrectiveActionStatus.open.toKey()
                )
                actions.put(jo)
            }
            return actions
        }
        /**
         * Matches adapter items to child views by index and skips resolved items. A checked switch
         * in a row sends that action as resolved. When no child exists at an index, getChildAt
         * returns null and the lookup throws; the exception is reported and the action is sent
         * unchanged.
         */
        private fun getCorrectiveActions(): JSONArray {
            val actions = JSONArray()
            val recyclerView = itemView.findViewById<IbuildRecyclerView>(R.id.previousRecycler)
            val adapter = recyclerView.adapter as? CorrectiveActionsAdapter
            adapter?.items?.forEachIndexed { index: Int, ca: ChecklistCorrectiveAction? ->
                if (ca?.status != CorrectiveActionStatus.resolved) {
                    val action = ca?.toJson()
                    if (action != null) {
                        val markAsResolved = try {
                            recyclerView.getChildAt(index).findViewById<SwitchCompat>(R.id.check).isChecked
                        } catch (e: Exception) {
                            ExceptionHandler.handleAndContinue(e, action, adapter?.items, index)
                            false
                        }
                        if (markAsResolved) {
                            action.put("status", CorrectiveActionStatus.resolved.toKey())
                        }
                        actions.put(action)
                    }
                }
            }
            return actions
        }
    }
}
