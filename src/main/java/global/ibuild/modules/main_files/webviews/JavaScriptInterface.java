/*
 * Bridges JavaScript in a WebView to native code through methods marked @JavascriptInterface.
 * logMessage forwards to the app log. triggerReplay restores key/value pairs into the
 * SessionManager, then starts FragmentLaunchActivity, which decodes a Base64 Parcel bundle and
 * shows the named fragment. executeWithCallback looks an operation up by name in the static
 * OP_TABLE, runs it and reports back through WebViewActivity.callJavaScript on the constructor's
 * WebView. OP_TABLE is shared by every instance and filled once in the static initializer.
 */
package global.ibuild.modules.main_files.webviews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.general.WebViewActivity;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    /**
     * One named operation. execute receives the argument string from executeWithCallback and
     * returns the JSON given to the success callback, which may be null.
     */
    abstract static class Operation {
        protected abstract JSONObject execute(Object jsonParam);
    }

    private static final Map<String, Operation> OP_TABLE = new HashMap<>();

    /**
     * HashMap.put replaces any operation already registered under the same tag.
     */
    private static void register(String tag, Operation operation) {
        OP_TABLE.put(tag, operation);
    }

    static {
        // Diagnostic operation: returns Utils.jo built from fixed values and the received
        // argument, so JavaScript can check a full call-and-callback round trip.
        register("TestRoundtrip", new Operation() {
            @Override
            public JSONObject execute(Object jsonParam) {
                return Utils.jo("Hello", 42, "Param", jsonParam);
            }
        });
    }

    /**
     * Private, so every instance gets the Activity and WebView that the bridge methods need.
     */
    private JavaScriptInterface() {}

    public JavaScriptInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private Activity activity;
    private WebView webView;
    /**
     * Set only by triggerReplay; no other method here uses it.
     */
    private SessionManager session;

    @JavascriptInterface
    public void logMessage(String tag, String message) {
        Utils.LogI(tag, ">> From Javascript >> ", message);
    }

    @JavascriptInterface
    public void triggerReplay(String localDbString, String fragmentsString) {
        try {
            session = SessionManager.session();

            JSONObject localDb = new JSONObject(localDbString);
            JSONArray fragmentsToReplay = new JSONArray(fragmentsString);
            Utils.LogI(TAG, ">> From Javascript >> ", localDb);

            Iterator<String> keys = localDb.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                Object val = localDb.get(key);
                if (val instanceof JSONArray) {
                    // Typed entry: [type name, value]
                    JSONArray typed_val = localDb.getJSONArray(key);
                    // The type name is compared with Class.toString() of boxed types. For example,
                    // key "count" with ["class java.lang.Integer", 3] calls saveInteger("count",
                    // 3). A one-element array makes get(1) throw JSONException, which ends the
                    // whole replay in the outer catch.
                    String valType = typed_val.getString(0);
                    Object unTypedVal = typed_val.get(1);
                    switch (valType) {
                        case "class java.lang.Integer":
                            session.saveInteger(key, unTypedVal); break;
                        case "class java.lang.Long":
                            session.saveLong(key, unTypedVal); break;
                        case "class java.lang.Boolean":
                            session.saveBoolean(key, unTypedVal); break;
                        case "class java.lang.String":
                            // A String-typed entry whose value is not a string is skipped without
                            // any report.
                            if (unTypedVal instanceof String)
                                session.saveString(key, unTypedVal);
                            break;
                        default:
                            // An unknown type name is reported, and the loop moves on to the next
                            // key.
                            ExceptionHandler.handleAndContinue(
                                    new IllegalArgumentException("Unhandled parameter type " + valType), valType, key, val, localDb, fragmentsToReplay);
                            break;
                    }
                } else if (val instanceof String)
                    session.saveString(key, val);
                else {
                    // A bare value that is neither array nor string, such as 5, is reported and
                    // ends the replay. Keys saved before it stay saved, and no fragment is
                    // launched.
                    ExceptionHandler.handleAndContinue(new IllegalArgumentException("Value is not a string"), val, key, localDb, fragmentsToReplay);
                    return;
                }

                Utils.LogI(TAG, "Saved to locl DB: ", key, " -> ", val);
            }

            Utils.LogI(TAG, "Initialised local Db for replay");
            // Launch the first fragment entry that can be started
            for (int i = 0; i < fragmentsToReplay.length(); i++) {
                JSONArray fr = (JSONArray) fragmentsToReplay.get(i);
                try {
                    String fragmentClass = (String) fr.get(0);
                    // opt returns null when the entry has no second element, which later becomes a
                    // null arguments bundle.
                    String b64Bundle = (String) fr.opt(1);

                    Intent intent = Utils.Intent(activity, FragmentLaunchActivity.class);
                    // FragmentLaunchActivity reads these extras by the literal keys
                    // "fragmentClass" and "b64Bundle", so these ExtrasTag constants must resolve
                    // to those strings.
                    Utils.putIntentExtra(intent, ExtrasTag.fragmentClass, fragmentClass);
                    Utils.putIntentExtra(intent, ExtrasTag.b64Bundle, b64Bundle);
                    Utils.startActivity(activity, intent);

                    Utils.LogI(TAG, "Launch replay fragment ", fr);
                    // Stops at the first entry whose intent starts without throwing. The class is
                    // only checked later, in FragmentLaunchActivity, so a bad class name there
                    // does not fall back to the next entry.
                    break;

                } catch (Exception e) {
                    // The failure is only logged, and the next entry is tried.
                    Utils.LogI(TAG, "Failed to launch replay fragment ", fr);
                }
            }

        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, localDbString, fragmentsString);
        }
    }

    /**
     * Expects the bytes of a marshalled Parcel whose first value is a Bundle. It decodes Base64
     * without line wraps, unmarshalls, and rewinds to position 0 because unmarshall leaves the
     * position at the end. readValue then uses the app's class loader so classes inside the bundle
     * resolve. A null string gives a null Bundle.
     */
    private static Bundle decodeB64Bundle(String json_args_b64) {
        if (json_args_b64 != null) {
            byte[] b64Data = Base64.decode(json_args_b64, Base64.NO_WRAP);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(b64Data, 0, b64Data.length);
            parcel.setDataPosition(0);
            Bundle bundle = (Bundle) parcel.readValue(Constants.class.getClassLoader());
            parcel.recycle();
            return bundle;
        }
        return null;
    }

    @JavascriptInterface
    public void executeWithCallback(String callback_name, String callback_error_name,
                                    String operation, String request_id, String json_args_b64) {
        Utils.LogI(TAG, ">> From Javascript >> " +
                "executeWithCallback(" + callback_name + ", " + operation + ", " + request_id + ", " + json_args_b64);

        // Looked up by exact name; the operation string is used as the key unchanged.
        Operation op = OP_TABLE.get(operation);
        if (op != null) {
            // The argument is passed still Base64-encoded; any decoding is up to the operation.
            JSONObject result = op.execute(json_args_b64);
            if (callback_name != null) {
                Utils.LogI(TAG,
                        "Calling Javascript callback " + callback_name +
                                " with arg " + (result != null ? result.toString() : "null"));
                // request_id is sent back with the result so JavaScript can match the answer to
                // its call.
                WebViewActivity.callJavaScript(webView, callback_name, request_id, result);
            } else {
                Utils.LogI(TAG,
                        "Finished call from Javascript with no callback.  Result was " +
                                (result != null ? result.toString() : "null"));
            }
        } else {
            ExceptionHandler.handleAndContinue(new IllegalArgumentException("Missing operation: " + operation), this, operation, json_args_b64);
            // The error callback is called with no arguments, not even request_id.
            if (callback_error_name != null)
                WebViewActivity.callJavaScript(webView, callback_error_name);
        }
    }

    /**
     * Turns an error reported by JavaScript into a thrown java.lang.Error carrying the given name;
     * nothing in this class catches it.
     */
    @JavascriptInterface
    public void onError(String name) {
        throw new Error(name);
    }

    /**
     * Hosts one fragment named in its intent extras and gives it the Bundle decoded from the
     * Base64 extra as its arguments.
     */
    public static class FragmentLaunchActivity extends FragmentActivity {

        Class fragmentClass; Bundle bundle;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            // On recreation, the fragment manager restores the fragment added earlier, so the
            // fragment is only added on first creation.
            if (savedInstanceState == null) {
                Bundle extras = intent.getExtras();
                String fragmentClassName = extras == null ? null : extras.getString("fragmentClass");
                if (fragmentClassName != null) {
                    bundle = decodeB64Bundle(extras.getString("b64Bundle"));
                    try {
                        // initialize=false loads the class without running its static
                        // initializers. The isAssignableFrom check below keeps any non-Fragment
                        // class from being instantiated.
                        fragmentClass = Class.forName(fragmentClassName, false, getClassLoader());
                        if (!Fragment.class.isAssignableFrom(fragmentClass)) {
                            ExceptionHandler.handleAndContinue(new IllegalArgumentException("Not a fragment: " + fragmentClassName), this);
                            // Returning here leaves the activity open with no fragment added.
                            return;
                        }
                        // newInstance needs an accessible no-argument constructor. Without one,
                        // the exceptions caught below are reported and nothing is shown.
                        Fragment fragment = (Fragment) fragmentClass.newInstance();
                        fragment.setArguments(bundle);
                        // android.R.id.content is the activity's root content view, so the
                        // fragment becomes its content without a layout file.
                        getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, fragment).commit();
                    } catch (ClassNotFoundException e) {
                        ExceptionHandler.handleAndContinue(e, this);
                    } catch (IllegalAccessException e) {
                        ExceptionHandler.handleAndContinue(e, this);
                    } catch (InstantiationException e) {
                        ExceptionHandler.handleAndContinue(e, this);
                    }
                }
            }
        }

    }
}
