/*
 * Claims the list positions that hold an A_Contractors_Model and draws each one as a contractor
 * row. The row shows the name, a coloured category and location, a hidden phone line, a fixed
 * "Available" status and an avatar, and it gets two buttons. Both buttons write the contractor's
 * id, name and a "browsing" viewing type into the SessionManager captured at construction. They
 * then call openActivity, which clears the viewed project id and starts SharedMainActivity with an
 * extra naming the screen to open. One set of image options, built in the constructor, serves
 * every avatar load.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.models.A_Contractors_Model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class ContractorsMainListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    private SessionManager session;

    /**
     * Built once and reused by every bind: the dr drawable shows while loading, for an empty URI
     * and on failure, results are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel
     * instead of the 4 of ARGB_8888.
     */
    private DisplayImageOptions options;

    /**
     * The session is fetched once here, and every click listener in this adapter writes to that
     * same SessionManager object.
     */
    ContractorsMainListAdapter(SelecttionAppAdapter MainAppAdapter, Context mycontext) {
        this.mContext = mycontext;
        this.session = SessionManager.session();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dr)
                .showImageForEmptyUri(R.drawable.dr)
                .showImageOnFail(R.drawable.dr)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only positions holding an A_Contractors_Model are claimed, and onBindViewHolder's cast
        // depends on this check.
        return items.get(position) instanceof A_Contractors_Model;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // Every holder from this delegate is inflated from list_row_all_artists, whatever number
        // is passed as the second argument.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items,
                                 final int position,
                                 @NonNull RecyclerView.ViewHolder holder) {
        // Binding only reaches this delegate for positions that isForViewType accepted, so the
        // item and the holder are of the types this adapter created.
        A_Contractors_Model currentlySelectedItem = (A_Contractors_Model) items.get(position);
        bindData((itemViewHolder) holder, currentlySelectedItem, position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_artists, parent, false);
        return new itemViewHolder(view);
    }

    private void bindData(@NonNull RecyclerView.ViewHolder genericHolder,
                          A_Contractors_Model currentlySelectedItem, int position) {

        final itemViewHolder holder = (itemViewHolder) genericHolder;

        // The name is written only when it is non-empty, and the view is made visible either way
        // on the next line.
        if (!TextUtils.isEmpty(currentlySelectedItem.getName())) {
            holder.customerName.setText(currentlySelectedItem.getName());
            holder.customerName.setVisibility(View.VISIBLE);
        }

        holder.customerName.setVisibility(View.VISIBLE);
        holder.orderDescription.setVisibility(View.GONE);

        // The value is wrapped in a purple font tag, put into the category_with_arg string and
        // rendered by Html.fromHtml. For example, category "Plumbing" becomes <font
        // color='#9B26AF'>Plumbing</font> inside that string.
        String font = "<font color='#9B26AF'>" + currentlySelectedItem.getCategory() + "</font>";
        holder.artistCategory.setText(Html.fromHtml(mContext.getString(R.string.category_with_arg, font)));
        holder.artistCategory.setVisibility(View.VISIBLE);


        String font2 = "<font color='#9B26AF'>" + currentlySelectedItem.getlocation();
        holder.location.setText(Html.fromHtml(mContext.getString(R.string.location_latlong_with_arg, font2)));
        holder.location.setVisibility(View.VISIBLE);

        // The phone number text is formatted, but the view is set to GONE, so it is never shown.
        String font3 = "<font color='#9B26AF'>" + currentlySelectedItem.getphoneNumber() + "</font>";
        holder.phoneNumber.setText(Html.fromHtml(mContext.getString(R.string.mobile_number_with_arg, font3)));
        holder.phoneNumber.setVisibility(View.GONE);

        // The status is the constant "Available" for every contractor; nothing is read from the
        // model.
        String font4 = "<font color='#9B26AF'>Available</font>";
        holder.availabilityStatus.setText(Html.fromHtml(mContext.getString(R.string.status_with_arg, font4)));
        holder.availabilityStatus.setVisibility(View.VISIBLE);

        holder.customerImageView.setVisibility(View.VISIBLE);

        String imgURL = currentlySelectedItem.getAvatar_url();

        // getAvatar_url must not be null, because length() is called on it. A non-empty URL is
        // loaded asynchronously by ImageLoader with the shared options; an empty one sets the dr
        // drawable directly.
        if (imgURL.length() > 0) {
            ImageLoader.getInstance().displayImage(currentlySelectedItem.getAvatar_url(), holder.customerImageView, options);
            holder.customerImageView.setVisibility(View.VISIBLE);
        } else {
            holder.customerImageView.setImageResource(R.drawable.dr);
        }

        // mealcard click listener
        mealcardInfoClick(holder, currentlySelectedItem);
    }

    /**
     * Each bind sets new listeners on the row and on both buttons, replacing those from the item
     * the recycled holder showed before. The row-level Click does nothing.
     */
    private void mealcardInfoClick(final itemViewHolder holder, final A_Contractors_Model currentlySelectedItem) {

        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(ContractorsMainListAdapter.this,
                new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
            }

        });

        //request quotes button
        holder.requestQuoteButton.setOnClickListener(new IbuildClickListener(ContractorsMainListAdapter.this,
                new Object[]{holder, currentlySelectedItem}) {

            @Override
            public void Click(View v) {

                // The three session values are written before openActivity starts the next screen,
                // so they already hold this contractor when the activity launches.
                session.setContractorProfileViewingType("browsing");
                session.setBusinessBeingViewedId(currentlySelectedItem.getId());
                session.setBusinessBeingViewedName(currentlySelectedItem.getName());
                // The quote button passes REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE; the
                // profile button passes REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME. Both go through the
                // enum constant's name() string.
                openActivity(ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME_SINGLE.name());
            }

        });

        //view artist profile
        holder.viewArtistProfile.setOnClickListener(new IbuildClickListener(ContractorsMainListAdapter.this,
                new Object[]{holder, currentlySelectedItem}) {

            @Override
            public void Click(View v) {

                session.setContractorProfileViewingType("browsing");
                session.setBusinessBeingViewedId(currentlySelectedItem.getId());
                session.setBusinessBeingViewedName(currentlySelectedItem.getName());
                openActivity(ActivityName.REQUEST_QUOTATIONS_VIEW_ACTIVITY_NAME.name());
            }
        });
    }

    private void openActivity(String detail) {
        // The viewed project id is set to null before every launch, so a contractor screen opened
        // from here starts with no project id in the session.
        session.setProjectBeingViewedID(null);
        Intent i = Utils.Intent(mContext, SharedMainActivity.class);
        Utils.putIntentExtra(i, ExtrasTag.name, detail);
        Utils.startActivity(mContext, i);
    }


    public void resetItems(List<A_Contractors_Model> mylist) {
    }

    /**
     * The holder is an inner class so its constructor can read mContext to get the app font.
     * Several field names differ from their view ids; for example, phoneNumber is R.id.order_date
     * and artistCategory is R.id.order_total_cost.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {

        iBUILDTextView orderTime;
        LinearLayout customerImageLayout;
        iBUILDTextView customerName;
        iBUILDTextView orderDescription;
        iBUILDTextView location;
        CircularImageView customerImageView;
        iBUILDTextView phoneNumber;
        LinearLayout GeneralLayout;
        iBUILDTextView availabilityStatus;
        iBUILDTextView artistCategory;

        iBUILDButton viewArtistProfile;
        iBUILDButton requestQuoteButton;

        itemViewHolder(View view) {
            super(view);

            orderTime = (iBUILDTextView) itemView.findViewById(R.id.order_time);
            customerImageLayout = (LinearLayout) itemView.findViewById(R.id.customer_image_layout);
            customerName = (iBUILDTextView) itemView.findViewById(R.id.customer_name);
            orderDescription = (iBUILDTextView) itemView.findViewById(R.id.order_description);
            location = (iBUILDTextView) itemView.findViewById(R.id.order_location);
            customerImageView = (CircularImageView) itemView.findViewById(R.id.customer_image);
            phoneNumber = (iBUILDTextView) itemView.findViewById(R.id.order_date);
            GeneralLayout = (LinearLayout) itemView.findViewById(R.id.general_todo_linear_layout);
            availabilityStatus = (iBUILDTextView) itemView.findViewById(R.id.news_source);
            artistCategory = (iBUILDTextView) itemView.findViewById(R.id.order_total_cost);


            viewArtistProfile = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            requestQuoteButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);

            // The typeface is applied once per holder, not on each bind. orderTime and
            // customerImageLayout are looked up but get no font.
            Typeface font = AppConfig.getAppFont(mContext);
            customerName.setTypeface(font);
            orderDescription.setTypeface(font);
            phoneNumber.setTypeface(font);
            availabilityStatus.setTypeface(font);
            artistCategory.setTypeface(font);

            //set fonts
            requestQuoteButton.setTypeface(font);
            viewArtistProfile.setTypeface(font);
            location.setTypeface(font);

            // profile button label
            viewArtistProfile.setText(R.string.view);
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            // The progress bar id comes from the R class of the com.akexorcist.googledirection
            // library, not from this app's R.
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

}
