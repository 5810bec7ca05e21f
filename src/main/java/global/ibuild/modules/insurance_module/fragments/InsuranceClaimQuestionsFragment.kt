/*
 * Shows the questions and documents of one claim or, while the claim is still SUBMITTED, an
 * empty-state message. Two buttons act on the insurance portal URL string resource: one opens it
 * with an ACTION_VIEW intent and the other copies it to the clipboard and shows a toast. The claim
 * is read lazily from the arguments that newInstance sets, first in ViewCreated, which picks
 * between showData and showEmptyState.
 */
package global.ibuild.modules.insurance_module.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import global.ibuild.R
import global.ibuild.libraries.enums.InsuranceStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.insurance_module.adapters.InsuranceClaimQuestionsAdapter
import global.ibuild.modules.insurance_module.models.InsuranceClaim
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils

import kotlinx.android.synthetic.main.fragment_insurance_claim_questions.*

class InsuranceClaimQuestionsFragment : BaseFragment() {
    // If the "claim" key is missing, null reaches this cast to a non-null type, which throws on
    // first access, the first time being in ViewCreated.
    private val claim by lazy { requireArguments().getSerializable("claim") as InsuranceClaim }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_insurance_claim_questions, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        Utils.setOnClickListener(submitDetails, View.OnClickListener {
            Utils.startActivity(myActivity(), Utils.Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.insurance_portal_url))))
        })
        Utils.setOnClickListener(copyUrl, View.OnClickListener {
            val clipboard = myActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "insurance" is only the clip's label; the copied text is the portal URL.
            val clip = ClipData.newPlainText("insurance", getString(R.string.insurance_portal_url))
            clipboard.setPrimaryClip(clip)
            Utils.toast(myActivity(), getString(R.string.insurance_portal_url_copied), Toast.LENGTH_LONG)
        })

        // Only SUBMITTED shows the empty state; any other status, null included, shows the
        // questions and documents.
        if (claim.status == InsuranceStatus.SUBMITTED) {
            showEmptyState()
        } else {
            showData()
        }
    }

    private fun showData() {
        questionsRecycler.run {
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(myActivity())
            adapter = InsuranceClaimQuestionsAdapter(claim.questions)
        }

        // The document count is formatted as text into the resource; for example, three documents
        // put "3" into the title.
        documentTitle.text = getString(R.string.documents_photos_args, claim.documents.size.toString())

        documentsRecycler.apply {
            setHasFixedSize(true)
            addItemDecoration(SpacesItemDecoration(8))
            // toMutableList hands the adapter its own copy of the documents. Tapping an item
            // passes that item to ProjectUtils.InitializeFileDownload.
            adapter = MediaAdapter(myActivity(),
                claim.documents.toMutableList(),
                MediaAdapter.DOCUMENT_VIEW,
                true) {
                    ProjectUtils.InitializeFileDownload(it, myActivity(), true)
                }.apply {
                notifyDataSetChanged()
            }
        }
    }

    private fun showEmptyState() {
        // Hides every view that showData would fill, plus view1, so that only the empty layout
        // stays visible.
        hideViews(questionsRecycler, view1, documentTitle, documentsRecycler)

        showViews(emptyLayout)
        emptyMessage.text = getString(R.string.not_submitted_claim_details)
        // The caution icon and message take the place of the hidden questions and documents.
        emptyIcon.setImageResource(R.drawable.ic_caution)
    }

    companion object {
        /**
         * Must be used to create this fragment, since ViewCreated reads the claim. It goes in the
         * arguments, so a fragment the system restores (rotation, process restore) still has it.
         */
        fun newInstance(claim: InsuranceClaim) = InsuranceClaimQuestionsFragment()
            .apply { arguments = Bundle().apply { putSerializable("claim", claim) } }
    }
}
