/*
 * Drives the supplier screens against the backend server to check the rules they enforce: which
 * action a quote shows for each state and signed-in role, how much of the escrow a release may
 * take, and that incomplete cart and shop forms are refused. SupplierSession objects create users,
 * shops, skus and orders over REST. The app's own session follows whoever logged in last, and that
 * decides the role a screen renders for. Screens are launched as activities and read only after
 * their quote or list has arrived.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.CartActivity;
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity;
import global.ibuild.modules.fundimjanja.Activities.RegisterHardware;
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.UserModel;

/** The rules the marketplace jobs rest on: who may act on a quote in which state, escrow limits, refused input. */
public class SupplierRulesTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The quote action as the signed-in user sees it: its text, and whether it can be pressed. */
    private String action(long quote) {
        // The role shown comes from the app's session, set by the last logIn, not from this new
        // SupplierSession, so the same quote id can show different actions.
        QuoteActivity screen = new SupplierSession(server).openQuote(quote);
        assertTrue(waitFor(() -> screen.getQuote() != null));
        TextView action = screen.findViewById(R.id.actionView);
        // A disabled action gets " (disabled)" appended, so one string covers both the label and
        // whether it can be pressed.
        return action.getText() + (action.isEnabled() ? "" : " (disabled)");
    }

    @Test
    public void quoteActionFollowsStateAndRole() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long hw = supplier.hardware(owner, "Mjengo Hardware");
        // The customer logs in last, so the first four checks see the quotes as Carol does.
        long buyer = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER).getUuid().val();
        long[] q = new long[4];
        int[][] stateType = {{2, 0}, {0, 1}, {5, 1}, {9, 1}}; // ACTIVE request, REPLIED, MARKED_DELIVERED, REJECTED quotes
        for (int i = 0; i < q.length; i++)
            q[i] = customer.create("suppliermodule/quotation", new JSONObject().put("hardware_id", hw).put("user_id", buyer)
                    .put("state", stateType[i][0]).put("type", stateType[i][1]).put("transport", 0).put("currency", "KES").put("products", new JSONArray()));

        assertEquals(app.getString(R.string.pending) + " (disabled)", action(q[0]));
        assertEquals(app.getString(R.string.accept_and_request_delivery), action(q[1]));
        assertEquals(app.getString(R.string.confirm_delivery_), action(q[2]));
        assertEquals(app.getString(R.string.rejected) + " (disabled)", action(q[3]));

        // Signing in again replaces the app's session with the supplier's, so the same quotes now
        // render with the supplier's actions.
        supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        assertEquals(app.getString(R.string.send_quote_), action(q[0]));
        assertEquals(app.getString(R.string.order_marked_delivered) + " (disabled)", action(q[2]));
    }

    @Test
    public void releaseIsLimitedToWhatEscrowHolds() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        UserModel sam = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(sam.getUuid().val(), "Mjengo Hardware", cement);
        UserModel carol = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        // The order holds 2 × 750 + 300 = 1800 in escrow; the PATCH below records 500 of it as
        // already released.
        long order = customer.paidOrder(hw, carol, wallet(sam), cement, 2, 750, 300);
        customer.call("PATCH", "suppliermodule/quotation/" + order, new JSONObject().put("amount_released", 500));

        ReleasePayment release = launch(ReleasePayment.class, new Intent(app, ReleasePayment.class).putExtra("id", ID.SupplierQuotation.wrap(order)));
        assertTrue(waitFor(() -> release.getQuote() != null));
        EditText amount = release.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.amountText);
        amount.setText("1301"); // 2 × 750 + 300 held, 500 released: 1300 left
        // An amount above what is left is cleared from the field instead of being kept.
        assertEquals("", amount.getText().toString());
        amount.setText("1300");
        // The remaining 1300 exactly is accepted and kept.
        assertEquals("1300", amount.getText().toString());

        // a delivered order has nothing left to release
        customer.call("PATCH", "suppliermodule/quotation/" + order, new JSONObject().put("state", 4));
        ReleasePayment again = launch(ReleasePayment.class, new Intent(app, ReleasePayment.class).putExtra("id", ID.SupplierQuotation.wrap(order)));
        assertTrue(waitFor(() -> again.getQuote() != null));
        // With nothing left to release, pressing the action shows a toast instead of sending a
        // payment.
        again.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.action).performClick();
        assertEquals(app.getString(R.string.payments_already_released), ShadowToast.getTextOfLatestToast());
        // The two records are the deposit and the escrow payment that paidOrder made, so the
        // refused release added none.
        assertEquals(2, server.records("payments").size());
    }

    @Test
    public void formsRefuseMissingOrMalformedInput() throws Exception {
        SupplierSession sam = new SupplierSession(server);
        // Java evaluates left to right, so the sku is created before the log-in and its request
        // carries no bearer token; the log-in then runs inside the hardware call's arguments.
        long cement = sam.sku("Cement", 750), hw = sam.hardware(sam.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val(), "Mjengo Hardware", cement);

        // an empty cart can't be sent; a full one needs a delivery location
        Intent toCart = new Intent(app, CartActivity.class).putExtra("hardware_id", ID.Hardware.wrap(hw));
        // With nothing in the local cart for this shop, the send button starts disabled.
        assertFalse(launch(CartActivity.class, toCart).findViewById(R.id.btn_next).isEnabled());
        // The cart line is stored with the sku's summary as JSON, taken as the first object of the
        // server's data array.
        Db.Companion.instance(app).addToCart(cement, hw, sam.call("GET", "skus/" + cement + "/summary", null).getJSONArray("data").getJSONObject(0).toString());
        // The cart is launched again so that it reads the stored line; next can now be pressed,
        // and its click reaches the location check.
        CartActivity cart = launch(CartActivity.class, toCart);
        cart.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.required_), ((TextView) cart.findViewById(R.id.location)).getError().toString());

        // a shop needs a name
        RegisterHardware form = launch(RegisterHardware.class, new Intent(app, RegisterHardware.class));
        form.findViewById(R.id.finish).performClick();
        assertEquals(app.getString(R.string.required_), ((EditText) form.findViewById(R.id.name)).getError().toString());
        // The refused form leaves the loader hidden.
        assertEquals(View.GONE, form.findViewById(R.id.loader).getVisibility());
        // Neither refused form led to a quotation on the server.
        assertTrue(server.records("suppliermodule/quotation").isEmpty());
    }
}
