/*
 * Drives a payment SDK's checkout in Robolectric against a local BackendServer. The first test
 * registers a merchant with three channels, connects the SDK and opens the checkout for one bill.
 * It then follows each payment option to its end: a toast, a refused-card dialog and an unpaid
 * mobile-money dialog. The second test confirms a confirmation fragment, destroys its host and
 * runs the clock past the fragment's timer. The helpers poll the main looper because gateway
 * answers come back on other threads. They find rows by binding them on demand, and find dialogs
 * by comparing against the one showing before the click.
 */
package com.talneto.pgw_sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talneto.pgw_sdk_android.cardcheckout.CardActivity;
import com.talneto.pgw_sdk_android.forpublic.ErrorResponse;
import com.talneto.pgw_sdk_android.forpublic.PgwSdk;
import com.talneto.pgw_sdk_android.forpublic.SetUpResp;
import com.talneto.pgw_sdk_android.forpublic.auth.AuthData;
import com.talneto.pgw_sdk_android.getstarted.PgwMainActivity;
import com.talneto.pgw_sdk_android.mobilemoneycheckout.MobileMoneyActivity;
import com.talneto.pgw_sdk_android.mobilemoneycheckout.MobileWalletConfirmationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** The checkout is a bundled SDK's: it runs on a plain Application against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckoutTest {

    /**
     * Only some tests set this, so stopServer skips it when it is null.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void billListsOptionsAndEachOptionEndsUnpaid() throws IOException {
        // Port 0 picks a free port. The SDK reads its base URL from BuildConfig.URL, so that must
        // be set before getSDK is called.
        server = BackendServer.start(0);
        BuildConfig.URL = server.baseUrl();
        // The merchant and its channels must exist before the SDK connects; post fails the test
        // unless it gets a 201.
        post("checkout/merchants", "{\"merchantCode\":\"MC001\",\"outletCode\":\"OUT01\",\"merchantName\":\"Acme Hardware\","
                + "\"merchantStatus\":\"active\",\"channels\":[\"MPESA:174379:KES\",\"CARD:174379:KES\",\"EAZB:174379:KES\"]}");

        // The merchant app connects, then opens the checkout for one bill.
        AtomicReference<PgwSdk> sdk = new AtomicReference<>();
        AtomicReference<ErrorResponse> error = new AtomicReference<>();
        PgwSdk.getSDK(new AuthData("merchant-user", "merchant-pass", "MC001", "OUT01", "Basic a2V5"), new SetUpResp() {
            @Override public void onConnected(PgwSdk pgwSdk) { sdk.set(pgwSdk); }
            @Override public void onError(ErrorResponse errorResponse) { error.set(errorResponse); }
        }, RuntimeEnvironment.getApplication());
        // Either callback ends the wait. A set error then fails the next assertion instead of the
        // test waiting out the timeout.
        await(() -> sdk.get() != null || error.get() != null);
        assertNull(error.get());
        // An amount of 1500 and a due date 86,400,000 ms (one day) from now.
        Intent checkout = sdk.get().createOrder(1500f, "INV-0042", "Roofing sheets", "Acme Hardware", "invoice",
                new Date(System.currentTimeMillis() + 86_400_000L), "Jane Wanjiru", "KES", "jane@example.com",
                "0712345678", "Moi Avenue", "Nairobi", "Nairobi", "00100", "KE");
        PgwMainActivity main = Robolectric.buildActivity(PgwMainActivity.class, checkout).setup().visible().get();

        assertEquals("Order ID  # INV-0042", text(main, R.id.order_id));
        // The 1500f amount is shown with two decimals, as "1500.00".
        assertEquals("1500.00", text(main, R.id.subtotal_amount));
        assertEquals("KES", text(main, R.id.currency));
        RecyclerView options = main.findViewById(R.id.recycler_view);
        // optionNames binds each row first, so rows that start off screen are read too.
        assertEquals(Arrays.asList("Mobile Money", "Cards", "Eazzy Banking"), optionNames(options));
        ((EditText) main.findViewById(R.id.mobile_number)).setText("712345678");

        // Eazzy app: the first commit has no flow for it, only a toast; it never calls the gateway.
        option(options, "Eazzy Banking").performClick();
        // The click's effects are posted to the main looper, and idling runs them before the toast
        // is read.
        idle();
        assertEquals("There is still no flow for this character :-)", ShadowToast.getTextOfLatestToast());

        // Card: the bill is created, the card is refused by the gateway stand-in, the SDK shows its error dialog.
        option(options, "Cards").performClick();
        // The option's click starts the card screen for a result, and the test builds that
        // activity itself from the captured intent.
        Intent cardIntent = awaitStarted(main);
        CardActivity card = Robolectric.buildActivity(CardActivity.class, cardIntent).setup().visible().get();
        ((EditText) card.findViewById(R.id.card_number)).setText("4111111111111111");
        // The expiry is always next year in two digits: a current year ending in 31 gives 32 and
        // the text "12/32".
        int nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100;
        ((EditText) card.findViewById(R.id.expiry_date)).setText(String.format(Locale.ENGLISH, "12/%02d", nextYear));
        ((EditText) card.findViewById(R.id.cvv)).setText("123");
        ((EditText) card.findViewById(R.id.first_name)).setText("Jane");
        ((EditText) card.findViewById(R.id.last_name)).setText("Wanjiru");
        // Saved so that awaitDialogText waits for a dialog newer than any already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.confirm_button).performClick();
        assertEquals("not completed", awaitDialogText(before));

        // Mobile money (M-PESA paybill): the bill is created, the payment check finds it unpaid.
        option(options, "Mobile Money").performClick();
        MobileMoneyActivity wallets =
                Robolectric.buildActivity(MobileMoneyActivity.class, awaitStarted(main)).setup().visible().get();
        option(wallets.findViewById(R.id.recycler_view), "Safaricom").performClick();
        FragmentManager fragments = wallets.getSupportFragmentManager();
        await(() -> fragments.getBackStackEntryCount() == 2);    // the wallet's summary, then the created bill's
        before = ShadowDialog.getLatestDialog();
        // The confirm button of whichever fragment now fills contentView, which is the created
        // bill's fragment.
        fragments.findFragmentById(R.id.contentView).requireView().findViewById(R.id.confirm_button).performClick();
        assertEquals("The Bill has not been cleared.", awaitDialogText(before));
    }

    /** Confirming closes the checkout at once; the screen's one-second timer must not run after it is gone. */
    @Test
    public void confirmationClosedBeforeItsTimerDoesNotCrash() {
        // A bare FragmentActivity hosts the fragment on its own, with no server involved.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, MobileWalletConfirmationFragment
                .newInstance("Acme Hardware", "acme@example.com", "INV-0042", 1500f, 0f, 1500f, "REF-1")).commitNow();
        host.get().findViewById(R.id.confirm_button).performClick();
        // Confirming sets RESULT_OK on the host at once.
        assertEquals(Activity.RESULT_OK, shadowOf(host.get()).getResultCode());
        host.pause().stop().destroy();
        // Two seconds of main-looper time runs past the one-second timer. The test passes if
        // nothing throws while that timer fires after the host is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Registers the merchant (and its channels) with the gateway stand-in. */
    private void post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Any answer other than 201 fails the test before the SDK connects.
        assertEquals(201, c.getResponseCode());
        c.disconnect();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> optionNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) holder(list, i).findViewById(R.id.cards_info_text)).getText().toString());
        }
        return names;
    }

    /** The row whose title (payment option or wallet) is the given name. */
    private static View option(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = holder(list, i);
            // Payment option rows carry cards_info_text, and wallet rows use title instead.
            TextView title = row.findViewById(R.id.cards_info_text) != null
                    ? row.findViewById(R.id.cards_info_text) : row.findViewById(R.id.title);
            if (name.equals(title.getText().toString())) return row;
        }
        // Reached only when no row's title matches the name.
        throw new AssertionError("no option " + name);
    }

    private static View holder(RecyclerView list, int position) {
        // Only bound rows have a holder, so the list scrolls to the position and the looper runs
        // layout before asking. An unbound position would give a null holder here.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent awaitStarted(FragmentActivity activity) {
        // Peeking while polling leaves the intent in place. The get then removes it, so the next
        // call waits for a newer start.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static String awaitDialogText(Dialog before) {
        // Waits for both a new dialog and for it to be showing, so a dialog that is created but
        // not yet shown is not read.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gateway calls run on the SDK's executor threads: let them answer and their UI posts run. */
    private static void await(BooleanSupplier condition) {
        // Waits up to 15 s, idling the looper and then sleeping 50 ms between checks.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached when the condition never held within the deadline.
        fail("timed out");
    }
}
