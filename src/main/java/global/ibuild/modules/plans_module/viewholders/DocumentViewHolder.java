/*
 * Holds the views of one row in a document list and binds a Document to them. The name goes to one
 * text view, and an icon plus a type label are chosen from the document's type and extension. The
 * first matching branch in the chain wins, so the order of the checks decides the result when type
 * and extension disagree.
 */
package global.ibuild.modules.plans_module.viewholders;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class DocumentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public iBUILDTextView documentNameTv;
    private iBUILDTextView documentTypeTv;
    public iBUILDTextView documentDownloadTv;

    public LinearLayout wholeLayout;
    public ProgressDialog pDialog;

    public DocumentViewHolder(View itemView) {
        super(itemView);
        imageView=(ImageView)itemView.findViewById(R.id.imageView);
        documentNameTv=(iBUILDTextView)itemView.findViewById(R.id.docNameTv);
        documentTypeTv=(iBUILDTextView)itemView.findViewById(R.id.docTypeTv);
        documentDownloadTv=(iBUILDTextView)itemView.findViewById(R.id.document_download);
        wholeLayout=(LinearLayout)itemView.findViewById(R.id.rootlayout);

        // Set once per holder, because the label is the same for every row and setupDocument never
        // changes it.
        documentDownloadTv.setText(R.string.view);
    }

    public void setupDocument(final Document document, final Context mContext) {
        documentNameTv.setText(document.getName());
        pDialog=new ProgressDialog(mContext);
        Typeface appFont= AppConfig.getAppFont(mContext);
        documentNameTv.setTypeface(appFont);
        documentTypeTv.setTypeface(appFont);
        documentDownloadTv.setTypeface(appFont);
        // pick icon and label from the document type or extension

        if(document.getType().equalsIgnoreCase("image")) {
            // Chosen when the type is "image" in any letter case. getType() is dereferenced
            // directly, so a null type throws NullPointerException before any branch is chosen.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_image_icon));
            documentTypeTv.setText(R.string.image);
        }else if (document.getType().equalsIgnoreCase("pdf")){
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_pdf_document ));
            documentTypeTv.setText(R.string.pdf_document);

        }else if (document.getType().equalsIgnoreCase("excel") || document.getExtension().equals("xlsx") || document.getExtension().equals("xls")){
            // Type "excel" matches in any case, but the extension must be exactly "xlsx" or "xls".
            // Extension "XLSX" with type "file" skips this branch and ends at the unknown-format
            // default.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_excel_document ));
            documentTypeTv.setText(R.string.excel_document);
        }else if (document.getExtension().toLowerCase().contains("ppt") || document.getExtension().contains("pptx")){
            // The extension is lower-cased before the "ppt" test, so "PPTX" matches here. Because
            // this runs before the doc/word check, type "doc" with extension "pptx" gets the
            // PowerPoint icon. The label set is the word-document string.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_powerpoint));
            documentTypeTv.setText(R.string.word_document);

        }else if (document.getType().equalsIgnoreCase("doc") || document.getType().equals("word")){
            // "doc" is compared ignoring case but "word" is compared exactly, so type "Word" does
            // not match here.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_word_document));
            documentTypeTv.setText(R.string.word_document);
        }else if (document.getExtension().toLowerCase().contains("ppt") || document.getExtension().contains("pptx")){
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_powerpoint));
            documentTypeTv.setText(R.string.word_document);

        } else if (document.getType().equalsIgnoreCase("excel")){
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_excel_document));
            documentTypeTv.setText(R.string.excel_document);
        } else if (document.getType().equalsIgnoreCase("zip")){
            // Reached for type "zip" in any case, unless an earlier extension test has already
            // matched.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_zip_document));
            documentTypeTv.setText(R.string.zip_file);
        } else {
            // For any type and extension not caught above, a generic icon and the unknown-format
            // label are shown.
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_documents));
            documentTypeTv.setText(R.string.unknown_file_format);
        }



    }

}
