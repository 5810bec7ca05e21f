/*
 * Binds one Document to a list row by showing its name in the app font and picking a thumbnail.
 * Remote images load with Picasso; other documents get a bundled icon chosen from their type or
 * extension. The constructor looks up the row's views once, and setupDocument runs on each bind.
 * Every branch below sets the image, so a recycled row never keeps a previous document's icon.
 */
package global.ibuild.modules.users_locations.viewholders;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import global.ibuild.R;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class ContractorDocumentViewHolder extends RecyclerView.ViewHolder {
    public iBUILDTextView documentNameTv;
    public ImageView imageView,delete;
    /**
     * Replaced with a new dialog on every setupDocument call.
     */
    public ProgressDialog pDialog;

    public LinearLayout wholeLayout;

    /**
     * Needs the views found in the constructor; mContext supplies the dialog and font, while
     * drawables come from itemView's context.
     */
    public void setupDocument(final Document document, final Context mContext) {

        documentNameTv.setText(document.getName());

        pDialog = new ProgressDialog(mContext);
        final Typeface mTypeface = AppConfig.getAppFont(mContext);
        documentNameTv.setTypeface(mTypeface);

        // Cancels any Picasso load still aimed at this recycled ImageView so it cannot overwrite
        // the icon set below.
        Picasso.get().cancelRequest(imageView);
        // A null type skips every check and shows the generic documents icon.
        if (document.getType() != null) {
            if (document.getType().equalsIgnoreCase("image") ||
                    document.getType().equalsIgnoreCase("jpg") ||
                    document.getType().equalsIgnoreCase("png") ||
                    document.getType().equalsIgnoreCase("jpeg")) {

                // Only links containing "http" are fetched; other image links get the generic
                // documents icon.
                if (document.getLink().contains("http")) {
                    Utils.getPicasso(itemView.getContext())
                            .load(document.getLink())
                            .placeholder(R.drawable.ic_image_icon)
                            .error(R.drawable.ic_image_icon)
                            .into(imageView);
                } else {
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_documents));
                }

            } else if (document.getType().equalsIgnoreCase("pdf")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_pdf_document_contractor));

            } else if (document.getType().equalsIgnoreCase("excel")
                   || document.getExtension().equals("xlsx")
                   || document.getExtension().equals("xls")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_excel_document));

            } else if (document.getExtension().toLowerCase().contains("ppt")
                    || document.getExtension().contains("pptx")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_powerpoint));

            } else if (document.getType().equalsIgnoreCase("doc")
                    || document.getType().equals("word")
                    || document.getType().equals("docx")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_word_document));

            } else if (document.getExtension().toLowerCase().contains("ppt")
                    || document.getExtension().contains("pptx")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_powerpoint));

            } else if (document.getType().equalsIgnoreCase("excel")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_excel_document));

            } else if (document.getType().equalsIgnoreCase("zip")) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_zip_document));
            }else{
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_documents));

            }
        } else {
            imageView.setImageDrawable(
                    ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_documents));
        }
    }

    /**
     * Looks up the row's views once; setupDocument relies on imageView and documentNameTv being
     * set here, and delete and wholeLayout are public so callers can reach them.
     */
    public ContractorDocumentViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        documentNameTv = itemView.findViewById(R.id.docNameTv);
        delete = itemView.findViewById(R.id.delete);
         wholeLayout = itemView.findViewById(R.id.rootlayout);
    }
}
