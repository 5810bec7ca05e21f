/*
 * Drives the wallet transfer form end to end against the test server. openFunded signs up a
 * receiving user, logs the sender in and funds the sender's first wallet. It then picks that
 * wallet in a bottom sheet and the receiver's wallet through a searchable picker, and types a
 * description. One test enters a valid amount, passes the PIN step and checks that the stored
 * payment stays pending with no money moved. The other checks that zero and over-balance amounts
 * are rejected before any PIN prompt. Funding leaves one payment record, so a sent transfer makes
 * the count two.
 */
package global.ibuild.modules.main_files.forms.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** Wallet to wallet transfer from My wallets' "transfer" (MyWalletsFragment). */
public class WalletTransferActivityTest extends FormSteps {

    /**
     * The receiver's phone. This user signs up before the sender logs in, so the receiver's user
     * and wallet rows come first on the server.
     */
    private static final String OTHER = "+254799000012";

    /** A funded sender on the transfer page, with the other user's wallet picked by phone number. */
    private WalletTransferActivity openFunded() throws Exception {
        call("POST", "signup", new JSONObject().put("phone_no", OTHER).put("password", PIN).put("first_name", "Baraka")
                .put("last_name", "Mwangi").put("country_id", KENYA));
        long me = logIn(AppConfig.customer, "Amani");
        // Credits 5000 to the sender's first wallet. The over-balance test expects this figure to
        // appear in its toast as "5,000".
        fund(SessionManager.session().getUser().getWallets().get(0).getId().val(), me, 5000);
        relogin();
        WalletTransferActivity form = launch(WalletTransferActivity.class, new Intent(RuntimeEnvironment.getApplication(), WalletTransferActivity.class));
        View page = page(form).requireView();
        page.findViewById(R.id.myWallet).performClick();
        idle();
        // The source-wallet chooser is a plain dialog, so it is reached as the latest shown dialog
        // instead of by fragment tag.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(sheet, "Amani");
        sheet.findViewById(R.id.confirm).performClick();
        idle();
        page.findViewById(R.id.transferWallet).performClick();
        idle();
        View picker = ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("wallet_picker")).requireView();
        // Searches by the number without its country prefix. The next line polls until the search
        // answer has filled the list, because tapping any sooner would find no row.
        type(picker, R.id.searchField, "799000012");
        assertTrue(waitFor(() -> picker.findViewById(R.id.recycler) != null && ((androidx.recyclerview.widget.RecyclerView) picker.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0));
        tap(picker, "Baraka Mwangi");
        picker.findViewById(R.id.confirm).performClick();
        idle();
        type(page, R.id.description, "Cement money");
        return form;
    }

    @Test
    public void transferIsSentAndStaysPending() throws Exception {
        WalletTransferActivity form = openFunded();
        // 1200 is within the 5000 balance, so the form moves on to the PIN step.
        type(page(form).requireView(), R.id.amount, "1200");
        next(form);
        Fragment pin = form.getSupportFragmentManager().findFragmentByTag("pin");
        // The PIN fragment adds its page as a child fragment later, so the test waits for that
        // child before reading its view.
        assertTrue(waitFor(() -> !pin.getChildFragmentManager().getFragments().isEmpty()));
        View pinPage = pin.getChildFragmentManager().getFragments().get(0).requireView();
        type(pinPage, R.id.pin, PIN);
        pinPage.findViewById(R.id.btn_action).performClick();

        // Two payments: the funding from openFunded and this transfer, which is the one at index
        // 1.
        assertTrue(waitFor(() -> server.records("payments").size() == 2));
        Map<String, Object> transfer = server.records("payments").get(1);
        List<Map<String, Object>> wallets = server.records("wallet");
        assertEquals(wallets.get(1).get("id"), transfer.get("sender_wallet_id")); // mine; the other user signed up first
        assertEquals(wallets.get(0).get("id"), transfer.get("receiver_wallet_id"));
        // The stored amount may come back as a double such as 1200.0. The regex drops a trailing
        // ".0…", so "1200.0" becomes "1200".
        assertEquals("1200", String.valueOf(transfer.get("amount")).replaceAll("\\.0+$", ""));
        assertEquals("pending", transfer.get("status"));
        // the app shows the transfer as sent; the money moves only when the payment is confirmed
        assertTrue(waitFor(() -> form.findViewById(R.id.successLayout).getVisibility() == View.VISIBLE));
        assertTrue(((android.widget.TextView) form.findViewById(R.id.success_message)).getText().toString().contains("Baraka"));
        // Users row 0 is the receiver, who signed up first. A zero available amount shows that the
        // pending transfer has not credited anything.
        JSONObject theirs = call("GET", "wallet?user_id=" + server.records("users").get(0).get("id"), null).getJSONArray("data").getJSONObject(0);
        assertEquals(0, theirs.getDouble("canonical_available_amount"), 0);
    }

    @Test
    public void amountMustBeAboveZeroAndWithinBalance() throws Exception {
        WalletTransferActivity form = openFunded();
        type(page(form).requireView(), R.id.amount, "0");
        next(form);
        // The message is formatted with an empty argument and only its first word is compared, so
        // the check does not depend on the rest of the wording.
        assertTrue(lastToast().startsWith(form.getString(R.string.enter_amount_above_zero, "").trim().split(" ")[0]));
        type(page(form).requireView(), R.id.amount, "9000");
        next(form);
        // 9000 exceeds the 5000 funded, and the toast quotes the balance with a thousands
        // separator.
        assertTrue(lastToast(), lastToast().contains("5,000"));
        assertEquals(null, form.getSupportFragmentManager().findFragmentByTag("pin"));
        // Only the funding payment exists, so neither rejected amount reached the server.
        assertEquals(1, server.records("payments").size());
    }
}
