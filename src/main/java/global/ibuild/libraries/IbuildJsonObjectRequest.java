/*
 * Builds Volley JSON-object requests that first expand the URL with SessionManager's general
 * arguments (search and paging) and check it, then log and record each request with the stack
 * frame of the code that created it. Every constructor wraps the caller's listeners in
 * ResponseListenerWrapper and ErrorListenerWrapper, then links the wrappers back to the request,
 * so that when Volley delivers a result they can stamp the shared RecentRequest with status and
 * end time. Successful responses are unpacked and handed to the caller, and any "updates" block is
 * parsed into model objects. A body whose status_code is 503 instead shows one downtime dialog at
 * a time through the static alertDialog field. Errors are reported to ExceptionHandler with
 * method, URL and a shortened body, except where the error handler or an unattached-activity check
 * says to stay quiet.
 */
package global.ibuild.libraries;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.WalletModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IbuildJsonObjectRequest extends JsonObjectRequest
        implements IbuildJsonRequestIF {
    /**
     * The log tag is the simple name of SessionManager, so log lines from this class appear under
     * that tag.
     */
    final static String TAG = SessionManager.class.getSimpleName();
    private static Pattern CONTAINS_NULL_PATTERN = Pattern.compile("^.*[/=]null.*$");
    /**
     * Shared by every request in the process: it is non-null while the downtime dialog is showing
     * and is reset to null by that dialog's button and dismiss listeners.
     */
    static AlertDialog alertDialog = null;
    /**
     * The entry returned by ExceptionHandler.recordRecentRequest at construction; the listener
     * wrappers read it through getRecentRequest and fill in status, end time and error body.
     */
    private ExceptionHandler.RecentRequest recentRequest;
    /**
     * Captured once in the constructor with getCurrentStackFrame(5), and used in log lines and
     * error reports as the place the request came from.
     */
    private StackTraceElement callingStackFrame;

    /**
     * Do some "preflight" verification steps:
     * 1. make sure the url is a real URL object
     * 2. Make sure it does not contain 'null' strings
     *
     * @param url
     * @return the verified URL (or an exception will be thrown)
     */
    public static String verifyUrl(String url) {
        // An empty string is rejected before URL parsing by throwing the exception built by
        // ExceptionHandler.except. Because verifyUrl runs inside the super arguments, this aborts
        // construction of the request.
        if ("".equals(url))
            throw ExceptionHandler.except(
                    new IllegalArgumentException("Empty URL supplied"), url);
        try {
            // The URL object is built only to check syntax; it is discarded, and the original
            // string is what gets returned.
            new URL(url);
            // A "null" segment is reported but is not fatal: handleAndContinue logs it, and the
            // URL is still returned and used.
            if (CONTAINS_NULL_PATTERN.matcher(url).matches()) {
                ExceptionHandler.handleAndContinue(
                        new IllegalArgumentException("URL " + url + " has a null in it"),
                        (Object) null, url);
            }

        } catch (MalformedURLException e) {
            // Malformed input becomes an IllegalArgumentException that carries the URL, and it is
            // thrown through ExceptionHandler.except.
            throw ExceptionHandler.except(
                    new IllegalArgumentException("URL " + url + " is malformed"), url);
        }
        return url;
    }

    /**
     * Returns the method name of one frame of the current thread's stack, chosen by the same
     * clamped index as getCurrentStackFrame; a null callStackLevelsToSkip means 2.
     */
    public static String getCurrentMethodName(Integer callStackLevelsToSkip) {
        String methodName = null;
        if (callStackLevelsToSkip == null)
            callStackLevelsToSkip = 2;
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The index is clamped into 0..length-1, so a skip larger than the stack returns the last
        // element and a negative skip returns the first. For example, with 4 frames and a skip of
        // 5, st[3] is used.
        StackTraceElement se = st[Math.max(0, Math.min(callStackLevelsToSkip, st.length - 1))];
        if (se != null)
            methodName = se.getMethodName();
        return methodName;
    }

    /**
     * Does the same clamped lookup as getCurrentMethodName but returns the whole frame, so callers
     * get class, method, file and line; a null skip defaults to 2.
     */
    public static StackTraceElement getCurrentStackFrame(Integer callStackLevelsToSkip) {
        if (callStackLevelsToSkip == null)
            callStackLevelsToSkip = 2;
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        return st[Math.max(0, Math.min(callStackLevelsToSkip, st.length - 1))];
    }

    /**
     * Builds a short summary of a request body for logging. The value of a "token" key becomes
     * "*tok*", values whose string form exceeds 20 characters are cut to 20 plus "...", and the
     * whole JSON text is capped at 200 characters plus "...". For example,
     * {"name":"abcdefghijklmnopqrstuvwxyz"} is logged as {"name":"abcdefghijklmnopqrst..."}.
     */
    private static String precisString(JSONObject jo) {
        JSONObject results = new JSONObject();

        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            // Each key has its own try, so a key whose value put rejects (for instance a
            // non-finite number) is dropped from the summary while the remaining keys are still
            // processed.
            try {
                String key = it.next();
                // opt returns JSONObject.NULL for an explicit JSON null, which is not a Java null
                // and so takes the string branch as "null"; only a Java null reaches the
                // placeholder.
                Object value = jo.opt(key);
                if ("token".equals(key)) {
                    results.putOpt(key, "*tok*");
                } else if (value != null) {
                    String valueS = value.toString();
                    if (valueS.length() > 20) {
                        results.putOpt(key, valueS.substring(0, 20) + "...");
                    } else {
                        results.put(key, value);
                    }
                } else
                    results.put(key, "*** null ***");
            } catch (JSONException je) {
                // ignore the exception;
            }
        }
        String result = results.toString();
        if (result.length() > 200)
            return result.substring(0, 200) + "...";
        return result;
    }

    /**
     * Exposes the entry recorded at construction, so the wrappers, which hold the request only as
     * IbuildJsonRequestIF, can update it.
     */
    @Override
    public ExceptionHandler.RecentRequest getRecentRequest() {
        return recentRequest;
    }

    @Override
    public StackTraceElement getCallingstackFrame() {
        return callingStackFrame;
    }

    /**
     * Public entry for search and paging arguments without a body; it only allocates the
     * one-element holder arrays that the private constructor needs to capture the listener
     * wrappers it creates inside the super call.
     */
    public IbuildJsonObjectRequest(
            int method,
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(method, url, isSearchable, searchString, isPageable, currentPageNumber, listener,
                errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Java forbids using locals or this before super returns, so the wrappers are created inside
     * the super arguments and stored into the caller-supplied arrays. Afterwards the response
     * wrapper is pointed at this request, and the error wrapper, fetched back through
     * getErrorListener, is given the request, method and final URL. The URL handed to Volley is
     * SessionManager's expansion of url, validated by verifyUrl; a failing check aborts this
     * constructor.
     */
    private IbuildJsonObjectRequest(
            int method,
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(method,
                verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString,
                        isPageable, currentPageNumber)), null,
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        // getUrl returns the expanded and verified URL, which is what is logged and given to the
        // error wrapper.
        String realUrl = getUrl();
        // Taken after super returns. Skipping the top five frames passes over getCurrentStackFrame
        // and the two constructor frames on the way toward the creating code.
        callingStackFrame = getCurrentStackFrame(5);
        // setup fills fields only when the listener is an ErrorListenerWrapper, which wrap
        // guarantees here; the body argument is null because this overload sends none.
        ErrorListenerWrapper.setup(getErrorListener(), this, null, method, realUrl);
        String methodString = methodNameFromNumber(method);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + methodString + " " + realUrl);
        // The recent-request entry stores the caller's url as passed, not the expanded realUrl
        // used in the log line.
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, null,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    public IbuildJsonObjectRequest(
            int method,
            String url,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(method, url, listener,
                errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Overload without search or paging; the URL is still expanded by SessionManager, with false
     * and null for those arguments.
     */
    private IbuildJsonObjectRequest(
            int method,
            String url,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(method,
                verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, false, null,
                        false, null)), null,
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        String realUrl = getUrl();
        callingStackFrame = getCurrentStackFrame(5);
        ErrorListenerWrapper.setup(getErrorListener(), this, null, method, realUrl);
        String methodString = methodNameFromNumber(method);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + methodString + " " + realUrl);
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, null,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    public IbuildJsonObjectRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(method, url, jsonRequest, listener, errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Follows the same sequence as the other private constructors but with a JSON body, which is
     * passed to the error wrapper and summarised by precisString in the log line.
     */
    private IbuildJsonObjectRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(method,
                verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, false, null,
                        false, null)), jsonRequest,
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        String realUrl = getUrl();
        callingStackFrame = getCurrentStackFrame(5);
        ErrorListenerWrapper.setup(getErrorListener(), this, jsonRequest, method, realUrl);
        String methodString = methodNameFromNumber(method);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + methodString + " " + realUrl +
                (jsonRequest == null ? "" : " -> " + precisString(jsonRequest)));
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, jsonRequest,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    public IbuildJsonObjectRequest(
            int method,
            String url,
            String jsonRequestString,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(method, url, jsonRequestString, listener, errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Sends jsonRequestString as the body verbatim. Volley's JsonObjectRequest serialises its body
     * with toString, and FakeJSONObject returns the stored string, so the text is never parsed; a
     * null string therefore gives a null body. The log shows at most the first 50 characters via
     * Utils.substringSafe.
     */
    private IbuildJsonObjectRequest(
            int method,
            String url,
            String jsonRequestString,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(method,
                verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, false, null,
                        false, null)), new FakeJSONObject(jsonRequestString),
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        String realUrl = getUrl();
        callingStackFrame = getCurrentStackFrame(5);
        // A second FakeJSONObject carrying the same string is given to the error wrapper as its
        // body context.
        ErrorListenerWrapper.setup(getErrorListener(), this, new FakeJSONObject(jsonRequestString), method, realUrl);
        String methodString = methodNameFromNumber(method);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + methodString + " " + realUrl +
                " -> " + Utils.substringSafe(jsonRequestString, 50));
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, jsonRequestString,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    // a JSONObject that is stringifies as a string and doesn't parse it.
    private static class FakeJSONObject extends JSONObject {
        /**
         * The raw text that toString returns. The inherited JSONObject content stays empty, so
         * keys() and the other accessors see no entries.
         */
        String stringRepresentation;

        FakeJSONObject(String that) {
            stringRepresentation = that;
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }
    }


    public IbuildJsonObjectRequest(
            int method,
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(method, url, isSearchable, searchString, isPageable, currentPageNumber,
                jsonRequest, listener, errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Combines search and paging arguments with a JSON body; otherwise it matches the
     * body-carrying overload.
     */
    private IbuildJsonObjectRequest(
            int method,
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(method,
                verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString,
                        isPageable, currentPageNumber)), jsonRequest,
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        String realUrl = getUrl();
        callingStackFrame = getCurrentStackFrame(5);
        ErrorListenerWrapper.setup(getErrorListener(), this, jsonRequest, method, realUrl);
        String methodString = methodNameFromNumber(method);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + methodString + " " + realUrl +
                (jsonRequest == null ? "" : " -> " + precisString(jsonRequest)));
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, jsonRequest,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    public IbuildJsonObjectRequest(
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        this(url, isSearchable, searchString, isPageable, currentPageNumber,
                jsonRequest, listener, errorListener, new ResponseListenerWrapper[1], new ErrorListenerWrapper[1]);
    }

    /**
     * Overload with no method argument. Volley's JsonObjectRequest picks GET when jsonRequest is
     * null and POST otherwise, and the same 0/1 choice is computed here for the error wrapper and
     * the recent-request entry.
     */
    private IbuildJsonObjectRequest(
            String url,
            Boolean isSearchable,
            String searchString,
            Boolean isPageable,
            Integer currentPageNumber,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener, ResponseListenerWrapper[] rlLocative, ErrorListenerWrapper[] elLocative) {
        super(verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString,
                isPageable, currentPageNumber)), jsonRequest,
                rlLocative[0] = ResponseListenerWrapper.wrap(listener),
                elLocative[0] = ErrorListenerWrapper.wrap(errorListener));
        rlLocative[0].setRequest(this);
        String realUrl = getUrl();
        callingStackFrame = getCurrentStackFrame(5);
        ErrorListenerWrapper.setup(getErrorListener(), this, jsonRequest,
                (jsonRequest == null ? 0 : 1), realUrl);
        String methodString = methodNameFromNumber(jsonRequest == null ? 0 : 1);
        Utils.LogI(TAG, "Queueing JSONObjetRequest at " +
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) +
                " " + realUrl +
                (jsonRequest == null ? "" : " -> " + precisString(jsonRequest)));
        recentRequest = ExceptionHandler.recordRecentRequest(methodString, url, jsonRequest,
                (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()));
    }

    /**
     * Maps Volley's Request.Method constants, -1 through 7, to names for logs; any other number
     * gives "*Unknown*".
     */
    public static String methodNameFromNumber(int method) {
        String methodString = "*Unknown*";
        switch (method) {
            case -1:
                methodString = "DEPRECATED_GET_OR_POST";
                break;
            case 0:
                methodString = "GET";
                break;
            case 1:
                methodString = "POST";
                break;
            case 2:
                methodString = "PUT";
                break;
            case 3:
                methodString = "DELETE";
                break;
            case 4:
                methodString = "HEAD";
                break;
            case 5:
                methodString = "OPTIONS";
                break;
            case 6:
                methodString = "TRACE";
                break;
            case 7:
                methodString = "PATCH";
                break;
        }
        return methodString;
    }

    /**
     * Only one downtime dialog exists at a time. The static field is cleared when the dialog is
     * dismissed, and until then further calls just log. retryAfterSecs must be non-null and is shown
     * in whole minutes by integer division, e.g. 150 becomes "2".
     */
    static void maybeShowAlertDialog(final Activity currentActivity, String message, Integer retryAfterSecs) {
        if (alertDialog == null) {
            // build alert dialog
            alertDialog = new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.service_unavailable)
                    .setMessage(currentActivity.getString(R.string.downtime_alert_with_args, message,
                            Integer.toString(retryAfterSecs / 60)))
                    .setPositiveButton(android.R.string.yes, (DialogInterface dialog2, int which) -> {
                        // Both the button and the dismiss listener clear the shared field, so a
                        // later 503 response can show a new dialog.
                        Utils.doNothing();
                        IbuildJsonObjectRequest.alertDialog = null;
                    })
                    .setOnDismissListener((DialogInterface dialog3) -> {
                        IbuildJsonObjectRequest.alertDialog = null;
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            Utils.LogI(TAG, "Alretdy displaying the alert dialog");
        }
    }

    /**
     * Volley calls this with the parsed body, and super passes it to the ResponseListenerWrapper.
     * StopTryingException is dropped silently, and an exception that Utils.unattached accepts ends
     * delivery quietly. Any other exception is reported with the response and swallowed, so it
     * never propagates out of this method.
     */
    @Override
    public void deliverResponse(JSONObject that) {
        try {
            super.deliverResponse(that);
        } catch (StopTryingException ste) {
            Utils.doNothing(ste);
        } catch (Exception e) {
            if (Utils.unattached(e)) {
                return;
            }
            ExceptionHandler.handleAndContinue(e, that);
        }
    }

    /**
     * Decodes the body with the charset from the Content-Type header, falling back to Volley's
     * PROTOCOL_CHARSET, and parses it as one JSON object; cache metadata comes from
     * HttpHeaderParser.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // An empty body is refused with StopTryingException instead of being handed to the
            // JSONObject parser.
            if ("".equals(jsonString)) {
                throw new StopTryingException(new IllegalArgumentException("Null string response"));
            }
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // The raw bytes are kept in IbuildParseError, decoded with the platform default
            // charset because the declared one could not be used.
            return Response.error(new IbuildParseError(e,
                    new String(response.data, Charset.defaultCharset())));
        } catch (JSONException je) {
            // Parse failures are reported to ExceptionHandler with the raw text and the response,
            // and are also returned as a Volley error, so the ErrorListenerWrapper path still
            // runs.
            String data = new String(response.data, Charset.defaultCharset());
            IbuildParseError ipe = new IbuildParseError(je, data);
            ExceptionHandler.handleAndContinue(ipe, this, data, response);
            return Response.error(ipe);
        }
    }

    /**
     * Headers come from AppConfig for the current session each time Volley asks for them; no
     * Activity is supplied.
     */
    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        return AppConfig.getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    /**
     * A Volley ParseError that also keeps the response body text, so handlers can log what failed
     * to parse.
     */
    public static class IbuildParseError extends ParseError {
        public String data;

        public IbuildParseError(Throwable cause, String data) {
            super(cause);
            this.data = data;
        }
    }

    /**
     * Wraps the caller's error listener so each failure first updates the request's RecentRequest
     * and then either reaches the caller or is reported to ExceptionHandler. Its request,
     * jsonRequest, method and realUrl fields stay null until setup runs from the request
     * constructor.
     */
    public static class ErrorListenerWrapper implements Response.ErrorListener {
        Response.ErrorListener delegate;

        IbuildJsonRequestIF request;
        JSONObject jsonRequest;
        Integer method;
        String realUrl;

        /**
         * Fills in context for error reports; a listener that is not an ErrorListenerWrapper is
         * left untouched. If one wrapper is reused for several requests, it describes whichever
         * request was set up last.
         */
        static void setup(Response.ErrorListener errorListener, IbuildJsonRequestIF ibuildJsonRequest,
                          JSONObject jsonRequest, Integer method, String realUrl) {
            if (errorListener instanceof ErrorListenerWrapper) {
                ErrorListenerWrapper that = (ErrorListenerWrapper) errorListener;
                that.request = ibuildJsonRequest;
                that.jsonRequest = jsonRequest;
                that.method = method;
                that.realUrl = realUrl;
            }
        }

        /**
         * An existing wrapper is returned as it is, so passing a wrapper in does not nest
         * wrappers.
         */
        static ErrorListenerWrapper wrap(Response.ErrorListener el) {
            if (el instanceof ErrorListenerWrapper)
                return (ErrorListenerWrapper) el;
            return new ErrorListenerWrapper(el);
        }

        void setRequest(IbuildJsonRequestIF ires) {
            this.request = ires;
        }

        public ErrorListenerWrapper(Response.ErrorListener delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns the error body as UTF-8 text, or a fixed JSON string about the missing body when
         * Volley supplied no response or no data. Every branch assigns a string, so the result is
         * non-null.
         */
        private String getVolletErrorResponseBody(VolleyError error) {
            String response = null;
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    response = new String(error.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    response = "Error decoding a VolleyError's response body: " + ex;
                }
            } else {
                response = "{\"client-side-error-message\": \"No response body found\"}";
            }
            return response;
        }

        /**
         * The RecentRequest is stamped before anything can return early, so muffled and unattached
         * errors are still recorded with their status, end time and body.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            String originalErrorResponseBody = null;
            String status = null;
            if (error.networkResponse != null)
                status = String.valueOf(error.networkResponse.statusCode);
            originalErrorResponseBody = getVolletErrorResponseBody(error);
            if (request != null) {
                ExceptionHandler.RecentRequest recentRequest = request.getRecentRequest();
                if (recentRequest != null) {
                    // status stays null for errors that carry no network response, and the entry's
                    // status is then null too.
                    recentRequest.status = (status == null ? null : Utils.toInt(status));
                    recentRequest.end = new Date();
                    recentRequest.errorResponse = originalErrorResponseBody;
                }
            }
            // When Utils.simpleVolleyErrorResponseHandler reports that it handled the error, the
            // caller's listener is not called at all; the log text names an expired token as that
            // case.
            boolean noticedError = Utils.simpleVolleyErrorResponseHandler(error);
            if (noticedError) {
                Utils.LogD(TAG, "VolleyError found, but muffled because of simple expired token issue.");
                return;
            }
            if (delegate != null) {
                try {
                    // After the delegate returns, the error body is parsed with Utils.jsonify and
                    // logged at error level together with where and how the request was made.
                    delegate.onErrorResponse(error);

                    JSONObject jo = Utils.jsonify(originalErrorResponseBody);
                    Utils.LogE(TAG, "Error response for status ", status,
                            " processed OK at ",
                            (request.getCallingstackFrame() == null ? " Unknown" :
                                    request.getCallingstackFrame().toString()),
                            " ", (method == null ? "" : methodNameFromNumber(method)),
                            " ", realUrl,
                            (jsonRequest == null ? "" : " -> " + precisString(jsonRequest)),
                            (jo != null ? "\nResponse ->" : ""), jo);
                } catch (RuntimeException re) {
                    if (Utils.unattached(re)) {
                        return; // This RE is caused by a delegate.onErrorResponse on a dead activity.
                    }

                    // Other runtime failures, whether from the delegate or from the logging, are
                    // reported as an IllegalStateException with the request context, status,
                    // response headers (or an empty string) and body; they are not rethrown.
                    List<Header> headers = null;
                    if (error.networkResponse != null)
                        headers = error.networkResponse.allHeaders;

                    String message = "JSONObjetRequest (1): Error found at " +
                            (request.getCallingstackFrame() == null ? " Unknown" :
                                    request.getCallingstackFrame().toString()) + " " +
                            (method == null ? "" : methodNameFromNumber(method)) + " " + realUrl +
                            (jsonRequest == null ? "" : " -> " + precisString(jsonRequest));
                    ExceptionHandler.handleAndContinue(new IllegalStateException(message),
                            request, jsonRequest, method, realUrl, status,
                            (headers != null ? headers : ""), originalErrorResponseBody);
                }
            } else {
                List<Header> headers = null;
                if (error.networkResponse != null)
                    headers = error.networkResponse.allHeaders;

                // With no caller listener, the error is reported the same way, labelled (2)
                // instead of (1) in the message.
                String message =
                        "JSONObjetRequest (2): Error found at " + (request.getCallingstackFrame() == null ? " Unknown" :
                                request.getCallingstackFrame().toString()) + " " +
                                (method == null ? "" : methodNameFromNumber(method)) + " " + realUrl +
                                (jsonRequest == null ? "" : " -> " + precisString(jsonRequest));
                ExceptionHandler.handleAndContinue(new IllegalStateException(message),
                        request, jsonRequest, method, realUrl, status,
                        (headers != null ? headers : ""), originalErrorResponseBody);
            }
        }
    }

    /**
     * Wraps the caller's success listener. Once the request constructor sets request, the wrapper
     * can stamp the RecentRequest, handle 503 downtime bodies and load the "updates" models.
     */
    public static class ResponseListenerWrapper implements Response.Listener<JSONObject> {
        Response.Listener<JSONObject> delegate;
        IbuildJsonRequestIF request = null;

        static ResponseListenerWrapper wrap(Response.Listener<JSONObject> rl) {
            if (rl instanceof ResponseListenerWrapper)
                return (ResponseListenerWrapper) rl;
            return new ResponseListenerWrapper(rl);
        }

        void setRequest(IbuildJsonRequestIF ires) {
            this.request = ires;
        }

        public ResponseListenerWrapper(Response.Listener<JSONObject> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResponse(JSONObject responseIn) {
            // The body is expanded with Utils.uncompactifyJson before anything else, and a null
            // result is still passed to the delegate.
            JSONObject response = Utils.uncompactifyJson(responseIn, JSONObject.class);
            try {
                if (response == null) {
                    delegate.onResponse(response);
                } else {
                    // status_code is read from the JSON body, not from the HTTP status line, and
                    // is recorded on the RecentRequest as an int.
                    Object joStatus = Utils.joGet(response, "status_code", Object.class);
                    // Instrument recent requests
                    if (request != null) {
                        ExceptionHandler.RecentRequest rr = request.getRecentRequest();
                        if (rr != null) {
                            rr.status = Utils.toInt(joStatus);
                            rr.end = new Date();
                        }
                    }
                    // !! Handle the downtime plumbing.  Note: if there is a network problem,
                    // we don't get here, we just get an VolleyError via onErrorResponse().
                    Integer status = (joStatus == null ? null : Utils.toInt(joStatus));
                    // A missing status_code, or any value other than 503, counts as a normal
                    // response; a 503 body never reaches the caller's listener.
                    if (joStatus == null || status != 503) {
                        delegate.onResponse(response);

                        // !! do model caching here.
                        JSONObject updates = Utils.getJSONObject(response, "updates");
                        if (updates == null)
                            return;
                        // updates maps a model name to an array of JSON models, and the name's
                        // prefix picks the parser, tried in the order wallet, business, job, user.
                        // For example, "jobs" and "job_list" both go to Jobs_Model and "wallets"
                        // goes to WalletModel.
                        for (Iterator<String> modelNameIter = updates.keys(); modelNameIter.hasNext(); ) {
                            String modelName = modelNameIter.next();
                            JSONArray jsonModelArray = Utils.getJSONArray(updates, modelName);
                            // Keys for which Utils.getJSONArray gives null are skipped without a
                            // log line.
                            if (jsonModelArray == null)
                                continue;
                            for (int lcv = 0; lcv < jsonModelArray.length(); lcv++) {
                                JSONObject jsonModel = Utils.getJSONObject(jsonModelArray, lcv);
                                AbstractModel modelObject = null;
                                if (modelName.startsWith("wallet")) {
                                    modelObject = WalletModel.fromJson(jsonModel);
                                } else if (modelName.startsWith("business")) {
                                    modelObject = Businesses_Model.fromJson(jsonModel);
                                } else if (modelName.startsWith("job")) {
                                    modelObject = Jobs_Model.fromJson(jsonModel);
                                } else if (modelName.startsWith("user")) {
                                    modelObject = UserModel.fromJson(jsonModel, true, false);
                                } else {
                                    Utils.LogE(TAG, "Unhandled update class " + modelName +
                                            " for " + jsonModel);
                                }
                                // The parsed object is used here only for this log line; a name
                                // with no known prefix is logged as an error, and its models are
                                // not parsed.
                                if (modelObject != null)
                                    Utils.LogI(TAG, "Loaded/updated model " + modelObject);
                            }

                        }
                    } else {
                        //handle downtime plumbing
                        String message = Utils.joGet(response, "message", String.class);
                        // For a downtime body, message and retry_after (in seconds) come from the
                        // JSON. The dialog appears only when ExceptionHandler has a current
                        // Activity; otherwise the 503 is only logged.
                        Integer retryAfterSecs = Utils.getInteger(response, "retry_after");
                        Utils.LogI(TAG, "Server is down because: " + message + ".  Retry after " +
                                retryAfterSecs + " secs");
                        ExceptionHandler.ActivityContext context = ExceptionHandler.getCurrentActivity();
                        if (context == null)
                            return;
                        Activity currentActivity = context.getActivity();
                        if (currentActivity == null)
                            return;
                        // display downtime alert
                        maybeShowAlertDialog(currentActivity, message, retryAfterSecs);
                    }
                }
            } catch (RuntimeException re) {
                // Runtime failures that Utils.unattached accepts are passed to
                // Utils.ignoreException with the response. All others are rethrown, and for these
                // requests they land in the handler in IbuildJsonObjectRequest.deliverResponse.
                if (Utils.unattached(re)) {
                    Utils.ignoreException(re, response);
                } else {
                    throw re;
                }
            }
        }
    }
}
