package global.ibuild.modules.main_files.forms.supplier_product_registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** A supplier lists products in the hardware shop (MyHardwareActivity's "+"); the listing fee stays unpaid. */
public class ProductRegistrationActivityTest extends FormSteps {

    @Test
    public void productListingFeeStaysUnpaid() throws Exception {
        long me = logIn(AppConfig.supplier, "Amani");
        long shop = call("POST", "suppliermodule/hardware", new JSONObject().put("name", "Amani Hardware").put("user_id", me)).getLong("data");
        call("POST", "skus", new JSONObject().put("sku_name", "Cement 50kg bag").put("sku_description", "Portland").put("price", 850));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductRegistrationActivity.class);
        intent.putExtra("hardware_id", ID.Hardware.wrap(shop));
        ProductRegistrationActivity form = launch(ProductRegistrationActivity.class, intent);
        assertTrue(waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) page(form).requireView().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0));
        tap(page(form).requireView(), "Cement 50kg bag");
        next(form);
        next(form); // no new products
        ProductDetailsActivity details = (ProductDetailsActivity) follow(form);
        next(details);

        Fragment sheet = details.getSupportFragmentManager().findFragmentByTag("pin");
        assertTrue(waitFor(() -> !sheet.getChildFragmentManager().getFragments().isEmpty()));
        View pin = sheet.getChildFragmentManager().getFragments().get(0).requireView();
        assertTrue(((TextView) pin.findViewById(R.id.textView12)).getText().toString().startsWith("Confirm 1 products for "));
        type(pin, R.id.pin, PIN);
        pin.findViewById(R.id.btn_action).performClick();

        assertTrue(waitFor(() -> !server.records("payments").isEmpty()));
        Map<String, Object> fee = server.records("payments").get(0);
        assertEquals("pending", fee.get("status"));
        assertEquals("supplier_product_registration", fee.get("transaction_type"));
        assertTrue(waitFor(() -> "Payment pending: not completed".equals(lastToast())));
        assertEquals(1, server.records("skus").size()); // nothing listed until the fee is paid
        assertEquals(View.GONE, details.findViewById(R.id.successLayout).getVisibility());
    }
}
