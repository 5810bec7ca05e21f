/*
 * Renders each discussion message in a mixed DisplayableItem list as a chat bubble, working as one
 * delegate that a delegating adapter consults by position. isForViewType claims positions that
 * hold an A_NegotiationDiscussion_Model. onCreateViewHolder inflates list_row_reviews, and the
 * holder's constructor wires its views once through initializeHolder. onBindViewHolder casts the
 * item and hands it to bindData. bindData chooses an outgoing or incoming bubble style from the
 * logged-in identity in the session, fills in the text and date, and hides the owner and reply
 * views. When the message has files, it shows them in a nested vertical list backed by
 * MediaSingleItemAdapterOnChat.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.messaging.A_NegotiationDiscussion_Model;
import global.ibuild.modules.support_modules.messages.messaging.ReviewsAppAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DiscussionsListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    private SessionManager session;
    /**
     * Static, so it is shared by every instance of this adapter; the holder constructor raises it
     * from 0 to 1 the first time and never past 1.
     */
    private static int holderInitCount;
    /**
     * Taken from the AppController singleton when the adapter is built; bindData fetches it again
     * if it is ever null.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * The context is kept for inflating, fonts, colours and the nested adapters; the session
     * singleton decides in bindData which side each bubble sits on.
     */
    public DiscussionsListAdapter(ReviewsAppAdapter reviewsAppAdapter, Context mycontext) {
        this.mContext = mycontext;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> item, int position) {
        // Returning true only for A_NegotiationDiscussion_Model is what keeps the cast in
        // onBindViewHolder valid.
        return item.get(position) instanceof A_NegotiationDiscussion_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // onCreateSpineViewHolder ignores the view type, so every row uses the same layout.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(final List<DisplayableItem> items, final int position, RecyclerView.ViewHolder holder) {
        // Relies on isForViewType having matched this position; any other item type would throw
        // ClassCastException here.
        bindData((SpineViewHolder) holder, (A_NegotiationDiscussion_Model) items.get(position), position);
    }

    public void resetItems(List<DisplayableItem> newDataSet) {
    }

    /**
     * Caches a row's views together with its own nested media adapter and backing list; bindData
     * replaces both of these when a message has files.
     */
    private class SpineViewHolder extends RecyclerView.ViewHolder {

        RecyclerView mediaItemsRecyclerView;
        private iBUILDTextView postContent;
        private ImageView postSpineImg, postOwnerImg;
        private iBUILDTextView postOwnerName, postDate, postViewReplies, repliesTextView;
        iBUILDTextView expandContent;
        LinearLayout mediaLayout;
        MediaSingleItemAdapterOnChat mediaSingleItemAdapter;
        RelativeLayout postGeneralLayout;

        /**
         * Starts empty, so the nested list built in initializeHolder shows nothing until bindData
         * swaps in the message's files.
         */
        ArrayList<A_Simple_Name_Model> mediaItemsList = new ArrayList<>();

        SpineViewHolder(View itemView) {
            super(itemView);
            // Running this in the constructor means every view field is set before the first bind.
            initializeHolder(this, itemView);

            if (holderInitCount == 0) {
                holderInitCount++;
            }
        }
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the
        // RecyclerView, which attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_reviews, parent, false);
        return new SpineViewHolder(view);
    }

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

        // The font is looked up once per holder rather than on every bind.
        Typeface globalTypeFace = AppConfig.getAppFont(mContext);

        holder.postOwnerName.setTypeface(globalTypeFace);
        holder.postContent.setTypeface(globalTypeFace);
        holder.postDate.setTypeface(globalTypeFace);
        holder.postViewReplies.setTypeface(globalTypeFace);
        holder.repliesTextView.setTypeface(globalTypeFace);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        // The first nested adapter wraps the holder's empty list; bindData builds a new adapter
        // over the message's files instead of filling this one.
        holder.mediaSingleItemAdapter = new MediaSingleItemAdapterOnChat(mContext, holder.mediaItemsList);
        holder.mediaItemsRecyclerView.setHasFixedSize(true);
        holder.mediaItemsRecyclerView.setLayoutManager(layoutManager);
        holder.mediaItemsRecyclerView.setAdapter(holder.mediaSingleItemAdapter);
        // The inner list and its container both start hidden, and only bindData makes them
        // visible, when a message has at least one file.
        holder.mediaItemsRecyclerView.setVisibility(View.GONE);
        holder.mediaLayout.setVisibility(View.GONE);
    }

    private void bindData(final SpineViewHolder spineHolder, A_NegotiationDiscussion_Model selectedPost, int
            itemPosition) {

        ViewGroup.MarginLayoutParams params;
        ViewGroup.MarginLayoutParams paramsMedia;
        // A user whose type is neither worker nor customer is treated as acting for a business, so
        // ownership is decided by sender business id. Workers and customers are compared by sender
        // user id instead.
        if(session.getUserTypeCurrentlyLoggedIn()!=AppConfig.worker&&session.getUserTypeCurrentlyLoggedIn()!=AppConfig.customer) {
            // The null check comes first, so a message with no sender business id is always shown
            // as incoming.
            if (selectedPost.getSender_business_id() != null && selectedPost.getSender_business_id().is(session.getBusinessLoggedInId())) {
                params = (ViewGroup.MarginLayoutParams) spineHolder.postGeneralLayout.getLayoutParams();
                // An outgoing bubble gets a 70px left margin and a 3px right margin, which pushes
                // it to the right. These margins are raw pixels, while the incoming padding below
                // is scaled by density.
                params.leftMargin = 70;
                params.rightMargin = 3;
                spineHolder.postGeneralLayout.setBackgroundResource(R.drawable.outgoing_chat_bubble);
                spineHolder.postContent.setTextColor(mContext.getResources().getColor(R.color.color_black));
                spineHolder.postDate.setTextColor(mContext.getResources().getColor(R.color.color_genre));

                // The media container mirrors the bubble side, with a 70px margin on the left and
                // 23px on the right.
                paramsMedia = (ViewGroup.MarginLayoutParams) spineHolder.mediaLayout.getLayoutParams();
                paramsMedia.leftMargin = 70;
                paramsMedia.rightMargin = 23;

            } else {
                params = (ViewGroup.MarginLayoutParams) spineHolder.postGeneralLayout.getLayoutParams();
                params.leftMargin = 3;
                params.rightMargin = 70;
                spineHolder.postGeneralLayout.setBackgroundResource(R.drawable.incoming_chat_bubble);
                spineHolder.postContent.setTextColor(mContext.getResources().getColor(R.color.color_white));
                spineHolder.postDate.setTextColor(mContext.getResources().getColor(R.color.color_white));
                // The incoming left padding is 15dp converted to pixels. For example, at density
                // 2.0 this is (int)(15 * 2.0) = 30px.
                float d = mContext.getResources().getDisplayMetrics().density;
                int margin = (int) (15 * d);
                spineHolder.postGeneralLayout.setPadding(margin, 0, 0, 0);

                paramsMedia = (ViewGroup.MarginLayoutParams) spineHolder.mediaLayout.getLayoutParams();
                paramsMedia.leftMargin = 23;
                paramsMedia.rightMargin = 70;
            }
        }else{
            // For workers and customers, a message is outgoing when its sender user id equals the
            // session's user id.
            if (selectedPost.getSender_user_id().equals(session.getUserId())) {
                params = (ViewGroup.MarginLayoutParams) spineHolder.postGeneralLayout.getLayoutParams();
                params.leftMargin = 70;
                params.rightMargin = 3;
                spineHolder.postGeneralLayout.setBackgroundResource(R.drawable.outgoing_chat_bubble);
                spineHolder.postContent.setTextColor(mContext.getResources().getColor(R.color.color_black));
                spineHolder.postDate.setTextColor(mContext.getResources().getColor(R.color.color_genre));

                paramsMedia = (ViewGroup.MarginLayoutParams) spineHolder.mediaLayout.getLayoutParams();
                paramsMedia.leftMargin = 70;
                paramsMedia.rightMargin = 23;

            } else {
                params = (ViewGroup.MarginLayoutParams) spineHolder.postGeneralLayout.getLayoutParams();
                params.leftMargin = 3;
                params.rightMargin = 70;
                spineHolder.postGeneralLayout.setBackgroundResource(R.drawable.incoming_chat_bubble);
                spineHolder.postContent.setTextColor(mContext.getResources().getColor(R.color.color_white));
                spineHolder.postDate.setTextColor(mContext.getResources().getColor(R.color.color_white));
                float d = mContext.getResources().getDisplayMetrics().density;
                int margin = (int) (15 * d);
                spineHolder.postGeneralLayout.setPadding(margin, 0, 0, 0);

                paramsMedia = (ViewGroup.MarginLayoutParams) spineHolder.mediaLayout.getLayoutParams();
                paramsMedia.leftMargin = 23;
                paramsMedia.rightMargin = 70;
            }
        }

        // next populate the view with data
        try {

            // sender display picture is hidden
            spineHolder.postOwnerImg.setVisibility(View.GONE);
            // Fetches the loader from the singleton again if the field was left null.
            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();

            //SET THE IMAGES OF A SPINE
            String randomData[] = {"y", "n", "n", "n", "y", "n"};
            int randomNumber = new Random().nextInt(randomData.length);
            boolean isYesToShowSpineImage = randomData[randomNumber].equals("y");
            if (isYesToShowSpineImage) {
                spineHolder.postSpineImg.setVisibility(View.GONE);
            } else {
                spineHolder.postSpineImg.setVisibility(View.GONE);
            }

            // The message text is set before the date, so if the date formatting fails the text
            // still shows.
            spineHolder.postContent.setText(selectedPost.getMessage());

            // A message with no creation time shows the "today" string instead of a formatted
            // timestamp.
            if (selectedPost.getCreated_at() == null) {
                spineHolder.postDate.setText(R.string.today);
            } else {
                spineHolder.postDate.setText(Utils.mediumDateTimeFormattedString(selectedPost.getCreated_at()));
            }
        } catch (Exception e) {
            // Any failure while filling in the text or date is swallowed, so the visibility and
            // media steps below still run for this row.
            Utils.ignoreException(e);
        }

        // Replies, the owner name and the owner photo are hidden on every bind, so a recycled
        // holder never shows stale values in them.
        spineHolder.postViewReplies.setText(R.string.view_replies);
        spineHolder.repliesTextView.setVisibility(View.GONE);
        spineHolder.postViewReplies.setVisibility(View.GONE);
        spineHolder.postOwnerImg.setVisibility(View.GONE);
        spineHolder.postOwnerName.setVisibility(View.GONE);

        // A null or empty file list hides the media container. A non-empty list builds a fresh
        // vertical adapter, so a message with 2 files gets a 2-row nested list.
        if (selectedPost.getFiles() != null) {
            Utils.LogI("FILES==> ", "NOT NULL");
            if (selectedPost.getFiles().size() > 0) {
                Utils.LogI("FILES==> ", selectedPost.getFiles().size());
                // The holder's list now refers to the message's own list object, so the nested
                // adapter reads the model's files directly.
                spineHolder.mediaItemsList = selectedPost.getFiles();
                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                spineHolder.mediaSingleItemAdapter = new MediaSingleItemAdapterOnChat(mContext, spineHolder.mediaItemsList);
                spineHolder.mediaItemsRecyclerView.setHasFixedSize(true);
                spineHolder.mediaItemsRecyclerView.setLayoutManager(layoutManager);
                spineHolder.mediaItemsRecyclerView.setAdapter(spineHolder.mediaSingleItemAdapter);
                spineHolder.mediaItemsList = selectedPost.getFiles();
                // The container and the inner list are both made visible, undoing the hidden state
                // set in initializeHolder or left over from an earlier bind.
                spineHolder.mediaLayout.setVisibility(View.VISIBLE);
                spineHolder.mediaItemsRecyclerView.setVisibility(View.VISIBLE);
            } else {
                spineHolder.mediaLayout.setVisibility(View.GONE);
                Utils.LogI("FILES==> ", "NOT NULL BUT GONE");
            }
        } else {
            spineHolder.mediaLayout.setVisibility(View.GONE);
            Utils.LogI("FILES==> ", "GONEEEE");
        }

        // These checks only log the final visibility state and change nothing in the views.
        if (spineHolder.mediaLayout.getVisibility()==View.VISIBLE) {
            Utils.LogI("MEDIALAYOUT==> ", "VISIBLE");
        }else{
            Utils.LogI("MEDIALAYOUT==> ", "INVISIBLE");
        }


        if (spineHolder.mediaItemsRecyclerView.getVisibility()==View.VISIBLE) {
            Utils.LogI("mediaItemsRecycl> ", "VISIBLE");
        }else{
            Utils.LogI("mediaItemsRecycl> ", "INVISIBLE");
        }


    }


}
