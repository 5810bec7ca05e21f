/*
 * Wraps a DefaultHttpClient so that every HttpClient execute call is logged twice: once before the
 * request is sent and once after it returns, each time with the calling stack frame. The params
 * and connection manager accessors return the wrapped client's own values. Each execute overload
 * takes the caller frame, logs the start, calls the matching method on the wrapped client, logs
 * the result and returns that result unchanged. Overloads that return an HttpResponse use the end
 * logger that reads the status, and overloads that take a ResponseHandler use the generic logger,
 * which prints whatever the handler returned.
 */
package global.ibuild.modules.shared_files;

import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapper for DefaultHttpClient that logs every "execute" call, before and
 * after the request, together with the calling stack frame.
 *
 */
public class IbuildHttpClient implements HttpClient {

    /**
     * Log lines are tagged with SessionManager's simple name, not with this class's name.
     */
    private static final String TAG = SessionManager.class.getSimpleName();

    /**
     * The single delegate that performs every request; whichever constructor ran creates it, and
     * it is never replaced.
     */
    private DefaultHttpClient client;

    public IbuildHttpClient() {
        client = new DefaultHttpClient();
    }

    /**
     * Callers can supply their own connection manager and parameters, which are handed unchanged
     * to DefaultHttpClient.
     */
    public IbuildHttpClient(ClientConnectionManager conman, HttpParams params) {
        client = new DefaultHttpClient(conman, params);
    }

    @Override
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /**
     * For an HttpRequestBase the line shows the method and URI; any other request is printed in
     * its own string form. A null frame prints " Unknown" where the location would go.
     */
    private void logExeuteStart( HttpRequest request, StackTraceElement callingStackFrame ){
        if( request instanceof HttpRequestBase ){
            HttpRequestBase requestB = (HttpRequestBase)request;
            Utils.LogI(TAG, "Executing HttpRequest at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + " " + requestB.getMethod() + " " + requestB.getURI());
        }
        else
            Utils.LogI(TAG, "Executing HttpRequest at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + " " + request);
    }

    /**
     * Java picks this non-generic overload whenever the argument's static type is HttpResponse. A
     * précis from IbuildHurlStack is appended when the status is 400 or above or the response is
     * JSON. For example, a 404 or a 200 JSON reply gets a précis, but a 200 HTML reply does not.
     * Requests that are not HttpRequestBase log only the caller location.
     */
    private void logExeuteEnd( HttpRequest request, HttpResponse response, StackTraceElement callingStackFrame ){
        if( request instanceof HttpRequestBase ) {
            HttpRequestBase requestB = (HttpRequestBase)request;
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            boolean json = AppController.IbuildHurlStack.isJsonResponse( response );
            Utils.LogI(TAG, "HttpResponse received at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + " " + requestB.getURI() + " -> (" + code + " / " + status.getReasonPhrase() + ")" + ( code >= 400 || json ? AppController.IbuildHurlStack.responsePrecis( response ) : "" ) );
        }
        else
            Utils.LogI(TAG, "HttpResponse received at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") );
    }

    /**
     * Used by the handler-based overloads, whose result of type T cannot match the HttpResponse
     * overload. The result is appended by string concatenation, so a null result prints "null".
     */
    private <T> void logExeuteEnd( HttpRequest request, T response, StackTraceElement callingStackFrame ){
        if( request instanceof HttpRequestBase ) {
            HttpRequestBase requestB = (HttpRequestBase)request;
            Utils.LogI(TAG, "HttpResponse received at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + " " + requestB.getURI() + " -> " +  response );
        }
        else
            Utils.LogI(TAG, "HttpResponse received at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + " -> " +  response );
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        // Fetched once, before the request, so that the start and end lines name the same frame.
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        // If the wrapped client throws, the exception propagates and no end line is logged, so
        // only the start line appears in the log.
        HttpResponse response = client.execute(request);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        HttpResponse response = client.execute(request, context);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        HttpResponse response = client.execute(host, request);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        HttpResponse response = client.execute(host, request, context);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        // With a handler, the wrapped client runs the handler on the response. The value logged
        // and returned is whatever the handler produced, not the raw HttpResponse.
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        T response = client.execute(request, handler);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        T response = client.execute(request, handler, context);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public <T> T execute(HttpHost host, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        T response = client.execute(host, request, handler);
        logExeuteEnd( request, response, element );
        return response;
    }

    @Override
    public <T> T execute(HttpHost host, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        StackTraceElement element = IbuildJsonObjectRequest.getCurrentStackFrame( 4 );
        logExeuteStart( request, element );
        T response = client.execute(host, request, handler, context);
        logExeuteEnd( request, response, element );
        return response;
    }
}
