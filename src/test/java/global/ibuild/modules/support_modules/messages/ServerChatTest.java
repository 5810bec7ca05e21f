/*
 * Tests the backend-based conversation path in SharedMainActivity, separate from the Firebase
 * chats. Each test logs in the party to be addressed to learn its id, logs in the customer, fills
 * session fields describing the profile being viewed, and opens the activity under the
 * CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC name. The sent message is then checked among the test
 * server's "messages" records, by its text and receiver field.
 */
package global.ibuild.modules.support_modules.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class ServerChatTest extends AppTest {

    @Test
    public void aMessageToABusinessStartsAConversationListedInOngoingChats() throws Exception {
        // The contractor logs in first only to learn its business id; the customer's login then
        // replaces the session.
        logIn(AppConfig.contractor, "Kamau");
        long business = SessionManager.session().getBusinessLoggedInId().val();
        logIn(AppConfig.customer, "Amina");
        // As a business's profile opens a new conversation with it.
        SessionManager session = SessionManager.session();
        // The receiver_business_id asserted below must equal the id set here.
        session.setBusinessBeingViewedId(global.ibuild.modules.shared_files.ID.Business.wrap(business));
        session.setTypeOfBusinessBeingViewed("business");
        session.setBusinessBeingViewedName("Kamau Builders");
        session.setCurrentDiscussionSessionCode("");
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC);
        SharedMainActivity chat = launch(SharedMainActivity.class, intent);
        // Gives the screen's pending loading one turn before typing.
        waitFor(() -> true);

        ((EditText) chat.findViewById(R.id.chat_edit_text1)).setText("Do you build stone walls?");
        chat.findViewById(R.id.enter_chat1).performClick();
        // Exactly one record: a second send or a retry would fail.
        assertTrue(waitFor(() -> server.records("messages").size() == 1));
        Map<String, Object> sent = server.records("messages").get(0);
        assertEquals("Do you build stone walls?", sent.get("message"));
        assertEquals(business, sent.get("receiver_business_id"));

        // The one-element array keeps the intent found by the polling lambda. Each poll consumes
        // one started intent, so others are skipped until one named CHAT_LIST_VIEW_ACTIVITY_NAME
        // appears.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null
                && Utils.getIntentActivityName(next[0], ExtrasTag.name) == ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME));
        SharedMainActivity ongoing = launch(SharedMainActivity.class, next[0]);
        assertTrue(waitFor(() -> {
            // The list view or its adapter may not exist yet, so both are checked before counting.
            RecyclerView list = ongoing.findViewById(R.id.my_recycler_view_second_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        }));
    }

    @Test
    public void aMessageFromAUsersProfileIsAddressedToThatUser() throws Exception {
        // The worker logs in only to learn their user id.
        long worker = logIn(AppConfig.worker, "Baraka");
        logIn(AppConfig.customer, "Amina");
        // As a worker's profile opens a new conversation with them.
        SessionManager session = SessionManager.session();
        session.setUserProfileToViewId(global.ibuild.modules.shared_files.ID.User.wrap(worker));
        // With type "user", the record is expected to carry receiver_user_id, equal to the profile
        // id set above.
        session.setTypeOfBusinessBeingViewed("user");
        session.setCurrentDiscussionSessionCode("");
        Intent intent = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.CHAT_LIST_VIEW_ACTIVITY_NAME_SPECIFIC);
        SharedMainActivity chat = launch(SharedMainActivity.class, intent);
        waitFor(() -> true);

        ((EditText) chat.findViewById(R.id.chat_edit_text1)).setText("Can you start on Monday?");
        chat.findViewById(R.id.enter_chat1).performClick();
        assertTrue(waitFor(() -> server.records("messages").size() == 1));
        Map<String, Object> sent = server.records("messages").get(0);
        assertEquals(worker, sent.get("receiver_user_id"));
    }
}
