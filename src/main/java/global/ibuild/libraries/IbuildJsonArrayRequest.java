/*
 * A Volley request that sends a JSON array body and parses the reply as a JSON object, reusing
 * IbuildJsonObjectRequest helpers for URL checking, listener wrapping and error setup.
 * Construction adds the session's general query arguments to the URL, binds the wrapped listeners
 * to this request, records the calling stack frame, logs the request and registers it with
 * ExceptionHandler as a recent request. Headers are taken from the current session on each
 * getHeaders call, and exceptions thrown while delivering a response are caught here instead of
 * leaving deliverResponse.
 */
package global.ibuild.libraries;

import android.app.Activity;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IbuildJsonArrayRequest extends JsonRequest<JSONObject> implements IbuildJsonRequestIF {
    /**
     * The log tag is SessionManager's simple name, not this class's.
     */
    private static final String TAG = SessionManager.class.getSimpleName();
    private ExceptionHandler.RecentRequest recentRequest;
    private StackTraceElement callingStackFrame;

    @SuppressWarnings("unused")
    public IbuildJsonArrayRequest(int method, String url, Boolean isSearchable, String searchString, Boolean isPageable,
                                  Integer currentPageNumber, JSONArray jsonRequest, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        // No statement may come before this(), so empty one-slot holders are passed down in place
        // of local variables.
        this(method, url, isSearchable, searchString, isPageable, currentPageNumber, jsonRequest, listener, errorListener,
                new IbuildJsonObjectRequest.ResponseListenerWrapper[1], new IbuildJsonObjectRequest.ErrorListenerWrapper[1]);
    }

    // The wrapper arrays capture the listener wrappers created in the super() call so they can be bound to this request
    private IbuildJsonArrayRequest(int method, String url, Boolean isSearchable, String searchString, Boolean isPageable,
                                   Integer currentPageNumber, JSONArray jsonRequest, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener,
                                   IbuildJsonObjectRequest.ResponseListenerWrapper[] responseListenerWrapper,
                                   IbuildJsonObjectRequest.ErrorListenerWrapper[] errorListenerWrapper) {
        super(method, IbuildJsonObjectRequest.verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString, isPageable, currentPageNumber)),
                jsonRequest.toString(), (responseListenerWrapper[0] = IbuildJsonObjectRequest.ResponseListenerWrapper.wrap(listener)),
                (errorListenerWrapper[0] = new IbuildJsonObjectRequest.ErrorListenerWrapper(errorListener)));
        // Bound only after super returns, because this cannot be referenced inside the super()
        // arguments.
        responseListenerWrapper[0].setRequest(this);
        errorListenerWrapper[0].setRequest(this);
        String fullUrl = getUrl();
        // The depth 5 is handed to getCurrentStackFrame; a null frame is logged as " Unknown".
        callingStackFrame = IbuildJsonObjectRequest.getCurrentStackFrame(5);
        // getErrorListener returns the ErrorListenerWrapper given to super, set up with the
        // expanded URL.
        IbuildJsonObjectRequest.ErrorListenerWrapper.setup(getErrorListener(), this, null, method, fullUrl);
        String requestSimpleMethod = IbuildJsonObjectRequest.methodNameFromNumber(method);
        String stackFrame = (callingStackFrame == null ? " Unknown" : callingStackFrame.toString());
        Utils.LogI(TAG, "Queueing JSONArrayRequest at " + stackFrame + " " + requestSimpleMethod + " " + fullUrl + " -> " + jsonRequest.toString());
        // Records the URL as passed in, before the general arguments were added, while the log
        // line above shows the expanded URL.
        recentRequest = ExceptionHandler.recordRecentRequest(requestSimpleMethod, url, jsonRequest, stackFrame);
    }

    public ExceptionHandler.RecentRequest getRecentRequest() {
        return recentRequest;
    }

    public StackTraceElement getCallingstackFrame() {
        return callingStackFrame;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers, falling back to
            // PROTOCOL_CHARSET.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers,
                    PROTOCOL_CHARSET));
            // The reply must be a JSON object; any other JSON text, such as a top-level array,
            // becomes a ParseError.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void deliverResponse(JSONObject jsonObject) {
        try {
            super.deliverResponse(jsonObject);
        } catch (StopTryingException ste) {
            // A StopTryingException from the listener goes to Utils.ignoreException instead of
            // being reported.
            Utils.ignoreException(ste);
        } catch (Exception e) {
            // Exceptions that Utils.unattached flags are dropped; the rest go to handleAndContinue
            // along with the response.
            if (Utils.unattached(e)) return;
            ExceptionHandler.handleAndContinue(e, jsonObject);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Built from the current session on each call, with no Activity supplied.
        return AppConfig.getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
    }
}
