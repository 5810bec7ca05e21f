package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout

/**
 * The table under a worker's timecard rating that the payment step shows; its rows come from its
 * layout.
 */
class TimeSheetSummaryTable(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs)
