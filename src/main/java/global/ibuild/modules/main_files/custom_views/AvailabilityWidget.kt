/*
 * Wraps a RecyclerView driven by AvailabilityAdapter, plus a progress bar. Either setAvailability
 * overload replaces the adapter's whole map and hides the progress bar: one takes the map as is,
 * and the other first groups QRAvailability records by formatted date.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.enums.AvailabilityTime
import global.ibuild.modules.projects_module.models.QRAvailability
import global.ibuild.modules.shared_files.Utils

class AvailabilityWidget(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val progressbar: ProgressBar
    private val recycler: RecyclerView
    private val adapter: AvailabilityAdapter

    init {
        inflate(context, R.layout.availability_widget, this)

        progressbar = findViewById(R.id.progressbar)
        recycler = findViewById(R.id.recycler)
        adapter = AvailabilityAdapter(context)

        recycler.apply {
            setHasFixedSize(false)
            adapter = this@AvailabilityWidget.adapter
        }

        requestLayout()
    }

    fun setAvailability(mutableMap: MutableMap<String, MutableList<AvailabilityTime>>){
        adapter.availablities.clear()
        adapter.availablities.putAll(mutableMap)
        progressbar.visibility = View.GONE
    }

    /**
     * Records that share the same COZY-formatted date merge into one row, e.g. (d1, Morning), (d1,
     * Evening), (d2, no time) yield d1 [Morning, Evening] and d2 with an empty list, so a null
     * time still creates a row.
     */
    fun setAvailability(avails: List<QRAvailability>){
        val map: MutableMap<String, MutableList<AvailabilityTime>> = mutableMapOf()

        avails.forEach{
            val date = Utils.prettyPrintDateTime(it.date, Utils.PrettyDateType.COZY)
            val times = map[date] ?: mutableListOf()
            it.time?.run { times.add(this) }
            map[date] = times
        }

        adapter.availablities.clear()
        adapter.availablities.putAll(map)
        progressbar.visibility = View.GONE
    }

}
