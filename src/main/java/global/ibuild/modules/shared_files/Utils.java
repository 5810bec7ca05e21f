package global.ibuild.modules.shared_files;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.TransitionManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.TextValidator;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.HasKey;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.libraries.enums.WalletAccessPurpose;
import global.ibuild.libraries.enums.WalletType;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.main_files.models.Document;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.shared_files.activities.Locates;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.WalletModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers shared by the whole app: logging, toasts, intents and their extras, null-safe JSON
 * reading and building, typed IDs, numbers and money, dates, listener wrapping, and the batched
 * list query ("list" endpoint).
 *
 * The batched query posts a JSONArray of specs to AppConfig.LIST_URL(); each spec is
 * {"method", "url", optional "body", optional "stop_on_error"}. The answer carries a "data" array
 * holding each spec's own response object, in spec order.
 */
public class Utils {
    /**
     * Used as the log tag whenever a caller passes a null one to the log helpers, and by the
     * helpers in this class that log for themselves.
     */
    private static final String TAG = Utils.class.getSimpleName();

    public static final BigDecimal BD_ZERO = BigDecimal.ZERO;
    public static final BigDecimal BD_ONE = BigDecimal.ONE;
    public static final BigDecimal BD_TWO = BigDecimal.valueOf(2);
    public static final BigDecimal BD_FOUR = BigDecimal.valueOf(4);
    public static final BigDecimal BD_HUNDRED = BigDecimal.valueOf(100);
    public static final BigDecimal BD_MINUS_ONE = BigDecimal.valueOf(-1);
    /**
     * Built from text, so the value is exactly one hundredth at scale 2.
     */
    public static final BigDecimal BD_ONE_PERCENT = new BigDecimal("0.01");
    /** Money the user holds is rounded down, money the user owes is rounded up. */
    public static final RoundingMode RM_ASSETS = RoundingMode.DOWN;
    /**
     * Twenty significant digits, cut toward zero: 10 divided by 3 under this context gives
     * 3.3333333333333333333, so an amount held is never overstated.
     */
    public static final MathContext MC_ASSETS = new MathContext(20, RoundingMode.DOWN);
    /**
     * The same precision rounded away from zero: 10 divided by 3 gives 3.3333333333333333334, so
     * an amount owed is never understated.
     */
    public static final MathContext MC_LIABILITIES = new MathContext(20, RoundingMode.UP);

    /**
     * toMySqlDateString writes this pattern in UTC, and parseDate tries it first, so a value the
     * app wrote reads back unchanged.
     */
    private static final String MYSQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * SimpleDateFormat.parse stops at the end of its pattern and ignores any text after it, so the
     * order matters. The bare yyyy-MM-dd pattern would accept the start of every longer form, so
     * it must stay after them. The ISO forms with a zone suffix come before the one without, so
     * their offset is not dropped.
     */
    private static final String[] DATE_PATTERNS = {MYSQL_DATE_TIME, "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "EEE MMM dd HH:mm:ss zzz yyyy"}; // Date.toString(): MainOrJobStatementFragment puts Dates into the JSON it reads back
    /**
     * One generator shared by every getRandom call.
     */
    private static final Random RANDOM = new Random();
    /**
     * Splits a listener's log text into the part that stays the same for the listener and the view
     * of one call. logStr cuts at the first occurrence, so a context or parent name that contains
     * this mark would shorten the part that is kept.
     */
    private static final String VIEW_MARK = " | view ";

    //region nested types

    /** Something with a View that stands for it in logs. */
    public interface HasParent {
        View getParent();
    }

    /** A view holder that can describe its row in logs. */
    public interface Traceable extends HasParent {
        /**
         * logStr appends this text, after " / ", for each Traceable among the parents, in place of
         * the bare class name it uses for other objects.
         */
        String traceText();
    }

    /**
     * prettyPrintDateTime has cases only for COMPACT and FULL; COZY falls to its default branch,
     * which gives a medium date with a short time.
     */
    public enum PrettyDateType {COMPACT, COZY, FULL}

    /**
     * uploadCompressedFile sends name() as the type query value, so the constants are spelled
     * exactly as the upload URL carries them. Only image is compressed before upload.
     */
    public enum UploadType {image, video, document}

    /** Picks a BigDecimal out of an item, for bdSum. */
    public interface BigDecimalSelector<T> {
        /**
         * May return null; bdSum leaves such items out of the total rather than failing.
         */
        BigDecimal select(T item);
    }

    public static final BigDecimalSelector<TimeSheet> QuantityTotalPaySelector = new BigDecimalSelector<TimeSheet>() {
        @Override
        public BigDecimal select(TimeSheet item) {
            // A timesheet with no total pay, or a null entry in the list, yields null and so adds
            // nothing in bdSum.
            return item == null || item.getTotalPay() == null ? null : item.getTotalPay().getQuantity();
        }
    };

    /** Opens a map at the current image's coordinates. */
    public static class ImageClickListener implements View.OnClickListener {
        /**
         * Used only to start the map activity; startActivity adds FLAG_ACTIVITY_NEW_TASK when this
         * context is not an Activity.
         */
        private final Context context;
        /**
         * Not final, so a listener attached once to a reused view can be pointed at the image now
         * bound to it.
         */
        private Image currentImage;

        /**
         * Package-private; other code gets an instance through goToLatLngClickListener.
         */
        ImageClickListener(Context context, Image image) {
            this.context = context;
            this.currentImage = image;
        }

        public void setCurrentImage(Image image) {
            this.currentImage = image;
        }

        @Override
        public void onClick(View v) {
            // No image, a missing coordinate, the point 0,0 or an out-of-range value all do
            // nothing, so a tap never opens a map at a meaningless spot.
            if (currentImage == null || !okGeo(currentImage.getLat(), currentImage.getLng())) return;
            // A geo URI that repeats the point as the q query, which makes the map app mark the
            // point rather than only centre on it. For lat 1.5 and lng 36.8 it reads
            // geo:1.5,36.8?q=1.5,36.8.
            Uri uri = Uri.parse("geo:" + currentImage.getLat() + "," + currentImage.getLng() + "?q=" + currentImage.getLat() + "," + currentImage.getLng());
            startActivity(context, Intent(Intent.ACTION_VIEW, uri));
        }
    }
    //endregion

    //region logging

    private static void log(int priority, String tag, Object... parts) {
        // With no parts to join, the tag argument itself becomes the message, logged under this
        // class's TAG, so LogI(TAG, "text") still prints text.
        if (parts == null || parts.length == 0) {
            Log.println(priority, TAG, String.valueOf(tag));
            return;
        }
        // Parts are appended with no separator, so callers supply their own spacing, as in
        // LogW(TAG, "Adding ", b, " to ", a).
        StringBuilder b = new StringBuilder();
        Throwable thrown = null;
        for (int i = 0; i < parts.length; i++) {
            // Only a Throwable in the last position gets its stack trace; one earlier in the list
            // is printed by its toString alone. The last one is also appended as text, so its
            // message appears before the trace.
            if (i == parts.length - 1 && parts[i] instanceof Throwable) thrown = (Throwable) parts[i];
            b.append(parts[i]);
        }
        if (thrown != null) b.append('\n').append(Log.getStackTraceString(thrown));
        // Log.println takes the priority as an argument, so one path serves all five levels; a
        // null tag falls back to this class's TAG.
        Log.println(priority, tag == null ? TAG : tag, b.toString());
    }

    /**
     * These five differ only in the priority they pass to log; each takes a tag and any number of
     * parts.
     */
    public static void LogV(String tag, Object... parts) { log(Log.VERBOSE, tag, parts); }

    public static void LogD(String tag, Object... parts) { log(Log.DEBUG, tag, parts); }

    public static void LogI(String tag, Object... parts) { log(Log.INFO, tag, parts); }

    public static void LogW(String tag, Object... parts) { log(Log.WARN, tag, parts); }

    public static void LogE(String tag, Object... parts) { log(Log.ERROR, tag, parts); }

    /** Records a problem the app handles itself. */
    public static void logInternal(Throwable e) {
        // Logs at warning level with the full stack trace attached.
        Log.w(TAG, "Handled internally: " + e, e);
    }

    /** Marks a deliberately empty branch; the arguments are only logged at verbose level. */
    public static void doNothing(Object... ignored) {
        // The description is built only when verbose logging is enabled for this class's tag, so a
        // call on a busy path costs a single check.
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "doNothing " + describe(ignored));
    }

    public static void ignoreException(Throwable e, Object... context) {
        // Always logs at debug level and lists the context values in brackets, for example:
        // Ignored java.lang.IllegalArgumentException in [dialog].
        Log.d(TAG, "Ignored " + e + " in " + describe(context));
    }

    /** True for failures of a fragment or view that is no longer attached to its host. */
    public static boolean unattached(Throwable e) {
        // Walks the whole cause chain, so an IllegalStateException wrapped inside another
        // exception is still recognised.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = t.getMessage();
            // Matches on message text only, so an exception worded differently is not recognised.
            // IbuildFragment.onViewCreated reports a failure only when this returns false.
            if (t instanceof IllegalStateException && m != null && (m.contains("not attached to") || m.contains("has not been attached") || m.contains("does not have a view")))
                return true;
        }
        return false;
    }

    /** The calling frames from start (0 is getStackTrace itself), levels deep, joined by separator. */
    public static String describeCaller(int start, int levels, String separator) {
        // The trace is taken from inside this call, so its first entries belong to the
        // stack-walking machinery and to this method, not to the caller.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder b = new StringBuilder();
        // The end is clipped to the trace length, and a start at or past the end gives an empty
        // string. With start 3, levels 2 and ", " it joins entries 3 and 4.
        for (int i = start; i < Math.min(trace.length, start + levels); i++) {
            if (i > start) b.append(separator);
            b.append(trace[i]);
        }
        return b.toString();
    }

    /**
     * The log text of a listener: the part naming the action, the listener, its context and parents
     * (Traceable parents add their trace text) is taken over from the previous text, and the view of
     * this call is appended.
     */
    public static String logStr(String action, Object listener, String previous, Object view, Object context, Object... parents) {
        // Everything before the first view mark in the previous text is reused, so a listener
        // called many times builds its description only once. Without a previous text, or without
        // the mark in it, the description is built again.
        String base = previous != null && previous.contains(VIEW_MARK) ? previous.substring(0, previous.indexOf(VIEW_MARK)) : null;
        if (base == null) {
            // Begins with the action and the listener's full class name; for an anonymous class
            // that name includes the enclosing class followed by $1 or a similar suffix.
            StringBuilder b = new StringBuilder(action).append(' ').append(listener.getClass().getName());
            if (context != null) b.append(" in ").append(context.getClass().getSimpleName());
            // A listener that records where it was created adds that location, so two instances of
            // the same class can be told apart.
            if (listener instanceof LogsInstantiation && ((LogsInstantiation) listener).getInstantiationLocation() != null)
                b.append(" made at ").append(((LogsInstantiation) listener).getInstantiationLocation());
            // Parents are appended in the order given, and null entries are skipped, so callers
            // may pass optional parents.
            if (parents != null) for (Object p : parents) {
                if (p instanceof Traceable) b.append(" / ").append(((Traceable) p).traceText());
                else if (p instanceof View) b.append(" / ").append(viewName((View) p));
                else if (p != null) b.append(" / ").append(p.getClass().getSimpleName());
            }
            base = b.toString();
        }
        // A click on a button with id ok gives text such as: click a.b.Foo in MainActivity /
        // RecyclerView#list | view Button#ok. A view argument that is not a View is printed with
        // String.valueOf.
        return base + VIEW_MARK + (view instanceof View ? viewName((View) view) : String.valueOf(view));
    }

    private static String viewName(View v) {
        try {
            // Uses the resource entry name when there is one, as in Button#submit; a view without
            // an id shows no-id.
            return v.getClass().getSimpleName() + "#" + (v.getId() == View.NO_ID ? "no-id" : v.getResources().getResourceEntryName(v.getId()));
        } catch (Exception e) {
            // getResourceEntryName throws for an id that is not defined in resources, such as one
            // generated at run time; the raw number is shown instead.
            return v.getClass().getSimpleName() + "#" + v.getId();
        }
    }

    private static String describe(Object[] values) {
        // A null array and an empty one both print as [].
        if (values == null) return "[]";
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) b.append(i == 0 ? "" : ", ").append(values[i]);
        return b.append(']').toString();
    }

    public static boolean isAtomic(Object value) {
        // Values that print meaningfully on one line; containers, models and arrays are excluded.
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum || value instanceof ID;
    }

    /** Strings are quoted, everything else is printed as it is. */
    public static String atomToInspectString(Object value) {
        // Only CharSequence values are quoted, so the string "5" and the number 5 look different
        // in logs: "5" versus 5.
        return value instanceof CharSequence ? "\"" + value + "\"" : String.valueOf(value);
    }

    public static String intentToString(Intent intent) {
        if (intent == null) return "null";
        StringBuilder b = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        // Each extra goes on its own indented line after the intent's own description, which does
        // not list the values of its extras.
        if (extras != null) for (String key : extras.keySet()) b.append("\n  ").append(key).append(": ").append(extras.get(key));
        return b.toString();
    }
    //endregion

    //region toasts and dialogs

    public static void toast(Context context, CharSequence message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Without a context the message is logged instead of shown, so a call from a screen that is
     * already torn down does not crash.
     */
    public static void toast(Context context, CharSequence message, int duration) {
        if (context == null) {
            LogW(TAG, "No context for toast: ", message);
            return;
        }
        // A toast must be shown from a thread with a Looper. A call from another thread re-enters
        // this method on the main thread with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> toast(context, message, duration));
            return;
        }
        // A null message shows an empty toast instead of throwing.
        Toast.makeText(context, message == null ? "" : message, duration).show();
    }

    /** Shows the string resource, formatted with the arguments. */
    public static void toast(Context context, int resId, Object... args) {
        if (context == null) {
            LogW(TAG, "No context for toast ", resId);
            return;
        }
        // Without arguments the plain string is used, so a resource that contains a literal
        // percent sign is not passed through the formatter.
        toast(context, args == null || args.length == 0 ? context.getString(resId) : context.getString(resId, args));
    }

    public static void toastException(Context context, Throwable e) {
        // Logged at error level with the stack trace, then shown for the long duration.
        LogE(TAG, "Reported to user: ", e);
        toast(context, getExceptionMessage(e), Toast.LENGTH_LONG);
    }

    /** The server's "message" when the error carries one, else a network or generic text. */
    public static String getExceptionMessage(Throwable e) {
        // The application context supplies the localised fallback texts, so this works for callers
        // that have no context.
        Context context = AppController.getAppContext();
        if (e instanceof VolleyError) {
            NetworkResponse r = ((VolleyError) e).networkResponse;
            // The error body is parsed as JSON when possible; a body that is not a JSON object
            // gives null here, and getString then gives null.
            JSONObject body = r == null || r.data == null ? null : jsonify(new String(r.data));
            String message = getString(body, "message");
            // A message from the server wins over the connectivity text, even for a timeout.
            if (message != null) return message;
            if (e instanceof NoConnectionError || e instanceof TimeoutError)
                return context == null ? "Internet problem" : context.getString(R.string.internet_problem_please_try_again);
        }
        // For any other throwable, or a VolleyError without a usable body, the throwable's own
        // message is used when it has one.
        if (e != null && e.getMessage() != null) return e.getMessage();
        return context == null ? "Unknown error" : context.getString(R.string.unknown_error);
    }

    /** An expired session token (401 naming the token) is renewed with the stored login and reported as handled. */
    public static boolean simpleVolleyErrorResponseHandler(VolleyError error) {
        NetworkResponse r = error == null ? null : error.networkResponse;
        // Only a 401 whose body mentions token, in any letter case, counts. A 401 for another
        // reason, or any other status, returns false and is left to the caller.
        if (r == null || r.statusCode != 401 || r.data == null || !new String(r.data).toLowerCase(Locale.US).contains("token")) return false;
        SessionManager session = SessionManager.session();
        // Without a signed-in user there are no stored credentials to log in again with, so the
        // error is not claimed.
        if (!session.isLoggedIn()) return false;
        // The renewal is started here and true is returned at once; this method does not retry the
        // request that failed.
        AppConfig.checkBasicUseDetailsFromServer(session, null, AppController.getAppContext());
        return true;
    }

    public static void showDialog(Dialog dialog) {
        // A dialog that is already visible is skipped, so two calls in a row do not show it twice.
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

    /**
     * Named to pair with showDialog; it only delegates.
     */
    public static void hideDialog(Dialog dialog) {
        dismissSafe(dialog);
    }

    /** Dismisses a dialog whose window may already be gone. */
    public static void dismissSafe(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The platform throws this when the dialog's window is no longer attached, for example
            // after its activity has gone; the dismissal is then dropped.
            ignoreException(e, dialog);
        }
    }
    //endregion

    //region intents

    public static Intent Intent() {
        // Every factory here returns an IbuildIntent; the startActivity helpers below call
        // IbuildIntent.describe on the intent before launching.
        return new IbuildIntent();
    }

    public static Intent Intent(String action) {
        return new IbuildIntent(action);
    }

    public static Intent Intent(String action, Uri uri) {
        return new IbuildIntent(action, uri);
    }

    public static Intent Intent(Context context, Class<?> cls) {
        return new IbuildIntent(context, cls);
    }

    /** Puts the value under the tag's name, with the extra type that matches the value. */
    public static void putIntentExtra(Intent intent, ExtrasTag tag, Object value) {
        // The key is the tag's name. The type checks run from narrow to broad: boxed numbers are
        // unboxed so the primitive overloads are chosen, String[] comes before Serializable
        // because arrays are Serializable, and Bundle comes before Parcelable because a Bundle is
        // one. Anything else is stored as its toString.
        String key = tag.name();
        // A null value removes the key, so a reused intent cannot keep an earlier value.
        if (value == null) intent.removeExtra(key);
        else if (value instanceof String) intent.putExtra(key, (String) value);
        else if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
        else if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
        else if (value instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) value);
        else if (value instanceof Double) intent.putExtra(key, (double) (Double) value);
        else if (value instanceof String[]) intent.putExtra(key, (String[]) value);
        else if (value instanceof Bundle) intent.putExtra(key, (Bundle) value);
        else if (value instanceof android.os.Parcelable) intent.putExtra(key, (android.os.Parcelable) value);
        else if (value instanceof Serializable) intent.putExtra(key, (Serializable) value);
        else intent.putExtra(key, value.toString());
    }

    /** For values that must be there: a missing one is reported and left out. */
    public static void putIntentExtra$(Intent intent, ExtrasTag tag, Object value) {
        // The missing value is reported without throwing, and the intent goes out without that
        // key, so the receiving screen reads its default.
        if (value == null) ExceptionHandler.handleAndContinue(new NullPointerException("No value for " + tag), intent, tag);
        else putIntentExtra(intent, tag, value);
    }

    public static void putIntentShowingFragmentType(Intent intent, ShowingFragmentType type) {
        // Stored through putIntentExtra. getIntentShowingFragmentType reads the value back whether
        // it was stored as the enum object or as the constant's name.
        putIntentExtra(intent, ExtrasTag.showingFragment, type);
    }

    public static ShowingFragmentType getIntentShowingFragmentType(Intent intent) {
        return enumExtra(intent, ExtrasTag.showingFragment, ShowingFragmentType.class);
    }

    /** The enum put as such or by its name; anything else gives null. */
    private static <E extends Enum<E>> E enumExtra(Intent intent, ExtrasTag tag, Class<E> type) {
        // Reads through the extras Bundle, so a null intent or an intent without extras gives
        // null.
        Object value = intentValue(intent, tag);
        // An enum stored as an object comes back as the same constant.
        if (type.isInstance(value)) return type.cast(value);
        try {
            // Text is matched against the constant names exactly, so case matters. A name that
            // matches no constant is logged and gives null.
            return value == null ? null : Enum.valueOf(type, value.toString());
        } catch (IllegalArgumentException e) {
            LogW(TAG, "Not a ", type.getSimpleName(), ": ", value);
            return null;
        }
    }

    private static Object intentValue(Intent intent, ExtrasTag tag) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Bundle.get returns whatever type was stored, so the typed readers below convert the
        // value rather than cast it.
        return extras == null ? null : extras.get(tag.name());
    }

    /**
     * Any stored value comes back as its text, so an int extra of 5 reads as "5".
     */
    public static String getIntentString(Intent intent, ExtrasTag tag) {
        Object value = intentValue(intent, tag);
        return value == null ? null : value.toString();
    }

    public static String[] getIntentStringArray(Intent intent, ExtrasTag tag) {
        Object value = intentValue(intent, tag);
        if (value == null) return null;
        if (value instanceof String[]) return (String[]) value;
        // A collection or an array of any element type is turned into strings one element at a
        // time: an int[] {1, 2} becomes {"1", "2"}. Any other single value becomes a one-element
        // array.
        if (value instanceof Collection) {
            List<String> strings = new ArrayList<>();
            for (Object o : (Collection<?>) value) strings.add(String.valueOf(o));
            return strings.toArray(new String[0]);
        }
        if (value.getClass().isArray()) {
            String[] strings = new String[Array.getLength(value)];
            for (int i = 0; i < strings.length; i++) strings[i] = String.valueOf(Array.get(value, i));
            return strings;
        }
        return new String[]{value.toString()};
    }

    public static Long getIntentLong(Intent intent, ExtrasTag tag) {
        Object value = intentValue(intent, tag);
        // An ID gives its number. Other values go through toLong, which accepts numbers and
        // numeric text, so 42 and "42" both give 42.
        return value instanceof ID ? Long.valueOf(((ID) value).val()) : toLong(value);
    }

    /**
     * A missing or blank extra gives the default; text that toLong cannot parse throws.
     */
    public static long getIntentLong(Intent intent, ExtrasTag tag, long defaultValue) {
        Long value = getIntentLong(intent, tag);
        return value == null ? defaultValue : value;
    }

    public static int getIntentInt(Intent intent, ExtrasTag tag) {
        return getIntentInt(intent, tag, 0);
    }

    public static int getIntentInt(Intent intent, ExtrasTag tag, int defaultValue) {
        // toInt narrows through a long, so an extra of 3000000000 wraps to -1294967296, and a
        // Boolean reads as 1 or 0.
        Integer value = toInt(intentValue(intent, tag));
        return value == null ? defaultValue : value;
    }

    public static boolean getIntentBoolean(Intent intent, ExtrasTag tag) {
        return getIntentBoolean(intent, tag, false);
    }

    public static boolean getIntentBoolean(Intent intent, ExtrasTag tag, boolean defaultValue) {
        // Booleans, non-zero numbers and the words true, yes and 1 read as true; false, no and 0
        // read as false. Anything else, including a missing extra, gives the default.
        return toBoolean(intentValue(intent, tag), defaultValue);
    }

    /**
     * Numbers are widened to double. Text is parsed after its commas are removed, and text that is
     * not a number throws.
     */
    public static Double getIntentDouble(Intent intent, ExtrasTag tag) {
        return toDouble(intentValue(intent, tag));
    }

    public static double getIntentDouble(Intent intent, ExtrasTag tag, double defaultValue) {
        Double value = getIntentDouble(intent, tag);
        return value == null ? defaultValue : value;
    }

    public static Serializable getIntentSerializable(Intent intent, ExtrasTag tag) {
        Object value = intentValue(intent, tag);
        // Anything that is not Serializable, such as a Parcelable that is not also Serializable,
        // gives null.
        return value instanceof Serializable ? (Serializable) value : null;
    }

    /** An ID put as such, or a raw number, which is wrapped by its table prefix. */
    @SuppressWarnings("unchecked")
    public static <T extends ID> T getIntentId(Intent intent, ExtrasTag tag) {
        Object value = intentValue(intent, tag);
        // The unchecked cast trusts the caller's type, so a stored ID of another kind fails only
        // where the result is used as T.
        if (value instanceof ID) return (T) value;
        // Any other value goes through toLong first, so numeric text works as well.
        return (T) ID.wrapGeneric(toLong(value));
    }

    public static ActivityName getIntentActivityName(Intent intent, ExtrasTag tag) {
        return enumExtra(intent, tag, ActivityName.class);
    }

    public static void startActivity(Context context, Intent intent) {
        startActivity(context, intent, null);
    }

    public static void startActivity(Context context, Intent intent, Bundle options) {
        if (context == null) {
            // Without a context the launch is dropped and logged instead of throwing.
            LogW(TAG, "No context to start ", intent);
            return;
        }
        IbuildIntent.describe(intent);
        // The platform requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
        // not an Activity, such as the application context; without it the launch throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, options);
    }

    public static void startActivity(Fragment fragment, Intent intent) {
        // Unlike the Context overload there is no null check here, and Fragment.startActivity
        // throws when the fragment is not attached to a host.
        IbuildIntent.describe(intent);
        fragment.startActivity(intent);
    }

    /** For the platform fragments (PreferenceFragment screens). */
    public static void startActivity(android.app.Fragment fragment, Intent intent) {
        IbuildIntent.describe(intent);
        fragment.startActivity(intent);
    }

    public static void startActivity(Class<?> cls, Context context) {
        startActivity(context, Intent(context, cls));
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        IbuildIntent.describe(intent);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        IbuildIntent.describe(intent);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** Back to the dashboard of the account now in the session, clearing the back stack. */
    public static void navigateToMainActivity(SessionManager session, Context context) {
        LogI(TAG, "Dashboard for ", session.getUserTypeCurrentlyLoggedIn());
        Intent intent = Intent(context, global.ibuild.modules.main_files.v2.DashboardActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; with both, every activity in the
        // task is removed and the dashboard starts a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(context, intent);
    }

    public static void goToWallet(Context context) {
        Intent intent = Intent(context, SharedMainActivity.class);
        // The activity name is stored as the enum value itself, under the name tag, for
        // SharedMainActivity to read.
        putIntentExtra(intent, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME);
        startActivity(context, intent);
    }

    /** The Facebook app's page when it is installed, else the web page. */
    public static Intent getOpenFacebookIntent(Context context) {
        // The page name is the app's package name.
        String page = "https://www.facebook.com/" + context.getPackageName();
        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is not installed,
            // which selects the browser form below.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + page));
        } catch (PackageManager.NameNotFoundException e) {
            return Intent(Intent.ACTION_VIEW, Uri.parse(page));
        }
    }

    public static void registerReceiver(LocalBroadcastManager manager, BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(LocalBroadcastManager manager, BroadcastReceiver receiver) {
        try {
            // An IllegalArgumentException here is logged at debug level and dropped, so a second
            // unregister from teardown code does not crash.
            manager.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            ignoreException(e, receiver);
        }
    }
    //endregion

    //region listeners

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        // The view's own context is used to name where the listener lives in its log text.
        setOnClickListener(view, listener, view == null ? null : view.getContext());
    }

    /** A missing view (a layout without that id) is only logged. */
    public static void setOnClickListener(View view, View.OnClickListener listener, Object context, Object... parents) {
        // A missing view is logged together with the context, and no listener is installed,
        // instead of failing on a null dereference.
        if (view == null) LogW(TAG, "No view for click listener in ", context);
        else view.setOnClickListener(IbuildClickListener.wrap(listener, context, parents));
    }

    public static void setOnLongClickListener(View view, View.OnLongClickListener listener) {
        // Unlike setOnClickListener, this one requires a view that is not null.
        view.setOnLongClickListener(IbuildClickListener.wrap(listener, view.getContext()));
    }

    public static void setNavigationOnClickListener(View toolbar, View.OnClickListener listener) {
        // The wrapper is built once and handed to whichever Toolbar class the view is; a view of
        // neither class throws ClassCastException.
        View.OnClickListener wrapped = IbuildClickListener.wrap(listener, toolbar.getContext(), toolbar);
        if (toolbar instanceof Toolbar) ((Toolbar) toolbar).setNavigationOnClickListener(wrapped);
        else ((android.widget.Toolbar) toolbar).setNavigationOnClickListener(wrapped);
    }

    /**
     * The layout must be a SwipeRefreshLayout, or the cast throws.
     */
    public static void setOnRefreshListener(View layout, SwipeRefreshLayout.OnRefreshListener listener) {
        ((SwipeRefreshLayout) layout).setOnRefreshListener(IbuildOnRefreshListener.wrap(listener, layout.getContext(), layout));
    }

    /**
     * Each of these wraps the listener with the widget's context and passes the widget itself as a
     * parent, so the log text names the widget.
     */
    public static void setOnCheckedChangeListener(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(IbuildCompoundButtonOnCheckedChangeListener.wrap(listener, button.getContext(), button));
    }

    public static void setOnCheckedChangeListener(RadioGroup group, RadioGroup.OnCheckedChangeListener listener) {
        group.setOnCheckedChangeListener(IbuildRadioGroupOnCheckedChangeListener.wrap(listener, group.getContext(), group));
    }

    /**
     * AppBarLayout adds offset listeners to a list rather than replacing one, so calling this
     * twice on one layout installs two listeners.
     */
    public static void addOnOffsetChangedListener(View layout, AppBarLayout.OnOffsetChangedListener listener) {
        ((AppBarLayout) layout).addOnOffsetChangedListener(IbuildOnOffsetChangedListener.wrap(listener, layout.getContext(), layout));
    }

    public static void setOnItemSelectedListener(AdapterView<?> view, AdapterView.OnItemSelectedListener listener) {
        view.setOnItemSelectedListener(IbuildOnItemSelectedListener.wrap(listener, view.getContext(), view));
    }

    /**
     * A given context is used first; a null one is replaced by the view's context.
     */
    public static ImageClickListener goToLatLngClickListener(View view, Context context, Image image) {
        return new ImageClickListener(context != null ? context : view.getContext(), image);
    }
    //endregion

    //region reading JSON

    private static Object opt(JSONObject json, String key) {
        // A null object or key gives null instead of throwing, so a chained read such as
        // getString(getJSONObject(json, "a"), "b") stops quietly at the first missing level.
        if (json == null || key == null) return null;
        Object value = json.opt(key);
        // JSONObject.NULL, the JSON null, is turned into Java null, so {"name": null} reads the
        // same as an object with no name.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object opt(JSONArray array, int index) {
        // An index out of range gives null through JSONArray.opt.
        if (array == null) return null;
        Object value = array.opt(index);
        return value == JSONObject.NULL ? null : value;
    }

    public static Object getObject(JSONObject json, String key) {
        return opt(json, key);
    }

    public static String getString(JSONObject json, String key) {
        Object value = opt(json, key);
        // Any value comes back as its text, so 5 reads as "5" and a nested object as its JSON
        // text.
        return value == null ? null : value.toString();
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        String value = getString(json, key);
        return value == null ? defaultValue : value;
    }

    public static Long getLong(JSONObject json, String key) {
        return toLong(opt(json, key));
    }

    public static Long getLong(JSONArray array, int index) {
        return toLong(opt(array, index));
    }

    public static Integer getInteger(JSONObject json, String key) {
        return toInt(opt(json, key));
    }

    public static Double getDouble(JSONObject json, String key) {
        return toDouble(opt(json, key));
    }

    public static BigDecimal getBigDecimal(JSONObject json, String key) {
        return toBigDecimal(opt(json, key));
    }

    public static Number numberGet(JSONObject json, String key) {
        return toNumber(opt(json, key));
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        Object value = opt(json, key);
        // Null only when the key is absent or holds JSON null; a present value that is not
        // recognised, such as "maybe", reads as false.
        return value == null ? null : toBoolean(value, false);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return toBoolean(opt(json, key), defaultValue);
    }

    public static boolean getboolean(JSONObject json, String key) {
        // The lower-case getboolean returns a primitive, with false for values that are absent or
        // not recognised.
        return toBoolean(opt(json, key), false);
    }

    public static boolean getboolean(JSONObject json, String key, boolean defaultValue) {
        return toBoolean(opt(json, key), defaultValue);
    }

    public static Date getDate(JSONObject json, String key) {
        // Bare dates are read in the device's zone and times in UTC; text that matches none of the
        // patterns throws.
        return toDate(getString(json, key));
    }

    /** For day values the server writes in the local time of the given zone. */
    public static Date getDate(JSONObject json, String key, TimeZone zone) {
        return parseDate(getString(json, key), zone);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return asJSONObject(opt(json, key));
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        return asJSONObject(opt(array, index));
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return asJSONArray(opt(json, key));
    }

    /** The "data" array of a response. */
    public static JSONArray getDataArray(JSONObject response) {
        return getJSONArray(response, "data");
    }

    private static JSONObject asJSONObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        // A string that holds a JSON object is parsed, so an object sent as text reads the same as
        // one sent as an object. Any other value gives null.
        return value instanceof String ? jsonify((String) value) : null;
    }

    private static JSONArray asJSONArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) {
            try {
                // A string that is not a JSON array gives null.
                return new JSONArray((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static Object joGet(JSONObject json, String key) {
        return opt(json, key);
    }

    public static <T> T joGet(JSONObject json, String key, Class<T> type) {
        return convert(opt(json, key), type);
    }

    public static <T> T jaGet(JSONArray array, int index, Class<T> type) {
        return convert(opt(array, index), type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        // Null, and any value already of the requested type, pass through unchanged.
        if (value == null || type.isInstance(value)) return (T) value;
        if (type == String.class) return (T) value.toString();
        if (type == Long.class) return (T) toLong(value);
        if (type == Integer.class) return (T) toInt(value);
        if (type == Double.class) return (T) toDouble(value);
        if (type == BigDecimal.class) return (T) toBigDecimal(value);
        // The Boolean conversion falls back to false, so a value that is not recognised gives
        // Boolean.FALSE, never null.
        if (type == Boolean.class) return (T) Boolean.valueOf(toBoolean(value, false));
        if (type == JSONObject.class) return (T) asJSONObject(value);
        if (type == JSONArray.class) return (T) asJSONArray(value);
        // Any other requested type throws, for example asking for Date.class on a string value.
        throw new ClassCastException(value.getClass().getName() + " is not a " + type.getName());
    }

    public static int getStatusCode(JSONObject response) {
        Integer code = getInteger(response, "status_code");
        // A missing status_code reads as 0.
        return code == null ? 0 : code;
    }

    /** The response's "error" flag; without one, any status other than 2xx counts as an error. */
    public static int getErrorCode(JSONObject response) {
        Integer error = getInteger(response, "error");
        if (error != null) return error;
        // With neither key present the status is 0, 0 / 100 is 0, and the response counts as an
        // error. A status of 204 gives 2 and no error; 404 gives 4 and error 1.
        return getStatusCode(response) / 100 == 2 ? 0 : 1;
    }

    public static String getMessage(JSONObject response) {
        String message = getString(response, "message");
        // message is tried first and status_message second; getStatusMessage below tries them the
        // other way round.
        return message != null ? message : getString(response, "status_message");
    }

    public static String getStatusMessage(JSONObject response) {
        String message = getString(response, "status_message");
        return message != null ? message : getString(response, "message");
    }

    /** The "count" of a list response, or the length of its "data" array. */
    public static int getCount(JSONObject response) {
        Integer count = getInteger(response, "count");
        if (count != null) return count;
        JSONArray data = getDataArray(response);
        // An explicit count wins even when it differs from the array length; with neither present
        // the result is 0.
        return data == null ? 0 : data.length();
    }

    public static Integer getHoursWorked(JSONObject json) {
        Integer hours = getInteger(json, "hours_worked");
        // A top-level hours_worked wins. Otherwise the value inside skills is tried, and a missing
        // skills object gives null.
        return hours != null ? hours : getInteger(getJSONObject(json, "skills"), "hours_worked");
    }

    public static Currency getCurrency(JSONObject json, String key) {
        String code = getString(json, key);
        // A missing code gives null without calling Currency.find.
        return code == null ? null : Currency.find(code);
    }

    /** A regex as the server writes it, with or without JavaScript slashes and flags. */
    public static Pattern getPattern(JSONObject json, String key) {
        String regex = getString(json, key);
        if (regex == null || regex.isEmpty()) return null;
        int flags = 0;
        // Only text that starts with a slash and has another slash later is unwrapped; "/" alone
        // or "a/b" is compiled as written.
        if (regex.startsWith("/") && regex.lastIndexOf('/') > 0) {
            int end = regex.lastIndexOf('/');
            // Only the i flag is honoured, and other letters after the closing slash, such as g,
            // are dropped: "/^abc$/i" becomes ^abc$ with CASE_INSENSITIVE.
            if (regex.substring(end + 1).contains("i")) flags |= Pattern.CASE_INSENSITIVE;
            regex = regex.substring(1, end);
        }
        // An invalid expression makes Pattern.compile throw PatternSyntaxException; a missing or
        // empty one has already given null above.
        return Pattern.compile(regex, flags);
    }

    /** Maps the server's input type names to android.text.InputType values. */
    public static int interpretInputType(String type) {
        if (type == null) return InputType.TYPE_CLASS_TEXT;
        // Names are matched after trimming and lower-casing, so " Email " maps the same as email;
        // an unknown name gets plain text.
        switch (type.trim().toLowerCase(Locale.US)) {
            case "number": case "numeric": case "integer": return InputType.TYPE_CLASS_NUMBER;
            case "decimal": return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case "phone": case "tel": return InputType.TYPE_CLASS_PHONE;
            case "email": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "password": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // Both names give a text field whose keyboard is asked to capitalise every character;
            // other input types are not excluded.
            case "alphanumeric": case "uppercase": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            default: return InputType.TYPE_CLASS_TEXT;
        }
    }

    public static List<Document> getDocuments(JSONArray array) {
        List<Document> documents = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject item = getJSONObject(array, i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (item != null) documents.add(Document.fromJson(item));
        }
        return documents;
    }
    //endregion

    //region typed IDs

    public static ID.User getUserID(JSONObject json, String key) { return ID.User.wrap(getLong(json, key)); }
    /**
     * Like getUserID above, each of these typed readers goes through getLong, so a number, numeric
     * text with commas, or an ID value all work. The resulting Long, or null when the key is
     * absent, is passed to that type's wrap.
     */
    public static ID.Wallet getWalletID(JSONObject json, String key) { return ID.Wallet.wrap(getLong(json, key)); }
    public static ID.Business getBusinessID(JSONObject json, String key) { return ID.Business.wrap(getLong(json, key)); }
    public static ID.Project getProjectID(JSONObject json, String key) { return ID.Project.wrap(getLong(json, key)); }
    public static ID.QuotationRequest getQuotationRequestID(JSONObject json, String key) { return ID.QuotationRequest.wrap(getLong(json, key)); }
    public static ID.Document getDocumentID(JSONObject json, String key) { return ID.Document.wrap(getLong(json, key)); }
    public static ID.Milestone getMilestoneID(JSONObject json, String key) { return ID.Milestone.wrap(getLong(json, key)); }
    public static ID.Job getJobID(JSONObject json, String key) { return ID.Job.wrap(getLong(json, key)); }
    public static ID.ProjectService getProjectServiceID(JSONObject json, String key) { return ID.ProjectService.wrap(getLong(json, key)); }
    public static ID.ProjectSection getProjectSectionID(JSONObject json, String key) { return ID.ProjectSection.wrap(getLong(json, key)); }
    public static ID.Country getCountryID(JSONObject json, String key) { return ID.Country.wrap(getLong(json, key)); }
    public static ID.County getCountyID(JSONObject json, String key) { return ID.County.wrap(getLong(json, key)); }
    public static ID.SubCounty getSubCountyID(JSONObject json, String key) { return ID.SubCounty.wrap(getLong(json, key)); }
    public static ID.Role getRoleID(JSONObject json, String key) { return ID.Role.wrap(getLong(json, key)); }
    public static ID.SupplierModuleProduct getProductID(JSONObject json, String key) { return ID.SupplierModuleProduct.wrap(getLong(json, key)); }
    public static ID.Section getSectionID(JSONObject json, String key) { return ID.Section.wrap(getLong(json, key)); }
    public static ID.Service getServiceID(JSONObject json, String key) { return ID.Service.wrap(getLong(json, key)); }
    public static ID.Plan getPlanID(JSONObject json, String key) { return ID.Plan.wrap(getLong(json, key)); }
    public static ID.Bank getBankID(JSONObject json, String key) { return ID.Bank.wrap(getLong(json, key)); }
    public static ID.BankAccount getBankAccountID(JSONObject json, String key) { return ID.BankAccount.wrap(getLong(json, key)); }
    public static ID.CheckList getCheckListID(JSONObject json, String key) { return ID.CheckList.wrap(getLong(json, key)); }
    public static ID.CheckListUpdate getCheckListUpdateID(JSONObject json, String key) { return ID.CheckListUpdate.wrap(getLong(json, key)); }
    public static ID.CheckListReport getCheckListReportID(JSONObject json, String key) { return ID.CheckListReport.wrap(getLong(json, key)); }
    public static ID.CheckListItem getCheckListItemID(JSONObject json, String key) { return ID.CheckListItem.wrap(getLong(json, key)); }
    public static ID.CorrectiveAction getCorrectiveActionID(JSONObject json, String key) { return ID.CorrectiveAction.wrap(getLong(json, key)); }
    public static ID.MilestoneBOQ getMilestoneBoqID(JSONObject json, String key) { return ID.MilestoneBOQ.wrap(getLong(json, key)); }
    public static ID.Phase getPhaseID(JSONObject json, String key) { return ID.Phase.wrap(getLong(json, key)); }
    public static ID.Timesheet getTimesheetID(JSONObject json, String key) { return ID.Timesheet.wrap(getLong(json, key)); }
    public static ID.Skill getSkillID(JSONObject json, String key) { return ID.Skill.wrap(getLong(json, key)); }
    public static ID.Quotation getQuotationID(JSONObject json, String key) { return ID.Quotation.wrap(getLong(json, key)); }
    public static ID.PieceworkUnit getPieceworkUnitID(JSONObject json, String key) { return ID.PieceworkUnit.wrap(getLong(json, key)); }
    public static ID.Partition getPartitionID(JSONObject json, String key) { return ID.Partition.wrap(getLong(json, key)); }
    public static ID.JobApplication getJobApplicationID(JSONObject json, String key) { return ID.JobApplication.wrap(getLong(json, key)); }
    public static ID.JobCategory getJobCategoryID(JSONObject json, String key) { return ID.JobCategory.wrap(getLong(json, key)); }
    public static ID.Fundings getFunderLoanID(JSONObject json, String key) { return ID.Fundings.wrap(getLong(json, key)); }
    public static ID.LocalizationTag getLocalizationTagID(JSONObject json, String key) { return ID.LocalizationTag.wrap(getLong(json, key)); }
    public static ID.Timezone getTimezoneID(JSONObject json, String key) { return ID.Timezone.wrap(getLong(json, key)); }
    public static ID.SupplyOrderApprovalRequest getSupplyOrderApprovalRequestID(JSONObject json, String key) { return ID.SupplyOrderApprovalRequest.wrap(getLong(json, key)); }
    public static ID.MilestoneApprovalRequest getMilestoneApprovalRequestID(JSONObject json, String key) { return ID.MilestoneApprovalRequest.wrap(getLong(json, key)); }
    public static ID.SupplierQuotation getSupplierQuotationID(JSONObject json, String key) { return ID.SupplierQuotation.wrap(getLong(json, key)); }
    public static ID.Review getReviewID(JSONObject json, String key) { return ID.Review.wrap(getLong(json, key)); }
    public static ID.Order getOrderID(JSONObject json, String key) { return ID.Order.wrap(getLong(json, key)); }
    public static ID.Message getMessageID(JSONObject json, String key) { return ID.Message.wrap(getLong(json, key)); }
    public static ID.Notification getNotificationID(JSONObject json, String key) { return ID.Notification.wrap(getLong(json, key)); }
    public static ID.Building getBuildingID(JSONObject json, String key) { return ID.Building.wrap(getLong(json, key)); }
    public static ID.StructuralAttribute getStructuralAttributeID(JSONObject json, String key) { return ID.StructuralAttribute.wrap(getLong(json, key)); }
    //endregion

    //region building JSON

    /** JSON form of a value: IDs as their number, dates in MySQL form, enums by key, models decontextualized. */
    private static Object jsonValue(Object value) {
        // Java null becomes JSONObject.NULL because JSONObject.put with a null value removes the
        // key; with this, jo("a", null) keeps a as an explicit null.
        if (value == null) return JSONObject.NULL;
        // Values that JSON holds directly pass through unchanged.
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        // An ID is written as its bare number.
        if (value instanceof ID) return ((ID) value).val();
        // A Date is written as MySQL text in UTC, which getDate reads back.
        if (value instanceof Date) return toMySqlDateString((Date) value);
        // Enums and other keyed types are written by their key rather than by their Java name.
        if (value instanceof HasKey) return ((HasKey) value).toKey();
        // The decontextualized form is converted again, so it may itself be a map, a list or
        // another model.
        if (value instanceof CanDecontextualize) return jsonValue(((CanDecontextualize) value).decontextualize());
        if (value instanceof Map) {
            JSONObject result = new JSONObject();
            // Map keys become strings through String.valueOf, so a null key becomes "null"; each
            // value is converted recursively.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) joPut(result, String.valueOf(e.getKey()), e.getValue());
            return result;
        }
        // Collections and object arrays become JSONArrays one element at a time; primitive arrays
        // such as int[] fall through to the last line.
        if (value instanceof Collection) return ja(((Collection<?>) value).toArray());
        if (value instanceof Object[]) return ja((Object[]) value);
        // Any other value is handed to the JSON container as it is.
        return value;
    }

    /** A JSONObject from alternating keys and values. */
    public static JSONObject jo(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        // A trailing key without a value is dropped, so jo("a", 1, "b") gives {"a":1}. Keys go
        // through String.valueOf, so enum or number keys also work.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) joPut(result, String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return result;
    }

    public static JSONObject toJsonObject(Object... keysAndValues) {
        return jo(keysAndValues);
    }

    public static JSONObject joPut(JSONObject json, String key, Object value) {
        try {
            // Every value goes through jsonValue, so IDs, dates and models are stored in their
            // JSON form.
            json.put(key, jsonValue(value));
        } catch (JSONException e) {
            // JSONObject.put throws for a double that is not finite, such as NaN. The exception is
            // rethrown unchecked with the object, key and value attached, so builders can chain
            // calls without try blocks.
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, json, key, value));
        }
        return json;
    }

    public static JSONArray ja(Object... items) {
        JSONArray result = new JSONArray();
        // A null array gives an empty JSONArray, and so does ja() with no arguments.
        if (items != null) for (Object item : items) jaAdd(result, item);
        return result;
    }

    public static JSONArray jaAdd(JSONArray array, Object item) {
        // Unlike joPut, nothing is caught or rethrown here.
        array.put(jsonValue(item));
        return array;
    }

    /** The text as JSON, or null when it is not a JSON object. */
    public static JSONObject jsonify(String text) {
        if (text == null) return null;
        try {
            // nextValue reads a single value, so text after a complete object is ignored, and
            // plain text such as abc comes back as a string rather than throwing.
            Object value = new JSONTokener(text).nextValue();
            // Arrays and other values give null; an empty string makes the tokener throw, which
            // also ends in null.
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isValidJSON(Object value) {
        if (value instanceof JSONObject || value instanceof JSONArray) return true;
        if (!(value instanceof String)) return false;
        try {
            Object parsed = new JSONTokener((String) value).nextValue();
            // Text that parses to a string, a number or a literal does not count as valid JSON
            // here.
            return parsed instanceof JSONObject || parsed instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean jsonAbsent(JSONObject json) {
        // An empty object counts as absent, just like null.
        return json == null || json.length() == 0;
    }

    /** A JSON object as a map of plain values; text that is not a JSON object gives an empty map. */
    public static HashMap<String, Object> convertToHashMap(String json) {
        HashMap<String, Object> map = new HashMap<>();
        JSONObject object = jsonify(json);
        if (object != null) for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values go through opt, so JSON nulls become Java nulls; nested objects and arrays
            // stay JSON types rather than being converted.
            map.put(key, opt(object, key));
        }
        return map;
    }

    /**
     * Expands compacted tables, {"columns": [names], "rows": [[values]]}, anywhere in the JSON into
     * arrays of objects; everything else is kept as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T uncompactifyJson(T json, Class<T> type) {
        // The argument's contents are changed in place. A compact table at the top level is
        // replaced by a new array, so callers must use the return value rather than the argument.
        return (T) uncompact(json);
    }

    private static Object uncompact(Object value) {
        try {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                JSONArray columns = object.optJSONArray("columns"), rows = object.optJSONArray("rows");
                // Only an object with exactly these two keys is treated as a table, so a record
                // that merely has columns and rows among other fields is left alone.
                if (object.length() == 2 && columns != null && rows != null) {
                    JSONArray result = new JSONArray();
                    for (int r = 0; r < rows.length(); r++) {
                        JSONArray row = rows.getJSONArray(r);
                        JSONObject item = new JSONObject();
                        // Each cell is expanded too, so tables can nest. A row shorter than the
                        // column list gives null for the missing cells, and put with null removes
                        // that key. {"columns":["id","name"],"rows":[[1,"a"],[2,"b"]]} becomes
                        // [{"id":1,"name":"a"},{"id":2,"name":"b"}].
                        for (int c = 0; c < columns.length(); c++) item.put(columns.getString(c), uncompact(row.opt(c)));
                        result.put(item);
                    }
                    return result;
                }
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // An ordinary object is walked key by key, and each value is replaced with its
                    // expanded form.
                    object.put(key, uncompact(object.get(key)));
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) array.put(i, uncompact(array.get(i)));
            }
            return value;
        } catch (JSONException e) {
            // A row that is not an array, or a column name that is not text, throws; the exception
            // is rethrown unchecked with the value attached.
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, value));
        }
    }

    /** A copy in which currency quantities become plain amounts and currencies their codes. */
    public static Object simplifyCurrencies(Object json) {
        try {
            if (json instanceof CurrencyQuantity) return ((CurrencyQuantity) json).getQuantity();
            if (json instanceof Currency) return ((Currency) json).getId();
            if (json instanceof JSONObject) {
                // Containers are copied rather than changed, unlike in uncompact, so the caller's
                // JSON keeps its CurrencyQuantity values.
                JSONObject copy = new JSONObject();
                JSONObject object = (JSONObject) json;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    copy.put(key, simplifyCurrencies(object.get(key)));
                }
                return copy;
            }
            if (json instanceof JSONArray) {
                JSONArray copy = new JSONArray();
                for (int i = 0; i < ((JSONArray) json).length(); i++) copy.put(simplifyCurrencies(((JSONArray) json).get(i)));
                return copy;
            }
            return json;
        } catch (JSONException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, json));
        }
    }

    public static JSONObject genericToJson(Object model) {
        // Gson writes the model's fields as text and jsonify parses that text, so a model that
        // Gson writes as a bare value gives null.
        return jsonify(new Gson().toJson(model));
    }

    @SuppressWarnings("unchecked")
    public static <T> T genericFromJson(T model, JSONObject json) {
        // The model passed in only supplies its runtime class; a new instance is returned, and the
        // model itself is not filled.
        return (T) new Gson().fromJson(json.toString(), model.getClass());
    }
    //endregion

    //region numbers

    public static String toString(Object value) {
        // JSON null and Java null both give null.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Never throws: a failing toString is reported in the text. */
    public static String toStringSafe(Object value) {
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            // A toString that throws is reported in the text as <ClassName: exception> instead of
            // propagating.
            return "<" + (value == null ? "null" : value.getClass().getSimpleName()) + ": " + e + ">";
        }
    }

    public static String substringSafe(String text, int maxLength) {
        if (text == null) return null;
        // The ellipsis goes after maxLength characters, so the result can be three characters
        // longer than the limit: "abcdefgh" with 5 gives "abcde...".
        return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
    }

    private static String numberText(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        // Commas are removed as thousands separators, so "1,234.50" reads as 1234.50; a comma used
        // as a decimal mark is removed the same way, so "1,5" reads as 15.
        String text = value.toString().trim().replace(",", "");
        // Empty text and the word null both count as no value.
        return text.isEmpty() || "null".equals(text) ? null : text;
    }

    public static Long toLong(Object value) {
        // Fractions are truncated toward zero by longValue: 12.7 gives 12, and -12.7 gives -12.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof ID) return ((ID) value).val();
        String text = numberText(value);
        if (text == null) return null;
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            // Text that Long rejects, such as "12.7" or "1e3", is read as a decimal and then
            // truncated, giving 12 and 1000. Text that is not a number at all still throws
            // NumberFormatException.
            return new BigDecimal(text).longValue();
        }
    }

    public static Integer toInt(Object value) {
        // Booleans count as 1 or 0 only here, because toLong would reject their text.
        Long result = value instanceof Boolean ? Long.valueOf((Boolean) value ? 1 : 0) : toLong(value);
        // intValue keeps the low 32 bits, so a value outside the int range wraps instead of
        // failing.
        return result == null ? null : result.intValue();
    }

    public static Double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        String text = numberText(value);
        // Double.valueOf also accepts forms such as "NaN" and "1e3"; other text throws.
        return text == null ? null : Double.valueOf(text);
    }

    public static Float toFloat(Object value) {
        Double result = toDouble(value);
        return result == null ? null : result.floatValue();
    }

    /** Numbers as they are; text as a Long when whole, else a Double. */
    public static Number toNumber(Object value) {
        if (value instanceof Number) return (Number) value;
        String text = numberText(value);
        if (text == null) return null;
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            // Text with a fraction or an exponent becomes a Double: "5" gives Long 5, and "5.0"
            // gives Double 5.0.
            return Double.valueOf(text);
        }
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return BigDecimal.valueOf(((Number) value).longValue());
        // Other numbers go through BigDecimal.valueOf, which uses the double's shortest decimal
        // text, so 0.1 gives 0.1 rather than its long binary expansion.
        if (value instanceof Number) return BigDecimal.valueOf(((Number) value).doubleValue());
        String text = numberText(value);
        // Text is parsed exactly after commas are removed; text that is not a number throws.
        return text == null ? null : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        // Any non-zero number is true, 0.5 included.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        // Text is trimmed and lower-cased first, so " Yes " reads as true; null becomes empty text
        // and so gives the default.
        String text = value == null || value == JSONObject.NULL ? "" : value.toString().trim().toLowerCase(Locale.US);
        if (text.equals("true") || text.equals("1") || text.equals("yes")) return true;
        if (text.equals("false") || text.equals("0") || text.equals("no")) return false;
        return defaultValue;
    }

    /** An amount typed by a person: anything but digits, sign and decimal point is dropped. */
    public static BigDecimal newCurrencyDecimal(String amount) {
        // Everything except digits, dots and minus signs is stripped, so "$1,250.50" becomes
        // "1250.50".
        String digits = numberPartOnly(amount);
        try {
            // Stripped text that is still not a number, such as "1.2.3" or "50-100", gives null,
            // and so does text with nothing left.
            return digits == null || digits.isEmpty() ? null : new BigDecimal(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BigDecimal newCurrencyDecimal(Double amount, RoundingMode rounding, int scale) {
        // The double is turned into its shortest decimal text before rounding, so 2.675 at scale 2
        // with HALF_UP gives 2.68; new BigDecimal(2.675) would have given 2.67.
        return amount == null ? null : BigDecimal.valueOf(amount).setScale(scale, rounding);
    }

    public static String numberPartOnly(String text) {
        // Keeps every digit, dot and minus sign wherever it appears, so the result need not be a
        // valid number.
        return text == null ? null : text.replaceAll("[^0-9.\\-]", "");
    }

    public static boolean stringContainsNumber(String text) {
        return text != null && text.matches(".*\\d.*");
    }

    public static BigDecimal bdCeiling(BigDecimal value) {
        // Rounds toward positive infinity: 1.2 gives 2, and -1.5 gives -1. A null value throws.
        return value.setScale(0, RoundingMode.CEILING);
    }

    public static boolean GT0(BigDecimal value) {
        // A null amount is not positive here and is at most zero in LTE0, so for any input, null
        // or not, the two methods give opposite answers.
        return value != null && value.signum() > 0;
    }

    public static boolean LTE0(BigDecimal value) {
        return value == null || value.signum() <= 0;
    }

    public static BigDecimal bdSum(Collection<BigDecimal> values) {
        return bdSum(values, new BigDecimalSelector<BigDecimal>() {
            @Override
            public BigDecimal select(BigDecimal item) {
                return item;
            }
        });
    }

    /** Sums the selected amounts, skipping nulls; a null collection gives null. */
    public static <T> BigDecimal bdSum(Collection<? extends T> items, BigDecimalSelector<? super T> selector) {
        // An empty collection gives zero, not null.
        if (items == null) return null;
        BigDecimal sum = BD_ZERO;
        for (T item : items) {
            BigDecimal value = selector.select(item);
            // Null selections are skipped. BigDecimal.add keeps the larger scale, so 1.5 plus 2.25
            // gives 3.75, and 1 plus 2.00 gives 3.00.
            if (value != null) sum = sum.add(value);
        }
        return sum;
    }

    /** Sums two amounts; a null one counts as nothing. The result has the first one's currency. */
    public static CurrencyQuantity add(CurrencyQuantity a, CurrencyQuantity b) {
        if (a == null) return b;
        if (b == null) return a;
        // Currencies are compared by reference, and a mismatch is only logged; the raw quantities
        // are still added, and the result carries a's currency.
        if (a.getCurrency() != b.getCurrency()) LogW(TAG, "Adding ", b, " to ", a);
        // The canonical amounts are summed only when both sides have one; otherwise the result has
        // none.
        Double canonical = a.getCanonicalQuantity() == null || b.getCanonicalQuantity() == null ? null : a.getCanonicalQuantity() + b.getCanonicalQuantity();
        return quantity(a.getQuantity().add(b.getQuantity()), a.getCurrency(), canonical);
    }

    public static CurrencyQuantity subtract(CurrencyQuantity a, CurrencyQuantity b) {
        if (b == null) return a;
        // A missing a counts as zero, so the result is b negated, in b's currency.
        if (a == null) return times(b, -1);
        Double canonical = a.getCanonicalQuantity() == null || b.getCanonicalQuantity() == null ? null : a.getCanonicalQuantity() - b.getCanonicalQuantity();
        return quantity(a.getQuantity().subtract(b.getQuantity()), a.getCurrency(), canonical);
    }

    public static CurrencyQuantity subtract(CurrencyQuantity a, BigDecimal b) {
        // This form keeps a's currency but drops any canonical amount; a must not be null.
        return b == null ? a : new CurrencyQuantity(a.getQuantity().subtract(b), a.getCurrency());
    }

    public static CurrencyQuantity times(CurrencyQuantity amount, Number factor) {
        if (amount == null || factor == null) return null;
        BigDecimal f = toBigDecimal(factor);
        // The canonical amount is multiplied as a double, so it can differ slightly from the exact
        // BigDecimal product.
        Double canonical = amount.getCanonicalQuantity() == null ? null : amount.getCanonicalQuantity() * factor.doubleValue();
        return quantity(amount.getQuantity().multiply(f), amount.getCurrency(), canonical);
    }

    public static double times(Number a, Object b) {
        Double x = toDouble(a), y = toDouble(b);
        return x == null || y == null ? 0 : x * y;
    }

    /** Whole numbers grouped the Indian way (12,34,567.89), with the currency glyph. */
    public static String formatIndianNumber(BigDecimal amount, Integer fractionDigits, String glyph, boolean glyphOnLeft, boolean spaced, RoundingMode rounding) {
        // The amount is rounded first with the given mode; a null digit count means whole units.
        BigDecimal rounded = amount.setScale(fractionDigits == null ? 0 : fractionDigits, rounding);
        String plain = rounded.abs().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot), fraction = dot < 0 ? "" : plain.substring(dot);
        StringBuilder grouped = new StringBuilder();
        int len = whole.length();
        for (int i = 0; i < len; i++) {
            grouped.append(whole.charAt(i));
            int left = len - 1 - i;
            // After the first three digits from the right, a comma falls every two digits. Tracing
            // 1234567.891 with two digits and HALF_UP: it rounds to 1234567.89 and the whole part
            // has 7 digits. A comma follows the digit with 5 digits left, since 5-3 is even, and
            // the one with 3 left, giving 12,34,567.89.
            if (left > 0 && (left == 3 || (left > 3 && (left - 3) % 2 == 0))) grouped.append(',');
        }
        // The sign comes from the rounded value, so -0.004 rounded to two digits prints 0.00
        // without a minus.
        String number = (rounded.signum() < 0 ? "-" : "") + grouped + fraction;
        if (glyph == null) return number;
        String space = spaced ? " " : "";
        // The glyph goes before the number when glyphOnLeft is true and after it otherwise,
        // separated by one space only when spaced is true.
        return glyphOnLeft ? glyph + space + number : number + space + glyph;
    }

    public static String getRandom(int[] choices) {
        // Returns one of the given numbers as text; an empty array makes nextInt throw.
        return String.valueOf(choices[RANDOM.nextInt(choices.length)]);
    }

    /** The hourly rate for a daily amount; any other scheme keeps the amount as entered. */
    public static String getPayPerHour(String amount, PaymentScheme scheme, Double hoursPerDay) {
        BigDecimal value = newCurrencyDecimal(amount);
        if (value == null) return null;
        // "1,000" paid daily at 8 hours gives 125.00, and at 3 hours 333.33, rounded to two digits
        // with HALF_UP. Missing or non-positive hours keep the amount as it is.
        if (scheme == PaymentScheme.daily && hoursPerDay != null && hoursPerDay > 0)
            value = value.divide(BigDecimal.valueOf(hoursPerDay), 2, RoundingMode.HALF_UP);
        // For other schemes the parsed amount comes back in plain form, so "1,000" becomes "1000".
        return value.toPlainString();
    }

    /** True when a is an older dotted version than b, e.g. 2.9.1 before 2.10. */
    public static boolean verssionLessP(String a, String b) {
        // Both strings are split on runs of non-digits, so any separator works: "2-9" compares
        // like "2.9".
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing or empty part counts as 0, so "1.2" and "1.2.0" are equal and neither is
            // less than the other.
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }
    //endregion

    //region money

    public static CurrencyQuantity getCurrencyQuantity(SessionManager session) {
        // The session must not be null; the result is zero in the user's currency.
        return getCurrencyQuantity(session.getCurrentUserCurrency());
    }

    /** Zero in the currency. */
    public static CurrencyQuantity getCurrencyQuantity(Currency currency) {
        return new CurrencyQuantity(BD_ZERO, currency);
    }

    public static CurrencyQuantity getCurrencyQuantity(BigDecimal amount, Currency currency) {
        return getCurrencyQuantity(amount, currency, (Number) null);
    }

    /**
     * A null amount gives null; a missing currency is the user's. Canonical is the amount in the
     * system's base currency, if known.
     */
    public static CurrencyQuantity getCurrencyQuantity(BigDecimal amount, Currency currency, Number canonical) {
        if (amount == null) return null;
        // The session is read only when the currency is missing, and the canonical number is
        // widened to a double.
        return quantity(amount, currency != null ? currency : SessionManager.session().getCurrentUserCurrency(), toDouble(canonical));
    }

    private static CurrencyQuantity quantity(BigDecimal amount, Currency currency, Double canonical) {
        // The three-argument constructor is used only when both the canonical amount and the
        // currency are known.
        return canonical == null || currency == null ? new CurrencyQuantity(amount, currency) : new CurrencyQuantity(amount, currency, canonical);
    }

    public static CurrencyQuantity getCurrencyQuantity(BigDecimal amount, SessionManager session, Number canonical) {
        return getCurrencyQuantity(amount, session.getCurrentUserCurrency(), canonical);
    }

    /** Reads the amount, its currency code and its canonical amount from three keys. */
    public static CurrencyQuantity getCurrencyQuantity(JSONObject json, String amountKey, String currencyKey, String canonicalKey) {
        return getCurrencyQuantity(json, amountKey, getCurrency(json, currencyKey), canonicalKey);
    }

    public static CurrencyQuantity getCurrencyQuantity(JSONObject json, String amountKey, Currency currency, String canonicalKey) {
        // Without a canonical key the quantity has no canonical amount; a missing value under
        // amountKey gives null.
        return getCurrencyQuantity(getBigDecimal(json, amountKey), currency, canonicalKey == null ? null : getDouble(json, canonicalKey));
    }
    //endregion

    //region text and views

    /** Text that is not blank or "null"; any other value that is not null. */
    public static boolean present(Object value) {
        if (!(value instanceof CharSequence)) return value != null && value != JSONObject.NULL;
        // Text is trimmed before the check, so whitespace alone is not present.
        String text = value.toString().trim();
        // Only the lower-case word null is rejected; "NULL" counts as present.
        return text.length() > 0 && !"null".equals(text);
    }

    public static String urlVal(String value) {
        try {
            // UTF-8 is a standard charset on every Java platform, so the catch is not reached. A
            // space becomes + and null gives empty text.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, value));
        }
    }

    /** The HTML styled for display; ampersands that start no entity are shown as they are. */
    public static CharSequence noAmpersands(String html) {
        // Lone ampersands are escaped so the HTML parser shows them: in "Tom & Jerry &amp; co" the
        // first one becomes &amp;, the existing &amp; is kept, and both display as &. Numeric
        // entities such as &#38; are left alone. FROM_HTML_MODE_LEGACY needs API level 24.
        return html == null ? null : android.text.Html.fromHtml(html.replaceAll("&(?![a-zA-Z]+;|#\\d+;)", "&amp;"), android.text.Html.FROM_HTML_MODE_LEGACY);
    }

    /** Drops "null" parts and extra spaces from a joined name. */
    public static String cleanUpName(String name) {
        // Word boundaries spare names that contain the letters: "Ann null Lee" becomes "Ann Lee",
        // while "Annull" is kept. A null name gives empty text.
        return name == null ? "" : name.replaceAll("\\bnull\\b", "").replaceAll("\\s+", " ").trim();
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Compares the text with the string resource in the app's language and in English. */
    public static boolean textMatches(Context context, CharSequence text, int resId) {
        if (text == null) return false;
        String t = text.toString().trim();
        // Both sides are trimmed and compared without regard to case, so text written in English
        // matches whatever language the app is using.
        return t.equalsIgnoreCase(context.getString(resId).trim()) || t.equalsIgnoreCase(getEnglishString(context, resId).trim());
    }

    public static String getEnglishString(Context context, int resId) {
        // The change is made on a copy of the current configuration, so the app's own resources
        // keep their locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(configuration).getString(resId);
    }

    public static String getAppVersion(Context context) {
        try {
            // Looking up the app's own package normally succeeds; the catch gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** NCA registration numbers: letters, digits, "/" and "-", at least five, in capitals. */
    public static TextValidator makeNcaIdValidator(TextView view) {
        return new TextValidator(view, "[A-Za-z0-9/\\-]*", "[A-Za-z0-9/\\-]{5,}", R.string.invalid_nca_id, false) {
            @Override
            public String globalTransform(String s) {
                // Upper-cases with the US locale, so letters such as i do not turn into
                // locale-specific capitals.
                return s.toUpperCase(Locale.US);
            }
        };
    }

    public static void beginDelayedTransition(ViewGroup layout) {
        TransitionManager.beginDelayedTransition(layout);
    }

    public static void setImageBitmap(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        // The view hides itself when it is cleared, so an empty image takes no space.
        view.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    public static void setImageURI(ImageView view, Uri uri) {
        view.setImageURI(uri);
        view.setVisibility(uri == null ? View.GONE : View.VISIBLE);
    }

    /** Hides a text view that still shows nothing but its placeholder. */
    public static void makePlaceholdersInvidible(TextView view) {
        CharSequence text = view.getText();
        // The view is hidden when its text is blank or the word null, or when the text equals the
        // hint exactly.
        if (!present(text) || (view.getHint() != null && text.toString().equals(view.getHint().toString()))) view.setVisibility(View.GONE);
    }

    public static PicassoFacade getPicasso(Context context) {
        return new PicassoFacade(context);
    }

    /** The model's initials; unless a real avatar is shown they go on the view as a round badge coloured by key. */
    public static String maybeSetInitials(ImageView view, HasAvatar model, Object colourKey) {
        String initials = model.getInitials();
        // A defaulted avatar or a missing URL gets the badge. The colour key defaults to the
        // initials, so the same initials always get the same colour.
        if (model.avatarDefaulted() || !present(model.getAvatar_url()))
            view.setImageDrawable(TextDrawable.builder().buildRound(initials, badgeColour(colourKey != null ? colourKey : initials)));
        return initials;
    }

    public static String maybeSetInitials(ImageView view, HasAvatar model) {
        return maybeSetInitials(view, model, null);
    }

    /** The first letters of the first and last names, or null when neither has one. */
    public static String initials(String firstName, String lastName) {
        // Only the first character of each name is taken, and its case is kept: ("ada", null)
        // gives "a".
        String initials = (firstName != null && firstName.length() != 0 ? firstName.substring(0, 1) : "")
                + (lastName != null && lastName.length() != 0 ? lastName.substring(0, 1) : "");
        return initials.length() == 0 ? null : initials;
    }

    /** Initials of the first two words of the name, set on the view as a badge. */
    public static String maybeSetInitials(ImageView view, String name) {
        StringBuilder initials = new StringBuilder();
        // At most two words are used, and each initial is upper-cased: "mary jane watson" gives
        // MJ. A null or blank name gives an empty badge.
        if (name != null) for (String part : name.trim().split("\\s+"))
            if (!part.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(part.charAt(0)));
        view.setImageDrawable(TextDrawable.builder().buildRound(initials.toString(), badgeColour(name)));
        return initials.toString();
    }

    private static int badgeColour(Object key) {
        // The hash is reduced modulo 360 before abs, so the hue stays between 0 and 359: a hash of
        // -725 gives -5 and then 5. Saturation 0.5 and value 0.8 keep every badge in the same
        // muted range.
        float hue = Math.abs(String.valueOf(key).hashCode() % 360);
        return android.graphics.Color.HSVToColor(new float[]{hue, 0.5f, 0.8f});
    }

    /** Shows the avatar, or the initials badge when there is none. */
    public static void loadProfilePicture(HasAvatar model, ImageView view, Context context) {
        // The badge is drawn first, so the view is not empty when there is no photo to load.
        maybeSetInitials(view, model);
        // Picasso then takes the view, showing its placeholder while loading and the default image
        // if the load fails.
        if (!model.avatarDefaulted() && present(model.getAvatar_url()))
            getPicasso(context).load(model.getAvatar_url()).placeholder(R.drawable.ibuild_default).error(R.drawable.ibuild_default).into(view);
    }

    public static void loadProfilePicture(ImageView view, SessionManager session) {
        UserModel user = session.getUser();
        if (user != null) loadProfilePicture(user, view, view.getContext());
    }

    /** Fills a rating row: bar, average, number of raters; the row is hidden while nobody has rated. */
    public static void setRatings(Context context, RatingBar bar, TextView value, TextView valueText, TextView counter, View valueLayout, View tagLayout, TextView tag, Object rating, Object raters) {
        Double average = toDouble(rating);
        Integer count = toInt(raters);
        // A row counts as rated only when there is an average and at least one rater; a rating
        // with zero raters is hidden.
        boolean rated = average != null && count != null && count > 0;
        valueLayout.setVisibility(rated ? View.VISIBLE : View.GONE);
        tagLayout.setVisibility(rated ? View.VISIBLE : View.GONE);
        bar.setRating(rated ? average.floatValue() : 0f);
        // An unrated row stops here with the bar at zero; the hidden text views keep whatever they
        // showed before.
        if (!rated) return;
        value.setText(AppConfig.format("%.1f", average));
        valueText.setText(context.getString(R.string.arg_avg_rating, AppConfig.format("%.1f", average)));
        counter.setText(context.getString(R.string.arg_reviews, String.valueOf(count)));
        tag.setText(R.string.rating_average);
    }
    //endregion

    //region dates

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        // The US locale keeps digits and month names in the fixed server form whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format;
    }

    public static SimpleDateFormat utcSimpleDateFormat(String pattern) {
        return format(pattern, TimeZone.getTimeZone("UTC"));
    }

    public static DateFormat yyyyMmDDDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** Server times are UTC; bare dates ("yyyy-MM-dd") are read in the given zone. */
    private static Date parseDate(String text, TimeZone zone) {
        if (text == null || text.trim().isEmpty()) return null;
        String t = text.trim();
        // Ten or more digits alone are read as an epoch count: 10 or 11 digits as seconds,
        // multiplied by 1000, and 12 or more as milliseconds. "1700000000" therefore becomes
        // 1700000000000 ms.
        if (t.matches("\\d{10,}")) return new Date(Long.parseLong(t) * (t.length() > 11 ? 1 : 1000));
        for (String pattern : DATE_PATTERNS) {
            try {
                // Only yyyy-MM-dd is ten characters long, so only bare dates use the given zone;
                // every other pattern reads as UTC unless the text names its own offset or zone.
                return format(pattern, pattern.length() == 10 ? zone : TimeZone.getTimeZone("UTC")).parse(t);
            } catch (ParseException e) {
                doNothing(e);
            }
        }
        // Text that matches no pattern throws an unchecked exception carrying the text and the
        // zone, instead of returning null.
        throw ExceptionHandler.asRuntime(ExceptionHandler.except(new ParseException("Unparseable date: " + t, 0), t, zone));
    }

    public static Date toDate(String text) {
        // A bare date lands at midnight in the device zone.
        return parseDate(text, TimeZone.getDefault());
    }

    public static String toMySqlDateString(Date date) {
        // Always UTC, the zone parseDate uses when it reads this pattern.
        return date == null ? null : utcSimpleDateFormat(MYSQL_DATE_TIME).format(date);
    }

    public static String toLocalMySqlDateString(Date date) {
        // Written in the device zone; toDate would read the same text back as UTC.
        return date == null ? null : format(MYSQL_DATE_TIME, TimeZone.getDefault()).format(date);
    }

    /** The day a person picked, as the server takes it ("yyyy-MM-dd"). */
    public static String userStringFromDate(Date date) {
        // Formatted in the device zone with no time part, so the day is the one the user saw;
        // toDate reads it back at local midnight of that day.
        return date == null ? null : yyyyMmDDDateFormat().format(date);
    }

    public static Date dateFromUserString(String text) {
        return toDate(text);
    }

    public static String simpleStringFromDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("EEE d MMM", AppConfig.locale()).format(date);
    }

    public static String shortDateFormattedString(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT, AppConfig.locale()).format(date);
    }

    public static String getShortDateFormattedString(Date date) {
        return shortDateFormattedString(date);
    }

    public static String getShortDateTimeFormattedString(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppConfig.locale()).format(date);
    }

    public static String mediumDateFormattedString(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, AppConfig.locale()).format(date);
    }

    public static String mediumDateTimeFormattedString(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppConfig.locale()).format(date);
    }

    public static String shortTimeFormattedString(Date date) {
        return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT, AppConfig.locale()).format(date);
    }

    public static String longTimeFormattedString(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, AppConfig.locale()).format(date);
    }

    /** "9:5:00" as a clock time such as "09:05". */
    public static String getReadableTimeTwo(String time) {
        try {
            // Hours, minutes and seconds may each have a single digit; text that does not parse is
            // returned unchanged.
            return DateFormat.getTimeInstance(DateFormat.SHORT, AppConfig.locale()).format(new SimpleDateFormat("H:m:s", Locale.US).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /** COMPACT: relative ("5 minutes ago"); COZY: date and time; FULL: long date and time. */
    public static String prettyPrintDateTime(Date date, PrettyDateType type) {
        if (date == null) return "";
        switch (type) {
            case COMPACT:
                // Measured against now with minute resolution, so seconds are never shown.
                return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            case FULL:
                return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, AppConfig.locale()).format(date);
            default:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppConfig.locale()).format(date);
        }
    }

    /** "Yesterday", "Today" or "Tomorrow" near today, else the weekday. */
    public static String getTimeSheetDateHeaders(Context context, Date date) {
        // Days are counted between the two local midnights, so 23:00 yesterday and 01:00 today are
        // one day apart, not zero.
        long days = (beginningOfDay(date).getTime() - beginningOfDay(new Date()).getTime()) / DateUtils.DAY_IN_MILLIS;
        if (Math.abs(days) <= 1)
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        return new SimpleDateFormat("EEEE", AppConfig.locale()).format(date);
    }

    public static String getTimeSheetDateDay(Date date) {
        return new SimpleDateFormat("d MMMM yyyy", AppConfig.locale()).format(date);
    }

    public static String getTimeSheetDateDayShort(Date date) {
        return new SimpleDateFormat("d MMM", AppConfig.locale()).format(date);
    }

    /** A new zone each time, so callers may change it. */
    public static TimeZone getDefaultTimeZone() {
        return (TimeZone) TimeZone.getDefault().clone();
    }

    public static Date beginningOfDay(Date date) {
        return beginningOfDay(date, TimeZone.getDefault());
    }

    public static Date beginningOfDay(Date date, TimeZone zone) {
        if (date == null) return null;
        // A null zone means the device zone.
        Calendar c = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The last millisecond of the day. */
    public static Date endOfDay(Date date) {
        return endOfDay(date, TimeZone.getDefault());
    }

    public static Date endOfDay(Date date, TimeZone zone) {
        if (date == null) return null;
        Calendar c = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
        c.setTime(beginningOfDay(date, zone));
        // Adding a calendar day rather than 24 hours keeps days with a clock change correct;
        // stepping back one millisecond then gives 23:59:59.999.
        c.add(Calendar.DATE, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** True when both fall on the same local day. */
    public static boolean withinDay(Date day, Date date) {
        // Both dates are compared in the device zone; a null on either side never counts as the
        // same day.
        return day != null && date != null && beginningOfDay(day).equals(beginningOfDay(date));
    }

    /** True when the date is already past; a missing date is not. */
    public static boolean dateIsOlder(Date date) {
        return date != null && date.before(new Date());
    }
    //endregion

    //region session, accounts and wallets

    /** Adds the session's bearer token to request headers. */
    public static void addParamsAuthParamsEtc(Map<String, String> headers, SessionManager session) {
        String token = session.getSessionAuthorizationToken();
        // An absent, blank or null-word token adds no header, so the request goes out without
        // authorization rather than with an empty bearer.
        if (present(token)) headers.put("Authorization", "Bearer " + token);
    }

    public static void addHeaders(org.apache.http.HttpMessage request, SessionManager session) {
        Map<String, String> headers = new HashMap<>();
        addParamsAuthParamsEtc(headers, session);
        // Applies the same headers to an Apache HttpMessage; setHeader replaces any header with
        // the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) request.setHeader(header.getKey(), header.getValue());
    }

    /** Keeps the token a login answer carries. */
    public static void handleShallowLoginResponse(SessionManager session, JSONObject response) {
        // The token is read from data.token; an answer without one leaves the session's token and
        // its set time unchanged.
        String token = getString(getJSONObject(response, "data"), "token");
        if (token != null) {
            session.setSessionAuthorizationToken(token);
            session.recordAuthorizationTokenSetTime();
        }
    }

    /** Logs in again with the stored credentials when a signed-in session has lost its token. */
    public static void upDateAuthorizationToken(SessionManager session, Context context, Activity activity) {
        if (session.isLoggedIn() && !present(session.getSessionAuthorizationToken()))
            AppConfig.checkBasicUseDetailsFromServer(session, activity, context);
    }

    /** Logs in as another stored account and opens its main screen. */
    public static void performBackgroundLogin(final Activity dialog, final SessionManager session, final Context context, String phone, String password, UserRoleModel role, ID.Business businessId) {
        // The target account's phone, password, role and business are written into the session
        // before checkBasicUseDetailsFromServer is called with that session.
        session.setUsername(phone);
        session.setPassword(password);
        session.setUserTypeCurrentlyLoggedIn(role);
        session.setBusinessLoggedInId(businessId);
        AppConfig.checkBasicUseDetailsFromServer(session, dialog, context, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke() {
                // When the callback runs it closes the calling activity first and then opens the
                // dashboard with a cleared back stack.
                dialog.finish();
                navigateToMainActivity(session, context);
                return kotlin.Unit.INSTANCE;
            }
        });
    }

    /** In builds that ship account-switcher.json, a long press on the button opens the account switcher. */
    public static void maybeInstallAccountSwitcherClickListener(SessionManager session, final Context context, View button) {
        JSONArray accounts = SessionManager.readPropertiesFile("account-switcher.json");
        // With no file, or an empty list, the button gets no long-press action.
        if (accounts == null || accounts.length() == 0) return;
        setOnLongClickListener(button, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(context, Intent(context, global.ibuild.modules.main_files.general.AcocuntSwitcherDialog.class));
                return true;
            }
        });
    }

    public static void forceLogout(SessionManager session, Activity activity) {
        // The stored user is cleared first and then the Firebase session, before the login screen
        // starts.
        session.unsetUser();
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        Intent intent = Intent(activity, global.ibuild.modules.fundimjanja.Activities.LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen behind the login screen; finishing the
        // calling activity as well closes it at once.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activity, intent);
        activity.finish();
    }

    /** Permission names of a role, comma separated. */
    public static String getPermissionsForThisRoleFromArray(Context context, JSONArray permissions) {
        StringBuilder b = new StringBuilder();
        if (permissions != null) for (int i = 0; i < permissions.length(); i++) {
            Object p = opt(permissions, i);
            // Entries may be objects with a name or bare values: [{"name":"view"}, "edit", null]
            // gives view,edit.
            String name = p instanceof JSONObject ? getString((JSONObject) p, "name") : toString(p);
            if (name != null) b.append(b.length() == 0 ? "" : ",").append(name);
        }
        return b.toString();
    }

    private static JSONObject customerRole(JSONObject account) {
        JSONArray roles = getJSONArray(account, "roles");
        if (roles != null) for (int i = 0; i < roles.length(); i++) {
            JSONObject role = getJSONObject(roles, i);
            // The first role that UserRoleModel.find maps to the customer role is taken; the
            // comparison is by reference.
            if (role != null && UserRoleModel.find(role) == AppConfig.customer) return role;
        }
        return null;
    }

    public static Boolean checkIfUserHasCustomerAccount(Context context, JSONObject account) {
        // Never returns null, despite the boxed return type.
        return customerRole(account) != null;
    }

    public static ID.Role getCustomerAccountRoleID(Context context, JSONObject account) {
        // Without a customer role the read is made on null, and null is passed to ID.Role.wrap.
        return getRoleID(customerRole(account), "id");
    }

    /** The wallets the current account may pay from: business wallets for business roles, else personal ones. */
    public static List<WalletModel> selectedWalletOptionsForContext(SessionManager session, Context context, boolean includeLoans) {
        List<WalletModel> options = new ArrayList<>();
        UserModel user = session.getUser();
        // No user, or a user without wallets, gives an empty list, never null.
        if (user == null || user.getWallets() == null) return options;
        UserRoleModel role = session.getUserTypeCurrentlyLoggedIn();
        ID.Business business = session.getBusinessLoggedInId();
        // Any role other than customer, worker and supplier acts for the business when a business
        // id is set; with no business id every role uses personal wallets.
        boolean businessContext = business != null && role != AppConfig.customer && role != AppConfig.worker && role != AppConfig.supplier;
        for (WalletModel wallet : user.getWallets()) {
            // Loan wallets are left out unless includeLoans is true.
            if (!includeLoans && WalletType.isLoanWallet(wallet)) continue;
            // In a business context only that merchant's wallets count; otherwise any wallet with
            // a user id counts as personal.
            boolean own = businessContext ? business.is(wallet.getMerchant_id()) : wallet.getUser_id() != null;
            if (own) options.add(wallet);
        }
        // Sorted by the wallets' natural order, so the same wallets always give the same first
        // option.
        Collections.sort(options);
        return options;
    }

    public static ID.Wallet selectedWalletForContext(SessionManager session, Context context) {
        return selectedWalletForContext(session, context, false, WalletModel.SelectionStrategy.USE_DEFAULT);
    }

    public static ID.Wallet selectedWalletForContext(SessionManager session, Context context, boolean includeLoans) {
        return selectedWalletForContext(session, context, includeLoans, WalletModel.SelectionStrategy.USE_DEFAULT);
    }

    /** USE_DEFAULT keeps the wallet last chosen for this kind of account when it is still an option. */
    public static ID.Wallet selectedWalletForContext(SessionManager session, Context context, boolean includeLoans, WalletModel.SelectionStrategy strategy) {
        List<WalletModel> options = selectedWalletOptionsForContext(session, context, includeLoans);
        if (strategy == WalletModel.SelectionStrategy.USE_DEFAULT) {
            WalletModel chosen = session.getCurrentPersonalWallet();
            WalletModel business = session.getCurrentBusinessWallet();
            // Matched by reference against the wallets stored in the session; the first option, in
            // sorted order, that is either of them wins.
            for (WalletModel wallet : options) if (wallet == business || wallet == chosen) return wallet.getId();
        }
        // Otherwise the first sorted option is used, and no options give null.
        return options.isEmpty() ? null : options.get(0).getId();
    }

    /** The user's own wallet, chosen by the strategy. */
    public static ID.Wallet selectedUserWallet(ID.User userId, SessionManager session, Context context, WalletModel.SelectionStrategy strategy) {
        UserModel user = session.getUser();
        List<WalletModel> wallets = new ArrayList<>();
        // Only wallets that are not loans and whose user id matches are collected; a null userId
        // collects none.
        if (user != null && user.getWallets() != null) for (WalletModel wallet : user.getWallets())
            if (userId != null && userId.is(wallet.getUser_id()) && !WalletType.isLoanWallet(wallet)) wallets.add(wallet);
        Collections.sort(wallets);
        WalletModel current = session.getCurrentPersonalWallet();
        // contains uses equals here, unlike the reference match in selectedWalletForContext.
        if (strategy == WalletModel.SelectionStrategy.USE_DEFAULT && wallets.contains(current)) return current.getId();
        return wallets.isEmpty() ? null : wallets.get(0).getId();
    }

    /** Takes a wallet balance answer as the personal wallet and its available balance. */
    public static void setPersonalWalletFromJson(JSONObject response) {
        JSONObject data = getJSONObject(response, "data");
        // An answer without data, or without data.id, changes nothing in the session.
        if (data == null || getLong(data, "id") == null) return;
        WalletModel wallet = WalletModel.fromJson(data);
        SessionManager session = SessionManager.session();
        session.setCurrentPersonalWallet(wallet);
        // The personal wallet and its available balance are replaced together.
        session.setCurrentWalletAvailableBalance(wallet.getAvailableBalanceQuantity());
    }

    /** Loads the balance of the wallet for the current account into the session. */
    public static void getAndStoreCurrentWalletBalance(final SessionManager session, Context context) {
        ID.Wallet wallet = selectedWalletForContext(session, context);
        ID.Business business = session.getBusinessLoggedInId();
        // The wallet id is added as a query argument only when one was selected; otherwise the URL
        // has no query part.
        String walletArg = wallet == null ? "" : "?wallet_id=" + wallet;
        // A contractor acting for a business asks the business endpoint; everyone else asks the
        // user endpoint with their user id.
        String url = session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor && business != null
                ? AppConfig.BUSINESSES_URL() + "/" + business + "/walletbalance" + walletArg
                : AppConfig.WALLET_BALANCE_URL() + "/balance/" + session.getUserId() + walletArg;
        IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = getJSONObject(response, "data");
                CurrencyQuantity balance = getCurrencyQuantity(data, "available_amount", "currency_code", "canonical_available_amount");
                // A missing amount leaves the stored balance as it was.
                if (balance != null) session.setCurrentWalletAvailableBalance(balance);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged; the session keeps its previous balance, and the caller
                // is not told.
                LogE(TAG, "Wallet balance not loaded: ", error);
            }
        });
        // The request runs asynchronously, so this method returns before the balance is stored.
        AppController.getInstance().addToRequestQueue(request);
    }

    /** Warns, with a way to top up, when the balance is under the minimum set for the purpose. */
    public static void confirmWalletBalanceAsAMinimumOf(SessionManager session, final Activity activity, WalletAccessPurpose purpose) {
        CurrencyQuantity balance = session.getCurrentWalletAvailableBalance();
        // Without a stored balance, zero in the user's currency is used, so the whole minimum
        // counts as missing.
        if (balance == null) balance = getCurrencyQuantity(session);
        CurrencyQuantity missing;
        try {
            // missing is the minimum minus the balance: a minimum of 500 and a balance of 200
            // leave 300. A runtime failure while working this out is reported, and no dialog
            // appears.
            missing = subtract(balance.getMinimumBalanceForPurpose(purpose, null), balance);
        } catch (RuntimeException e) {
            ExceptionHandler.handleAndContinue(e, activity, purpose, balance);
            return;
        }
        // A finishing activity cannot host a new dialog, so the warning is skipped; it is skipped
        // as well when the shortfall is zero or negative.
        if (activity.isFinishing() || missing == null || !GT0(missing.getQuantity())) return;
        // The message shows the shortfall as its pretty string, and the top-up button opens the
        // wallet screen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.insufficient_funds)
                .setMessage(activity.getString(R.string._needs_additional_funds_not_agent, missing.prettyString()))
                .setPositiveButton(R.string.top_up, (d, w) -> goToWallet(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** True while a country with a single funder still has no loan linked to the user. */
    public static boolean showAddFunderLoanNag(SessionManager session) {
        // With no country, or a country with more than one funder, the nag never shows.
        if (session.getUserCountry() == null || !session.getUserCountry().isMonopolyFunder()) return false;
        UserModel user = session.getUser();
        // A single loan wallet is enough to end the nag.
        if (user != null && user.getWallets() != null) for (WalletModel wallet : user.getWallets())
            if (WalletType.isLoanWallet(wallet)) return false;
        return true;
    }

    /** The cached "all services" list entry with that name: its value under key. */
    public static String getImageFromAllServicesList(SessionManager session, String name, String key) {
        return findByName(session.getProjectServicesData(), name, key);
    }

    public static String getImageFromAllSectionsList(SessionManager session, String name, String key) {
        return findByName(session.getProjectSectionsData(), name, key);
    }

    private static String findByName(JSONObject list, String name, String key) {
        JSONArray data = getDataArray(list);
        if (data != null) for (int i = 0; i < data.length(); i++) {
            JSONObject item = getJSONObject(data, i);
            // Names are matched without regard to case, and the first match wins; a missing key
            // gives empty text, the same as no match.
            if (item != null && name != null && name.equalsIgnoreCase(getString(item, "name"))) return getString(item, key, "");
        }
        return "";
    }

    /**
     * Shared by all callers, set only from an answer that has a data array, and never cleared.
     */
    private static JSONObject countries;

    public static void getCountriesData() {
        getCountriesData(null);
    }

    /** The countries list, loaded once and then answered from memory. */
    public static void getCountriesData(final Response.Listener<JSONObject> listener) {
        // Once the list is cached, the listener is called at once, on the calling thread, with the
        // same object each time.
        if (countries != null) {
            if (listener != null) listener.onResponse(countries);
            return;
        }
        AppController.getInstance().addToRequestQueue(new IbuildJsonObjectRequest(Request.Method.GET, AppConfig.COUNTRIES_URL() + "/?limit=200", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An answer without a data array is passed to the listener but not cached, so the
                // next call asks again.
                if (getDataArray(response) != null) countries = response;
                // On failure the listener is not called at all.
                if (listener != null) listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogE(TAG, "Countries not loaded: ", error);
            }
        }));
    }
    //endregion

    //region location

    /** Query arguments for searches near the user: "?lat=..&lng=..&search_radius=..". */
    public static String radiusArgs(SessionManager session, Context context) {
        // The default radius is 50000 metres.
        return radiusArgs(session, context, 50000);
    }

    public static String radiusArgs(SessionManager session, Context context, int radiusMeters) {
        JSONObject location = session.getUserLastKnownLocation();
        Double lat = getDouble(location, "lat"), lng = getDouble(location, "lng");
        // Without a usable location the result is a bare ?, so the caller still gets the start of
        // a query string.
        if (!okGeo(lat, lng)) return "?";
        return "?lat=" + lat + "&lng=" + lng + "&search_radius=" + radiusMeters;
    }

    public static boolean okGeo(Double lat, Double lng) {
        // 0,0 counts as missing, and values beyond ±90 latitude or ±180 longitude are rejected:
        // (91, 10) fails, while (-1.3, 36.8) passes.
        return lat != null && lng != null && !(lat == 0 && lng == 0) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    /** Arguments telling the server which screen the user is on and where. */
    public static String recordActivityUrl(Context context) {
        Activity activity = activityOf(context);
        // The screen is named by the simple class name of the activity behind the context,
        // URL-encoded; without an activity the value is empty.
        StringBuilder b = new StringBuilder("?last_activity=").append(urlVal(activity == null ? "" : activity.getClass().getSimpleName()));
        JSONObject location = SessionManager.session().getUserLastKnownLocation();
        if (okGeo(getDouble(location, "lat"), getDouble(location, "lng")))
            b.append("&lat=").append(getDouble(location, "lat")).append("&lng=").append(getDouble(location, "lng"));
        return b.toString();
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        // Unwraps ContextWrapper layers until it reaches an Activity; an application or service
        // context ends as null.
        return context instanceof Activity ? (Activity) context : null;
    }

    /** A fix without both coordinates is ignored. */
    public static void updateUserLocation(Double latitude, Double longitude, SessionManager session) {
        // Stored as a small JSON object with lat and lng, the form that radiusArgs and
        // recordActivityUrl read back.
        if (latitude != null && longitude != null) session.setUserLastKnownLocation(jo("lat", latitude, "lng", longitude));
    }

    /** Stores the fix in the session and adds it to the parameters being prepared, if any. */
    public static void handleFoundLocation(SessionManager session, Location location, Map<String, String> params, Context context, Runnable then) {
        updateUserLocation(location.getLatitude(), location.getLongitude(), session);
        // The coordinates are also written as decimal text under latitude and longitude.
        if (params != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }
        if (then != null) then.run();
    }

    /** Asks the activity's locator for the last fix when location may be read. */
    public static void recordLastLocation(final SessionManager session, final Activity activity, Locates locates, final Map<String, String> params) {
        // Either permission is enough; only when both are missing does it ask for them and return
        // without a location.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locates.checkPermissions();
            return;
        }
        // The listener is bound to the activity, so the Tasks API removes it if the activity stops
        // before the answer arrives.
        locates.locator().getLastLocation().addOnSuccessListener(activity, location -> {
            // A null result, which means the device has no last known location, is ignored.
            if (location != null) handleFoundLocation(session, location, params, activity, null);
        });
    }
    //endregion

    //region batched list query

    /** Specs for the list endpoint: a URL becomes a GET of that path, a JSONObject is taken as a full spec. */
    public static JSONArray makeSimpleListQueryBody(SessionManager session, Object... specs) {
        JSONArray body = new JSONArray();
        String base = session.getEnvironmentUrl();
        for (Object spec : specs) {
            // Null entries are skipped, so optional URLs can be passed in directly.
            if (spec == null) continue;
            if (spec instanceof JSONObject) body.put(spec);
            else {
                String url = spec.toString();
                // The environment base is removed so the spec holds a path on the same server: the
                // base followed by projects?page=2 becomes /projects?page=2.
                if (base != null && url.startsWith(base)) url = url.substring(base.length());
                // A missing leading slash is added, so stripping a base that ends in a slash still
                // gives a rooted path.
                body.put(jo("method", "GET", "url", url.startsWith("/") ? url : "/" + url));
            }
        }
        return body;
    }

    public static IbuildJsonArrayRequest makeSimpleListQuery(SessionManager session, Object context, Response.Listener<JSONObject> listener, JSONArray body) {
        return makeSimpleListQuery(session, context, listener, null, body);
    }

    public static IbuildJsonArrayRequest makeSimpleListQuery(SessionManager session, Object context, Response.Listener<JSONObject> listener, String... urls) {
        return makeSimpleListQuery(session, context, listener, null, makeSimpleListQueryBody(session, (Object[]) urls));
    }

    /** POSTs the specs to the list endpoint, with the headers of the screen that asks. */
    public static IbuildJsonArrayRequest makeSimpleListQuery(final SessionManager session, final Object context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, final JSONArray body) {
        // Without an error listener, a failure goes to ExceptionHandler together with the body
        // that was sent, and the screen carries on.
        Response.ErrorListener onError = errorListener != null ? errorListener : new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionHandler.handleAndContinue(error, context, body);
            }
        };
        // The specs array is the POST body to LIST_URL; the listener still receives a JSONObject.
        return new IbuildJsonArrayRequest(Request.Method.POST, AppConfig.LIST_URL(), false, null, false, null, body, listener, onError) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are taken when the request is sent, from the screen that asked: a
                // Fragment or an Activity is passed as it is, any other Context is unwrapped to
                // its activity, and anything else becomes null.
                if (context instanceof Fragment) return AppConfig.getHeadersForJsonUSER(session, (Fragment) context);
                return AppConfig.getHeadersForJsonUSER(session, context instanceof Activity ? (Activity) context : activityOf(context instanceof Context ? (Context) context : null));
            }
        };
    }
    //endregion

    //region files and uploads

    /** A name for a picture taken now. */
    public static String getFileName(Context context) {
        // A timestamp in UTC to the second, so two pictures named within the same second get the
        // same name; the context is not used.
        return "IMG_" + utcSimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }

    public static File createTempFileForCameraCapturedImages(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Falls back to the cache directory when external storage is unavailable; createTempFile
        // adds a random part, so names do not clash.
        return File.createTempFile("IMG_" + utcSimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", dir != null ? dir : context.getCacheDir());
    }

    /** Copies the picked content into app storage and passes the copy to the callback (null when it failed). */
    public static void saveFileInStorage(Uri uri, Context context, kotlin.jvm.functions.Function1<File, kotlin.Unit> callback) {
        File file = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Only the file name of the URI's last path segment is kept, and a URI without one is
            // named file.
            String name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
            // A millisecond prefix stops repeated picks with the same name from overwriting each
            // other in the cache.
            file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } catch (IOException | SecurityException | NullPointerException e) {
            // On any of the caught failures the failure is reported, the partial file is
            // abandoned, and the callback gets null.
            ExceptionHandler.handleAndContinue(e, context, uri);
            file = null;
        }
        // The callback runs on the calling thread in every case, so the caller always hears back.
        callback.invoke(file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /** A JPEG copy of the picture at most 1280 pixels wide, in the cache; its path, or the original path when it cannot be read. */
    public static String compressImage(Context context, Object owner, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that cannot be decoded as a picture returns the original path, so the caller can
        // upload it unchanged.
        if (bitmap == null) return path;
        // A wider picture is scaled to 1280 pixels with its ratio kept by integer maths, so 4000
        // by 3000 becomes 1280 by 960; a narrower one keeps its size.
        if (bitmap.getWidth() > 1280)
            bitmap = Bitmap.createScaledBitmap(bitmap, 1280, bitmap.getHeight() * 1280 / bitmap.getWidth(), true);
        // Named after the source file, so compressing the same file again overwrites the earlier
        // copy.
        File out = new File(context.getCacheDir(), "compressed_" + new File(path).getName());
        try (OutputStream stream = new FileOutputStream(out)) {
            // Always written as JPEG at quality 80, so a PNG source becomes JPEG data under its
            // old name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            ExceptionHandler.handleAndContinue(e, context, owner, path);
            return path;
        }
    }

    /** Opens the document's link with the system downloader. */
    public static void downloadFile(Context context, Document document) {
        android.app.DownloadManager manager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(document.getLink());
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the public Downloads folder, with the link's last path segment as the file
        // name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        manager.enqueue(request);
    }

    /** Posts the file as multipart "file[0]" (no file part when withFile is false); the answer's body, or null. */
    public static String uploadVideo(SessionManager session, String url, boolean withFile, String filePath) {
        // Both video methods share the generic multipart upload and do no compression.
        return upload(session, url, withFile ? filePath : null, null);
    }

    public static String uploadVideoParameters(SessionManager session, String url, String filePath) {
        return upload(session, url, filePath, null);
    }

    /** Uploads a picture (compressed first) to fileuploads with the given type, category and notes. */
    public static String uploadCompressedFile(SessionManager session, String filePath, String fileName, UploadType type, String category, String extraArgs, String notes) {
        // Only images are compressed, and the compressed path replaces the original for the
        // upload.
        String path = type == UploadType.image ? compressImage(AppController.getAppContext(), session, filePath) : filePath;
        // extraArgs is appended as it is, so it must begin with &; category and notes are
        // URL-encoded.
        String url = session.getEnvironmentUrl() + "fileuploads/?type=" + type.name() + (category == null ? "" : "&category=" + urlVal(category))
                + (extraArgs == null ? "" : extraArgs) + (notes == null ? "" : "&notes=" + urlVal(notes));
        return upload(session, url, path, fileName);
    }

    private static String upload(SessionManager session, String url, String filePath, String fileName) {
        // The boundary includes the current time, making it unlikely to appear in the file's
        // bytes.
        String boundary = "----ibuild" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            // The URL passes through SessionManager.AddOtherGeneralArgs before the connection is
            // opened.
            connection = (HttpURLConnection) new URL(SessionManager.AddOtherGeneralArgs(url)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            Map<String, String> headers = new HashMap<>();
            addParamsAuthParamsEtc(headers, session);
            // Only the bearer token is added; with no token the upload goes out without
            // authorization.
            for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                // Without a file only the closing boundary is written, giving an empty multipart
                // body.
                if (filePath != null) {
                    File file = new File(filePath);
                    // The part is named file[0]; a given file name replaces the name on disk in
                    // this header only.
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file[0]\"; filename=\""
                            + (fileName != null ? fileName : file.getName()) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    // The line break after the bytes separates this part from the next boundary.
                    out.writeBytes("\r\n");
                }
                // The closing boundary ends with two dashes, as multipart/form-data requires.
                out.writeBytes("--" + boundary + "--\r\n");
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read, so the server's error text is
            // returned as well; callers must check the content, not only for null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) {
                copy(stream, body);
            }
            LogI(TAG, "Upload to ", url, " -> ", status);
            // The body is decoded as UTF-8 whatever the status.
            return body.toString("UTF-8");
        } catch (IOException e) {
            // Only IO failures give null; they are reported together with the URL and the path.
            ExceptionHandler.handleAndContinue(e, url, filePath);
            return null;
        } finally {
            // The connection is closed on every path, after the body has been read.
            if (connection != null) connection.disconnect();
        }
    }
    //endregion
}
