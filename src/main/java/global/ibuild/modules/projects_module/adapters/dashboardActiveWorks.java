/*
 * A list adapter shows active-work quotation requests as cards, each with a title, a customer
 * note, an image, a status badge and an animated horizontal completion bar. Each bind resets
 * images, visibility, text and progress, because views are recycled. Taps on the title, image,
 * description or order button all go through one handler. That handler first writes the request's
 * project, user, customer and request ids into the shared session, then opens the active-work
 * screen. The holder looks up views and applies fonts once, in its constructor, using the
 * adapter's context.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import global.ibuild.R;
import global.ibuild.libraries.at.grabner.circleprogress.CircleProgressView;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ProjectQuotationRequestStatus;
import global.ibuild.libraries.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;
import global.ibuild.modules.projects_module.activities.ViewActiveWorkActivity;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class dashboardActiveWorks extends RecyclerView.Adapter<dashboardActiveWorks.ItemViewHolder> {

    /**
     * Built once and reused for every image load. The same placeholder shows while loading, for an
     * empty URI and on failure. Images are cached in memory and on disk, and RGB_565 decodes at 2
     * bytes per pixel instead of ARGB_8888's 4.
     */
    private DisplayImageOptions options;
    private Context mContext;
    private SessionManager session;
    private List<ProjectQuotationRequestModel> dataList;
    private static String TAG = "dashboardActiveWorks";

    /**
     * The item list is kept by reference, so changes to it show only after the adapter is
     * notified.
     */
    dashboardActiveWorks(Context mContext, ArrayList<ProjectQuotationRequestModel> itemsList, Boolean isMultipleAds) {
        this.dataList = itemsList;
        this.mContext = mContext;
        this.session = SessionManager.session();
        // ------------------ universal image loader ----------------------
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ibuild_default_bigger)
                .showImageForEmptyUri(R.drawable.ibuild_default_bigger)
                .showImageOnFail(R.drawable.ibuild_default_bigger).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v;
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_popularproduct_big, null);
        return new ItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {

        bindData(viewHolder, dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }

    private void bindData(RecyclerView.ViewHolder viewHolder, final ProjectQuotationRequestModel currentlySelectedItem, int position) {

        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // A null or empty title falls back to the generic bid title string.
        if (!TextUtils.isEmpty(currentlySelectedItem.getQuoteRequestTitle()))
            holder.itemTitle.setText(currentlySelectedItem.getQuoteRequestTitle());
        else
            holder.itemTitle.setText(R.string.bid_title);


        if (!TextUtils.isEmpty(currentlySelectedItem.getCustomerNote()))
            holder.itemDescription.setText(currentlySelectedItem.getCustomerNote());
        else
            holder.itemDescription.setText(currentlySelectedItem.getCustomerNote());

        // The note is wrapped in a font color tag and rendered with Html.fromHtml, so projectType
        // shows it in that fixed dark blue.
        if (currentlySelectedItem.getCustomerNote() != null && !currentlySelectedItem.getCustomerNote().equals("")) {
            String item_desc_text = "<font color='#10345C'>" + currentlySelectedItem.getCustomerNote() + "</font>";
            holder.projectType.setText(Html.fromHtml(item_desc_text));
        }

        // Both image views are reset to the placeholder before the URL check, so a recycled card
        // never keeps the previous row's picture while the new one loads.
        holder.itemImageTwo.setImageResource(R.drawable.ibuild_default_bigger);
        holder.itemImage.setImageResource(R.drawable.ibuild_default_bigger);

        // An empty URL, or any URL containing "default", shows the static placeholder in
        // itemImageTwo; any other URL is loaded asynchronously into itemImage with the shared
        // options.
        if (currentlySelectedItem.getImageUrl().equals("") || currentlySelectedItem.getImageUrl().contains("default")) {
            holder.itemImageTwo.setImageResource(R.drawable.ibuild_default_bigger);
            holder.itemImage.setImageResource(R.drawable.ibuild_default_bigger);
            holder.itemImageTwo.setVisibility(View.VISIBLE);
            holder.itemImage.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance()
                    .displayImage(currentlySelectedItem.getImageUrl(), holder.itemImage, options);

            holder.itemImageTwo.setVisibility(View.GONE);
            holder.itemImage.setVisibility(View.VISIBLE);
        }
        holder.ratingValueLayout.setVisibility(View.GONE);
        holder.ratingTextTagLayout.setVisibility(View.GONE);
        // The strike-through flag is ORed into the existing paint flags, so other flags on
        // previousPrice stay set.
        holder.previousPrice.setPaintFlags(holder.previousPrice.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);

        holder.itemPick.setText(R.string.find_providers);
        // This sets itemImage visible no matter which image branch ran above.
        holder.itemImage.setVisibility(View.VISIBLE);
        holder.itemTitle.setVisibility(View.VISIBLE);
        holder.itemDescription.setVisibility(View.GONE);
        holder.itemPick.setVisibility(View.VISIBLE);
        holder.previousPrice.setVisibility(View.VISIBLE);
        holder.newPrice.setVisibility(View.VISIBLE);
        holder.percentageOff.setVisibility(View.VISIBLE);

        dishClick(holder, currentlySelectedItem);

        // Runs after the listeners are attached and after itemPick was made visible, so the
        // business name and the order button both end up hidden on every card.
        holder.businessName.setVisibility(View.GONE);
        holder.itemPick.setVisibility(View.GONE);

        // CLOSED gets a purple badge and OPEN a green one, each with its localized label. Any
        // other status, including null, falls to the green "ongoing" badge.
        if (currentlySelectedItem.getQuotationStatus() == ProjectQuotationRequestStatus.CLOSED) {
            holder.projectStatus.setText(currentlySelectedItem.getQuotationStatus().localize(mContext));
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
        } else if (currentlySelectedItem.getQuotationStatus() == ProjectQuotationRequestStatus.OPEN) {
            holder.projectStatus.setText(currentlySelectedItem.getQuotationStatus().localize(mContext));
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        } else {
            holder.projectStatus.setText(R.string.ongoing);
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        }
        // completion_status is treated as a fraction. For 0.456, times 100 gives 45.6, rounding
        // gives 46, and the string round trip yields Integer 46. A value too large for an int
        // throws during parsing, which the catch turns into 0 percent.
        if (currentlySelectedItem.getCompletion_status() != null) {
            try {
                this.handleProgressIndicatorHorizontal(Integer.valueOf(String.valueOf(Math.round(currentlySelectedItem.getCompletion_status().doubleValue() * 100.0))), holder);
            } catch (Exception e) {
                // The failure is reported with the adapter, holder, item and position, and binding
                // continues with an empty bar instead of aborting.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this,viewHolder,currentlySelectedItem,position);
                this.handleProgressIndicatorHorizontal(0, holder);
            }
        } else {
            // No completion value shows as 0 percent.
            this.handleProgressIndicatorHorizontal(0, holder);
        }
        // The bar and its label are shown after their values are set, on every bind.
        holder.mRoundedHorizontalProgressBar1.setVisibility(View.VISIBLE);
        holder.progressPercentageTV.setVisibility(View.VISIBLE);
    }

    /**
     * Field initializers run right after super(arg0) assigns itemView, so each findViewById here
     * already has the inflated row to search. As an inner class, the holder reads the adapter's
     * mContext for fonts.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView itemTitle = itemView.findViewById(R.id.item_title);
        iBUILDTextView progressPercentageTV = itemView.findViewById(R.id.progress_percentage);
        iBUILDTextView itemDescription = itemView.findViewById(R.id.item_description);
        iBUILDButton itemPick = itemView.findViewById(R.id.item_order);
        RoundedHorizontalProgressBar mRoundedHorizontalProgressBar1 = itemView.findViewById(R.id.progress_bar);
        iBUILDTextView businessName = itemView.findViewById(R.id.business_name);
        CircleProgressView mCircleView;
        iBUILDTextView previousPrice = itemView.findViewById(R.id.original_price);
        iBUILDTextView newPrice = itemView.findViewById(R.id.new_price);

        private iBUILDTextView projectType = itemView.findViewById(R.id.project_type);
        iBUILDTextView percentageOff = itemView.findViewById(R.id.commision_text);
        iBUILDTextView projectStatus = itemView.findViewById(R.id.project_status);
        ImageView itemImage = itemView.findViewById(R.id.item_image);
        ImageView itemImageTwo = itemView.findViewById(R.id.item_image_two);
        iBUILDTextView ratingValueText = itemView.findViewById(R.id.rating_value_text);
        iBUILDTextView ratingTextTag = itemView.findViewById(R.id.rating_text_tag);
        iBUILDTextView ratingsCounterText = itemView.findViewById(R.id.ratings_number_text);
        LinearLayout ratingValueLayout = itemView.findViewById(R.id.ratingvaluelayout);
        LinearLayout ratingTextTagLayout = itemView.findViewById(R.id.ratingtexttaglayout);

        ItemViewHolder(View arg0) {
            super(arg0);
            Typeface appfont = AppConfig.getAppFont(mContext);
            // The title uses the bold app font and every other text view uses the regular one.
            itemTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            itemDescription.setTypeface(appfont);
            itemPick.setTypeface(appfont);
            previousPrice.setTypeface(appfont);
            businessName.setTypeface(appfont);
            newPrice.setTypeface(appfont);
            percentageOff.setTypeface(appfont);
            ratingsCounterText.setTypeface(appfont);
            ratingTextTag.setTypeface(appfont);
            ratingValueText.setTypeface(appfont);
            projectType.setTypeface(appfont);
            progressPercentageTV.setTypeface(appfont);
            projectStatus.setTypeface(appfont);
            // This listener only logs progress changes; the circle view is never driven by
            // bindData.
            mCircleView = itemView.findViewById(R.id.circleView);
            mCircleView.setOnProgressChangedListener(value -> {
                Utils.LogD(TAG, "Progress Changed: ", value);
            });

        }
    }

    /**
     * Four views share the same target: the title, image, description and order button each open
     * the active-work screen for this item. The listeners are reattached on every bind, so a
     * recycled holder never opens a stale item.
     */
    private void dishClick(final ItemViewHolder holder, final ProjectQuotationRequestModel currentlySelectedItem) {

        holder.itemPick.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });

        holder.itemTitle.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.itemImage.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.itemDescription.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });

    }

    /**
     * Sets the project, customer profile and quotation request ids and the customer name for the
     * next screen. The viewed business is set to null so any previously viewed business does not
     * carry over.
     */
    private void setSessionData(ProjectQuotationRequestModel currentlySelectedItem) {
        session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());
        session.setUserProfileToViewId(currentlySelectedItem.getUser_id());
        session.setUserProfileToViewName(currentlySelectedItem.getCustomerName());
        session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
        session.setBusinessBeingViewedId(null);
    }

    /**
     * The session is written before the activity is opened, so the values are already stored when
     * the screen starts.
     */
    private void openProjectsActivity(ProjectQuotationRequestModel currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        ViewActiveWorkActivity.open(mContext, currentlySelectedItem);
    }

    /**
     * Colors the track light grey and the filled part in the accent color. The bar animates from 0
     * to the given percentage with a duration argument of 1000. The label shows the same integer
     * through the percent_with_arg format string; for 46, the argument passed is "46".
     */
    private void handleProgressIndicatorHorizontal(int percentage, final ItemViewHolder holder) {
        holder.mRoundedHorizontalProgressBar1.setProgressColors(ResourcesCompat.getColor(mContext.getResources(), R.color.color_grey_lighter, null), ResourcesCompat.getColor(mContext.getResources(), R.color.colorAccent, null));
        holder.mRoundedHorizontalProgressBar1.animateProgress(1000, 0, percentage);
        holder.progressPercentageTV.setText(mContext.getString(R.string.percent_with_arg, Integer.toString(Math.round(percentage))));
    }

}
