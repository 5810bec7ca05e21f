/*
 * Shows one checklist report of a phase as two lists: updates already certified or marked not
 * applicable, and updates still open. Both the phase and the report id come from the intent.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.projects_module.adapters.v2.ReportChecklistAdapter
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.Phase
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity

import org.json.JSONObject

class ReportDetailsActivity : IbuildAppCompatActivity() {
    private var report: Report? = null
    private var phase: Phase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // The phase arrives as a JSON string extra, and the report is matched by id; first throws
        // if the phase has reports but none with that id.
        phase = Phase.fromJSON(JSONObject(Utils.getIntentString(intent, ExtrasTag.res)))
        val intentId = Utils.getIntentId(intent, ExtrasTag.reportId) as ID.CheckListReport
        report = phase?.reports?.first { it.id == intentId }

        supportActionBar?.title = report?.name
        supportActionBar?.subtitle = phase?.name

        val checklistItems = phase?.checklistItems

        // Certified and not-applicable updates are done; everything else is still open
        val certifiedUpdates = report?.checklistUpdates?.filter {
            it.setStatus == ChecklistUpdateStatus.certified || it.setStatus == ChecklistUpdateStatus.not_applicable
        }
        // Both lists receive the phase's full checklist items and differ only in updates; missing
        // data yields empty lists.
        addItems(findViewById<IbuildRecyclerView>(R.id.certifiedRecycler),
                checklistItems ?: emptyList(),
                certifiedUpdates ?: emptyList())

        val openUpdates = report?.checklistUpdates?.filter {
            it.setStatus != ChecklistUpdateStatus.certified && it.setStatus != ChecklistUpdateStatus.not_applicable
        }
        addItems(findViewById<IbuildRecyclerView>(R.id.openItemsRecycler),
                checklistItems ?: emptyList(),
                openUpdates ?: emptyList())
    }

    /**
     * Each list gets a fresh adapter filled before it is attached; its size isn't fixed because
     * content varies.
     */
    private fun addItems(recycler: RecyclerView, items: List<ChecklistItem>, updates: List<ChecklistUpdate>) {
        recycler.setHasFixedSize(false)
        val adapter = ReportChecklistAdapter(this)
        adapter.setUpdates(updates,
                items
        )
        adapter.notifyDataSetChanged()
        recycler.adapter = adapter
    }
}
