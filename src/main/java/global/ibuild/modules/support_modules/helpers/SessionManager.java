/*
 * Hands out one process-wide session from session() and maps each value to a fixed preference key
 * through a few typed helpers, which turn IDs, dates, enums, JSON and currency amounts into stored
 * numbers or text and back. Beside the file it keeps in-memory state: the parsed signed-in user,
 * per-run caches of users, projects and businesses, repair answers and the picked Country. Debug
 * overrides are read once into a static JSONObject and feed the URL helpers that append search,
 * paging, language and debug arguments. A flush removes keys by prefix and empties the in-memory
 * caches together.
 */
package global.ibuild.modules.support_modules.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.mukesh.countrypicker.Country;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.libraries.enums.HasKey;
import global.ibuild.libraries.enums.JobApplicationType;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.libraries.enums.SpokenLanguage;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.fundimjanja.POJOs.User;
import global.ibuild.modules.projects_module.models.Projects_Model;
import global.ibuild.modules.projects_module.models.RepairCategoryModel;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.WalletModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's session: everything the screens hand to each other, kept in one SharedPreferences
 * file. Keys carry the level a flush clears them at: "v." what is being viewed and cached lists,
 * "a." the account in use (role, business, wallets, another user being registered), "u." the
 * signed-in user. Keys without a prefix are device settings (environment URL, permissions,
 * crash report) that no flush touches. Strings read "data" when unset where the callers test
 * for that marker. Debug overrides come from override.json in overridePropertiesDir().
 */
public class SessionManager {

    /** What a flush clears: each level names the key prefixes it removes. */
    public enum CacheFlushLevel {
        /**
         * Switching accounts drops what was viewed and the account in use but keeps the "u." keys,
         * so the same person stays signed in.
         */
        SWITCH_ACCOUNTS("v.", "a."),
        /**
         * Logout also removes the signed-in user's keys.
         */
        LOGOUT("v.", "a.", "u.");

        /**
         * Matched as key prefixes, so a key must start with one of these for a flush to reach it.
         */
        private final String[] prefixes;

        CacheFlushLevel(String... prefixes) {
            this.prefixes = prefixes;
        }
    }

    /** A conversion, so that method references can name a wrapper or a field. */
    private interface Convert<F, T> {
        T of(F from);
    }

    /**
     * Name of the single SharedPreferences file; a different name would leave every stored value
     * behind in the old file.
     */
    private static final String PREFS = "ibuild_session";
    /**
     * Created only by session() when null; for a new application it is emptied rather than
     * rebuilt, so references held elsewhere keep working.
     */
    private static SessionManager instance;
    /**
     * Weak, so that remembering the last activity does not keep a finished screen in memory.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    /**
     * Parsed override.json, null until first read; session() sets it back to null when the
     * application changes, so the new one's file is read.
     */
    private static JSONObject overrides;

    /**
     * An application context or null; with null, every preference access throws from prefs().
     */
    private Context context;
    /**
     * Parsed from "u.user" by getUser on first use and kept for the run.
     */
    private UserModel user;
    private List<RepairCategoryModel> repairSelectedQuestions;
    private List<RepairCategoryModel> repairFirstAnswers;
    private Country lastCountrySelected;
    /**
     * Per-run caches keyed by id; flushPrefsCache empties them at every level.
     */
    private final Map<ID.User, UserModel> users = new HashMap<>();
    private final Map<ID.Project, Projects_Model> projects = new HashMap<>();
    private final Map<ID.Business, Businesses_Model> businesses = new HashMap<>();

    /**
     * Keeps the application context rather than the one given, so an activity passed in is not
     * retained.
     */
    public SessionManager(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * One session per running application. A new application in the same process (as in each
     * test) gets it emptied, so whoever kept the session reads the new application's.
     */
    public static synchronized SessionManager session() {
        Context app = appContext();
        // A first call before any application exists still creates the instance, with a null
        // context.
        if (instance == null) {
            instance = new SessionManager(app);
        } else if (app != null && instance.context != app) {
            instance.context = app;
            instance.user = null;
            instance.repairSelectedQuestions = null;
            instance.repairFirstAnswers = null;
            instance.lastCountrySelected = null;
            instance.users.clear();
            instance.projects.clear();
            instance.businesses.clear();
            overrides = null;
        }
        return instance;
    }

    private static Context appContext() {
        // The running Application first: a manifest receiver may be made before AppController.onCreate
        // has run, while AppController's statics still name the application before it (as in tests).
        Context c = currentApplication();
        // When reflection yields nothing, AppController's instance is tried, then its stored
        // context.
        if (c == null) c = AppController.getInstance() != null ? AppController.getInstance() : AppController.getAppContext();
        return c == null ? null : c.getApplicationContext();
    }

    private static Context currentApplication() {
        try {
            // Calls ActivityThread.currentApplication through reflection; when the class or method
            // is not there, the result is null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        // Guards every read and write: a session used before any application context exists throws
        // here.
        if (context == null) throw new IllegalStateException("The session was used before the application started");
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    //region typed storage
    private String str(String key, String def) { return prefs().getString(key, def); }
    /**
     * Unset booleans read false.
     */
    private boolean bool(String key) { return prefs().getBoolean(key, false); }
    /**
     * Reads through getAll so a value stored as Integer or as Long both come back as a long;
     * anything else, or nothing, gives 0.
     */
    private long lng(String key) { Object v = prefs().getAll().get(key); return v instanceof Number ? ((Number) v).longValue() : 0L; }

    /** Stores null as removal; IDs as their number, enums by key, JSON, models and quantities as JSON text. */
    private void put(String key, Object v) {
        // Each call writes one key and applies it at once; SharedPreferences updates its in-memory
        // copy immediately, so the next read sees the value.
        SharedPreferences.Editor e = prefs().edit();
        // The order of tests matters: ID and Date become longs, and an enum implementing HasKey is
        // caught before the Enum branch and stored by its key, not its name. JSONObject, JSONArray
        // and any other object fall through to toString.
        if (v == null) e.remove(key);
        else if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
        else if (v instanceof Integer) e.putInt(key, (Integer) v);
        else if (v instanceof Long) e.putLong(key, (Long) v);
        else if (v instanceof ID) e.putLong(key, ((ID) v).val());
        else if (v instanceof Date) e.putLong(key, ((Date) v).getTime());
        else if (v instanceof HasKey) e.putString(key, ((HasKey) v).toKey());
        else if (v instanceof Enum) e.putString(key, ((Enum<?>) v).name());
        else if (v instanceof CurrencyQuantity) e.putString(key, cqJson((CurrencyQuantity) v));
        else e.putString(key, v.toString());
        e.apply();
    }

    /**
     * 0 is the unset marker: an id stored as 0 reads back as null.
     */
    private <T extends ID> T id(String key, Convert<Long, T> wrap) {
        long v = lng(key);
        return v == 0 ? null : wrap.of(v);
    }

    /**
     * The constant only gives access to fromKey; it is not a default, and an unset key returns
     * null.
     */
    @SuppressWarnings("unchecked")
    private <E extends HasKey> E keyed(String key, E anyConstant) {
        String s = str(key, null);
        return s == null ? null : (E) anyConstant.fromKey(s);
    }

    /**
     * A stored time of 0, or none, reads as no date.
     */
    private Date date(String key) {
        long v = lng(key);
        return v == 0 ? null : new Date(v);
    }

    /**
     * Text that is not valid JSON is reported and treated as unset rather than thrown to the
     * caller.
     */
    private JSONObject json(String key) {
        String s = str(key, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, key, s);
            return null;
        }
    }

    private JSONArray jsonArray(String key) {
        String s = str(key, null);
        try {
            return s == null ? null : new JSONArray(s);
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, key, s);
            return null;
        }
    }

    /**
     * Keeps the quantity as plain text so the BigDecimal comes back exactly. A null quantity or
     * currency leaves its name out, since JSONObject.put with null removes the name; cq then reads
     * a missing quantity as no amount.
     */
    private static String cqJson(CurrencyQuantity q) {
        try {
            return new JSONObject().put("quantity", q.getQuantity() == null ? null : q.getQuantity().toPlainString())
                    .put("currency", q.getCurrency() == null ? null : q.getCurrency().getId()).toString();
        } catch (JSONException e) {
            throw ExceptionHandler.asRuntime(e);
        }
    }

    private CurrencyQuantity cq(String key) {
        JSONObject o = json(key);
        // A stored {"quantity":"12.50"} with a currency id gives 12.50 in that currency; without
        // the currency name the quantity comes back with a null currency.
        if (o == null || !o.has("quantity")) return null;
        String currency = o.optString("currency", null);
        return new CurrencyQuantity(new BigDecimal(o.optString("quantity")), currency == null ? null : Currency.find(currency));
    }

    private WalletModel wallet(String key) {
        JSONObject o = json(key);
        return o == null ? null : WalletModel.fromJson(o);
    }

    /**
     * "data" is what setUserType stores to clear a role, so it and an unset key both give null.
     */
    private UserRoleModel role(String key) {
        String name = str(key, null);
        return name == null || "data".equals(name) ? null : UserRoleModel.find(name);
    }

    /**
     * Stored by canonical name, the same text role() looks up and getUserType returns.
     */
    private void putRole(String key, UserRoleModel role) { put(key, role == null ? null : role.getCanonicalName()); }

    /**
     * Asks the system on each call through the kept context.
     */
    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    //endregion

    //region device settings, never flushed
    public static String defaultBaseUrl() { return System.getProperty("ibuild.baseUrl", "http://localhost:8080/"); }
    /**
     * Unset reads "data", which parses as a URI with no scheme or authority;
     * getEnvironmentUrl(true), getFranchiseDomain and inProductionLikeEnvironment each handle that
     * case.
     */
    public String getEnvironmentUrl() { return str("environment_url", "data"); }
    public void setEnvironmentUrl(String url) { put("environment_url", url); }
    /** Base URL of the app's HTTP functions (chat list, unread count, group media, ...); unset, the hosts the code names. */
    public String getFunctionsUrl() { return str("functions_url", null); }
    public void setFunctionsUrl(String url) { put("functions_url", url); }

    /** A functions URL as the code names it ("https://functions.example/getChats"), on the functions URL when one is set. */
    public String functionsUrl(String url) {
        String base = getFunctionsUrl();
        return base == null ? url : base + url.substring(url.indexOf('/', "https://".length()) + 1);
    }

    /** With baseOnly, only scheme, host and port (no trailing slash), for server-relative media paths. */
    public String getEnvironmentUrl(boolean baseOnly) {
        String url = getEnvironmentUrl();
        if (!baseOnly) return url;
        try {
            URI u = new URI(url);
            // A URL with scheme, host, port and path gives back scheme, host and port only; a
            // value lacking scheme or authority, such as "data", comes back unchanged.
            return u.getScheme() == null || u.getRawAuthority() == null ? url : u.getScheme() + "://" + u.getRawAuthority();
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /** Host (and port) that stands in for "ibuild.localhost" in stored media links. */
    public String getFranchiseDomain() {
        try {
            String authority = new URI(getEnvironmentUrl()).getRawAuthority();
            // The authority keeps host and port together; with none, or on a parse failure, the
            // stored links keep "ibuild.localhost".
            return authority == null ? "ibuild.localhost" : authority;
        } catch (URISyntaxException e) {
            return "ibuild.localhost";
        }
    }

    public boolean inProductionLikeEnvironment() { return getEnvironmentUrl().startsWith("https://"); }
    public String getResentCrashMessage() { return str("resent_crash_message", "data"); }
    public void setResentCrashMessage(String message) { put("resent_crash_message", message); }
    /**
     * Unprefixed, so the push token survives logout and account switches.
     */
    public String getCurrentUserFirebaseToken() { return str("firebase_token", null); }
    public void setCurrentUserFirebaseToken(String token) { put("firebase_token", token); }
    public boolean isCameraPermissionGranted() { return granted(Manifest.permission.CAMERA); }
    public boolean isLocationPermissionGranted() { return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION); }
    /**
     * A stored grant answers true without asking the system; otherwise the runtime permission
     * decides. The audio check works the same way.
     */
    public boolean isExternalStoragePermissionGranted() { return bool("storage_permission") || granted(Manifest.permission.WRITE_EXTERNAL_STORAGE); }
    public void setIsExternalStoragePermissionGranted(boolean granted) { put("storage_permission", granted); }
    public boolean isAudioRecordingPermissionGranted() { return bool("audio_permission") || granted(Manifest.permission.RECORD_AUDIO); }
    public void setIsAudioRecordingPermissionGranted(boolean granted) { put("audio_permission", granted); }
    public String getUsername() { return str("username", "data"); }
    public void setUsername(String username) { put("username", username); }

    /** The picker's country object lives for the process; its code is kept for the ClientCountry. */
    public Country getLastCountrySelected() { return lastCountrySelected; }
    /**
     * Only the country code is stored, under an unprefixed key, so the ClientCountry survives
     * restarts and flushes while the Country object is gone after a restart.
     */
    public void setLastCountrySelected(Country country) { lastCountrySelected = country; put("last_country_code", country == null ? null : country.getCode()); }
    public ClientCountry getLastClientCountrySelected() { String c = str("last_country_code", null); return c == null ? null : ClientCountry.get(c); }

    /** Session values typed into the sign-in screen as a JSON object (support and testing). */
    public void externalInit(Context context, Fragment fragment, JSONObject data) {
        // Writes each key verbatim, so the JSON must use the session's own key names, prefixes
        // included.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null removes the key; numbers parsed as Integer or Long are stored as such, and
            // decimals and nested objects are stored as text.
            put(key, data.isNull(key) ? null : data.opt(key));
        }
    }

    /** Replays a saved session (WebView debugging): values arrive typed by the caller. */
    public void saveString(String key, Object value) { put(key, value == null ? null : value.toString()); }
    /**
     * The value must be a Number; saveLong has the same need.
     */
    public void saveInteger(String key, Object value) { put(key, value == null ? null : ((Number) value).intValue()); }
    public void saveLong(String key, Object value) { put(key, value == null ? null : ((Number) value).longValue()); }
    /**
     * Any text other than "true", in any case, stores false.
     */
    public void saveBoolean(String key, Object value) { put(key, value == null ? null : Boolean.valueOf(value.toString())); }
    //endregion

    //region debug overrides (override.json in overridePropertiesDir())
    public static File overridePropertiesDir() {
        // Without an application the system temp directory stands in; mkdirs creates the directory
        // before any file in it is looked up.
        Context c = appContext();
        File dir = c == null ? new File(System.getProperty("java.io.tmpdir")) : c.getFilesDir();
        dir.mkdirs();
        return dir;
    }

    public static boolean overridePropertiesExist() { return new File(overridePropertiesDir(), "override.json").isFile(); }

    private static String readOverrideFile(String fileName) {
        try {
            File f = new File(overridePropertiesDir(), fileName);
            if (!f.isFile()) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(f)) {
                byte[] buffer = new byte[8192];
                // Reads the whole file in 8 KB chunks and decodes it as UTF-8; a missing file
                // gives null, and a read error is reported and also gives null.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, fileName);
            return null;
        }
    }

    /** A JSON array kept in overridePropertiesDir(); empty when the file is absent or unreadable. */
    public static JSONArray readPropertiesFile(String fileName) {
        String text = readOverrideFile(fileName);
        try {
            return text == null ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, fileName);
            return new JSONArray();
        }
    }

    private static synchronized JSONObject overrides() {
        if (overrides == null) {
            // Before an application exists no file is read and an empty object is cached; it stays
            // empty until session() clears it for a new application.
            String text = appContext() == null ? null : readOverrideFile("override.json");
            try {
                overrides = text == null ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                ExceptionHandler.handleAndContinue(e, text);
                // Malformed override.json is reported once and then behaves as no overrides.
                overrides = new JSONObject();
            }
        }
        return overrides;
    }

    /** Drops every override for the rest of the run (after an SSL failure, say). */
    public static synchronized void resetAllDebugProperties() { overrides = new JSONObject(); }

    /**
     * Only present keys give a value: optDouble on a non-numeric value gives NaN, and optInt gives
     * 0.
     */
    private static Double overrideDouble(String key) { return overrides().has(key) ? overrides().optDouble(key) : null; }
    private static Integer overrideInt(String key) { return overrides().has(key) ? overrides().optInt(key) : null; }

    public static boolean staticIsInDebugMode() { return overrides().optBoolean("debug_mode"); }
    public boolean isInDebugMode() { return staticIsInDebugMode(); }
    /**
     * Both names read the same cached override, so neither reads the file after the first call.
     */
    public boolean isInDebugModeQuick() { return staticIsInDebugMode(); }
    public boolean useInsecureSockets() { return overrides().optBoolean("insecure_sockets"); }
    public boolean emulatePaymentServices() { return overrides().optBoolean("emulate_payment_services"); }
    /**
     * Null when the override file has no trace level.
     */
    public Integer httpTraceLevel() { return overrideInt("http_trace_level"); }
    public Integer enabledPreReleaseFeatures() { return overrideInt("pre_release_features"); }
    /**
     * The override is a bit mask: with pre_release_features 5 (binary 101), feature 4 is on and
     * feature 2 is off. No override leaves every feature off.
     */
    public boolean enablePreReleaseFeature(int feature) { Integer f = enabledPreReleaseFeatures(); return f != null && (f & feature) != 0; }
    public String getXdebugSessionStart() { return overrides().optString("xdebug_session_start", null); }
    public boolean getXdebugProfile() { return overrides().optBoolean("xdebug_profile"); }
    public Double getOverrideLatitude() { return overrideDouble("override_latitude"); }
    public Double getOverrideLongitude() { return overrideDouble("override_longitude"); }
    public SpokenLanguage getOverrideLanguage() { String l = overrides().optString("override_language", null); return l == null ? null : SpokenLanguage.get(l); }
    public String getMasquerade() { return overrides().optString("masquerade", null); }
    /**
     * Reads and parses account-switcher.json on every call; any non-empty array turns the mode on.
     */
    public boolean isInAccountSwitchMode() { return readPropertiesFile("account-switcher.json").length() > 0; }

    /** Adds the Xdebug arguments to a URL while a debug session is configured. */
    public String addXdebugArgs(String url) {
        String start = getXdebugSessionStart();
        // Appends with '?' or '&' as the URL needs: a URL with no query and a session value "ide"
        // gets "?XDEBUG_SESSION_START=ide", and with profiling also "&XDEBUG_PROFILE=1".
        if (start != null) url += (url.contains("?") ? "&" : "?") + "XDEBUG_SESSION_START=" + encode(start);
        if (getXdebugProfile()) url += (url.contains("?") ? "&" : "?") + "XDEBUG_PROFILE=1";
        return url;
    }

    /** A request stepped through a debugger gets ten minutes and no retry. */
    public void addXdebugArgs(Request<?> request) {
        // Timeout of 600000 ms, no retries and a backoff multiplier of 1.
        if (getXdebugSessionStart() != null) request.setRetryPolicy(new DefaultRetryPolicy(600000, 0, 1f));
    }
    //endregion

    //region URLs
    private static String encode(String s) {
        // Java guarantees UTF-8, so the checked exception is turned into a runtime one rather than
        // declared.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw ExceptionHandler.asRuntime(e);
        }
    }

    /** Search text and the page window (one row more than a page, which tells that more exist). */
    public static String addImportantGeneralArgsToAllEndpoints(String url, Boolean isSearchable, String searchString, Boolean isPageable, Integer currentPageNumber) {
        // Null or empty URLs come back unchanged, without the general arguments either.
        if (url == null || url.isEmpty()) return url;
        if (Boolean.TRUE.equals(isSearchable) && searchString != null && !searchString.trim().isEmpty())
            url += (url.contains("?") ? "&" : "?") + "search=" + encode(searchString.trim());
        // A URL that already names a limit keeps its own paging.
        if (Boolean.TRUE.equals(isPageable) && !url.contains("limit=")) {
            // Null or below-1 page numbers count as page 1. With 20 items per page, page 3 adds
            // "offset=40&limit=21".
            int perPage = Constants.getItemsLimitPerPage(), page = currentPageNumber == null || currentPageNumber < 1 ? 1 : currentPageNumber;
            url += (url.contains("?") ? "&" : "?") + "offset=" + (page - 1) * perPage + "&limit=" + (perPage + 1);
        }
        // Language and API version always go last, after search and paging.
        return AddOtherGeneralArgs(url);
    }

    /** Language and API version for requests that carry no headers of the app (uploads). */
    public static String AddOtherGeneralArgs(String url) {
        // An existing api_version marks a URL already processed, so a second call adds nothing.
        if (url == null || url.isEmpty() || url.contains("api_version=")) return url;
        url += (url.contains("?") ? "&" : "?") + "api_version=2&lang=" + encode(AppConfig.locale().getLanguage());
        // debug_mode=true is added only while the override file turns debug mode on.
        return staticIsInDebugMode() ? url + "&debug_mode=true" : url;
    }

    /**
     * Only a weak reference is kept, so the activity can still be collected.
     */
    public static void setLastActivity(Activity activity) { lastActivity = new WeakReference<>(activity); }

    private static Activity currentActivity() {
        Activity a = lastActivity.get();
        // When the weak reference is empty, the crash handler's record of the current activity is
        // used.
        return a == null && ExceptionHandler.getCurrentActivity() != null ? ExceptionHandler.getCurrentActivity().getActivity() : a;
    }

    public String getLastActivityClass() { Activity a = currentActivity(); return a == null ? null : a.getClass().getName(); }

    /** The fragment last added and still visible on the current screen. */
    public String getLastFragmentClass() {
        Activity a = currentActivity();
        List<Fragment> fragments = a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>();
        // Walks from the most recently added fragment backwards and returns the first visible one;
        // an activity that is not a FragmentActivity gives an empty list and so null.
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (fragments.get(i).isVisible()) return fragments.get(i).getClass().getName();
        return null;
    }
    //endregion

    //region flushing
    public void flushPrefsCache() { flushPrefsCache(CacheFlushLevel.SWITCH_ACCOUNTS); }

    public void flushPrefsCache(CacheFlushLevel level) {
        SharedPreferences.Editor e = prefs().edit();
        // Every matching key is removed through one editor, applied once at the end.
        for (String key : prefs().getAll().keySet())
            for (String prefix : level.prefixes)
                if (key.startsWith(prefix)) e.remove(key);
        e.apply();
        // In-memory caches are emptied at every level, so after a switch users, projects and
        // businesses are read afresh.
        users.clear();
        projects.clear();
        businesses.clear();
        repairSelectedQuestions = null;
        // Only logout drops the parsed user; on a switch it stays along with its stored "u." keys.
        if (level == CacheFlushLevel.LOGOUT) user = null;
    }

    /** Signs the user out of the session: everything but device settings goes. */
    public void unsetUser() { flushPrefsCache(CacheFlushLevel.LOGOUT); }

    /**
     * Removes the hours counter, so getAllMyHoursWorkedCOUNTERstr reads "0" again.
     */
    public void clearCounters() { put("a.hours_worked", null); }
    //endregion

    //region signed-in user ("u.")
    public boolean isLoggedIn() { return bool("u.logged_in"); }
    public void setLoggedIn(boolean loggedIn) { put("u.logged_in", loggedIn); }
    public boolean isFunderPrompted() { return bool("u.funder_prompted"); }
    public void setFunderPrompted(boolean prompted) { put("u.funder_prompted", prompted); }
    public boolean isRegistering() { return bool("u.registering"); }
    public void setRegistering(boolean registering) { put("u.registering", registering); }
    /**
     * Null when unset or stored as 0.
     */
    public ID.User getUserId() { return id("u.user_id", ID.User::wrap); }
    public void setUserId(ID.User id) { put("u.user_id", id); }
    public String getPassword() { return str("u.password", "data"); }
    public void setPassword(String password) { put("u.password", password); }
    public String getEmail() { return str("u.email", "data"); }
    public void setEmail(String email) { put("u.email", email); }
    public String getSessionAuthorizationToken() { return str("u.token", null); }
    public void setSessionAuthorizationToken(String token) { put("u.token", token); }
    /**
     * Null, empty text and the "data" marker all count as no token.
     */
    public boolean sessionAuthorizationTokenAvailable() { String t = getSessionAuthorizationToken(); return t != null && !t.isEmpty() && !"data".equals(t); }
    /** The same bearer token, under the names the supplier screens use. */
    public String getUserToken() { return getSessionAuthorizationToken(); }
    public String getUserApiToken() { return getSessionAuthorizationToken(); }
    /**
     * Stores milliseconds since the epoch as a long, as recordSuccessfulLogin does.
     */
    public void recordAuthorizationTokenSetTime() { put("u.token_time", System.currentTimeMillis()); }
    public void recordSuccessfulLogin() { put("u.last_login", System.currentTimeMillis()); }
    public void setUserJustResetPassword(boolean reset) { put("u.just_reset_password", reset); }
    public void setRegistrationFirstName(String name) { put("u.registration_first_name", name); }
    public void setRegistrationSecondName(String name) { put("u.registration_second_name", name); }
    public void setRegistrationPhoneNumber(String phone) { put("u.registration_phone", phone); }
    public String getRegistrationVerificationCode() { return str("u.verification_code", null); }
    public void setRegistrationVerificationCode(String code) { put("u.verification_code", code); }
    public String getUserNationalID() { return str("u.national_id", "data"); }
    public void setUserNationalID(String id) { put("u.national_id", id); }
    public String getUserHomeSubCounty() { return str("u.home_sub_county", "data"); }
    public void setUserHomeSubCounty(String subCounty) { put("u.home_sub_county", subCounty); }
    /**
     * keyed ignores which constant is passed; an unset language gives null, not the first
     * constant.
     */
    public SpokenLanguage getUserLanguage() { return keyed("u.language", SpokenLanguage.values()[0]); }
    public void setUserLanguage(SpokenLanguage language) { put("u.language", language); }
    /**
     * Null when unset: KENYA here only reaches ClientCountry's fromKey.
     */
    public ClientCountry getUserCountry() { return keyed("u.country", ClientCountry.KENYA); }
    public void setUserCountry(ClientCountry country) { put("u.country", country); }
    /**
     * Null when no country is stored.
     */
    public ID.Country getUserCountryId() { ClientCountry c = getUserCountry(); return c == null ? null : c.ibuildCountry(); }
    public String getLocalAvatarUri() { return str("u.local_avatar", "data"); }
    public void setLocalAvatarUri(String uri) { put("u.local_avatar", uri); }
    public String getLocalBusinessAvatarUri() { return str("u.local_business_avatar", "data"); }
    public void setLocalBusinessAvatarUri(String uri) { put("u.local_business_avatar", uri); }

    /** The user model is kept as the JSON it was read from and parsed again after a restart. */
    public UserModel getUser() {
        // Parses "u.user" on first use; later calls return the same object until setUser or a
        // logout replaces it.
        if (user == null) {
            JSONObject o = json("u.user");
            if (o != null) user = UserModel.fromJson(o, true);
        }
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
        // Stored as the model's JSON text; null removes it, while u.user_id stays as it was.
        put("u.user", user == null ? null : user.toJSON());
        // Only a user with a uuid updates u.user_id and the per-run user cache.
        if (user != null && user.getUuid() != null) {
            setUserId(user.getUuid());
            userMapPut(user.getUuid(), user);
        }
    }

    /** The phone and e-mail a new account was created with, for the one being registered. */
    public void assignEntryValuesToSession(User entry) {
        // While someone registers another user, phone and e-mail go to the "a.x_" keys instead of
        // the signed-in user's; a null e-mail leaves the stored one as it is.
        if (isRegisteringAnotherUser()) {
            setUsernameUserX(entry.getPhone());
            if (entry.getEmail() != null) setEmailUserX(entry.getEmail());
        } else {
            setUsername(entry.getPhone());
            if (entry.getEmail() != null) setEmail(entry.getEmail());
        }
    }

    /** Once the entry values are in, the sign-up goes on as a registration. */
    public void setEntryValues() { setRegistering(true); }

    /**
     * Each name getter gives "" with no user; getFullname, getLastName and getMiddleName otherwise
     * pass on whatever the model holds, null included.
     */
    public String getFullname() { UserModel u = getUser(); return u == null ? "" : u.getFull_name(); }
    public String getFirstName() { UserModel u = getUser(); return u == null || u.getFirst_name() == null ? "" : u.getFirst_name(); }
    public String getLastName() { UserModel u = getUser(); return u == null ? "" : u.getLast_name(); }
    public String getMiddleName() { UserModel u = getUser(); return u == null ? "" : u.getSurname(); }
    public ID.Document getAvatar() { UserModel u = getUser(); return u == null ? null : u.getAvatar(); }
    public String getAvatar_url() { UserModel u = getUser(); return u == null || u.getAvatar_url() == null ? "" : u.getAvatar_url(); }
    public String getAvatar_default() { UserModel u = getUser(); return u == null ? null : u.getAvatar_default(); }
    public String getUserReferralCode() { UserModel u = getUser(); return u == null ? null : u.getReferral_code(); }
    /**
     * An owner avatar never set falls back to the user's avatar URL.
     */
    public String getOwnerAvatar() { String a = str("u.owner_avatar", "data"); return "data".equals(a) ? getAvatar_url() : a; }
    public void setOwnerAvatar(String avatar) { put("u.owner_avatar", avatar); }

    /** Users read so far this run (UserModel.fromJson keeps them here), the signed-in one included. */
    public UserModel userMapGet(ID.User id) {
        UserModel u = id == null ? null : users.get(id);
        // An id missing from the cache that matches the signed-in user's uuid is answered with the
        // signed-in model.
        return u == null && id != null && user != null && id.is(user.getUuid()) ? user : u;
    }

    /**
     * Null ids are ignored; a null model is stored as a mapping to null.
     */
    public void userMapPut(ID.User id, UserModel model) { if (id != null) users.put(id, model); }

    public JSONObject UserDataMapGet(ID.User id) { UserModel u = userMapGet(id); return u == null ? null : u.toJSON(); }

    public ClientCountry defaultUserCountry() {
        ClientCountry c = ClientCountry.get(Locale.getDefault().getCountry());
        // A device locale that maps to _OTHER is taken as Kenya; otherwise the locale's country is
        // used.
        return c == ClientCountry._OTHER ? ClientCountry.KENYA : c;
    }

    /**
     * The user's stored country wins; only when none is stored does the device locale decide.
     */
    public ClientCountry defaultBusinessCountry() { ClientCountry c = getUserCountry(); return c != null ? c : defaultUserCountry(); }

    /** {lat, lng} as last recorded (the debug override wins); null when there is none. */
    public JSONObject getUserLastKnownLocation() {
        Double lat = getOverrideLatitude(), lng = getOverrideLongitude();
        // Only both overrides together replace the stored location; one alone is ignored.
        if (lat == null || lng == null) return json("last_location");
        try {
            return new JSONObject().put("lat", lat).put("lng", lng);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setUserLastKnownLocation(JSONObject location) { put("last_location", location); }

    public void addUserLastKnownLocation(JSONObject body, String latitudeKey, String longitudeKey) {
        JSONObject location = getUserLastKnownLocation();
        if (location == null) return;
        try {
            // Writes under the caller's key names; with no location the body is left unchanged.
            body.put(latitudeKey, location.getDouble("lat")).put(longitudeKey, location.getDouble("lng"));
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, body, location);
        }
    }
    //endregion

    //region account in use ("a.")
    public UserRoleModel getUserTypeCurrentlyLoggedIn() { return role("a.user_type"); }
    public void setUserTypeCurrentlyLoggedIn(UserRoleModel role) { putRole("a.user_type", role); }
    /** The raw role name behind getUserTypeCurrentlyLoggedIn; "data" unsets it. */
    public String getUserType() { return str("a.user_type", "data"); }
    public void setUserType(String roleName) { put("a.user_type", roleName); }
    /**
     * Stored as the role's id and looked up again through Roles_Model.find on each read.
     */
    public Roles_Model getCurrentUserRole() { ID.Role r = getCurrentUserRoleID(); return r == null ? null : Roles_Model.find(r); }
    public void setCurrentUserRole(Roles_Model role) { put("a.current_role", role == null ? null : role.getId()); }
    public ID.Role getCurrentUserRoleID() { return id("a.current_role", ID.Role::wrap); }
    public ID.Role getRole_ID_OfUserInBusinessCurrentlyLoggedIn() { return id("a.business_role", ID.Role::wrap); }
    public void setRole_ID_OfUserInBusinessCurrentlyLoggedIn(ID.Role role) { put("a.business_role", role); }
    /**
     * Empty text, not "data", when unset.
     */
    public String getPermissionsOfCurrentUser() { return str("a.permissions", ""); }
    public void setPermissionsOfCurrentUser(String permissions) { put("a.permissions", permissions); }
    public boolean isProfessional() { return bool("a.professional"); }
    public void setIsProfessional(boolean professional) { put("a.professional", professional); }
    public boolean isRegisteringAnotherUser() { return bool("a.registering_another"); }
    public void setRegisteringAnotherUser(boolean registering) { put("a.registering_another", registering); }
    /**
     * Stored as the currency's id and looked up with Currency.find on read.
     */
    public Currency getCurrentUserCurrency() { String c = str("a.currency", null); return c == null ? null : Currency.find(c); }
    public void setCurrentUserCurrency(Currency currency) { put("a.currency", currency == null ? null : currency.getId()); }
    public boolean getIsContractorCancelledVerificationRemindersForCurrentSession() { return bool("a.verification_reminders_off"); }
    public void setIsContractorCancelledVerificationRemindersForCurrentSession(boolean off) { put("a.verification_reminders_off", off); }
    /**
     * Read with getInt, so the value must be stored as an Integer, as setAllMyHoursWorkedCOUNTER
     * does; unset gives "0".
     */
    public String getAllMyHoursWorkedCOUNTERstr() { return String.valueOf(prefs().getInt("a.hours_worked", 0)); }
    public void setAllMyHoursWorkedCOUNTER(int hours) { put("a.hours_worked", hours); }
    public JSONObject getAllUserRolesData() { return json("a.roles_data"); }
    public void setAllUserRolesData(JSONObject data) { put("a.roles_data", data); }

    // business logged in
    public ID.Business getBusinessLoggedInId() { return id("a.business_id", ID.Business::wrap); }
    public void setBusinessLoggedInId(ID.Business id) { put("a.business_id", id); }
    public String getBusinessProfileUrl() { return str("a.business_profile_url", null); }
    public void setBusinessProfileUrl(String url) { put("a.business_profile_url", url); }
    public boolean isCurrentBusinessLoggedInNCAVerified() { return bool("a.business_nca_verified"); }
    public void setIsCurrentBusinessLoggedInNCAVerified(boolean verified) { put("a.business_nca_verified", verified); }
    public String getBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER() { return str("a.business_nca_no", ""); }
    public void setBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(String number) { put("a.business_nca_no", number); }
    public String getBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER() { return str("a.business_kfmb_no", ""); }
    public void setBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(String number) { put("a.business_kfmb_no", number); }

    /**
     * Caches the model before storing its id, so the name, address and contact getters, which read
     * the cache, find it. business must not be null.
     */
    public void setBusinessLoggedIn(Businesses_Model business) {
        businessMapPut(business.getId(), business);
        setBusinessLoggedInId(business.getId());
        setBusinessProfileUrl(business.getProfileUrl());
        setIsCurrentBusinessLoggedInNCAVerified(business.isNca_verified());
        setBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(business.getNca_reg_no());
        setBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(business.getKfmb_reg_no());
    }

    /** Details of the logged-in business come from its model as last read; "data" when it is not known. */
    private String loggedInBusiness(Convert<Businesses_Model, String> field) {
        Businesses_Model b = businessMapGet(getBusinessLoggedInId());
        String v = b == null ? null : field.of(b);
        // An unknown business and a null field both give "data", the marker callers test for.
        return v == null ? "data" : v;
    }

    public String getBusinessCurrentlyLoggedIn_NAME() { return loggedInBusiness(Businesses_Model::getName); }
    public String getBusinessCurrentlyLoggedIn_ADDRESS() { return loggedInBusiness(Businesses_Model::getPhysical_address); }
    public String getBusinessCurrentlyLoggedIn_EMAIL() { return loggedInBusiness(Businesses_Model::getEmail_address); }
    public String getBusinessCurrentlyLoggedIn_MOBILE() { return loggedInBusiness(Businesses_Model::getPhone_no); }
    public String getBusinessCurrentlyLoggedIn_DESCRIPTION() { return loggedInBusiness(Businesses_Model::getDescription); }
    /**
     * False when the business was not cached this run.
     */
    public boolean isBusinessKFMBVerified() { Businesses_Model b = businessMapGet(getBusinessLoggedInId()); return b != null && b.isKfmb_verified(); }

    // wallets
    public WalletModel getCurrentPersonalWallet() { return wallet("a.personal_wallet"); }
    /**
     * Stores the wallet under its own key and also makes it the current wallet, with its available
     * balance.
     */
    public void setCurrentPersonalWallet(WalletModel wallet) { put("a.personal_wallet", wallet == null ? null : wallet.toJSON()); makeCurrent(wallet); }
    public WalletModel getCurrentBusinessWallet() { return wallet("a.business_wallet"); }
    public void setCurrentBusinessWallet(WalletModel wallet) { put("a.business_wallet", wallet == null ? null : wallet.toJSON()); makeCurrent(wallet); }

    /** The wallet last loaded or chosen becomes the current one, filed as personal or business by its owner. */
    public void setCurrentWallet(WalletModel wallet) {
        // A wallet with no user id is filed as the business's; any other, null included, as
        // personal, so null clears the personal and current wallet keys.
        if (wallet != null && wallet.getUser_id() == null) setCurrentBusinessWallet(wallet);
        else setCurrentPersonalWallet(wallet);
    }

    private void makeCurrent(WalletModel w) {
        put("a.wallet", w == null ? null : w.toJSON());
        // The available balance comes from available_amount when present; otherwise, only with
        // both current and held amounts, from the model's available-balance quantity; else the key
        // is removed.
        setCurrentWalletAvailableBalance(w == null ? null : w.getAvailable_amount() != null ? new CurrencyQuantity(w.getAvailable_amount(), w.getCurrencyObject())
                : w.getCurrent_balance() != null && w.getHeld_amount() != null ? w.getAvailableBalanceQuantity() : null);
    }

    public CurrencyQuantity getCurrentWalletAvailableBalance() { return cq("a.wallet_available"); }
    public void setCurrentWalletAvailableBalance(CurrencyQuantity balance) { put("a.wallet_available", balance); }
    /**
     * Read from the current wallet's stored JSON; null with no wallet or no current balance.
     */
    public CurrencyQuantity getCurrentWalletBalance() { WalletModel w = wallet("a.wallet"); return w == null || w.getCurrent_balance() == null ? null : w.getCurrentBalanceQuantity(); }

    /** Takes a payment off the paying wallet (the current one by default) until the next balance load. */
    public void subtractFunds(CurrencyQuantity amount, Runnable then, WalletModel wallet) {
        WalletModel w = wallet != null ? wallet : wallet("a.wallet");
        // Read before the wallet is rewritten, because setCurrentWallet below stores a fresh
        // available balance that would otherwise be the one reduced.
        CurrencyQuantity available = getCurrentWalletAvailableBalance();
        // Subtracts only when there is an amount and a wallet with JSON and a current balance;
        // otherwise no wallet is rewritten.
        if (amount != null && w != null && w.toJSON() != null && w.getCurrent_balance() != null) {
            try {
                JSONObject o = new JSONObject(w.toJSON().toString());
                // available_amount is removed so makeCurrent cannot keep the pre-payment figure: a
                // current balance of 1000 paying 250 is stored as 750.
                o.put("current_balance", w.getCurrent_balance().subtract(amount.getQuantity()).toPlainString()).remove("available_amount");
                // The changed copy becomes the current wallet, filed as personal or business by
                // its user id.
                setCurrentWallet(WalletModel.fromJson(o));
            } catch (JSONException e) {
                ExceptionHandler.handleAndContinue(e, amount, w);
            }
        }
        // Replaces the balance makeCurrent just stored: an available 800 before a payment of 250
        // is stored as 550, in the earlier currency.
        if (amount != null && available != null)
            setCurrentWalletAvailableBalance(new CurrencyQuantity(available.getQuantity().subtract(amount.getQuantity()), available.getCurrency()));
        // then runs in every case, even when nothing could be subtracted.
        if (then != null) then.run();
    }

    // another user being registered by the signed-in one
    public String getUsernameUserX() { return str("a.x_username", "data"); }
    /**
     * The "a.x_" keys describe the user being registered and go with an account switch or a
     * logout.
     */
    public void setUsernameUserX(String username) { put("a.x_username", username); }
    public String getEmailUserX() { return str("a.x_email", null); }
    public void setEmailUserX(String email) { put("a.x_email", email); }
    public String getFirstNameUserX() { return str("a.x_first_name", null); }
    public void setFirstNameUserX(String name) { put("a.x_first_name", name); }
    public String getSurnameUserX() { return str("a.x_surname", null); }
    public void setSurnameUserX(String name) { put("a.x_surname", name); }
    public ID.User getUserIdUserX() { return id("a.x_user_id", ID.User::wrap); }
    public void setUserIdUserX(ID.User id) { put("a.x_user_id", id); }
    public UserRoleModel getUserTypeUserX() { return role("a.x_user_type"); }
    public void setUserTypeUserX(UserRoleModel role) { putRole("a.x_user_type", role); }
    public ID.Role getUserTypeUserXID() { return id("a.x_role_id", ID.Role::wrap); }
    public void setUserTypeUserXID(ID.Role role) { put("a.x_role_id", role); }
    /**
     * Stored as a role id and looked up through Roles_Model.find on each read.
     */
    public Roles_Model getCurrentUserXRole() { ID.Role r = id("a.x_current_role", ID.Role::wrap); return r == null ? null : Roles_Model.find(r); }
    public void setCurrentUserXRole(Roles_Model role) { put("a.x_current_role", role == null ? null : role.getId()); }
    public JSONObject getAllUserXRolesData() { return json("a.x_roles_data"); }
    public void setAllUserXRolesData(JSONObject data) { put("a.x_roles_data", data); }
    public void setUserXSessionAuthorizationToken(String token) { put("a.x_token", token); }
    public ID.Business getBusinessXCurrentlyLoggedIn_ID() { return id("a.x_business_id", ID.Business::wrap); }
    public void setBusinessXCurrentlyLoggedIn_ID(ID.Business id) { put("a.x_business_id", id); }
    public String getBusinessXName() { return str("a.x_business_name", null); }
    public void setBusinessXName(String name) { put("a.x_business_name", name); }
    /**
     * The same stored value as getBusinessXName.
     */
    public String getKeyBusinessXName() { return getBusinessXName(); }
    public String getTemporaryBusiness_NAME() { return str("a.temporary_business_name", null); }
    public void setTemporaryBusiness_NAME(String name) { put("a.temporary_business_name", name); }
    public String getBusinessXDESCRIPTION() { return str("a.x_business_description", null); }
    public void setBusinessXDESCRIPTION(String description) { put("a.x_business_description", description); }
    public String getBusinessXEMAIL() { return str("a.x_business_email", null); }
    public void setBusinessXEMAIL(String email) { put("a.x_business_email", email); }
    public String getBusinessXMOBILE() { return str("a.x_business_mobile", null); }
    public void setBusinessXMOBILE(String mobile) { put("a.x_business_mobile", mobile); }
    public String getBusinessXADDRESS() { return str("a.x_business_address", null); }
    public void setBusinessXADDRESS(String address) { put("a.x_business_address", address); }
    public String getBusinessX_NCA_REGISTRATION_NUMBER() { return str("a.x_business_nca_no", null); }
    public void setBusinessX_NCA_REGISTRATION_NUMBER(String number) { put("a.x_business_nca_no", number); }
    public String getBusinessX_KFMB_REGISTRATION_NUMBER() { return str("a.x_business_kfmb_no", null); }
    public void setBusinessX_KFMB_REGISTRATION_NUMBER(String number) { put("a.x_business_kfmb_no", number); }

    // timesheet clock of the worker on this device
    public Date getTimesheetClockInTime() { return date("a.clock_in"); }
    /**
     * Times are kept as milliseconds; 0 or unset reads as null.
     */
    public void saveTimesheetClockInTime(Date time) { put("a.clock_in", time); }
    public Date getTimesheetPauseTime() { return date("a.pause"); }
    public void saveTimesheetPauseTime(Date time) { put("a.pause", time); }
    /**
     * 0 when unset.
     */
    public long getTimesheetDelay() { return lng("a.timesheet_delay"); }
    public void setTimesheetDelay(long delayMillis) { put("a.timesheet_delay", delayMillis); }
    //endregion

    //region what is being viewed, and cached lists ("v.")
    public Projects_Model projectMapGet(ID.Project id) { return projects.get(id); }
    /**
     * A null project removes the entry.
     */
    public void projectMapPut(ID.Project id, Projects_Model project) { if (project == null) projects.remove(id); else projects.put(id, project); }
    /**
     * A null id gives null without touching the map.
     */
    public Businesses_Model businessMapGet(ID.Business id) { return id == null ? null : businesses.get(id); }
    /**
     * Unlike userMapPut, a null id is not skipped and becomes a key of the map.
     */
    public void businessMapPut(ID.Business id, Businesses_Model business) { businesses.put(id, business); }

    /**
     * Like every "v." value, the project being viewed goes with any flush.
     */
    public ID.Project getProjectBeingViewedID() { return id("v.project_id", ID.Project::wrap); }
    public void setProjectBeingViewedID(ID.Project id) { put("v.project_id", id); }
    public String getProjectBeingViewedNAME() { return str("v.project_name", "data"); }
    public void setProjectBeingViewedNAME(String name) { put("v.project_name", name); }
    /**
     * REPAIR only reaches fromKey; unset reads null.
     */
    public ProjectType getProjectBeingViewedTYPE() { return keyed("v.project_type", ProjectType.REPAIR); }
    public void setProjectBeingViewedTYPE(ProjectType type) { put("v.project_type", type); }
    public ExpressionOfInterestStatus getProjectBeingViewedInterestStatus() { return keyed("v.project_interest", ExpressionOfInterestStatus.UNKNOWN); }
    public void setProjectBeingViewedInterestStatus(ExpressionOfInterestStatus status) { put("v.project_interest", status); }
    public ExpressionOfInterestStatus getExpressionOfInterestStatus() { return keyed("v.interest_status", ExpressionOfInterestStatus.UNKNOWN); }
    public void setExpressionOfInterestStatus(ExpressionOfInterestStatus status) { put("v.interest_status", status); }
    public boolean isProjectBeingViewedASubProject() { return bool("v.project_is_sub"); }
    public void setIsProjectBeingViewedASubProject(boolean sub) { put("v.project_is_sub", sub); }
    public boolean isCurrentContractorOwnerOfThisSubProject() { return bool("v.owns_sub_project"); }
    public void setIsCurrentContractorOwnerOfThisSubProject(boolean owner) { put("v.owns_sub_project", owner); }
    public boolean isProjectHavingDocuments() { return bool("v.project_has_documents"); }
    public void setIsProjectHavingDocuments(boolean has) { put("v.project_has_documents", has); }
    public JSONObject getProjectSectionsData() { return json("v.sections"); }
    public void setProjectSectionsData(JSONObject data) { put("v.sections", data); }
    public JSONObject getProjectServicesData() { return json("v.services"); }
    public void setProjectServicesData(JSONObject data) { put("v.services", data); }
    public JSONObject getSkillsData() { return json("v.skills"); }
    public void setSkillsData(JSONObject data) { put("v.skills", data); }
    public JSONObject getSkillLevelsData() { return json("v.skill_levels"); }
    public void setSkillLevelsData(JSONObject data) { put("v.skill_levels", data); }
    public JSONObject getStabilizationRepairTypeData() { return json("v.stabilization_repair_types"); }
    public void setStabilizationRepairTypeData(JSONObject data) { put("v.stabilization_repair_types", data); }
    public JSONObject getPieceWorkUnits() { return json("v.piecework_units"); }
    public void setPieceWorkUnits(JSONObject data) { put("v.piecework_units", data); }
    public JSONObject getAllUserProjects() { return json("v.all_user_projects"); }
    public void setAllUserProjects(JSONObject data) { put("v.all_user_projects", data); }
    public JSONObject getAllMaterialsDATA() { return json("v.all_materials"); }
    public void setAllMaterialsDATA(JSONObject data) { put("v.all_materials", data); }
    public JSONObject getAllTransactioChargesData() { return json("v.transaction_charges"); }
    public void setAllTransactioChargesData(JSONObject data) { put("v.transaction_charges", data); }
    public JSONObject getInternationalizationData() { return json("v.internationalization"); }
    public void setInternationalizationData(JSONObject data) { put("v.internationalization", data); }
    public JSONObject getGalleryDataStores() { return json("v.gallery"); }
    public void setGalleryDataStores(JSONObject data) { put("v.gallery", data); }
    public JSONArray getImagesBeingViewedJSON() { return jsonArray("v.images_viewed"); }
    public void setImagesBeingViewedJSON(JSONArray images) { put("v.images_viewed", images); }
    public String getPaymentGatewaysDATA() { return str("v.payment_gateways", "data"); }
    public void setPaymentGatewaysDATA(String data) { put("v.payment_gateways", data); }
    public String getWorkersListData() { return str("v.workers_list", "data"); }
    public void setWorkersListData(String data) { put("v.workers_list", data); }
    public JSONObject getCurrentUserRatingsData() { return json("v.my_ratings"); }
    public void setCurrentUserRatingsData(JSONObject data) { put("v.my_ratings", data); }
    public void setUserbeingViewedRatingsData(JSONObject data) { put("v.viewed_ratings", data); }
    public List<Businesses_Model> getFunderBusinessees() {
        List<Businesses_Model> list = new ArrayList<>();
        JSONObject o = json("v.funders");
        JSONArray a = o == null ? null : o.optJSONArray("data");
        // Reads the "data" array of the stored response, skipping entries that are not objects;
        // with no response or no array the list is empty, and entries are parsed anew on each
        // call.
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(Businesses_Model.fromJson(a.optJSONObject(i)));
        return list;
    }
    public void setFunderBusinessees(JSONObject response) { put("v.funders", response); }

    // not written by any caller yet: read as stored
    public String getAllUsersData() { return str("v.all_users", ""); }
    public JSONObject getAllWorkerTimesheetSpecs() { return json("v.worker_timesheet_specs"); }
    public JSONObject getCurrentJobbeingViewedData() { return json("v.job_data"); }
    public JSONObject getCurrentBidBeingPostedData() { return json("v.bid_being_posted"); }
    public String getCurrentUserBeingPaid_NAME() { return str("v.user_being_paid_name", null); }
    /**
     * Read through cq, so a stored amount comes back only when it has a quantity.
     */
    public CurrencyQuantity getAmountBeingTransactedCurrently() { return cq("v.amount_transacted"); }
    public void setAmountBeingTransactedCurrently(CurrencyQuantity amount) { put("v.amount_transacted", amount); }
    /**
     * Unset reads null; the first constant only reaches fromKey.
     */
    public TransactionType getCurrentUserTransactionType() { return keyed("v.transaction_type", TransactionType.values()[0]); }
    public void setCurrentUserTransactionType(TransactionType type) { put("v.transaction_type", type); }
    public boolean IsSuperAdminBeingAdded() { return bool("v.adding_super_admin"); }

    // project creation
    public JSONObject getProjectCreationDetailsJSON() { return json("v.project_creation"); }
    public void setProjectCreationDetailsJSON(JSONObject details) { put("v.project_creation", details); }
    public ProjectType getSelectedProjectType() { return keyed("v.selected_project_type", ProjectType.REPAIR); }
    public void setSelectedProjectType(ProjectType type) { put("v.selected_project_type", type); }
    public boolean getIsProjectBeingCreatedASubProject() { return bool("v.creating_sub_project"); }
    public void setIsProjectBeingCreatedASubProject(boolean sub) { put("v.creating_sub_project", sub); }
    public void setIsUserCurrentlyAddingAProject(boolean adding) { put("v.adding_project", adding); }
    public JSONArray getSelectedItemsArray() { return jsonArray("v.selected_items"); }
    public void setSelectedItemsArray(JSONArray items) { put("v.selected_items", items); }
    public JSONArray getSelectedItemsArrayIDs() { return jsonArray("v.selected_item_ids"); }
    public void setSelectedItemsArrayIDs(JSONArray ids) { put("v.selected_item_ids", ids); }
    public JSONArray getSelectedItemsServicesIDs() { return jsonArray("v.selected_service_ids"); }
    public void setSelectedItemsServicesIDs(JSONArray ids) { put("v.selected_service_ids", ids); }
    public JSONArray getCompletedItemsArray() { return jsonArray("v.completed_items"); }
    public void setCompletedItemsArray(JSONArray items) { put("v.completed_items", items); }
    public JSONArray getCompletedItemsArrayIDs() { return jsonArray("v.completed_item_ids"); }
    public void setCOMPLETEDItemsArrayIDs(JSONArray ids) { put("v.completed_item_ids", ids); }
    public JSONObject getProjectRepairCategory() { return json("v.repair_category"); }
    public void setProjectRepairCategory(JSONObject category) { put("v.repair_category", category); }
    /** Kept for the run only: the answer models have no JSON form. */
    public List<RepairCategoryModel> getRepairSelectedQuestions() { return repairSelectedQuestions; }
    public void setRepairSelectedQuestions(List<RepairCategoryModel> questions) { repairSelectedQuestions = questions; }
    public List<RepairCategoryModel> getRepairFirstAnswers() { return repairFirstAnswers; }
    public void setRepairFirstAnswers(List<RepairCategoryModel> answers) { repairFirstAnswers = answers; }

    // quotations and bids
    public ID.QuotationRequest getQuotationRequestbeingViewedID() { return id("v.quotation_request_id", ID.QuotationRequest::wrap); }
    public void setQuotationRequestbeingViewedID(ID.QuotationRequest id) { put("v.quotation_request_id", id); }
    public String getQuotationRequestTypeBeingSent() { return str("v.quotation_request_type", ""); }
    public void setQuotationRequestTypeBeingSent(String type) { put("v.quotation_request_type", type); }
    public JSONObject getQuickQuotationSummaryData() { return json("v.quotation_summary"); }
    public void setQuickQuotationSummaryData(JSONObject data) { put("v.quotation_summary", data); }

    // milestones and their bill of quantities
    public ID.Milestone getMilestoneBeingViewed_ID() { return id("v.milestone_id", ID.Milestone::wrap); }
    public void setMilestoneBeingViewed_ID(ID.Milestone id) { put("v.milestone_id", id); }
    public String getMilestoneBeingViewed_NAME() { return str("v.milestone_name", null); }
    public void setMilestoneBeingViewed_NAME(String name) { put("v.milestone_name", name); }
    /**
     * Stored as JSON text with the quantity in plain form.
     */
    public CurrencyQuantity getMilestoneBeingViewed_TOTAL() { return cq("v.milestone_total"); }
    public void setMilestoneBeingViewed_TOTAL(CurrencyQuantity total) { put("v.milestone_total", total); }
    public ID.Business getMilestoneBeingViewed_Business_ID() { return id("v.milestone_business_id", ID.Business::wrap); }
    public void setMilestoneBeingViewed_Business_ID(ID.Business id) { put("v.milestone_business_id", id); }
    public String getMilestoneBeingViewed_BUSSINESS_NAME() { return str("v.milestone_business_name", null); }
    public void setMilestoneBeingViewed_BUSSINESS_NAME(String name) { put("v.milestone_business_name", name); }
    public String getMilestoneCurrentProcess() { return str("v.milestone_process", "data"); }
    public void setMilestoneCurrentProcess(String process) { put("v.milestone_process", process); }
    public boolean isCurrentContractorOwnerOfThisMilestone() { return bool("v.owns_milestone"); }
    public void setIsCurrentContractorOwnerOfThisMilestone(boolean owner) { put("v.owns_milestone", owner); }
    public String getStoreAction() { return str("v.store_action", "data"); }
    public void setStoreAction(String action) { put("v.store_action", action); }
    /**
     * 0 when nothing is being edited.
     */
    public long getSettingsItemOnActiveEditingID() { return lng("v.editing_item_id"); }
    public void setSettingsItemOnActiveEditingID(long id) { put("v.editing_item_id", id); }
    public JSONObject getDetailedMilestoneBOQ() { return json("v.milestone_boq"); }
    public void setDetailedMilestoneBOQ(JSONObject boq) { put("v.milestone_boq", boq); }
    public JSONObject getDetailedMilestoneBOQ_FOR_SERVER() { return json("v.milestone_boq_server"); }
    public void setDetailedMilestoneBOQ_FOR_SERVER(JSONObject boq) { put("v.milestone_boq_server", boq); }
    public String getTypeOfSectionsAProjectIsHaving() { return str("v.sections_type", "data"); }
    public void setTypeOfSectionsAProjectIsHaving(String type) { put("v.sections_type", type); }
    public boolean IsBOQCurrentlyBeingViewed() { return bool("v.boq_viewed"); }
    public void setIsBOQCurrentlyBeingViewed(boolean viewed) { put("v.boq_viewed", viewed); }
    public ID.SectionOrService getBOQSectionOrServiceBeingViewed_ID() { return id("v.boq_section_id", ID.SectionOrService::wrap); }
    public void setBOQSectionOrServiceBeingViewed_ID(ID.SectionOrService id) { put("v.boq_section_id", id); }
    public ID.ProjectSectionOrService getBOQProjectSectionOrServiceBeingViewed_ID() { return id("v.boq_project_section_id", ID.ProjectSectionOrService::wrap); }
    public void setBOQProjectSectionOrServiceBeingViewed_ID(ID.ProjectSectionOrService id) { put("v.boq_project_section_id", id); }
    public String getBOQSectionOrServiceBeingViewed_NAME() { return str("v.boq_section_name", null); }
    public void setBOQSectionOrServiceBeingViewed_NAME(String name) { put("v.boq_section_name", name); }
    public JSONArray getCurrentSectionBOQMaterialsDATA() { return jsonArray("v.boq_materials"); }
    public void setCurrentSectionBOQMaterialsDATA(JSONArray materials) { put("v.boq_materials", materials); }

    // businesses and people being viewed
    public ID.Business getBusinessBeingViewedId() { return id("v.business_id", ID.Business::wrap); }
    public void setBusinessBeingViewedId(ID.Business id) { put("v.business_id", id); }
    public String getBusinessBeingViewedName() { return str("v.business_name", ""); }
    public void setBusinessBeingViewedName(String name) { put("v.business_name", name); }

    private <T> T viewedBusiness(Convert<Businesses_Model, T> field) {
        // Avatar, country, e-mail and phone of the viewed business come only from the per-run
        // cache; they are null when the business was not read this run, even though its id and
        // name survive a restart.
        Businesses_Model b = businessMapGet(getBusinessBeingViewedId());
        return b == null ? null : field.of(b);
    }

    public String getBusinessBeingViewedAvatar() { return viewedBusiness(Businesses_Model::getAvatar_url); }
    public ClientCountry getBusinessBeingViewedCountry() { return viewedBusiness(Businesses_Model::getCountry); }
    public String getBusinessBeingViewedEmail() { return viewedBusiness(Businesses_Model::getEmail_address); }
    public String getBusinessBeingViewedPhone() { return viewedBusiness(Businesses_Model::getPhone_no); }
    public String getTypeOfBusinessBeingViewed() { return str("v.business_kind", ""); }
    public void setTypeOfBusinessBeingViewed(String kind) { put("v.business_kind", kind); }
    public String getContractorProfileViewingType() { return str("v.contractor_viewing", ""); }
    public void setContractorProfileViewingType(String type) { put("v.contractor_viewing", type); }
    public ID.User getUserProfileToViewId() { return id("v.profile_user_id", ID.User::wrap); }
    public void setUserProfileToViewId(ID.User id) { put("v.profile_user_id", id); }
    public String getUserProfileToViewName() { return str("v.profile_user_name", null); }
    public void setUserProfileToViewName(String name) { put("v.profile_user_name", name); }
    public ID.User getWorkerProfileToViewId() { return id("v.worker_id", ID.User::wrap); }
    public void setWorkerProfileToViewId(ID.User id) { put("v.worker_id", id); }
    public String getUserTypeCurrentlyBeingViewed() { return str("v.viewed_user_kind", ""); }
    public void setUserTypeCurrentlyBeingViewed(String kind) { put("v.viewed_user_kind", kind); }
    /**
     * Stored by canonical role name; "data" or unset reads null.
     */
    public UserRoleModel getUserTypeCurrentlyBeingViewedSPECIFIC_ROLE() { return role("v.viewed_user_role"); }
    public void setUserTypeCurrentlyBeingViewedSPECIFIC_ROLE(UserRoleModel role) { putRole("v.viewed_user_role", role); }
    public String getCurrentDiscussionSessionCode() { return str("v.discussion_code", ""); }
    public void setCurrentDiscussionSessionCode(String code) { put("v.discussion_code", code); }

    // jobs and timesheets
    public ID.Job getJobBeingViewed_ID() { return id("v.job_id", ID.Job::wrap); }
    public void setJobBeingViewed_ID(ID.Job id) { put("v.job_id", id); }
    public String getJobBeingViewed_NAME() { return str("v.job_name", null); }
    public void setJobBeingViewed_NAME(String name) { put("v.job_name", name); }
    /**
     * Unset reads UNKNOWN.
     */
    public JobApplicationType getTypeOfJobApplicationsListToShow() { String t = str("v.job_applications_list", null); return t == null ? JobApplicationType.UNKNOWN : JobApplicationType.valueOf(t); }
    public void setTypeOfJobApplicationsListToShow(JobApplicationType type) { put("v.job_applications_list", type); }
    public JSONObject getJsonObjectBeingPassed() { return json("v.timesheet_approval"); }
    public void setJsonObjectBeingPassed(JSONObject body) { put("v.timesheet_approval", body); }
    public CurrencyQuantity getTimesheetBeingViewed_TOTAL() { return cq("v.timesheet_total"); }
    public void setTimesheetBeingViewed_TOTAL(CurrencyQuantity total) { put("v.timesheet_total", total); }
    public boolean IsCurrentWorkerBeingViewedWorkingStatusChanged() { return bool("v.worker_status_changed"); }
    public void setIsCurrentWorkerBeingViewedWorkingStatusChanged(boolean changed) { put("v.worker_status_changed", changed); }
    public boolean isHideSensitiveWorkerTimesheetDetails() { return bool("v.hide_worker_details"); }
    public void setIsHideSensitiveWorkerTimesheetDetails(boolean hide) { put("v.hide_worker_details", hide); }

    // screens in progress
    public String getTypeOfFileBeingCurrentlyUploaded() { return str("v.upload_type", ""); }
    /**
     * The upload type and these picking and role flags belong to screens in progress and go with
     * any flush.
     */
    public void setTypeOfFileBeingCurrentlyUploaded(String type) { put("v.upload_type", type); }
    public boolean IsUserFromPickingImages() { return bool("v.picking_images"); }
    public void setIsUserFromPickingImages(boolean picking) { put("v.picking_images", picking); }
    public boolean IsUserSelectedUserRole() { return bool("v.role_selected"); }
    public void setIsUserSelectedUserRole(boolean selected) { put("v.role_selected", selected); }
    public String getCurrentUserProfileAction() { return str("v.profile_action", "data"); }
    public void setCurrentUserProfileAction(String action) { put("v.profile_action", action); }
    /**
     * Unset reads "data".
     */
    public String getCurrentUserPaymentGateway() { return str("v.payment_gateway", "data"); }
    public void setCurrentUserPaymentGateway(String gateway) { put("v.payment_gateway", gateway); }
    //endregion
}
