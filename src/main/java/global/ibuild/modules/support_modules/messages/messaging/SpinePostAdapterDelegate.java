/*
 * Renders T_Spine_SendContent items in the shared message list as spine_send_layout rows.
 * isForViewType claims those items, onCreateViewHolder inflates the row, and onBindViewHolder
 * casts the item and holder and passes them to bindAdData. That method sets the text and
 * visibility of each view from the item's fields, so recycled rows do not keep values from an
 * earlier item. The session is read once in the constructor and is used only for the owner-name
 * fallback.
 */
package global.ibuild.modules.support_modules.messages.messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;
import java.util.Objects;

public class SpinePostAdapterDelegate implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    /**
     * Taken once from SessionManager.session() when the delegate is built.
     */
    private SessionManager session;

    /**
     * This constructor is package-private, so only code in this package can create the delegate.
     */
    SpinePostAdapterDelegate(Context mycontext, String item) {
        mContext = mycontext;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // The casts in onBindViewHolder depend on this check: the manager must bind only positions
        // this delegate claimed.
        return items.get(position) instanceof T_Spine_SendContent;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflates with attachToRoot set to false because the RecyclerView adds the row view
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spine_send_layout, parent, false);
        return new AdsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items,
                                 int position,
                                 @NonNull RecyclerView.ViewHolder holder) {
        // The holder cast works because holders for this view type come from onCreateViewHolder.
        // Any other holder or item type would throw ClassCastException.
        bindAdData((AdsViewHolder) holder, (T_Spine_SendContent) items.get(position), position);
    }

    private AdsViewHolder bindAdData(final AdsViewHolder adHolder, T_Spine_SendContent selectedPost, final int itemPosition) {
        // The owner avatar is hidden on every bind.
        adHolder.postOwnerImg.setVisibility(View.GONE);

        // A null value, an empty string and the literal text "null" all count as no name, and the
        // session username is used in its place. Html.fromHtml renders any markup in the text.
        if (selectedPost.getOwnerDisplayName() == null || selectedPost.getOwnerDisplayName().isEmpty() || Objects.equals(selectedPost.getOwnerDisplayName(), "null")) {
            adHolder.postOwnerName.setText(Html.fromHtml(session.getUsername()));
            adHolder.postOwnerName.setVisibility(View.VISIBLE);
        } else {
            adHolder.postOwnerName.setText(Html.fromHtml(selectedPost.getOwnerDisplayName()));
            adHolder.postOwnerName.setVisibility(View.VISIBLE);

        }
        // After this line, postOwnerName's final text and visibility come only from the
        // description block below. For example, with name "Ann" and description "Hi", the view
        // shows "Hi"; with no description, it is hidden.
        adHolder.postOwnerName.setVisibility(View.GONE);

        // This uses the same null, empty or "null" test as the owner name above.
        if (selectedPost.getDescription() == null || selectedPost.getDescription().isEmpty() || Objects.equals(selectedPost.getDescription(), "null")) {
            adHolder.postOwnerName.setVisibility(View.GONE);

        } else {
            adHolder.postOwnerName.setText(selectedPost.getDescription());
            adHolder.postOwnerName.setVisibility(View.VISIBLE);
        }
        // The time label always shows the R.string.now text, not the item's time field.
        adHolder.scrappedDescription.setText(R.string.now);
        adHolder.scrappedDescription.setVisibility(View.VISIBLE);
        // Replaces the asset font that the holder set on postOwnerName with AppConfig's app font,
        // and does so on every bind.
        adHolder.postOwnerName.setTypeface(AppConfig.getAppFont(mContext));

        // getContenttype() must not be null, or equals throws NullPointerException. When the type
        // is "image", getFile() must also be non-null. Only the image view's visibility is set
        // here.
        if (selectedPost.getContenttype().equals("image")) {
            if (selectedPost.getFile().length() > 0) {
                adHolder.scrappedImg.setVisibility(View.VISIBLE);

            } else {
                adHolder.scrappedImg.setVisibility(View.GONE);
            }

        } else {
            adHolder.scrappedImg.setVisibility(View.GONE);
        }

        // The progress bar's visibility follows the item's progressBar flag.
        if (selectedPost.isProgressBar()) {
            adHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            adHolder.progressBar.setVisibility(View.GONE);
        }

        adHolder.adAction.setVisibility(View.GONE);
        // A null or empty call to action hides the button; any other text is shown on it.
        if (Objects.equals(selectedPost.getCalltoaction(), "") || selectedPost.getCalltoaction() == null) {
            adHolder.adAction.setVisibility(View.GONE);

        } else {
            adHolder.adAction.setText(selectedPost.getCalltoaction());
            adHolder.adAction.setVisibility(View.VISIBLE);

        }

        // The edit button is hidden on every bind.
        adHolder.postEdit.setVisibility(View.GONE);

        return adHolder;
    }

    /**
     * This is an inner class, not a static one, so the constructor can use mContext to load the
     * font from assets.
     */
    private class AdsViewHolder extends RecyclerView.ViewHolder {
        ImageView scrappedImg;
        ImageView postOwnerImg;
        iBUILDTextView scrappedDescription;
        iBUILDTextView postOwnerName;
        iBUILDTextView adAction;
        ImageButton postEdit;
        ProgressBar progressBar;

        AdsViewHolder(View row) {
            super(row);
            postOwnerImg = row.findViewById(R.id.spinner_photo_ads);
            scrappedImg = row.findViewById(R.id.scrapped_image_ads);
            progressBar = row.findViewById(R.id.main_topic_newspine_progressBar);
            postOwnerName = row.findViewById(R.id.spinner_name_ads);
            scrappedDescription = row.findViewById(R.id.scrapped_description_ads);
            postEdit = row.findViewById(R.id.spine_edit_ads);
            adAction = row.findViewById(R.id.ad_action);
            // bindAdData sets the final visibility of this button on each bind.
            adAction.setVisibility(View.VISIBLE);

            // The font is loaded each time a holder is created. Typeface.createFromAsset throws a
            // RuntimeException if this asset path does not exist.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
            scrappedDescription.setTypeface(font);
            adAction.setTypeface(font);
            postOwnerName.setTypeface(font);
        }
    }
}
