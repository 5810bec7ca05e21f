/*
 * Lists Document records in a RecyclerView and decides, when a row is tapped, whether to offer
 * deletion or to open the document's link. Each bind fills the row through the holder's
 * setupDocument and then attaches the same decision to both the name label and the whole row: a
 * customer who created the document gets a delete confirmation, and everyone else goes through
 * InitializeFileDownload. That method checks for a non-empty link and then for access: creator or
 * customer first, then a monopoly-funder country, then an approved expression of interest, and
 * otherwise it shows a dialog asking the user to express interest. Deletion sends a Volley DELETE
 * with purge=1 and, on success, removes the item from the shared list and redraws.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.adapters.DocumentsAdapter;
import global.ibuild.modules.plans_module.viewholders.DocumentPurposeViewHolder;
import global.ibuild.modules.projects_module.fragments.project_details.ProjectGeneralDialog;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DocumentPuporseAdapter extends RecyclerView.Adapter<DocumentPurposeViewHolder> {

    private static final String TAG = DocumentsAdapter.class.getSimpleName();

    private Context ctx;
    /**
     * The constructor keeps the caller's list itself, so a successful delete also removes the
     * entry from the caller's list.
     */
    private List<Document> documents;
    private SessionManager session;

    public DocumentPuporseAdapter(Context ctx, List<Document> documents) {
        this.ctx = ctx;
        this.documents = documents;
        this.session = SessionManager.session();
    }


    @NonNull
    @Override
    public DocumentPurposeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document_purpose_layout, parent, false);
        return new DocumentPurposeViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull DocumentPurposeViewHolder holder, final int position) {
        // Row content and click wiring are both done inside handleClicks.
        handleClicks(holder, position);
    }


    private void handleClicks(final DocumentPurposeViewHolder holder, final int position) {
        final Document document = documents.get(position);

        holder.setupDocument(document, ctx);


        holder.documentNameTv.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override
            public void Click(View v) {
                // Ownership is compared as text, so a numeric creator id 42 and a user id of "42"
                // match, and a null creator becomes "null".
                if (String.valueOf(document.getCreatedBy()).equals(String.valueOf(session.getUserId()))) {
                    //the current user created this doc; a customer may delete it

                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        // Only a customer who created the document reaches this dialog; "No" does
                        // nothing, and "Yes" deletes using the position captured when the row was
                        // bound.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.delete_document)).
                                setMessage(ctx.getString(R.string.are_you_sure_you_want_to_delete_this_document_))
                                .setCancelable(true)
                                .setNegativeButton(ctx.getString(R.string.no), (dialog, which) -> {})
                                .setPositiveButton(R.string.yes_delete, (dialog, whichButton) -> deleteDocument(document, holder, position));

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // A creator who is not a customer can open the document but is not offered
                        // deletion.
                        InitializeFileDownload(documents.get(position), holder, position);
                    }


                } else {
                    //someone else created this doc so only allow opening it
                    InitializeFileDownload(documents.get(position), holder, position);
                }
            }
        });


        // The whole row repeats the name label's decision, so a tap anywhere on it behaves the
        // same way.
        holder.itemView.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override
            public void Click(View v) {

                if (String.valueOf(document.getCreatedBy()).equals(String.valueOf(session.getUserId()))) {
                    //the current user created this doc; a customer may delete it

                    if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.delete_document)).
                                setMessage(ctx.getString(R.string.are_you_sure_you_want_to_delete_this_document_))
                                .setCancelable(true)
                                .setNegativeButton(ctx.getString(R.string.no), (dialog, which) -> {})
                                .setPositiveButton(R.string.yes_delete, (dialog, whichButton) -> deleteDocument(document, holder, position));

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        InitializeFileDownload(documents.get(position), holder, position);
                    }


                } else {
                    //someone else created this doc so only allow opening it
                    InitializeFileDownload(documents.get(position), holder, position);
                }



            }
        });

    }





    private void InitializeFileDownload(Document document, DocumentPurposeViewHolder holder, int position) {
        // An empty link skips every access check and only shows the document_dropped toast.
        if (!document.getLink().equals("")) {

            // The checks run in this order: customer or creator first, then monopoly-funder
            // country, then the interest status of the project being viewed.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer || String.valueOf(document.getCreatedBy()).equals(String.valueOf(session.getUserId()))) {
                //a customer or the creator of the doc may always view it

                try {
                    downloadFile(document);
                } catch (Exception e) {
                    // An exception from launching the viewer goes to ExceptionHandler along with
                    // the document, holder and position, so the click does not crash the list.
                    ExceptionHandler.handleAndContinue(e, ctx, this, document, holder, position);
                }

            } else {
                //a monopoly funder may view it even if the status is not approved
                if (session.getUserCountry().isMonopolyFunder()) {
                    try {
                        downloadFile(document);
                    } catch (Exception e){
                        ExceptionHandler.handleAndContinue(e, ctx, this, document, holder, position);
                    }
                } else {

                    // The status read here belongs to the project currently being viewed in the
                    // session, not to the document.
                    if (session.getProjectBeingViewedInterestStatus() == ExpressionOfInterestStatus.APPROVED) {
                        try {
                            downloadFile(document);
                        } catch (Exception e){
                            ExceptionHandler.handleAndContinue(e, ctx, this, document, holder, position);
                        }


                    } else { //interest not approved yet, so ask the user to express interest
                        // The cast requires the adapter to have been built with a FragmentActivity
                        // context; return then ends the method without opening anything.
                        ProjectGeneralDialog.newInstance(ctx.getString(R.string.request_express_interest)).show(((FragmentActivity) ctx).getSupportFragmentManager(), "restrict_user");
                        return;
                    }
                }

            }
        } else {
            Utils.toast(ctx, R.string.document_dropped);
        }


    }



    private void downloadFile(Document document) {
        // ACTION_VIEW with the link as data lets the system choose an app that can show that URI.
        Intent intent = Utils.Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(document.getLink()));
        Utils.startActivity(ctx, intent);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }



    private void deleteDocument(final Document document, final DocumentPurposeViewHolder holder, final int position) {

        // The holder's progress dialog stays up until either the response or the error callback
        // hides it.
        holder.pDialog.setTitle(ctx.getString(R.string.deleting_document___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        HashMap<String, String> myData = new HashMap<>();
        // For a document id of 57 this gives DOCUMENTS_URL() + "/57/?purge=1".
        String endpoint = AppConfig.DOCUMENTS_URL() + "/" + document.getId() + "/?purge=1";

        // The empty map becomes an empty JSON body; the DELETE request carries the id only in the
        // URL.
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.DELETE,
                endpoint, new JSONObject(myData),
                response -> {
                    holder.pDialog.hide();
                    Utils.LogI(TAG, "Recalling Response: ", response);

                    Utils.toast(ctx, ctx.getString(R.string.successfully_deleted_));

                    //now remove it from list and notify the interface
                    documents.remove(position);
                    // A full refresh rebinds every row, so the rows after the removed one pick up
                    // their shifted positions in new listeners.
                    notifyDataSetChanged();

                }, error -> {
            holder.pDialog.hide();
            // On failure the list is left unchanged, and only the dialog is hidden and the error
            // shown.
            Utils.toastException(ctx, error);

        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session each time Volley asks for them, when the
                // request is sent.
                return AppConfig.getHeadersForJsonUSER(session, DocumentPuporseAdapter.this);
            }
        };


        // The policy uses a 0 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social");
    }


}
