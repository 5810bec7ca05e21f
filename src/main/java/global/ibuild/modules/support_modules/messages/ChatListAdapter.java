/*
 * Turns a list of ChatMessage into chat bubbles for a ListView. Each position is classed as the
 * user's own or the other side's, and getView inflates or reuses the matching row layout. It then
 * fills in the text and time and, for own messages, the delivery icon. The caller's list itself is
 * kept, so changes to it show once the caller notifies the list.
 */
package global.ibuild.modules.support_modules.messages;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import global.ibuild.R;
import global.ibuild.modules.support_modules.messages.model.ChatMessage;
import global.ibuild.modules.support_modules.messages.model.Status;
import global.ibuild.modules.support_modules.messages.model.UserType;

import java.util.ArrayList;

/**
 * The bubbles of a legacy server chat: the user's own messages on the right with their delivery
 * state, the other side's on the left. Message text may carry simple HTML (a bold subject).
 */
public class ChatListAdapter extends BaseAdapter {

    private final ArrayList<ChatMessage> chatMessages;
    private final Context context;

    public ChatListAdapter(ArrayList<ChatMessage> chatMessages, Context context) {
        this.chatMessages = chatMessages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts, so the list keeps a separate pool of recycled rows for each
        // and hands getView only a convertView of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Own messages are type 1 and all others, a null user type included, are type 0; this must
        // agree with the layout chosen in getView.
        return chatMessages.get(position).getUserType() == UserType.SELF ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = chatMessages.get(position);
        boolean self = message.getUserType() == UserType.SELF;
        View v = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(self ? R.layout.row_message_self : R.layout.row_message_other, parent, false);

        // A null text shows as an empty bubble instead of reaching Html.fromHtml.
        String text = message.getMessageText() == null ? "" : message.getMessageText();
        ((TextView) v.findViewById(R.id.message_text)).setText(Html.fromHtml(text));
        ((TextView) v.findViewById(R.id.time_text)).setText(message.getDatePosted());
        // The status icon is looked up only in the own-message layout; DELIVERED shows the sent
        // icon, and any other state, null included, shows the pending one.
        if (self) {
            ((ImageView) v.findViewById(R.id.user_reply_status)).setImageResource(message.getMessageStatus() == Status.DELIVERED
                    ? R.drawable.freshchat_ic_message_status_sent : R.drawable.freshchat_ic_message_status_pending);
        }
        return v;
    }
}
