/*
 * Gathers app-wide static helpers around one shared session: SessionManager.session() supplies the
 * backend base URL, stored credentials, role, language choice and cached server data, which many
 * methods here read or write. Endpoint builders append resource paths to that base URL, and the
 * request helpers build Volley requests whose headers come from getHeadersForJsonUSER and queue
 * them on AppController. The isResponseGoodToProceed family then judges JSON replies by their
 * status_code, error and message fields. SQLite helpers create, fill, query and drop simple text
 * tables through SQLiteHelper and DAO, and keep a static cache of tables known to exist. The rest
 * keeps bill-of-quantities data in the session, computes transaction charges from server rate
 * data, formats numbers, dates and ratings, and opens the map location picker.
 */
package global.ibuild.modules.support_modules.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.HasKey;
import global.ibuild.libraries.enums.RatingType;
import global.ibuild.libraries.enums.SpokenLanguage;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.local_database.DAO;
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.fundimjanja.Utils.LoginUtils;
import global.ibuild.modules.jobs_module.fragments.JobsModuleFragmentInterface;
import global.ibuild.modules.projects_module.activities.AddingBOQToSectionActivity;
import global.ibuild.modules.projects_module.activities.CreatingMilestoneBOQActivity;
import global.ibuild.modules.projects_module.activities.MapsLocationActivity;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildHttpClient;
import global.ibuild.modules.shared_files.Localization;
import global.ibuild.modules.shared_files.StopTryingException;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.WalletModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Description: All methods, that can be accessible, from anywhere throughout the program
 */

public class AppConfig {

    /**
     * The API level this client speaks, checked by clientAndServerCompatible against the server's
     * range. With the value 1, a server reporting min_api_level_supported 2 gives TOO_LOW, and one
     * reporting current_api_level 0 gives TOO_HIGH.
     */
    private static final int requiredApiLevel = 1;

    public static final int BUSINESS_SEARCH_RADIUS_METRES = 150000; // 150km

    public static final int DEFAULT_SEARCH_RADIUS_METRES = 50 * 1000; // 50km

    public static final int DEFAULT_FETCH_LIMIT = 100;

    public static final String IMAGE_DIRECTORY_NAME = "MealTime";

    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    public static final String TOPIC_GLOBAL = "global";

    public static final String
            english = "english",
            hindi   = "hindi",
            swahili = "swahili";

    /**
     * The two values a transaction rate's "mode" field may hold.
     * getAmountPlusApplicableTransactionCharge switches on them, and any other mode there ends in
     * an IllegalArgumentException.
     */
    private static final String
            MODE_RATE     = "rate",
            MODE_FLAT_FEE = "flat_fee";

    /**
     * The base URL is read from the session on every call rather than cached, so every builder
     * below follows an environment switch at once. Paths are concatenated with no separator, so a
     * result such as SERVER() + "login" is only well formed when the environment URL ends in a
     * slash.
     */
    public static String SERVER()
    {
        return getEnvironmentUrlToUse();
    }

    /**
     * Host and port of the backend in use (the environment URL's authority), which chat messages
     * record as their env; "" when the URL has none.
     */
    public static String getServerName()
    {
        // A null base URL and a URL with no authority part both come back as "", so callers of
        // getServerName never receive null.
        String server = SERVER();
        String name = server == null ? null : android.net.Uri.parse(server).getAuthority();
        return name == null ? "" : name;
    }

    /** The "platform" header value the funder endpoints expect from this app. */
    public static final String APP_TYPE = "android";

    /** The "device" header value: the handset's maker and model, e.g. "Google Pixel 7". */
    public static String device()
    {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    private static String getEnvironmentUrlToUse()
    {
        // The one place the base URL comes from; SERVER(), and through it every endpoint builder
        // and IMAGE_URL, resolve here.
        return SessionManager.session().getEnvironmentUrl();
    }

    public static String LOGIN_URL() {
        return SERVER() + "login";
    }

    public static String SIGNUP_URL() {
        return SERVER() + "signup";
    }

    public static String USERS_CHECK() {
        return SERVER() + "userschecker";
    }

    public static String PRODUCTS_URL() {
        return SERVER() + "products";
    }

    public static String JOB_TIMESHEET_URL() {
        return SERVER() + "timesheet";
    }

    public static String WALLET_BALANCE_URL() {
        return SERVER() + "wallet";
    }

    public static String USER_REFERRALS() {
        return SERVER() + "userreferrals";
    }

    public static String PAYMENR_URL_WIGROUP() {
        // Same path as WALLET_BALANCE_URL, so both names lead to the same wallet endpoint.
        return SERVER() + "wallet";
    }

    private static String APP_CRASHES_URL() {
        return SERVER() + "appcrashes";
    }

    public static String TIMESHEETS_URL(){
        // Same path as JOB_TIMESHEET_URL.
        return SERVER() + "timesheet";
    }

    public static String TIMESHEETS_BATCH_URL(){
        return SERVER() + "jobs/" ;
    }

    public static String PAYMENR_URL_PAYU() {
        // The three gateway builders return the bare base URL with no path. The "" + prefix turns
        // a null base into the text "null" instead of a null reference.
        return "" + SERVER();
    }

    public static String PAYMENR_URL_CITRUS() {
        return "" + SERVER();
    }

    public static String PAYMENR_URL_MPESA() {
        return "" + SERVER();
    }

    public static String PAYMENTS_URL() {
        return SERVER() + "payments";
    }

    public static String PAYMENTS_URL_JENGA() {
        return SERVER() + "payments/jenga/depositwithpesalink";
    }

    public static final String
            MENU_ACTIVITY_NAME = "menu";

    public static String COMPANIES_URL() {
        return SERVER() + "companies";
    }

    public static String PROJECTS_URL() {
        return SERVER() + "projects";
    }

    public static String ADMIN_URL() {
        return SERVER() + "admin";
    }

    public static String MILESTONES_URL() {
        return SERVER() + "milestones";
    }

    public static String DOCUMENTS_URL() {
        return SERVER() + "documents";
    }

    public static String PROJECTS_CONTRACTORS_URL() {
        return SERVER() + "project_contractors";
    }

    public static String QUOTATIONS_URL() {
        return SERVER() + "projectsquotations";
    }

    public static String CONTRACTORS_URL() {
        return SERVER() + "contractors";
    }

    public static String LIST_URL() {
        return SERVER() + "list";
    }

    public static String BIDS_URL() {
        return SERVER() + "project_biddings";
    }

    public static String USERS_LISTS() {
        return SERVER() + "users";
    }

    public static String RESET_PASSWORD() {
        return SERVER() + "resetpassword";
    }

    public static String PASSWORD_RESET() {
        return SERVER() + "passwordreset";
    }

    private static String FCM_IDENTIFIER() {
        return SERVER() + "fcmidentifiers";
    }

    public static String REVIEWS_URL() {
        return SERVER() + "reviews";
    }

    public static String SERVICES_LISTS() {
        return SERVER() + "services";
    }

    public static String QUOTATION_REQUESTS() {
        return SERVER() + "projectsquotationrequests";
    }

    public static String LOANS_URL() {
        return SERVER() + "loanwallets";
    }

    public static String JOBS() {
        return SERVER() + "jobs";
    }

    public static String JOB_APPLICATIONS() {
        return SERVER() + "jobapplications";
    }

    public static String SKILLS() {
        return SERVER() + "skills";
    }

    public static String SKILL_LEVELS() {
        return SERVER() + "skilllevels";
    }

    public static String JOB_CATEGORIES() {
        return SERVER() + "jobscategories";
    }

    public static String COUNTRIES_URL() {
        return SERVER() + "locations";
    }

    public static String TRANSACTION_RATES_URL() {
        return SERVER() + "transactionrates";
    }

    private static String INTERNATIONALIZATION_URL() {
        return SERVER() + "internationalization";
    }

    public static String COUNTIES_URL(){
        // Ends in "country_id=", so the caller must append the country's id before sending the
        // request; SUB_COUNTIES_URL likewise expects a county id appended.
        return SERVER() + "locations/?type=counties&country_id=";
    }

    public static String SUB_COUNTIES_URL(){
        return  SERVER() + "locations/?type=sub_counties&county_id=";
    }

    public static String ROLES_LISTS_URL() {
        return SERVER() + "roles";
    }

    public static String RAVE_URL() {
        return SERVER() + "rave";
    }

    public static String PIECE_WORKS_URL() {
        return SERVER() + "pieceworkunits/";
    }

    public static String NOTIFICATIONS_LIST_URL() {
        return SERVER() + "usernotifications/";
    }

    public static String UNREAD_NOTIFICATIONS_COUNT() {
        return SERVER() + "users/";
    }

    public static String NOTIFICATIONS_READ() {
        return SERVER() + "notifications/";
    }

    public static String PERMISSIONS_LISTS_URL() {
        return SERVER() + "permissions";
    }

    public static String BUSINESSES_URL() {
        return SERVER() + "businesses";
    }

    public static String USER_BUSINESSES_URL() {
        return SERVER() + "usersbusinesses";
    }

    public static String FUNDER_URL() {
        return SERVER() + "funder";
    }

    public static String FILE_UPLOADS_URL() {
        // Ends in "?type=", so the caller must append the upload type before use.
        return SERVER() + "fileuploads/?type=";
    }

    public static String BUSINESSES_DOCUMENT_URL() {
        return SERVER() + "documents/public/businesses/";
    }

    public static String PAYMENT_GATEWAYS_URL() {
        return SERVER() + "paymentgateways";
    }

    public static String UPDATE_EXPRESSION_INTEREST_URL() {
        return SERVER() + "projects/updateexpressionofinterest";
    }

    public static String ADVERT_URL() {
        return SERVER() + "advertising";
    }

    /** Base that image paths from the backend (e.g. an advert's thumb_url) are relative to. */
    public static String IMAGE_URL() {
        return SERVER();
    }

    /** Which app asks, for the backend's "app" query parameter: this app's package name. */
    public static String getApp() {
        return AppController.getInstance().getPackageName();
    }

    public static String WIZARD_URL() {
        return SERVER() + "wizard/named";
    }

    public static String REPAIR_DETAILS_URL() {
        return SERVER() + "wizard/selections";
    }

    public static String SEND_WIZARDS__URL() {
        return SERVER() + "wizard/selection";
    }

    public static String GET_FAVOURITE__URL() {
        return SERVER() + "favoriteusers";
    }

    public static String SUPPLIER_MODULE() {
        return SERVER() + "suppliermodule";
    }

    public static String MIYAMOTO() {
        return SERVER() + "miyamoto";
    }

    public static String DEVELOPMENTS_URL() {
        return SERVER() + "developments";
    }

    public static String STRUCTURAL_ATTRIBUTES_URL() {
        return SERVER() + "structuralattributes";
    }

    public static String DEVELOPMENT_BLOCKS_URL() {
        return SERVER() + "developmentblocks";
    }

    public static String CERTIFICATIONS_URL() {
        return SERVER() + "certifications";
    }

    public static String BUILDING() {
        return SERVER() + "buildings";
    }

    public static String GET_DAMAGE_ASSESSMENTS() {
        // MIYAMOTO() has no trailing slash, so this path supplies its own: the base URL, then
        // "miyamoto", then "/atc-20/assessments".
        return MIYAMOTO() + "/atc-20/assessments";
    }

    public static String PAYPAL() {
        return SERVER() + "paypal";
    }

    public static String GET_LOCAL_KNOWN_STAFF_URL() {
        return SERVER() + "favoriteusers/knownstaff/";
    }

    public static String GET_ALL_BANKS(){
        return SERVER() + "banks";
    }

    public static String GET_ALL_BANKS_ACCOUNTS(){
        return SERVER() + "bankaccounts";
    }

    public static String IPAY() {
        return SERVER() + "ipay";
    }

    ///////// SUPPLY MODULE

    public static String SKUS() {
        return SERVER() + "skus";
    }

    public static String PRODUCT_CATEGORIES() {
        return SERVER() + "productcategories";
    }

    public static String PRODUCT_OPTIONS() {
        return SERVER() + "productoptions";
    }

    ////////////INSURANCE MODULE////////
    public static String INSURANCE_URL() {
        return SERVER() + "insurance/";
    }

    public static String PLACEHOLDER_NAME() {
        // Read through the application context on each call, so it follows whatever locale the app
        // resources are using at that moment.
        return AppController.getAppContext().getString(R.string.placeholder_name);
    }



    /**
     * Taken from Utils rather than AppConfig, so log lines written with this tag carry the Utils
     * class name.
     */
    private static final String
            TAG = Utils.class.getSimpleName();

    //iBUILD properties
    public static String APPNAME = "ibuild";
    public static String TOKEN  = "YOUR_API_TOKEN";
    public static String VERSION = "v1.0.0";

    /**
     * Aliases of the UserRoleModel instances. getHeadersForJsonUSER, getRating and
     * checkContractorVerificationAndPrompt compare roles with ==, so these must be the very
     * objects the session returns. project is looked up by name instead of read from a field.
     */
    public static final UserRoleModel
            engineer                 = UserRoleModel.engineer,
            architect                = UserRoleModel.architect,
            business                 = UserRoleModel.business,
            contractor               = UserRoleModel.contractor,
            customer                 = UserRoleModel.customer,
            developer                = UserRoleModel.developer,
            foreman                  = UserRoleModel.foreman,
            supervisor               = UserRoleModel.supervisor,
            lender                   = UserRoleModel.lender,
            supplier                 = UserRoleModel.supplier,
            super_admin              = UserRoleModel.super_admin,
            worker                   = UserRoleModel.worker,
            developer_staff          = UserRoleModel.developer_staff,
            developer_administrator  = UserRoleModel.developer_administrator,
            project                  = UserRoleModel.find("project");


    /**
     * Permission names that isUserHavingPermissionTo searches for as case-insensitive substrings
     * of the user's permission text. Because of that, a shorter name can match a longer one:
     * asking for "create_job" also succeeds when only "create_job_category" is granted.
     */
    public static final String
            create_user     ="create_user",
            read_user       ="read_user",
            update_user     ="update_user",
            delete_user     ="delete_user",

    create_milestone        ="create_milestone",
            read_milestone          ="read_milestone",
            update_milestone        ="update_milestone",
            delete_milestone        ="delete_milestone",

    create_business         ="create_business",
            read_business           ="read_business",
            update_business         ="update_business",
            delete_business         ="delete_business",

    create_service            ="create_service",
            read_service              ="read_service",
            update_service            ="update_service",
            delete_service            ="delete_service",

    create_role               ="create_role",
            read_role                 ="read_role",
            update_role               ="update_role",
            delete_role               ="delete_role",

    create_plan               ="create_plan",
            read_plan                 ="read_plan",
            update_plan               ="update_plan",
            delete_plan               ="delete_plan",

    create_product            ="create_product",
            read_product              ="read_product",
            update_product            ="update_product",
            delete_product            ="delete_product",

    create_order            ="create_order",
            read_order              ="read_order",
            update_order            ="update_order",
            delete_order            ="delete_order",

    create_project            ="create_project",
            read_project              ="read_project",
            update_project            ="update_project",
            delete_project            ="delete_project",

    create_project_quotation  ="create_project_quotation",
            read_project_quotation    ="read_project_quotation",
            update_project_quotation  ="update_project_quotation",
            delete_project_quotation  ="delete_project_quotation",


    create_category = "create_category",
            read_category             ="read_category",
            update_category           ="update_category",
            delete_category           ="delete_category",

    create_job = "create_job",
            read_job             ="read_job",
            update_job           ="update_job",
            delete_job           ="delete_job",

    create_job_category = "create_job_category",
            read_job_category             ="read_job_category",
            update_job_category           ="update_job_category",
            delete_job_category           ="delete_job_category",

    create_supplier_quotation_request = "create_supplier_quotation_request",
            read_supplier_quotation_request             ="read_supplier_quotation_request",
            update_supplier_quotation_request           ="update_supplier_quotation_request",
            delete_supplier_quotation_request           ="delete_supplier_quotation_request",

    create_supplier_quotation ="create_supplier_quotation",
            read_supplier_quotation                   ="read_supplier_quotation",
            update_supplier_quotation                 ="update_supplier_quotation",
            delete_supplier_quotation                 ="delete_supplier_quotation",

    create_section            ="create_section",
            read_section              ="read_section",
            update_section            ="update_section",
            delete_section            ="delete_section";


    /**
     * Result of clientAndServerCompatible. TOO_LOW means this client is older than the server
     * accepts; TOO_HIGH means the client's level is above the server's current level; OK covers
     * everything else, including a server that reports no levels.
     */
    public enum ApiCompatibility {
        TOO_LOW, OK, TOO_HIGH
    }


    /**
     * Both level fields default to -1 when absent, and -1 is treated as "not reported" rather than
     * compared. Example: min 1, current 3 with requiredApiLevel 1 passes both checks and gives OK.
     */
    public static ApiCompatibility clientAndServerCompatible(JSONObject newData) {
        int
                minLevelSupported = newData.optInt("min_api_level_supported", -1),
                currentLevel = newData.optInt("current_api_level",    -1);

        // The client version check runs first, so a server can reject an old build through
        // minimum_client_version_android even when it reports no API levels. The comparison goes
        // through Utils.verssionLessP, and the check is skipped when the app version cannot be
        // read.
        String minimumClientVersion = newData.optString("minimum_client_version_android", null);
        if (minimumClientVersion != null) {
            String thisClientVersion = Utils.getAppVersion(AppController.getAppContext());
            if (thisClientVersion != null && Utils.verssionLessP(thisClientVersion, minimumClientVersion))
                return ApiCompatibility.TOO_LOW;
        }

        // If either level is missing the client is accepted without comparing levels.
        if (minLevelSupported == -1 || currentLevel == -1)
            return ApiCompatibility.OK;

        if (requiredApiLevel > currentLevel)
            return ApiCompatibility.TOO_HIGH;

        if (requiredApiLevel < minLevelSupported)
            return ApiCompatibility.TOO_LOW;

        return ApiCompatibility.OK;
    }

    /**
     * Counts all rows with SELECT count(*) on the named table. A count of zero or below returns
     * true, and the table name is concatenated into the SQL, so it must be a plain table name.
     */
    public static boolean isTableEmpty(Context mContext, String tableName) {
        boolean boolReturn = false;
        SQLiteDatabase db = new SQLiteHelper(mContext).getWritableDatabase();

        Cursor mcursor = db.rawQuery("SELECT count(*) FROM " + tableName, null);
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if (icount <= 0) {
            boolReturn = true;
        }
        return boolReturn;
    }


    static class BlindTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static HttpClient getUnsafeHttpClient(ClientConnectionManager ccm, HttpParams params) {
        try {
            SSLSocketFactory sf = getSocketFactory();

            if (params == null) {
                params = new BasicHttpParams();
            }

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            if (sf != null)
                registry.register(new Scheme("https", sf, 443));

            if (ccm == null)
                ccm = new ThreadSafeClientConnManager(params, registry);

            return SessionManager.session().isInDebugMode() ? new IbuildHttpClient(ccm, params) : new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            throw ExceptionHandler.except(new RuntimeException(e), null, ccm, params);
        }
    }


    public static HttpClient getHttpClient() {
        // Both public overloads pass a null connection manager, and the no-argument one also
        // passes null params, leaving the private getHttpClient to choose the client type from the
        // session flags.
        return getHttpClient((ClientConnectionManager) null, (HttpParams) null);
    }

    public static HttpClient getHttpClient(HttpParams ps) {
        return getHttpClient((ClientConnectionManager) null, ps);
    }


    private static class MySSLSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    private static SSLSocketFactory getSocketFactory() {
        SSLSocketFactory sf = null;
        if (SessionManager.session().useInsecureSockets()) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                sf = new MySSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException | UnrecoverableKeyException e) {
                throw ExceptionHandler.except(new RuntimeException(e));
            }
        }
        return sf;
    }

    static javax.net.ssl.SSLSocketFactory getSocketFactoryX() {
        return getSocketFactoryX(false);
    }

    public static javax.net.ssl.SSLSocketFactory getSocketFactoryX(boolean defaultifyOnFaiure) {
        if (SessionManager.session().useInsecureSockets()) {
            try {
                TrustManager[] trustAllCerts = new TrustManager[]{new BlindTrustManager()};

                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(new KeyManager[0], trustAllCerts, new SecureRandom());
                return sc.getSocketFactory();
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                throw ExceptionHandler.except(new RuntimeException(e));
            } catch (Exception e) {
                if (defaultifyOnFaiure)
                    return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
                else
                    return null;
            }
        } else
        if (defaultifyOnFaiure)
            return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
        return null;
    }

    public static OkHttpClient OkHttpClient() {
        // Passes insist = false, so the session's useInsecureSockets flag decides which kind of
        // client is built.
        return OkHttpClient(false);
    }

    /**
     * True when a server error came from something in front of the backend (a gateway or proxy
     * that could not reach it): the backend itself answers its errors in JSON. The body is not read.
     */
    public static boolean serverNotFound(int statusCode, okhttp3.ResponseBody body) {
        // Example: a 502 whose body is text/html gives true; a 500 answered as application/json
        // gives false; any status below 500 gives false. A missing body or content type counts as
        // not JSON. The subtype must be exactly "json", so application/problem+json also counts as
        // not JSON.
        okhttp3.MediaType type = body == null ? null : body.contentType();
        return statusCode >= 500 && (type == null || !"json".equalsIgnoreCase(type.subtype()));
    }

    public static String serverNotFound(Context context) {
        // The user-facing text for that case, read from the connection_problem string resource.
        return context.getString(R.string.connection_problem);
    }

    public static OkHttpClient OkHttpClient(boolean insist) {
        // insist = true, or the session flag being off, gives a plain client with library
        // defaults. The other branch sets 30-second connect, read and write timeouts and falls
        // back to a plain client with a toast if building it throws.
        if (insist || !SessionManager.session().useInsecureSockets())
            return new OkHttpClient();

        else {
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(30, TimeUnit.SECONDS);
                builder.writeTimeout(30, TimeUnit.SECONDS);

                return
                        builder.
                                sslSocketFactory(getSocketFactoryX(), new BlindTrustManager()).
                                        build
                                ();
            }
            catch (Exception e) {
                Utils.toast(AppController.getAppContext(), "Network error: " + e.getMessage() + " " + "proxy/insecure sockets wrongly set?");
                return new OkHttpClient();
            }
        }
    }

    public static com.squareup.okhttp.OkHttpClient OkHttpClient2(boolean insist) {
        // Same choice as OkHttpClient(boolean), but for the older com.squareup.okhttp client,
        // whose timeouts are set on the instance itself rather than through a builder.
        if (insist || !SessionManager.session().useInsecureSockets())
            return new com.squareup.okhttp.OkHttpClient();

        else {
            try {
                com.squareup.okhttp.OkHttpClient builder = new com.squareup.okhttp.OkHttpClient();
                builder.setConnectTimeout(30, TimeUnit.SECONDS);
                builder.setReadTimeout(30, TimeUnit.SECONDS);
                builder.setWriteTimeout(30, TimeUnit.SECONDS);

                return builder.setSocketFactory(getSocketFactoryX());
            }
            catch (Exception e) {
                Utils.toast(AppController.getAppContext(), "Network error: " + e.getMessage() + " " + "proxy/insecure sockets wrongly set?");
                return new com.squareup.okhttp.OkHttpClient();
            }
        }
    }

    private static HttpClient getHttpClient(ClientConnectionManager ccm, HttpParams params) {
        // With insecure sockets on, the request goes to getUnsafeHttpClient; otherwise debug mode
        // picks IbuildHttpClient and release mode picks DefaultHttpClient. Null arguments are
        // handed on to those constructors as they are.
        if (SessionManager.session().useInsecureSockets())
            return getUnsafeHttpClient(ccm, params);
        else
            return SessionManager.session().isInDebugMode() ?
                    new IbuildHttpClient(ccm, params) :
                    new DefaultHttpClient(ccm, params);

    }

    /**
     * Turns a NullPointerException from opening the database into StopTryingException, so callers
     * can tell a database that cannot be opened apart from other failures.
     */
    private static SQLiteDatabase safeGetReadableDatabase(SQLiteHelper SqLiteHelper) {
        try {
            return SqLiteHelper.getReadableDatabase();
        }
        catch (NullPointerException ex) {
            throw new StopTryingException(ex);
        }
    }

    /**
     * Names of tables already confirmed to exist, shared by the whole process. Only positive
     * results are stored; deleteTable and resetTable remove their table's name so a dropped table
     * is looked up again.
     */
    private static Set<String>
            extantTables = new HashSet<>();

    /**
     * A cache hit returns true at once, without touching db. Otherwise the database is queried,
     * and only a found table is added to the cache, so a missing table is checked again on every
     * call.
     */
    public static boolean isTableExisting(SQLiteDatabase db, Context context, String tablename) {
        if (extantTables.contains(tablename))
            return true;
        Cursor cursor = null;
        SQLiteHelper SqLiteHelper = new SQLiteHelper(context);

        try {
            if (db == null || !db.isOpen())
                db = safeGetReadableDatabase(SqLiteHelper);

            // A handle that is not read-only is passed to SQLiteHelper.close and replaced by a
            // fresh readable one from safeGetReadableDatabase before the lookup.
            if (!db.isReadOnly())
            {
                SQLiteHelper.close(db);
                db = safeGetReadableDatabase(SqLiteHelper);
            }

            // sqlite_master lists the schema objects; the name is bound as an argument, and any
            // row at all counts as the table existing.
            cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tablename)});

            if (cursor == null)
                return false;

            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();

            extantTables.add(tablename);
            return true;
        } finally {
            // Runs on every exit path, including a cache miss that returns false, and includes a
            // db supplied by the caller, so a caller should not rely on its handle after this
            // returns.
            if (db != null) SQLiteHelper.close(db);
        }
    }

    /**
     * Sets inherited font style to iBUILD app's font
     *
     * @param mContext        Context
     * @param theTextToChange iBUILDEditText
     */
    public static void setAppFontStyleEditText(Context mContext, iBUILDEditText theTextToChange) {
        // The typeface is built from the asset file on every call; nothing is cached, and a null
        // context fails here, unlike setAppFontStyleTextView.
        Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Medium.ttf");
        theTextToChange.setTypeface(myFont);
    }

    /**
     * Sets inherited font style to iBUILD app's font
     *
     * @param mContext        Context
     * @param theTextToChange iBUILDButton
     */
    public static void setAppFontStyleButtonText(Context mContext, iBUILDButton theTextToChange) {
        Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Medium.ttf");
        theTextToChange.setTypeface(myFont);
    }

    /**
     * Returns iBUILD app's font
     *
     * @param mContext Context
     * @return Typeface
     */
    public static Typeface getAppFont(Context mContext) {
        return Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Regular.ttf");
    }

    /**
     * Returns iBUILD app's monospace Font
     *
     * @return Typeface
     */
    public static Typeface getAppFontMonospace() {
        return Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    }

    /**
     * Returns iBUILD app's Font Style made bold
     *
     * @param mContext Context
     * @return Typeface
     */
    public static Typeface getAppFontBold(Context mContext) {
        return Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Bold.ttf");
    }

    /**
     * To store a decision on if device is strong enough to run application
     *
     * @return Boolean if Device is Strong Enough
     */
    public static Boolean isDeviceStrongEnough() {
        // KITKAT is API level 19, so devices on API 19 or newer count as strong enough.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * @param db Database
     * @param mContext Context
     * @param tableName Table Name
     * @param whereField Column Name
     * @param whereValue Data inside the column
     * @return boolean Data Exists
     */
    public static boolean isRowDataExisting(
            SQLiteDatabase db,
            Context mContext,
            String tableName,
            String whereField,
            String whereValue
    ) {
        // Same open, reopen and close sequence as isTableExisting, without a cache: the handle
        // passed in always ends up at SQLiteHelper.close.
        Cursor cursor = null;
        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);

        try {
            if (db == null || !db.isOpen())
                db = safeGetReadableDatabase(SqLiteHelper);

            if (!db.isReadOnly())
            {
                SQLiteHelper.close(db);
                db = safeGetReadableDatabase(SqLiteHelper);
            }

            // whereValue is bound as a ? argument, but tableName and whereField go into the SQL
            // text, so both must be plain identifiers. Only whereField is selected, because only
            // the row count matters.
            cursor = db.query(
                    tableName,
                    new String[]{whereField},
                    whereField + " = ?",
                    new String[]{whereValue}, null, null, null, null);

            if (cursor == null)
                return false;

            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;
        } finally {
            if (db != null) SQLiteHelper.close(db);
        }
    }

    /**
     * Any failure is wrapped by ExceptionHandler.except with the SQL for context and rethrown as a
     * runtime exception. The handle is passed to SQLiteHelper.close whether the statement ran or
     * not, so a db is unusable by the caller after any call here.
     */
    private static void execSQL(Context context, SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        }
        catch (Exception ex) {
            Exception wrapEx = ExceptionHandler.except(ex, context, db, sql);
            throw ExceptionHandler.asRuntime(wrapEx);
        }
        finally {
            SQLiteHelper.close(db);
        }
    }

    /**
     * @param mContext    Context
     * @param tableName   Name of Table to be created
     * @param columnOneId First Column Id
     * @param columnTwoId Second Column Id
     */
    public static void createTable(Context mContext, String tableName, String columnOneId, String columnTwoId) {
        // Builds a two-column table: an autoincrement integer key and one required text column.
        // execSQL closes the handle afterwards.
        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();
        String CREATE_TABLE =
                "CREATE TABLE "
                        + tableName
                        + "( "
                        + columnOneId
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + columnTwoId
                        + " text not null);";

        try {
            execSQL(mContext, db, CREATE_TABLE);
        } catch (SQLiteException ex) {
            // Only a SQLiteException whose message contains "already exists" is swallowed and
            // passed to Utils.ignoreException; any other exception, or one with a null message,
            // propagates.
            if (!ex.getMessage().contains("already exists"))
                throw ex;
            // The table exists already and thus can't be created again
            Utils.ignoreException(ex, mContext, tableName, columnOneId, columnTwoId);
        }
    }

    /**
     * Set inherited font style to iBUILD app's font
     *
     * @param mContext        Context
     * @param theTextToChange TextView
     */
    public static void setAppFontStyleTextView(Context mContext, TextView theTextToChange) {
        // A null context leaves the view's typeface unchanged instead of failing.
        if (mContext != null) {
            Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Medium.ttf");
            theTextToChange.setTypeface(myFont);
        }
    }

    /**
     * Every name is tested with equals(""), so each of the eight column parameters must be
     * non-null even when unused; a null one throws NullPointerException.
     */
    public static void createTableWithMultipleColumns(
            Context mContext,
            String tableName,
            String columnIdKey,
            String columnNameKeyOne,
            String columnNameKeyTwo,
            String columnNameKeyThree,
            String columnNameKeyFour,
            String columnNameKeyFive,
            String columnNameKeySix,
            String columnNameKeySeven,
            String columnNameKeyEight
    ) {

        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        String CREATE_TABLE;
        // The number of text columns is set by the first empty name. Example: one and two set,
        // three "" gives the key plus two columns, and names four to eight are ignored even if
        // they are non-empty. Every text column is declared not null.
        if (!columnNameKeyOne.equals("")) {
            if (!columnNameKeyTwo.equals("")) {
                if (!columnNameKeyThree.equals("")) {
                    if (!columnNameKeyFour.equals("")) {
                        if (!columnNameKeyFive.equals("")) {
                            if (!columnNameKeySix.equals("")) {
                                if (!columnNameKeySeven.equals("")) {
                                    if (!columnNameKeyEight.equals("")) {
                                        CREATE_TABLE =
                                                "CREATE TABLE "
                                                        + tableName
                                                        + "( "
                                                        + columnIdKey
                                                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + columnNameKeyOne
                                                        + " text not null, "
                                                        + columnNameKeyTwo
                                                        + " text not null, "
                                                        + columnNameKeyThree
                                                        + " text not null, "
                                                        + columnNameKeyFour
                                                        + " text not null, "
                                                        + columnNameKeyFive
                                                        + " text not null, "
                                                        + columnNameKeySix
                                                        + " text not null, "
                                                        + columnNameKeySeven
                                                        + " text not null, "
                                                        + columnNameKeyEight
                                                        + " text not null)";
                                    } else {
                                        CREATE_TABLE =
                                                "CREATE TABLE "
                                                        + tableName
                                                        + "( "
                                                        + columnIdKey
                                                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + columnNameKeyOne
                                                        + " text not null, "
                                                        + columnNameKeyTwo
                                                        + " text not null, "
                                                        + columnNameKeyThree
                                                        + " text not null, "
                                                        + columnNameKeyFour
                                                        + " text not null, "
                                                        + columnNameKeyFive
                                                        + " text not null, "
                                                        + columnNameKeySix
                                                        + " text not null, "
                                                        + columnNameKeySeven
                                                        + " text not null)";
                                    }
                                } else {
                                    CREATE_TABLE =
                                            "CREATE TABLE "
                                                    + tableName
                                                    + "( "
                                                    + columnIdKey
                                                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                    + columnNameKeyOne
                                                    + " text not null, "
                                                    + columnNameKeyTwo
                                                    + " text not null, "
                                                    + columnNameKeyThree
                                                    + " text not null, "
                                                    + columnNameKeyFour
                                                    + " text not null, "
                                                    + columnNameKeyFive
                                                    + " text not null, "
                                                    + columnNameKeySix
                                                    + " text not null)";
                                }
                            } else {
                                CREATE_TABLE =
                                        "CREATE TABLE "
                                                + tableName
                                                + "( "
                                                + columnIdKey
                                                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                + columnNameKeyOne
                                                + " text not null, "
                                                + columnNameKeyTwo
                                                + " text not null, "
                                                + columnNameKeyThree
                                                + " text not null, "
                                                + columnNameKeyFour
                                                + " text not null, "
                                                + columnNameKeyFive
                                                + " text not null)";
                            }
                        } else {
                            CREATE_TABLE =
                                    "CREATE TABLE "
                                            + tableName
                                            + "( "
                                            + columnIdKey
                                            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                            + columnNameKeyOne
                                            + " text not null, "
                                            + columnNameKeyTwo
                                            + " text not null, "
                                            + columnNameKeyThree
                                            + " text not null, "
                                            + columnNameKeyFour
                                            + " text not null)";
                        }
                    } else {
                        CREATE_TABLE =
                                "CREATE TABLE "
                                        + tableName
                                        + "( "
                                        + columnIdKey
                                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                        + columnNameKeyOne
                                        + " text not null, "
                                        + columnNameKeyTwo
                                        + " text not null, "
                                        + columnNameKeyThree
                                        + " text not null)";
                    }
                } else {
                    CREATE_TABLE =
                            "CREATE TABLE "
                                    + tableName
                                    + "( "
                                    + columnIdKey
                                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                    + columnNameKeyOne
                                    + " text not null, "
                                    + columnNameKeyTwo
                                    + " text not null)";
                }
            } else {
                CREATE_TABLE =
                        "CREATE TABLE "
                                + tableName
                                + "( "
                                + columnIdKey
                                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + columnNameKeyOne
                                + " text not null)";
            }
        } else {
            // An empty first column name creates nothing: the user sees the
            // database_creation_error toast and no SQL is run.
            Utils.toast(mContext, R.string.database_creation_error);
            return;
        }

        execSQL(mContext, db, CREATE_TABLE);
    }

    static void createTableWith2Columns(Context mContext, String tableName
            , String columnIdKey, String columnNameKeyOne, String columnNameKeyTwo) {
        // Unlike createTable, an existing table is not tolerated here: the CREATE fails and
        // execSQL rethrows the error.
        String CREATE_TABLE =
                "CREATE TABLE " + tableName
                        + "( "
                        + columnIdKey + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + columnNameKeyOne + " text not null, "
                        + columnNameKeyTwo + " text not null)";

        execSQL(mContext, new SQLiteHelper(mContext).getWritableDatabase(), CREATE_TABLE);
    }

    /**
     * DROP TABLE IF EXISTS makes a missing table a no-op. The name is also removed from
     * extantTables, so later existence checks query the database again.
     */
    public static void deleteTable(Context mContext, String tableName) {

        SQLiteHelper SqLiteHelper =
                new SQLiteHelper(mContext);

        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        String DROP_TABLE = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(DROP_TABLE);
        extantTables.remove(tableName);
    }

    /**
     * Deletes every row but keeps the table, so extantTables is left as it is.
     */
    public static void truncateTable(Context mContext, String tableName) {

        SQLiteHelper SqLiteHelper =
                new SQLiteHelper(mContext);

        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        String DROP_TABLE = "DELETE FROM " + tableName;
        db.execSQL(DROP_TABLE);
    }

    /**
     * Used for recreating table after deleting its content...
     *
     * @param mContext
     */
    public static void resetTable(Context mContext, String tableName, String columnIdKey, String columnNameKey) {
        // A null context does nothing. Drop and create run on the same handle, and a
        // NullPointerException on the way is ignored rather than thrown.
        if (mContext != null) {
            try {
                SQLiteDatabase db = new SQLiteHelper(mContext).getWritableDatabase();

                String DELETE_EXISTING_TABLE = "DROP TABLE IF EXISTS " + tableName;
                String CREATE_NEW_DBADDRESTYPE_TABLE =
                        "CREATE TABLE "
                                + tableName
                                + "( "
                                + columnIdKey
                                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + columnNameKey
                                + " text not null);";

                // The cache entry is cleared before the drop, so even if the CREATE that follows
                // fails, no stale "exists" answer remains.
                extantTables.remove(tableName);

                db.execSQL(DELETE_EXISTING_TABLE);
                execSQL(mContext, db, CREATE_NEW_DBADDRESTYPE_TABLE);
            } catch (NullPointerException nullPtrException) {
                Utils.ignoreException(nullPtrException, mContext, tableName, columnIdKey, columnNameKey);
            }

        }
    }

    /**
     * Fetch Specific Data in a Table using a column of our choice
     *
     * @param mContext
     * @param tableName          Name Table we are fetching data from
     * @param tableColumn        Name of Column in table we are finding data from
     * @param tableColumnBait    Name of Column in table we are baiting data from
     * @param dataBait           Data to use in picking the specific data from the table being searched for it
     */
    public static String getSpecificDataInTable(Context mContext, String tableName, String tableColumn, String tableColumnBait, String dataBait) {
        // Returns "" when no row matches; with several matches only the first row's value is used.
        // dataBait is bound as an argument, while table and column names go into the SQL text.
        SQLiteDatabase db = new SQLiteHelper(mContext).getWritableDatabase();
        String columnValue = "";
        String SELECT_DATA = "SELECT " + tableColumn + " FROM " + tableName + " WHERE " + tableColumnBait + "=?";

        Cursor cursor = db.rawQuery(SELECT_DATA, new String[]{"" + dataBait});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The value is looked up by column name, so tableColumn should be a plain column name
            // as it appears in the result set.
            int columnIndex = cursor.getColumnIndex(tableColumn);
            columnValue = cursor.getString(columnIndex);
        }
        cursor.close();
        return columnValue;
    }

    public static String getSpecificDataInTableUsingRowId(Context mContext, String tableName, String tableColumn, String tableColumnBait, long dataBait) {
        SQLiteDatabase db = new SQLiteHelper(mContext).getWritableDatabase();
        String columnValue = "";
        // dataBait is a long, so it is written straight into the SQL text instead of being bound;
        // the rest behaves as in getSpecificDataInTable, returning "" when no row matches.
        String SELECT_DATA = "SELECT " + tableColumn + " FROM " + tableName + " WHERE " + tableColumnBait + " = " + dataBait;

        Cursor cursor = db.rawQuery(SELECT_DATA, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(tableColumn);
            columnValue = cursor.getString(columnIndex);
        }
        cursor.close();
        return columnValue;
    }

    /**
     * Reads the first selected column of the first matching row as a long. Returns 0 when no row
     * matches, so 0 also stands for "not found".
     */
    public static long getImmediatePreviousOrderRowId(Context mContext, String tableName, String tableColumn, String tableColumnBait, String dataBait) {
        SQLiteDatabase db = new SQLiteHelper(mContext).getWritableDatabase();
        long orderId = 0;

        String SELECT_DATA = "SELECT " + tableColumn + "  FROM  " + tableName + " WHERE " + tableColumnBait + "=?";
        Cursor cursor1 = db.rawQuery(SELECT_DATA, new String[]{"" + dataBait});

        if (cursor1.getCount() > 0) {
            cursor1.moveToFirst();
            orderId = cursor1.getLong(0);
        }
        cursor1.close();

        return orderId;
    }

    public static void addDataToDatabase(Context mContext, String tableName, String columnName, String realData) {
        // A null context only logs and returns. A writable database is opened here, the row itself
        // is written by DAO.createDataString, and the handle is passed to SQLiteHelper.close
        // afterwards; any failure is wrapped with its arguments and rethrown as a runtime
        // exception.
        if (mContext != null) {
            SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
            DAO mDAO = new DAO(mContext);
            SQLiteDatabase db = null;
            try {
                db = SqLiteHelper.getWritableDatabase();
                mDAO.createDataString(tableName, columnName, realData);
            }
            catch (Exception ex) {
                Exception wreckedException = ExceptionHandler.except(ex, mContext, db, tableName, columnName, realData);
                throw ExceptionHandler.asRuntime(wreckedException);
            }
            finally {
                if (db != null)
                    SQLiteHelper.close(db);
            }
        } else {
            Utils.LogI(TAG, "Call to addDataToDatabase with null context!");
            Utils.doNothing();
        }
    }

    public static void addDataToDatabaseMultipleDataColumns(
            Context mContext,
            String tableName,

            String columnNameKeyOne,
            String realDataOne,

            String columnNameKeyTwo,
            String realDataTwo,

            String columnNameKeyThree,
            String realDataThree,

            String columnNameKeyFour,
            String realDataFour,

            String columnNameKeyFive,
            String realDataFive,

            String columnNameKeySix,
            String realDataSix,

            String columnNameKeySeven,
            String realDataSeven,

            String columnNameKeyEight,
            String realDataEight
    ) {

        // The eight column and value pairs go to DAO.createDataStringMultipleData in order. A
        // failure is wrapped with every pair for context and rethrown; the handle opened here is
        // closed either way.
        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
        DAO mDAO = new DAO(mContext);
        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        try {
            mDAO.createDataStringMultipleData(
                    tableName,

                    columnNameKeyOne,
                    realDataOne,

                    columnNameKeyTwo,
                    realDataTwo,

                    columnNameKeyThree,
                    realDataThree,

                    columnNameKeyFour,
                    realDataFour,

                    columnNameKeyFive,
                    realDataFive,

                    columnNameKeySix,
                    realDataSix,

                    columnNameKeySeven,
                    realDataSeven,

                    columnNameKeyEight,
                    realDataEight);
        }
        catch (Exception ex) {
            Exception wreckedException = ExceptionHandler.except(ex, mContext, db, tableName,
                    columnNameKeyOne, realDataOne,
                    columnNameKeyTwo, realDataTwo,
                    columnNameKeyThree, realDataThree,
                    columnNameKeyFour, realDataFour,
                    columnNameKeyFive, realDataFive,
                    columnNameKeySix, realDataSix,
                    columnNameKeySeven, realDataSeven,
                    columnNameKeyEight, realDataEight);
            throw ExceptionHandler.asRuntime(wreckedException);
        }
        finally {
            SQLiteHelper.close(db);
        }
    }

    public static void addDataToDatabase2Columns(Context mContext, String tableName, String columnNameKeyOne, String realDataOne, String columnNameKeyTwo, String realDataTwo) {
        // Two-column form of addDataToDatabase, passing true as the second argument of
        // DAO.createDataString2; failures are wrapped and rethrown as in the other insert helpers.
        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
        DAO mDAO = new DAO(mContext);
        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        try {
            mDAO.createDataString2(tableName, true, columnNameKeyOne, realDataOne, columnNameKeyTwo, realDataTwo);
        }
        catch (Exception ex) {
            Exception wreckedException = ExceptionHandler.except(ex, mContext, db, tableName, columnNameKeyOne, realDataOne, columnNameKeyTwo, realDataTwo);
            throw ExceptionHandler.asRuntime(wreckedException);
        }
        finally {
            SQLiteHelper.close(db);
        }
    }

    /**
     * realData is bound as a ? argument. Unlike the insert helpers, a failure is reported through
     * handleAndContinue and not thrown, so callers cannot tell whether a row was removed.
     */
    public static void deleteRowFromTable(Context mContext, String tableName, String columnNameKey, String realData) {
        SQLiteHelper SqLiteHelper = new SQLiteHelper(mContext);
        DAO mDAO = new DAO(mContext);
        SQLiteDatabase db = SqLiteHelper.getWritableDatabase();

        try {
            db.delete(tableName, columnNameKey + " = ?", new String[]{realData});
        }
        catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, db, SqLiteHelper, mDAO, mContext, tableName, columnNameKey, realData);
        }
        finally {
            SQLiteHelper.close(db);
        }
    }

    /**
     * Returns proper color based on a Integer color id.
     * This method helps keep high compatibility of app version with different Android SDK versions.
     *
     * @param colorId Integer id
     * @return Integer color
     */
    public static int getColor(Context mContext, int colorId) {
        // API 23 (M) and above go through ContextCompat; older releases use the Resources.getColor
        // overload that takes no theme.
        int color = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(mContext, colorId);
        } else {
            color = mContext.getResources().getColor(colorId);
        }
        return color;
    }

    /**
     * These overloads, for a view model, adapter, view holder or adapter delegate, ignore their
     * second argument, so the Activity header falls back to the session's last recorded activity
     * class.
     */
    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, ViewModel fragmentPretender) {
        return getHeadersForJsonUSER(session, (Fragment)null);
    }

    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, RecyclerView.Adapter adapterPretender) {
        return getHeadersForJsonUSER(session, (Fragment)null);
    }

    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, RecyclerView.ViewHolder adapterPretender) {
        return getHeadersForJsonUSER(session, (Fragment)null);
    }

    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, AdapterDelegate adapterPretender) {
        return getHeadersForJsonUSER(session, (Fragment)null);
    }

    /**
     * Only an implementation that is actually a Fragment is used; its activity, if attached,
     * supplies the Activity header.
     */
    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, JobsModuleFragmentInterface fragmentIf) {
        Fragment fragment = (fragmentIf instanceof Fragment) ? (Fragment)fragmentIf : null;
        return getHeadersForJsonUSER(session, fragment, (fragment == null) ? null : fragment.getActivity());
    }

    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, Fragment fragment) {
        return getHeadersForJsonUSER(session, fragment, (fragment == null) ? null : fragment.getActivity());
    }

    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, Activity activity) {
        return getHeadersForJsonUSER(session, null, activity);
    }

    /**
     * Builds the headers used by every Volley request in this class. Content type, language and
     * api_version are always set, the two session flags add their headers only when true, and
     * Utils.addParamsAuthParamsEtc adds the auth entries before the role logic runs.
     */
    public static Map<String, String> getHeadersForJsonUSER(SessionManager session, Fragment fragment, Activity activity) {
        String
                _activity = (activity == null) ? session.getLastActivityClass() : activity.getClass().getName(),
                _fragment = (fragment == null) ? session.getLastFragmentClass() : fragment.getClass().getName();

        Map<String, String> headers = new HashMap<>();

        if (_activity != null)
            headers.put("Activity", _activity);
        // The Fragment header is added only when a fragment object was passed, so the session's
        // last fragment class is worked out but never sent on its own.
        if (fragment != null)
            headers.put("Fragment", _fragment);


        headers.put("Content-Type", "application/json; charset=utf-8");
        // The language comes from locale(), so it follows updateLocaleIfNeeded rather than the
        // device setting once an override is in place.
        headers.put("language", AppConfig.locale().getLanguage());
        headers.put("api_version", Integer.toString(2));

        if (session.emulatePaymentServices())
            headers.put("emulate_payment_services", "true");

        if (session.isInDebugMode())
            headers.put("debug_mode", "true");
        Utils.addParamsAuthParamsEtc(headers, session);
        // While the session is registering another user, the role header carries that user's role,
        // and no business header is sent.
        if (session.isRegisteringAnotherUser()) {
            ID.Role userRoleId = session.getUserTypeUserXID();

            if (userRoleId != null)
                headers.put("role", userRoleId.toString());
        } else {
            // Customer, worker and supplier roles send their own role id and never send a business
            // header.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.customer || session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker || session.getUserTypeCurrentlyLoggedIn() == AppConfig.supplier) {

                ID.Role userRoleId = session.getUserTypeCurrentlyLoggedIn().getId();
                if (userRoleId != null)
                    headers.put("role", userRoleId.toString());

            }  else {
                ID.Role userRoleId = session.getRole_ID_OfUserInBusinessCurrentlyLoggedIn();
                if (userRoleId != null)
                    headers.put("role", userRoleId.toString());

                // Any other login sends the role the user holds inside the current business, plus
                // that business's id, unless that role itself resolves to customer, worker or
                // supplier.
                Roles_Model roleInBusinessUserHas = UserRoleModel.find(userRoleId);

                if (roleInBusinessUserHas != customer && roleInBusinessUserHas != worker && roleInBusinessUserHas != supplier) { // In Customer case we are not going to send the business_id
                    ID.Business businessId = session.getBusinessLoggedInId();
                    if (businessId != null)
                        headers.put("business", businessId.toString());
                }
            }
        }


        // The whole header map, including whatever Utils.addParamsAuthParamsEtc put in it, is
        // passed to the log.
        showLogMessage(headers.toString());
        return headers;
    }

    /**
     * A minimal header set: only the JSON content type, with no auth, role, language or activity
     * headers.
     */
    public static Map<String, String> getHeadersForJson_LESS() {
        Map<String, String>
                headers = new HashMap<>();

        headers.put("Content-Type", "application/json; charset=utf-8");

        return headers;
    }

    public static boolean hasActiveInternetConnection(Context context) {
        return isNetworkAvailable(context);
    }

    private static boolean isNetworkAvailable(Context ct) {
        // Only asks ConnectivityManager whether an active network exists; no request is made, so a
        // network with no route to the internet still counts as available.
        ConnectivityManager connectivityMgr = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityMgr != null && connectivityMgr.getActiveNetworkInfo() != null);
    }

    /**
     * Example: "" stays ""; a URL already starting with SERVER() or the session's
     * getEnvironmentUrl(true) is kept; "/img/a.png" gets the getEnvironmentUrl(true) value put in
     * front; "img/a.png" gets SERVER() put in front. A null argument throws on equals.
     */
    public static String reformatMediaUrls(String URLString) {

        String tempString = SessionManager.session().getEnvironmentUrl(true);
        URLString = URLString.equals("") ? "" :
                (URLString.startsWith(SERVER()) || URLString.startsWith(tempString)) ?
                        URLString : (URLString.startsWith("/")) ? "" + tempString + URLString : SERVER() + URLString;
        return URLString;
    }

    /**
     * When incomingJson is null, a new object holding just this key is returned. Otherwise the
     * passed object itself is changed and returned. The flag decides whether the array or the
     * string is stored.
     */
    public static JSONObject updateJsonWithRegistrationDetails(String keyToAdd, String dataToAdd, JSONArray arrayOfDatasToAdd, Boolean isAddedDatasAJSONArray, JSONObject incomingJson) {
        JSONObject tempJSON = new JSONObject();
        if (incomingJson == null) {
            tempJSON = new JSONObject();
            try {
                if (isAddedDatasAJSONArray) {
                    tempJSON.put(keyToAdd, arrayOfDatasToAdd);
                } else {
                    tempJSON.put(keyToAdd, dataToAdd);
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, keyToAdd, dataToAdd, arrayOfDatasToAdd, isAddedDatasAJSONArray, incomingJson);
            }
            incomingJson = tempJSON;
        }
        else {
            try {
                // The key is removed before the put, so the new value replaces any old one
                // whatever its type.
                if (isKeyInJsonObject(keyToAdd, incomingJson)) {

                    incomingJson.remove(keyToAdd);

                    if (isAddedDatasAJSONArray) {
                        incomingJson.put(keyToAdd, arrayOfDatasToAdd);
                    } else {
                        incomingJson.put(keyToAdd, dataToAdd);
                    }
                } else {
                    if (isAddedDatasAJSONArray) {
                        incomingJson.put(keyToAdd, arrayOfDatasToAdd);
                    } else {
                        incomingJson.put(keyToAdd, dataToAdd);
                    }
                }
            }
            catch (Exception ex) {
                // If updating an existing object throws, the result becomes tempJSON, a fresh
                // empty object, and that empty object is what gets stored in the session below.
                Utils.ignoreException(ex);
                incomingJson = tempJSON;
            }
        }
        // Both branches store their result as the session's project creation details, so every
        // call also updates that session value.
        SessionManager.session().setProjectCreationDetailsJSON(incomingJson);
        Utils.LogI("JSON FOR REGISTRATION=>", Utils.toStringSafe(SessionManager.session().getProjectCreationDetailsJSON()));
        return incomingJson;
    }

    /**
     * Same flow as the String version, storing dataToAdd.toKey(). A null dataToAdd with the array
     * flag off throws inside the try and is handled there.
     */
    public static JSONObject updateJsonWithRegistrationDetails(String keyToAdd, HasKey dataToAdd, JSONArray arrayOfDatasToAdd, Boolean isAddedDatasAJSONArray, JSONObject incomingJson) {
        JSONObject tempJSON = new JSONObject();
        if (incomingJson == null) {
            tempJSON = new JSONObject();
            try {
                if (isAddedDatasAJSONArray) {
                    tempJSON.put(keyToAdd, arrayOfDatasToAdd);
                } else {
                    tempJSON.put(keyToAdd, dataToAdd.toKey());
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, keyToAdd, dataToAdd, arrayOfDatasToAdd, isAddedDatasAJSONArray, incomingJson);
            }
            incomingJson = tempJSON;
        }
        else {
            try {
                if (isKeyInJsonObject(keyToAdd, incomingJson)) {

                    incomingJson.remove(keyToAdd);

                    if (isAddedDatasAJSONArray) {
                        incomingJson.put(keyToAdd, arrayOfDatasToAdd);
                    } else {
                        incomingJson.put(keyToAdd, dataToAdd.toKey());
                    }
                } else {
                    if (isAddedDatasAJSONArray) {
                        incomingJson.put(keyToAdd, arrayOfDatasToAdd);
                    } else {
                        incomingJson.put(keyToAdd, dataToAdd.toKey());
                    }
                }
            }
            catch (Exception ex) {
                Utils.ignoreException(ex);
                incomingJson = tempJSON;
            }
        }
        SessionManager.session().setProjectCreationDetailsJSON(incomingJson);
        Utils.LogI("JSON FOR REGISTRATION=>", Utils.toStringSafe(SessionManager.session().getProjectCreationDetailsJSON()));
        return incomingJson;
    }

    public static Boolean isUserHavingPermissionTo(String permissioneYouNeed) {
        // A case-insensitive substring test on the user's whole permission text, so "read_user"
        // also matches a permission text that only contains "read_users". A null name, or a null
        // permission text from the session, throws NullPointerException.
        return SessionManager.session().getPermissionsOfCurrentUser().toLowerCase().contains(permissioneYouNeed.toLowerCase());
    }

    /**
     * This method is used to confirm if a key is in a jsonobject.
     *
     * @param checkerKeyString String
     * @param inputJSONOBject  JSONObject
     * @return Boolean
     */
    public static boolean isKeyInJsonObject(String checkerKeyString, JSONObject inputJSONOBject) {
        // Walks every key without stopping at the first match, so the cost grows with the object's
        // size; it returns true if any key equals checkerKeyString exactly.
        Boolean KEYFOUND = false;
        Iterator<?> arrayIterator = inputJSONOBject.keys();
        while (arrayIterator.hasNext()) {
            String currentVal = (String) arrayIterator.next();
            if (currentVal.equals(checkerKeyString)) {
                KEYFOUND = true;
            }
        }
        return KEYFOUND;
    }

    /**
     * Returns outputData when the key is missing or reading it fails; the "" set first is always
     * replaced before the return.
     */
    public static String getStringDataIfKeyExists(JSONObject mJsonObject, String stringDataFetcher, String outputData) {
        String returnData = "";
        if (isKeyInJsonObject(stringDataFetcher, mJsonObject)) {
            try {
                returnData = Utils.getString(mJsonObject, stringDataFetcher);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mJsonObject, stringDataFetcher, outputData);
                returnData = outputData;
            }
        } else {
            returnData = outputData;
        }
        return returnData;
    }

    /**
     * Same default rule for a nested object: a missing key, or a value that is not a JSONObject,
     * yields outputData.
     */
    public static JSONObject getJsonObjectDataIfKeyExists(JSONObject mJsonObject, String stringDataFetcher, JSONObject outputData) {
        JSONObject returnData = new JSONObject();
        if (isKeyInJsonObject(stringDataFetcher, mJsonObject)) {
            try {
                returnData = mJsonObject.getJSONObject(stringDataFetcher);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mJsonObject, stringDataFetcher, outputData);
                returnData = outputData;
            }
        } else {
            returnData = outputData;
        }
        return returnData;
    }

    /**
     * Same default rule for an array value: a missing key, or a value that is not a JSONArray,
     * yields outputData.
     */
    public static JSONArray getJsonObjectDataIfKeyExists(JSONObject mJsonObject, String stringDataFetcher, JSONArray outputData) {
        JSONArray returnData = new JSONArray();
        if (isKeyInJsonObject(stringDataFetcher, mJsonObject)) {
            try {
                returnData = mJsonObject.getJSONArray(stringDataFetcher);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mJsonObject, stringDataFetcher, outputData);
                returnData = outputData;
            }
        } else {
            returnData = outputData;
        }
        return returnData;
    }

    /**
     * Reads through Utils.getLong; a missing key or a failed read yields outputData, which may
     * itself be null.
     */
    public static Long getIntegerDataIfKeyExists(JSONObject mJsonObject, String stringDataFetcher, Long outputData) {
        Long returnData = 0L;
        if (isKeyInJsonObject(stringDataFetcher, mJsonObject)) {
            try {
                returnData = Utils.getLong(mJsonObject, stringDataFetcher);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mJsonObject, stringDataFetcher, outputData);
                returnData = outputData;
            }
        } else {
            returnData = outputData;
        }
        return returnData;
    }

    /**
     * Utils.toBoolean is given false as its own default, so a present but unreadable value becomes
     * false, while a missing key yields outputData.
     */
    public static Boolean getBooleanDataIfKeyExists(JSONObject mJsonObject, String stringDataFetcher, Boolean outputData) {
        Boolean returnData = false;
        if (isKeyInJsonObject(stringDataFetcher, mJsonObject)) {
            try {
                returnData = Utils.toBoolean(mJsonObject.get(stringDataFetcher), false);
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mJsonObject, stringDataFetcher, outputData);
                returnData = outputData;
            }
        } else {
            returnData = outputData;
        }
        return returnData;
    }


    public static Boolean isUserHavingEnoughFunds(CurrencyQuantity amountToCompare) {
        // A null session wallet balance counts as not enough. Otherwise the balance must be at
        // least the amount: a balance of 500 covers exactly 500.
        if (SessionManager.session().getCurrentWalletBalance() == null) {
            Utils.doNothing();
            return false;
        } else {
            return SessionManager.session().getCurrentWalletBalance().getQuantity().compareTo(amountToCompare.getQuantity()) >= 0;
        }
    }


    public static Boolean isUserHavingEnoughFunds(CurrencyQuantity amountToCompare, WalletModel potentialBalance) {
        if (potentialBalance == null) {
            Utils.doNothing();
            return false;
        } else {
            // Held funds are taken off first. Example: current balance 1000 and held 300 leave 700
            // usable, so 700 is enough and 701 is not. The currencies are not compared.
            BigDecimal realUsableBalance = potentialBalance.getCurrent_balance().subtract(potentialBalance.getHeld_amount());
            return realUsableBalance.compareTo(amountToCompare.getQuantity()) >= 0;
        }
    }

    /**
     * Scans the whole array and returns true if any entry's product_id matches. A null array gives
     * false, and a failure part-way returns what was found up to that point.
     */
    private static Boolean isProductAddedAlready(ID.SupplierModuleProduct productId, JSONArray arrayOfDatas) {
        Boolean productExists = false;
        try {
            if (arrayOfDatas != null) {
                for (int count = 0; count < arrayOfDatas.length(); count++) {
                    ID productIdHere = Utils.getProductID(arrayOfDatas.getJSONObject(count), "product_id");
                    if (productId.is(productIdHere)) {
                        productExists = true;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, productId, arrayOfDatas);
        }
        return productExists;
    }

    /**
     * An ID.Section argument is compared on section_id; any other type is compared on service_id.
     * A null array throws inside the try, is handled, and gives false.
     */
    private static Boolean isSectionOrServiceAddedAlready(ID.SectionOrService sectionOrServiceId, JSONArray arrayOfDatas) {
        Boolean productExists = false;
        try {
            for (int count = 0; count < arrayOfDatas.length(); count++) {
                ID.SectionOrService sectionOrServiceIdMain;

                if (sectionOrServiceId instanceof ID.Section) {
                    sectionOrServiceIdMain = Utils.getSectionID(arrayOfDatas.getJSONObject(count), "section_id");
                } else {
                    sectionOrServiceIdMain = Utils.getServiceID(arrayOfDatas.getJSONObject(count), "service_id");
                }

                if (sectionOrServiceId != null && sectionOrServiceId.equals(sectionOrServiceIdMain)) {
                    productExists = true;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, sectionOrServiceId, arrayOfDatas);
        }
        return productExists;
    }

    /**
     * Builds a new array holding every entry whose product_id differs; the input array is not
     * changed, and a null input gives an empty array.
     */
    private static JSONArray getDataAfterRemoving(ID.SupplierModuleProduct productId, JSONArray arrayOfDatasPrevious) {
        JSONArray finalArrayOfDatas = new JSONArray();
        if (arrayOfDatasPrevious != null) {
            try {
                for (int count = 0; count < arrayOfDatasPrevious.length(); count++) {
                    ID productIdHere = Utils.getProductID(arrayOfDatasPrevious.getJSONObject(count), "product_id");
                    if (!productId.is(productIdHere))
                        finalArrayOfDatas.put(arrayOfDatasPrevious.getJSONObject(count));
                }
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, productId, arrayOfDatasPrevious);
            }
        }
        return finalArrayOfDatas;
    }

    /**
     * The opposite test of isSectionOrServiceAddedAlready: ID.Service compares service_id and
     * anything else compares section_id. The result is a new array without the matching entries.
     */
    private static JSONArray getDataAfterRemovingSections(ID.SectionOrService sectionOrServiceId, JSONArray arrayOfDatasPrevious) {
        JSONArray finalArrayOfDatas = new JSONArray();
        String compareKey;
        if (sectionOrServiceId instanceof ID.Service) {
            compareKey = "service_id";
        } else {
            compareKey = "section_id";
        }
        try {
            for (int count = 0; count < arrayOfDatasPrevious.length(); count++) {
                ID.SectionOrService sectionOrServiceIdHere = (sectionOrServiceId instanceof ID.Service) ?
                        Utils.getServiceID(arrayOfDatasPrevious.getJSONObject(count), compareKey) :
                        Utils.getSectionID(arrayOfDatasPrevious.getJSONObject(count), compareKey);
                if (!sectionOrServiceId.equals(sectionOrServiceIdHere))
                    finalArrayOfDatas.put(arrayOfDatasPrevious.getJSONObject(count));
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, sectionOrServiceId, arrayOfDatasPrevious);
        }
        return finalArrayOfDatas;
    }

    /**
     * Adds or replaces one product in the session's current section materials. It then refreshes
     * AddingBOQToSectionActivity.budgetButtonText and rebuilds the milestone totals through
     * updateMilestoneBOQ, so that static label must be set before this is called.
     */
    public static void updateSectionBOQJsonArrayWithData(
            SessionManager session,
            Context mContext,
            ID.SectionOrService sectionOrServiceId,
            ID.ProjectSectionOrService projectSectionOrServiceId,
            String sectionOrServiceName,
            ID.SupplierModuleProduct productId,
            String productName,
            String units,
            double quantity,

            BigDecimal unitCostF,
            Double canonicalCost,
            Currency currency) {

        // A null or empty session array is replaced by a new one, so the code below always has an
        // array to read.
        if (SessionManager.session().getCurrentSectionBOQMaterialsDATA() == null ||
                SessionManager.session().getCurrentSectionBOQMaterialsDATA().length() == 0
                ) {
            SessionManager.session().setCurrentSectionBOQMaterialsDATA(new JSONArray());
        }

        // Check if we had added product before -> then replace it

        JSONObject singleProductData = new JSONObject();
        JSONArray allProductsData = new JSONArray();

        try {
            singleProductData.put("product_name", productName);
            singleProductData.put("unit_of_measurement", units);
            singleProductData.put("product_id", productId);
            singleProductData.put("currency", currency);
            singleProductData.put("quantity", quantity);

            singleProductData.put("unit_cost", unitCostF);
            // The total is the exact product of unit cost and quantity: unit cost 250 and quantity
            // 4 give 1000.
            singleProductData.put("total_cost", unitCostF.multiply(Utils.toBigDecimal(quantity)));

            singleProductData.put("canonical_unit_cost", canonicalCost);
            // The canonical total stays null when no canonical unit cost is given, so
            // getTotalCostsFromArray can tell "unknown" apart from zero.
            singleProductData.put("canonical_total_cost", canonicalCost == null ? null : canonicalCost * quantity);

            allProductsData = SessionManager.session().getCurrentSectionBOQMaterialsDATA();
            // A product already in the list is removed and the new entry appended, so a replaced
            // product moves to the end. A new product is appended to the session's own array.
            Boolean productAlreadyAdded = isProductAddedAlready(productId, SessionManager.session().getCurrentSectionBOQMaterialsDATA());
            if (productAlreadyAdded) {
                // Then Delete Product Previous
                allProductsData = getDataAfterRemoving(productId, SessionManager.session().getCurrentSectionBOQMaterialsDATA());
                // Then Add the One You Had
                allProductsData.put(singleProductData);

            } else {
                allProductsData.put(singleProductData);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, sectionOrServiceId, sectionOrServiceName, productId, productName, units, quantity, unitCostF);
        }
        SessionManager.session().setCurrentSectionBOQMaterialsDATA(allProductsData);
        Utils.LogI("CURRENT SECTION BOQ =>", (allProductsData == null) ? "null" : allProductsData.toString());

        // The label shows the sum over every product in the section, not just the one just added.
        CurrencyQuantity consolidatedCost = getTotalCostsFromArray(session, allProductsData);
        AddingBOQToSectionActivity.budgetButtonText.setText(mContext.getString(R.string.budget_camel_with_currency_value, CurrencyQuantity.prettyString(consolidatedCost)));

        // Now Update Main Milestone BOQ
        updateMilestoneBOQ(session, mContext, sectionOrServiceId, projectSectionOrServiceId, sectionOrServiceName, allProductsData, consolidatedCost);
        Utils.LogI("MAIN MILESTONE BOQ =>", String.valueOf(SessionManager.session().getDetailedMilestoneBOQ()));
    }

    /**
     * Sums total_cost over the entries, whether stored as a CurrencyQuantity or a plain number.
     * Example: 1000 and 500 give 1500. An entry that fails to read is skipped after being
     * reported.
     */
    private static CurrencyQuantity getTotalCostsFromArray(SessionManager session, JSONArray sectionOrServiceProductsArray) {
        BigDecimal totalCostValue = Utils.BD_ZERO;
        Double canonicalCostValue = null;
        Currency costCurrency = null;
        if (sectionOrServiceProductsArray != null) {
            for (int count = 0; count < sectionOrServiceProductsArray.length(); count++) {
                try {
                    JSONObject singleProductData = sectionOrServiceProductsArray.getJSONObject(count);
                    Object costObj = Utils.getObject(singleProductData, "total_cost");
                    Double canonicalCost = Utils.getDouble(singleProductData, "canonical_total_cost");
                    // Each entry overwrites the currency, so the last readable entry's currency is
                    // used; with no entries, the session user's currency is used.
                    costCurrency = Utils.getCurrency(singleProductData, "currency");

                    totalCostValue = totalCostValue.add(costObj instanceof CurrencyQuantity ? ((CurrencyQuantity)costObj).getQuantity() : Utils.toBigDecimal(costObj));
                    // The canonical sum stays null until some entry has a canonical total; entries
                    // without one add nothing to it.
                    if (canonicalCost != null)
                        canonicalCostValue = (canonicalCostValue == null ? 0d : canonicalCostValue) + canonicalCost;
                } catch (Exception ex) {
                    ExceptionHandler.handleAndContinue(ex, sectionOrServiceProductsArray);
                }
            }
        }
        return Utils.getCurrencyQuantity(
                totalCostValue,
                (costCurrency == null ? session.getCurrentUserCurrency() : costCurrency),
                canonicalCostValue);
    }

    /**
     * Adds up the product totals of every section or service in the milestone BOQ whose id equals
     * sectionOrServiceId, starting from Utils.getCurrencyQuantity(session). A null or empty BOQ
     * returns that starting value.
     */
    public static CurrencyQuantity getTotalCostsForABOQSection(
            SessionManager session,
            JSONObject detailedMilestoneBoq,
            ID.SectionOrService sectionOrServiceId,
            Context mContext) {
        CurrencyQuantity totalCost = Utils.getCurrencyQuantity(session);
        if (detailedMilestoneBoq != null && detailedMilestoneBoq.length() != 0) {
            JSONArray sectionAndProductsArray = new JSONArray();
            try {
                // The array is looked up under the session's section type name, so the BOQ must
                // have been built under the same name; a missing key leaves the loop with nothing
                // to add.
                sectionAndProductsArray = detailedMilestoneBoq.optJSONArray(SessionManager.session().getTypeOfSectionsAProjectIsHaving());

                showLogMessage("Type Of Project =>" + SessionManager.session().getTypeOfSectionsAProjectIsHaving());
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, detailedMilestoneBoq, sectionOrServiceId);
            }
            // An ID.Section argument matches on section_id and any other on service_id; each
            // entry's id is read through Utils.getSectionID in both cases.
            String compareKey = (sectionOrServiceId instanceof ID.Section) ? "section_id" : "service_id";
            if (sectionAndProductsArray != null) {
                for (int sectionCounter = 0; sectionCounter < sectionAndProductsArray.length(); sectionCounter++) {
                    JSONObject singleSectionObject = null;
                    try {
                        singleSectionObject = sectionAndProductsArray.getJSONObject(sectionCounter);
                        ID.Section foregroundSectionId = Utils.getSectionID(singleSectionObject, compareKey);
                        if (foregroundSectionId != null && foregroundSectionId.equals(sectionOrServiceId)) {
                            // Now loop to products
                            showLogMessage("FOUND SECTION HERE ID=>" + foregroundSectionId);
                            JSONArray productsArray = sectionAndProductsArray.getJSONObject(sectionCounter).getJSONArray("products");

                            for (int productCounter = 0; productCounter < productsArray.length(); productCounter++) {
                                JSONObject singleProductObject = productsArray.getJSONObject(productCounter);
                                totalCost = Utils.add(totalCost, Utils.getCurrencyQuantity(Utils.getBigDecimal(singleProductObject, "total_cost"), Utils.getCurrency(singleProductObject, "currency"), Utils.getDouble(singleProductObject, "canonical_total_cost")));
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handleAndContinue(ex, detailedMilestoneBoq, sectionOrServiceId, sectionCounter, singleSectionObject);
                    }
                }
            }
        }
        return totalCost;
    }

    public static String getCommisionsWithCurrencyAdded(CurrencyQuantity quantity) {
        // A null quantity is shown as Utils.getCurrencyQuantity in the session user's currency, so
        // the result is never built from null.
        return ((quantity == null) ? Utils.getCurrencyQuantity(SessionManager.session().getCurrentUserCurrency()) : quantity).prettyString();
    }

    public static void handleFCMNotifications(final Context mContext) {
        // Fetch updated Instance ID token from shared preferences
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference saved under "regId" wins; the session's Firebase token is used only when
        // no preference is stored.
        String token = sharedPreferences.getString("regId", SessionManager.session().getCurrentUserFirebaseToken());
        Utils.LogI("FCM", "Firebase reg id: ", token);

        if (!TextUtils.isEmpty(token)) {
            // "data" is the marker this class uses for "no value" (crash reports and stored
            // credentials use it too), so that token is not sent.
            if ("data".equals(token)) {
                Utils.doNothing();
            } else {
                sendRegistrationToServer(token, mContext);
            }
        }
    }


    /**
     * Returns null for a status_code starting with "20"; otherwise returns the chosen error text.
     * A null context is replaced by the application context, and any failure also returns null.
     */
    public static String responseNotGoodToProceedReason(JSONObject dataComingIn, Context mContext) {

        mContext = (mContext == null) ? AppController.getAppContext() : mContext;

        try {
            String statusCode = Utils.toString(Utils.getObject(dataComingIn, "status_code"));
            String statusMessage = Utils.toString(Utils.getObject(dataComingIn, "status_message"));
            String errorMessage = Utils.toString(Utils.getObject(dataComingIn, "message"));

            String message;
            try {
                if (statusCode != null && statusCode.startsWith("20")) {
                    message = null;
                }
                else {
                    // The longer of status_message and message is chosen. Example: status 404 with
                    // status_message "Not Found" and message "No project with that id" returns the
                    // message. A missing status_message returns message, even if that is null.
                    if (statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length())
                        message = statusMessage;
                    else
                        message = errorMessage;
                }
            } catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, mContext, dataComingIn);
                message = null;
            }

            return message;
        }
        catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, mContext, dataComingIn);
            return null;
        }
    }

    /**
     * Parses the text first; unparseable text is reported and gives false. Success means
     * status_code starts with "20", so "200", "201" and "204" all pass.
     */
    public static Boolean isResponseGoodToProceed(String dataComingInString, Context mContext) {

        JSONObject dataComingIn = null;
        Boolean responseGoodToProceedStatus = false;
        try {

            dataComingIn = new JSONObject(dataComingInString);

            String statusCode = Utils.toString(Utils.getObject(dataComingIn, "status_code"));
            String statusMessage = Utils.toString(Utils.getObject(dataComingIn, "status_message"));
            String errorMessage = Utils.toString(Utils.getObject(dataComingIn, "message"));

            responseGoodToProceedStatus = statusCode != null && statusCode.startsWith("20");

            String message = (statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length()) ? statusMessage : errorMessage;

            // A 204 shows the deleted toast; otherwise the chosen message is toasted unless it
            // equals the app's "ok" string, and a null context suppresses the toast.
            if (statusCode != null && statusCode.equals("204")) {
                Utils.toast(mContext, R.string.successfully_deleted_);
            } else if (message != null && mContext != null && !message.equals(mContext.getString(R.string.ok))) {
                Utils.toast(mContext, message);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, dataComingInString, mContext, dataComingIn);
        }
        return responseGoodToProceedStatus;
    }

    // Good to proceed can show error message
    public static Boolean isResponseGoodToProceed(JSONObject dataComingIn, Context mContext) {
        // Same toasts as the String version, with a stricter success rule below; any exception is
        // handled and the result stays false.
        Boolean responseGoodToProceedStatus = false;
        try {
            String statusCode = Utils.toString(Utils.getObject(dataComingIn, "status_code"));
            String statusMessage = Utils.toString(Utils.getObject(dataComingIn, "status_message"));
            String errorMessage = Utils.toString(Utils.getObject(dataComingIn, "message"));
            String errorMessageLocalized = Utils.toString(Utils.getObject(dataComingIn, "localized_message"));

            String errorStringMessage = Utils.toString(Utils.getObject(dataComingIn, "error"));

            // Success also needs the error field to be absent or "0". Example: status 200 with
            // error 1 gives false.
            responseGoodToProceedStatus = (errorStringMessage == null || errorStringMessage.equals("0")) && statusCode != null && statusCode.startsWith("20");

            // A localized_message that localizes to non-null forces the plain message field to be
            // shown instead of a longer status_message; the localized text itself is not
            // displayed.
            String message = ((errorMessageLocalized == null ? null : Localization.localizeServerSideMessage(mContext, errorMessageLocalized)) == null
                    && statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length()) ?
                    statusMessage :
                    errorMessage;

            if (mContext != null && statusCode != null && statusCode.equals("204")) {
                Utils.toast(mContext, R.string.successfully_deleted_);
            } else if (mContext != null && message != null && !message.equals(mContext.getString(R.string.ok))) {
                Utils.toast(mContext, message);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, dataComingIn, mContext, dataComingIn);
        }
        return responseGoodToProceedStatus;
    }

    /**
     * Applies the same status_code rule as isResponseGoodToProceed, but the chosen message is only
     * handed to Utils.doNothing, so no toast is shown.
     */
    public static Boolean isResponseGoodToProceed_Without_Message(JSONObject dataComingIn, Context mContext) {
        Boolean responseGoodToProceedStatus = false;
        try {
            String statusCode = Utils.toString(Utils.getObject(dataComingIn, "status_code"));
            String statusMessage = Utils.toString(Utils.getObject(dataComingIn, "status_message"));
            String errorMessage = Utils.toString(Utils.getObject(dataComingIn, "message"));

            responseGoodToProceedStatus = statusCode != null && statusCode.startsWith("20");

            String message = (statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length()) ?
                    statusMessage :
                    errorMessage;


            if ((statusCode == null || !statusCode.equals("204"))
                    && mContext != null
                    && (message == null
                    || (!message.equals("OK")
                    && !message.equals(mContext.getString(R.string.ok)))
            )
            ) {
                Utils.doNothing(dataComingIn, mContext, message);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, dataComingIn, mContext, responseGoodToProceedStatus);
        }
        return responseGoodToProceedStatus;
    }

    /**
     * A null object gives false. Unlike the other checks, any failure while reading is wrapped and
     * rethrown instead of being handled.
     */
    public static boolean isResponseGoodToProceed_Without_Message_JSON(JSONObject dataComingIn, Context context) {
        if (dataComingIn == null) {
            return false;
        }
        try {
            String
                    statusCode     = Utils.toString(Utils.getObject(dataComingIn, "status_code")),
                    statusMessage  = Utils.toString(Utils.getObject(dataComingIn, "status_message")),
                    errorMessage   = Utils.toString(Utils.getObject(dataComingIn, "message"));
            // The error field is read only when both status_code and status_message are present;
            // otherwise errorCode stays -1.
            int
                    errorCode   = statusCode != null && statusMessage != null ? Utils.getInteger(dataComingIn, "error") : -1;

            // A status starting with "200" passes only with error 0; otherwise only a status
            // starting with "201" passes. Example: 200 with error 0 passes, 200 without a
            // status_message fails (errorCode -1), and 204 fails.
            Boolean
                    responseGoodToProceedStatus = (statusCode != null) && (statusCode.startsWith("200") ? (errorCode == 0) : statusCode.startsWith("201"));

            String
                    message = (statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length()) ?
                    statusMessage :
                    errorMessage;

            if (statusCode != null && !statusCode.equals("204") && message != null) {
                message.equals(AppController.getAppContext().getString(R.string.ok));
            }
            return responseGoodToProceedStatus;
        }
        catch (Exception e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, dataComingIn, context));
        }
    }

    // This One Can Show Toast
    public static Boolean isResponseGoodToProceed_THOROUGH(JSONObject dataComingIn, Context mContext) {
        // Success depends only on the error field being 0, whatever the status code. A missing
        // message field or status_code, or a null context, throws, and every failure is rethrown
        // as a runtime exception.
        Boolean responseGoodToProceedStatus;
        try {
            String statusCode = Utils.toString(Utils.getObject(dataComingIn, "status_code"));
            String statusMessage = Utils.toString(Utils.getObject(dataComingIn, "status_message"));
            int intError = Utils.getInteger(dataComingIn, "error");
            String errorMessage = dataComingIn.getString("message");

            responseGoodToProceedStatus = intError == 0;
            String message = (statusMessage != null && errorMessage != null && statusMessage.length() > errorMessage.length()) ? statusMessage : errorMessage;

            if (statusCode.equals("204")) {
                Utils.toast(mContext, R.string.successfully_deleted_);
            } else if (message == null || !message.equals(mContext.getString(R.string.ok))) {
                Utils.toast(mContext, message);
            }
        } catch (Exception e) {
            throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, dataComingIn, mContext));
        }
        return responseGoodToProceedStatus;
    }

    /*
		We pull out a specific error message from volleyError

		input: VolleyError object
		output: Message
	 */

    public static String getVolleyErrorMessageToDisplay(VolleyError errorVolleyMessage) {
        // Passes details = false, so only the extracted message is returned, without the raw body.
        return getVolleyErrorMessageToDisplay(errorVolleyMessage, false);
    }

    public static String getVolleyErrorMessageToDisplay(VolleyError errorVolleyMessage, boolean details) {
        // The text "No error message found" is kept when the body cannot be parsed as JSON, and
        // "{}" stands in for a missing response or body.
        String errorEntity = "No error message found";
        String errorBodyString = "{}";
        NetworkResponse networkResponse = errorVolleyMessage.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            errorBodyString = new String(networkResponse.data);
        }
        try {
            JSONObject errorBody = new JSONObject(errorBodyString);
            // Reuses responseNotGoodToProceedReason, so a 2xx body would yield null here.
            errorEntity = AppConfig.responseNotGoodToProceedReason(errorBody, null);
        }
        catch (Exception ex) {
            Utils.ignoreException(ex, errorVolleyMessage, errorEntity, errorBodyString, networkResponse);
        }

        Utils.LogI("VOLLEY ERROR=> ", errorBodyString);
        // With details on, two blank lines and the raw body follow the message.
        return errorEntity + (details ? "\n\n" + errorBodyString : "");
    }

    /**
     * VolleyErrors go through getVolleyErrorMessageToDisplay; any other Throwable gives
     * getMessage(), which may be null.
     */
    public static String getThrowablePrettyMessage(Throwable t, boolean details) {
        String
                message;

        if (t instanceof VolleyError) {
            VolleyError e = (VolleyError)t;
            message = getVolleyErrorMessageToDisplay(e, details);
        } else {
            message = t.getMessage();
        }

        return message;
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token The new token.
     */
    private static void sendRegistrationToServer(final String token, final Context mContext) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // When a Firebase user is signed in, the token is also written under users/<uid>/regId
        // through K.getDatabase() before the backend request.
        if (currentUser != null) {
            K.getDatabase().getReference().child("users").child(currentUser.getUid()).child("regId").setValue(token);
        }

        JSONObject newRegistrationObject = new JSONObject();

        // A failure while building the body is handled, and the request is still sent with
        // whatever fields were set.
        try {
            newRegistrationObject.put("token", token);
            newRegistrationObject.put("type", "mobile");
            newRegistrationObject.put("user_id", SessionManager.session().getUserId());

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, token, mContext, newRegistrationObject);
        }

        // Posted to FCM_IDENTIFIER() with the usual user headers. The reply is only logged,
        // failures are toasted, and the request uses a 0 ms initial timeout, one retry and a
        // backoff multiplier of 1, queued under the shared tag "re_login_social".
        IbuildJsonObjectRequest req = new IbuildJsonObjectRequest(
                Request.Method.POST,
                FCM_IDENTIFIER(),
                newRegistrationObject,

                (Response.Listener<JSONObject>) response -> {
                    Utils.LogI("FCM", response);
                },
                (errorVolleyMessage) -> {
                    Utils.toast(mContext, getVolleyErrorMessageToDisplay(errorVolleyMessage));
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
            }
        };

        // Set retry policy
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "re_login_social".trim());
    }

    public static Boolean isPermissionGranted(String requiredPermission, Activity mActivity) {
        // The check runs against the application context with checkCallingOrSelfPermission; the
        // activity argument is not consulted.
        return AppController.getAppContext().checkCallingOrSelfPermission(requiredPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Boolean isStoragePermissionGranted() {
        // Both write and read external-storage permissions must be granted; either one missing
        // gives false.
        int hasWriteStoragePermission
                = ContextCompat.
                checkSelfPermission(AppController.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadStoragePermission
                = ContextCompat.
                checkSelfPermission(AppController.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if ((hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)
                && (hasReadStoragePermission == PackageManager.PERMISSION_GRANTED))
            return true;
        else
            return false;
    }

    /**
     * This method is used to submit ratings and reviews data for a specific user
     * by posting them to the server.
     *
     * @param relationType              String
     * @param typeId                    ID
     * @param userBeingRatedId          User Id
     * @param businessToAppereantlyRate Business Id
     * @param reviewMessageToUse        String
     * @param quality                   String
     * @param professionalism           String
     * @param speed                     String
     * @param mContext                  Context
     */
    public static void submitRating(String relationType, ID typeId, ID.User userBeingRatedId, ID.Business businessToAppereantlyRate,
                                    String reviewMessageToUse, String quality, String professionalism, String speed,
                                    final Context mContext) {
        // Create review object
        JSONObject newRegistrationObject = new JSONObject();
        try {
            // A business id, when given, is the only target sent; user_id is sent only without
            // one.
            if (businessToAppereantlyRate != null) {
                newRegistrationObject.put("business_id", businessToAppereantlyRate.val());
            } else {
                newRegistrationObject.put("user_id", userBeingRatedId);
            }

            newRegistrationObject.put("type", relationType);
            // typeId.val() throws on a null typeId; that is handled below and the request still
            // goes out without type_id.
            newRegistrationObject.put("type_id", typeId.val());

            newRegistrationObject.put("professionalism", professionalism);
            newRegistrationObject.put("speed", speed);
            newRegistrationObject.put("quality", quality);
            // The three inputs fill six score fields: professionalism also fills responsiveness,
            // speed also fills reliability, and quality also fills courtesy.
            newRegistrationObject.put("responsiveness", professionalism);
            newRegistrationObject.put("reliability", speed);
            newRegistrationObject.put("courtesy", quality);

            newRegistrationObject.put("review", reviewMessageToUse);

        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, relationType, typeId, userBeingRatedId, businessToAppereantlyRate, reviewMessageToUse, quality, professionalism, speed, mContext, newRegistrationObject);
        }

        IbuildJsonObjectRequest req =
                new IbuildJsonObjectRequest(
                        Request.Method.POST,
                        REVIEWS_URL(),
                        newRegistrationObject,
                        (Response.Listener<JSONObject>) response -> {
                        },
                        (errorVolleyMessage) -> Utils.toast(mContext, getVolleyErrorMessageToDisplay(errorVolleyMessage))
                ) {
            @Override
            public Map<String, String> getHeaders() {
                return getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
            }
        };

        // Set retry policy
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "re_login_social".trim());
    }

    public static void showLogMessage(String logMessageCome) {
        // All log output from the helpers here goes through this under the "LOG MESSAGE:= " tag.
        Utils.LogI("LOG MESSAGE:= ",logMessageCome);
    }

    /**
     * Inserts or replaces one section or service entry in the session's milestone BOQ, recomputes
     * the milestone totals, and stores two versions: one with the summary fields and one for the
     * server without them. Failures are handled and leave the session as it was at that point.
     */
    private static void updateMilestoneBOQ(
            SessionManager session,
            Context mContext,
            ID.SectionOrService sectionOrServiceId,
            ID.ProjectSectionOrService projectSectionOrServiceId,
            String sectionOrServiceName,
            JSONArray sectionProductsArray,
            CurrencyQuantity totalSectionCostD
    ) {

        String typeOfSection_KEY;
        if (SessionManager.session().getDetailedMilestoneBOQ() == null) {
            SessionManager.session().setDetailedMilestoneBOQ(new JSONObject());
        }
        JSONArray updatedProductsArrayData;
        JSONObject detailedMilestoneBoq = null;
        try {
            String type = session.getTypeOfSectionsAProjectIsHaving();
            // A null type or "sections" uses the sections layout; any other value uses services,
            // changing both the array key and the names of the id and name fields.
            typeOfSection_KEY = (type == null || type.equals("sections")) ? "sections" : "services";

            detailedMilestoneBoq = SessionManager.session().getDetailedMilestoneBOQ();
            JSONObject isAddedBeforeJSONObj;

            isAddedBeforeJSONObj = new JSONObject();
            isAddedBeforeJSONObj.put("products", sectionProductsArray);
            isAddedBeforeJSONObj.put("total_cost", totalSectionCostD.getQuantity());
            // The entry keeps the section total and its currency id, but no canonical total, so
            // milestone canonical sums built from these entries come out null.
            isAddedBeforeJSONObj.put("currency", totalSectionCostD.getCurrency().getId());

            if (typeOfSection_KEY.equals("sections")) {
                isAddedBeforeJSONObj.put("project_section_id", projectSectionOrServiceId);
                isAddedBeforeJSONObj.put("section_name", sectionOrServiceName);
                isAddedBeforeJSONObj.put("section_id", sectionOrServiceId);
            } else {
                isAddedBeforeJSONObj.put("project_service_id", projectSectionOrServiceId);
                isAddedBeforeJSONObj.put("service_name", sectionOrServiceName);
                isAddedBeforeJSONObj.put("service_id", sectionOrServiceId);
            }

            // Fetch existing earlier sections to avoid overwriting
            if (!isKeyInJsonObject(typeOfSection_KEY, detailedMilestoneBoq))
                detailedMilestoneBoq.put(typeOfSection_KEY, new JSONArray());
            // The key is created first when missing, so this read always finds an array.
            JSONArray ARRAY_OF_PRODUCTS = detailedMilestoneBoq.getJSONArray(typeOfSection_KEY);

            // An existing entry for the same id is removed and the new one appended at the end;
            // otherwise the entry is appended to the existing array in place.
            if (isSectionOrServiceAddedAlready(sectionOrServiceId, ARRAY_OF_PRODUCTS)) {
                // Then Delete Product Previous
                updatedProductsArrayData = getDataAfterRemovingSections(sectionOrServiceId, ARRAY_OF_PRODUCTS);
                // Then Add the One You Had
                updatedProductsArrayData.put(isAddedBeforeJSONObj);

            } else {
                updatedProductsArrayData = ARRAY_OF_PRODUCTS;
                updatedProductsArrayData.put(isAddedBeforeJSONObj);
            }

            //Add section to milestoneBOQ
            detailedMilestoneBoq.remove(typeOfSection_KEY);

            // The old summary fields are removed before the totals are rebuilt from the entries.
            detailedMilestoneBoq.remove("total_cost");
            detailedMilestoneBoq.remove("canonical_total_cost");
            detailedMilestoneBoq.remove("currency");
            detailedMilestoneBoq.remove("milestone_name");
            detailedMilestoneBoq.remove("milestone_id");

            // The milestone total is the sum of the section totals, with the last entry's currency
            // winning as in getTotalCostsFromArray.
            CurrencyQuantity totalMilestoneBoqCost = getTotalCostsFromArray(session, updatedProductsArrayData);
            // This label is only updated when it is set, unlike the section label in
            // updateSectionBOQJsonArrayWithData.
            if (CreatingMilestoneBOQActivity.budgetButtonText != null)
                CreatingMilestoneBOQActivity.budgetButtonText.setText(mContext.getString(R.string.budget_camel_with_currency_value, CurrencyQuantity.prettyString(totalMilestoneBoqCost)));


            detailedMilestoneBoq.put(typeOfSection_KEY, updatedProductsArrayData);

            detailedMilestoneBoq.put("total_cost", totalMilestoneBoqCost.getQuantity());
            detailedMilestoneBoq.put("canonical_total_cost", totalMilestoneBoqCost.getCanonicalQuantity());
            detailedMilestoneBoq.put("currency", totalMilestoneBoqCost.getCurrency().getId());

            detailedMilestoneBoq.put("milestone_name", SessionManager.session().getMilestoneBeingViewed_NAME());
            detailedMilestoneBoq.put("milestone_id", SessionManager.session().getMilestoneBeingViewed_ID());
            // The object stored here carries the totals, currency and milestone name and id.
            SessionManager.session().setDetailedMilestoneBOQ(detailedMilestoneBoq);

            // The same object then has those summary fields stripped, so what goes to
            // setDetailedMilestoneBOQ_FOR_SERVER holds only the sections or services array.
            detailedMilestoneBoq.remove("total_cost");
            detailedMilestoneBoq.remove("canonical_total_cost");
            detailedMilestoneBoq.remove("currency");
            detailedMilestoneBoq.remove("milestone_name");
            detailedMilestoneBoq.remove("milestone_id");

            SessionManager.session().setDetailedMilestoneBOQ_FOR_SERVER(detailedMilestoneBoq);
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, sectionOrServiceId, sectionOrServiceName, sectionProductsArray, totalSectionCostD, detailedMilestoneBoq);
        }
    }

    /**
     * The "#" pattern turns off scientific notation and grouping, and the maximum fraction digits
     * set the number of decimals. Example with 2: 1234.5678 gives "1234.57".
     */
    private static DecimalFormat initNoExponentFormat(int decimalPlaces) {
        DecimalFormat format = new DecimalFormat("#");
        format.setMaximumFractionDigits(decimalPlaces);
        return format;
    }

    /**
     * The "@" patterns fix the number of significant digits: FORMAT_2SF turns 1234.5 into "1200"
     * and 0.5 into "0.50"; FORMAT_3SF turns 1234.5 into "1230".
     */
    private static final DecimalFormat
            NO_EXPONENT_FORMAT_1 = initNoExponentFormat(1),
            NO_EXPONENT_FORMAT_2 = initNoExponentFormat(2),
            FORMAT_2SF           = new DecimalFormat("@@"),
            FORMAT_3SF           = new DecimalFormat("@@@");

    /**
     * Delegates to formatFloat, so grouping and the decimal separator follow locale(), unlike the
     * NO_EXPONENT formats.
     */
    public static String format1DP(Double value) {
        return formatFloat(value, 1);
    }

    public static String format2DP(Double value) {
        return formatFloat(value, 2);
    }

    public static String format2SF(Double value) {
        // Uses the shared "@@" format, so the result is not grouped and has exactly two
        // significant digits.
        return FORMAT_2SF.format(value);
    }

    public static String format3SF(Double value) {
        return FORMAT_3SF.format(value);
    }

    public static String format3SF(BigDecimal value) {
        return FORMAT_3SF.format(value);
    }

    /**
     * Exactly decimalPlaces fraction digits, padded or rounded. Example in an English locale:
     * 1234.5 with 2 gives "1,234.50".
     */
    public static String formatFloat(Double d, int decimalPlaces) {
        NumberFormat formatter = NumberFormat.getInstance(AppConfig.locale());
        formatter.setMaximumFractionDigits(decimalPlaces);
        formatter.setMinimumFractionDigits(decimalPlaces);
        return formatter.format(d);
    }

    /**
     * Set only by updateLocaleIfNeeded; while it is null, locale() uses the device default.
     */
    private static Locale
            currentLocale = null;

    /**
     * Used for number formatting, format() and the language header, so all three follow the
     * session's chosen language once it is set.
     */
    public static Locale locale() {
        return (currentLocale != null) ? currentLocale : Locale.getDefault();
    }

    public static void updateLocaleIfNeeded(Activity activity, SessionManager session) {
        // The override language takes precedence; the user's own language is used only when no
        // override is set, and with neither set nothing changes.
        SpokenLanguage multichoiceSessionSpokenLanguage = session.getOverrideLanguage();
        if (multichoiceSessionSpokenLanguage == null)
            multichoiceSessionSpokenLanguage = session.getUserLanguage();

        String sessionLanguage = multichoiceSessionSpokenLanguage == null ? null : multichoiceSessionSpokenLanguage.toKey();
        if (sessionLanguage != null) {
            Locale sessionLocale = new Locale(sessionLanguage);
            // The comparison is against Locale.getDefault(), which this method never changes, so a
            // non-default language is applied again on every call. A language equal to the default
            // leaves currentLocale as it was.
            if (!sessionLocale.equals(Locale.getDefault())) {

                Resources resources = activity.getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = sessionLocale;
                currentLocale        = sessionLocale;

                // Updating the activity's resource configuration makes later string lookups
                // through these resources use the chosen language.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());

                Utils.LogI(TAG, "Setting locale to " + multichoiceSessionSpokenLanguage);
            }
        }
    }

    public static String format(String format, Object... args) {
        // Formats with locale(), so a pattern like "%.2f" uses the session language's decimal
        // separator.
        return (new Formatter(AppConfig.locale())).format(format, args).toString();
    }

    public static String formatYMD(java.util.Date date) {
        // A null date gives "" instead of failing; the other two date formatters below follow the
        // same rule.
        return
                date == null ?
                        "" :
                        Utils.getShortDateFormattedString(date);
    }

    public static String formatYMD(Calendar cal) {
        return
                cal == null ?
                        "" :
                        Utils.getShortDateFormattedString(cal.getTime());
    }

    public static String formatYMDHMS(Calendar cal) {
        return
                cal == null ?
                        "" :
                        Utils.getShortDateTimeFormattedString(cal.getTime());
    }


    public static double roundTwoDecimals(double d) {
        // DecimalFormat uses the default locale, which may write a decimal comma; replacing it
        // with a dot lets Double.valueOf parse the text. Example: 3.14159 gives "3.14" and then
        // 3.14.
        return Double.valueOf(new DecimalFormat("#.##")
                .format(d)
                .replace(",", "."));
    }

    public static double roundThreeDecimals(double d) {
        // Same approach at three decimals: 2.71828 gives 2.718.
        return Double.valueOf(new DecimalFormat("#.###")
                .format(d)
                .replace(",", "."));
    }

    /**
     * Starts from Constants.DEFAULT_COMMISSION as a percentage in rate mode, then looks for a
     * better server rate. Example: a rate of 0.02 becomes a coefficient of 2, so 1000 becomes 1000
     * × 102 / 100 = 1020; a flat fee of 50 gives 1050.
     */
    public static CurrencyQuantity getAmountPlusApplicableTransactionCharge(TransactionType transactionType, CurrencyQuantity amount, MathContext mc) {
        BigDecimal transactionChargeCoefficient = Constants.DEFAULT_COMMISSION.multiply(Utils.BD_HUNDRED);
        String
                transactionRateType  = MODE_RATE;
        JSONObject
                rateData             = null;
        SessionManager session = SessionManager.session();

        // Without stored charge data, or when that data fails the status check, the default
        // commission is applied.
        if (session.getAllTransactioChargesData() == null) {
            Utils.doNothing(transactionType, amount);
            Utils.LogI(TAG, "No transaction charge data found for " + transactionType + ", " + amount);
        } else {
            Utils.LogI(TAG, "Checking transaction charges for " + transactionType + ", " + amount);
            Integer          statusCode         = null;
            JSONArray        transactionRates   = null;
            Integer          bestPriority       = null;
            BigDecimal       minimumCharged     = null;
            try {
                statusCode = SessionManager.session().getAllTransactioChargesData().getInt("status_code");
                // The stored object is the one built by updateInternationalizationData, whose
                // "data" holds the transaction rates array.
                if (isResponseGoodToProceed_Without_Message_JSON(SessionManager.session().getAllTransactioChargesData(), AppController.getAppContext())) {
                    transactionRates = SessionManager.session().getAllTransactioChargesData().getJSONArray("data");

                    ClientCountry country = session.getUserCountry();
                    for (int i = 0; i < transactionRates.length(); i++) {
                        JSONObject rate = transactionRates.getJSONObject(i);
                        TransactionType rateTransactionType = TransactionType.get(Utils.getString(rate, "transaction_type"));

                        Double rateLocalCoefficient = Utils.getDouble(rate, "rate");
                        // Rate and flat fee go through Utils.newCurrencyDecimal with
                        // RoundingMode.UP and 4; a missing value becomes null.
                        BigDecimal rateCoefficient = rateLocalCoefficient == null ? null : Utils.newCurrencyDecimal(Utils.getDouble(rate, "rate"), RoundingMode.UP, 4);
                        BigDecimal rateFlatFee = Utils.getDouble(rate, "flat_fee") == null ? null : Utils.newCurrencyDecimal(Utils.getDouble(rate, "flat_fee"), RoundingMode.UP, 4);
                        String rateMode = rate.getString("mode");
                        String rateCurrencyId = rate.getString("currency");

                        ID.Country rateCountryId = Utils.getCountryID(rate, "country_id");
                        int ratePriority = Utils.getInteger(rate, "priority");
                        BigDecimal rateMinimumCharged = Utils.getBigDecimal(rate, "minimum_amount");

                        // A rate qualifies when its transaction type matches; its currency matches
                        // the amount's, or it is a rate mode whose minimum is below
                        // Utils.BD_ONE_PERCENT; its country is unset or the user's; and the amount
                        // exceeds its minimum, or the minimum is zero or less.
                        if (       rateTransactionType == transactionType
                                && (       amount.getCurrency().getId().equals(rateCurrencyId)
                                        || (rateMode.equals(MODE_RATE) && rateMinimumCharged.compareTo(Utils.BD_ONE_PERCENT) < 0)
                                )
                                && (rateCountryId == null || rateCountryId.val() == country.ibuildCountryId())
                                && (rateMinimumCharged.compareTo(amount.getQuantity()) < 0 || Utils.LTE0(rateMinimumCharged))
                                ) {
                            // Matched the general sense of what is wanted ... and for minimum amount at least ...
                            Utils.LogI(TAG, "Possible transaction charge for " + transactionType + ", " + amount + " -> " + rate);

                            boolean switchedRate = false;

                            // A lower priority number wins. Example: priority 1 beats priority 2,
                            // and between two priority-1 rates the one with the larger
                            // minimum_amount wins.
                            if (bestPriority == null || ratePriority < bestPriority) {
                                bestPriority = ratePriority;
                                minimumCharged = rateMinimumCharged;
                                switchedRate = true;
                            } else if (ratePriority == bestPriority) {
                                if (rateMinimumCharged.compareTo(minimumCharged) > 0) {
                                    bestPriority = ratePriority;
                                    minimumCharged = rateMinimumCharged;
                                    switchedRate = true;
                                }
                            }

                            if (switchedRate) {
                                Utils.LogI(TAG, "Best so far transaction charge for " + transactionType + ", " + amount + " -> " + rate);

                                transactionRateType = rateMode;
                                rateData = rate;
                                // The mode is recorded before this switch, so an unknown mode also
                                // reaches the final switch below and is rejected there, even after
                                // the throw here is caught.
                                switch (rateMode) {
                                    case MODE_FLAT_FEE:
                                        transactionChargeCoefficient = rateFlatFee;
                                        break;

                                    case MODE_RATE:
                                        transactionChargeCoefficient = rateCoefficient.multiply(Utils.BD_HUNDRED);
                                        break;

                                    default:
                                        throw ExceptionHandler.except(new IllegalArgumentException("Illegal transaction rate mode: " + rateMode), rateMode, rate, transactionType, amount);

                                }
                            }
                        }
                    }
                } else {
                    Utils.doNothing(transactionType, amount);
                    Utils.LogI(TAG, "No transaction charge data found for " + transactionType + ", " + amount);
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleAndContinue(ex, transactionType, transactionChargeCoefficient, statusCode, transactionRates);
            }
        }

        CurrencyQuantity cq;

        // Flat fee adds the fee in the amount's own currency; rate mode multiplies by (coefficient
        // + 100) / 100 using mc for the division.
        switch (transactionRateType) {
            case MODE_FLAT_FEE:
                cq = Utils.add(amount, new CurrencyQuantity(transactionChargeCoefficient, amount.getCurrency()));
                break;

            case MODE_RATE:
                cq = Utils.times(amount, transactionChargeCoefficient.add(Utils.BD_HUNDRED).divide(Utils.BD_HUNDRED, mc));
                break;

            default:
                throw ExceptionHandler.except(new IllegalArgumentException("Illegal transaction rate mode: " + transactionRateType), transactionChargeCoefficient, transactionType, amount);
        }

        Utils.LogI(TAG, "Selected transaction charges for " + transactionType + ", " + amount + " -> " + cq + " because of " + rateData);
        return cq;
    }

    /**
     * Fetches only when the session has no internationalization data yet. A failed request leaves
     * it null, so a later call tries again.
     */
    public static void updateInternationalizationData() {
        if (SessionManager.session().getInternationalizationData() == null) {
            IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(
                    Request.Method.GET,
                    INTERNATIONALIZATION_URL(),

                    (Response.Listener<JSONObject>) response -> {

                        // The raw response is kept whole, and a second, reshaped copy is stored
                        // for the transaction charge lookup.
                        SessionManager.session().setInternationalizationData(response);
                        JSONArray
                                transactionRates = Utils.getJSONArray(Utils.getJSONObject(response, "data"), "transaction_rates");

                        // The copy keeps every top-level key, but "data" is replaced by
                        // data.transaction_rates, which is the array
                        // getAmountPlusApplicableTransactionCharge reads.
                        JSONObject fixedResponse = Utils.jo();
                        Iterator<String> i = response.keys();
                        while (i.hasNext()) {
                            String k = i.next();
                            Object v = "data".equals(k) ? transactionRates : Utils.joGet(response, k);
                            Utils.joPut(fixedResponse, k, v);
                        }

                        SessionManager.session().setAllTransactioChargesData(fixedResponse);
                    },
                    (error) -> {
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    return getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
                }

                @Override
                protected Map<String, String> getParams() {
                    return new HashMap<>();
                }
            };

            // Set retry policy
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(request, "");
        }
    }

    public static void storeUserARatingsData(JSONObject ratingsDataServer, ID.User userId) {
        Utils.LogI("RATINGS DATA:", ratingsDataServer);
        SessionManager session = SessionManager.session();
        // Ratings for the logged-in user go to the current-user slot, any other user's to the
        // viewed-user slot; with no session user id, the viewed-user slot is used.
        if (session.getUserId() != null && session.getUserId().equals(userId)) {
            session.setCurrentUserRatingsData(ratingsDataServer);
        } else {
            session.setUserbeingViewedRatingsData(ratingsDataServer);
        }
    }

    /**
     * Reads averages from the "milestone" object, or from "job" for a worker. roleType is matched
     * by substring in a fixed order, so the first match wins, and no match leaves the result 0.
     */
    public static double getRating(JSONObject dataMainOriginal, String roleType, UserRoleModel roleModel) {
        double finalRating = 0;
        try {
            JSONObject dataMain = null;
            if (roleModel == customer) {
                dataMain = dataMainOriginal.optJSONObject("milestone");
            } else if (roleModel == worker) {
                dataMain = dataMainOriginal.optJSONObject("job");
            } else {
                dataMain = dataMainOriginal.optJSONObject("milestone");
            }
            RatingType ratingVariable = RatingType._OTHER;
            if (roleType.contains("overral")) {
                ratingVariable = RatingType.avg_overall;
            } else if (roleType.contains("speed")) {
                ratingVariable = RatingType.avg_speed;
            } else if (roleType.contains("quality")) {
                ratingVariable = RatingType.avg_quality;
            } else if (roleType.contains("professionalism")) {
                ratingVariable = RatingType.avg_professionalism;
            } else if (roleType.contains("responsiveness")) {
                ratingVariable = RatingType.avg_responsiveness;
            } else if (roleType.contains("courtesy")) {
                ratingVariable = RatingType.avg_courtesy;
            } else if (roleType.contains("reliability")) {
                ratingVariable = RatingType.avg_reliability;
            } else if (roleType.contains("count")) {
                ratingVariable = RatingType.rating_count;
            }
            if (ratingVariable == RatingType.avg_overall) {
                if (dataMain != null) {
                    Iterator<String> keys = dataMain.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        RatingType k = RatingType.get(key);
                        String value = dataMain.getString(key);
                        // For a customer the overall score uses courtesy, reliability and
                        // responsiveness; for other roles it uses professionalism, quality and
                        // speed.
                        if (roleModel == customer) {
                            if (k == RatingType.avg_courtesy || k == RatingType.avg_reliability || k == RatingType.avg_responsiveness) {
                                if (!value.equals("0")) {
                                    finalRating = finalRating + Double.parseDouble(value);
                                }
                            }
                        } else {
                            if (k == RatingType.avg_professionalism || k == RatingType.avg_quality || k == RatingType.avg_speed) {
                                if (!value.equals("0")) {
                                    finalRating = finalRating + Double.parseDouble(value);
                                }
                            }
                        }
                    }
                    // The divisor is always 3, even when a "0" value was skipped. Example: 4, 5
                    // and "0" give 9 / 3 = 3.0.
                    finalRating = finalRating / 3;
                }
            } else {
                if (dataMain != null) {
                    // A missing or empty value leaves 0. A non-numeric value makes parseDouble
                    // throw NumberFormatException, which the JSONException catch does not handle.
                    String rating = dataMain.optString(ratingVariable.toKey());
                    if (rating != null && rating.length() > 0)
                        finalRating = Double.parseDouble(rating);
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, roleType, roleModel, finalRating);

        }
        return finalRating;
    }


    /**
     * Adds thousands commas to the integer part and keeps the decimals. Example: "1234567.89"
     * gives "1,234,567.89". null or "" gives "".
     */
    public static String getDecimalFormat(String amount) {
        String retVal = "";
        String dec = "";
        if (amount == null || amount.length() == 0) {
            return "";
        }
        StringTokenizer st = new StringTokenizer(amount, ".");
        // Only the first two dot-separated parts are kept, so "1.2.3" becomes "1.2".
        if (st.countTokens() > 1) {
            amount = st.nextToken();
            dec = st.nextToken();
        }
        int len = amount.length() - 1;
        int ctr = 0;
        // A trailing dot survives: "1234." becomes "1,234.".
        if (amount.charAt(amount.length() - 1) == '.') {
            len--;
            retVal = ".";
        }

        // Walks from the last digit backwards, putting a comma before every group of three.
        while (len >= 0) {
            if (ctr == 3) {
                retVal = "," + retVal;
                ctr = 0;
            }
            retVal = amount.charAt(len) + retVal;
            len--;
            ctr++;
        }

        if (dec.length() > 0) {
            retVal += "." + dec;
        }

        return retVal;
    }

    public static String trimCommaOfString(String string) {
        // Removes every comma, undoing getDecimalFormat's grouping: "1,234,567.89" becomes
        // "1234567.89". A null argument throws.
        if (string.contains(",")) {
            string = string.replace(",", "");
        }
        return string;
    }

    private static long getDateInMilliseconds(String theDate) {
        // Text that Utils.dateFromUserString cannot read gives 0 rather than failing.
        Date mDate = Utils.dateFromUserString(theDate);

        if (mDate != null) {
            return mDate.getTime();
        } else {
            return 0;
        }
    }

    public static long getDateInMilliseconds(Date projectDate, boolean newOne) {
        // newOne = true keeps the exact time; false moves it to the start of its day through
        // Utils.beginningOfDay, so two times on the same day compare equal.
        if (newOne) {
            return projectDate.getTime();
        } else {
            Date mDate1 = Utils.beginningOfDay(projectDate);
            return mDate1.getTime();
        }
    }

    public static boolean isStartDateBeforeEndDate(String startDate, String endDate) {

        long startDateLong = getDateInMilliseconds(startDate);
        long endDateLong = getDateInMilliseconds(endDate);

        // Equal dates count as in order. Two unreadable dates both become 0 and also pass, as does
        // an unreadable start with a readable end.
        return endDateLong >= startDateLong;
    }

    public static boolean isStartDateBeforeEndDateWithMessage(String startDate, String endDate) {

        Context mContext = AppController.getAppContext();

        boolean isStartDateBeforeEndDate = false;

        // Checks run in a fixed order (start missing, end missing, order) and only the first
        // failure is toasted; null arguments throw on equals.
        if (startDate.equals("")) {
            Utils.toast(mContext, R.string.kindly_enter_the_start_date_);
            isStartDateBeforeEndDate = false;
        } else if (endDate.equals("")) {
            Utils.toast(mContext, R.string.kindly_enter_the_end_date_);
            isStartDateBeforeEndDate = false;
        } else if (!isStartDateBeforeEndDate(startDate, endDate)) {
            Utils.toast(mContext, R.string.the_end_date_should_be_no_earlier_than_the_start_date);
            isStartDateBeforeEndDate = false;
        } else {
            isStartDateBeforeEndDate = true;
        }

        return isStartDateBeforeEndDate;
    }

    /**
     * Parses with Utils.yyyyMmDDDateFormat; a ParseException is handled and 0 is returned.
     */
    public static long getMillisecondsFromNormalDate(String dateUsed) {
        long dateUsedInMilliseconds = 0;
        try {
            DateFormat df = Utils.yyyyMmDDDateFormat();
            Date result;
            result = df.parse(dateUsed);
            dateUsedInMilliseconds = result.getTime();
        } catch (ParseException e) {
            ExceptionHandler.handleAndContinue(e, dateUsed, dateUsedInMilliseconds);
        }
        return dateUsedInMilliseconds;
    }

    /**
     * Calls pushingCrashToServer off the main thread. That only queues a Volley request, so the
     * send itself still happens later, and the returned 0 carries no meaning.
     */
    static class submitCrushLogToTheServer extends AsyncTask<Void, Void, Integer> {
        String crashData;

        submitCrushLogToTheServer(String crashDataCome) {
            crashData = crashDataCome;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            pushingCrashToServer(crashData);
            return 0;
        }

        @Override
        public void onPostExecute(Integer xResult) {
        }
    }

    /**
     * Posts the stored crash text to APP_CRASHES_URL() with the usual user headers, the same
     * single-retry policy and the shared "re_login_social" tag.
     */
    static void pushingCrashToServer(String crashData) {
        IbuildJsonObjectRequest req =
                new IbuildJsonObjectRequest(
                        Request.Method.POST,
                        APP_CRASHES_URL(),
                        crashData,

                        (Response.Listener<JSONObject>) response -> {
                            // A successful reply sets the stored crash message to "data", the
                            // marker that sendCrashReportToServerIfStillWaiting treats as nothing
                            // pending. A reply that fails the check leaves it pending for the next
                            // call.
                            if (isResponseGoodToProceed_Without_Message(response, AppController.getAppContext())) {
                                // Now write that it was Already Sent
                                SessionManager.session().setResentCrashMessage("data"); // Says there is no Crash
                            }
                        },

                        (errorVolleyMessage) -> {
                            // A network error also sets the marker, so that report is not sent
                            // again.
                            Utils.toastException(AppController.getAppContext(), errorVolleyMessage);
                            SessionManager.session().setResentCrashMessage("data");// Say There is no crash
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return getHeadersForJsonUSER(SessionManager.session(), (Activity) null);
                    }
                };

        // Set retry policy
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "re_login_social".trim());
    }

    public static void sendCrashReportToServerIfStillWaiting() {
        // Send Crash Report That Had Remained
        String resentCrashMessage = SessionManager.session().getResentCrashMessage();

        // Only a stored message other than null or "data" is sent.
        if (resentCrashMessage != null && !resentCrashMessage.equals("data")) {
            // A Task that will not Block the Main Thread
            new submitCrushLogToTheServer(resentCrashMessage).execute();
        }
    }

    /**
     * Passes a null onLoad, so nothing runs after the refresh completes.
     */
    public static void checkBasicUseDetailsFromServer(SessionManager session, Activity activity, final Context mContext) {
        checkBasicUseDetailsFromServer(session, activity, mContext, null);
    }

    public static void checkBasicUseDetailsFromServer(SessionManager session, Activity activity, final Context mContext, Function0 onLoad) {
        Map<String, String> mParams = new HashMap<>();
        // Collect Login Details
        String emailOrNumber_Data = SessionManager.session().getUsername();
        String password_Data = SessionManager.session().getPassword();

        // Runs only with a stored username and password that are neither null nor the "data"
        // marker; otherwise it logs a warning and sends nothing.
        if (emailOrNumber_Data != null && !"data".equals(emailOrNumber_Data) && password_Data != null && !"data".equals(password_Data)) {
            mParams.put("username", emailOrNumber_Data);
            mParams.put("password", password_Data);

            // Build date and app version go with the credentials, and the password is taken out of
            // the copy that is logged.
            mParams.put("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate()));

            mParams.put("app_version", Utils.getAppVersion(mContext));
            Map<String, String> loggedParams = new HashMap<>(mParams);
            loggedParams.remove("password");
            Utils.LogI("LOGIN DATA==> ", loggedParams);

            String LOGIN_REQ = LOGIN_URL();
            // The token time is recorded when the request is made, not when the reply arrives.
            session.recordAuthorizationTokenSetTime();
            IbuildJsonObjectRequest postRequest = new IbuildJsonObjectRequest(
                    Request.Method.POST,
                    LOGIN_REQ,

                    new JSONObject(mParams),

                    (Response.Listener<JSONObject>) response -> {

                        Utils.LogI(TAG, "Check User Details Response: ", response);

                        // The user is replaced only when the reply parses into a UserModel; the
                        // shallow login handling and compatibility check run either way.
                        UserModel myWorkDetails = UserModel.fromJson(response, true);
                        if (myWorkDetails != null) {
                            session.setUser(myWorkDetails);
                        }

                        Utils.handleShallowLoginResponse(session, response);

                        // LoginUtils.stopIfIncompatible runs before onLoad, and onLoad runs only
                        // after a successful reply, since the error listener is empty.
                        LoginUtils.stopIfIncompatible(response, activity);

                        if (onLoad != null) {
                            onLoad.invoke();
                        }
                    },

                    (errorVolleyMessage) -> {
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    return getHeadersForJsonUSER(SessionManager.session(), activity);
                }
            };

            // Set retry policy
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(postRequest, "re_login_social".trim());
        } else {
            // The password is masked as "***" in the log unless it is null or the "data" marker.
            String loggedPassword = (password_Data == null || "data".equals(password_Data)) ? password_Data : "***";
            Utils.LogW(TAG, "Username/Password null/data: " + emailOrNumber_Data + "; " + loggedPassword);
        }
    }

    public static void checkContractorVerificationAndPrompt(Context mContext) {
        SessionManager session = SessionManager.session();

        // Only a contractor login is considered; every other role returns without a prompt.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {

            // Find if the business is Kenyan business
            Businesses_Model businessId = session.businessMapGet(session.getBusinessLoggedInId());

            // No prompt when the business is unknown, has no country, is outside Kenya, or either
            // isNca_verified or isKfmb_verified is true. A prompt also needs the session not to
            // have reminders cancelled for this session.
            if (businessId == null || businessId.getCountry_id() == null || businessId.getCountry_id().val() != ClientCountry.KENYA.ibuildCountryId() || businessId.isNca_verified() || businessId.isKfmb_verified()) {
                // Business is not an unverified Kenyan one, no need to display
                Utils.doNothing();
            } else {
                // Business is in Kenya and not verified
                if (!session.getIsContractorCancelledVerificationRemindersForCurrentSession()) {
                    // Display
                    IbuildAppCompatActivity.displayDialogueToForceContractorToVerifyNCA_KFMB(mContext.getString(R.string.get_verified), mContext.getString(R.string.nca_verify_your_contractor_account), mContext);
                } else {
                    Utils.doNothing();
                }
            }
        }
    }

    /**
     * Reads only the "milestone" object. checkAgain, functionType and errorString are passed only
     * to the exception handler. The result is the rating as text, such as "4.0".
     */
    public static String getContractorRatingForList(Boolean checkAgain, String functionType, String roleType, String errorString, JSONObject oldData) {
        double finalRating = 0;
        JSONObject dataMain = null;
        try {
            dataMain = oldData.optJSONObject("milestone");
            RatingType ratingVariable = RatingType._OTHER;
            if (roleType.contains("overral")) {
                ratingVariable = RatingType.avg_overall;
            }
            // These are separate ifs, so the last matching substring wins: "overral_speed" selects
            // speed, not overall.
            if (roleType.contains("speed")) {
                ratingVariable = RatingType.avg_speed;
            }
            if (roleType.contains("quality")) {
                ratingVariable = RatingType.avg_quality;
            }
            if (roleType.contains("profess")) {
                ratingVariable = RatingType.avg_professionalism;
            }
            if (roleType.contains("responsi")) {
                ratingVariable = RatingType.avg_responsiveness;
            }
            if (roleType.contains("court")) {
                ratingVariable = RatingType.avg_courtesy;
            }
            if (roleType.contains("relia")) {
                ratingVariable = RatingType.avg_reliability;
            }
            if (ratingVariable == RatingType.avg_overall) {
                if (dataMain != null) {
                    Iterator<String> keys = dataMain.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = dataMain.getString(key);
                        // Any key whose lowercase name contains "profess", "quali" or "spee" is
                        // added, so extra keys matching these pieces are counted too.
                        if (key.toLowerCase().contains("profess") || key.toLowerCase().contains("quali") || key.toLowerCase().contains("spee")) {
                            if (!value.equals("0")) {
                                finalRating = finalRating + Double.parseDouble(value);
                            }
                        }
                    }
                    finalRating = finalRating / 3;
                    // The overall score is rounded to a whole number: 13 / 3 ≈ 4.33 becomes 4.0.
                    finalRating = Math.round(finalRating);
                }
            } else {
                // A missing key throws JSONException, which is handled and leaves 0.
                if (dataMain != null)
                    finalRating = Double.parseDouble(dataMain.getString(ratingVariable.toKey()));
            }
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, checkAgain, functionType, roleType, errorString, oldData, oldData, dataMain);
        }

        return String.valueOf(finalRating);
    }

    /**
     * Maps display names to bank codes. A new HashMap is built on each call, so iteration order is
     * not the order of these puts.
     */
    public static Map<String, String> getiPayBanks() {
        Map<String, String> listOfBanks = new HashMap<>();
        listOfBanks.put("KCB", "01");
        listOfBanks.put("Co-operative Bank of Kenya Limited", "000");
        listOfBanks.put("Equity Bank", "68");
        return listOfBanks;
    }

    /**
     * Same shape as getiPayBanks with a longer list; callers look codes up by display name, so
     * names must match these keys exactly.
     */
    public static Map<String, String> getJengaBanks() {
        Map<String, String> listOfBanks = new HashMap<>();
        listOfBanks.put("KCB", "01");
        listOfBanks.put("Standard Chartered Bank", "02");
        listOfBanks.put("Barclays Bank of Kenya Limited", "03");
        listOfBanks.put("Commercial Bank of Africa Limited", "07");
        listOfBanks.put("Equity Bank Ltd", "68");
        listOfBanks.put("Co-operative Bank of Kenya Limited", "11");
        listOfBanks.put("Family Bank Ltd", "70");
        listOfBanks.put("National Bank of Kenya Limited", "12");
        listOfBanks.put("Stanbic Bank Kenya Limited", "31");
        listOfBanks.put("I&M Bank Limited", "57");
        listOfBanks.put("M-Oriental Bank Limited", "14");
        listOfBanks.put("Citibank N A", "16");
        listOfBanks.put("Prime Bank Limited", "10");
        listOfBanks.put("Habib Bank Limited", "08");
        listOfBanks.put("Bank of Baroda (Kenya Limited)", "06");
        listOfBanks.put("Habib Bank A G  Zurich", "17");
        listOfBanks.put("Middle East Bank Kenya Limited", "18");
        listOfBanks.put("Bank of  Africa Kenya Limited", "19");
        listOfBanks.put("Consolidated Bank of Kenya Limited", "23");
        listOfBanks.put("Credit Bank Limited", "25");
        listOfBanks.put("Trans-National Bank Limited", "26");
        listOfBanks.put("Chase Bank Limited", "30");
        listOfBanks.put("African Banking Corp. Bank Ltd", "35");
        listOfBanks.put("NIC Bank Limited", "41");
        listOfBanks.put("ECO Bank Limited", "43");
        listOfBanks.put("Spire Bank Ltd", "49");
        listOfBanks.put("Paramount Universal Bank Limited", "50");
        listOfBanks.put("Jamii Bora Bank", "51");
        listOfBanks.put("Guaranty Trust Bank ( Kenya) Ltd.", "53");
        listOfBanks.put("Victoria Commercial Bank Limited", "54");
        listOfBanks.put("Guardian Bank Limited", "55");
        listOfBanks.put("Development Bank of Kenya Limited", "59");
        listOfBanks.put("SBM Bank Kenya Limited", "60");
        listOfBanks.put("Housing Finance Bank", "61");
        listOfBanks.put("Mayfair Bank Limited", "65");
        listOfBanks.put("Sidian Bank Limited", "66");
        listOfBanks.put("Gulf African Bank Ltd", "72");
        listOfBanks.put("First Community Bank", "74");
        listOfBanks.put("DIB BANK LIMITED", "75");
        listOfBanks.put("UBA Kenya Bank Ltd", "76");
        listOfBanks.put("KENYA WOMEN MICROFINANCE BANK LT", "78");
        listOfBanks.put("Faulu Microfinance Bank Ltd", "79");
        return listOfBanks;
    }

    /**
     * The request code MapsLocationActivity's result comes back under, unless a caller passes its
     * own id.
     */
    public static final int PLACES_AUTOCOMPLETE_REQUEST_CODE = 5050;

    public static void openPlacePickerNew(Activity hostActivity, String markerTitle) {
        openPlacePickerNew(hostActivity, null, PLACES_AUTOCOMPLETE_REQUEST_CODE, markerTitle);
    }

    public static void openPlacePickerNew(Fragment hostFragment, String markerTitle) {
        openPlacePickerNew(null, hostFragment, PLACES_AUTOCOMPLETE_REQUEST_CODE, markerTitle);
    }

    public static void openPlacePickerNew(Activity hostActivity) {
        openPlacePickerNew(hostActivity, null, PLACES_AUTOCOMPLETE_REQUEST_CODE, (String)null);
    }

    public static void openPlacePickerNew(Fragment hostFragment) {
        // Uses the shared request code with the default marker title.
        openPlacePickerNew(hostFragment, PLACES_AUTOCOMPLETE_REQUEST_CODE);
    }


    public static void openPlacePickerNew(Fragment hostFragment, int requestId) {
        openPlacePickerNew(null, hostFragment, requestId, (String)null);
    }
    /**
     * When both hosts are given, the fragment's context and the fragment's startActivityForResult
     * are used. No usable context throws IllegalStateException through ExceptionHandler.except.
     */
    private static void openPlacePickerNew(
            Activity hostActivity,
            Fragment hostFragment,
            int requestId,
            String markerTitle)
    {
        Context hostContext = null;

        if (hostActivity != null)
            hostContext = hostActivity;

        if (hostFragment != null)
            hostContext = hostFragment.getContext();

        if (hostContext == null) {
            IllegalStateException
                    ex = new IllegalStateException("Context cannot be null");
            throw ExceptionHandler.except(ex, hostActivity, hostFragment, requestId, markerTitle);
        }

        // A null title falls back to the is_this_pin_in_the_correct_location string from the
        // host's context.
        if (markerTitle == null)
            markerTitle = hostContext.getString(R.string.is_this_pin_in_the_correct_location);

        Intent intent = new Intent(hostContext, MapsLocationActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.title, markerTitle);
        // Starting from the fragment lets the fragment receive the result; otherwise the activity
        // receives it.
        if (hostFragment != null)
            Utils.startActivityForResult(hostFragment, intent, requestId);
        else
            Utils.startActivityForResult(hostActivity, intent, requestId);

    }

}
