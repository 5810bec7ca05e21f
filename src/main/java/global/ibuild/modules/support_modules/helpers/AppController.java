/*
 * Application subclass that sets up process-wide services at startup and hands them out through
 * static accessors. onCreate stores the application context and instance, creates a main-looper
 * Handler, starts analytics, installs a Picasso singleton and seeds remote-config defaults. Volley
 * traffic goes through one lazily built RequestQueue whose IbuildHurlStack logs each request and
 * response and buffers JSON bodies so they can be read twice. The stack also turns host-lookup,
 * routing and TLS handshake failures into StopTryingException. resetRequestQueue drops the queue
 * so the next getRequestQueue call builds a fresh stack, and a set of static flags records whether
 * certain screens are between start/resume and pause/stop.
 */
package global.ibuild.modules.support_modules.helpers;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.ResourcesWrapper;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class AppController  extends Application
{
    /**
     * Returns the one callbacks instance created when the class is loaded.
     */
    public static LoggingActivityLifecycleCallbacks getLifecycleCallbacks()
    {
      return lifecycleCallbacks;
    }

    private static LoggingActivityLifecycleCallbacks lifecycleCallbacks = new LoggingActivityLifecycleCallbacks();

    public static Context getAppContext()
    {
        // Prefers the shared main activity's context while sharedActivityVisible is true, then the
        // application context stored in onCreate, and falls back to
        // IbuildAppCompatActivity.context while onCreate has not yet assigned the static context.
        return issharedActivityVisible() ? SharedMainActivity.mContext : context != null ? context : IbuildAppCompatActivity.context;
    }

    //region members and properties
    /**
     * Log or request TAG
     */
    private static final String TAG = AppController.class.getSimpleName();

    /**
     * Body content type of the JSON requests that set it themselves
     */
    public static final String JSon = "application/json; charset=utf-8";

    /**
     * Global request queue for Volley
     */
    private RequestQueue mRequestQueue;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static AppController mInstance;

    /**
     * Global image loader using an in-memory LRU cache
     */
    private ImageLoader mImageLoader;

    /**
     * Assigned in onCreate and null before then, which is why getAppContext needs a fallback.
     */
    private static Context context;

    public static FirebaseAnalytics getFirebaseAnalytics()
    {
        return mFirebaseAnalytics;
    }

    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Handler on the main looper, created in onCreate; volatile so threads other than the one
     * running onCreate see the assignment. It stays null until onCreate runs.
     */
    public static volatile Handler applicationHandler = null;

    /**
     * Assigned only by getRequestQueue and never cleared, not even by resetRequestQueue;
     * ensureRightSocketFactory tests it for null to tell whether a queue has ever been built.
     */
    private SSLSocketFactory sslSocketFactory = null;

    //endregion

    //region debug support reinitialization
    static Resources resourcesWrapper = null;

    //endregion

    @Override
    public void onCreate()
    {
        super.onCreate();
        // context and mInstance are set before anything else, because getInstance() on the Handler
        // line and every later static accessor read them.
        context = getApplicationContext();
        mInstance = this;
        applicationHandler = new Handler(getInstance().getMainLooper());
        AppEventsLogger.activateApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The two session thresholds below are given in milliseconds, as the analytics API
        // expects.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        mFirebaseAnalytics.setMinimumSessionDuration(1000L);
        mFirebaseAnalytics.setSessionTimeoutDuration(500L);

        Picasso.Builder builder = new Picasso.Builder(this);
        // Picasso's LruCache takes its limit as a byte count; the OkHttp3Downloader argument is
        // the disk cache limit in bytes.
        builder.memoryCache(new LruCache(102400000));
        builder.downloader(new OkHttp3Downloader(this, 104857600L));
        // Picasso allows the singleton to be set only once, and only before Picasso's default
        // instance has been created, so this must stay in onCreate ahead of any image loading.
        Picasso.setSingletonInstance(builder.build());

        // Defaults for the three force-update keys are set before fetching, so readers get these
        // values until fetched ones are in use.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("force_update_required", false);
        defaults.put("force_update_current_version", "2.5.4");
        defaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=global.ibuild");
        remoteConfig.setDefaultsAsync(defaults);
        Utils.LogD(TAG, "Fetching remote config.");
        // fetch(60L) uses a 60-second cache expiration; the listener only logs success, and a
        // failed fetch leaves the defaults in place without any log line.
        remoteConfig.fetch(60L).addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
            {
                Utils.LogD(TAG, "remote config is fetched.");
            }
        });
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance()
    {
        return mInstance;
    }

    /**
     * MultiDex.install must run here, before onCreate, so that classes held in secondary dex files
     * can be loaded by everything that follows.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    /**
     * The choice between a ResourcesWrapper and the plain Resources is made once, on the first
     * call, and cached in the static field. Debug mode is read only at that moment, so a later
     * change to it has no effect until resetResourcesWrapper clears the cache.
     */
    @Override
    public Resources getResources()
    {
        if (resourcesWrapper == null)
        {
            if (SessionManager.staticIsInDebugMode())
            {
                Resources res = super.getResources();
                resourcesWrapper = new ResourcesWrapper(res, null, null, null);
            }
            else
            {
                resourcesWrapper = super.getResources();
            }
        }
        return resourcesWrapper;
    }


    /**
     * Clears the cached Resources so the next getResources call checks debug mode again and builds
     * a new instance.
     */
    public static void resetResourcesWrapper()
    {
        resourcesWrapper = null;
    }

    /**
     * Image downloader that routes HTTPS connections through the wrapped socket factory
     */
    public static class WrappedImageDownloader extends BaseImageDownloader
    {
        public WrappedImageDownloader(Context context)
        {
            super(context);
        }

        /**
         * Percent-encodes the URI, opens it with the timeouts inherited from BaseImageDownloader
         * and gives HTTPS connections a wrapped socket factory. The stream is returned unclosed,
         * so the caller must close it.
         */
        @Override
        public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException
        {
            // Characters in the allowed set stay as they are, including '%', so a URI that is
            // already escaped keeps its escapes. For example "a b.png" becomes "a%20b.png", and
            // "a%20b.png" is left unchanged.
            String encodedUrl = Uri.encode(imageUri, "@#&=*+-_.,:!?()/~'%");
            HttpURLConnection connection = (HttpURLConnection) new URL(encodedUrl).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (connection instanceof HttpsURLConnection)
            {
                // A new wrapper is built for each HTTPS connection from
                // AppConfig.getSocketFactoryX(true).
                IbuildWrappedSocketFactory factory = new IbuildWrappedSocketFactory(AppConfig.getSocketFactoryX(true));
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
            return new BufferedInputStream(connection.getInputStream(), 32768);
        }
    }

    /**
     * SSL wrapper to pass to all HTTP communication libraries used
     */
    public static class IbuildWrappedSocketFactory extends SSLSocketFactory
    {
        SSLSocketFactory wrapped;

        /**
         * The field is assigned before the check, and a null factory is rejected by throwing the
         * exception that ExceptionHandler.except returns.
         */
        public IbuildWrappedSocketFactory(SSLSocketFactory sf)
        {
            super();

            this.wrapped = sf;
            if (sf == null)
            {
                throw ExceptionHandler.except(new IllegalArgumentException("Null socket factory supplied"));
            }
        }

        /**
         * Like every other override in this class, this passes its arguments straight to the
         * wrapped factory and returns its result unchanged.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return wrapped.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return wrapped.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return wrapped.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return wrapped.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return wrapped.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return wrapped.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            return wrapped.createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Hurl stack that logs requests and responses and handles SSL handshake failures
     */
    public static class IbuildHurlStack extends CustomHurlStack
    {
        /**
         * The request limit counts bytes of the encoded body, while the response limit is applied
         * to the decoded String's length, so it counts chars.
         */
        private static final int MAX_REQUEST_PRECIS_BYTES = 10000;
        private static final int MAX_RESPONSE_PRECIS_BYTES = 30000;
        private static final String TAG = "IbuildHurlStack";
        /**
         * The whole header must match, with ";charset=" written without a space.
         * "application/json;charset=utf-8" yields "utf-8", but "application/json; charset=utf-8"
         * (the form of JSon above) does not match, so the callers fall back to UTF-8.
         */
        private static final Pattern charsetPattern = Pattern.compile(".*;charset=([^;]+)(?:;|$)");
        /**
         * Overwritten before and after each request and used only in the log lines.
         */
        private StackTraceElement callingStackFrame;
        /**
         * The constructor arguments are kept so that the handshake fallback can build a second
         * stack with the same rewriter, and a non-null initialSslSocketFactory means that fallback
         * is never taken.
         */
        CustomHurlStack.UrlRewriter initialUrlRewriter;
        SSLSocketFactory initialSslSocketFactory;
        private SessionManager session;

        IbuildHurlStack(CustomHurlStack.UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory, SessionManager session)
        {
            super(urlRewriter, sslSocketFactory);
            this.initialUrlRewriter = urlRewriter;
            this.initialSslSocketFactory = sslSocketFactory;
            this.session = session;
        }

        /**
         * Reads one byte at a time until end of stream, then decodes with the given charset, or
         * UTF-8 when it is null. The stream is not closed here.
         */
        static String convertStreamToString(InputStream inputStream, String charset) throws IOException
        {
            BufferedInputStream input = new BufferedInputStream(inputStream);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int read = input.read(); read != -1; read = input.read())
            {
                output.write((byte) read);
            }
            return output.toString(charset == null ? "UTF-8" : charset);
        }

        /**
         * Returns a placeholder when there is no entity or no Content-Type, and just the header
         * value for non-JSON content. For a BasicHttpEntity with JSON, it reads the whole body and
         * then puts the text back into the entity as a new stream re-encoded with the same
         * charset, so the response can still be read afterwards.
         */
        public static String responsePrecis(HttpResponse response)
        {
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return "???? - No entity found";
            }
            Header contentType = entity.getContentType();
            if (contentType == null)
            {
                return "???? - No content type found";
            }
            String value = contentType.getValue();
            Matcher matcher = charsetPattern.matcher(value);
            String charset = matcher.matches() ? matcher.group(1) : null;
            if (entity instanceof BasicHttpEntity && value.startsWith("application/json"))
            {
                try
                {
                    String body = convertStreamToString(entity.getContent(), charset);
                    // The stream was consumed, so put the content back into the entity
                    ((BasicHttpEntity) entity).setContent(new ByteArrayInputStream(body.getBytes(charset == null ? "UTF-8" : charset)));
                    // Bodies longer than 30000 chars are cut: a body of 30005 chars is logged as
                    // its first 30000 chars followed by "...".
                    return "\nContent-Type: " + value + " ->\n"
                            + (body.length() > MAX_RESPONSE_PRECIS_BYTES ? body.substring(0, MAX_RESPONSE_PRECIS_BYTES) + "..." : body);
                }
                catch (IOException | IllegalStateException e)
                {
                    // If reading fails, the entity's stream may already be partly consumed, and no
                    // replacement is set.
                    return value + " / " + e.getMessage() + "\n";
                }
            }
            return value;
        }

        /**
         * Makes the same checks as the JSON branch of responsePrecis. Any exception is reported to
         * ExceptionHandler and treated as "not JSON".
         */
        public static boolean isJsonResponse(HttpResponse response)
        {
            try
            {
                HttpEntity entity = response.getEntity();
                if (entity == null)
                {
                    return false;
                }
                Header contentType = entity.getContentType();
                if (contentType == null)
                {
                    return false;
                }
                return entity instanceof BasicHttpEntity && contentType.getValue().startsWith("application/json");
            }
            catch (Exception e)
            {
                ExceptionHandler.handleAndContinue(e, null);
                return false;
            }
        }

        /**
         * Returns "" for non-JSON bodies, or when the charset named in the content type is not
         * supported. When the charset pattern does not match, "utf-8" is used. Bodies over 10000
         * bytes are decoded from their first 10000 bytes only and followed by "...".
         */
        private String requestPrecis(Request request) throws AuthFailureError
        {
            String bodyContentType = request.getBodyContentType();
            if (!bodyContentType.startsWith("application/json"))
            {
                return "";
            }
            Matcher matcher = charsetPattern.matcher(bodyContentType);
            String charset = matcher.matches() ? matcher.group(1) : "utf-8";
            byte[] body = request.getBody();
            try
            {
                if (body == null)
                {
                    return "\nContent-Type: " + bodyContentType + " -> (No body)";
                }
                if (body.length > MAX_REQUEST_PRECIS_BYTES)
                {
                    return "\nContent-Type: " + bodyContentType + " ->\n" + new String(body, 0, MAX_REQUEST_PRECIS_BYTES, charset) + "...";
                }
                return "\nContent-Type: " + bodyContentType + " ->\n" + new String(body, charset);
            }
            catch (UnsupportedEncodingException e)
            {
                return "";
            }
        }

        /**
         * Logs the outgoing request, runs it through CustomHurlStack and rebuilds the response so
         * that a JSON body can be logged and still be read by Volley. Host-lookup and no-route
         * failures are rethrown wrapped in StopTryingException.
         */
        @Override
        public com.android.volley.toolbox.HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError
        {
            callingStackFrame = IbuildJsonObjectRequest.getCurrentStackFrame(4);
            session.addXdebugArgs(request);
            String url = request.getUrl();
            Utils.LogI(TAG, "----> Performing HurlStack request at " + (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) + IbuildJsonObjectRequest.methodNameFromNumber(request.getMethod()) + " " + url + requestPrecis(request));

            com.android.volley.toolbox.HttpResponse response;
            try
            {
                response = super.executeRequest(request, additionalHeaders);
            }
            catch (UnknownHostException e)
            {
                throw new StopTryingException(e);
            }
            catch (NoRouteToHostException e)
            {
                throw new StopTryingException(e);
            }
            catch (SSLHandshakeException e)
            {
                session.resetAllDebugProperties();
                if (!session.useInsecureSockets() || initialSslSocketFactory != null)
                {
                    throw new StopTryingException(e);
                }
                SSLSocketFactory socketFactory = AppConfig.getSocketFactoryX();
                // If that factory is non-null, the nested stack has initialSslSocketFactory set,
                // so a second handshake failure there is rethrown rather than retried again.
                response = new IbuildHurlStack(initialUrlRewriter, socketFactory, session).executeRequest(request, additionalHeaders);
            }
            callingStackFrame = IbuildJsonObjectRequest.getCurrentStackFrame(4);

            // Build an Apache response so the content can be inspected for logging
            StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), response.getStatusCode(), "");
            int statusCode = statusLine.getStatusCode();
            // The status line carries an empty reason phrase, so the log shows, for example, "(404
            // / )". An entity is attached only when the Volley response has content, and for an
            // empty response the precis is the "No entity found" placeholder.
            BasicHttpResponse apacheResponse = new BasicHttpResponse(statusLine);
            List<Header> headers = new ArrayList<>();
            for (com.android.volley.Header header : response.getHeaders())
            {
                headers.add(new BasicHeader(header.getName(), header.getValue()));
            }
            apacheResponse.setHeaders(headers.toArray(new Header[headers.size()]));
            InputStream content = response.getContent();
            if (content != null)
            {
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(content);
                entity.setContentLength(response.getContentLength());
                apacheResponse.setEntity(entity);
            }
            // This is computed before responsePrecis runs, because the precis replaces the
            // entity's stream.
            boolean jsonResponse = isJsonResponse(apacheResponse);
            String precis = null;
            try
            {
                // If the precis throws, the error goes to ExceptionHandler and precis stays null,
                // so the log line may end in "null".
                precis = responsePrecis(apacheResponse);
            }
            catch (Exception e)
            {
                ExceptionHandler.muffleOrHandleAndContinue(e, null, apacheResponse);
            }
            if (content != null)
            {
                // The precis may have consumed the original stream, so hand on the entity's content
                HttpEntity loggedEntity = apacheResponse.getEntity();
                // The entity's current stream is the re-encoded copy for JSON and the original
                // stream otherwise. The content length passed on is the one the original response
                // reported.
                response = new com.android.volley.toolbox.HttpResponse(response.getStatusCode(), response.getHeaders(), (int) loggedEntity.getContentLength(), loggedEntity.getContent());
            }
            // The precis is appended only for status 400 and above or for JSON. A 500 with an HTML
            // body appends just its Content-Type value, and a 200 with HTML appends nothing.
            Utils.LogI(TAG, "<---- Performed HurlStack request at " + (callingStackFrame != null ? callingStackFrame.toString() : " Unknown") + IbuildJsonObjectRequest.methodNameFromNumber(request.getMethod()) + " " + url + " -> (" + statusCode + " / " + statusLine.getReasonPhrase() + ")" + (statusCode >= 400 || jsonResponse ? precis : ""));
            return response;
        }
    }

    /**
     * getRequestQueue is called first so the loader is built with a non-null queue. The loader
     * keeps the queue it was created with, so a later resetRequestQueue does not change the queue
     * this loader uses.
     */
    public ImageLoader getImageLoader()
    {
        getRequestQueue();
        if (mImageLoader == null)
        {
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }
        return this.mImageLoader;
    }

    /**
     * Built lazily on the first call and again after resetRequestQueue. Each build creates a new
     * wrapped socket factory and a stack with no URL rewriter, using the session returned by
     * SessionManager.session() at that moment.
     */
    public RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {
            boolean debug = true;
            sslSocketFactory = new IbuildWrappedSocketFactory(AppConfig.getSocketFactoryX(debug));
            IbuildHurlStack i = new IbuildHurlStack(null, sslSocketFactory, SessionManager.session());
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), (HttpStack) i);
        }
        return mRequestQueue;
    }

    /**
     * Since sslSocketFactory is never cleared, once any queue has been built this method no longer
     * triggers a reset.
     */
    public void ensureRightSocketFactory()
    {
        // Rebuild the queue when override properties exist and no socket factory has been created yet.
        if (sslSocketFactory == null && SessionManager.overridePropertiesExist())
        {
            resetRequestQueue();
        }
    }

    /**
     * Only drops the reference; the next getRequestQueue call builds a new factory, stack and
     * queue.
     */
    public void resetRequestQueue()
    {
        mRequestQueue = null;
    }

    /**
     * A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also reaches these
     * requests. The request is queued before the log line is written.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        this.getRequestQueue().add(req);
        String url = req.getUrl();
        StackTraceElement callingStackFrame = IbuildJsonObjectRequest.getCurrentStackFrame(4);
        Utils.LogI(TAG, "Queueing Request at " + (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) + " "  + IbuildJsonObjectRequest.methodNameFromNumber(req.getMethod()) + " " + url);
    }

    public <T> void addToRequestQueue(Request<T> req)
    {
        req.setTag(TAG);
        this.getRequestQueue().add(req);
        String url = req.getUrl();
        StackTraceElement callingStackFrame = IbuildJsonObjectRequest.getCurrentStackFrame(4);
        Utils.LogI(TAG, "Queueing Request at " + (callingStackFrame == null ? " Unknown" : callingStackFrame.toString()) + " "  + IbuildJsonObjectRequest.methodNameFromNumber(req.getMethod()) + " " + url);
    }

    /**
     * Does nothing if no queue has been built yet. Passing TAG cancels every request queued
     * without a tag of its own.
     */
    public void cancelPendingRequests(Object tag)
    {
        if (mRequestQueue != null)
        {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Each screen flag below is set true by its Started and Resumed methods and false by its
     * Paused and Stopped methods. Each flag holds only the most recent call, with no counting.
     */
    private static boolean projectActivityVisible;
    public static boolean isProjectActivityVisible()
    {
      return projectActivityVisible;
    }
    public static void projectActivityResumed()
    {
        projectActivityVisible = true;
    }
    public static void projectActivityStarted()
    {
        projectActivityVisible = true;
    }
    public static void projectActivityPaused()
    {
        projectActivityVisible = false;
    }
    public static void projectActivityStopped()
    {
        projectActivityVisible = false;
    }

    /**
     * Besides its getter, this flag decides which context getAppContext returns.
     */
    private static boolean sharedActivityVisible;
    public static boolean issharedActivityVisible()
    {
        return sharedActivityVisible;
    }
    public static void sharedActivityResumed()
    {
        sharedActivityVisible = true;
    }
    public static void sharedActivityStarted()
    {
        sharedActivityVisible = true;
    }
    public static void sharedActivityPaused()
    {
        sharedActivityVisible = false;
    }
    public static void sharedActivityStopped()
    {
        sharedActivityVisible = false;
    }

    private static boolean MainContractorActivityVisible;
    public static boolean isMainContractorActivityVisible()
    {
        return MainContractorActivityVisible;
    }
    public static void MainContractorActivityResumed()
    {
        MainContractorActivityVisible = true;
    }
    public static void MainContractorActivityStarted()
    {
        MainContractorActivityVisible = true;
    }
    public static void MainContractorActivityPaused()
    {
        MainContractorActivityVisible = false;
    }
    public static void MainContractorActivityStopped()
    {
        MainContractorActivityVisible = false;
    }

    private static boolean MainWorkerActivityVisible;
    public static boolean isMainWorkerActivityVisible()
    {
        return MainWorkerActivityVisible;
    }
    public static void MainWorkerActivityResumed()
    {
        MainWorkerActivityVisible = true;
    }
    public static void MainWorkerActivityStarted()
    {
        MainWorkerActivityVisible = true;
    }
    public static void MainWorkerActivityPaused()
    {
        MainWorkerActivityVisible = false;
    }
    public static void MainWorkerActivityStopped()
    {
        MainWorkerActivityVisible = false;
    }

    private static boolean mainActivityVisible;
    public static boolean ismainActivityVisible()
    {
        return mainActivityVisible;
    }
    public static void mainActivityResumed()
    {
        mainActivityVisible = true;
    }
    public static void mainActivityStarted()
    {
        mainActivityVisible = true;
    }
    public static void mainActivityPaused()
    {
        mainActivityVisible = false;
    }
    public static void mainActivityStopped()
    {
        mainActivityVisible = false;
    }

    private static boolean registerActivityVisible;
    public static boolean isregisterActivityVisible()
    {
        return registerActivityVisible;
    }
    public static void registerActivityResumed()
    {
        registerActivityVisible = true;
    }
    public static void registerActivityStarted()
    {
        registerActivityVisible = true;
    }
    public static void registerActivityPaused()
    {
        registerActivityVisible = false;
    }
    public static void registerActivityStopped()
    {
        registerActivityVisible = false;
    }

    private static boolean projectDetailsVisible;
    public static boolean isprojectDetailsVisible()
    {
        return projectDetailsVisible;
    }
    public static void projectDetailsResumed()
    {
        projectDetailsVisible = true;
    }
    public static void projectDetailsStarted()
    {
        projectDetailsVisible = true;
    }
    public static void projectDetailsPaused()
    {
        projectDetailsVisible = false;
    }
    public static void projectDetailsStopped()
    {
        projectDetailsVisible = false;
    }

    private static boolean postingBidScreenVisible;
    public static boolean ispostingBidScreenVisible()
    {
      return postingBidScreenVisible;
    }
    public static void postingBidScreenResumed()
    {
        postingBidScreenVisible = true;
    }
    public static void postingBidScreenStarted()
    {
        postingBidScreenVisible = true;
    }
    public static void postingBidScreenPaused()
    {
        postingBidScreenVisible = false;
    }
    public static void postingBidScreenStopped()
    {
        postingBidScreenVisible = false;
    }

    /**
     * The field has no "Visible" suffix, but its getter does.
     */
    private static boolean welcomeScreenActivityAtOrder;
    public static boolean iswelcomeScreenActivityAtOrderVisible()
    {
        return welcomeScreenActivityAtOrder;
    }
    public static void welcomeScreenActivityAtOrderResumed()
    {
        welcomeScreenActivityAtOrder = true;
    }
    public static void welcomeScreenActivityAtOrderStarted()
    {
        welcomeScreenActivityAtOrder = true;
    }
    public static void welcomeScreenActivityAtOrderPaused()
    {
        welcomeScreenActivityAtOrder = false;
    }
    public static void welcomeScreenActivityAtOrderStopped()
    {
        welcomeScreenActivityAtOrder = false;
    }

    private static boolean welcomeScreenActivityMain;
    public static boolean iswelcomeScreenActivityMainVisible()
    {
        return welcomeScreenActivityMain;
    }
    public static void welcomeScreenActivityMainResumed()
    {
        welcomeScreenActivityMain = true;
    }
    public static void welcomeScreenActivityMainStarted()
    {
        welcomeScreenActivityMain = true;
    }
    public static void welcomeScreenActivityMainPaused()
    {
        welcomeScreenActivityMain = false;
    }
    public static void welcomeScreenActivityMainStopped()
    {
        welcomeScreenActivityMain = false;
    }

    private static boolean welcomUserLocationScreenVisible;
    public static boolean isWelcomUserLocationScreenVisible()
    {
        return welcomUserLocationScreenVisible;
    }
    public static void welcomUserLocationScreenResumed()
    {
        welcomUserLocationScreenVisible = true;
    }
    public static void welcomUserLocationScreenStarted()
    {
        welcomUserLocationScreenVisible = true;
    }
    public static void welcomUserLocationScreenPaused()
    {
        welcomUserLocationScreenVisible = false;
    }
    public static void welcomUserLocationScreenStopped()
    {
        welcomUserLocationScreenVisible = false;
    }

}
