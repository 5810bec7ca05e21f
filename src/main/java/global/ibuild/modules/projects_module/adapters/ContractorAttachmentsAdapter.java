/*
 * Binds a list of Document attachments to DocumentViewHolder rows and turns any tap on a row into
 * a download. handleClicks lets the holder set itself up from the document and shows a remove
 * label only for documents with an empty link. It attaches the same handler to the label, the
 * name, the image and the whole row. That handler downloads linked documents through Utils and
 * reports failures to ExceptionHandler; a document with an empty link only produces a toast.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.viewholders.DocumentViewHolder;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;

import java.util.List;

/**
 * For displaying the list of documents
 */
public class ContractorAttachmentsAdapter
        extends RecyclerView.Adapter<DocumentViewHolder> {

    /**
     * Held by reference and not copied. It must be non-null, since getItemCount calls size().
     */
    private List<Document> documents;
    private Context ctx;

    public ContractorAttachmentsAdapter(Context ctx, List<Document> documents) {
        this.ctx = ctx;
        this.documents = documents;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_document, parent, false);

        DocumentViewHolder holder = new DocumentViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        handleClicks(holder, position);
    }

    /**
     * Binds the document and sets up the click handlers that download it
     */
    private void handleClicks(final DocumentViewHolder documentViewHolder, final int position) {

        Document doc = documents.get(position);

        //Setup variables
        documentViewHolder.setupDocument(doc, ctx);

        //Show the remove option for newly added documents
        if (doc.getLink().equals("")) {
            // The label shows only when the link is empty; for linked documents it is hidden, but
            // the other three views still start the download.
            documentViewHolder.documentDownloadTv.setText(R.string.remove);
            documentViewHolder.documentDownloadTv.setVisibility(View.VISIBLE);
        } else {
            documentViewHolder.documentDownloadTv.setVisibility(View.GONE);
        }

        documentViewHolder.documentDownloadTv.setOnClickListener(new IbuildClickListener(this, new Object[]{documentViewHolder, doc}) {
            @Override
            public void Click(View v) {
                // Each handler reads documents.get(position) at click time using the position
                // captured at bind, so the list must not shift between a bind and the next rebind;
                // all four listeners behave the same way.
                InitializeFileDownload(documents.get(position), documentViewHolder, position);
            }
        });

        documentViewHolder.documentNameTv.setOnClickListener(new IbuildClickListener(this, new Object[]{documentViewHolder, doc}) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), documentViewHolder, position);
            }
        });

        documentViewHolder.itemView.setOnClickListener(new IbuildClickListener(this, new Object[]{documentViewHolder, doc}) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), documentViewHolder, position);
            }
        });



        documentViewHolder.imageView.setOnClickListener(new IbuildClickListener(this, new Object[]{documentViewHolder, doc}) {
            @Override
            public void Click(View v) {
                InitializeFileDownload(documents.get(position), documentViewHolder, position);
            }
        });
    }

    /**
     * Downloads the document, or tells the user that a newly added one was dropped
     */
    private void InitializeFileDownload(Document doc, DocumentViewHolder documentViewHolder, int position) {

        //If the attachment if not new
        if (!doc.getLink().equals("")) {

            // Any exception from the download is handed to ExceptionHandler.handleAndContinue with
            // the adapter, document, holder and context, so it does not propagate out of the
            // click.
            try {
                Utils.downloadFile(ctx, doc);
            } catch (Exception ex) {
                //Use a custom handler
                ExceptionHandler.handleAndContinue(ex, ContractorAttachmentsAdapter.this, doc, documentViewHolder, ctx);
            }

        } else {//If the attachment was newly added
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Utils.doNothing();
            }
            // A document with an empty link has nothing to download, so the user only gets the
            // document_dropped message.
            Utils.toast(ctx, R.string.document_dropped);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the list passed to the constructor, so rows added or removed from outside appear
        // only after a notify call on the adapter.
        return documents.size();
    }

}
