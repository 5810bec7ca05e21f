/*
 * Routes a launch to the next screen after a 2.3 second splash delay: the dashboard for a
 * logged-in user, the login screen otherwise, or link handling when the app was opened by a view
 * intent. onCreate prepares the session and records any notification-requested screen in the
 * shared nextIntent, which openActivity starts after the dashboard and then clears. Link handling
 * runs once per instance through the linked flag. It resolves the link with Firebase Dynamic Links
 * before handing it to handleLink.
 */
package global.ibuild.modules.main_files.general;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Window;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildActivity;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class SplashActivity extends IbuildActivity {
    private SessionManager session;
    /**
     * Set once getDynamicLink runs, so a repeated openActivity call for the same view intent is
     * not sent to link resolution again.
     */
    public boolean linked = false;
    boolean splash;
    /**
     * Static, so it is shared by every instance; openActivity starts it after the dashboard and
     * then sets it back to null so it is opened only once.
     */
    private static Intent nextIntent;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.session = SessionManager.session();
        // Always reset this flag.
        session.setRegisteringAnotherUser(false);
        K.initImageLoader(this);

        // Routing is deferred 2300 ms; the rest of onCreate runs before it, so the environment URL
        // default is already in place when the next screen starts.
        handler.postDelayed(() -> openActivity(session, this), 2300);

        final Intent intent = getIntent();
        // Only this app's own notifications, which carry a PendingIntent this app created, may
        // name the screen to open.
        final Parcelable origin = intent.getParcelableExtra("origin");
        if (intent.hasExtra("activity") && origin instanceof PendingIntent
                && getPackageName().equals(((PendingIntent) origin).getCreatorPackage())) {
            // The class is loaded by its fully qualified name; if it cannot be found, the stack
            // trace is printed and nextIntent keeps whatever value it already held.
            final String activityString = Utils.getIntentString(intent, ExtrasTag.activity);
            try {
                nextIntent = Utils.Intent(this, Class.forName(activityString));
                // All extras of the incoming intent, origin included, are copied to the target
                // screen.
                nextIntent.putExtras(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }


        final String IP_ADDRESS = this.session.getEnvironmentUrl();
        // A missing URL and the "data" value are both replaced with the default base URL.
        if(((IP_ADDRESS == null)  || "data".equals(IP_ADDRESS))) {
            this.session.setEnvironmentUrl(SessionManager.defaultBaseUrl());
        }

        if (this.session.isLoggedIn()) {
                Utils.doNothing();
        }


        this.splash = Utils.getIntentBoolean(getIntent(), ExtrasTag.splash, true);

        FirebaseRemoteConfig.getInstance().activate()
                .addOnSuccessListener(b -> {})
                .addOnFailureListener(e -> {});

        // Only below Lollipop; the install is asynchronous, both callbacks ignore the result, and
        // any exception thrown while starting it goes to Utils.ignoreException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            upgradeSecurityProvider();
        }
    }

    public void openActivity(SessionManager session, final Activity activity) {
        // An ACTION_VIEW launch goes to link resolution instead of the normal routing; this
        // activity finishes at once, and the Firebase listeners later open the target through
        // handleLink.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) &&
            !linked) {
            getDynamicLink();
            finish();
            return;
        }

        // Both a stored user id and the logged-in flag are needed; otherwise the login branch
        // runs.
        if (session.getUserId() != null && session.isLoggedIn()) {
            final UserRoleModel currentUser = session.getUserTypeCurrentlyLoggedIn();


            /*
             * Subscribe as per the role of the current user.
             */
            if (currentUser != null) {
                // Spaces become underscores in the topic name, so a role named "Site Manager"
                // subscribes to "Site_Manager".
                FirebaseMessaging.getInstance().subscribeToTopic(currentUser.getCanonicalName().replaceAll(" ", "_"));
            }

            Utils.LogI("User Type", currentUser == null? "Unknown" : currentUser.localise(activity));
            final Intent intentDashboard = Utils.Intent(activity, DashboardActivity.class);
            Utils.startActivity(activity, intentDashboard);
            if (nextIntent != null) {
                Utils.startActivity(activity, nextIntent);
                nextIntent = null;
            }
            activity.finish();
        } else {
            // Outside registration, cached preferences are flushed at the SWITCH_ACCOUNTS level
            // before login is shown.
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

    private void upgradeSecurityProvider() {

        try {
            ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                }

                @Override
                public void onProviderInstallFailed(int errorCode, Intent intent) {
                }
            });
        } catch (Exception e) {
            Utils.ignoreException(e);
        }

    }

    private void getDynamicLink() {
        String url = null;
        try {
            // With no data on the intent, getData() is null, the exception is swallowed and url
            // stays null.
            url = getIntent().getData().toString();
        } catch (Exception e) {
        /* ignore */
            Utils.ignoreException(e);
        }
        linked = true;
        final String fUrl = url;

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(pendingDynamicLinkData -> {
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    // The resolved deep link wins; without one, the raw intent URL is used, and
                    // this branch does not check it for null.
                    if (deepLink != null) {
                        handleLink(deepLink.toString());
                    } else {
                        handleLink(fUrl);
                    }
                })
                .addOnFailureListener(e -> {
                    // On failure, the raw URL is used only when there is one; otherwise nothing is
                    // started.
                    if (fUrl != null) {
                        handleLink(fUrl);
                    }
                });
    }

    private void handleLink(final String link) {
        // The link travels as the "link" extra to the dashboard or, when logged out, to login;
        // CLEAR_TOP clears activities above an existing instance of that screen in the task.
        final Intent intent = Utils.Intent(this, session.isLoggedIn() ? DashboardActivity.class : LoginActivity.class);
        intent.putExtra("link", link);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Utils.startActivity(this, intent);
        finish();
    }
}
