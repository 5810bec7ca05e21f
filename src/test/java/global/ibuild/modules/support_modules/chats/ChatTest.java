package global.ibuild.modules.support_modules.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.chats.models.Message;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class ChatTest extends AppTest {

    /** The chat's messages as the Realtime Database stand-in holds them. */
    static List<Message> stored(String chatId) {
        List<Message> messages = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("messages").child(chatId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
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
        assertEquals(chat.getString(R.string.please_add_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(chatId).size());

        ((EditText) chat.findViewById(R.id.input_text)).setText("Is the site open on Saturday?");
        chat.findViewById(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() > 0));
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
        assertTrue(waitFor(() -> recycler.getAdapter().getItemCount() == shown + 1));
    }
}
