/*
 * Tests the escrow side of an order against the stub server. Both tests build one fixture: a
 * supplier with one SKU at 750 in one shop, and a customer order for 2 at 750 plus 300 transport
 * paid toward the supplier's wallet. The first test drives ReleasePayment through a release that
 * stays pending and a dispute that needs a reason and lands in the Firebase disputes node, then
 * HardwareActivity's rating dialog. The second logs the supplier back in and marks the order
 * delivered in QuoteActivity. Assertions read the server's record tables and Robolectric's latest
 * toast and dialog.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity;
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity;
import global.ibuild.modules.fundimjanja.Activities.ReleasePayment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.UserModel;

/** An order paid into escrow: the customer releases it (a payment: it stays pending), disputes it and rates the supplier. */
public class SupplierEscrowTest extends AppTest {

    /**
     * Application context used to build the launch intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A finger tapping the view at this fraction of its width. */
    private static void tap(View view, float fraction) {
        // The view is measured and laid out at a fixed 500 by 60, so a touch x of 500 times the
        // fraction lands at that fraction of its width. For example, 0.75 gives x = 375, and y =
        // 30 is the middle.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 60);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500 * fraction, 30, 0));
        // An up event 50 ms after the down, at the same point, completes the gesture as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500 * fraction, 30, 0));
    }

    @Test
    public void customerReleasesDisputesAndRates() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        UserModel sam = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(sam.getUuid().val(), "Mjengo Hardware", cement);
        UserModel carol = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        // The paid order is built from the shop, the customer, the supplier's wallet, the SKU, the
        // quantity 2, the unit price 750 and the transport 300.
        long order = customer.paidOrder(hw, carol, wallet(sam), cement, 2, 750, 300);

        // QuoteActivity opens the release screen of a paid order with its id
        ReleasePayment release = launch(ReleasePayment.class, new Intent(context, ReleasePayment.class).putExtra("id", ID.SupplierQuotation.wrap(order)));
        assertTrue(waitFor(() -> release.getQuote() != null));
        View page = release.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        EditText amount = page.findViewById(R.id.amountText);
        amount.setText("1000");
        page.findViewById(R.id.action).performClick();
        // The wait needs both the loader hidden and a toast, so the toast checked next is the one
        // that ends the release request.
        assertTrue(waitFor(() -> release.findViewById(R.id.loader_layout).getVisibility() == View.GONE && ShadowToast.getLatestToast() != null));
        assertEquals("Payment pending: not completed", ShadowToast.getTextOfLatestToast());
        // Two payment records already exist before the release, so the remittance for 1000 is at
        // index 2.
        Map<String, Object> remittance = server.records("payments").get(2);
        assertEquals("pending", remittance.get("status"));
        assertEquals(1000, ((Number) remittance.get("amount")).intValue());
        // The order stays PAID because a pending release does not move it on.
        assertEquals("PAID", server.records("suppliermodule/quotation").get(0).get("state"));

        // dispute: a reason must be picked
        page.findViewById(R.id.reaction).performClick();
        // Lets the fragment swap to the dispute page finish before that page's view is fetched.
        waitFor(() -> true);
        View dispute = release.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        // Submitting with no radio button checked is refused with a toast.
        dispute.findViewById(R.id.action).performClick();
        assertEquals("Please specify a reason for your dispute", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) dispute.findViewById(R.id.radiogroup)).getChildAt(1).performClick();
        // Child 1 of the radio group is the reason whose text the stored dispute must contain.
        dispute.findViewById(R.id.action).performClick();
        assertEquals(release.getString(R.string.we_will_lookinto_the_issue), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dispute.findViewById(R.id.btn_chat).getVisibility());
        List<DataSnapshot> disputes = new ArrayList<>();
        // Reads the whole disputes node once. The callback runs asynchronously, so it fills a list
        // that the test then polls.
        FirebaseDatabase.getInstance().getReference("disputes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                snapshot.getChildren().forEach(disputes::add);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertTrue(waitFor(() -> !disputes.isEmpty()));
        // Only the last child is checked, so earlier disputes in the node cannot affect the
        // result.
        assertTrue(String.valueOf(disputes.get(disputes.size() - 1).getValue()).contains("Poor quality"));

        // rating: the orders list opens the shop with "rate"; the comment form may be under the products' progress dialog
        HardwareActivity shop = launch(HardwareActivity.class, new Intent(context, HardwareActivity.class).putExtra("id", ID.Hardware.wrap(hw)).putExtra("rate", true));
        assertTrue(waitFor(() -> shop.getHardware() != null && dialogView(R.id.view_flipper) != null));
        View form = dialogView(R.id.view_flipper);
        ((EditText) form.findViewById(R.id.comment)).setText("Delivered on time");
        // The comment is sent before the stars are tapped, and the one rating record checked below
        // carries both the comment and the customer's id.
        form.findViewById(R.id.send_comment).performClick();
        // A tap at 0.75 of the width lands at x = 375 of 500.
        tap(form.findViewById(R.id.ratingBar), 0.75f);
        assertTrue(waitFor(() -> server.records("suppliermodule/ratings").size() == 1));
        Map<String, Object> rating = server.records("suppliermodule/ratings").get(0);
        assertEquals("Delivered on time", rating.get("comment"));
        assertEquals(carol.getUuid().val(), ((Number) rating.get("user_id")).longValue());
        assertTrue(waitFor(() -> shop.getString(R.string.thank_you_for_your_feedback).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void supplierMarksThePaidOrderDeliveredAndItKeepsItsEscrowPayment() throws Exception {
        SupplierSession supplier = new SupplierSession(server), customer = new SupplierSession(server);
        UserModel sam = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(sam.getUuid().val(), "Mjengo Hardware", cement);
        UserModel carol = customer.logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        long order = customer.paidOrder(hw, carol, wallet(sam), cement, 2, 750, 300);
        // The escrow payment id is captured before delivery so that it can be compared afterwards.
        Object escrow = server.records("suppliermodule/quotation").get(0).get("payment_id");

        // Logging in again makes the supplier the user for whom the quote screen opens.
        supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER);
        QuoteActivity paid = supplier.openQuote(order);
        assertTrue(waitFor(() -> paid.getQuote() != null));
        TextView action = paid.findViewById(R.id.actionView);
        // On a paid order, the supplier's action button reads "mark delivered".
        assertEquals(paid.getString(R.string.mark_delivered), action.getText().toString());
        action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state changes only after the confirmation dialog's positive button is pressed.
        assertTrue(waitFor(() -> "MARKED_DELIVERED".equals(server.records("suppliermodule/quotation").get(0).get("state"))));
        // Both ids are compared as strings, so the same id read back as a different Number type
        // still matches.
        assertEquals(String.valueOf(escrow), String.valueOf(server.records("suppliermodule/quotation").get(0).get("payment_id")));
    }
}
