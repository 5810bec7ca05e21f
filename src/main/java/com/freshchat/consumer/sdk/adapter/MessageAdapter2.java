/*
 * Binds a list of chat messages to list rows, with user messages aligned to the end side and
 * team-member messages to the start side. The constructor resolves theme styles, bubble drawables,
 * status icons and the bubble margin once. getView then reuses a row through MessageViewHolder and
 * rebuilds every per-message part on each bind: the bubble background, the sender avatar and name
 * (through getParticipant and bindAvatar), the upload status, the fragment views built by
 * FragmentViewFactory and styled by applyTextStyle, and the time text. The messages list and
 * participants map are kept by reference, and bind failures are logged rather than thrown.
 */
package com.freshchat.consumer.sdk.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.common.AppConfig;
import com.freshchat.consumer.sdk.common.StyleHelper;
import com.freshchat.consumer.sdk.beans.Message;
import com.freshchat.consumer.sdk.beans.Participant;
import com.freshchat.consumer.sdk.beans.fragment.FragmentType;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.image.ImageCacheEntry;
import com.freshchat.consumer.sdk.util.CollectionUtil;
import com.freshchat.consumer.sdk.util.DateUtil;
import com.freshchat.consumer.sdk.util.DeviceUtil;
import com.freshchat.consumer.sdk.util.ErrorLogger;
import com.freshchat.consumer.sdk.util.FragmentViewFactory;
import com.freshchat.consumer.sdk.util.ImageLoader;
import com.freshchat.consumer.sdk.util.ResourceUtil;
import com.freshchat.consumer.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message Adapter for the chat list.
 */

public class MessageAdapter2 extends BaseAdapter {

    public static final String TAG = "com.freshchat.consumer.sdk.a.d";
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as is and read on every getCount and getView, so changes to it
     * show only after notifyDataSetChanged.
     */
    private final List<Message> messages;
    private final AppConfig config;
    /**
     * Maps a message's user alias to its sender; read only by getParticipant for team-member rows.
     */
    private final Map<String, Participant> participants;
    private final FragmentViewFactory fragmentViewFactory;
    /**
     * Style names resolved from theme attributes in the constructor and passed to
     * StyleHelper.applyStyle on every bind.
     */
    private final String userMessageTextStyle;
    private final String userMessageTimeTextStyle;

    //Message Upload Status
    private Drawable pendingStatusIcon = null;
    /**
     * Both status drawables are loaded once and shared by every row; getUploadStatusIcon picks
     * between them.
     */
    private Drawable sentStatusIcon = null;

    //Team Member Info
    private final boolean showTeamMemberInfo;
    /**
     * Launcher icon cached by getAppIcon; null until it is first needed, or after a failed lookup.
     */
    private Drawable appIcon;
    /**
     * Holds a theme avatar resource, or the freshchat_display_app_icon id used as a marker for the
     * app icon; bindAvatar uses it directly only when it is positive and not the marker, and may
     * overwrite it with the marker.
     */
    private int teamMemberAvatarIcon;
    private final String teamMemberMessageTextStyle;
    private final String teamMemberMessageTimeTextStyle;
    /**
     * Bubble drawable resource ids resolved once: the left one is used for team-member rows and
     * the right one for user rows, turned into drawables on each bind.
     */
    private final int chatBubbleLeft;
    private final int chatBubbleRight;

    //Cache
    private final HashMap<String, ImageCacheEntry> imageCache = new HashMap<>();
    /**
     * A fifth of the screen width by integer division, e.g. 1080 gives 216 and 1079 gives 215;
     * passed to StyleHelper.setHorizontalMargins on every bind.
     */
    private final int bubbleMargin;
    /**
     * Name shown on team-member rows when team member info is hidden or the sender is not found.
     */
    private final String defaultAgentName;
    private final String chatDeeplink;
    private final String chatFaqDeeplink;

    /**
     * Resolves all theme-dependent values up front so getView does no attribute lookups; AppConfig
     * is obtained through the application context.
     */
    public MessageAdapter2(Context context, List<Message> messages, Map<String, Participant> participants) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        this.config = AppConfig.getInstance(context.getApplicationContext());
        this.fragmentViewFactory = new FragmentViewFactory(context);
        this.participants = participants;

        //init Team Member Info
        this.showTeamMemberInfo = config.isTeamMemberInfoVisible();
        // Read here from the theme; bindAvatar can later replace it with the app-icon marker.
        this.teamMemberAvatarIcon = ResourceUtil.getAttributeResourceId(context, R.attr.freshchatTeamMemberAvatarIcon, false);
        this.userMessageTextStyle = StyleHelper.getStyleName(context, R.attr.freshchatUserMessageTextStyle);
        this.teamMemberMessageTextStyle = StyleHelper.getStyleName(context, R.attr.freshchatTeamMemberMessageTextStyle);
        this.userMessageTimeTextStyle = StyleHelper.getStyleName(context, R.attr.freshchatUserMessageTimeTextStyle);
        this.teamMemberMessageTimeTextStyle = StyleHelper.getStyleName(context, R.attr.freshchatTeamMemberMessageTimeTextStyle);
        this.chatBubbleLeft = ResourceUtil.getDrawableResourceId(context, R.attr.freshchatChatBubbleLeft);
        this.chatBubbleRight = ResourceUtil.getDrawableResourceId(context, R.attr.freshchatChatBubbleRight);
        this.bubbleMargin = DeviceUtil.getScreenWidth(context) / 5;

        Resources resources = context.getResources();
        this.sentStatusIcon = resources.getDrawable(R.drawable.freshchat_ic_message_status_sent);
        this.pendingStatusIcon = resources.getDrawable(R.drawable.freshchat_ic_message_status_pending);

        this.defaultAgentName = getDefaultAgentName(context);
        chatDeeplink = resources.getString(R.string.freshchat_chat_deeplink);
        chatFaqDeeplink = resources.getString(R.string.freshchat_chat_deeplink_faq);
    }

    private static String getDefaultAgentName(Context context) {
        return context.getString(R.string.freshchat_default_agent_name);
    }

    /**
     * Picks the avatar in priority order: with team member info shown, the participant's profile
     * picture URL if present; then a positive theme avatar resource; then the app icon if the
     * field holds the marker; otherwise the avatar is hidden. Each successful branch returns
     * early, so the final step is reached only when nothing was shown.
     */
    private void bindAvatar(MessageViewHolder messageViewHolder, Participant participant) {
        try {
            ImageView imageView = messageViewHolder.getAvatarView();
            // Made visible first because a recycled row may still be GONE from a user message or
            // an earlier fallback.
            messageViewHolder.getAvatarView().setVisibility(View.VISIBLE);

            if (showTeamMemberInfo) {
                if (participant != null && StringUtil.isNotEmpty(participant.getProfilePicUrl())) {
                    // Resizes to the view's current size, which may still be 0 by 0 on a freshly
                    // inflated row that has not been laid out.
                    ImageLoader.with(context)
                            .load(participant.getProfilePicUrl())
                            .prepare()
                            .resize(imageView.getWidth(), imageView.getHeight())
                            .into(imageView);
                    return;
                } else {
                    // This writes the marker into the shared field, so getAppIcon may now load and
                    // cache the app icon, and every later bind without a picture URL falls to the
                    // app icon regardless of the theme avatar.
                    teamMemberAvatarIcon = R.id.freshchat_display_app_icon;
                }
            }

            //display the configured avatar resource as icon.
            if ((teamMemberAvatarIcon != R.id.freshchat_display_app_icon) && teamMemberAvatarIcon > 0) {
                imageView.setImageResource(teamMemberAvatarIcon);
                return;
            }

            if (teamMemberAvatarIcon == R.id.freshchat_display_app_icon) {
                Drawable appIcon = getAppIcon();
                if (appIcon != null) {
                    imageView.setImageDrawable(appIcon);
                    return;
                }
            }

            //Don't show at all
            messageViewHolder.getAvatarView().setVisibility(View.GONE);

        } catch (Exception e) {
            // Any exception is logged and the avatar keeps whatever state it had reached.
            ErrorLogger.log(e);
        }
    }

    /**
     * Upload state 1 gives the sent icon and 0 the pending icon; any other value gives null, which
     * clears the status image while the view stays visible.
     */
    private Drawable getUploadStatusIcon(int uploadStatus) {
        if (uploadStatus == 1) {
            return sentStatusIcon;
        } else if (uploadStatus == 0) {
            return pendingStatusIcon;
        } else {
            return null;
        }
    }

    /**
     * Returns null for an empty alias or an empty map, and also when the alias has no entry.
     */
    private Participant getParticipant(String messageUserAlias) {
        if (StringUtil.isNotEmpty(messageUserAlias) && CollectionUtil.isNotEmpty(participants)) {
            return participants.get(messageUserAlias);
        }
        return null;
    }

    /**
     * Loads the icon from the package manager only while the avatar field holds the marker and
     * nothing is cached; a failed lookup is logged and tried again on the next call, since appIcon
     * stays null.
     */
    private Drawable getAppIcon() {
        if (teamMemberAvatarIcon == R.id.freshchat_display_app_icon && appIcon == null) {
            try {
                appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                ErrorLogger.log(e);
            }
        }
        return appIcon;
    }

    /**
     * Only TEXT fragments are styled: it looks up freshchat_text inside the fragment view and, if
     * that is a TextView, applies the user or team-member text appearance attribute and then the
     * matching style name. Other fragment types, and views without that child, keep the factory's
     * styling.
     */
    private void applyTextStyle(boolean userMessage, final MessageFragment messageFragment, final View parent) {
        final int fragmentType = messageFragment.getFragmentType();

        if (fragmentType == FragmentType.TEXT.asInt()) {
            View childView = parent.findViewById(R.id.freshchat_text);

            if (childView instanceof TextView) {
                if (userMessage) {
                    StyleHelper.applyTextAppearance(context,
                            (TextView) childView,
                            R.attr.freshchatUserMessageTextStyle);

                    StyleHelper.applyStyle(context,
                            (TextView) childView,
                            userMessageTextStyle);

                } else {
                    StyleHelper.applyTextAppearance(context,
                            (TextView) childView,
                            R.attr.freshchatTeamMemberMessageTextStyle);

                    StyleHelper.applyStyle(context,
                            (TextView) childView,
                            teamMemberMessageTextStyle);
                }
            }
        }
    }

    /**
     * Delegates to getMessage, so it returns null for a null or empty list.
     */
    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public int getCount() {
        return CollectionUtil.size(messages);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when messages are inserted or removed.
        return position;
    }

    /**
     * Returns null only for a null or empty list; otherwise an out-of-range position throws from
     * List.get.
     */
    public Message getMessage(int position) {
        if (messages != null && messages.size() > 0) {
            return messages.get(position);
        }
        return null;
    }

    /**
     * Reuses convertView when given and then resets every per-row part, because a recycled row
     * still carries the previous message's visibility, text, background and fragment views. Any
     * exception, such as from a null message when the list is empty, is logged and the row is
     * returned as far as it got, or as passed in.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final Message message = getMessage(position);
            final long createdMillis = message.getCreatedMillis();
            final boolean messageRead = message.isRead();

            MessageViewHolder viewHolder = null;
            if (convertView == null) {
                //Inflating view in case it's not inflated
                convertView = inflater.inflate(R.layout.freshchat_listitem_message, parent, false);
                viewHolder = new MessageViewHolder(convertView);
                // Storing the holder as the tag lets later reuse skip the findViewById lookups.
                convertView.setTag(viewHolder);
            } else {
                // Assumes every recycled row was inflated by this adapter and tagged above.
                viewHolder = (MessageViewHolder) convertView.getTag();
            }

            // Any message not marked as from an agent is drawn as the user's own.
            final boolean userMessage = !message.isAgentMessage();
            if (userMessage) {
                // User rows align to the end, take the right bubble, hide the avatar and name left
                // over from team-member rows, and show the upload status.
                viewHolder.getMessageRoot().setHorizontalGravity(Gravity.END);

                Drawable drawable = ResourceUtil.getDrawable(context, chatBubbleRight);
                // When the drawable is missing, the row keeps whatever background it already had.
                if (drawable != null) {
                    viewHolder.getContentWrapper().setBackground(drawable);
                }

                viewHolder.getAvatarView().setVisibility(View.GONE);
                viewHolder.getUserNameView().setVisibility(View.GONE);

                viewHolder.getUploadStatusView().setVisibility(View.VISIBLE);
                viewHolder.getUploadStatusView().setImageDrawable(getUploadStatusIcon(message.getUploadState()));

                //update bubble gravity and styles
                StyleHelper.setHorizontalMargins(context,
                        viewHolder.getMessageRoot(),
                        bubbleMargin,
                        0);

                // The time view gets the theme text appearance and then the style name, in the
                // same order applyTextStyle uses for message text.
                StyleHelper.applyTextAppearance(context,
                        viewHolder.getTimeView(),
                        R.attr.freshchatUserMessageTimeTextStyle);

                StyleHelper.applyStyle(context,
                        viewHolder.getTimeView(),
                        userMessageTimeTextStyle);
            } else {

                // The sender is looked up once and reused for both the avatar and the name below.
                final Participant messageParticipant = getParticipant(message.getMessageUserAlias());
                bindAvatar(viewHolder, messageParticipant);

                // Start-aligned with the left bubble; the margin call below passes 0 first and
                // bubbleMargin second, the reverse of the user branch.
                viewHolder.getMessageRoot().setHorizontalGravity(Gravity.START);

                Drawable drawable = ResourceUtil.getDrawable(context, chatBubbleLeft);
                if (drawable != null) {
                    viewHolder.getContentWrapper().setBackground(drawable);
                }

                // Hidden here because a recycled user row leaves it visible.
                viewHolder.getUploadStatusView().setVisibility(View.GONE);

                //Updating User name
                String userName = showTeamMemberInfo && messageParticipant != null ? messageParticipant.getName() : defaultAgentName;
                // With team member info shown and a known participant, the participant's name is
                // used as is, so an empty name hides the view rather than falling back to
                // defaultAgentName.
                if (StringUtil.isNotEmpty(userName)) {
                    viewHolder.getUserNameView().setVisibility(View.VISIBLE);
                    viewHolder.getUserNameView().setText(userName);
                } else {
                    viewHolder.getUserNameView().setVisibility(View.GONE);
                }

                //update bubble alignment and styles
                StyleHelper.setHorizontalMargins(context,
                        viewHolder.getMessageRoot(),
                        0,
                        bubbleMargin);

                StyleHelper.applyTextAppearance(context,
                        viewHolder.getTimeView(),
                        R.attr.freshchatTeamMemberMessageTimeTextStyle);

                StyleHelper.applyStyle(context,
                        viewHolder.getTimeView(),
                        teamMemberMessageTimeTextStyle);
            }

            // A null fragment list would throw in the loop below and be caught and logged by the
            // outer catch.
            final List<MessageFragment> messageFragments = message.getMessageFragments();

            // Shown here and hidden again below if the timestamp counts as unset.
            viewHolder.getTimeView().setVisibility(View.VISIBLE);

            //all fragment views are removed and added again on every bind.
            viewHolder.getFragmentWrapper().removeAllViews();
            // Each fragment gets a new view from the factory, in message order, and is styled
            // before it is attached.
            for (MessageFragment messageFragment : messageFragments) {
                View view = fragmentViewFactory.createView(viewHolder.getFragmentWrapper(), messageFragment);
                applyTextStyle(userMessage, messageFragment, view);
                viewHolder.getFragmentWrapper().addView(view);
            }

            //updating created time
            if (createdMillis > 100) {
                // Reached only for createdMillis above 100, so a value of 0 or 100 hides the time
                // view, while a real epoch time is formatted by DateUtil.
                String messageTime = DateUtil.formatMessageTime(context, createdMillis);
                viewHolder.getTimeView().setText(messageTime);
                viewHolder.getTimeView().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getTimeView().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return convertView;
    }

    /**
     * Holds the row's subviews, looked up once by id; the casts require freshchat_listitem_message
     * to use exactly these view types, or construction throws ClassCastException.
     */
    static class MessageViewHolder {
        private final RelativeLayout messageRoot;
        private final RelativeLayout contentWrapper;
        private final LinearLayout fragmentWrapper;
        private final ImageView avatarView;
        private final TextView userNameView;
        private final TextView timeView;
        private final ImageView uploadStatusView;

        public MessageViewHolder(View view) {
            messageRoot = (RelativeLayout) view.findViewById(R.id.freshchat_message_root);
            contentWrapper = (RelativeLayout) view.findViewById(R.id.freshchat_message_content_wrapper);
            fragmentWrapper = (LinearLayout) view.findViewById(R.id.freshchat_message_fragment_wrapper);
            avatarView = (ImageView) view.findViewById(R.id.freshchat_message_avatar);
            userNameView = (TextView) view.findViewById(R.id.freshchat_message_user_name);
            timeView = (TextView) view.findViewById(R.id.freshchat_message_time);
            uploadStatusView = (ImageView) view.findViewById(R.id.freshchat_message_upload_status);
        }

        public RelativeLayout getMessageRoot() {
            return messageRoot;
        }

        public RelativeLayout getContentWrapper() {
            return contentWrapper;
        }

        public LinearLayout getFragmentWrapper() {
            return fragmentWrapper;
        }

        public ImageView getAvatarView() {
            return avatarView;
        }

        public TextView getUserNameView() {
            return userNameView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public ImageView getUploadStatusView() {
            return uploadStatusView;
        }
    }
}
