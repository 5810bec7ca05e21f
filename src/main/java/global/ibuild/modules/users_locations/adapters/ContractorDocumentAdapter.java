/*
 * A RecyclerView adapter that shows rows of Document objects and opens the file behind a row when
 * it is tapped. Contractors can also delete documents they created, after a confirmation dialog.
 * Each bind looks up the Document at its position and wires the row's listeners to that position,
 * so every change to the list must notify the adapter and rows must be rebound. The list is the
 * caller's own object, and the add, remove and delete-response code change it in place. Session
 * data decides who sees the delete button and supplies the request headers.
 */
package global.ibuild.modules.users_locations.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.viewholders.ContractorDocumentViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContractorDocumentAdapter extends RecyclerView.Adapter<ContractorDocumentViewHolder> {

    private static final String TAG = ContractorDocumentAdapter.class.getSimpleName();
    /**
     * The list passed to the constructor is stored as is, so the caller and this adapter change
     * the same list.
     */
    private List<Document> documents;
    private Context ctx;
    private SessionManager session;

    public ContractorDocumentAdapter(Context context, List<Document> docs) {
        ctx = context;
        documents = docs;
        // Read once at construction, then used for the ownership check and for the DELETE request
        // headers.
        session = SessionManager.session();
    }

    @Override
    public ContractorDocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contractor_document_item, parent, false);
        return new ContractorDocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContractorDocumentViewHolder holder, final int position) {
        handleClicks(holder,position);
    }

    /**
     * The listeners set here run documents.get(position) when clicked, not when bound, so the
     * position must still match this row; the add and delete methods notify range changes so that
     * shifted rows rebind.
     */
    private void handleClicks(final ContractorDocumentViewHolder holder, final int position) {
        Document document = documents.get(position);
        holder.setupDocument(document, ctx);

        // The delete button is shown only when the logged-in user type equals AppConfig.contractor
        // and the document's creator equals the session user id; a contractor viewing someone
        // else's document, or any other user type, sees it GONE.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            if (document.getCreatedBy().equals(session.getUserId())) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }
        } else {
            holder.delete.setVisibility(View.GONE);
        }

        holder.delete.setOnClickListener(new IbuildClickListener(this) {
            public void Click(View v) {
                // Ownership is checked again on click: an owner gets the confirmation dialog, and
                // anyone else falls through to opening the file.
                if (document.getCreatedBy().equals(session.getUserId())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                    alert.setTitle(ctx.getString(R.string.delete_document))
                            .setMessage(ctx.getString(R.string.are_you_sure_you_want_to_delete_this_document_))
                            .setCancelable(true)
                            .setNegativeButton(ctx.getString(R.string.no), (dialog, which) -> {
                            })
                            .setPositiveButton(R.string.yes_delete, (dialog, which) -> {

                                // Only the positive button deletes; the negative button's handler
                                // is empty, so it only closes the dialog.
                                deleteDocument(document, holder, position);
                            });

                    alert.create().show();
                } else {
                    InitializeFileDownload(documents.get(position), holder, position);
                }
            }
        });

        // Tapping the name, the whole row or the image opens the same file.
        holder.documentNameTv.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });
        holder.itemView.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });
        holder.imageView.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });

    }

    private void InitializeFileDownload(Document doc, ContractorDocumentViewHolder holder, int position) {
        // A null or empty link shows a toast instead; errors thrown by Utils.downloadFile go to
        // ExceptionHandler with the row's context rather than propagating.
        if (doc.getLink() != null && !doc.getLink().equals("")) {
            try {
                Utils.downloadFile(ctx, doc);
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, ctx, this,doc,holder,position);
            }
        } else {
            Utils.toast(ctx, R.string.document_dropped);
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    private void deleteDocument(final Document doc, ContractorDocumentViewHolder holder, int position) {
        // The progress dialog belongs to the holder and is hidden in both the success and the
        // error callback.
        holder.pDialog.setTitle(ctx.getString(R.string.deleting_document___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        // The map stays empty, so the request body is an empty JSON object.
        Map<String, String> params = new HashMap<>();
        ID.Document documentId;

        documentId = doc.getId();
        if (documentId != null) {
            // The id's string form goes between slashes, so an id that prints as 42 gives
            // DOCUMENTS_URL() + "/42/".
            String url = AppConfig.DOCUMENTS_URL() + "/" + documentId + "/";
            IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.DELETE,
                    url,
                    new JSONObject(params),
                    (JSONObject response) -> {
                        holder.pDialog.hide();
                        Utils.LogI(TAG, "Recalling Response: ", response);

                        Utils.toast(ctx, R.string.document_deleted_successfully);
                        // Removal is by object, not by position, so the right item goes even if
                        // rows shifted during the request; notifyDataSetChanged rebinds every row
                        // so the positions captured in the listeners refresh.
                        documents.remove(doc);
                        notifyDataSetChanged();
                    },
                    (VolleyError error) -> {
                        holder.pDialog.hide();
                        Utils.toastException(ctx, error);
                    }

            ) {
                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, ContractorDocumentAdapter.this);
                }
            };

            // Volley's default retry count and backoff multiplier are used with an initial timeout
            // of 0 ms.
            int socketTimeout = 0;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            // Cancelling requests by this tag would also cancel this one.
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social");
        }
    }

    public void addItemBottom(Document doc) {

        // Duplicates are found through Document.equals via contains, and a match adds nothing; a
        // new item triggers a full refresh.
        if (!documents.contains(doc)) {
            documents.add(doc);
            notifyDataSetChanged();
        }
    }

    /**
     * A top insert notifies the insertion and rebinds the shifted rows so their captured positions
     * match again.
     */
    public void addItemTop(Document doc) {

        // As with a bottom insert, a document already in the list is ignored.
        if (!documents.contains(doc)) {
            documents.add(0, doc);
            notifyItemInserted(0);
            notifyItemRangeChanged(0, documents.size());
        }
    }

    /**
     * The position must be within 0 to size-1, or List.remove throws; the range notification
     * rebinds the rows after it so their listeners point at the right items.
     */
    public void deleteItem(int position) {
        documents.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, documents.size());
    }
}
