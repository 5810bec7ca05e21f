/*
 * Shows a full-screen WebView that either renders an HTML string or loads a URL built from an
 * endpoint plus a relative path. onCreate enables JavaScript and the JSInterface bridge, then
 * fills startAction, endpoint, url and htmlContent from intent extras, falling back to the
 * overridable getters. After 500 ms, openActivity dispatches on startAction. URL loads to the
 * session's API host carry an Authorization header and keep the bridge, while other hosts lose the
 * bridge. Back steps through page history and, at its start, routes to the dashboard, role chooser
 * or login, and the static callJavaScript lets other code invoke page functions.
 */
package global.ibuild.modules.main_files.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.main_files.webviews.JavaScriptInterface;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends IbuildActivity {
    private static final String TAG = "WebViewActivity";
    private WebView webView;
    private Context mContext;
    private Activity activity;
    private SessionManager session;

    /*
     * The action to request the next time this web view is understood to
     * load up.
     */
    public enum StartAction {
        /**
         * Constant names must match the "startAction" extra exactly, since onCreate parses it with
         * valueOf, which throws IllegalArgumentException for any other string.
         */
        LOAD_URL,
        LOAD_HTML_CONTENT
    }

    /*
     * Start action for the web view.
     */
    private StartAction startAction;
    /*
     * For LOAD_URL this is the Url to load.
     */
    private String url;

    /*
     * For LOAD_HTML_CONTENT this is the HTML Content.
     */
    private String htmlContent;

    /**
     * Stored without a trailing slash; it is the prefix of every loaded URL and the base URL for
     * HTML content.
     */
    private String endpoint;

    /*
     * Override this to define the default endpoint for the web view.
     */
    protected StartAction getStartAction() {                return StartAction.LOAD_HTML_CONTENT; }
    /**
     * Defaults to the session's environment URL; the result must be non-null, as onCreate calls
     * endsWith on it.
     */
    protected String getEndpoint() {
        return session.getEnvironmentUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstaneState) {
        super.onCreate(savedInstaneState);

        final Bundle bundle = getIntent().getExtras();

        this.mContext = getBaseContext();
        this.session = SessionManager.session();
        this.activity = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);

        this.session = SessionManager.session();

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        final JavaScriptInterface jsi = new JavaScriptInterface(this, webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added for every page here; loadUpWebViewWithUrl removes it when the URL is
        // not on the API host, while HTML content keeps it.
        webView.addJavascriptInterface(jsi, "JSInterface");

        // Remote debugging of page contents is turned on only for debuggable builds on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        final String startAction = bundle == null ? null : bundle.getString("startAction");
        this.startAction = startAction == null ? getStartAction() : StartAction.valueOf(startAction);

        final String endpoint = bundle == null ? null : bundle.getString("endpoint");
        this.endpoint = endpoint == null ? getEndpoint() : endpoint;
        // Trimming one trailing slash means "base/" plus the default url "/" gives "base/" rather
        // than "base//".
        if (this.endpoint.endsWith("/")) {
            this.endpoint = this.endpoint.substring(0, this.endpoint.length() - 1);
        }

        final String url = bundle == null ? null : bundle.getString("url");
        // Each extra overrides its getter; a missing bundle or key falls back to the subclass
        // default.
        this.url = url == null ? getUrl() : url;

        final String htmlContent = bundle == null ? null : bundle.getString("htmlContent");
        this.htmlContent = htmlContent == null ? getHtmlContent() : htmlContent;

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh waits 3000 ms, then stops the spinner and reloads the current page.
        Utils.setOnRefreshListener(swipeRefreshLayout, () -> new Handler().postDelayed(() -> {
            swipeRefreshLayout.setRefreshing(false);
            webView.reload();
        }, 3000));

        if(this.session.getEnvironmentUrl().equals("data")) {
            this.session.setEnvironmentUrl(SessionManager.defaultBaseUrl());
        }

        // Loading is deferred 500 ms, so it runs after onCreate has returned.
        new Handler().postDelayed(this::openActivity, 500);
    }

    private void openActivity() {
        /*
         * Determine what we want to do based on the start Action.
         */
        Utils.LogI(TAG, "openActivity with action: ", startAction);
        switch (startAction) {
            case LOAD_URL:
                /*
                 * Load the contents of the URL.
                 */
                loadUpWebViewWithUrl(this.url);
                break;
            case LOAD_HTML_CONTENT:
                /*
                 * Load the content of the HTML code.
                 */
                loadUpWebView(this.htmlContent);
                break;
            default:
                // Reached only by a StartAction constant not handled above; the error is reported
                // through ExceptionHandler and thrown.
                throw ExceptionHandler.except(new IllegalArgumentException("Unhandled startAction: " + startAction), startAction);
        }
    }

    private void loadUpWebView(final String html) {
        /*
         * Load up the html code.
         */
        webView.setVisibility(View.VISIBLE);
        // Each "/" becomes two backslashes and a slash; used as a pattern, that matches the
        // endpoint written with escaped slashes, so for endpoint a/b it removes a\/b.
        final String endPoint2 = this.endpoint.replaceAll("/", "\\\\\\\\/");
        // The endpoint is used as a regular expression, so characters such as dots keep their
        // pattern meaning; plain occurrences are removed before the escaped ones.
        final String clean = html.replaceAll(this.endpoint, "");
        final String htmlEncoded = clean.replaceAll(endPoint2, "");

        // With the endpoint as base URL, links left relative after the stripping above resolve
        // against it.
        webView.loadDataWithBaseURL(this.endpoint, htmlEncoded, "text/html", "UTF-8", null);
    }

    private void loadUpWebViewWithUrl(final String url) {
        /*
         * Load up the URL.
         */
        webView.setVisibility(View.VISIBLE);

        /*
         * For anything that goes to our API endpoint, add the Authorization header; pages from
         * anywhere else get no JavaScript bridge.
         */
        final Map<String, String> headers = new HashMap<>();
        // The url is expected to start with "/" because the endpoint has no trailing slash.
        final String fullUrl = this.endpoint + url;
        final String sessionAuthorizationToken = session.getSessionAuthorizationToken();
        // A null or "data" token counts as no session token, so no header is sent.
        if ((sessionAuthorizationToken != null) && !sessionAuthorizationToken.equals("data")
                && isApiUrl(fullUrl)) {
            headers.put("Authorization", "Bearer " + sessionAuthorizationToken);
        }
        // The check uses the session's environment URL, not this.endpoint, so an endpoint extra
        // naming another host gets neither the header nor the bridge.
        if (!isApiUrl(fullUrl)) {
            webView.removeJavascriptInterface("JSInterface");
        }

        // Each header below is added only when its session setting is present or enabled; numbers
        // are sent as decimal text, and a pre-release level of zero or less is left out.
        final Integer level = session.httpTraceLevel();
        if (level != null) {
            headers.put("trace_method_mask", Integer.toString(level));
        }
        if (session.isInDebugMode()) {
            headers.put("DebugMode", "true");
        }

        final Integer enableLevel = session.enabledPreReleaseFeatures();
        if ((enableLevel != null) && (enableLevel > 0)) {
            headers.put("EnablePreReleaseFeatures", Integer.toString(enableLevel));
        }

        final String xdebugSessionStart = session.getXdebugSessionStart();
        if (xdebugSessionStart != null) {
            headers.put("XDEBUG_SESSION_START", String.valueOf(xdebugSessionStart));
        }
        if (session.getXdebugProfile()) {
            headers.put("XDEBUG_PROFILE", "true");
        }
        if (session.useInsecureSockets()) {
            headers.put("UseInsecureSockets", "true");
        }
        final Double overrideLatitude = session.getOverrideLatitude();
        if (overrideLatitude != null) {
            headers.put("OverrideLatitude",
                    Double.toString(overrideLatitude)
            );
        }
        final Double overrideLongitude = session.getOverrideLongitude();
        if (overrideLongitude != null) {
            headers.put("OverrideLongitude",
                    Double.toString(overrideLongitude)
            );
        }

        webView.loadUrl(fullUrl, headers);
    }

    /**
     * True only when scheme and host match the session environment URL, ignoring case, and the
     * ports are equal; a null base or a malformed URI gives false.
     */
    private boolean isApiUrl(final String fullUrl) {
        final String base = session.getEnvironmentUrl();
        if (base == null) {
            return false;
        }
        try {
            final URI target = new URI(fullUrl);
            final URI api = new URI(base);
            // getPort is -1 when no port is written, so host and host:443 count as different even
            // under https; a target without a host never matches.
            return api.getHost() != null && api.getHost().equalsIgnoreCase(target.getHost())
                    && api.getScheme() != null && api.getScheme().equalsIgnoreCase(target.getScheme())
                    && api.getPort() == target.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        // An index above zero means there is an earlier page in this WebView's history; at the
        // first page the user is routed out instead of the activity just closing.
        if (mWebBackForwardList.getCurrentIndex() > 0) {
            webView.goBack();
        } else {
            openActivity(session, this);
        }
    }

    /**
     * Wraps the call in try/catch so a script error is logged to the console instead of
     * propagating; for example, f with "it's" and 3 gives
     * javascript:try{f('it\'s',3)}catch(error){console.error(error.message);}. methodName is
     * inserted as given, and every param must be non-null since toString is called on it.
     */
    public static void callJavaScript(final WebView webView, final String methodName, final Object... params) {
        final StringBuilder argBuilder = new StringBuilder();
        argBuilder.append("javascript:" +
                "try{"
        );
        argBuilder.append(methodName)
                .append("(");

        String separator = "";
        for (final Object p : params) {
            argBuilder.append(separator);
            final boolean isString = (p instanceof String);
            String text = p.toString();
            // Only String params are quoted and have backslashes doubled; other values use
            // toString and still get single quotes escaped.
            if (isString) {
                argBuilder.append("'");
                // Escape backslashes so the quote escaping below cannot be undone.
                text = text.replace("\\", "\\\\");
            }
            argBuilder.append(text.replace("'", "\\'"));
            if (isString) {
                argBuilder.append("'");
            }
            separator = ",";
        }

        final String call = argBuilder.append(")" +
                "}" +
                "catch(error){" +
                "console.error(error.message);" +
                "}"
        ).toString();
        Utils.LogI(TAG, "callJavaScript: call=" + call);
        // Posted to the WebView's thread; KitKat and later use evaluateJavascript and log the
        // result, while older versions load the call as a javascript: URL.
        webView.post(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(
                        call,
                        value -> Utils.LogI(TAG, "Javascript callback result was :", value)
                );
            } else {
                webView.loadUrl(
                        call
                );
            }
        });
    }

    /**
     * Three outcomes: the dashboard for a logged-in user with a role, the account-switching screen
     * when the role is missing, or login after an optional prefs flush.
     */
    public void openActivity(SessionManager session, Activity activity) {
        if (session.getUserId() != null && session.isLoggedIn()) {
            final UserRoleModel currentUser = session.getUserTypeCurrentlyLoggedIn();
            /*
             * Subscribe as per the role of the current user.
             */
            if (currentUser != null) {
                // The canonical name is used unchanged as the topic, spaces included.
                FirebaseMessaging.getInstance().subscribeToTopic(currentUser.getCanonicalName());
            }

            if (currentUser != null) {
                Utils.LogI("User Type", currentUser.localise(activity));
                final Intent intentDashboard = Utils.Intent(activity, DashboardActivity.class);
                Utils.startActivity(activity, intentDashboard);
                activity.finish();
            } else {
                // Force the user to choose a user type.
                final Intent intent = Utils.Intent(activity, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                Utils.startActivity(activity, intent);
                activity.finish();
            }
        } else {
            if (session.isRegistering()) {
                // Keep the cached preferences while registering.
                Utils.doNothing();
            } else {
                session.flushPrefsCache(SessionManager.CacheFlushLevel.SWITCH_ACCOUNTS);
            }
            final Intent intentLogin = Utils.Intent(activity, LoginActivity.class);
            Utils.startActivity(activity, intentLogin);
            activity.finish();
            overridePendingTransition(R.anim.scrolling_up_from_bottom, R.anim.scrolling_down_from_top);
        }
    }

    /*
     * Subclasses should override this to define the default
     * HTML content to load up if a specific action is not provided.
     */
    protected String getHtmlContent() { return "<html>\n<head></head>\n<body>\n<h1>No content defined</h1>\n</body>\n</html>"; }
    /**
     * The default relative path "/" loads the endpoint's root.
     */
    protected String getUrl() { return "/"; }
}
