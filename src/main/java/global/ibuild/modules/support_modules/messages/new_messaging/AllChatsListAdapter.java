/*
 * Renders chat-list rows in a RecyclerView whose items are DisplayableItem, and claims only
 * ChatListModel entries. Binding a row sets its title from the business name or the joined user
 * name parts, hides the preview line, and sends a Volley GET for that row's session. The callback
 * fills the preview from entry 0 of the returned data array and then shows it. The holder's
 * boundSession field is written before the request and checked in the callback, so a reply cannot
 * land on a holder recycled for another row. Tapping a row writes the chat's identity into
 * SessionManager and then opens SharedMainActivity.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.support_modules.messages.messageslist.MessagesListAppAdapter;
import global.ibuild.modules.support_modules.messages.messaging.A_NegotiationDiscussion_Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host asks isForViewType first, then creates and binds holders through the other overrides;
 * onBindViewHolder casts without checks and relies on that match.
 */
public class AllChatsListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    private static String TAG = AllChatsListAdapter.class.getSimpleName();
    /**
     * Used for fonts, string resources and starting the chat screen; the non-static holder class
     * reads it in its constructor.
     */
    private Context mContext;
    /**
     * Supplies the current user id and request headers, and receives the selected chat's details
     * on click.
     */
    private SessionManager session;

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * Inner rather than static so that its constructor can read mContext for the fonts.
     */
    class NotificationsViewHolder extends RecyclerView.ViewHolder {

        iBUILDTextView quotationViewType;
        iBUILDTextView itemTitle;
        iBUILDTextView requestStatus;
        iBUILDTextView description;
        iBUILDTextView deliveryTimeInfo;
        iBUILDButton rightButton;
        iBUILDButton leftButton;
        iBUILDButton statusButton;
        CircularImageView itemImg;
        LinearLayout generalLayout;
        /**
         * Session code of the row this holder was last bound to; the network callback compares
         * against it so that a late reply for an earlier row is discarded.
         */
        String boundSession;


        NotificationsViewHolder(View view) {
            super(view);
            quotationViewType = (iBUILDTextView) itemView.findViewById(R.id.quotationtype);
            itemTitle = (iBUILDTextView) itemView.findViewById(R.id.item_title);
            requestStatus = (iBUILDTextView) itemView.findViewById(R.id.item_status);
            description = (iBUILDTextView) itemView.findViewById(R.id.item_details);
            deliveryTimeInfo = (iBUILDTextView) itemView.findViewById(R.id.item_info);
            rightButton = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            leftButton = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            statusButton = (iBUILDButton) itemView.findViewById(R.id.status_button);
            itemImg = (CircularImageView) itemView.findViewById(R.id.item_image);
            generalLayout = (LinearLayout) itemView.findViewById(R.id.items_whole_layout);

            // Typefaces are set once per created holder; binding does not set them again.
            Typeface appFont = AppConfig.getAppFont(mContext);
            description.setTypeface(appFont);
            itemTitle.setTypeface(AppConfig.getAppFontBold(mContext));
            deliveryTimeInfo.setTypeface(appFont);
            statusButton.setTypeface(appFont);
            requestStatus.setTypeface(appFont);
            leftButton.setTypeface(appFont);
            rightButton.setTypeface(appFont);
            quotationViewType.setTypeface(appFont);

        }
    }

    /**
     * Keeps the context and fetches the session singleton that the click handler and request
     * headers use.
     */
    public AllChatsListAdapter(MessagesListAppAdapter MessagesListAppAdapter, Context mycontext) {
        this.mContext = mycontext;
        session = SessionManager.session();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ibuild_default)
                .showImageForEmptyUri(R.drawable.ibuild_default)
                .showImageOnFail(R.drawable.ibuild_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof ChatListModel;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // Every row uses the same layout and holder type.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        bindData((NotificationsViewHolder) holder, (ChatListModel) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int pageCount) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_all_negotiations_two_business, parent, false);
        return new NotificationsViewHolder(view);
    }

    private void bindData(final NotificationsViewHolder holder, final ChatListModel itemObject, int position) {

        final String name;

        // A null user id marks a business chat, titled with the business name. Otherwise the three
        // user name parts are joined with spaces and each double space is collapsed, so first
        // "Ann", surname "" and last "Lee" gives "Ann  Lee", then "Ann Lee".
        if (itemObject.getUser_id() == null) {
            name = itemObject.getBusiness_name();
        } else {
            name = (itemObject.getUser_first_name() + " " + itemObject.getUser_surname() + " " + itemObject.getUser_last_name()).replace("  ", " ");
        }

        holder.itemTitle.setText(Utils.cleanUpName(name));

        // The preview stays hidden until a good response for this session arrives, so a recycled
        // holder does not show the previous row's message.
        holder.description.setVisibility(View.GONE);

        holder.itemImg.setVisibility(View.VISIBLE);
        holder.description.setVisibility(View.GONE);

        // Must be set before the request is queued, because the callback compares against it.
        holder.boundSession = itemObject.getSession();
        // Each bind sends a new request, so scrolling back to a row fetches its messages again.
        getLastMessage(itemObject.getSession(), holder);

        viewClickListener(holder, itemObject, name);

    }


    private void viewClickListener(final NotificationsViewHolder holder, final ChatListModel currentlySelectedItem, final String name) {
        holder.generalLayout.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                // Only business chats record the business id and the "business" type; user chats
                // leave those session values as they were and go straight on to the shared name
                // and session code.
                if (currentlySelectedItem.getUser_id() != null) {

                } else {
                    session.setBusinessBeingViewedId(currentlySelectedItem.getBusiness_id());
                    session.setTypeOfBusinessBeingViewed("business");
                }
                session.setBusinessBeingViewedName(name);
                session.setCurrentDiscussionSessionCode(currentlySelectedItem.getSession());

                // The session values above are written before the activity starts; the intent
                // carries CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC under the name tag.
                Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC);
                Utils.startActivity(mContext, intent);

            }
        });
    }

    private void getLastMessage(final String sessionCode, final NotificationsViewHolder holder) {

        // Passes a limit of 1000000000 with the session code appended as given, without encoding.
        String url = AppConfig.SERVER() + "messages/?session=" + sessionCode + "&limit=" + 1000000000;

        Utils.LogI(TAG, "RELOADING data Received: ", url);

        // An empty map, so the GET carries an empty JSON object as its body.
        HashMap chat_data = new HashMap<>();

        JsonObjectRequest jsonObjPost = new IbuildJsonObjectRequest(Request.Method.GET, url,
                new JSONObject(chat_data), response -> {
            final String msg = response.toString();
            Utils.LogI(TAG, "CHAT data Received: ", msg);
            // Drops the reply when the holder has since been rebound to another session. For
            // example, the holder is bound to "A", recycled to "B", and then A's reply arrives.
            if (!TextUtils.equals(sessionCode, holder.boundSession)) {
                return;
            }
            processSpineData(response, holder);
        }, error -> {
            // Failures are only logged, and the preview line stays hidden for that row.
            Utils.LogE(TAG, "ERROE data Received: ", error);
            Utils.LogD(TAG, "Error: " + error.getMessage());
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built for each request from the current session.
                return AppConfig.getHeadersForJsonUSER(session, AllChatsListAdapter.this);
            }

        };

        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        jsonObjPost.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjPost, "re_login_social");
    }

    private void processSpineData(JSONObject response, final NotificationsViewHolder holder) {
        Utils.LogI("PROCESSMG", "CHATS");
        try {
            // Proceeds only when AppConfig accepts the response; otherwise the row keeps its
            // hidden preview.
            boolean isJSONGood = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext());
            if (isJSONGood) {

                JSONArray data = response.getJSONArray("data");

                JSONObject responseData;
                A_NegotiationDiscussion_Model notifications;
                // Every entry is parsed, but only entry 0 writes to the view.
                for (int i = 0; i < data.length(); i++) {
                    responseData = data.getJSONObject(i);
                    notifications = A_NegotiationDiscussion_Model.fromJSON(responseData);

                    try {
                        // Each parsed entry gets an empty file list before use.
                        notifications.setFiles(new ArrayList<>());
                        if (i == 0) {
                            String user_first_name = notifications.getSender_user_first_name();
                            Integer messageCount = notifications.getMessage_count();
                            // If the current user sent the message, the preview shows the text,
                            // plus the count when one is present. For example, message "Hi" with
                            // count 3 fills message_with_count_arg with ("Hi", 3). Other senders'
                            // messages go through the user_first_name_arg formats with the
                            // sender's first name.
                            if (notifications.getSender_user_id().equals(session.getUserId())) {
                                // current user was last to send
                                if (messageCount != null) {
                                    holder.description.setText(mContext.getString(R.string.message_with_count_arg, notifications.getMessage(), messageCount));
                                } else {
                                    holder.description.setText(notifications.getMessage());
                                }


                            } else {
                                if (messageCount != null) {
                                    holder.description.setText(mContext.getString(R.string.user_first_name_arg_with_arg_and_count, user_first_name, notifications.getMessage(), messageCount));
                                } else {
                                    holder.description.setText(mContext.getString(R.string.user_first_name_arg_with_arg, user_first_name, notifications.getMessage()));
                                }
                            }



                            // Shown only after the text is set, so an empty data array leaves the
                            // preview hidden.
                            holder.description.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        // A failure in one entry is reported and the loop moves on to the next; if
                        // it happens at entry 0, the preview stays hidden.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder, data, i, responseData, notifications);
                    }
                }

            } else {
                Utils.doNothing();
            }


        } catch (Exception e) {
            // Catches failures outside the per-entry block, such as a response without a "data"
            // array, which makes getJSONArray throw.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder);
        }
    }

    public void resetItems(List<ChatListModel> newDataSet) {

    }

}
