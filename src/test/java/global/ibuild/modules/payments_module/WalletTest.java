/*
 * Drives the dashboard's wallet tab for signed-up users and checks both the screens and what the
 * test server recorded. walletTab opens the tab; sheet opens the deposit or withdraw bottom sheet;
 * step, amountVia and amountViaPin walk its steps, re-reading the current step after the main
 * looper idles because each click may swap the step fragment. Money is set up through server
 * calls, and reLogIn reloads the session before amounts are read. preReleaseFeatures switches
 * pre-release gateways through a file and is undone in a finally block.
 */
package global.ibuild.modules.payments_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet;
import global.ibuild.modules.payments_module.fragments.TransactionsFragment;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

public class WalletTest extends LoggedInTest {

    /** The dashboard of the logged-in user with its wallet tab open, the wallets and transactions loaded. */
    private DashboardActivity walletTab() {
        DashboardActivity dash = launch(DashboardActivity.class, new Intent());
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_wallet);
        // Both the fragment and its view must exist, since callers read its recycler straight
        // away.
        assertTrue("wallet tab", waitFor(() -> find(dash, TransactionsFragment.class) != null
                && find(dash, TransactionsFragment.class).getView() != null));
        return dash;
    }

    /** Opens the deposit or withdraw sheet from the wallet menu: its current step's view. */
    private static BottomSheetWallet sheet(DashboardActivity dash, int action) {
        // Clicks the wallet action button, then the deposit or withdraw item whose id is passed as
        // action.
        dash.findViewById(R.id.walletAction).performClick();
        dash.findViewById(action).performClick();
        // Idles so the sheet's fragment transaction commits before the sheet is looked up.
        idle();
        BottomSheetWallet sheet = find(dash, BottomSheetWallet.class);
        assertNotNull("wallet sheet", sheet);
        return sheet;
    }

    private static View step(BottomSheetWallet sheet) {
        // Pending fragment transactions run first, so the container holds the step the last click
        // moved to.
        idle();
        return sheet.getChildFragmentManager().findFragmentById(R.id.container).requireView();
    }

    /** Amount step, then the gateway's button: the step that follows it. */
    private static View amountVia(BottomSheetWallet sheet, String amount, int gateway) {
        View s = step(sheet);
        type((TextInput) s.findViewById(R.id.amount), amount);
        s.findViewById(R.id.btn_action).performClick();
        // The gateway button is on the step after the amount; its click moves the sheet on again,
        // and that later step is returned.
        step(sheet).findViewById(gateway).performClick();
        return step(sheet);
    }

    /** Amount, gateway and PIN steps of the sheet. */
    private static void amountViaPin(BottomSheetWallet sheet, String amount, int gateway) {
        View s = amountVia(sheet, amount, gateway);
        // type pauses past the input's delay, so the PIN is taken before the click.
        type((TextInput) s.findViewById(R.id.pin), PIN);
        s.findViewById(R.id.btn_action).performClick();
    }

    @Test
    public void walletShowsBalancesAndTransactions() throws Exception {
        long me = logIn("254711000001", AppConfig.customer, 5);
        long walletId = walletOf("user_id", me);
        // 1500 is paid in. The withdrawal of 400 below is never marked paid, so it stays pending.
        paidDeposit(walletId, me, 1500);
        call("POST", "payments/mpesadaraja/withdrawal", new org.json.JSONObject().put("amount", 400).put("currency", "KES")
                .put("user_id", me).put("type", "withdrawal").put("gateway", "mpesa").put("wallet_id", walletId));

        DashboardActivity dash = walletTab();
        View card = row(dash.findViewById(R.id.recycler), 0);
        // 1500 deposited less 400 held gives the available 1,100; the total keeps the 1,500 paid
        // in.
        assertEquals("Kshs.1,100", text(card, R.id.balance));
        assertEquals("Kshs.400", text(card, R.id.heldAmount));
        assertEquals("Kshs.1,500", text(card, R.id.totalAmount));

        RecyclerView transactions = find(dash, TransactionsFragment.class).requireView().findViewById(R.id.recycler);
        assertTrue(waitFor(() -> transactions.getAdapter().getItemCount() >= 2));
        // The list shows the paid deposit first, without a pending label, then the pending
        // withdrawal with one.
        View first = row(transactions, 0), second = row(transactions, 1);
        assertEquals("Deposit", text(first, R.id.description));
        assertEquals(View.GONE, first.findViewById(R.id.pending_text).getVisibility());
        assertEquals("Withdrawal", text(second, R.id.description));
        assertEquals(View.VISIBLE, second.findViewById(R.id.pending_text).getVisibility());
    }

    @Test
    public void mpesaDepositStaysUnpaidAndTheAppSaysSo() throws Exception {
        long me = logIn("254711000002", AppConfig.customer, 5);
        DashboardActivity dash = walletTab();
        amountViaPin(sheet(dash, R.id.deposit), "500", R.id.btn_mpesa);

        Intent processing = started(dash, SharedMainActivity.class);
        // Built and set up directly so the test keeps the controller for the pause and resume
        // below.
        ActivityController<SharedMainActivity> page = Robolectric.buildActivity(SharedMainActivity.class, processing).setup();
        assertTrue(waitFor(() -> server.records("payments").size() == 1));
        Map<String, Object> p = server.records("payments").get(0);
        // The deposit is recorded, but it stays pending because nothing marks it paid.
        assertEquals("pending", p.get("status"));
        assertEquals("deposit", p.get("transaction_type"));
        assertEquals(walletOf("user_id", me), p.get("receiver_wallet_id"));

        // The app waits for M-Pesa's confirmation, which never comes: it says the deposit failed.
        page.pause().resume();
        // Advances the main looper's clock by 61 seconds, so the page's wait for confirmation runs
        // out and the timeout message shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View v = page.get().findViewById(R.id.successfulrequest_layout);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(page.get().getString(R.string.m_pesa_took_too_long_to_respond), text(page.get().getWindow().getDecorView(), R.id.successfulrequest_message));
        reLogIn();
        // After reloading, the first wallet's available amount is still zero, because the deposit
        // was never paid.
        assertEquals(0, global.ibuild.modules.support_modules.helpers.SessionManager.session().getUser().getWallets().get(0).getAvailable_amount().signum());
    }

    /** The page a SharedMainActivity starts next (once the app has the server's answer, which may come after it stores), launched. */
    private static SharedMainActivity next(android.app.Activity from) {
        // A one-slot array lets the lambda store the intent it finds, since a lambda can only read
        // effectively final locals.
        Intent[] i = {null};
        // Polls until a SharedMainActivity has been started from the page, because the answer that
        // triggers it may arrive later.
        assertTrue("next page", waitFor(() -> (i[0] = started(from, SharedMainActivity.class)) != null));
        return launch(SharedMainActivity.class, i[0]);
    }

    @Test
    public void mpesaWithdrawalIsSubmittedAndHeldNotPaid() throws Exception {
        long me = logIn("254711000003", AppConfig.customer, 5);
        Object walletId = walletOf("user_id", me);
        paidDeposit((Long) walletId, me, 1000);
        DashboardActivity dash = walletTab();
        amountViaPin(sheet(dash, R.id.withdraw), "300", R.id.btn_mpesa);

        SharedMainActivity processing = next(dash);
        // Two payments: the deposit from paidDeposit, and this withdrawal at index 1.
        assertTrue(waitFor(() -> server.records("payments").size() == 2));
        Map<String, Object> p = server.records("payments").get(1);
        assertEquals("withdrawal", p.get("transaction_type"));
        assertEquals("pending", p.get("status"));
        assertEquals(walletId, p.get("sender_wallet_id"));
        // The processing page moves on to a success page once the server has answered.
        SharedMainActivity success = next(processing);
        assertEquals(success.getString(R.string.withdraw_request_submitted), text(success.getWindow().getDecorView(), R.id.success_message));
        reLogIn();   // the amount is held, the balance unchanged until M-Pesa pays it out
        // 1000 paid in less the 300 held leaves 700 available. compareTo ignores the BigDecimal's
        // scale, which equals would not.
        assertEquals(0, new java.math.BigDecimal("700").compareTo(global.ibuild.modules.shared_files.models.WalletModel
                .find(global.ibuild.modules.shared_files.ID.Wallet.wrap((Long) walletId)).getAvailable_amount()));
    }

    @Test
    public void wrongPinOrAnAmountBeyondTheBalanceIsRefused() throws Exception {
        long me = logIn("254711000008", AppConfig.customer, 5);
        paidDeposit(walletOf("user_id", me), me, 1000);
        DashboardActivity dash = walletTab();
        BottomSheetWallet sheet = sheet(dash, R.id.withdraw);
        // 5000 is beyond the 1000 balance, but the wrong PIN is refused first, with a toast, and
        // no page opens.
        View s = amountVia(sheet, "5000", R.id.btn_mpesa);
        type((TextInput) s.findViewById(R.id.pin), "0000");
        s.findViewById(R.id.btn_action).performClick();
        assertEquals(dash.getString(R.string.wrong_pin_entered__please_try_again_), toast());
        assertEquals(null, started(dash, SharedMainActivity.class));

        // On the same step with the right PIN the request reaches the server, which refuses it for
        // insufficient funds.
        type((TextInput) s.findViewById(R.id.pin), PIN);
        s.findViewById(R.id.btn_action).performClick();
        SharedMainActivity processing = next(dash);
        assertTrue(waitFor(() -> processing.findViewById(R.id.successfulrequest_layout).getVisibility() == View.VISIBLE));
        assertTrue(text(processing.getWindow().getDecorView(), R.id.successfulrequest_message).contains("insufficient funds"));
        // No withdrawal is stored, so the deposit is the only payment.
        assertEquals(1, server.records("payments").size());   // only the deposit
    }

    @Test
    public void businessWithdrawalGoesToAnAddedBankAccount() throws Exception {
        logIn("254711000004", AppConfig.contractor, 4);
        long biz = business("Kamau Builders", 4);
        // The business's main wallet is found by the merchant_id key rather than user_id.
        long walletId = walletOf("merchant_id", biz);
        paidDeposit(walletId, 0, 5000);
        DashboardActivity dash = walletTab();
        // The user swipes the wallet carousel to the business's wallet.
        ((RecyclerView) dash.findViewById(R.id.recycler)).scrollToPosition(1);
        idle();
        BottomSheetWallet sheet = sheet(dash, R.id.withdraw);
        View s = step(sheet);
        // The amount is typed here by hand because the following step is the bank account choice,
        // not a gateway.
        type((TextInput) s.findViewById(R.id.amount), "2000");
        s.findViewById(R.id.btn_action).performClick();

        // No account yet: add one through the bank form.
        step(sheet).findViewById(R.id.add_bank_layout).performClick();
        // The bank form is started for a result. Its intent is kept, both to launch the form and
        // to pair the result with it later.
        Intent form = shadowOf(dash).getNextStartedActivityForResult().intent;
        ActivityController<global.ibuild.modules.payments_module.activities.AddBankDetailsActivity> add =
                Robolectric.buildActivity(global.ibuild.modules.payments_module.activities.AddBankDetailsActivity.class, form).setup();
        // Saving with nothing filled in is refused with a toast about the empty bank name.
        add.get().findViewById(R.id.btn_action).performClick();
        assertEquals(add.get().getString(R.string.bank_name_cannot_be_empty), toast());
        // The bank list loads from the server; the spinner is opened only after it has arrived.
        assertTrue(waitFor(() -> !add.get().getBanks().isEmpty()));
        add.get().findViewById(R.id.bank_name).performClick();
        idle();
        // The bank spinner is a fragment, found by its tag "bank_names".
        global.ibuild.modules.main_files.forms.BottomSpinner banks = (global.ibuild.modules.main_files.forms.BottomSpinner)
                add.get().getSupportFragmentManager().findFragmentByTag("bank_names");
        RecyclerView bankList = banks.requireView().findViewById(R.id.recycler);
        // Index of the named bank in the loaded list. It stays -1 if the bank is absent, and row
        // then fails its not-null check.
        int equity = -1;
        for (int i = 0; i < bankList.getAdapter().getItemCount(); i++)
            if (add.get().getBanks().get(i).getBank_name().equals("Equity Bank")) equity = i;
        row(bankList, equity).performClick();
        type((TextInput) add.get().findViewById(R.id.account_number), "0123456789");
        type((TextInput) add.get().findViewById(R.id.account_name), "Kamau Builders Ltd");
        add.get().findViewById(R.id.btn_action).performClick();
        // A valid save finishes the form, and the account is then stored for the business.
        assertTrue(waitFor(() -> add.get().isFinishing()));
        Map<String, Object> account = server.records("bankaccounts").get(0);
        assertEquals("0123456789", account.get("account_number"));
        assertEquals(biz, account.get("business_id"));
        // Hands the form's result to the dashboard as the system would when the form closes, after
        // which the sheet lists the new account.
        shadowOf(dash).receiveResult(form, 245, shadowOf(add.get()).getResultIntent());

        // The listed account is chosen, the PIN confirms, the withdrawal is submitted, not paid.
        RecyclerView accounts = step(sheet).findViewById(R.id.recycler);
        assertTrue(waitFor(() -> accounts.getAdapter().getItemCount() == 1));
        // The account row shows the account number in its balance view.
        assertEquals("0123456789", text(row(accounts, 0), R.id.balance));
        row(accounts, 0).performClick();
        step(sheet).findViewById(R.id.submit).performClick();
        s = step(sheet);
        type((TextInput) s.findViewById(R.id.pin), PIN);
        s.findViewById(R.id.btn_action).performClick();
        // Index 1 is this withdrawal, after the deposit.
        assertTrue(waitFor(() -> server.records("payments").size() == 2));
        Map<String, Object> p = server.records("payments").get(1);
        // The server records the endpoint that made each payment; this one went through the bank
        // withdrawal endpoint.
        assertEquals("payments/bankwithdrawal", p.get("endpoint"));
        assertEquals("pending", p.get("status"));
        assertEquals(account.get("id"), p.get("bank_account_id"));
        SharedMainActivity success = next(dash);
        assertEquals(success.getString(R.string.withdraw_request_submitted), text(success.getWindow().getDecorView(), R.id.success_message));
    }

    /**
     * Builds a charge rate as the server lists them. mode names the key that holds the value
     * ("flat_fee" or "rate"). A null country is stored as JSONObject.NULL, because org.json's put
     * with a null value removes the key.
     */
    private static org.json.JSONObject rate(String type, String mode, double value, int priority, int minimum, Long country) throws Exception {
        return new org.json.JSONObject().put("transaction_type", type).put("mode", mode).put(mode, value).put("currency", "KES")
                .put("priority", priority).put("minimum_amount", minimum).put("country_id", country == null ? org.json.JSONObject.NULL : country);
    }

    /**
     * The amount plus its charge as the app computes it, with trailing zeros stripped so that
     * 1030.00 reads "1030".
     */
    private static String charged(global.ibuild.libraries.enums.TransactionType type, int amount) {
        return AppConfig.getAmountPlusApplicableTransactionCharge(type, new global.ibuild.libraries.CurrencyQuantity(
                new java.math.BigDecimal(amount), global.ibuild.libraries.Currency.find("KES")), global.ibuild.modules.shared_files.Utils.MC_LIABILITIES)
                .getQuantity().stripTrailingZeros().toPlainString();
    }

    @Test
    public void transactionChargeRules() throws Exception {
        long me = logIn("254711000005", AppConfig.customer, 5);
        global.ibuild.libraries.enums.TransactionType withdrawal = global.ibuild.libraries.enums.TransactionType.CUSTOMER_WITHDRAWAL;
        assertEquals("1030", charged(withdrawal, 1000));   // no rates known: the default 3 %

        // The rates as AppConfig.updateInternationalizationData keeps them.
        global.ibuild.modules.support_modules.helpers.SessionManager.session().setAllTransactioChargesData(new org.json.JSONObject()
                .put("status_code", 200).put("status_message", "OK").put("message", "OK").put("error", 0).put("data", new org.json.JSONArray()
                        .put(rate("customer_withdrawal", "flat_fee", 33, 2, 0, null))
                        .put(rate("customer_withdrawal", "rate", 0.01, 1, 500, null))
                        .put(rate("customer_withdrawal", "flat_fee", 99, 0, 0, 89000000000227L))));   // Uganda's
        // The country-bound fee of 99 does not apply to this user. Of the other two rates, the 1 %
        // rate has priority 1 and 1000 meets its minimum of 500, so 1000 + 10 = 1010.
        assertEquals("1010", charged(withdrawal, 1000));   // the best priority that applies
        // 300 is below the rate's minimum of 500, so the flat fee of 33 applies: 300 + 33 = 333.
        assertEquals("333", charged(withdrawal, 300));     // under the rate's minimum amount: the flat fee
        // No deposit rate is listed, so the default 3 % applies: 1000 + 30 = 1030.
        assertEquals("1030", charged(global.ibuild.libraries.enums.TransactionType.DEPOSIT, 1000));

        // The withdraw sheet offers the balance less the charge on it.
        paidDeposit(walletOf("user_id", me), me, 1000);
        DashboardActivity dash = walletTab();
        TextInput amount = step(sheet(dash, R.id.withdraw)).findViewById(R.id.amount);
        // With 1000 in the wallet and the 1 % rate, the offered maximum is 1000 − 10 = 990.
        assertEquals(dash.getString(R.string.max_amount_with_arg, "Kshs.990"), amount.getHint());
    }

    /** A worker paid 800 KES for a job opens its statement, as the timesheet's "view payments" does. */
    private SharedMainActivity paidJobStatement(String contractorPhone, String workerPhone) throws Exception {
        logIn(contractorPhone, AppConfig.contractor, 4);
        long biz = business("Kamau Builders", 4);
        long bizWallet = walletOf("merchant_id", biz);
        paidDeposit(bizWallet, 0, 5000);
        // The logIn below overwrites token, so the contractor's token is saved first.
        String contractor = token;
        long worker = logIn(workerPhone, AppConfig.worker, 12);
        String workerToken = token;
        // Switches back to the contractor's token, because creating the job and paying the worker
        // are the business's calls.
        token = contractor;
        long job = job(biz, worker);
        org.json.JSONObject pay = call("POST", "jobs/" + job + "/payments", new org.json.JSONArray().put(new org.json.JSONObject()
                .put("user_id", worker).put("amount", 800).put("currency", "KES").put("sender_wallet_id", bizWallet)));
        // Marks the job payment paid, so the statement shows it as a success.
        assertTrue(stubserver.BackendServer.markPaid(pay.getJSONObject("data").getString("reference")));
        // From here on, calls are the worker's; the session already belongs to the worker since
        // its logIn.
        token = workerToken;
        // The statement page reads the job it shows from the session.
        global.ibuild.modules.support_modules.helpers.SessionManager.session()
                .setJobBeingViewed_ID(global.ibuild.modules.shared_files.ID.Job.wrap(job));
        // The name extra selects which page SharedMainActivity shows.
        SharedMainActivity page = launch(SharedMainActivity.class, new Intent().putExtra("name", "JOB_STATEMENT_VIEW_ACTIVITY_NAME"));
        RecyclerView list = page.findViewById(R.id.my_recycler_view);
        // Waits for at least one row, since callers read row 0.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        return page;
    }

    @Test
    public void workerSeesTheJobStatement() throws Exception {
        SharedMainActivity page = paidJobStatement("254711000006", "254711000007");
        RecyclerView list = page.findViewById(R.id.my_recycler_view);
        View row = row(list, 0);
        assertTrue(text(row, R.id.statement_cost), text(row, R.id.statement_cost).contains("800"));
        assertEquals(page.getString(R.string.success), text(row, R.id.payment_status));
    }

    /** The statement's local copy is kept in a table whose name carries nothing of the password. */
    @Test
    public void statementTableNameHoldsNoPassword() throws Exception {
        logIn("254711000031", AppConfig.worker, 12);
        // Set after log-in to a known value that the table names can be searched for.
        global.ibuild.modules.support_modules.helpers.SessionManager.session().setPassword("Mawe2024");
        SharedMainActivity page = launch(SharedMainActivity.class, new Intent().putExtra("name", "JOB_STATEMENT_VIEW_ACTIVITY_NAME"));
        // Lists every table in the app's local database whose name contains STATEMENT.
        android.database.Cursor tables = new global.ibuild.local_database.SQLiteHelper(page).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE name LIKE '%STATEMENT%'", null);
        // At least one statement table must exist, or the loop below would check nothing.
        assertTrue(tables.moveToFirst());
        // Each table name, lowercased, must not contain the lowercased start of the password.
        do assertTrue(tables.getString(0), !tables.getString(0).toLowerCase().contains("mawe")); while (tables.moveToNext());
        tables.close();
    }

    /** The app's debug override (override.json) that shows pre-release gateways, read afresh as by a new process; null drops it. */
    private static void preReleaseFeatures(Integer features) throws Exception {
        // override.json sits in the directory SessionManager reads overrides from.
        java.io.File file = new java.io.File(global.ibuild.modules.support_modules.helpers.SessionManager.overridePropertiesDir(), "override.json");
        if (features == null) file.delete();
        else java.nio.file.Files.write(file.toPath(), ("{\"pre_release_features\": " + features + "}").getBytes());
        // Clearing the static overrides cache through reflection makes SessionManager read the
        // file again, as a new process would.
        java.lang.reflect.Field overrides = global.ibuild.modules.support_modules.helpers.SessionManager.class.getDeclaredField("overrides");
        overrides.setAccessible(true);
        overrides.set(null, null);
    }

    @Test
    public void ipayWithdrawalAsksForTheBankBeforeThePin() throws Exception {
        long me = logIn("254711000009", AppConfig.customer, 5);
        paidDeposit(walletOf("user_id", me), me, 1000);
        // Undone in finally, so later tests run without the pre-release gateways.
        preReleaseFeatures(4);   // iPay
        try {
            DashboardActivity dash = walletTab();
            BottomSheetWallet sheet = sheet(dash, R.id.withdraw);
            View s = amountVia(sheet, "300", R.id.btn_ipay);
            type((TextInput) s.findViewById(R.id.bankaccount), "0123456789");
            s.findViewById(R.id.btn_action).performClick();   // no bank picked yet
            // Submitting with an account number but no bank keeps the bank field on screen instead
            // of moving to the PIN.
            assertNotNull("the bank is still asked for", step(sheet).findViewById(R.id.bank));
            assertEquals(1, server.records("payments").size());   // only the deposit
        } finally {
            // Drops the override even when the test fails, so no other test sees it.
            preReleaseFeatures(null);
        }
    }

    @Test
    public void loanWalletDepositByAirtelShowsThePaybillSteps() throws Exception {
        logIn("254711000010", AppConfig.contractor, 4);
        long biz = business("Kamau Builders", 4);
        // Adds a loan wallet for the business; reLogIn below loads it into the session.
        long loanWallet = call("POST", "wallet", new org.json.JSONObject().put("type", "loan").put("merchant_id", biz)
                .put("name", "Loan").put("currency", "KES").put("currency_code", "KES")).getLong("data");
        reLogIn();
        preReleaseFeatures(128);   // Airtel
        try {
            DashboardActivity dash = walletTab();
            ((RecyclerView) dash.findViewById(R.id.recycler)).scrollToPosition(2);   // the loan wallet
            idle();
            BottomSheetWallet sheet = sheet(dash, R.id.deposit);
            amountViaPin(sheet, "500", R.id.btn_airtel);
            // Waits until the sheet's container holds the instructions fragment, meaning the
            // paybill steps replaced the PIN step.
            assertTrue("paybill steps", waitFor(() -> sheet.isAdded() && sheet.getChildFragmentManager().findFragmentById(R.id.container)
                    instanceof global.ibuild.modules.payments_module.fragments.steps.InstructionsFragment));
            android.view.ViewGroup steps = step(sheet).findViewById(R.id.instructions);
            StringBuilder shown = new StringBuilder();
            // Gathers the text of each instruction line, one per child TextView.
            for (int i = 0; i < steps.getChildCount(); i++) shown.append(((android.widget.TextView) steps.getChildAt(i)).getText()).append('\n');
            // The steps must name the loan wallet's id and the amount as the app formats it.
            assertTrue(shown.toString(), shown.toString().contains(String.valueOf(loanWallet)) && shown.toString().contains("KSh. 500.00"));
            // No processing page opens for a paybill deposit.
            assertEquals(null, started(dash, SharedMainActivity.class));
            assertTrue(server.records("payments").isEmpty());   // the user pays by phone; nothing is paid here
        } finally {
            preReleaseFeatures(null);
        }
    }

    /** The wallet sheet showing the paybill steps when the screen is recreated (rotation) closes. */
    @Test
    public void paybillStepsCloseWhenTheScreenIsRecreated() throws Exception {
        logIn("254711000013", AppConfig.customer, 5);
        preReleaseFeatures(128);   // Airtel
        try {
            DashboardActivity dash = walletTab();
            BottomSheetWallet sheet = sheet(dash, R.id.deposit);
            amountViaPin(sheet, "500", R.id.btn_airtel);
            // Waits until dialogView finds a view with the instructions id.
            assertTrue("paybill steps", waitFor(() -> dialogView(R.id.instructions) != null));

            dash.recreate(); // as a rotation does
            idle();
            // After recreation no view with the sheet's container id is found, so the sheet did
            // not come back.
            assertNull("no wallet sheet", dialogView(R.id.container));
        } finally {
            preReleaseFeatures(null);
        }
    }

    /** Picks a date in the date picker that the button opens. */
    private static void pickDate(View button, java.time.LocalDate date) {
        button.performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 and LocalDate from 1, hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Confirms the pick as a tap on the dialog's OK button would.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void jobStatementFilterUsesThePickedDatesAndTheWholeEndDay() throws Exception {
        // The helper pays the worker today, so the statement holds one payment dated today.
        SharedMainActivity page = paidJobStatement("254711000011", "254711000012");
        RecyclerView list = page.findViewById(R.id.my_recycler_view);
        java.time.LocalDate today = java.time.LocalDate.now(), yesterday = today.minusDays(1);

        // Yesterday to today: today's payment is in.
        page.findViewById(R.id.show_hide_filter_layout).performClick();
        // From yesterday to today: today's 800 payment is listed only if the end date covers the
        // whole of today, not just its start.
        pickDate(page.findViewById(R.id.btn_from_date), yesterday);
        pickDate(page.findViewById(R.id.btn_to_date), today);
        page.findViewById(R.id.get_filtered_statement).performClick();
        idle();
        assertNotNull("today's payment is listed", list.getAdapter());
        assertTrue(text(row(list, 0), R.id.statement_cost).contains("800"));

        // Yesterday only: nothing.
        page.findViewById(R.id.show_hide_filter_layout).performClick();
        pickDate(page.findViewById(R.id.btn_from_date), yesterday);
        pickDate(page.findViewById(R.id.btn_to_date), yesterday);
        page.findViewById(R.id.get_filtered_statement).performClick();
        idle();
        // With both dates set to yesterday, no payment falls in range, and the list is left
        // without an adapter.
        assertEquals(null, list.getAdapter());
    }
}
