/*
 * Checks that the chat adapter builds one row per message and fills it according to the sender. An
 * agent's row shows the text and the name found by the message's alias in the participant map. The
 * user's own row shows the text, hides the name and shows the upload status. Passing no view to
 * recycle makes each row inflate fresh.
 */
package com.freshchat.consumer.sdk.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.beans.Message;
import com.freshchat.consumer.sdk.beans.Participant;
import com.freshchat.consumer.sdk.beans.fragment.FragmentType;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import global.ibuild.R;

/** The adapter is a bundled SDK's: it runs on a plain Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageAdapter2Test {

    /**
     * Builds a message with a single text fragment. The alias is the key the adapter looks up in
     * the participant map, and it is null for the user's own message.
     */
    private static Message message(boolean fromAgent, String alias, String text) {
        Message message = new Message();
        message.setAgentMessage(fromAgent);
        message.setMessageUserAlias(alias);
        message.setCreatedMillis(System.currentTimeMillis());
        message.getMessageFragments().add(new MessageFragment(FragmentType.TEXT.asInt(), text));
        return message;
    }

    @Test
    public void bindsAgentAndUserMessagesIntoTheirRows() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app's theme on the plain Application before any row is inflated.
        app.setTheme(R.style.AppTheme);
        Participant agent = new Participant();
        agent.setName("Agent Amina");
        MessageAdapter2 adapter = new MessageAdapter2(app,
                Arrays.asList(message(true, "amina", "How can we help?"), message(false, null, "My order is late")),
                Collections.singletonMap("amina", agent));
        FrameLayout parent = new FrameLayout(app);

        // Row positions follow the list order: position 0 is the agent's message and position 1 is
        // the user's.
        View agentRow = adapter.getView(0, null, parent);
        assertEquals("How can we help?", ((TextView) agentRow.findViewById(R.id.freshchat_text)).getText().toString());
        TextView name = agentRow.findViewById(R.id.freshchat_message_user_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Agent Amina", name.getText().toString());

        View userRow = adapter.getView(1, null, parent);
        assertEquals("My order is late", ((TextView) userRow.findViewById(R.id.freshchat_text)).getText().toString());
        assertEquals(View.GONE, userRow.findViewById(R.id.freshchat_message_user_name).getVisibility());
        assertEquals(View.VISIBLE, userRow.findViewById(R.id.freshchat_message_upload_status).getVisibility());
    }
}
