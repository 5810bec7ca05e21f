package global.ibuild.modules.jobs_module;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity;
import global.ibuild.modules.jobs_module.timesheets.JobDetailsFragment;
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetFragment;
import global.ibuild.modules.jobs_module.timesheets.singleworker.SingleJobWorkerViewTimeSheetFragment;
import global.ibuild.modules.jobs_module.fragments.ApplicationsListingFragment;
import global.ibuild.modules.jobs_module.fragments.JobListingFragment;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Jobs and timesheets tests: people are signed up and jobs posted through the backend
 * replacement's own API (as other devices would), and the app's session is filled from the log-in
 * answer the way PINFragment.processLoginData does.
 */
public abstract class JobsAppTest extends AppTest {
    protected static final String PIN = "4321";
    protected static final double LAT = -1.2864, LNG = 36.8172;

    /** A person of the backend: id, phone and session token. */
    protected static final class Person {
        public long id, businessId;
        public String phone, token;
        JSONObject login;
    }

    private int phones;

    /** Signs up a person with the role (and a business for roles that work as one), and logs in. */
    protected Person person(String firstName, UserRoleModel role, boolean business) throws Exception {
        Person p = new Person();
        p.phone = "+2547000000" + (10 + phones++);
        p.id = call("POST", "signup", new JSONObject().put("phone_no", p.phone).put("password", PIN)
                .put("first_name", firstName).put("last_name", "Tester").put("role_id", role.getId().toString())
                .put("country_id", ClientCountry.KENYA.ibuildCountryId()), null).getLong("data");
        p.token = logInAs(p).getJSONObject("data").getString("token");
        if (business) {
            p.businessId = call("POST", "businesses", new JSONObject().put("name", firstName + " Builders").put("country_id", ClientCountry.KENYA.ibuildCountryId())
                    .put("roles", new JSONArray().put(role.getId().toString())), p.token).getLong("data");
            logInAs(p);
        }
        return p;
    }

    private JSONObject logInAs(Person p) throws Exception {
        return p.login = call("POST", "login", new JSONObject().put("username", p.phone).put("password", PIN), null);
    }

    /**
     * The session after this person logged in with the role (as PINFragment.processLoginData fills
     * it), where LAT, LNG is their last location fix.
     */
    protected void useSession(Person p, UserRoleModel role) throws Exception {
        phone = p.phone;
        fillSession(p.login.getJSONObject("data"), role, PIN);
        SessionManager.session().setUserLastKnownLocation(new JSONObject().put("lat", LAT).put("lng", LNG));
    }

    protected static String at(long fromNowMillis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNowMillis));
    }

    protected static final long DAY = 86_400_000L;

    /** An open hourly job of the contractor's business at lat, lng, running from yesterday for ten days. */
    protected long postJob(Person contractor, String title, double lat, double lng) throws Exception {
        return call("POST", "jobs", new JSONObject().put("title", title).put("description", title + " for a block of flats")
                .put("business_id", contractor.businessId).put("status", "open").put("positions_open", 3)
                .put("start_date", at(-DAY)).put("end_date", at(10 * DAY)).put("number_of_days", 10)
                .put("skill_level", "apprentice").put("skill_name", title).put("payment_scheme", "hourly").put("rate_per_hour", 250).put("currency", "KES").put("hours_per_day", 8)
                .put("location_latitude", lat).put("location_longitude", lng).put("location_description", "Site " + title),
                contractor.token).getJSONObject("data").getLong("id");
    }

    /** The worker applied to the job and the contractor accepted: the worker is hired. */
    protected long hire(Person worker, Person contractor, long job) throws Exception {
        long application = call("POST", "jobapplications", new JSONObject().put("job_id", job), worker.token).getLong("data");
        call("PUT", "jobapplications/" + application + "/acceptance", new JSONObject(), contractor.token);
        return application;
    }

    protected static void locationOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The activity that from starts next (once it has started one), launched. */
    protected static Activity next(Activity from) throws ClassNotFoundException {
        waitFor(() -> {
            android.content.Intent started = shadowOf(from).peekNextStartedActivity();
            if (started != null && started.getComponent() == null) { // an outside app's screen: not followed
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return started != null;
        });
        return follow(from);
    }

    /** The first fragment of the type under the activity, searching child fragment managers. */
    protected static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        return find(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    protected static RecyclerView.ViewHolder row(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** The visible texts under the view, joined by "|". */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The contractor's job screen (as JobListingFragment opens it) once its timesheet tab lists the workers. */
    protected JobTimeSheetFragment timesheetTab(Person boss, long job) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra(ExtrasTag.job_id.name(), job).putExtra(ExtrasTag.business_id.name(), boss.businessId)
                .putExtra(ExtrasTag.name.name(), "Plastering").putExtra(ExtrasTag.viewContext.name(), JobDetailsFragment.ViewContext.TIMESHEETS);
        JobDetailsActivity details = launch(JobDetailsActivity.class, intent);
        assertTrue(waitFor(() -> {
            JobTimeSheetFragment f = fragment(details, JobTimeSheetFragment.class);
            RecyclerView workers = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler_view_workers);
            return workers != null && workers.getAdapter().getItemCount() > 0;
        }));
        return fragment(details, JobTimeSheetFragment.class);
    }

    private static int rows(Fragment f) {
        RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The contractor's dashboard on the timesheet of the hired worker of their one job: the jobs tab, the job's
     * "view applications", then the worker's "view timesheet"; its stages bar set up.
     */
    protected ActivityController<DashboardActivity> workerTimesheet() {
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        DashboardActivity home = screen.get();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_jobs);
        assertTrue(waitFor(() -> rows(fragment(home, JobListingFragment.class)) > 0));
        row(fragment(home, JobListingFragment.class).requireView().findViewById(R.id.recycler), 0).itemView.findViewById(R.id.btn_action).performClick();
        assertTrue(waitFor(() -> rows(fragment(home, ApplicationsListingFragment.class)) > 0));
        row(fragment(home, ApplicationsListingFragment.class).requireView().findViewById(R.id.recycler), 0).itemView.findViewById(R.id.btn_action).performClick();
        assertTrue(waitFor(() -> {
            SingleJobWorkerViewTimeSheetFragment f = fragment(home, SingleJobWorkerViewTimeSheetFragment.class);
            return f != null && f.getView() != null && shadowOf((SeekBar) f.getView().findViewById(R.id.seekbar)).getOnSeekBarChangeListener() != null;
        }));
        return screen;
    }
}
