/*
 * Tests group chats: creating a group from chosen contacts, its listing among the creator's chats,
 * and its details screen. Contacts are seeded under contacts/<my id> before the create screen
 * opens. The group's id comes from the chat_id extra of the intent that screen starts, and is used
 * both for the groups/<id> record read with read() and as the key under messages.
 */
package global.ibuild.modules.support_modules.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity;
import global.ibuild.modules.support_modules.chats.activities.CreateGroupActivity;
import global.ibuild.modules.support_modules.chats.activities.GroupDetailsActivity;
import global.ibuild.modules.support_modules.chats.models.GroupMember;
import global.ibuild.modules.support_modules.chats.models.Message;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class GroupChatTest extends AppTest {

    /**
     * One-shot read of the value at ref: a single-element array carries it out of the callback,
     * and waitFor(() -> true) lets the callback run. The result stays null if nothing is stored
     * there or the read was cancelled.
     */
    private static Object read(DatabaseReference ref) {
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        waitFor(() -> true);
        return value[0];
    }

    private static void clickRow(RecyclerView recycler, int position) {
        // Without layout the holder lookup returns null and performClick would throw.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aGroupIsCreatedWithTheChosenContactsAndOpened() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        DatabaseReference contacts = FirebaseDatabase.getInstance().getReference().child("contacts").child(String.valueOf(me));
        // Two contacts under keys "a" and "b"; the create screen is expected to list both.
        contacts.child("a").setValue(new GroupMember("20000000000051", null, "Baraka", "Worker", null, false));
        contacts.child("b").setValue(new GroupMember("20000000000052", null, "Chebet", "Foreman", null, false));

        CreateGroupActivity screen = launch(CreateGroupActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), CreateGroupActivity.class));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == 2));

        // With no one chosen, starting shows the toast and nothing is created.
        screen.findViewById(R.id.btn_start_chat).performClick();
        assertEquals(screen.getString(R.string.select_at_least_one_person_to_chat), ShadowToast.getTextOfLatestToast());

        clickRow(recycler, 0);
        clickRow(recycler, 1);
        ((TextInput) screen.findViewById(R.id.name)).setText("Site 4 crew");
        screen.findViewById(R.id.btn_start_chat).performClick();
        // The create screen finishes itself once the group is made.
        assertTrue(waitFor(screen::isFinishing));

        Intent opened = nextStarted(screen);
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(ExtrasTag.group.name(), false));
        Map<String, Object> group = (Map<String, Object>) read(FirebaseDatabase.getInstance().getReference()
                .child("groups").child(opened.getStringExtra(ExtrasTag.chat_id.name())));
        assertEquals("Site 4 crew", group.get("name"));
        // Three members: the two chosen contacts plus the creator, who is also listed under
        // admins.
        assertEquals(3, ((Map<String, Object>) group.get("members")).size());
        assertTrue(((Map<String, Object>) group.get("admins")).containsKey(String.valueOf(me)));

        // The creator's chats list the group with its first message.
        ChatsActivity chats = launch(ChatsActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), ChatsActivity.class));
        // A new group is listed with the conversation's beginning text as its last message.
        assertTrue(waitFor(() -> ChatTest.conversations(chats).equals(List.of("Site 4 crew: " + screen.getString(R.string.this_is_the_beginning_of_convo)))));

        // A member shares a picture; the chat's group-info menu opens its details with the members and the picture.
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference().child("messages").child(opened.getStringExtra(ExtrasTag.chat_id.name()));
        // Only id, sender and type 3 are set; the details screen's media list is expected to count
        // this message.
        Message photo = new Message();
        photo.setMessage_id(messages.push().getKey());
        photo.setUid("20000000000051");
        photo.setType(3);
        messages.child(photo.getMessage_id()).setValue(photo);
        GroupDetailsActivity details = launch(GroupDetailsActivity.class, Utils.Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity.class)
                .putExtra(ExtrasTag.id.name(), opened.getStringExtra(ExtrasTag.chat_id.name())));
        RecyclerView members = details.findViewById(R.id.participants_recycler), media = details.findViewById(R.id.media_recycler);
        // Members and media load asynchronously, so both counts are polled together.
        assertTrue(waitFor(() -> members.getAdapter().getItemCount() == 3 && media.getAdapter().getItemCount() == 1));
    }
}
