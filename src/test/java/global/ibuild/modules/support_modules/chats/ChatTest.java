/*
 * Tests one-to-one chat end to end, over the Firebase Realtime Database and the app's backend.
 * stored reads a chat's messages once. conversations renders the conversations page into "name:
 * last message (count)" strings that tests compare as whole lists. badge reads the dashboard
 * toolbar's counts. The second test switches users with logIn and become, because the session is
 * shared: later screens act as whoever logged in last.
 */
package global.ibuild.modules.support_modules.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.v2.DashboardActivityTest;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.Badge.BadgeTextView;
import global.ibuild.modules.support_modules.Badge.MenuItemBadge;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity;
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment;
import global.ibuild.modules.support_modules.chats.models.Message;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class ChatTest extends AppTest {

    /** The chat's messages as the Realtime Database stand-in holds them. */
    static List<Message> stored(String chatId) {
        List<Message> messages = new ArrayList<>();
        // The single-value callback runs on the main looper; waitFor(() -> true) gives it a turn
        // before the list is returned. Callers that need the write to have landed poll this method
        // inside waitFor. A cancelled read leaves the list empty.
        FirebaseDatabase.getInstance().getReference().child("messages").child(chatId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // Children come in key order, so get(0) is the earliest pushed message.
                for (DataSnapshot child : snapshot.getChildren()) messages.add(child.getValue(Message.class));
            }
            @Override public void onCancelled(DatabaseError error) { }
        });
        waitFor(() -> true);
        return messages;
    }

    @Test
    public void aOneToOneChatSendsAndReceives() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        String other = "20000000000099", chatId = me + "_" + other;
        // As ChatContactsFragment opens a chat with a contact.
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ExtrasTag.user_id.name(), other).putExtra(ExtrasTag.username.name(), "Baraka");
        ChatActivity chat = launch(ChatActivity.class, intent);
        RecyclerView recycler = chat.findViewById(R.id.recycler);

        chat.findViewById(R.id.btnSend).performClick();
        // An empty send only shows the toast; nothing is written.
        assertEquals(chat.getString(R.string.please_add_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(chatId).size());

        ((EditText) chat.findViewById(R.id.input_text)).setText("Is the site open on Saturday?");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() > 0));
        // The count after one's own message is kept, so the answer is checked as exactly one more
        // row, whatever extra rows the adapter shows.
        int shown = recycler.getAdapter().getItemCount();
        List<Message> messages = stored(chatId);
        assertEquals("Is the site open on Saturday?", messages.get(0).getMessage());
        assertEquals(String.valueOf(me), messages.get(0).getUid());

        // The other party answers through the same database: the open chat shows it.
        String key = FirebaseDatabase.getInstance().getReference().child("messages").child(chatId).push().getKey();
        Message answer = new Message();
        answer.setMessage_id(key);
        answer.setUid(other);
        answer.setUid_2(String.valueOf(me));
        answer.setMessage("Yes, from 8");
        answer.setChat_id(chatId);
        FirebaseDatabase.getInstance().getReference().child("messages").child(chatId).child(key).setValue(answer);
        // The chat is not reopened: the row appears through the already open screen.
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == shown + 1));
    }

    /** The user with this phone logged in again (PINFragment fills the session from the answer). */
    private void become(String phone) throws Exception {
        // The shared phone field is updated to the user now logged in.
        this.phone = phone;
        // Logs in through the backend with password "1234" and fills the session as a customer
        // from the answer's "data" object.
        fillSession(call("POST", "login", Utils.jo("username", phone, "password", "1234"), null).getJSONObject("data"), AppConfig.customer, "1234");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The conversations page's list, laid out. */
    private static RecyclerView conversationList(ChatsActivity screen) {
        // Finds the ChatsFragment among the activity's fragments; get() throws if it is absent.
        ChatsFragment page = (ChatsFragment) screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ChatsFragment).findFirst().get();
        RecyclerView list = page.requireView().findViewById(R.id.recycler);
        // Layout is needed because getChildCount counts only the rows laid out in 1080x1920.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The conversations page's rows: "name: last message (unread)". */
    static List<String> conversations(ChatsActivity screen) {
        RecyclerView list = conversationList(screen);
        List<String> rows = new ArrayList<>();
        // Walks the child views, not the adapter positions, so only visible rows appear, in screen
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.username) + ": " + text(row, R.id.message)
                    + (row.findViewById(R.id.count).getVisibility() == View.VISIBLE ? " (" + text(row, R.id.count) + ")" : ""));
        }
        return rows;
    }

    /** The number on the dashboard's icon (chats or notifications), or null when none shows. */
    private static String badge(DashboardActivity dash, int item) {
        BadgeTextView badge = MenuItemBadge.getBadgeTextView(((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().findItem(item));
        // A missing badge and a hidden one both give null, so tests cannot tell them apart.
        return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
    }

    @Test
    public void twoUsersSeeTheirConversationListedAndTheReceiverItsUnreadCount() throws Exception {
        long amina = logIn(AppConfig.customer, "Amina");
        // Saved now, because the next logIn replaces phone; become uses it later to switch back.
        String aminaPhone = phone;
        // Two notifications for the first user: the dashboard badge expected later is "2".
        for (String title : List.of("Quote received", "Milestone started"))
            call("POST", "notifications", Utils.jo("user_id", amina, "title", title, "message", title + " today"), token);
        long baraka = logIn(AppConfig.customer, "Baraka");
        // The chat is expected under first-user_second-user even though the second user sends from
        // it.
        String chatId = amina + "_" + baraka;
        // Baraka writes to Amina from her contact, then opens his chats.
        ChatActivity chat = launch(ChatActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ExtrasTag.user_id.name(), String.valueOf(amina)).putExtra(ExtrasTag.username.name(), "Amina Test"));
        ((EditText) chat.findViewById(R.id.input_text)).setText("Is the site open on Saturday?");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> stored(chatId).size() == 1));
        ChatsActivity barakas = launch(ChatsActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), ChatsActivity.class));
        // The whole list must equal this single row, so an extra or duplicated conversation fails.
        assertTrue(waitFor(() -> conversations(barakas).equals(List.of("Amina Test: Is the site open on Saturday?"))));

        // Amina's dashboard counts the unread message and her two notifications, each on its own icon;
        // her chats list it and open it; she answers.
        become(aminaPhone);
        DashboardActivity dash = DashboardActivityTest.dashboard();
        // Both badges are checked together, so a count shown on the wrong icon fails.
        BooleanSupplier counted = () -> "1".equals(badge(dash, R.id.messages)) && "2".equals(badge(dash, R.id.notifications));
        assertTrue(waitFor(counted));
        // Each count stays on its icon when the notifications count is read again (back from the notification centre).
        dash.loadNotifications();
        assertTrue(waitFor(counted));
        ChatsActivity aminas = launch(ChatsActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), ChatsActivity.class));
        assertTrue(waitFor(() -> conversations(aminas).equals(List.of("Baraka Test: Is the site open on Saturday? (1)"))));
        // The row's tap only starts an intent; nextStarted takes it and launch opens it, so the
        // reply goes into the same conversation.
        conversationList(aminas).getChildAt(0).performClick();
        ChatActivity reply = launch(ChatActivity.class, nextStarted(aminas));
        ((EditText) reply.findViewById(R.id.input_text)).setText("Yes, from 8");
        reply.findViewById(R.id.btnSend).performClick();

        // Baraka's open list follows.
        assertTrue(waitFor(() -> conversations(barakas).equals(List.of("Amina Test: Yes, from 8 (1)"))));
    }
}
