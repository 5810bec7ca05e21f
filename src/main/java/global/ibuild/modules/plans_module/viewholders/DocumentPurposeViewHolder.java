/*
 * Holds the views of one row in a list of documents shown by purpose, and fills that row from a
 * Document. The document's purpose code is mapped to a DocumentPurpose, and its localized label is
 * shown in the app font.
 */
package global.ibuild.modules.plans_module.viewholders;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.enums.DocumentPurpose;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class DocumentPurposeViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public iBUILDTextView documentNameTv;


    public LinearLayout wholeLayout;
    public ProgressDialog pDialog;

    /**
     * Views are looked up once here because RecyclerView reuses the holder across rows; only
     * setupDocument changes per row.
     */
    public DocumentPurposeViewHolder(final View itemView) {
        super(itemView);
        imageView=(ImageView)itemView.findViewById(R.id.imageView);
        documentNameTv=(iBUILDTextView)itemView.findViewById(R.id.docNameTv);

        wholeLayout=(LinearLayout)itemView.findViewById(R.id.rootlayout);
    }

    public void setupDocument(final Document document, final Context mContext) {
        final DocumentPurpose current = DocumentPurpose.get(document.getPurpose());
        documentNameTv.setText(current.localize(mContext));
        // A new progress dialog is created on each bind and replaces the previous one; this method
        // does not show it.
        pDialog=new ProgressDialog(mContext);
        Typeface appFont= AppConfig.getAppFont(mContext);
        documentNameTv.setTypeface(appFont);
    }
}
