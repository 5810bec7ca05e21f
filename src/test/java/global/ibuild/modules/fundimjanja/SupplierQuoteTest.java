/*
 * Tests quotations between a supplier and a customer, each a SupplierSession on one stub server.
 * The app's user is switched by logging in again before openQuote. One test goes from the cart to
 * a request, a priced reply and an acceptance that ends in insufficient funds; another checks that
 * a reply to a requote keeps the stored unit price. Two more share the fixture
 * quoteToCustomerWithSavings and the step payWithPickedSavings, to show that the wallet picked in
 * the picker dialog becomes the escrow payment's sender. One pays from QuoteActivity, the other
 * from the dashboard's orders list.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.dialogTitle;
import static global.ibuild.modules.fundimjanja.SupplierSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.modules.fundimjanja.Activities.CartActivity;
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.fundimjanja.Fragments.QuotationProductsFragment;
import global.ibuild.modules.fundimjanja.Fragments.QuotesFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;

/** Quotations: a customer requests one from the cart, the supplier prices it, the customer accepts it. */
public class SupplierQuoteTest extends AppTest {

    /**
     * Application context used to build intents and to open the local cart Db.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails unless exactly one row exists, so each read of the quotation table also checks that no
     * duplicate was written.
     */
    private static Map<String, Object> only(List<Map<String, Object>> rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void customerRequestsAQuoteSupplierPricesItCustomerAccepts() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(owner, "Mjengo Hardware", cement);
        // Seeds an escrow transaction rate of 0.02 in the server's rate table.
        supplier.create("transactionrates", new JSONObject().put("transaction_type", "supplier_module_escrow").put("rate", 0.02));
        long buyer = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER).getUuid().val();

        // two bags in the cart, as HardwareActivity keeps them
        String bag = customer.call("GET", "skus/hardware/" + hw, null).getJSONArray("data").getJSONObject(0).toString();
        // Two adds of the same SKU make one line with a quantity of 2.0, which the request's
        // products must carry.
        Db.Companion.instance(context).addToCart(cement, hw, bag);
        Db.Companion.instance(context).addToCart(cement, hw, bag);
        CartActivity cart = launch(CartActivity.class, new Intent(context, CartActivity.class).putExtra("hardware_id", ID.Hardware.wrap(hw)));
        // The location button starts a place picker, which is answered below with a chosen
        // address.
        cart.findViewById(R.id.location).performClick();
        Intent picker = nextStarted(cart); // taken, so the success page is the next one started
        shadowOf(cart).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("places/selected_place",
                Place.builder().setAddress("Ngong Road, Nairobi").setLatLng(new LatLng(-1.30, 36.77)).build()));
        // The request is posted only after the picked place arrives as an activity result, so it
        // carries the Ngong Road address.
        cart.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(() -> server.records("suppliermodule/quotation").size() == 1));
        Map<String, Object> rfq = only(server.records("suppliermodule/quotation"));
        assertEquals("ACTIVE", rfq.get("state"));
        assertEquals(buyer, ((Number) rfq.get("user_id")).longValue());
        assertEquals("Ngong Road, Nairobi", rfq.get("location"));
        // The products field comes back as a list of maps, and the first one holds the quantity of
        // 2.0 from the two cart adds.
        assertEquals(2.0, ((Number) ((Map<?, ?>) ((List<?>) rfq.get("products")).get(0)).get("quantity")).doubleValue(), 0);
        // The second started activity is SharedMainActivity, opened with the SUCCESS_PAGE name.
        Intent success = nextStarted(cart);
        assertEquals(SharedMainActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(ActivityName.SUCCESS_PAGE, success.getSerializableExtra("name"));
        // Sending the request empties this shop's cart in the Db.
        assertTrue(Db.Companion.instance(context).getCart(hw).isEmpty());
        long id = ((Number) rfq.get("id")).longValue();

        // the hardware's owner prices it: fixed prices, 300 transport
        supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        QuoteActivity priced = supplier.openQuote(id);
        // Both the quote and the wallet id must be loaded before the action's label is checked.
        assertTrue(waitFor(() -> priced.getQuote() != null && priced.getWalletID() != null));
        TextView action = priced.findViewById(R.id.actionView);
        assertEquals(priced.getString(R.string.send_quote_), action.getText().toString());
        // The estimate is the single QuotationProductsFragment among the activity's fragments, and
        // get() fails the test if there is none.
        View estimate = priced.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QuotationProductsFragment).findFirst().get().requireView();
        // The first product row is fetched and its value discarded; this only makes sure the line
        // is there before transport is entered.
        row(estimate.findViewById(R.id.recycler), 0);
        ((TextView) estimate.findViewById(R.id.transport)).setText("300");
        // Sending turns the ACTIVE request into REPLIED, with a transport of 300.
        action.performClick();
        assertTrue(waitFor(() -> "REPLIED".equals(only(server.records("suppliermodule/quotation")).get("state"))));
        assertEquals(300.0, ((Number) only(server.records("suppliermodule/quotation")).get("transport")).doubleValue(), 0);

        // the customer sees the price (2 × 750 + 300) and accepts: escrow needs funds the wallet hasn't got
        customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        // After logging back in as the customer, the same id opens the supplier's reply.
        QuoteActivity offer = customer.openQuote(id);
        assertTrue(waitFor(() -> offer.getQuote() != null && offer.getWalletID() != null));
        TextView accept = offer.findViewById(R.id.actionView);
        assertEquals(offer.getString(R.string.accept_and_request_delivery), accept.getText().toString());
        assertTrue(accept.isEnabled());
        String price = ((TextView) offer.findViewById(R.id.pricing)).getText().toString();
        // The price is 2 × 750 + 300 = 1800. Commas are removed so that a grouped "1,800" matches,
        // and the text itself is the failure message.
        assertTrue(price, price.replace(",", "").contains("1800"));
        accept.performClick();
        // Accepting first asks for confirmation in a dialog.
        assertEquals(offer.getString(R.string.confirm_purchase), dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming leads to the insufficient-funds dialog, and the quotation stays REPLIED.
        assertTrue(waitFor(() -> offer.getString(R.string.insufficient_funds).equals(dialogTitle())));
        assertEquals("REPLIED", only(server.records("suppliermodule/quotation")).get("state"));
    }

    @Test
    public void supplierAnsweringARequoteSendsTheStoredUnitPrice() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        // The product option and the SKU are created directly, with quoting required; unlike the
        // SKUs made by sku, this record has no price field.
        long option = supplier.create("productoptions", new JSONObject().put("product_name", "Sand").put("listing_description", "Sand by the tonne"));
        long sand = supplier.create("skus", new JSONObject().put("sku_name", "Sand").put("sku_description", "River sand")
                .put("product_options_id", option).put("currency", "KES").put("quoating_type", "Required Quoting"));
        long hw = supplier.hardware(owner, "Mjengo Hardware", sand);
        long buyer = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER).getUuid().val();
        // the customer asked for a requote of a quote of 2 tonnes at 700: an RFQ (type 0) again, state REQUOTING (8)
        long id = customer.create("suppliermodule/quotation", new JSONObject().put("hardware_id", hw).put("user_id", buyer)
                .put("state", 8).put("type", 0).put("transport", 300).put("currency", "KES")
                .put("products", new JSONArray().put(new JSONObject().put("sku_id", sand).put("quantity", 2).put("unit_price", 700))));

        supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        QuoteActivity priced = supplier.openQuote(id);
        assertTrue(waitFor(() -> priced.getQuote() != null && priced.getWalletID() != null));
        View estimate = priced.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof QuotationProductsFragment).findFirst().get().requireView();
        // The first product row is fetched only to make sure the line is present before transport
        // is set.
        row(estimate.findViewById(R.id.recycler), 0);
        ((TextView) estimate.findViewById(R.id.transport)).setText("300");
        // The reply is sent with the price held by the estimate, and the check below wants the 700
        // stored on the requote.
        priced.findViewById(R.id.actionView).performClick();
        assertTrue(waitFor(() -> "REPLIED".equals(only(server.records("suppliermodule/quotation")).get("state"))));
        Map<?, ?> line = (Map<?, ?>) ((List<?>) only(server.records("suppliermodule/quotation")).get("products")).get(0);
        assertEquals(700.0, ((Number) line.get("unit_price")).doubleValue(), 0);
        // the reply the app keeps holds the one line once: 2 x 700 + 300 transport
        assertTrue(waitFor(() -> priced.getQuote().getType() == 1));
        assertEquals(1, priced.getQuote().getProducts().size());
        // The total is 2 × 700 + 300 = 1700; a doubled line would give 3100.
        assertEquals(1700, QuotesFragment.Companion.total_bill(priced.getQuote()).intValue());
    }

    /**
     * Carol (the customer) with a second wallet, "Savings", holding 5000, and Sam's quote to her for
     * 2 bags at 750 and 300 transport (REPLIED, a quote); answers {quote id, savings wallet id}.
     */
    private long[] quoteToCustomerWithSavings() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(owner, "Mjengo Hardware", cement);
        supplier.create("transactionrates", new JSONObject().put("transaction_type", "supplier_module_escrow").put("rate", 0.02));
        long buyer = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER).getUuid().val();
        // A second KES wallet for the customer, alongside the one the log-in already gives her.
        long savings = customer.create("wallet", new JSONObject().put("user_id", buyer).put("type", "personal").put("name", "Savings")
                .put("country_id", SupplierSession.KENYA).put("currency_code", "KES").put("currency", "KES"));
        // A deposit of 5000 into Savings, which is more than the 1800 the quote costs.
        JSONObject deposit = customer.call("POST", "payments/mpesadaraja/deposit", new JSONObject().put("wallet_id", savings)
                .put("amount", 5000).put("currency", "KES")).getJSONObject("data");
        // markPaid is asserted, so the fixture stops here if the deposit's reference was not
        // marked paid.
        assertTrue(stubserver.BackendServer.markPaid(deposit.getString("reference")));
        // The quote is written directly with the state and type numbers the Javadoc names, which
        // skips the request-and-reply steps.
        long id = customer.create("suppliermodule/quotation", new JSONObject().put("hardware_id", hw).put("user_id", buyer)
                .put("state", 0).put("type", 1).put("transport", 300).put("currency", "KES")
                .put("products", new JSONArray().put(new JSONObject().put("sku_id", cement).put("quantity", 2).put("unit_price", 750))));
        customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER); // her log-in answer lists both wallets
        return new long[]{id, savings};
    }

    /** The picker's one wallet that covers the price (Savings) is picked; its escrow payment is asked for from that wallet. */
    private void payWithPickedSavings(long savings) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker has opened once its submit button exists in a dialog.
        assertTrue(waitFor(() -> dialogView(R.id.submit) != null));
        // The first picker row must be Savings, the wallet whose balance covers the price.
        View wallets = row(dialogView(R.id.recycler), 0);
        assertEquals("Savings", ((TextView) wallets.findViewById(R.id.selected)).getText().toString());
        // Clicking the row picks the wallet, and submit then asks for the escrow payment from it.
        wallets.performClick();
        dialogView(R.id.submit).performClick();
        // The escrow payment is found by its transaction type, because the deposit is also in the
        // payments table.
        assertTrue(waitFor(() -> server.records("payments").stream().anyMatch(p -> "supplier_module_escrow".equals(p.get("transaction_type")))));
        Map<String, Object> escrow = server.records("payments").stream().filter(p -> "supplier_module_escrow".equals(p.get("transaction_type"))).findFirst().get();
        assertEquals(savings, ((Number) escrow.get("sender_wallet_id")).longValue());
    }

    @Test
    public void customerPaysAQuoteFromTheWalletShePicksOnTheQuote() throws Exception {
        long[] quote = quoteToCustomerWithSavings();
        QuoteActivity offer = new SupplierSession(server).openQuote(quote[0]);
        // The transaction rate must be loaded too before the action is pressed.
        assertTrue(waitFor(() -> offer.getQuote() != null && offer.getWalletID() != null && offer.getTransactionRate() != null));
        offer.findViewById(R.id.actionView).performClick();
        payWithPickedSavings(quote[1]);
    }

    @Test
    public void customerPaysAQuoteFromTheWalletShePicksInTheOrdersList() throws Exception {
        long[] quote = quoteToCustomerWithSavings();
        // the dashboard's shop item shows OrderMaterialsFragment, its orders tab (QuotesFragment) first
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(context, DashboardActivity.class)
                .putExtra("direction", R.id.navigation_hardwares));
        // A one-element array lets the wait's lambda keep the fragment it finds.
        QuotesFragment[] orders = {null};
        // The orders fragment sits inside another fragment's child manager, so it is found by a
        // recursive search. The wait also needs its one row and its loaded rate.
        assertTrue(waitFor(() -> (orders[0] = quotesIn(dashboard.getSupportFragmentManager())) != null && orders[0].getView() != null
                && ((RecyclerView) orders[0].requireView().findViewById(R.id.recycler)).getAdapter().getItemCount() == 1
                && orders[0].getTransactionRate() != null));
        // The row's own action button starts the same confirmation as QuoteActivity.
        row(orders[0].requireView().findViewById(R.id.recycler), 0).findViewById(R.id.action).performClick();
        assertEquals(dashboard.getString(R.string.confirm_purchase), dialogTitle());
        payWithPickedSavings(quote[1]);
    }

    /**
     * Searches depth-first through each fragment and its child managers, returning the first
     * QuotesFragment it finds, or null.
     */
    private static QuotesFragment quotesIn(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            QuotesFragment q = f instanceof QuotesFragment ? (QuotesFragment) f : quotesIn(f.getChildFragmentManager());
            if (q != null) return q;
        }
        return null;
    }
}
