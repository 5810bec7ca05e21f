/*
 * Covers the customer's path to a cart under the stub server. The first test seeds two shops that
 * each stock a different SKU and stores a last known location. It then walks dashboard, search,
 * map, shop and cart, taking each screen with follow from the one before and checking what the
 * previous step chose. The second test fills the local cart Db directly, deletes the line in one
 * CartActivity, and checks that a new CartActivity on the same intent shows nothing.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.CartActivity;
import global.ibuild.modules.fundimjanja.Activities.HardwareActivity;
import global.ibuild.modules.fundimjanja.Activities.MapActivity;
import global.ibuild.modules.fundimjanja.Activities.SearchActivity;
import global.ibuild.modules.fundimjanja.Commoners.Db;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** Ordering materials: search products, the shops near the customer that stock them, a shop's products, the cart. */
public class SupplierOrderTest extends AppTest {

    @Test
    public void customerSearchesCementFindsTheShopNearbyAndCartsIt() throws Exception {
        SupplierSession supplier = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long cement = supplier.sku("Cement", 750);
        supplier.hardware(owner, "Mjengo Hardware", cement);
        // The second shop stocks only paint, so a single map result shows that shops are filtered
        // by the product chosen.
        supplier.hardware(owner, "Paint Corner", supplier.sku("Paint", 1200));
        new SupplierSession(server).logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        // The customer's position is stored before the dashboard opens, so the nearby-shop list
        // has a place to search from.
        SessionManager.session().setUserLastKnownLocation(new JSONObject().put("lat", -1.28).put("lng", 36.80));

        // the dashboard's shop item (navigation_hardwares) shows OrderMaterialsFragment; its search card opens the search
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("direction", R.id.navigation_hardwares));
        assertTrue(waitFor(() -> dashboard.findViewById(R.id.search_card) != null));
        dashboard.findViewById(R.id.search_card).performClick();
        SearchActivity search = (SearchActivity) follow(dashboard);
        EditText text = search.findViewById(R.id.search_text);
        text.setText("cement");
        // The search runs on the keyboard's search action, not on typing.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> search.adapter.getItemCount() > 0));
        RecyclerView results = search.findViewById(R.id.recycler);
        assertEquals("Cement", ((TextView) row(results, 0).findViewById(R.id.name)).getText().toString());
        // Picking the row selects Cement, and btn_search then moves on to the map of shops that
        // stock it.
        row(results, 0).performClick();
        search.findViewById(R.id.btn_search).performClick();

        // only the shop stocking cement is listed
        MapActivity map = (MapActivity) follow(search);
        RecyclerView shops = map.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> shops.getAdapter().getItemCount() > 0));
        // The count is checked again after the wait, so that exactly one shop is listed and the
        // paint shop is absent.
        assertEquals(1, shops.getAdapter().getItemCount());
        assertEquals("Mjengo Hardware", ((TextView) row(shops, 0).findViewById(R.id.name)).getText().toString());
        row(shops, 0).performClick();

        HardwareActivity shop = (HardwareActivity) follow(map);
        // Waits for the products fragment's view and its single row, which is the shop's only SKU.
        assertTrue(waitFor(() -> shop.getProductsFrag().getView() != null
                && ((RecyclerView) shop.getProductsFrag().requireView().findViewById(R.id.recycler)).getAdapter().getItemCount() == 1));
        assertEquals("Mjengo Hardware", ((TextView) shop.findViewById(R.id.hardware_name)).getText().toString());
        RecyclerView products = shop.getProductsFrag().requireView().findViewById(R.id.recycler);
        // startBtn puts in a first unit and plus adds a second. The counter shows 1 cart line,
        // while the cart below shows a quantity of 2.0.
        row(products, 0).findViewById(R.id.startBtn).performClick();
        row(products, 0).findViewById(R.id.plus).performClick();
        assertEquals("1", ((TextView) shop.findViewById(R.id.cartView).findViewById(R.id.counter)).getText().toString());

        shop.findViewById(R.id.cartView).performClick();
        CartActivity cart = (CartActivity) follow(shop);
        assertNotNull(cart);
        // The action-bar title is formatted with the line count, "1".
        assertEquals(cart.getString(R.string.your_cart_args, "1"), cart.getSupportActionBar().getTitle().toString());
        RecyclerView lines = cart.findViewById(R.id.recycler);
        assertEquals(1, lines.getAdapter().getItemCount());
        // startsWith accepts 2.0 followed by any unit or suffix in the quantity text.
        assertTrue(((TextView) row(lines, 0).findViewById(R.id.quantity)).getText().toString().startsWith("2.0"));
        // With one line in the cart, the next button is enabled.
        assertTrue(cart.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void itemRemovedFromTheCartStaysRemovedWhenTheCartIsReopened() throws Exception {
        SupplierSession supplier = new SupplierSession(server);
        long owner = supplier.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long cement = supplier.sku("Cement", 750), hw = supplier.hardware(owner, "Mjengo Hardware", cement);
        new SupplierSession(server).logIn("+254700000005", "Carol", SupplierSession.CUSTOMER);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The cart stores the SKU's JSON as the server lists it for this shop; the first entry of
        // data is the one cement SKU.
        String bag = supplier.call("GET", "skus/hardware/" + hw, null).getJSONArray("data").getJSONObject(0).toString();
        // Two adds of the same SKU make one cart line with a quantity of 2.
        Db.Companion.instance(context).addToCart(cement, hw, bag);
        Db.Companion.instance(context).addToCart(cement, hw, bag);
        Intent open = new Intent(context, CartActivity.class).putExtra("hardware_id", ID.Hardware.wrap(hw));

        CartActivity cart = launch(CartActivity.class, open);
        row(cart.findViewById(R.id.recycler), 0).findViewById(R.id.delete).performClick();
        // Deleting removes the whole line, even though its quantity is 2.
        assertEquals(0, ((RecyclerView) cart.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The first activity is finished so that the next launch is a new instance that has to
        // reload the cart.
        cart.finish();

        CartActivity again = launch(CartActivity.class, open);
        // The new activity reads the Db again, so a deletion made only in the first adapter would
        // show the line here.
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
