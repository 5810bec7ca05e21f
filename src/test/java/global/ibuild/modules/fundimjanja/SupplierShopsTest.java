/*
 * Walks a supplier through the shop screens with the backend server behind them. The first test
 * registers a shop through the form, with a picked place, a chosen photo and phone checks, then
 * inspects the stored record and the pending subscription dialog. The second lists the supplier's
 * shops on the dashboard, opens one, swipes a product away and undoes it, then recreates the list
 * and pulls to refresh. Results for the place and photo pickers are fed back through Robolectric
 * shadows. Lists are laid out with SupplierSession.row so their rows exist, and each step waits
 * for the server's answers before checking.
 */
package global.ibuild.modules.fundimjanja;

import static global.ibuild.modules.fundimjanja.SupplierSession.dialogTitle;
import static global.ibuild.modules.fundimjanja.SupplierSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.MyHardwareActivity;
import global.ibuild.modules.fundimjanja.Activities.RegisterHardware;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;

/** A supplier's own shops: registering one (it stays unsubscribed), listing them, opening one, deleting and re-adding a product. */
public class SupplierShopsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void supplierRegistersAShopThatStaysUnsubscribed() throws Exception {
        long owner = new SupplierSession(server).logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // the dashboard's "register hardware" item (NavListener 1002) opens the form without extras
        RegisterHardware form = launch(RegisterHardware.class, new Intent(app, RegisterHardware.class));
        ((EditText) form.findViewById(R.id.name)).setText("mjengo hardware");
        ((EditText) form.findViewById(R.id.phone)).setText("0711000111");
        // Name and phone are filled but no place has been picked yet, so finishing flags the
        // location field as required.
        form.findViewById(R.id.finish).performClick();
        assertEquals(form.getString(R.string.required_), ((EditText) form.findViewById(R.id.location_text)).getError().toString());

        form.findViewById(R.id.map_image).performClick();
        // The map picker is answered with a Place carrying an address and coordinates under the
        // "places/selected_place" extra; that address is what gets stored as the location.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("places/selected_place", Place.builder().setAddress("Kilimani, Nairobi").setLatLng(new LatLng(-1.29, 36.78)).build()));
        form.findViewById(R.id.photo).performClick();
        // The condition holds at once and the result is ignored; the call lets the app process
        // what the click queued before the "photos" fragment is looked up.
        waitFor(() -> true);
        DialogFragment choices = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("photos");
        // row lays out the choice list at 1080×1920 so its holders exist; the choice at position 1
        // is clicked, and the picker it starts is answered below with the PNG.
        row(choices.requireView().findViewById(R.id.recycler), 1).performClick();
        File picture = new File(app.getCacheDir(), "shop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 bitmap is written as a PNG to the cache, so the form receives a real file
            // URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) form.findViewById(R.id.phone)).setText("0711");
        form.findViewById(R.id.finish).performClick();
        // A four-digit phone number is refused with the format error.
        assertEquals(form.getString(R.string.incorrect_format), ((EditText) form.findViewById(R.id.phone)).getError().toString());
        ((EditText) form.findViewById(R.id.phone)).setText("0711000111");
        form.findViewById(R.id.finish).performClick();
        // The form finishes only once the corrected input is accepted.
        assertTrue(waitFor(form::isFinishing));

        Map<String, Object> shop = server.records("suppliermodule/hardware").get(0);
        // The name was typed in lower case and is stored as "Mjengo Hardware", with each word
        // capitalised.
        assertEquals("Mjengo Hardware", shop.get("name"));
        assertEquals(owner, ((Number) shop.get("user_id")).longValue());
        assertEquals("Kilimani, Nairobi", shop.get("location"));
        // A new shop is stored as pending, the unsubscribed state its page shows next.
        assertEquals("pending", shop.get("status"));
        assertNotNull(shop.get("image_url"));

        // its page shows the subscription as pending, and what activates it
        MyHardwareActivity mine = launch(MyHardwareActivity.class, new Intent(app, MyHardwareActivity.class)
                .putExtra("hardware_id", ID.Hardware.wrap(((Number) shop.get("id")).longValue())));
        TextView subscription = mine.findViewById(R.id.subscription);
        // The subscription label is filled only after the shop has loaded, so the test waits for
        // it.
        assertTrue(waitFor(() -> mine.getString(R.string.pending).equals(subscription.getText().toString())));
        subscription.performClick();
        // Clicking the pending label opens an alert titled "Hardware" plus the pending text, and
        // its message tells how to activate the shop.
        assertEquals("Hardware " + mine.getString(R.string.pending), dialogTitle());
        assertEquals(mine.getString(R.string.register_to_activate),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void supplierListsHisShopsOpensOneDeletesAndRestoresAProduct() throws Exception {
        SupplierSession sam = new SupplierSession(server);
        long owner = sam.logIn("+254700000010", "Sam", SupplierSession.SUPPLIER).getUuid().val();
        long cement = sam.sku("Cement", 750), hw = sam.hardware(owner, "Mjengo Hardware", cement);
        // A second shop with no products gives Sam two shops in his list.
        sam.hardware(owner, "Mjengo Annex");
        // This session never logs in, so its request has no token, and the shop belongs to user
        // 999; the count of 2 below shows this shop is left out of the list.
        new SupplierSession(server).hardware(999, "Someone Else's Shop");

        // the supplier's bottom menu item viewMyHardwares
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("direction", R.id.viewMyHardwares)).setup();
        DashboardActivity dashboard = screen.get();
        // The wait first checks that the refresh layout exists, then counts the rows, so it holds
        // only after the list has been attached and loaded.
        assertTrue(waitFor(() -> dashboard.findViewById(R.id.refresh) != null
                && ((RecyclerView) dashboard.findViewById(R.id.refresh).findViewById(R.id.recycler)).getAdapter().getItemCount() == 2));
        RecyclerView list = dashboard.findViewById(R.id.refresh).findViewById(R.id.recycler);
        // Row 0 is Mjengo Hardware, as the name check below confirms; follow answers the screen
        // that this click started.
        row(list, 0).performClick();
        MyHardwareActivity shop = (MyHardwareActivity) follow(dashboard);
        RecyclerView products = shop.findViewById(R.id.recycler);
        assertTrue(waitFor(() -> products.getAdapter().getItemCount() == 1)); // the shop's own answer names it
        assertTrue(waitFor(() -> "Mjengo Hardware".contentEquals(((TextView) shop.findViewById(R.id.name)).getText())));

        // swiping a product left deletes it; the snackbar's undo puts it back
        shop.onSwiped(products.findContainingViewHolder(row(products, 0)), ItemTouchHelper.LEFT, 0);
        // The delete removes the product link on the server and the row from the adapter.
        assertTrue(waitFor(() -> server.records("suppliermodule/hardwareproducts").size() == 0 && products.getAdapter().getItemCount() == 0));
        // The undo button is found in the snackbar that the deletion showed.
        View undo = shop.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        assertTrue(waitFor(() -> server.records("suppliermodule/hardwareproducts").size() == 1 && products.getAdapter().getItemCount() == 1));
        // The restored link points at the same sku and the same shop.
        assertEquals(cement, ((Number) server.records("suppliermodule/hardwareproducts").get(0).get("sku_id")).longValue());
        assertEquals(hw, ((Number) server.records("suppliermodule/hardwareproducts").get(0).get("hardware_id")).longValue());

        // the list recreated (rotation) lists the shops again, and a pull to refresh reloads them and stops
        screen.recreate();
        DashboardActivity again = screen.get();
        assertTrue(waitFor(() -> again.findViewById(R.id.refresh) != null
                && ((RecyclerView) again.findViewById(R.id.refresh).findViewById(R.id.recycler)).getAdapter().getItemCount() == 2));
        SwipeRefreshLayout refresh = again.findViewById(R.id.refresh);
        refresh.setRefreshing(true); // as the pull shows it, then the listener is told
        // The listener SwipeRefreshLayout keeps in its private mListener field is fetched by
        // reflection and called as a pull would call it; the wait passes once the reload turns the
        // spinner off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertTrue(waitFor(() -> !refresh.isRefreshing()));
    }
}
