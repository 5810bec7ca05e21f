package global.ibuild.modules.main_files.forms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/** Steps the form tests share: walking a FormActivity's pages, its sheets, calendar, map and file pickers. */
public abstract class FormSteps extends AppTest {
    protected static final String PIN = "1234"; // AppTest.logIn's
    protected static final long KENYA = 890 * 100_000_000_000L + 113;

    /** The user allows the location the forms ask for. */
    @org.junit.Before
    public void allowLocation() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A request to the backend replacement with the logged-in user's token. */
    protected JSONObject call(String method, String path, Object body) throws Exception {
        return call(method, path, body, token);
    }

    /** Logs in again (PINFragment.loginToApp) and keeps the new answer's user, e.g. with new wallet balances. */
    protected JSONObject relogin() throws Exception {
        JSONObject user = call("POST", "login", new JSONObject().put("username", phone).put("password", PIN)).getJSONObject("data").getJSONObject("user");
        SessionManager.session().setUser(UserModel.fromJson(user, true));
        return user;
    }

    /** Types into a TextInput and lets its 600 ms debounce pass. */
    protected static void type(View root, int id, String text) {
        ((TextInput) root.findViewById(id)).getInputView().setText(text);
        idle();
    }

    /** Next on the form, as the user taps it: only when the page has enabled it. */
    protected static void next(FormActivity form) {
        TextView next = form.findViewById(R.id.btn_next);
        assertTrue("Next is enabled on page " + form.getCurrentPosition(), waitFor(next::isEnabled));
        next.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The form page on screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(FormActivity form) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (T) form.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The device's fused location provider answers (no Google Play services here): the fix is
     * given to the page's own location callback, as the provider would.
     */
    protected static void locate(DocumentsForm docs, double lat, double lng) {
        locate(docs.getMLocationCallback(), lat, lng);
    }

    protected static void locate(com.google.android.gms.location.LocationCallback callback, double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        idle();
    }

    /** Taps the list row (or the view) whose text starts with this text, under root. */
    protected static void tap(View root, String text) {
        row(root, text).performClick();
        idle();
    }

    /** The list row (else the view) whose text starts with this text, under root. */
    protected static View row(View root, String text) {
        View hit = find(root, text), row = hit;
        assertTrue("\"" + text + "\" on screen", hit != null);
        while (row.getParent() instanceof View && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            row = (View) row.getParent();
        return row.getParent() instanceof androidx.recyclerview.widget.RecyclerView ? row : hit;
    }

    private static View find(View v, String text) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView && ((android.view.ViewGroup) v).getChildCount() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 1920);
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View hit = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Taps a field (a TextInput that opens a sheet), then the sheet's row with this text. */
    protected static void choose(View field, String text) {
        field.performClick();
        idle();
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Taps these days in turn (a start, then an end) on a form's date-range calendar (the platform CalendarView inside it). */
    protected static void tapDates(View root, java.time.LocalDate... days) throws Exception {
        android.widget.CalendarView calendar = (android.widget.CalendarView)
                ((android.view.ViewGroup) root.findViewById(R.id.calendarView)).getChildAt(0);
        Object delegate = org.robolectric.util.ReflectionHelpers.getField(calendar, "mDelegate");
        android.widget.CalendarView.OnDateChangeListener l = org.robolectric.util.ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        for (java.time.LocalDate d : days)
            l.onSelectedDayChange(calendar, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        idle();
    }

    /** Stores a Kenyan county with one sub-county, as the backend's location lists hold them. */
    protected void countyAndSubCounty(String county, String subCounty) throws Exception {
        JSONObject c = call("POST", "locations", new JSONObject().put("type", "counties").put("name", county).put("country_id", KENYA));
        call("POST", "locations", new JSONObject().put("type", "sub_counties").put("name", subCounty).put("county_id", c.getLong("data")));
    }

    /**
     * On a LocationForm page: picks county and sub-county from the sheets, then the spot on the
     * map picker (MapsLocationActivity, at the user's last known location) and confirms it.
     */
    protected static void pickLocation(FormActivity form, String county, String subCounty, double lat, double lng) throws Exception {
        View root = page(form).requireView();
        assertTrue(waitFor(() -> !((LocationForm) page(form)).getLoading()));
        choose(root.findViewById(R.id.county), county);
        assertTrue(waitFor(() -> !((LocationForm) page(form)).getLoading()));
        choose(root.findViewById(R.id.sub_county), subCounty);
        SessionManager.session().setUserLastKnownLocation(new JSONObject().put("lat", lat).put("lng", lng));
        root.findViewById(R.id.locationView).performClick();
        idle();
        android.content.Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        android.app.Activity maps = follow(form);
        maps.findViewById(R.id.btn_confirm).performClick();
        shadowOf(form).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(maps).getResultIntent());
        idle();
    }

    /** Money paid into a wallet: a deposit request the provider confirms (BackendServer.markPaid, the test's own call). */
    protected void fund(long walletId, long userId, int amount) throws Exception {
        JSONObject paid = call("POST", "payments/mpesadaraja/deposit", new JSONObject().put("amount", amount)
                .put("wallet_id", walletId).put("user_id", userId).put("type", "deposit"));
        assertTrue(stubserver.BackendServer.markPaid(paid.getJSONObject("data").getString("reference")));
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
