/*
 * Exposes the display data of an estimate, whose status text is resolved using an Android Context.
 */
package global.ibuild.modules.projects_module.models

import android.content.Context

interface ProjectEstimate
{

    val estimateAvatar: String?

    fun getEstimateStatus(context: Context): String?

    val estimateLocation: String?

    val estimateTitle: String?

    val estimateRating: Double?
}
