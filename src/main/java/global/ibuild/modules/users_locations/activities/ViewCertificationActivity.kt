/*
 * Displays one certification passed in through the launching intent: its name, the participant,
 * the issuing authority, the description, an optional featured image and a list of documents. If
 * the extra is missing or is not a Certification, the activity closes before any view is set up.
 * Tapping a document opens its media link with the project file viewer.
 */
package global.ibuild.modules.users_locations.activities

import android.os.Bundle
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.users_locations.models.Certification
import kotlinx.android.synthetic.main.activity_view_certification.*

class ViewCertificationActivity : BaseActivity() {

    private var certification: Certification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_certification)

        // `as?` gives null when the extra is absent or of another type. Finishing and returning
        // here means `initViews` only runs with a certification set.
        certification = Utils.getIntentSerializable(intent, ExtrasTag.certification) as? Certification
        if (certification == null) {
            finish()
            return
        }

        initViews()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar shows the certification name as its title and the participant's name below
        // it as the subtitle.
        supportActionBar?.title = certification?.certificationName
        supportActionBar?.subtitle = certification?.participantName

        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            onBackPressed()
        })

        /** setup certification details **/
        if (certification?.featuredImage == null) {
            hideViews(featureImage)
        } else {
            // The same placeholder drawable is shown while the image loads and if loading fails.
            val picasso = Utils.getPicasso(this)
            picasso.load(certification?.featuredImage)
                    .error(R.drawable.placeholder2)
                    .placeholder(R.drawable.placeholder2)
                    .into(featureImage)
        }

        certificationTitle.text = certification?.certificationName

        certifyingAuthority.text = certification?.certifyingAuthority

        description.text = certification?.description

        // `documents` must be non-null here. Its size is passed as a string into the
        // documents_args format, so three documents give "3".
        documentTitle.text = getString(R.string.documents_args, certification?.documents!!.size.toString())

        /** setup documents **/
        documentsRecycler.setHasFixedSize(true)
        documentsRecycler.addItemDecoration(SpacesItemDecoration(8))
        // The list is copied into a mutable list for the adapter. A null media item or a null link
        // is passed to the viewer as an empty string.
        documentsRecycler.adapter = MediaAdapter(this, certification?.documents!!.toMutableList(), MediaAdapter.DOCUMENT_VIEW) { media ->
            ProjectUtils.viewFile(media?.mediaLink ?: "", this@ViewCertificationActivity)
        }.apply { notifyDataSetChanged() }
    }
}
