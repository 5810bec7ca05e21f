/*
 * Shows a project's documents as RecyclerView rows, each of which the user can tap to download, or
 * delete if they created it. Each bind resets and reconfigures the row's action label, so reused
 * holders never keep a stale state. Downloads go through InitializeFileDownload, which gates
 * non-customers on the project's interest status read once in the constructor. Deletion asks for
 * confirmation, sends a Volley DELETE and, on success, removes the item from the shared list
 * through deleteItem. The list passed in is held by reference, so changes made here show up in the
 * caller's list too.
 */
package global.ibuild.modules.plans_module.adapters;

import android.content.Context;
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
import global.ibuild.modules.plans_module.viewholders.DocumentViewHolder;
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

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentViewHolder> {
    private static final String TAG = DocumentsAdapter.class.getSimpleName();
    private Context ctx;
    private List<Document> documents;
    private SessionManager session;
    /**
     * Interest status snapshot used to gate downloads; it falls back to the project-being-viewed
     * status when the general status is null or UNKNOWN, and later session changes are not seen.
     */
    private ExpressionOfInterestStatus allowed;
    /**
     * Any non-null value hides the delete label even for the document's creator; only the
     * two-argument constructor leaves it null.
     */
    private String from = null;
    public DocumentsAdapter(Context ctx, List<Document> documents) {
        this.ctx = ctx;
        this.documents = documents;
        session = SessionManager.session();
        allowed = session.getExpressionOfInterestStatus();
        if (allowed == null || allowed == ExpressionOfInterestStatus.UNKNOWN) {
            allowed = session.getProjectBeingViewedInterestStatus();
        }
    }

    /**
     * Same setup as the two-argument constructor, plus the caller's from marker.
     */
    public DocumentsAdapter(Context ctx, List<Document> documents, String from) {
        this.ctx = ctx;
        this.documents = documents;
        session = SessionManager.session();
        this.from = from;
        allowed = session.getExpressionOfInterestStatus();
        if (allowed == null || allowed == ExpressionOfInterestStatus.UNKNOWN) {
            allowed = session.getProjectBeingViewedInterestStatus();
        }
    }


    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, final int position) {
        handleClicks(holder, position);
    }

    private void handleClicks(final DocumentViewHolder holder, final int position) {
        final Document document = documents.get(position);
        holder.setupDocument(document, ctx);
        // Hidden first on every bind, so a recycled holder that showed Delete for one document
        // does not keep it for another.
        holder.documentDownloadTv.setVisibility(View.GONE);
        // Both ids go through String.valueOf so a numeric and a text id compare by their text; the
        // label becomes Delete only for the creator, logged in as a customer, with from unset.
        if (String.valueOf(document.getCreatedBy()).equals(String.valueOf(session.getUserId())) &&
                session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer && from == null) {
            holder.documentDownloadTv.setVisibility(View.VISIBLE);
            holder.documentDownloadTv.setText(R.string.delete);
        }

        // The label is only visible under the fuller check above, so when it can be tapped the
        // ownership test below normally leads to the delete confirmation.
        holder.documentDownloadTv.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override public void Click(View view) {
                if (String.valueOf(document.getCreatedBy()).equals(String.valueOf(session.getUserId()))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(ctx.getString(R.string.delete_document))
                            .setMessage(ctx.getString(R.string.are_you_sure_you_want_to_delete_this_document_))
                            .setCancelable(true)
                            .setNegativeButton(ctx.getString(R.string.no), (ds, id)->{})
                            .setPositiveButton(R.string.yes_delete, (ds, id)-> deleteDocument(document, holder, position));
                    builder.create().show();
                } else {
                    // For a tap that was not a delete, the label acts as a download.
                    InitializeFileDownload(documents.get(position), holder, position);
                }
            }
        });

        // The name, the whole row and the icon all start the same download path.
        holder.documentNameTv.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override
            public void Click(View view) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });

        holder.itemView.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override
            public void Click(View view) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });

        holder.imageView.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, document}) {
            @Override
            public void Click(View view) {
                InitializeFileDownload(documents.get(position), holder, position);
            }
        });
    }

    /**
     * Non-customers opening someone else's document get it only if their country is a monopoly
     * funder or their interest is APPROVED; otherwise a dialog asks them to express interest.
     * Customers and the creator download directly.
     */
    private void InitializeFileDownload(final Document document, final DocumentViewHolder holder, final int position) {
        // An empty link means the file is gone, so a toast is shown instead of a download.
        if (!document.getLink().equals("")) {
            try {
                if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.customer && !document.getCreatedBy().equals(session.getUserId())) {
                    if (session.getUserCountry().isMonopolyFunder()) {
                        try {
                            Utils.downloadFile(ctx, document);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, ctx, DocumentsAdapter.this, document, holder, position);
                        }
                    } else if (allowed == ExpressionOfInterestStatus.APPROVED) {
                        try {
                            Utils.downloadFile(ctx, document);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, ctx, DocumentsAdapter.this, document, holder, position);
                        }
                    } else {
                        // ctx must be a FragmentActivity here, because it is cast to get the
                        // fragment manager.
                        ProjectGeneralDialog restrictedDialog = ProjectGeneralDialog.newInstance(ctx.getString(R.string.request_express_interest));
                        restrictedDialog.show(((FragmentActivity)ctx).getSupportFragmentManager(), "restrict_user");
                    }
                } else {
                    try {
                        Utils.downloadFile(ctx, document);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, ctx, DocumentsAdapter.this, document, holder, position);
                    }
                }
            } catch (Exception e) {
                // Catches failures from the checks themselves, such as the session lookups, while
                // each inner download has its own handler.
                ExceptionHandler.handleAndContinue(e, ctx, DocumentsAdapter.this, document, holder, position);
            }
        } else {
            Utils.toast(ctx, R.string.document_dropped);
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }


    /**
     * The holder's progress dialog stays up until the request either succeeds or fails, and is
     * hidden in both callbacks.
     */
    private void deleteDocument(Document document, final DocumentViewHolder holder, final int position) {
        holder.pDialog.setTitle(ctx.getString(R.string.deleting_document___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        //preparing the request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject parameters = new JSONObject(params);

        String tag_json_obj = "re_login_social";

        // For example, id 42 gives DOCUMENTS_URL() followed by /42/?purge=1.
        String url = AppConfig.DOCUMENTS_URL() + "/" + document.getId() + "/?purge=1";

        JsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.DELETE, url, parameters, response -> {
            holder.pDialog.hide();
            Utils.LogI(TAG, "Recalling Response: ", response);
            Utils.toast(ctx, R.string.document_deleted_successfully);
            // The document is removed from documents, so the item count and positions update.
            int removedPos = documents.indexOf(document);
            if (removedPos >= 0) deleteItem(removedPos);
        }, e -> {
            holder.pDialog.hide();
            Utils.toastException(ctx, e);
        }){
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, DocumentsAdapter.this);
            }
        };
        // Sets Volley's initial timeout, retry count and backoff multiplier to 0, 1 and 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(request, tag_json_obj);
    }

    /**
     * After removal, the rows from pos onward are rebound so their click listeners capture their
     * new positions; with five items and pos 1, the list drops to four and the range starting at 1
     * is refreshed.
     */
    public void deleteItem(int pos) {
        documents.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, documents.size());
    }

    /**
     * Duplicates, judged by Document.equals, are ignored; appending redraws the whole list.
     */
    public void addItemBottom(Document document) {
        if (!documents.contains(document)) {
            documents.add(document);
            notifyDataSetChanged();
        }
    }

    /**
     * Same duplicate rule, but only the new first row is announced.
     */
    public void addItemTop(Document document) {
        if (!documents.contains(document)) {
            documents.add(0, document);
            notifyItemInserted(0);
        }
    }
}
