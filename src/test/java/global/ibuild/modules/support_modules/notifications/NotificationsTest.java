/*
 * Tests the notification centre. notify posts notifications through the backend, each with a type
 * and resource ids. The Notifications screen must list them, open the matching detail screen when
 * a row is tapped, and mark only that notification read. This is checked through status, which
 * reads the test server's records directly.
 */
package global.ibuild.modules.support_modules.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.projects_module.activities.MilestoneDetailActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class NotificationsTest extends AppTest {

    /** A notification as the backend writes one for an event. */
    private long notify(long userId, String title, String type, JSONObject ids) throws Exception {
        // The type and resource ids are sent both inside the payload and at top level;
        // getLong("data") returns the new notification's id.
        JSONObject payload = new JSONObject().put("type", type).put("resource_ids", ids);
        return call("POST", "notifications", Utils.jo("user_id", userId, "title", title, "message", title + " today", "type", type,
                "payload", payload, "resource_ids", ids, "resource_names", new JSONObject()), token).getLong("data");
    }

    private String status(long id) {
        // Finds the record whose id equals the boxed long; get() throws if there is none, and
        // String.valueOf turns a missing status into "null".
        return String.valueOf(server.records("notifications").stream().filter(n -> n.get("id").equals(id)).findFirst().get().get("status"));
    }

    private static RecyclerView list(Notifications screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void theNotificationCentreListsOpensAndMarksRead() throws Exception {
        long me = logIn(AppConfig.customer, "Amina");
        long milestone = notify(me, "Milestone started", "milestone", new JSONObject().put("milestone", 58000000000004L));
        long other = notify(me, "Quote received", "quotation", new JSONObject().put("quotation", 59000000000002L));

        Notifications screen = launch(Notifications.class, Utils.Intent(RuntimeEnvironment.getApplication(), Notifications.class));
        boolean listed = waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 2);
        assertTrue(listed);
        // Both are still unread before any tap.
        assertEquals(2, call("GET", "users/" + me + "/unreadnotifications", null, token).getJSONObject("data").getInt("notifications"));

        // The earlier-posted milestone notification is expected at position 1.
        RecyclerView.ViewHolder row = list(screen).findViewHolderForAdapterPosition(1);
        assertEquals("Milestone started", ((TextView) row.itemView.findViewById(R.id.item_title)).getText().toString());
        row.itemView.performClick();
        Intent opened = nextStarted(screen);
        assertEquals(MilestoneDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Marking read happens after the tap, so it is polled; the untapped quotation must stay
        // unread.
        assertTrue(waitFor(() -> "read".equals(status(milestone))));
        assertTrue(!"read".equals(status(other)));
    }
}
