/*
 * Robolectric tests for a supplier listing products in a shop. One test picks an existing SKU,
 * skips new products and confirms with the PIN. It checks that only a pending payment record is
 * made and that no SKU is added. Another test chooses a catalogue product, adds and edits colour
 * variants, and checks the counts on the review and PIN pages. A third test checks that the
 * details form refuses variants and Next while fields are missing. catalogue() seeds the shop and
 * catalogue and sets the shop field that the launches read. fillDetails, handBack and
 * recyclerCount are shared steps.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** A supplier lists products in the hardware shop (MyHardwareActivity's "+"); the listing fee stays unpaid. */
public class ProductRegistrationActivityTest extends FormSteps {

    @Test
    public void productListingFeeStaysUnpaid() throws Exception {
        // logIn returns the user's id, which becomes the shop's owner.
        long me = logIn(AppConfig.supplier, "Amani");
        long shop = call("POST", "suppliermodule/hardware", new JSONObject().put("name", "Amani Hardware").put("user_id", me)).getLong("data");
        // Seeds one SKU, so the skus table holds exactly one record before the form runs.
        call("POST", "skus", new JSONObject().put("sku_name", "Cement 50kg bag").put("sku_description", "Portland").put("price", 850));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductRegistrationActivity.class);
        // The extra key is written here as the literal "hardware_id", while the details test uses
        // ExtrasTag.hardware_id.name().
        intent.putExtra("hardware_id", ID.Hardware.wrap(shop));
        ProductRegistrationActivity form = launch(ProductRegistrationActivity.class, intent);
        // The existing products list fills asynchronously, so the wait lasts until its adapter has
        // items.
        assertTrue(waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) page(form).requireView().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0));
        tap(page(form).requireView(), "Cement 50kg bag");
        next(form);
        // The second Next passes the new products page without adding any.
        next(form); // no new products
        ProductDetailsActivity details = (ProductDetailsActivity) follow(form);
        next(details);

        // The PIN sheet is found by its "pin" tag, but its content is a child fragment added
        // later, so the test waits for it.
        Fragment pinSheet = details.getSupportFragmentManager().findFragmentByTag("pin");
        assertTrue(waitFor(() -> !pinSheet.getChildFragmentManager().getFragments().isEmpty()));
        View pin = pinSheet.getChildFragmentManager().getFragments().get(0).requireView();
        // The count 1 is the single SKU chosen on the first page.
        assertTrue(((TextView) pin.findViewById(R.id.textView12)).getText().toString().startsWith("Confirm 1 products for "));
        type(pin, R.id.pin, PIN);
        pin.findViewById(R.id.btn_action).performClick();

        assertTrue(waitFor(() -> !server.records("payments").isEmpty()));
        Map<String, Object> fee = server.records("payments").get(0);
        // The listing fee is recorded as a pending payment of type supplier_product_registration.
        assertEquals("pending", fee.get("status"));
        assertEquals("supplier_product_registration", fee.get("transaction_type"));
        assertTrue(waitFor(() -> "Payment pending: not completed".equals(lastToast())));
        assertEquals(1, server.records("skus").size()); // nothing listed until the fee is paid
        // With the fee unpaid, the success layout stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.successLayout).getVisibility());
    }

    /**
     * A new product from the catalogue: chosen under its category (ProductSelectionActivity), its
     * details and attribute set, then two colour variants picked on VariantAttributesActivity are
     * listed on the form, counted on the review page and charged for with their parent.
     */
    @Test
    public void productWithColourVariants() throws Exception {
        // Seeds the catalogue and sets the shop field used on the next lines.
        catalogue();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductRegistrationActivity.class);
        intent.putExtra("hardware_id", ID.Hardware.wrap(shop));
        ProductRegistrationActivity form = launch(ProductRegistrationActivity.class, intent);
        next(form); // no existing products
        assertTrue(waitFor(() -> recyclerCount(page(form).requireView()) > 0));
        tap(page(form).requireView(), "Paint");
        // Tapping the Paint category starts ProductSelectionActivity for a result, and its request
        // is kept for handBack.
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        ProductSelectionActivity selection = (ProductSelectionActivity) follow(form);
        assertTrue(waitFor(() -> recyclerCount(selection.getWindow().getDecorView()) > 0));
        tap(selection.getWindow().getDecorView(), "Emulsion paint");
        selection.findViewById(R.id.btn_next).performClick();
        handBack(form, request, selection);
        next(form);

        ProductDetailsActivity details = (ProductDetailsActivity) follow(form);
        View root = fillDetails(details);
        // Choosing Red in the Colour row gives the product an attribute, which adding a variant
        // requires.
        choose(row(root, "Colour"), "Red");
        root.findViewById(R.id.add_variant).performClick();
        idle();
        // The request is read after idle, once add_variant has started VariantAttributesActivity.
        request = shadowOf(details).peekNextStartedActivityForResult().intent;
        Activity attributes = follow(details);
        View list = attributes.getWindow().getDecorView();
        assertTrue(waitFor(() -> recyclerCount(list) > 0));
        // Opens the Colour attribute and selects both Red and Blue, which makes two variants.
        tap(list, "Colour");
        tap(list, "Red");
        tap(list, "Blue");
        attributes.findViewById(R.id.btn_next).performClick();
        handBack(details, request, attributes);

        // Each variant is titled from the parent title and its attribute, for example "Emulsion 4L
        // - Colour:Red".
        assertTrue(waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) root.findViewById(R.id.variantsRecycler)).getAdapter().getItemCount() == 2));
        row(root, "Emulsion 4L - Colour:Red");
        row(root, "Emulsion 4L - Colour:Blue");

        // a variant's row offers to edit it: the details form for that variant alone
        tap(root, "Emulsion 4L - Colour:Blue");
        // Tapping a variant row opens a dialog, and its latest decor view holds the actions.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(sheet, details.getString(R.string.edit_variant));
        sheet.findViewById(R.id.confirm).performClick();
        idle();
        request = shadowOf(details).peekNextStartedActivityForResult().intent;
        FragmentActivity edit = (FragmentActivity) follow(details);
        // The edit screen keeps the variant's form in the fragment placed in R.id.holder.
        View variant = edit.getSupportFragmentManager().findFragmentById(R.id.holder).requireView();
        assertTrue(waitFor(() -> recyclerCount(variant.findViewById(R.id.attributesRecycler)) > 0));
        type(variant, R.id.listing_title, "Emulsion 4L blue");
        variant.findViewById(R.id.btn_next).performClick();
        handBack(details, request, edit);
        View variants = root.findViewById(R.id.variantsRecycler);
        // Measuring and laying out the list at 1080 by 1920 makes the RecyclerView bind its rows
        // again, so the renamed row's text can be found.
        variants.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        variants.layout(0, 0, 1080, 1920); // the edited row drawn again
        // The edited variant now shows its new title before the attribute part.
        row(root, "Emulsion 4L blue - ");
        next(details);
        // The review page counts both variants.
        row(page(details).requireView(), "2 variants");
        next(details);
        Fragment pinSheet = details.getSupportFragmentManager().findFragmentByTag("pin");
        assertTrue(waitFor(() -> !pinSheet.getChildFragmentManager().getFragments().isEmpty()));
        View pin = pinSheet.getChildFragmentManager().getFragments().get(0).requireView();
        assertTrue(((TextView) pin.findViewById(R.id.textView12)).getText().toString().startsWith("Confirm 3 products for ")); // the parent and its two variants
    }

    /** The details form refuses variants and Next until title, description, unit and an attribute are given. */
    @Test
    public void detailsNeedTheirFieldsAndAnAttribute() throws Exception {
        // The option id is kept to fetch the option's JSON for the launch extras.
        long option = catalogue();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class); // as ProductRegistrationActivity.postData
        // No chosen products, and one product option as a JSON array, as the registration form
        // would send.
        intent.putExtra(ExtrasTag.products.name(), "[]");
        intent.putExtra(ExtrasTag.product_options.name(), new JSONArray().put(call("GET", "productoptions/" + option, null).getJSONObject("data")).toString());
        intent.putExtra(ExtrasTag.hardware_id.name(), ID.Hardware.wrap(shop));
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, intent);
        shadowOf(details).clearNextStartedActivities(); // the permissions the form asks for
        View root = page(details).requireView();
        root.findViewById(R.id.add_variant).performClick(); // nothing filled in
        idle();
        // A null here means add_variant started no activity.
        assertNull(shadowOf(details).peekNextStartedActivity());

        fillDetails(details); // no attribute chosen
        root.findViewById(R.id.add_variant).performClick();
        idle();
        assertNull(shadowOf(details).peekNextStartedActivity());
        assertEquals("You need to fill in at least one attribute", lastToast());
        next(details);
        // Position 0 shows that Next stayed on the details page.
        assertEquals(0, details.getCurrentPosition());
    }

    /**
     * Set by catalogue(). JUnit makes a new test instance for each test method, so the value is
     * not shared between tests.
     */
    private long shop;

    /** A supplier with a shop, and the catalogue: category Paint with "Emulsion paint" in Red or Blue, sold by the litre. */
    private long catalogue() throws Exception {
        long me = logIn(AppConfig.supplier, "Amani");
        shop = call("POST", "suppliermodule/hardware", new JSONObject().put("name", "Amani Hardware").put("user_id", me)).getLong("data");
        long paint = call("POST", "productcategories", new JSONObject().put("category_name", "Paint")).getLong("data");
        long option = call("POST", "productoptions", new JSONObject().put("product_name", "Emulsion paint").put("product_category_id", paint)).getLong("data");
        // The Colour attribute type belongs to the Emulsion paint option, and Red and Blue are its
        // two values.
        long colour = call("POST", "skuattributeoptiontypes", new JSONObject().put("product_options_id", option).put("attribute_option_type_description", "Colour")).getLong("data");
        for (String c : new String[]{"Red", "Blue"})
            call("POST", "skuattributeoptions", new JSONObject().put("attribute_option_type_id", colour).put("core_attribute_description", c));
        call("POST", "unitsofmeasurement", new JSONObject().put("name", "Litre"));
        return option;
    }

    /** Title, description and unit on the details page, once its attributes have loaded. */
    private static View fillDetails(ProductDetailsActivity details) {
        View root = page(details).requireView();
        // Typing waits until the attributes list has items, since it loads after the page is
        // shown.
        assertTrue(waitFor(() -> recyclerCount(root.findViewById(R.id.attributesRecycler)) > 0));
        type(root, R.id.listing_title, "Emulsion 4L");
        type(root, R.id.description, "Washable");
        choose(root.findViewById(R.id.uom), "Litre");
        return root;
    }

    /** The result the screen set goes back to the one that started it. */
    private static void handBack(Activity from, Intent request, Activity screen) {
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // idle lets the receiving activity finish handling the result before the next step.
        idle();
    }

    /**
     * Searches the view tree depth-first and returns the item count of the first RecyclerView with
     * items. A RecyclerView with no adapter, or an empty one, counts as 0, and the search goes on
     * to later siblings. The search does not descend into a RecyclerView's own children. For
     * example, a page with an empty list followed by a list of 2 gives 2.
     */
    private static int recyclerCount(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView)
            return ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() == null ? 0 : ((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                int n = recyclerCount(((android.view.ViewGroup) v).getChildAt(i));
                if (n > 0) return n;
            }
        return 0;
    }
}
