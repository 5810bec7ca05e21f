/*
 * Drives a shop screen against the stub server. A supplier session creates a shop, and a second
 * session logs in as a customer. The shop is then launched by its wrapped id, and tapping the
 * phone opens the unlock dialog, whose pay button requests a payment. The test then checks the
 * server's payments table, and checks that the phone text and the paid flag are unchanged.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.dialogTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity;
import global.ibuild.modules.shared_files.ID;

/** A shop's contacts are unlocked by a payment: the payment stays pending, so the app asks for funds and keeps them hidden. */
public class SupplierContactsTest extends AppTest {

    @Test
    public void unlockingContactsStaysUnpaidAndAsksForFunds() throws Exception {
        SupplierSession supplier = new SupplierSession(server);
        // The shop is owned by the supplier's uuid, and the id returned here is the one the launch
        // intent wraps.
        long hw = supplier.hardware(supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val(), "Mjengo Hardware");
        new SupplierSession(server).logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);

        // SearchActivity and MapActivity open a shop with its id
        HardwareActivity shop = launch(HardwareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HardwareActivity.class).putExtra("id", ID.Hardware.wrap(hw)));
        // The phone is read only after the shop's data has loaded, so the comparison checks the
        // loaded screen rather than an empty layout.
        assertTrue(waitFor(() -> shop.getHardware() != null));
        TextView phone = shop.getBasicInfo().requireView().findViewById(R.id.phone);
        assertNotEquals("+254711000111", phone.getText().toString());
        phone.performClick();
        // An always-true condition only lets queued work run, so that the dialog fragment is
        // attached before it is looked up by tag.
        waitFor(() -> true);
        DialogFragment unlock = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("request_contacts");
        unlock.getDialog().findViewById(R.id.pay).performClick();

        assertTrue(waitFor(() -> shop.getString(R.string.insufficient_funds).equals(dialogTitle())));
        // The unlock is the first payment written in this test, so it sits at index 0.
        Map<String, Object> payment = server.records("payments").get(0);
        assertEquals("supplier_module_unlock", payment.get("transaction_type"));
        assertEquals("pending", payment.get("status"));
        // The pending payment must leave the number hidden and the paid flag false.
        assertNotEquals("+254711000111", phone.getText().toString());
        assertTrue(!shop.getBasicInfo().getContacts_paid_for());
    }
}
