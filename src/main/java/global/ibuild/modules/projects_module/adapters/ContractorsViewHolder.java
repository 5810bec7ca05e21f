/*
 * Holds the views of one contractor card and fills them from a Contractor_Model. The constructor
 * looks every view up once, hides the image and the rating layout, and applies the app typeface.
 * setupViews then sets the title, the two verification badges, a Picasso-loaded avatar and the
 * skills text. It passes ratings to Utils.setRatings, tints the rating star layers and labels the
 * two bottom buttons. The response-time text is built but ends up hidden within the same call.
 */
package global.ibuild.modules.projects_module.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import global.ibuild.R;
import global.ibuild.modules.projects_module.models.Contractor_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.util.ArrayList;

public class ContractorsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used by setupViews for string resources, colours and the Picasso instance from
     * Utils.getPicasso.
     */
    private Context mContext;

    private iBUILDTextView itemTitle, responseTime, description, itemInfo, itemCategoriesList,
            deliveryTimeInfo;
    private CardView itemImgLayout;
    private iBUILDTextView verificationBadgeImage, verificationBadgeImageKFMB;
    LinearLayout itemsWholeLinearLayout;
    private ImageView itemImg;
    iBUILDButton leftButton, rightButton;
    private LinearLayout bottomButtonsLayout;

    private iBUILDTextView txtRatingValue;
    private RatingBar ratingBar;
    RelativeLayout ratingLayout;
    private iBUILDTextView ratingValueText, ratingTextTag, ratingsCounterText;


    /**
     * Public because these layouts are passed to Utils.setRatings together with the rating text
     * views.
     */
    public LinearLayout ratingValueLayout, ratingTextTagLayout;

    /**
     * The context is passed in explicitly, not read from the view. itemStatus is a local variable,
     * so it only gets its typeface and is not kept.
     */
    ContractorsViewHolder(View view, Context ctx) {
        super(view);

        mContext = ctx;

        itemTitle = (iBUILDTextView) itemView.findViewById(R.id.item_title);
        responseTime = (iBUILDTextView) itemView.findViewById(R.id.reponse_time);
        description = (iBUILDTextView) itemView.findViewById(R.id.item_details);
        itemInfo = (iBUILDTextView) itemView.findViewById(R.id.item_info);
        itemCategoriesList = (iBUILDTextView) itemView.findViewById(R.id.item_details_categories);
        deliveryTimeInfo = (iBUILDTextView) itemView.findViewById(R.id.item_info_two);
        iBUILDTextView itemStatus = (iBUILDTextView) itemView.findViewById(R.id.item_status);
        itemImgLayout = (CardView) itemView.findViewById(R.id.item_image_layout);

        // The image and its card start hidden; setupViews makes both visible again on every bind.
        itemImgLayout.setVisibility(View.GONE);

        //verifications visibility
        verificationBadgeImage = (iBUILDTextView) itemView.findViewById(R.id.verification_badge_image);
        verificationBadgeImageKFMB = (iBUILDTextView) itemView.findViewById(R.id.verification_badge_image_rfmb);

        itemsWholeLinearLayout = (LinearLayout) itemView.findViewById(R.id.items_whole_layout);

        itemImg = (ImageView) itemView.findViewById(R.id.item_image);
        leftButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
        rightButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
        bottomButtonsLayout = (LinearLayout) itemView.findViewById(R.id.bottom_buttons_layout);

        itemImg.setVisibility(View.GONE);

        // rating views
        txtRatingValue = (iBUILDTextView) itemView.findViewById(R.id.item_rating);
        ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
        ratingLayout = (RelativeLayout) itemView.findViewById(R.id.rating_lyt);
        // setupViews never changes ratingLayout, so this GONE stays in force unless code elsewhere
        // changes it through the package-visible field.
        ratingLayout.setVisibility(View.GONE);

        ratingValueText = (iBUILDTextView) itemView.findViewById(R.id.rating_value_text);
        ratingTextTag = (iBUILDTextView) itemView.findViewById(R.id.rating_text_tag);
        ratingsCounterText = (iBUILDTextView) itemView.findViewById(R.id.ratings_number_text);
        ratingValueLayout = (LinearLayout) itemView.findViewById(R.id.ratingvaluelayout);
        ratingTextTagLayout = (LinearLayout) itemView.findViewById(R.id.ratingtexttaglayout);


        Typeface font = AppConfig.getAppFont(ctx);
        itemTitle.setTypeface(font);
        description.setTypeface(font);
        itemInfo.setTypeface(font);
        itemStatus.setTypeface(font);

        //set fonts
        txtRatingValue.setTypeface(font);
        deliveryTimeInfo.setTypeface(font);

        //set font
        ratingsCounterText.setTypeface(font);
        ratingTextTag.setTypeface(font);
        ratingValueText.setTypeface(font);

        leftButton.setTypeface(font);
        rightButton.setTypeface(font);

        responseTime.setTypeface(font);

        itemCategoriesList.setTypeface(font);

    }

    @SuppressLint("SetTextI18n")
    public void setupViews(Contractor_Model currentlySelectedItem) {

        // The else branch hides the title, so a recycled holder does not show the previous
        // contractor's name.
        if (!TextUtils.isEmpty(currentlySelectedItem.getContractorName())) {
            itemTitle.setText(Utils.cleanUpName(currentlySelectedItem.getContractorName()));
            itemTitle.setVisibility(View.VISIBLE);
        } else itemTitle.setVisibility(View.GONE);

        itemInfo.setVisibility(View.GONE);

        //show the NCA and KFMB verification badges
        if (currentlySelectedItem.getIsNCAVerified()) {
            verificationBadgeImage.setVisibility(View.VISIBLE);
        } else {
            verificationBadgeImage.setVisibility(View.GONE);
        }

        if (currentlySelectedItem.getIsKFMBVerified()) {
            verificationBadgeImageKFMB.setVisibility(View.VISIBLE);
        } else {
            verificationBadgeImageKFMB.setVisibility(View.GONE);
        }

        // The string returned by Utils.getRandom for 10, 20 and 30 is put before " Minutes" in
        // red. The view is set to GONE further down in this method, so the text is not shown.
        String myRandom = Utils.getRandom(new int[]{10, 20, 30});
        String rep = "<font color=#F44336>" + myRandom + " Minutes</font>";
        responseTime.setText(Html.fromHtml(mContext.getString(
                R.string.replies_in_about_time_with_arg, rep)));

        itemImgLayout.setVisibility(View.VISIBLE);
        itemImg.setVisibility(View.VISIBLE);

        // getContractorAvatar must not be null, because length() is called on it. For a non-empty
        // URL, initials are applied first and Picasso then loads the avatar with ibuild_default as
        // the placeholder. For an empty one, any pending Picasso request on this ImageView is
        // cancelled so an earlier load cannot replace the default image.
        if (currentlySelectedItem.getContractorAvatar().length() > 0) {

            //add initials
            Utils.maybeSetInitials(itemImg, currentlySelectedItem);

            Utils.getPicasso(mContext).load(currentlySelectedItem.getContractorAvatar())
                    .placeholder(R.drawable.ibuild_default)
                    .into(itemImg);
            itemImgLayout.setVisibility(View.VISIBLE);
            itemImg.setVisibility(View.VISIBLE);

        } else {
            Picasso.get().cancelRequest(itemImg);
            itemImg.setImageResource(R.drawable.ibuild_default);
            itemImgLayout.setVisibility(View.VISIBLE);
            itemImg.setVisibility(View.VISIBLE);
        }

        // Empty skills fall back to "General contractor". Either text is wrapped in a grey font
        // tag and passed through Utils.noAmpersands; for example, "Roofing" becomes <font
        // color=#666666>Roofing</font>.
        if (currentlySelectedItem.getContractorSkills().equals("")) {
            String font = "<font color=#666666>" + "General contractor" + "</font>";
            description.setText(Utils.noAmpersands(font));
            description.setVisibility(View.VISIBLE);
        } else {
            String font = "<font color=#666666>" + currentlySelectedItem.getContractorSkills() + "</font>";
            description.setText(Utils.noAmpersands(font));
            description.setVisibility(View.VISIBLE);
        }

        itemCategoriesList.setVisibility(View.GONE);


        //ratings setup
        Utils.setRatings(mContext, ratingBar,
                txtRatingValue,
                ratingValueText,
                ratingsCounterText,
                ratingValueLayout,
                ratingTextTagLayout,
                ratingTextTag,
                currentlySelectedItem.getContractorRating(),
                currentlySelectedItem.getContractorRatersNumber());

        // This cast expects the RatingBar's progress drawable to be a LayerDrawable with at least
        // three layers. Layer 2 (filled stars) is tinted black, layer 1 (secondary progress) grey,
        // and layer 0 (background) color_whitescrapped.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        setRatingStarColor(stars.getDrawable(2), ContextCompat.getColor(mContext, R.color.color_black));
        setRatingStarColor(stars.getDrawable(1), ContextCompat.getColor(mContext, R.color.color_grey));
        setRatingStarColor(stars.getDrawable(0), ContextCompat.getColor(mContext, R.color.color_whitescrapped));

        /*
        remove layout if there is no buttons visibile
        */
        ArrayList<String> buttonsList = new ArrayList<>();

        responseTime.setVisibility(View.GONE);
        // Two labels are always added here, so the left button reads view_profile, the right
        // button reads request_quotation and is visible, and the button row is shown.
        buttonsList.add(mContext.getString(R.string.view_profile));
        buttonsList.add(mContext.getString(R.string.request_quotation));

        if (buttonsList.size() == 0) {
            bottomButtonsLayout.setVisibility(View.GONE);
        } else {
            leftButton.setText(buttonsList.get(0));

            if (buttonsList.size() > 1) {
                rightButton.setText(buttonsList.get(1));
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setVisibility(View.GONE);
            }

            bottomButtonsLayout.setVisibility(View.VISIBLE);
        }


        // The second info line is hidden on every bind.
        deliveryTimeInfo.setVisibility(View.GONE);
    }

    /**
     * From API 21 the tint is applied with DrawableCompat.setTint. Older versions use a SRC_IN
     * colour filter, which replaces the drawable's colour but keeps its alpha shape.
     */
    private void setRatingStarColor(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
