/*
 * Checks that a FundiReceiver broadcast posts supplier reminders only while a supplier is signed
 * in, and that the "mod5" run counter in the default shared preferences decides when the payment
 * reminder is added. Each broadcast is sent, the main looper is drained, and the texts of the
 * posted notifications are collected. Two quotes stored in the local Db while a customer is signed
 * in supply the customer name that the reminders quote. The counter is read after each run.
 */
package global.ibuild.modules.fundimjanja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import global.ibuild.AppTest;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.fundimjanja.POJOs.Quotation;
import global.ibuild.modules.fundimjanja.Services.FundiReceiver;

/** The supplier reminder receiver: for a logged-in supplier, one unreplied-quote reminder each run, an unreleased-payment one every fifth run. */
public class SupplierReminderTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> remindersAfterABroadcast() {
        app.sendBroadcast(new Intent(app, FundiReceiver.class));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        // Notifications from earlier broadcasts in the same test can still be posted, so later
        // lists build on earlier ones; that is why the fifth-run check uses contains rather than a
        // size.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    /**
     * The customer name set here is the one the reminder texts quote, as in "Carol Test is still
     * waiting for a response".
     */
    private Quotation quote(long id, String state, long customer) throws Exception {
        return Quotation.Companion.fromJson(app, new JSONObject().put("id", id).put("state", state).put("type", 0)
                .put("user_id", customer).put("customer_first_name", "Carol").put("customer_last_name", "Test").put("hardware_name", "Mjengo Hardware"));
    }

    @Test
    public void receiverRemindsOnlySuppliersAndPaymentsEveryFifthRun() throws Exception {
        assertFalse(app.getPackageManager().queryBroadcastReceivers(new Intent(app, FundiReceiver.class), 0).isEmpty());
        long carol = new SupplierSession(server).logIn("+254700000005", "Carol", SupplierSession.CUSTOMER).getUuid().val();
        // a request the supplier opened (QuotesFragment.onCollapse keeps it as READ) and a paid one
        Db.Companion.instance(app).addQuotation(quote(335_000_000_00001L, "READ", carol), quote(335_000_000_00002L, "PAID", carol));

        // a customer gets no supplier reminders
        assertTrue(remindersAfterABroadcast().isEmpty());
        // getInt falls back to 1, so this passes whether the counter is absent or still at 1;
        // either way, a customer's run must not advance it.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("mod5", 1));

        new SupplierSession(server).logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        List<String> first = remindersAfterABroadcast();
        assertEquals(1, first.size());
        assertEquals("Carol Test is still waiting for a response", first.get(0));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("mod5", 1));

        // Setting the counter to 5 makes the next run the fifth one; the receiver then adds the
        // payment reminder and moves the counter on to 6.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mod5", 5).apply();
        List<String> fifth = remindersAfterABroadcast();
        assertTrue(fifth.contains("Click here to prompt Carol Test via chat to release payments for delivered goods"));
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app).getInt("mod5", 1));
    }
}
