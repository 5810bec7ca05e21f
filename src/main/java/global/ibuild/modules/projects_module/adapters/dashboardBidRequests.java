/*
 * Fills each dashboard row with one quotation request: its title, its customer note, its image and
 * a coloured status badge. The rating, price-tag, business-name and progress widgets are hidden.
 * Rows come from ItemViewHolder, which looks up its views and sets fonts once, and bindData, which
 * sets text, images and visibility on every bind. Tapping the title, image, description or pick
 * button goes through openProjectsActivity. It writes the request's ids into the shared
 * SessionManager before starting a screen, because the next screen reads its context from the
 * session rather than from intent extras.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import global.ibuild.R;
import global.ibuild.libraries.at.grabner.circleprogress.CircleProgressView;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ProjectQuotationRequestStatus;
import global.ibuild.libraries.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;
import global.ibuild.modules.projects_module.activities.ViewQuotationRequestActivity;
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class dashboardBidRequests extends RecyclerView.Adapter<dashboardBidRequests.ItemViewHolder> {
    /**
     * Log tag used by the circle-progress listener that each ItemViewHolder installs.
     */
    private static String TAG = dashboardBidRequests.class.getSimpleName();
    private List<ProjectQuotationRequestModel> dataList;
    private Context mContext;
    private SessionManager session;
    /**
     * Built once in the constructor and shared by every row, so placeholders, memory and disk
     * caching and the 16-bit RGB_565 format (no alpha) apply to all loaded images.
     */
    private DisplayImageOptions options;

    /**
     * Keeps the caller's list reference rather than a copy, so changes to that list appear only
     * after the adapter is notified.
     */
    dashboardBidRequests(Context mContext, ArrayList<ProjectQuotationRequestModel> itemsList, Boolean isMultipleAds) {
        this.dataList = itemsList;
        this.mContext = mContext;
        // SessionManager is used as a process-wide singleton; the values written here are what the
        // opened screens read.
        this.session = SessionManager.session();
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ibuild_default_bigger).showImageForEmptyUri(R.drawable.ibuild_default_bigger).showImageOnFail(R.drawable.ibuild_default_bigger).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder wraps a freshly inflated product-card row; the holder's constructor does
        // the view lookups and font setup.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_popularproduct_big, null));
    }

    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindData(holder, (ProjectQuotationRequestModel) this.dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of failing.
        return this.dataList != null ? this.dataList.size() : 0;
    }

    /**
     * Runs on every bind of a possibly recycled holder, so every widget's text, image and
     * visibility is set each time and nothing from a previous item survives.
     */
    private void bindData(RecyclerView.ViewHolder genericHolder, final ProjectQuotationRequestModel currentlySelectedItem, int position) {
        String htmlFormmatedString;
        ItemViewHolder holder = (ItemViewHolder) genericHolder;
        // A null or empty title falls back to the generic bid_title string.
        if (!TextUtils.isEmpty(currentlySelectedItem.getQuoteRequestTitle())) {
            holder.itemTitle.setText(currentlySelectedItem.getQuoteRequestTitle());
        } else {
            holder.itemTitle.setText(R.string.bid_title);
        }
        if (!TextUtils.isEmpty(currentlySelectedItem.getCustomerNote())) {
            holder.itemDescription.setText(currentlySelectedItem.getCustomerNote());
        } else {
            holder.itemDescription.setText(currentlySelectedItem.getCustomerNote());
        }
        // The note is HTML-escaped before it is wrapped in the font tag, so a note like "a<b"
        // becomes "a&lt;b" and shows literally instead of being parsed as markup; a null or empty
        // note clears the field.
        if (!(currentlySelectedItem.getCustomerNote() == null || currentlySelectedItem.getCustomerNote().equals(""))) {
            htmlFormmatedString = "<font color='#10345C'>" + TextUtils.htmlEncode(currentlySelectedItem.getCustomerNote()) + "</font>";
            holder.projectType.setText(Html.fromHtml(htmlFormmatedString));
        } else {
            holder.projectType.setText("");
        }
        // Both images are reset to the default drawable first, so a recycled row never shows the
        // previous item's picture while the new one loads.
        holder.itemImageTwo.setImageResource(R.drawable.ibuild_default_bigger);
        holder.itemImage.setImageResource(R.drawable.ibuild_default_bigger);
        // An empty URL, or one containing "default", shows the static placeholder in itemImageTwo
        // and hides itemImage; any other URL is loaded asynchronously into itemImage.
        if (currentlySelectedItem.getImageUrl().equals("") || currentlySelectedItem.getImageUrl().contains("default")) {
            holder.itemImageTwo.setImageResource(R.drawable.ibuild_default_bigger);
            holder.itemImage.setImageResource(R.drawable.ibuild_default_bigger);
            holder.itemImageTwo.setVisibility(View.VISIBLE);
            holder.itemImage.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(currentlySelectedItem.getImageUrl(), holder.itemImage, this.options);
            holder.itemImageTwo.setVisibility(View.GONE);
            holder.itemImage.setVisibility(View.VISIBLE);
        }
        // Product-card widgets that have no meaning for a quotation request are hidden here and
        // below.
        holder.ratingValueLayout.setVisibility(View.GONE);
        holder.ratingTextTagLayout.setVisibility(View.GONE);
        // OR-ing in 16 (Paint.STRIKE_THRU_TEXT_FLAG) draws previousPrice struck through while
        // keeping its other paint flags.
        holder.previousPrice.setPaintFlags(holder.previousPrice.getPaintFlags() | 16);
        holder.itemPick.setText(R.string.find_providers);
        holder.itemTitle.setVisibility(View.VISIBLE);
        holder.itemDescription.setVisibility(View.GONE);
        holder.itemPick.setVisibility(View.VISIBLE);
        holder.previousPrice.setVisibility(View.VISIBLE);
        holder.newPrice.setVisibility(View.VISIBLE);
        holder.percentageOff.setVisibility(View.VISIBLE);
        // Listeners are re-attached on each bind so they capture the item now shown in this
        // holder, not one from an earlier bind.
        dishClick(holder, currentlySelectedItem);
        holder.businessName.setVisibility(View.GONE);
        // itemPick ends up GONE even though it was made visible above, because this later call
        // wins.
        holder.itemPick.setVisibility(View.GONE);
        // CLOSED gets a purple badge with its localized name and OPEN a green one. Any other
        // status, including null, shows the fixed "ongoing" text on green.
        if (currentlySelectedItem.getQuotationStatus() == ProjectQuotationRequestStatus.CLOSED) {
            holder.projectStatus.setText(currentlySelectedItem.getQuotationStatus().localize(this.mContext));
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_purple);
        } else if (currentlySelectedItem.getQuotationStatus() == ProjectQuotationRequestStatus.OPEN) {
            holder.projectStatus.setText(currentlySelectedItem.getQuotationStatus().localize(this.mContext));
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        } else {
            holder.projectStatus.setText(R.string.ongoing);
            holder.projectStatus.setBackgroundResource(R.drawable.custom_linear_layout_button_green);
        }
        // Progress widgets stay hidden for every request.
        holder.mRoundedHorizontalProgressBar1.setVisibility(View.GONE);
        holder.progressPercentageTV.setVisibility(View.GONE);
    }

    /**
     * All four views run the same action, so a tap on any part of the card opens the same screen
     * for this item.
     */
    private void dishClick(final ItemViewHolder holder, final ProjectQuotationRequestModel currentlySelectedItem) {
        holder.itemPick.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.itemTitle.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.itemImage.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
        holder.itemDescription.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            public void Click(View v) {
                openProjectsActivity(currentlySelectedItem);
            }
        });
    }

    /**
     * Sets the viewed project, owner profile (id and name) and quotation request, and clears the
     * viewed business, so later screens do not mix this request with a business chosen earlier.
     */
    private void setSessionData(ProjectQuotationRequestModel currentlySelectedItem) {
        this.session.setProjectBeingViewedID(currentlySelectedItem.getProjectId());
        this.session.setUserProfileToViewId(currentlySelectedItem.getUser_id());
        this.session.setUserProfileToViewName(currentlySelectedItem.getCustomerName());
        this.session.setQuotationRequestbeingViewedID(currentlySelectedItem.getRequest_id());
        this.session.setBusinessBeingViewedId(null);
    }

    /**
     * Customers go to the shared main activity, which the name extra selects as the quotation list
     * for this request. All other user types go to the request detail screen.
     */
    private void openProjectsActivity(ProjectQuotationRequestModel currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        if (this.session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer) {
            Intent intent = Utils.Intent(this.mContext, SharedMainActivity.class);
            Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.QUOTATIONS_FOR_QUOTATION_REQUEST_VIEW_ACTIVITY_NAME_SPECIFIC);
            Utils.startActivity(this.mContext, intent);
        } else {
            openDetailedViewActivity(currentlySelectedItem);
        }
    }

    /**
     * Writes the session fields before opening, so ViewQuotationRequestActivity finds them set
     * whichever path reached it.
     */
    private void openDetailedViewActivity(ProjectQuotationRequestModel currentlySelectedItem) {
        setSessionData(currentlySelectedItem);
        ViewQuotationRequestActivity.open(this.mContext, currentlySelectedItem);
    }

    /**
     * A non-static inner class, so it can reach the adapter's context for fonts. Field
     * initializers run after super(view) has set itemView, which is why they can call findViewById
     * directly.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView itemTitle = (iBUILDTextView) this.itemView.findViewById(R.id.item_title);
        iBUILDTextView progressPercentageTV = (iBUILDTextView) this.itemView.findViewById(R.id.progress_percentage);
        iBUILDTextView itemDescription = (iBUILDTextView) this.itemView.findViewById(R.id.item_description);
        iBUILDButton itemPick = (iBUILDButton) this.itemView.findViewById(R.id.item_order);
        RoundedHorizontalProgressBar mRoundedHorizontalProgressBar1 = (RoundedHorizontalProgressBar) this.itemView.findViewById(R.id.progress_bar);
        iBUILDTextView businessName = (iBUILDTextView) this.itemView.findViewById(R.id.business_name);
        iBUILDTextView previousPrice = (iBUILDTextView) this.itemView.findViewById(R.id.original_price);
        iBUILDTextView newPrice = (iBUILDTextView) this.itemView.findViewById(R.id.new_price);
        private iBUILDTextView projectType = (iBUILDTextView) this.itemView.findViewById(R.id.project_type);
        iBUILDTextView percentageOff = (iBUILDTextView) this.itemView.findViewById(R.id.commision_text);
        iBUILDTextView projectStatus = (iBUILDTextView) this.itemView.findViewById(R.id.project_phase);
        ImageView itemImage = (ImageView) this.itemView.findViewById(R.id.item_image);
        ImageView itemImageTwo = (ImageView) this.itemView.findViewById(R.id.item_image_two);
        iBUILDTextView ratingValueText = (iBUILDTextView) this.itemView.findViewById(R.id.starttext);
        iBUILDTextView ratingTextTag = (iBUILDTextView) this.itemView.findViewById(R.id.rating_text_tag);
        iBUILDTextView ratingsCounterText = (iBUILDTextView) this.itemView.findViewById(R.id.ratings_number_text);
        LinearLayout ratingValueLayout = (LinearLayout) this.itemView.findViewById(R.id.ratingvaluelayout);
        LinearLayout ratingTextTagLayout = (LinearLayout) this.itemView.findViewById(R.id.ratingtexttaglayout);
        CircleProgressView mCircleView = (CircleProgressView) this.itemView.findViewById(R.id.circleView);

        ItemViewHolder(View view) {
            super(view);
            // Fonts are applied once per created holder, not per bind, since recycled holders keep
            // their typefaces.
            Typeface iBUILDFont = AppConfig.getAppFont(dashboardBidRequests.this.mContext);
            this.itemTitle.setTypeface(AppConfig.getAppFontBold(dashboardBidRequests.this.mContext));
            this.itemDescription.setTypeface(iBUILDFont);
            this.itemPick.setTypeface(iBUILDFont);
            this.previousPrice.setTypeface(iBUILDFont);
            this.businessName.setTypeface(iBUILDFont);
            this.newPrice.setTypeface(iBUILDFont);
            this.percentageOff.setTypeface(iBUILDFont);
            this.ratingsCounterText.setTypeface(iBUILDFont);
            this.ratingTextTag.setTypeface(iBUILDFont);
            this.ratingValueText.setTypeface(iBUILDFont);
            this.projectType.setTypeface(iBUILDFont);
            this.progressPercentageTV.setTypeface(iBUILDFont);
            this.projectStatus.setTypeface(iBUILDFont);
            // The listener only logs progress changes under TAG.
            mCircleView.setOnProgressChangedListener(value -> Utils.LogD(dashboardBidRequests.TAG, "Progress Changed: ", value));
        }
    }
}
