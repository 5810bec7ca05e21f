/*
 * Volley string requests whose URL first goes through
 * SessionManager.addImportantGeneralArgsToAllEndpoints and then IbuildJsonObjectRequest.verifyUrl
 * before reaching StringRequest. Each constructor only rewrites the URL this way and forwards the
 * listeners unchanged.
 */
package global.ibuild.modules.shared_files;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * This is a child of Volley's StringRequest class that knows how to append the important general arguments to all endpoints
 */
public class IbuildStringRequest extends StringRequest {

    /**
     * The short forms pass false, null, false, null as the search and paging arguments.
     */
    public IbuildStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, IbuildJsonObjectRequest.verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, false, null, false, null)), listener, errorListener);
    }
    /**
     * Search and paging values are handed to SessionManager as given, boxed, so they may be null.
     */
    public IbuildStringRequest(int method, String url, Boolean isSearchable, String searchString, Boolean isPageable, Integer currentPageNumber, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, IbuildJsonObjectRequest.verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString, isPageable, currentPageNumber)), listener, errorListener);
    }

    /**
     * With no method argument, Volley's StringRequest issues a GET.
     */
    public IbuildStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(IbuildJsonObjectRequest.verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, false, null, false, null)), listener, errorListener);
    }
    public IbuildStringRequest(String url, Boolean isSearchable, String searchString, Boolean isPageable, Integer currentPageNumber, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(IbuildJsonObjectRequest.verifyUrl(SessionManager.addImportantGeneralArgsToAllEndpoints(url, isSearchable, searchString, isPageable, currentPageNumber)), listener, errorListener);
    }
}
