/*
 * Claims list positions that hold Reviews_Model items and fills a review row for each. It shows
 * the reviewer's name, the review text, the date, and an average of three rating categories as
 * stars plus a one-decimal number. onCreateViewHolder inflates the row and builds a holder whose
 * views are looked up and styled once in initializeHolder. onBindViewHolder then casts the holder
 * and item and calls bindData on every bind. The context and session captured in the constructor
 * are shared by every row this delegate builds.
 */
package global.ibuild.modules.support_modules.reviews;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.main_files.models.Reviews_Model;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.messaging.ReviewsAppAdapter;
import global.ibuild.modules.support_modules.messages.new_messaging.MediaSingleItemAdapterOnChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ReviewsListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    /**
     * Used for the app font, colours and the nested media list's layout manager, so it must stay
     * valid for as long as rows are created or bound.
     */
    private Context mContext;
    /**
     * Shared by every instance; the first holder ever built moves it from 0 to 1, and nothing
     * shown changes it after that.
     */
    private static int initCount=0;
    private SessionManager session;
    /**
     * Fetched once per delegate; bindData fetches it again if it is null.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();


    public ReviewsListAdapter(ReviewsAppAdapter postAdapter, Context mycontext) {
        mContext = mycontext;
        // The session is read on every bind to choose the reviewer name source and the rating
        // categories.
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Returning true only for Reviews_Model entries is what keeps the casts in
        // onBindViewHolder valid.
        return (items.get(position) instanceof Reviews_Model);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // Every holder from this delegate uses the same review row layout.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // The casts assume the host routed this position here through isForViewType and that the
        // holder came from onCreateViewHolder.
        bindData((SpineViewHolder) holder, (Reviews_Model) items.get(position), position);
    }

    public void resetItems(List<DisplayableItem> newDataSet) {

    }

    /* Now the View for our adapter */
    private class SpineViewHolder extends RecyclerView.ViewHolder {
        private iBUILDTextView averageRatingValue;
        private iBUILDTextView postOwnerName, postDate, postViewReplies, repliesTextView,
                postContent;
        private ImageView postOwnerImg, postSpineImg;
        RelativeLayout postGeneralLayout;
        RatingBar ratingBarIndicatorAverage;
        RecyclerView mediaItemsRecyclerView;
        MediaSingleItemAdapterOnChat mediaSingleItemAdapter;
        ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();
        LinearLayout mediaLayout;
        iBUILDTextView expandContent;

        SpineViewHolder(View arg0) {
            super(arg0);
            // Views must be resolved here, before any bind, because bindData dereferences them
            // without null checks.
            initializeHolder(this, arg0);

            if (initCount == 0) {
                initCount++;
            }
        }
    }

    /* Now the View for our adapter */
    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_reviews_actual, parent, false);
        return new SpineViewHolder(view);
    }

    /**
     * Sets per-holder defaults that bindData does not repeat: the app font on four text views and
     * a nested vertical media list backed by the holder's own list. The media area starts hidden.
     */
    private void initializeHolder(SpineViewHolder holder, View row) {
        holder.postGeneralLayout = row.findViewById(R.id.post_general_layout);
        holder.mediaItemsRecyclerView = row.findViewById(R.id.my_recycler_view);
        holder.postOwnerImg = row.findViewById(R.id.spinner_photo);
        holder.postSpineImg = row.findViewById(R.id.spine_image);
        holder.postOwnerName = row.findViewById(R.id.spinner_name);
        holder.postDate = row.findViewById(R.id.spine_date);
        holder.postViewReplies = row.findViewById(R.id.spine_reply);
        holder.repliesTextView = row.findViewById(R.id.reply_content);
        holder.postContent = row.findViewById(R.id.spine_content);
        holder.expandContent = row.findViewById(R.id.button_toggle);
        holder.mediaLayout = row.findViewById(R.id.imagesrecyclerview);
        holder.expandContent.setVisibility(View.VISIBLE);
        Typeface type = AppConfig.getAppFont(mContext);
        holder.postContent.setTypeface(type);
        holder.postDate.setTypeface(type);
        holder.postViewReplies.setTypeface(type);
        holder.repliesTextView.setTypeface(type);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter is given holder.mediaItemsList, so items added to that list are what the
        // nested list would show.
        holder.mediaSingleItemAdapter = new MediaSingleItemAdapterOnChat(mContext, holder.mediaItemsList);
        holder.mediaItemsRecyclerView.setHasFixedSize(true);
        holder.mediaItemsRecyclerView.setLayoutManager(mLayoutManager);
        holder.mediaItemsRecyclerView.setAdapter(holder.mediaSingleItemAdapter);
        holder.mediaItemsRecyclerView.setVisibility(View.GONE);
        holder.mediaLayout.setVisibility(View.GONE);
        holder.ratingBarIndicatorAverage = row.findViewById(R.id.ratingBar_average_rating);
        holder.averageRatingValue = row.findViewById(R.id.average_rating_value);
    }

    /**
     * Recycled holders keep old state, so margins, background and colours are set again on every
     * bind. Only the name, date and rating work sits inside the try block.
     */
    private void bindData(final SpineViewHolder spineHolder, Reviews_Model selectedPost, int itemPosition) {

        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) spineHolder.postGeneralLayout.getLayoutParams();
        // Plain ints in layout params are pixels, so the bubble sits 3 px from the left and 70 px
        // from the right.
        marginLayoutParams.leftMargin = 3;
        marginLayoutParams.rightMargin = 70;
        spineHolder.postGeneralLayout.setBackgroundResource(R.drawable.incoming_chat_bubble_reviews);
        spineHolder.postContent.setTextColor(mContext.getResources().getColor(R.color.color_black));
        spineHolder.postDate.setTextColor(mContext.getResources().getColor(R.color.color_genre));
        try {
            //###################### POST OWNER NAME AND IMAGE ###########################
            int min = 0;
            int max = 5;
            String[] random_photos = new String[]{"y", "n", "n", "n", "y", "n"};
            Random r = new Random();

            spineHolder.postOwnerImg.setVisibility(View.GONE);

            //################## POST IMAGE HERE ##########################################
            if (imageLoader == null) {
                imageLoader = AppController.getInstance().getImageLoader();
            }
            // max - min + 1 is 6, so nextInt returns 0 to 5, each a valid index into the six-entry
            // random_photos array. Whichever index is drawn, the post image ends up hidden.
            int i = r.nextInt(max - min + 1);
            boolean haveImageForPost = random_photos[i].equals("y");

            if (haveImageForPost) {
                spineHolder.postSpineImg.setVisibility(View.GONE);
            } else {
                spineHolder.postSpineImg.setVisibility(View.GONE);
            }

            // A null or empty business name falls back to a string resource. The rater branch
            // below then sets the name text again in both of its outcomes.
            if (selectedPost.getBusiness_name() != null) {
                spineHolder.postOwnerName.setText(Html.fromHtml(selectedPost.getBusiness_name()));
            }
            if (selectedPost.getBusiness_name() == null || selectedPost.getBusiness_name().equals("")) {
                spineHolder.postOwnerName.setText(R.string.user_sending_review);
            }
            spineHolder.postOwnerName.setVisibility(View.VISIBLE);
            // When the viewed profile type is "user", the rater's business name is shown;
            // otherwise the rater's personal name parts are used. If the session value is null,
            // equals throws and the catch keeps whatever name was set above.
            if (session.getUserTypeCurrentlyBeingViewed().equals("user")) {
                if (selectedPost.getRater_business_name() != null) {
                    spineHolder.postOwnerName.setText(Html.fromHtml(selectedPost.getRater_business_name()));
                } else {
                    spineHolder.postOwnerName.setText(R.string.contractor_rater);
                }
            } else {
                if (selectedPost.getRater_user_first_name() != null) {
                    // Joins first name, surname and last name with single spaces, then removes
                    // every pair of consecutive spaces from the result.
                    spineHolder.postOwnerName.setText(
                        (
                            selectedPost.getRater_user_first_name()
                            + " " + selectedPost.getRater_user_surname()
                            + " " + selectedPost.getRater_user_last_name()
                        )
                            .replace("  ", ""));
                } else {
                    spineHolder.postOwnerName.setText(R.string.customer_rater);
                }
            }
            spineHolder.postOwnerName.setVisibility(View.VISIBLE);
            spineHolder.postContent.setText(selectedPost.getReview());
            // A missing creation time is shown as the "today" string instead of a formatted date.
            if (selectedPost.getCreated_at() == null) {
                spineHolder.postDate.setText(R.string.today);
            } else {
                spineHolder.postDate.setText(Utils.mediumDateTimeFormattedString(selectedPost.getCreated_at()));
            }
            // Example: ratings of 4, 5 and 3 give 12 / 3 = 4.0, so the bar shows four stars and
            // the text reads "4.0".
            Double averageRating = getAverageRatingValue(selectedPost);
            if (averageRating == null) {
                averageRating = 0.0;
            }
            spineHolder.ratingBarIndicatorAverage.setRating(Utils.toFloat(averageRating));
            spineHolder.averageRatingValue.setText(AppConfig.formatFloat(averageRating, 1));
        } catch (Exception e) {
            Utils.ignoreException(e);
        }

        // Runs after the try on every bind, whether or not it failed: replies, the owner photo and
        // media are always hidden.
        spineHolder.postViewReplies.setText(R.string.view_replies);
        spineHolder.repliesTextView.setVisibility(View.GONE);
        spineHolder.postViewReplies.setVisibility(View.GONE);
        spineHolder.postOwnerImg.setVisibility(View.GONE);
        // A name whose text is "null" in any letter case is hidden. The next successful bind makes
        // it visible again.
        if (spineHolder.postOwnerName.getText().toString().toLowerCase().equals("null")) {
            spineHolder.postOwnerName.setVisibility(View.GONE);
        }
        spineHolder.mediaLayout.setVisibility(View.GONE);
        // These log calls only report visibility and do not change any view.
        Utils.LogI("FILES==> ", "GONEEEE");
        if (spineHolder.mediaLayout.getVisibility() == View.VISIBLE) {
            Utils.LogI("MEDIALAYOUT==> ", "VISIBLE");
        } else {
            Utils.LogI("MEDIALAYOUT==> ", "INVISIBLE");
        }
        if (spineHolder.mediaItemsRecyclerView.getVisibility() == View.VISIBLE) {
            Utils.LogI("mediaItemsRecycl> ", "VISIBLE");
        } else {
            Utils.LogI("mediaItemsRecycl> ", "VISIBLE");
        }
    }

    /**
     * Averages three category scores by summing them and dividing by 3; the categories depend on
     * the session's viewed role. The customer role uses reliability, responsiveness and courtesy;
     * every other role uses professionalism, speed and quality.
     */
    private Double getAverageRatingValue(Reviews_Model selectedPost) {
        double aDouble;
        double bDouble;
        if (session.getUserTypeCurrentlyBeingViewedSPECIFIC_ROLE() == AppConfig.customer) {
            aDouble = (selectedPost.getReliability() + selectedPost.getResponsiveness());
            bDouble = selectedPost.getCourtesy();
        } else {
            aDouble = (selectedPost.getProfessionalism() + selectedPost.getSpeed());
            bDouble = selectedPost.getQuality();
        }
        // The result is boxed from a computed double, so it is never null here. bindData's null
        // check therefore never fires for this method.
        return ((aDouble + bDouble) / 3);
    }
}
