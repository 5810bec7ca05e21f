/*
 * Runs a one-screen, multi-step flow for adding another account role, and optionally a business,
 * to a signed-in user. It also keeps phone-number login, code verification, registration and
 * password-reset steps. A static pageNumber records which step is showing. Each navigateTo...
 * method sets that number, reconfigures the shared input box, and calls the
 * handlePage...Visibilities helpers to hide the other steps' views. NEXTButtonClick switches on
 * pageNumber to validate input and start the next request or step. Volley requests for roles,
 * businesses, sign-up and reset end in checkLogin, whose response logInFromNormalLogin turns into
 * a session and a destination screen. Firebase phone-auth callbacks reach the same steps through
 * updateUI.
 */
package global.ibuild.modules.users_locations.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.RoleType;
import global.ibuild.libraries.enums.SpokenLanguage;
import global.ibuild.modules.main_files.adapters.UserRolesAdapter;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.Businesses_Model;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends a location-aware base activity; checkLogin hands its parameter map to the inherited
 * recordLastLocation before sending it.
 */
public class AddUserAccountActivity extends IbuildLocatingAppCompatActivity {

    /**
     * Used as the log tag for every response this activity logs.
     */
    private static String TAG = AddUserAccountActivity.class.getSimpleName();
    /**
     * Passed as is to AppConfig.isTableExisting in onCreate; this class does not assign it.
     */
    private SQLiteDatabase database;
    private iBUILDTextView slogantwo, entermobile, entermobilestart, forgotPassword, noAccount;
    /**
     * Static, so one text view reference is shared by every instance and is visible outside the
     * class. Every step writes inline validation messages into it, and most visibility helpers
     * hide it again.
     */
    public static iBUILDTextView errorMessage;
    private iBUILDEditText welcomeScreenMainINPUT, firstNameInput, lastNameInput;
    private Spinner townsSpinner;
    private ImageView flag, navigation_icon_back;
    private LinearLayout bottom_layout_options, wholeWelcomeLayout, topLayoutTaglineLogo, bottomLayoutMobile,
            navigation_top_layout, fab_bottom_layout, extraInfoLayout, namesLayout;
    private View welcomeScreenView;
    private RecyclerView userRolesRECYCLERVIEW;

    // Declaring Your View and Variables
    private SessionManager session;
    /**
     * Main "next" button. Both floating buttons call NEXTButtonClick, and MyTextWatcher shows only
     * one of them at a time.
     */
    public static FloatingActionButton navigationFab;
    /**
     * Second "next" button. It is shown through handleExtraDetailsAndFABVisibilities when the
     * watched input has text.
     */
    public static FloatingActionButton navigationFabExtra;
    private SweetAlertDialog pDialog;
    /**
     * UI states fed to updateUI by the Firebase verification callbacks and the sign-in listener.
     * Only CODE_SENT, SIGNIN_FAILED and SIGNIN_SUCCESS change anything on screen.
     */
    private final static int STATE_INITIALIZED = 1, STATE_CODE_SENT = 2, STATE_VERIFY_FAILED = 3, STATE_VERIFY_SUCCESS = 4,
            STATE_SIGNIN_FAILED = 5, STATE_SIGNIN_SUCCESS = 6;
    /**
     * Step codes used across the flow: 1, 2 (mobile), 3 (password), 4, 5 (verify code), 52 (reset
     * code), 6 (names), 61 (role list), 62 (business name), 7 (email), 8 (new password) and 82
     * (reset password). Being static, the value outlives an activity instance, so onCreate sets it
     * to 61 before anything reads it.
     */
    private static int pageNumber = 1;
    /**
     * Chooses how an entered code is checked. When true it goes through a Firebase credential
     * using mVerificationId; when false it is compared with
     * session.getRegistrationVerificationCode(). Static, so it also persists across instances.
     */
    private static Boolean isUsedFirebaseForVerification = false;

    //FIREBASE RELATED
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Set by onCodeSent and read by verifyIncomingCode. Static, so a later instance can still see
     * the last id received.
     */
    private static String mVerificationId;
    /**
     * Built in initializeFirebaseAuthentication. The same object is reused by
     * resendVerificationCode, so that method is only meaningful after initialization.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Stays null until initializeFirebaseAuthentication runs. updateUI(int) dereferences it, so
     * the Firebase callbacks must only fire after that method has assigned it.
     */
    private FirebaseAuth mAuth;
    /**
     * Bundle key under which onSaveInstanceState stores mVerificationInProgress and
     * onRestoreInstanceState reads it back.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    /**
     * Starts as the session's default country and changes when the user picks from
     * selectCountryDialog. NEXTButtonClick step 2 switches on it to format the entered number.
     */
    private ClientCountry countrySelected;
    /**
     * Display prefix built as "+" plus the country's dial code. For a dial code of "27" it holds
     * "+27".
     */
    private String countryCodeSelected;
    private Boolean userIsResettingPassword = false;
    /**
     * userMobileNumber keeps the number in local form for display and reset calls.
     * userMobileNumberToFirebase holds the "+code" form used for Firebase, the users lookup,
     * sign-up and reset. codeEntered is what getVerificationCodeEntered returns.
     */
    private String userMobileNumber = "", userMobileNumberToFirebase = "", userPassword = "", passwordResetCode = "", userFirstName = "",
            userLastName = "", userEmail = "", codeEntered = "",
            companyName;
    /**
     * Copied from the session at step 61. Sent as role_id by registerUser and addUserRole, and as
     * the roles array by registerBusiness.
     */
    private ID.Role userRoleSelectedID;
    private Roles_Model userRoleSelected;
    /**
     * True between startPhoneNumberVerification and either Firebase completion or failure. It is
     * saved and restored across configuration changes.
     */
    private boolean mVerificationInProgress = false;
    /**
     * This reset flag is the one read by navigateToPageFiveREGISTERverifymobile and updateUI. It
     * picks between the reset-code wording and new-password step on one side, and the verification
     * wording and role step on the other.
     */
    private Boolean isUserResettingPassword = false;
    /**
     * Roles the user may still add. processUserRoles rebuilds it and
     * handleRecyclerPreviousLocations hands it to the adapter.
     */
    private ArrayList<Roles_Model> arraylistUserRoles = new ArrayList<>();

    /**
     * Builds the views, wires every click listener, then opens the role list step and loads the
     * available roles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All steps share this single layout; moving between steps only toggles visibility and
        // rewrites texts.
        setContentView(R.layout.activity_welcomescreen_main_user);

        // Reads mVerificationInProgress back from a recreated instance before any view is set up.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }


        // Pans the window instead of resizing it when the keyboard opens, so the layout does not
        // reflow under the input.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // One progress dialog is reused by every request. Each caller sets its title before
        // showing it, and the response or error listener hides it.
        pDialog = new SweetAlertDialog(AddUserAccountActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        // Lets the user dismiss the progress dialog while a request is still pending.
        this.pDialog.setCancelable(true);

        //CREATE A TABLE IN THE DATABASE
        if (AppConfig.isTableExisting(database, this, "BUSINESSESDATASTRING")) {
            // Table already exists, so nothing is created.
            Utils.doNothing();
        } else {
            // Creates the BUSINESSESDATASTRING table with an _id column and a realData column the
            // first time this screen runs.
            AppConfig.createTable(this, "BUSINESSESDATASTRING", "_id", "realData");
        }

        // Session Manager
        session = SessionManager.session();
        // Clears session flags so the role step starts fresh. NEXTButtonClick step 61 refuses to
        // continue until IsUserSelectedUserRole becomes true again.
        session.setUserJustResetPassword(false);
        session.setIsUserSelectedUserRole(false);

        // Seeds the country from the session default. A value such as dial code "1" produces the
        // prefix "+1".
        this.countrySelected = session.defaultUserCountry();
        this.countryCodeSelected = "+" + this.countrySelected.dialCode();

        //Page One Declarations
        LinearLayout initialisingLayout = findViewById(R.id.initialising_layout);
        iBUILDTextView message = findViewById(R.id.message);
        iBUILDButton checkConnectionBTN = findViewById(R.id.check_connection_btn);
        // The connection-check panel in this layout is never used by this flow, so it is hidden at
        // once.
        initialisingLayout.setVisibility(View.GONE);

        iBUILDTextView slogan = findViewById(R.id.slogan_welcome_screen);
        slogantwo = findViewById(R.id.slogantwo);
        entermobile = findViewById(R.id.mobile_number_text);
        errorMessage = findViewById(R.id.error_message_pagetwo);
        // Starts hidden; showErrorMessage and the validators make it visible when input is
        // rejected.
        errorMessage.setVisibility(View.GONE);
        entermobilestart = findViewById(R.id.country_code);
        wholeWelcomeLayout = findViewById(R.id.whole_welcome_layout);
        iBUILDTextView mainMessage = findViewById(R.id.main_title_welcome_screen);
        iBUILDTextView sloganThree = findViewById(R.id.slogantwo_streets);
        topLayoutTaglineLogo = findViewById(R.id.logo_tagline_layout);
        bottomLayoutMobile = findViewById(R.id.layout_welcome_bottom);
        navigation_top_layout = findViewById(R.id.layout_navigation_top);
        fab_bottom_layout = findViewById(R.id.layout_fab_bottom);
        navigation_icon_back = findViewById(R.id.back_icon);
        flag = findViewById(R.id.flag);

        welcomeScreenView = findViewById(R.id.welcome_view);

        welcomeScreenMainINPUT = findViewById(R.id.mobile_number_input);

        // This is the only view given a MyTextWatcher, so only the mobile_number_input branch of
        // its switch handles this screen's typing.
        welcomeScreenMainINPUT.addTextChangedListener(new MyTextWatcher(welcomeScreenMainINPUT));

        navigationFab = findViewById(R.id.fab_one);
        navigationFabExtra = findViewById(R.id.fab_two);
        extraInfoLayout = findViewById(R.id.layout_extra_info);
        // Hidden until a visibility helper computes that the extra button or one of the two links
        // should appear.
        extraInfoLayout.setVisibility(View.GONE);
        RadioGroup radioRole = findViewById(R.id.radioGroup1);
        RadioButton customerRB = findViewById(R.id.customer_radio);
        RadioButton workerRB = findViewById(R.id.worker_radio);
        RadioButton contractorRB = findViewById(R.id.contractor_radio);
        RadioButton lenderRB = findViewById(R.id.lender_radio);
        RecyclerView streetsLayout = findViewById(R.id.streets_recyclerview);
        userRolesRECYCLERVIEW = findViewById(R.id.user_roles_recyclerview);
        // Shown only by handlePageSixOneVisibilities(true), which is the role step.
        userRolesRECYCLERVIEW.setVisibility(View.GONE);
        townsSpinner = findViewById(R.id.town_spinner);
        streetsLayout.setVisibility(View.GONE);
        iBUILDButton processRegardlessBTN = findViewById(R.id.process_regardless_btn);
        // The streets list, its container and this button all belong to the shared layout but play
        // no part here, so they stay hidden.
        processRegardlessBTN.setVisibility(View.GONE);

        LinearLayout streetsLayoutPlusText = findViewById(R.id.streets_layout);
        streetsLayoutPlusText.setVisibility(View.GONE);
        bottom_layout_options = findViewById(R.id.layout_bottom_options);
        forgotPassword = findViewById(R.id.forgot_password);
        noAccount = findViewById(R.id.have_no_account);
        namesLayout = findViewById(R.id.names_input_layout);
        firstNameInput = findViewById(R.id.first_name_input);
        lastNameInput = findViewById(R.id.last_name_input);

        //Font
        Typeface myFont = AppConfig.getAppFont(this);
        mainMessage.setTypeface(myFont);
        slogan.setTypeface(myFont);
        slogantwo.setTypeface(myFont);
        entermobile.setTypeface(myFont);
        sloganThree.setTypeface(myFont);
        entermobilestart.setTypeface(myFont);
        errorMessage.setTypeface(myFont);
        forgotPassword.setTypeface(myFont);
        noAccount.setTypeface(myFont);
        firstNameInput.setTypeface(myFont);
        lastNameInput.setTypeface(myFont);
        message.setTypeface(myFont);
        checkConnectionBTN.setTypeface(myFont);
        welcomeScreenMainINPUT.setTypeface(myFont);
        customerRB.setTypeface(myFont);
        workerRB.setTypeface(myFont);
        contractorRB.setTypeface(myFont);
        lenderRB.setTypeface(myFont);
        processRegardlessBTN.setTypeface(myFont);

        // Tapping the mobile prompt opens the number entry step (2).
        entermobile.setOnClickListener(new IbuildClickListener(this, entermobile) {
            @Override
            public void Click(View v) {
                navigateToPageTwo();
            }
        });

        // View.setOnClickListener keeps only the last listener set, so the country dialog listener
        // assigned further down replaces this one.
        flag.setOnClickListener(new IbuildClickListener(this, flag) {
            @Override
            public void Click(View v) {
                navigateToPageTwo();
            }
        });

        // Only acts while page 1 is showing; on every other page a tap on this layout does
        // nothing.
        bottomLayoutMobile.setOnClickListener(new IbuildClickListener(this, bottomLayoutMobile) {
            @Override
            public void Click(View v) {
                switch (pageNumber) {
                    case 1:
                        navigateToPageTwo();
                        break;
                }
            }
        });

        // Replaced later in onCreate by the country dialog listener, for the same reason as the
        // flag listener.
        entermobilestart.setOnClickListener(new IbuildClickListener(this, entermobilestart) {
            @Override
            public void Click(View v) {
                navigateToPageTwo();
            }
        });

        // The back arrow follows the same rule as the hardware back button: step 62 returns to 61,
        // and anything else leaves.
        navigation_icon_back.setOnClickListener(new IbuildClickListener(this, navigation_icon_back) {
            @Override
            public void Click(View v) {
                navigateToRelevantPAGE();
            }
        });

        // Once the main input gains focus, the window asks for the keyboard to stay visible.
        welcomeScreenMainINPUT.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // The visible "next" button always defers to NEXTButtonClick, which decides what to do
        // from pageNumber.
        navigationFab.setOnClickListener(new IbuildClickListener(this, navigationFab) {
            @Override
            public void Click(View v) {
                NEXTButtonClick();
            }
        });

        // Same action as navigationFab, so whichever button MyTextWatcher shows behaves
        // identically.
        navigationFabExtra.setOnClickListener(new IbuildClickListener(this, navigationFabExtra) {
            @Override
            public void Click(View v) {
                NEXTButtonClick();
            }
        });

        // One link with several meanings depending on the step. On 3 it starts a Firebase password
        // reset, on 5 it resends the code, on 52 it asks the server for a reset code, and on 7 it
        // only shows the terms text.
        forgotPassword.setOnClickListener(new IbuildClickListener(this, forgotPassword) {
            @Override
            public void Click(View v) {
                //CHECK WHICH PAGE IS SHOWING
                if (pageNumber == 3) {
                    // Stores the number as both the registration number and the username.
                    // checkLogin later sends session.getUsername(), not its own arguments.
                    session.setRegistrationPhoneNumber(userMobileNumber);
                    session.setUsername(userMobileNumber);

                    // Both flags are raised. navigateToPageFive reads isUserResettingPassword to
                    // word the code prompt, and updateUI reads it to choose the new-password step
                    // after sign-in.
                    userIsResettingPassword = true;
                    isUserResettingPassword = true;

                    pDialog.setTitleText(getString(R.string.sending_password_reset_code___));
                    Utils.showDialog(pDialog);

                    //SEND CODE TO VALIDATE MOBILE
                    initializeFirebaseAuthentication();

                    // Must come after initializeFirebaseAuthentication, which is what assigns
                    // mAuth. Signing out clears any earlier Firebase user before the new code is
                    // used.
                    mAuth.signOut();
                    // From here on, step 5 verifies codes through Firebase instead of comparing
                    // them with the session copy.
                    isUsedFirebaseForVerification = true;
                }

                // On the email step this link only carries the terms text, so a tap is ignored.
                if (pageNumber == 7) {
                    Utils.doNothing();
                }

                // Resending reuses the token saved by onCodeSent, which keeps the same Firebase
                // verification going. Without Firebase it falls back to sendVerificationCode.
                if (pageNumber == 5) {
                    if (isUsedFirebaseForVerification) {
                        pDialog.setTitleText(getString(R.string.resending_code___));
                        Utils.showDialog(pDialog);
                        resendVerificationCode(userMobileNumberToFirebase, mResendToken);
                    } else {
                        sendVerificationCode(userMobileNumber);
                    }
                }

                // On the reset-code step the server is asked again for a reset code for
                // userMobileNumber.
                if (pageNumber == 52) {
                    sendPasswordResetCode(userMobileNumber);
                }
            }
        });

        // Registration entry point. Firebase phone verification is used when Play Services is
        // available; otherwise it falls back to sendVerificationCode.
        noAccount.setOnClickListener(new IbuildClickListener(this, noAccount) {
            @Override
            public void Click(View v) {
                if (isGooglePlayServicesAvailableAndUpdated()) {
                    // Clears the reset flag so the code prompt and the post-sign-in step use the
                    // registration path.
                    isUserResettingPassword = false;

                    pDialog.setTitleText(getString(R.string.sending_verification_code___));
                    Utils.showDialog(pDialog);

                    //SEND CODE TO VALIDATE MOBILE
                    initializeFirebaseAuthentication();

                    mAuth.signOut();
                    isUsedFirebaseForVerification = true;

                } else {
                    // Without Play Services, code checks compare against the session copy instead
                    // of Firebase.
                    isUsedFirebaseForVerification = false;
                    sendVerificationCode(userMobileNumber);
                }

            }
        });

        // Final listener for the flag: it opens the country picker.
        flag.setOnClickListener(new IbuildClickListener(this, flag) {
            @Override
            public void Click(View v) {
                selectCountryDialog();
            }
        });

        // Final listener for the country-code text: it also opens the country picker.
        entermobilestart.setOnClickListener(new IbuildClickListener(this, entermobilestart) {
            @Override
            public void Click(View v) {
                selectCountryDialog();
            }
        });

        // Maps each radio button to a role model. The group itself is hidden just below, so role
        // choice in this flow comes from the session, read at step 61.
        Utils.setOnCheckedChangeListener(radioRole, (group, checkedId) -> {
            switch (checkedId) {
                case R.id.contractor_radio:
                    userRoleSelected = AppConfig.contractor;
                    break;
                case R.id.customer_radio:
                    userRoleSelected = AppConfig.customer;
                    break;
                case R.id.lender_radio:
                    userRoleSelected = AppConfig.lender;
                    break;
                case R.id.worker_radio:
                    userRoleSelected = AppConfig.worker;
                    break;
            }
        });

        radioRole.setVisibility(View.GONE);

        // Sets the step before navigating. The navigate call sets it again, so both agree on 61.
        pageNumber = 61;
        navigateToPageSixOneUserTypes();

        // Cached roles are rendered straight away when present. The list is then always refreshed
        // from the server, and processUserRoles runs a second time on that response.
        if (session.getAllUserRolesData() == null) {
            getUserRoles();
        } else {
            processUserRoles(session.getAllUserRolesData());
            getUserRoles();
        }
    }

    /**
     * Lists the localized country names and applies the chosen one to the flag, prefix and
     * countrySelected.
     */
    private void selectCountryDialog() {
        // setup the alert builder
        CharSequence[] countries = ClientCountry.localizations(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_your_country));
        builder.setItems(countries, (dialog, selectedIndex) -> {
            // Indexes ClientCountry.values() with the dialog position. This relies on
            // localizations() returning its labels in the same order as values().
            AddUserAccountActivity.this.countrySelected = ClientCountry.values()[selectedIndex];
            // Rebuilds the "+code" prefix for the newly chosen country; NEXTButtonClick reads
            // countrySelected when the number is submitted.
            countryCodeSelected = "+" + AddUserAccountActivity.this.countrySelected.dialCode();
            flag.setImageResource(AddUserAccountActivity.this.countrySelected.flag());
            entermobilestart.setText(countryCodeSelected);
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Normalizes a stored or entered number to "+code" form using the session's user country, so
     * two spellings of one number compare equal. With dial code "27": "712345678", "0712345678"
     * and "27712345678" all become "+27712345678". Numbers that already start with "+", or with
     * any other digit, are returned unchanged.
     */
    private String reformatMobileNumber(String userMobileNumber) {
        String countryCodeWithoutPlus = session.getUserCountry().dialCode();
        String countryCode = "+" + countryCodeWithoutPlus;

        // Tested before the dial-code branch. If a dial code itself began with "7", numbers
        // starting with it would be handled here.
        if (userMobileNumber.startsWith("7")) {
            userMobileNumber = countryCode + userMobileNumber;
        } else if (userMobileNumber.startsWith("07")) {
            // replaceFirst only drops the first "0", leaving the rest of the number intact.
            userMobileNumber = countryCode + userMobileNumber.replaceFirst("0", "");
        } else if (userMobileNumber.startsWith(countryCodeWithoutPlus)) {
            // replaceFirst takes a regular expression; dial codes are plain digits, so the match
            // is literal.
            userMobileNumber = countryCode + userMobileNumber.replaceFirst(countryCodeWithoutPlus, "");
        }

        return userMobileNumber;
    }

    /**
     * Central handler for both "next" buttons. It hides the keyboard, then validates and advances
     * according to pageNumber.
     */
    private void NEXTButtonClick() {
        hideKeyboard();

        switch (pageNumber) {
            // The welcome page advances through taps on its views, so "next" does nothing here.
            case 1:
                break;

            case 2:
                // Only numbers of 9 to 14 characters get this far. The formatting below depends on
                // the country chosen in the picker.
                if (isPhoneNumberValid()) {
                    String enteredMobileNo = this.welcomeScreenMainINPUT.getText().toString();
                    String countryCodeWithoutPlus = this.countrySelected.dialCode();
                    String countryCode = "+" + countryCodeWithoutPlus;
                    // Countries without a case here leave userMobileNumber and
                    // userMobileNumberToFirebase at their previous values.
                    switch (this.countrySelected) {
                        case USA:
                            // Whichever branch is taken, the code is prepended; only a leading
                            // "02" loses its zero. For example, "0212..." becomes countryCode +
                            // "212...". userMobileNumber is not updated for this country.
                            if (enteredMobileNo.startsWith("2")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            } else if (enteredMobileNo.startsWith("02")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst("0", "");
                            } else {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            }
                            break;

                        case KENYA:
                            // Local form gets a leading zero when the user left it off:
                            // "712345678" becomes "0712345678". Anything else is kept as typed.
                            if (enteredMobileNo.startsWith("7")) {
                                this.userMobileNumber = "0" + enteredMobileNo;
                            } else {
                                this.userMobileNumber = enteredMobileNo;
                            }

                            // Firebase form: "7..." and "07..." both become countryCode + "7...".
                            // Input starting with the dial code has the code moved behind a "+".
                            // Any other input is sent as typed, without a "+".
                            if (enteredMobileNo.startsWith("7")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            } else if (enteredMobileNo.startsWith("07")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst("0", "");
                            } else if (enteredMobileNo.startsWith(countryCodeWithoutPlus)) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst(countryCodeWithoutPlus, "");
                            } else {
                                this.userMobileNumberToFirebase = enteredMobileNo;
                            }
                            break;

                        case NIGERIA:
                            // Same rule as the USA case: the code is always prepended, and a
                            // leading "02" first loses its zero.
                            if (enteredMobileNo.startsWith("2")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            } else if (enteredMobileNo.startsWith("02")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst("0", "");
                            } else {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            }
                            break;

                        case SOUTH_AFRICA:
                            // Same local-form rule as Kenya: a missing leading zero is added.
                            if (enteredMobileNo.startsWith("7")) {
                                this.userMobileNumber = "0" + enteredMobileNo;
                            } else {
                                this.userMobileNumber = enteredMobileNo;
                            }

                            // The prefix test here uses the literal "27", while the removal uses
                            // dialCode(). When dialCode() is "27", "27821234567" becomes
                            // countryCode + "821234567".
                            if (enteredMobileNo.startsWith("7")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            } else if (enteredMobileNo.startsWith("07")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst("0", "");
                            } else if (enteredMobileNo.startsWith("27")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst(countryCodeWithoutPlus, "");
                            } else {
                                this.userMobileNumberToFirebase = enteredMobileNo;
                            }
                            break;

                        case INDIA:
                            // Local form is kept exactly as typed for this country.
                            this.userMobileNumber = enteredMobileNo;

                            // Prefix rules mirror the South Africa case, with the literal "91"
                            // checked before stripping dialCode().
                            if (enteredMobileNo.startsWith("7")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo;
                            } else if (enteredMobileNo.startsWith("07")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst("0", "");
                            } else if (enteredMobileNo.startsWith("91")) {
                                this.userMobileNumberToFirebase = countryCode + enteredMobileNo.replaceFirst(countryCodeWithoutPlus, "");
                            } else {
                                this.userMobileNumberToFirebase = enteredMobileNo;
                            }
                            break;
                    }

                    // The lookup below sends the "+code" form. Its listener hides the dialog and
                    // moves to step 3 or step 61.
                    pDialog.setTitleText(getString(R.string.checking_mobile___));
                    Utils.showDialog(pDialog);

                    checkMobileNumber(this.userMobileNumberToFirebase);//CHECK IF NUMBER EXISTS IN SYSTEM
                }
                break;

            // Any non-empty password is accepted locally. Whether it is correct is decided by the
            // login response.
            case 3://ENTERING ONLY PASSWORD(NOT EMAIL OR USERNAME)
                if (isPasswordEntered(welcomeScreenMainINPUT.getText().toString())) {

                    this.userPassword = welcomeScreenMainINPUT.getText().toString();

                    // checkLogin builds its request from session.getUsername() and
                    // session.getPassword(); these arguments only reach its exception report.
                    checkLogin(this.userMobileNumber, this.userPassword, false, false);
                }
                break;

            case 4://USER IS SUBMITTING EMAIL
                // Only validates the email; this step has no follow-up action.
                if (isEmailValid(welcomeScreenMainINPUT.getText().toString().trim())) {
                    Utils.doNothing();
                }
                break;


            // Strips everything but digits before checking, so "12 34-56" is checked as "123456".
            case 5://VERIFY PHONE NUMBER
                String verificationcode = getVerificationCodeEntered().replaceAll("[^0-9]", "");
                verifyIncomingCode(this, verificationcode);
                break;

            // Unlike step 5, the reset code is compared exactly as entered, without removing
            // non-digits.
            case 52://VERIFY PASSWORD RESET CODE
                verifyPasswordResetCode(getVerificationCodeEntered());
                break;

            case 6://USER HAS ENTERED BOTH NAMES
                // Both names are trimmed before the emptiness check, so names made only of spaces
                // are rejected.
                if (areBothNamesEntered(firstNameInput.getText().toString().trim(), lastNameInput.getText().toString().trim())) {
                    this.userFirstName = firstNameInput.getText().toString().trim();
                    this.userLastName = lastNameInput.getText().toString().trim();
                    navigateToPageSevenREGISTERemail();
                }
                break;

            // Role choice comes from the session, set by the role list, not from the hidden radio
            // group.
            case 61:
                this.userRoleSelected = session.getCurrentUserRole();
                this.userRoleSelectedID = session.getCurrentUserRoleID();

                // Without a fresh selection since onCreate cleared the flag, the user is asked to
                // pick a role. Customer, worker and supplier are added directly; any other role,
                // such as contractor, first needs a business name at step 62.
                if (!session.IsUserSelectedUserRole()) {
                    showErrorMessage("Kindly select the new user type you want.", false);
                } else if (userRoleSelected == AppConfig.customer || userRoleSelected == AppConfig.worker || userRoleSelected == AppConfig.supplier) {
                    //REGISTER THE USER ROLE
                    addUserRole();
                } else {
                    //NAVIGATE TO BUSINESS NAME LAYOUT
                    navigateToPageSixTwoBusinessName();
                }
                break;

            case 62:
                // Taken untrimmed. Only a completely empty box is rejected, so a name made of
                // spaces reaches registerBusiness.
                this.companyName = welcomeScreenMainINPUT.getText().toString();
                if (companyName.equals("")) {
                    showErrorMessage("Kindly enter the name of your company", false);
                } else {
                    //REGISTER NEW BUSINESS
                    registerBusiness();
                }
                break;

            case 7:
                //CHECK IF PROPER EMAIL
                if (isEmailValid(welcomeScreenMainINPUT.getText().toString().trim())) {
                    this.userEmail = welcomeScreenMainINPUT.getText().toString();
                    navigateToPageEightREGISTERpassword();
                }
                break;

            case 8:
                // The password is only checked for being non-empty before sign-up is sent.
                if (isPasswordEntered(welcomeScreenMainINPUT.getText().toString())) {
                    this.userPassword = welcomeScreenMainINPUT.getText().toString();
                    pDialog.setTitleText(getString(R.string.registering___));
                    Utils.showDialog(pDialog);
                    //REGISTER THE USER
                    registerUser(this, this.userFirstName, this.userLastName, this.userEmail, this.userMobileNumber, this.userPassword, "");
                }
                break;

            // Sends the same password as both the new password and its confirmation.
            // passwordResetCode was stored by verifyPasswordResetCode.
            case 82:
                if (isPasswordEntered(welcomeScreenMainINPUT.getText().toString())) {
                    this.userPassword = welcomeScreenMainINPUT.getText().toString();
                    ResetPassword(this.passwordResetCode, this.userMobileNumber, this.userPassword, this.userPassword);
                }
                break;
        }
    }

    /**
     * isEnter toggles the number-entry views and isError toggles the bottom links. The error text
     * ends up hidden either way, because the last line overrides what isError sets here.
     */
    private void handlePageTWOVisibilities(boolean isEnter, boolean isError) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        // Focus is requested even when hiding, so the single shared input keeps focus across
        // steps.
        welcomeScreenMainINPUT.requestFocus();

        errorMessage.setVisibility(isError ? View.VISIBLE : View.GONE);
        flag.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        entermobilestart.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        // The bottom links appear on this step only in the error case.
        bottom_layout_options.setVisibility(isError ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the welcome header, tagline and country selector of page 1.
     */
    private void handlePageONEVisibilities(boolean isEnter) {
        entermobile.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        topLayoutTaglineLogo.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        welcomeScreenView.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.requestFocus();

        flag.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        entermobilestart.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * On entry both links under the input appear (forgot password and no account). On exit both
     * links and the extra panel are hidden.
     */
    private void handlePageTHREEVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.requestFocus();
        bottom_layout_options.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);

        //TOGGLE FAB AND REGISTER VIEW VISIBILITY
        if (isEnter) {
            // Arguments: extra button hidden, links managed, forgot-password link shown,
            // no-account link shown.
            handleExtraDetailsAndFABVisibilities(false, true, true, true);
        } else {
            handleExtraDetailsAndFABVisibilities(false, true, false, false);
        }
    }

    /**
     * Email step views; no links are involved.
     */
    private void handlePageFourVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.requestFocus();

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Shows navigationFabExtra from the first flag. The two links change only when
     * isOthersVisibile is true; otherwise they keep their current state. The extra panel stays
     * visible if any of the button or link flags is true. For example, (false, false, true, false)
     * hides the extra button, leaves the links alone and shows the panel.
     */
    private void handleExtraDetailsAndFABVisibilities(boolean isFABVisible, boolean isOthersVisibile, boolean IamHavingAnAccount, boolean IdontHaveAny) {
        this.navigationFabExtra.setVisibility(isFABVisible ? View.VISIBLE : View.GONE);
        if (isOthersVisibile) {
            this.forgotPassword.setVisibility(IamHavingAnAccount ? View.VISIBLE : View.GONE);
            this.noAccount.setVisibility(IdontHaveAny ? View.VISIBLE : View.GONE);
        }

        // The panel is hidden only when every flag that could put something in it is false.
        if (!isFABVisible && !IamHavingAnAccount && !IdontHaveAny) {
            extraInfoLayout.setVisibility(View.GONE);
        } else {
            extraInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Code-entry step: forgotPassword, relabelled "resend code" by the navigate methods, is shown
     * without the no-account link.
     */
    private void handlePageFiveVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        bottom_layout_options.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);

        //TOGGLE FAB VIEW VISIBILITY
        if (isEnter) {
            handleExtraDetailsAndFABVisibilities(false, true, true, false);
        } else {
            handleExtraDetailsAndFABVisibilities(false, true, false, false);
        }
    }

    /**
     * Role step: toggles the heading and the role list.
     */
    private void handlePageSixOneVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        userRolesRECYCLERVIEW.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Business-name step reuses the shared input; the error text is cleared either way.
     */
    private void handlePageSixTwoVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        errorMessage.setVisibility(View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
    }

    /**
     * Names step: both name inputs and their container, with focus on the first name.
     */
    private void handlePageSixVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        firstNameInput.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        firstNameInput.requestFocus();
        lastNameInput.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        namesLayout.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Email step: the forgotPassword link holds the terms text here, so it is shown while the
     * no-account link stays hidden.
     */
    private void handlePageSevenVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.requestFocus();
        bottom_layout_options.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);

        //TOGGLE FAB AND REGISTER VIEW VISIBILITY
        if (isEnter) {
            handleExtraDetailsAndFABVisibilities(false, true, true, false);
        } else {
            handleExtraDetailsAndFABVisibilities(false, true, false, false);
        }
    }

    /**
     * Toggles the town spinner, which this flow's navigation methods only ever hide.
     */
    private void handlePageNineVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        townsSpinner.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Password step reuses the shared input with focus.
     */
    private void handlePageEightVisibilities(boolean isEnter) {
        slogantwo.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        welcomeScreenMainINPUT.requestFocus();

        //IF NAVIGATING FROM ERROR, DON SHOW ERROR MESSAGE
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * Top bar, back arrow and main button. Because isOthersVisibile is passed as false, the links
     * keep their state, while on entry the extra panel is forced visible through the third flag.
     */
    private void handleNavigationBarAndFabVisibilities(boolean isEnter) {
        this.navigationFab.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        this.fab_bottom_layout.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        this.navigation_icon_back.setVisibility(isEnter ? View.VISIBLE : View.GONE);
        this.navigation_top_layout.setVisibility(isEnter ? View.VISIBLE : View.GONE);

        //TOGGLE FAB AND REGISTER VIEW VISIBILITY
        if (isEnter) {
            handleExtraDetailsAndFABVisibilities(false, false, true, false);
        } else {
            handleExtraDetailsAndFABVisibilities(false, false, false, false);
        }
    }

    //PAGE NUMBER TWO ACTIVITY
    private void navigateToPageTwo() {
        // Mobile number step. Its Next path formats the number and checks it against the user
        // list.
        pageNumber = 2;

        // Animated transitions run only on devices AppConfig considers strong enough; other
        // devices switch views instantly.
        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.enter_your_mobile_number_);
        welcomeScreenMainINPUT.setHint(R.string.write_here___);
        // Prefills any number remembered from earlier, so going back and forth keeps what was
        // typed.
        if (userMobileNumber != null) {
            if (userMobileNumber.equals("")) {
                welcomeScreenMainINPUT.setText("");
            } else {
                welcomeScreenMainINPUT.setText(userMobileNumber);
            }

        }
        // Numeric keyboard, with the caret moved to the end of any prefilled text.
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_CLASS_NUMBER);//INPUTING NUMBERS
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());


        // Hides every other step's views first, then shows step 2.
        handlePageONEVisibilities(false);
        handlePageTHREEVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageSixOneVisibilities(false);
        handlePageTWOVisibilities(true, false);

        // Moves the input area to the top with a 40 px top margin; LinearLayout margins are in
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        params.topMargin = 40;
        params.bottomMargin = 0;
        bottomLayoutMobile.setLayoutParams(params);

        // The keyboard is asked for 700 ms later through a Handler on the main looper, after the
        // focus change has been applied.
        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);

        //SHOW THE NAVIGATION BAR
        handleNavigationBarAndFabVisibilities(true);
    }

    //PAGE THREE ACTIVITY
    private void navigateToPageThree(String slogan, String messageOnBox) {
        // Password step for an existing number; the slogan and hint come from checkMobileNumber.
        pageNumber = 3;
        // Clears this reset flag on every entry to the password step.
        this.userIsResettingPassword = false;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }

        slogantwo.setText(slogan);
        welcomeScreenMainINPUT.setHint(messageOnBox);
        welcomeScreenMainINPUT.setText("");
        // Masks the password while typing.
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());
        // The link under the input is relabelled back to "forgot password", because the code steps
        // reuse it as "resend code".
        forgotPassword.setText(R.string.i_forgot_my_password);

        handlePageTWOVisibilities(false, false);
        handlePageFourVisibilities(false);
        handlePageTHREEVisibilities(true);
        handleNavigationBarAndFabVisibilities(true);

        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);

    }

    //PAGE FIVE ACTIVITY
    private void navigateToPageFiveREGISTERverifymobile() {
        // Code-entry step shown after Firebase reports the code was sent.
        pageNumber = 5;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }

        // Picks the reset or verification wording; both show userMobileNumber in local form.
        if (this.isUserResettingPassword) {
            slogantwo.setText(getString(R.string.enter_password_reset_code_with_arg, this.userMobileNumber));
        } else {
            slogantwo.setText(getString(R.string.enter_verification_code_with_arg, this.userMobileNumber));
        }

        welcomeScreenMainINPUT.setHint(R.string.res_37638);
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_CLASS_NUMBER);//INPUTING NUMBERS
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());
        // The same link now resends the code; the click handler checks pageNumber == 5 for that
        // meaning.
        forgotPassword.setText(R.string.resend_code);

        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageFiveVisibilities(true);
        // Hides other steps, then shows the code-entry views and navigation.
        handleNavigationBarAndFabVisibilities(true);
    }

    //PAGE FIVE TWO PASSWORD RESET ACTIVITY
    private void navigateToPageFiveTwoPASSWORDRESETentercode() {
        // Reset-code step for the server-generated code. Its Next path goes to
        // verifyPasswordResetCode.
        pageNumber = 52;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }

        slogantwo.setText(getString(R.string.enter_password_reset_code_with_arg, this.userMobileNumber));
        welcomeScreenMainINPUT.setHint(R.string.res_37638);
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_CLASS_NUMBER);//INPUTING NUMBERS
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());
        // "Resend" here goes to sendPasswordResetCode through the pageNumber == 52 branch.
        forgotPassword.setText(R.string.resend_code);

        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageFiveVisibilities(true);

        handleNavigationBarAndFabVisibilities(true);
    }

    //PAGE SIX ONE User Types ACTIVITY
    private void navigateToPageSixOneUserTypes() {
        // Role-list step, which is also the starting step of this activity.
        pageNumber = 61;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.what_type_of_account_would_you_like_to_add_);

        //WHICH PAGES TO HIDE
        handlePageONEVisibilities(false);
        // Several helpers are called twice; each only sets visibility, so repeating them changes
        // nothing.
        handlePageTHREEVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSevenVisibilities(false);
        handlePageEightVisibilities(false);
        handlePageSixVisibilities(false);

        // Shows the role list after everything else has been hidden.
        handlePageSixOneVisibilities(true);

        //WHICH PAGES TO SHOW
        handleNavigationBarAndFabVisibilities(true);
        // Both "next" buttons are forced visible after handleNavigationBarAndFabVisibilities hid
        // the extra one. The role step has no text input for MyTextWatcher to toggle them.
        navigationFab.setVisibility(View.VISIBLE);
        navigationFabExtra.setVisibility(View.VISIBLE);


    }

    //PAGE SIX TWO Business Name ACTIVITY
    private void navigateToPageSixTwoBusinessName() {
        // Business-name step for roles that need a business.
        pageNumber = 62;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.please_enter_the_business_name_);

        //EDITTEXT
        welcomeScreenMainINPUT.setHint(R.string.i_e__juve_limited_);
        // Clears the shared input, since it may still hold a number or password from an earlier
        // step.
        welcomeScreenMainINPUT.setText("");
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_CLASS_TEXT);//INPUTING TEXT
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());

        // Hides other steps; the role list is hidden after the navigation bar is shown, then the
        // name input is revealed.
        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSevenVisibilities(false);
        handlePageEightVisibilities(false);
        handlePageSixVisibilities(false);


        handleNavigationBarAndFabVisibilities(true);
        handlePageSixOneVisibilities(false);
        handlePageSixTwoVisibilities(true);

        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);
    }

    //PAGE SEVEN ACTIVITY
    private void navigateToPageSevenREGISTERemail() {
        // Email step of registration, reached after both names are entered.
        pageNumber = 7;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.what_is_your_email_address_);
        // Builds two-colored terms text with HTML font tags and places it in the forgotPassword
        // link, which this step reuses.
        String service = "<font color=#000000>By continuing, I confirm that i have read and agreed to iBuild's </font>" +
                "<font color=#7C4DFF>Terms and Conditions of service</font>";

        forgotPassword.setText(Html.fromHtml(service));
        welcomeScreenMainINPUT.setHint(R.string.name_example_com);
        welcomeScreenMainINPUT.setText("");
        // Email keyboard variant for the shared input.
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);//INPUTING EMAIL
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());


        handlePageSixVisibilities(false);
        handlePageEightVisibilities(false);
        handlePageSixOneVisibilities(false);
        handlePageSixTwoVisibilities(false);
        handlePageSevenVisibilities(true);
        handleNavigationBarAndFabVisibilities(true);

        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);

    }

    //PAGE EIGHT ACTIVITY
    private void navigateToPageEightREGISTERpassword() {
        // New-account password step. Its Next path calls registerUser.
        pageNumber = 8;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.protect_your_account);
        welcomeScreenMainINPUT.setHint(R.string.set_your_password);
        welcomeScreenMainINPUT.setText("");
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);//INPUTING TEXT
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());

        // Some helpers are listed twice; repeating a visibility call changes nothing.
        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSevenVisibilities(false);
        handlePageNineVisibilities(false);
        handlePageSevenVisibilities(false);
        handlePageNineVisibilities(false);

        handlePageEightVisibilities(true);
        handleNavigationBarAndFabVisibilities(true);

        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);
    }

    //PAGE EIGHT TWO NEW PASSWORD SET IN CASE RESETTING ACTIVITY
    private void navigateToPageEightTWONewPassword() {
        // New-password step after a reset code or Firebase sign-in. Its Next path calls
        // ResetPassword.
        pageNumber = 82;

        if (AppConfig.isDeviceStrongEnough()) {
            // Begin our View changes by indicating our root View, as well as the Transition we
            // wish to use
            Utils.beginDelayedTransition(wholeWelcomeLayout);
        }
        slogantwo.setText(R.string.enter_your_new_password_to_proceed);
        welcomeScreenMainINPUT.setHint(R.string.set_new_password);
        welcomeScreenMainINPUT.setText("");
        welcomeScreenMainINPUT.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);//INPUTING TEXT
        welcomeScreenMainINPUT.setSelection(welcomeScreenMainINPUT.getText().length());


        handlePageTWOVisibilities(false, false);
        handlePageTHREEVisibilities(false);
        handlePageSixVisibilities(false);
        handlePageFiveVisibilities(false);
        handlePageSevenVisibilities(false);
        handlePageNineVisibilities(false);

        handlePageEightVisibilities(true);
        handleNavigationBarAndFabVisibilities(true);

        requestFocus(welcomeScreenMainINPUT);
        new Handler().postDelayed(() -> showKeyboard(welcomeScreenMainINPUT), 700);

    }

    /**
     * Opens the dashboard and finishes this screen, so back from the dashboard does not return
     * here.
     */
    private void navigateToMainActivity() {
        Intent intent = Utils.Intent(this, DashboardActivity.class);
        Utils.startActivity(this, intent);
        finish();
    }

    /**
     * An empty or single-space code is rejected with an inline message. Otherwise the code goes
     * through Firebase or is compared with the session copy, depending on
     * isUsedFirebaseForVerification.
     */
    private void verifyIncomingCode(Context cntx, String verificationcode) {
        //See if complete verification code was found
        if (verificationcode.equals("") || verificationcode.equals(" ") || TextUtils.isEmpty(verificationcode)) {
            showErrorMessage("Kindly enter the code received.", false);
        } else {
            // Firebase path: mVerificationId from onCodeSent and the typed code form a credential,
            // and signInWithPhoneAuthCredential reports the result through updateUI.
            if (isUsedFirebaseForVerification) {
                pDialog.setTitleText(getString(R.string.verifying_code___));
                Utils.showDialog(pDialog);
                verifyPhoneNumberWithCodeFirebase(mVerificationId, verificationcode);
            } else {//USED CUSTOM SERVICES FOR VERIFICATION
                // Local path: an exact match with the stored code advances to the role step.
                if (verificationcode.equals(session.getRegistrationVerificationCode())) {
                    navigateToPageSixOneUserTypes();
                    errorMessage.setVisibility(View.GONE);
                } else {
                    //wrong code
                    showErrorMessage("Wrong verification code entered.", false);
                }
            }


        }
    }

    /**
     * Compares the typed reset code with the one sendPasswordResetCode stored in the session. A
     * match is kept in passwordResetCode for the reset call.
     */
    private void verifyPasswordResetCode(String verificationcode) {//USED CUSTOM SERVICES FOR VERIFICATION
        //See if complete verification code was found
        if (verificationcode.equals("") || verificationcode.equals(" ") || TextUtils.isEmpty(verificationcode)) {
            showErrorMessage("Kindly enter the code received.", false);
        } else {
            if (verificationcode.equals(session.getRegistrationVerificationCode())) {
                this.passwordResetCode = verificationcode;
                navigateToPageEightTWONewPassword();
                errorMessage.setVisibility(View.GONE);
            } else {
                //wrong code
                showErrorMessage("Wrong code entered.", false);
            }


        }
    }

    /**
     * Rejects only an empty password; a password of spaces passes.
     */
    private boolean isPasswordEntered(String password) {
        if ((password.equals(""))) {
            errorMessage.setText(R.string.kindly_enter_your_password);
            errorMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * When both names are missing, only the first-name error is shown and focus moves to that
     * field.
     */
    private boolean areBothNamesEntered(String fname, String lname) {
        if ((fname.equals("")) || (lname.equals(""))) {
            if (fname.equals("")) {
                errorMessage.setText(R.string.kindly_enter_your_first_name);
                errorMessage.setVisibility(View.VISIBLE);
                // Displays an error if the first name is empty
                requestFocus(this.firstNameInput);
            } else if (lname.equals("")) {
                errorMessage.setText(R.string.kindly_enter_your_last_name);
                errorMessage.setVisibility(View.VISIBLE);

                // Displays an error if the last name is empty
                requestFocus(this.lastNameInput);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows an inline error and returns false for empty or malformed input, so Next callers only
     * advance on true.
     */
    private boolean isEmailValid(String email) {
        if (email.isEmpty()) {
            errorMessage.setText(R.string.kindly_enter_your_email_address);
            errorMessage.setVisibility(View.VISIBLE);
            // Displays an error if the email is empty
            return false;

        } else {
            if (!isValidEmail(email)) {
                errorMessage.setText(R.string.invalid_email_address);
                errorMessage.setVisibility(View.VISIBLE);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Uses Android's built-in Patterns.EMAIL_ADDRESS regular expression.
     */
    private static boolean isValidEmail(String email) {
        // Check if email is null.
        if (TextUtils.isEmpty(email)) return false;
            // Return if the email is valid or not.
        else return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Forces the keyboard-visible mode only when the view actually accepts focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Accepts 9 to 14 characters inclusive. "712345678" (9) passes and "71234567" (8) is rejected.
     * Digits are not checked here; the numeric input type limits what can be typed.
     */
    private boolean isPhoneNumberValid() {
        String enteredPhone = welcomeScreenMainINPUT.getText().toString();
        if ((enteredPhone.equals(""))) {
            errorMessage.setText(R.string.kindly_enter_your_mobile_number);
            errorMessage.setVisibility(View.VISIBLE);
            return false;
        } else if ((enteredPhone.length() < 9) || (enteredPhone.length() > 14)) {
            errorMessage.setText(R.string.invalid_mobile_number);
            errorMessage.setVisibility(View.VISIBLE);
            // Displays an error if the number has an invalid length
            return false;

        } else {
            return true;
        }
    }

    /**
     * Posts the session's stored username and password with build date and app version. The
     * parameters are only forwarded to the exception report. Status 200 or 201 hands the response
     * to logInFromNormalLogin; anything else shows the server's status_message.
     */
    private void checkLogin(final String username, final String password, final Boolean isFromRegistration, final Boolean isUserAlreadyHavingBusinessesListedForChecking) {
        pDialog.setTitleText(getString(R.string.initializing___));
        Utils.showDialog(pDialog);

        // Posting parameters to login url
        Map<String, String> params = new HashMap<>();
        // Credentials come from the session, set earlier (for example by the forgot-password tap),
        // not from the method arguments.
        params.put("username", session.getUsername());
        params.put("password", session.getPassword());
        params.put("build_date", Utils.toMySqlDateString(ExceptionHandler.getBuildDate()));
        params.put("app_version", Utils.getAppVersion(this));

        // Lets the base activity add location details to the same parameter map before it is sent.
        recordLastLocation(params);

        // Log the request without the password
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("password");
        Utils.LogI("LOGIN DATA==> ", loggedParams);

        // Create Request body
        String url = AppConfig.LOGIN_URL();
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "Login Response: ", response);
                String error;

                //Update the user's data
                session.setUser(UserModel.fromJson(response, true));

                Integer statusCode = null;
                try {
                    if (response != null) {
                        statusCode = Utils.getStatusCode(response);
                        // Both 200 and 201 count as a successful login.
                        if (statusCode == 201 || statusCode == 200) {
                            // user successfully logged in
                            // Create login session
                            logInFromNormalLogin(response.toString());
                        } else {
                            Utils.hideDialog(pDialog);
                            error = response.getString("status_message");
                            showErrorMessage(error, false);
                        }
                    } else {
                        Utils.hideDialog(pDialog);
                        error = AppController.getAppContext().getString(R.string.error_messageunknown);
                        showErrorMessage(error, false);
                    }

                } catch (Exception e) {
                    // Parse failures are reported with the request's inputs and the response, and
                    // the flow stops there.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, username, password, isFromRegistration, isUserAlreadyHavingBusinessesListedForChecking, response, response, statusCode);
                }

            }
        }, error -> {
            // Network or HTTP errors hide the dialog and surface as a toast.
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Authorization headers come from AppConfig using the current session.
                return AppConfig.getHeadersForJsonUSER(session, AddUserAccountActivity.this);
            }

        };

        // Adding request to request queue
        int socketTimeout = 0;
        // Sets an initial timeout of 0 with Volley's default retry count and backoff multiplier.
        // Every request in this class is configured the same way.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Reads the login payload: stores the token and user, then picks the destination. Multiple
     * accounts go to the account switcher. A customer or worker role goes to the dashboard.
     * Otherwise the user's first business and its first role are selected, or, with no business,
     * the business-name step opens.
     */
    private void logInFromNormalLogin(String resp) {
        JSONObject jObj = null;
        String FILLTAG = "Welcome screen", error, accessToken;
        Integer err_code = null;

        try {
            // Re-parses the string form of the response so this method works on its own copy.
            jObj = new JSONObject(resp);

            // json success tag
            err_code = Utils.getErrorCode(jObj);

            // Check for error node in json
            if (err_code == 0) {//IF RESPONSE IS RECEIVED, THEN PROCEED
                // Expects data.token and data.user; a missing key throws and lands in the catch
                // below.
                JSONObject userobj = jObj.getJSONObject("data");

                accessToken = userobj.getString("token");
                session.setSessionAuthorizationToken(accessToken);

                //Get users data
                userobj = userobj.getJSONObject("user");

                //Update the user's data
                session.setUser(UserModel.fromJson(userobj, true));

                session.setEmail(userobj.getString("email_address"));
                JSONArray userRoles = userobj.getJSONArray("roles");

                getIfUserHasMoreThanOneRole(userobj);
                getIfUserHasMoreThanOneAccount(userobj);
                getIfUserHasCustomerAccount(userobj);

                // Multiple accounts: the switcher screen lets the user choose which one to enter.
                if (getIfUserHasMoreThanOneAccount(userobj)) {
                    //go to business activity so he can select exactly what he wants
                    handleEnteringIntoApp(true, false);
                } else {
                    //only one account, use the first role
                    UserRoleModel singleUserRoleModel = UserRoleModel.find(userRoles.getJSONObject(0));
                    // A single account uses the first role in the list; an empty roles array
                    // throws and is reported by the catch.
                    session.setUserTypeCurrentlyLoggedIn(singleUserRoleModel);
                    session.setCurrentUserRole(singleUserRoleModel);

                    //set user preferred language
                    SpokenLanguage spokenLanguage = SpokenLanguage.get(Utils.getString(userobj, "spoken_language"));
                    // Applies the user's preferred language from the spoken_language field.
                    session.setUserLanguage(spokenLanguage);

                    // Customer and worker accounts need no business, so the user enters the app
                    // directly.
                    if (getIfUserHasCustomerAccount(userobj) || getIfUserHasWorkerAccount(userobj)) { //If user has customer or worker accounts, we dont need to go and add them
                        handleEnteringIntoApp(false, false);
                    } else if (getIfUserHasBusiness(userobj)) {
                        // Logs into the first business listed and stores its id and profile URL.
                        JSONArray userBusinesses = userobj.getJSONArray("businesses");
                        //pick the first business to login into
                        userobj = userBusinesses.getJSONObject(0);

                        Businesses_Model business = Businesses_Model.fromJson(userobj);

                        session.setBusinessLoggedInId(business.getId());
                        session.setBusinessProfileUrl(business.getProfileUrl());

                        //get the roles of that business so as to know what role user has in the business
                        JSONArray businessRoles = userobj.getJSONArray("roles");

                        // The user's role inside that business is recorded only when the business
                        // lists at least one role.
                        if (businessRoles.length() > 0) {
                            userobj = businessRoles.getJSONObject(0);
                            session.setRole_ID_OfUserInBusinessCurrentlyLoggedIn(Utils.getRoleID(userobj, "id"));
                        }

                        handleEnteringIntoApp(false, false);
                    } else {
                        //User must add a new Business
                        Utils.hideDialog(pDialog);
                        // No customer or worker role and no business: the dialog is closed, since
                        // no further request follows, and the user is asked for a business name.
                        navigateToPageSixTwoBusinessName();
                    }
                }


            } else {
                // A non-zero error code shows the server message as a snackbar.
                error = jObj.getString("message");
                showErrorMessage(error, true);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this, resp, jObj, err_code);
            Utils.LogD(FILLTAG, "Login error response: ", ex.getMessage());

        }
    }

    /**
     * True when the user object lists more than one role. A missing roles key is reported and
     * yields false.
     */
    private Boolean getIfUserHasMoreThanOneRole(JSONObject userobj) {
        JSONArray roles = null;
        Boolean userHasMoreThanOneRole = false;

        try {
            roles = userobj.getJSONArray("roles");

            if (roles.length() > 1) {
                userHasMoreThanOneRole = true;
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, userobj, roles);
        }

        return userHasMoreThanOneRole;
    }

    /**
     * Decides whether the account switcher is needed. With more than one role: if any business
     * exists, the result is true only when a customer role is also present; with no business, it
     * is true only when both worker and customer roles exist. A single role is always false. For
     * example, roles [customer, contractor] with one business give true; [contractor, lender] with
     * one business give false.
     */
    private Boolean getIfUserHasMoreThanOneAccount(JSONObject userobj) {
        JSONArray businessesTemp = null;
        JSONArray userRoles = null;
        Boolean userHasMoreThanOneAccount = false;

        try {
            userRoles = userobj.getJSONArray("roles");
            businessesTemp = userobj.getJSONArray("businesses");


            if (userRoles.length() > 1) {
                if (businessesTemp.length() > 0) {
                    //user is having a role other than customer or worker
                    userHasMoreThanOneAccount = getIfUserHasCustomerAccount(userobj) ? true : false;
                } else if (getIfUserHasWorkerAccount(userobj) && getIfUserHasCustomerAccount(userobj)) {
                    //user has a worker and a customer account
                    userHasMoreThanOneAccount = true;
                } else {
                    //other roles that arent worker or customer
                    userHasMoreThanOneAccount = false;
                }

            } else {
                userHasMoreThanOneAccount = false;
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, userobj, false, userRoles, businessesTemp);
        }

        return userHasMoreThanOneAccount;
    }

    /**
     * Scans every role by name through Roles_Model.find and compares identity with
     * AppConfig.customer. The loop does not stop early, and a missing key yields false after
     * reporting.
     */
    private Boolean getIfUserHasCustomerAccount(JSONObject userobj) {
        JSONArray userRoles = null;
        JSONObject userobjTemp = null;
        String userRole = null;
        Roles_Model userRoleModel = null;
        boolean userExistsAsCustomer = false;

        try {
            userRoles = userobj.getJSONArray("roles");

            int length = userRoles.length();
            int index = 0;

            while (length > index) {

                userobjTemp = userRoles.getJSONObject(index);
                userRole = userobjTemp.getString("name");

                userRoleModel = Roles_Model.find(userRole);
                if (userRoleModel == AppConfig.customer) {
                    userExistsAsCustomer = true;
                }

                index++;
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, userobj, userExistsAsCustomer, userRoles, userobjTemp, userRole);
        }

        return userExistsAsCustomer;
    }

    /**
     * True when the businesses array has at least one entry; a missing key is reported and yields
     * false.
     */
    private Boolean getIfUserHasBusiness(JSONObject userobj) {
        JSONArray userBusinesses = null;
        Boolean userHasBusiness = false;

        try {
            userBusinesses = userobj.getJSONArray("businesses");
            userHasBusiness = userBusinesses.length() > 0;
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, userobj, userHasBusiness, userBusinesses);

        }

        return userHasBusiness;
    }

    /**
     * Like the customer check, but resolves each role with Roles_Model.intern on the whole role
     * object instead of find on its name.
     */
    private Boolean getIfUserHasWorkerAccount(JSONObject userobj) {
        JSONArray userRoles = null;
        JSONObject userobjTemp = null;
        Roles_Model userRoleModel = null;
        boolean userExistsAsWorker = false;

        try {
            userRoles = userobj.getJSONArray("roles");

            int length = userRoles.length();
            int index = 0;

            while (length > index) {

                userobjTemp = userRoles.getJSONObject(index);
                userRoleModel = Roles_Model.intern(userobjTemp);

                if (userRoleModel == AppConfig.worker) {
                    userExistsAsWorker = true;
                }

                index++;
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, userobj, userExistsAsWorker, userRoles, userobjTemp);
        }

        return userExistsAsWorker;
    }

    /**
     * Marks the session as logged in, then opens the business-profile update, the account
     * switcher, or the dashboard. Each branch finishes this activity.
     */
    private void handleEnteringIntoApp(Boolean isUserHavingMultipleAccounts, Boolean updateBusinessDetails) {
        //PROCEED TO MAIN ACTIVITY
        // Update session variables
        session.setLoggedIn(true);

        if (updateBusinessDetails) {
            Intent intent = Utils.Intent(getApplicationContext(), SharedMainActivity.class);
            Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.UPDATE_BUSINESS_PROFILE_NAME_TWO);
            Utils.startActivity(this, intent);
            finish();
        } else {
            // Only the switcher and dashboard branches are reached from logInFromNormalLogin,
            // which passes false for updateBusinessDetails.
            if (isUserHavingMultipleAccounts) {
                Intent intent = Utils.Intent(this, SharedMainActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
                Utils.startActivity(this, intent);
                finish();
            } else {
                navigateToMainActivity();
            }
        }
    }

    /**
     * Returns the codeEntered field; steps 5 and 52 read the code through this accessor rather
     * than from the input box.
     */
    private String getVerificationCodeEntered() {
        return this.codeEntered;
    }

    /**
     * Posts a new account to the sign-up URL. On 200 or 201 it continues into checkLogin; any
     * other status toasts the server message. The username and deviceId arguments appear only in
     * the exception report.
     */
    private void registerUser(final Context context, final String firstname, final String secondname, final String email, final String username,
                              final String password, final String deviceId) {
        pDialog.setTitleText(getString(R.string.registering___));
        Utils.showDialog(pDialog);

        // Posting parameters to signup url
        Map<String, String> params = new HashMap<>();
        // The "+code" form of the number is what the server stores as phone_no.
        params.put("phone_no", this.userMobileNumberToFirebase);
        params.put("password", password);
        params.put("first_name", firstname);
        params.put("last_name", secondname);
        // The email is left out when it is null or the literal text "data".
        if (email != null && !"data".equals(email)) {
            params.put("email_address", email);
        }
        // Sends the device's default time zone id, for example "Africa/Nairobi".
        params.put("timezone_id", Utils.getDefaultTimeZone().getID());
        params.put("role_id", this.userRoleSelectedID.toString());
        // Country comes from the session's user country, not the country picked on step 2.
        params.put("country_id", Long.toString(session.getUserCountry().ibuildCountryId()));


        // Log the request without the password
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("password");
        Utils.LogI("DATA SUBMITTED==> ", loggedParams);
        // Create Request body
        String url = AppConfig.SIGNUP_URL();
        Response.Listener<JSONObject> lis = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Integer err_code = null;
                Utils.LogI(TAG, "Registration Response: ", response);

                try {
                    err_code = Utils.getStatusCode(response);
                    if (err_code == 201 || err_code == 200) {
                        //SUCCESS CREATING USER ACCOUNT, LOG IN
                        Utils.LogI(TAG, "======>>>>LOGIN SUCCESSFUL");
                        // Logs in straight after sign-up. checkLogin sends the session's stored
                        // credentials.
                        checkLogin(userMobileNumberToFirebase, password, true, false);
                    } else {
                        Utils.toast(context, response.getString("message"));
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, context, firstname, secondname, email, username, password, deviceId, response, response, err_code);
                    Utils.toast(context, e.toString());
                }
            }
        };

        Response.ErrorListener errList = error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        };

        JSONObject jsonParams = new JSONObject(params);
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, jsonParams, lis, errList) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddUserAccountActivity.this);
            }

        };

        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Posts the selected role id to the users/{id}/roles endpoint for the signed-in user. When
     * AppConfig accepts the response, it logs in again so the session picks up the new role.
     */
    private void addUserRole() {
        pDialog.setTitleText(getString(R.string.adding_new_role___));
        Utils.showDialog(pDialog);

        JSONObject jsParams = new JSONObject();

        try {
            jsParams.put("role_id", this.userRoleSelectedID);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsParams, userRoleSelectedID);
        }

        // Create Request body
        String url = AppConfig.USERS_LISTS() + "/" + session.getUserId() + "/roles";

        // Now Do the work
        Response.Listener<JSONObject> lis = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "ROLE REG. Response: ", response);

                try {
                    // AppConfig.isResponseGoodToProceed decides success from the response text and
                    // receives this activity as its context.
                    if (AppConfig.isResponseGoodToProceed(response.toString(), AddUserAccountActivity.this)) {
                        //SUCCESS ADDING USER ROLE, LOG IN
                        checkLogin(userMobileNumberToFirebase, userPassword, false, false);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsParams, url, response);
                    Utils.toast(AddUserAccountActivity.this.getBaseContext(), e.toString());
                }
            }
        };

        Response.ErrorListener errList = error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        };

        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, jsParams, lis, errList) {

            @Override
            public Map<String, String> getHeaders() {
                // Builds its own headers instead of AppConfig.getHeadersForJsonUSER: JSON content
                // type, the session username, and whatever Utils.addParamsAuthParamsEtc adds.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("customer_phone-no", session.getUsername());
                Utils.addParamsAuthParamsEtc(headers, session);
                return headers;
            }

        };

        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Posts a new business owned by the current user. It uses the company name from step 62, the
     * session phone and email, a country id and an optional currency. On an accepted response it
     * clears the contractor-reminder flag and logs in again.
     */
    private void registerBusiness() {
        pDialog.setTitleText(getString(R.string.registering_the_business___));
        Utils.showDialog(pDialog);

        JSONObject jsParams = new JSONObject();
        JSONArray roles = null;

        try {
            // user_roles_in_business always carries the contractor role name, whichever role was
            // selected; the selected role travels in the roles array below.
            jsParams.put("user_roles_in_business", AppConfig.contractor.getName());
            jsParams.put("name", this.companyName);
            jsParams.put("description", "");
            jsParams.put("phone_no", session.getUsername());
            jsParams.put("email_address", session.getEmail());
            jsParams.put("physical_address", "");
            // Uses the user's country id when the session has one; otherwise it falls back to the
            // default business country's id.
            if (session.getUserCountryId() != null) {
                jsParams.put("country_id", session.getUserCountryId());
            } else {
                jsParams.put("country_id", Long.toString(session.defaultBusinessCountry().ibuildCountryId()));
            }

            // currency_code is sent only when the session has a current currency.
            Currency currentUserCurrency = session.getCurrentUserCurrency();
            if (currentUserCurrency != null) {
                jsParams.put("currency_code", currentUserCurrency.getId());
            }

            // A one-element array holding the selected role's val().
            roles = new JSONArray();
            roles.put(this.userRoleSelectedID.val());
            jsParams.put("roles", roles);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsParams, roles);
        }
        Utils.LogI("REGISTER BIZ DATA=>", jsParams);

        // Create Request body
        String url = AppConfig.BUSINESSES_URL();
        // Effectively final copy of roles, so the anonymous listener can pass it to the exception
        // report.
        JSONArray finalRoles = roles;
        // Now Do the work
        Response.Listener<JSONObject> lis = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.LogI(TAG, "BUSINESS REG. Response: ", response);

                try {
                    if (AppConfig.isResponseGoodToProceed(response.toString(), AddUserAccountActivity.this)) {
                        // A new business resets the contractor verification reminders for this
                        // session.
                        session.setIsContractorCancelledVerificationRemindersForCurrentSession(false);

                        //SUCCESS CREATING BUSINESS, LOG IN
                        checkLogin(userMobileNumberToFirebase, userPassword, false, false);

                    }
                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, finalRoles, url, jsParams, response);
                    Utils.toast(AddUserAccountActivity.this.getBaseContext(), e.toString());
                }
            }
        };

        // Shows AppConfig's readable message for the Volley error, rather than the raw exception
        // toast the other requests use.
        Response.ErrorListener errList = error -> {
            Utils.hideDialog(pDialog);
            Utils.LogD(TAG, "Error: " + error.getMessage());
            Utils.toast(getBaseContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        };

        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST,
                url, jsParams, lis, errList) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("customer_phone-no", session.getUsername());
                Utils.addParamsAuthParamsEtc(headers, session);
                return headers;
            }

        };

        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Takes the non-Firebase path straight to the role step; the number argument is not used.
     */
    private void sendVerificationCode(final String mobilenumber) {
        navigateToPageSixOneUserTypes();
    }

    /**
     * Inline mode writes to the shared error text. Snackbar mode shows a long snackbar on
     * R.id.welcome_activity with an accent background and white text.
     */
    private void showErrorMessage(String message, boolean isSnackBar) {
        if (!isSnackBar) {
            errorMessage.setText(message);
            errorMessage.setVisibility(View.VISIBLE);
        } else {
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.welcome_activity), message, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();

            //OVERRIDING THE DEFAULT COLOR
            snackbarView.setBackgroundColor(AppConfig.getColor(getApplicationContext(), R.color.colorAccent));
            iBUILDTextView tv = snackbarView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);

            snackbar.show();
        }
    }

    /**
     * Hides the keyboard only when some view has focus; with no focused view there is no window
     * token to use.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Used by the back arrow; it shares the hardware back logic.
     */
    private void navigateToRelevantPAGE() {
        handleBackNavigation();
    }

    /**
     * Only the business-name step (62) steps back, to the role list. Every other step hands off to
     * the superclass back handling.
     */
    private void handleBackNavigation() {
        //BACK NAVIGATION

        //Check the page number to navigate to
        if (pageNumber == 62) {
            navigateToPageSixOneUserTypes();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Toggles the two "next" buttons as the watched field changes: an empty field shows
     * navigationFab, while text shows navigationFabExtra and clears the error.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Chooses the branch by the watched view's id, not by the current pageNumber.
            int id = this.view.getId();
            switch (id) {
                // No break: after the first-name check, the last-name check runs too, and the
                // final state follows the last name.
                case R.id.first_name_input:
                    if (firstNameInput.getText().toString().equals("")) {
                        handleExtraDetailsAndFABVisibilities(false, false, false, false);
                        navigationFab.setVisibility(View.VISIBLE);
                    } else {
                        errorMessage.setVisibility(View.GONE);
                        handleExtraDetailsAndFABVisibilities(true, false, false, false);
                        navigationFab.setVisibility(View.GONE);
                    }
                    // falls through to the last name check

                case R.id.last_name_input:
                    if (lastNameInput.getText().toString().equals("")) {
                        handleExtraDetailsAndFABVisibilities(false, false, false, false);
                        navigationFab.setVisibility(View.VISIBLE);
                    } else {
                        errorMessage.setVisibility(View.GONE);
                        handleExtraDetailsAndFABVisibilities(true, false, false, false);
                        navigationFab.setVisibility(View.GONE);
                    }
                    break;

                // The main input returns here, so the codeEntered check below is skipped for it.
                case R.id.mobile_number_input:
                    if (welcomeScreenMainINPUT.getText().toString().equals("")) {
                        handleExtraDetailsAndFABVisibilities(false, false, false, false);
                        navigationFab.setVisibility(View.VISIBLE);
                    } else {
                        errorMessage.setVisibility(View.GONE);
                        handleExtraDetailsAndFABVisibilities(true, false, false, false);
                        navigationFab.setVisibility(View.GONE);
                    }
                    return;

                // Breaks out to the shared code below, which decides from codeEntered instead of
                // the view's text.
                case R.id.pin_entry_border:
                    break;

                // Views with any other id are ignored.
                default:
                    return;
            }

            // Reached only from the first-name, last-name and pin branches.
            if (errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            if (codeEntered.equals("")) {
                handleExtraDetailsAndFABVisibilities(false, false, false, false);
                navigationFab.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.GONE);
                handleExtraDetailsAndFABVisibilities(true, false, false, false);
                navigationFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The hardware back button uses the same step-aware handling as the back arrow.
     */
    @Override
    public void onBackPressed() {
        this.handleBackNavigation();
    }

    /**
     * Fetches up to 1000 users and compares each stored phone_no, normalized by
     * reformatMobileNumber, with the normalized entered number. A match opens the password step
     * (3); otherwise the role step (61) opens. Only the first 1000 records returned take part in
     * the comparison.
     */
    private void checkMobileNumber(final String mobilenumber) {
        Utils.showDialog(pDialog);


        // Create Request body
        String url = AppConfig.USERS_LISTS() + "/?offset=0&limit=1000";
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, url, false, null, false, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The dialog is hidden as soon as any response arrives; an invalid JSON
                        // body leaves the screen as it was.
                        Utils.hideDialog(pDialog);
                        if (Utils.isValidJSON(response)) {
                            Utils.LogI(TAG, "REGISTRATION Response: ", response);

                            //CHECK IF THIS NUMBER IS REGISTERED IN THE SYSTEM
                            Integer err_code = null;
                            JSONArray data = null;
                            try {
                                err_code = Utils.getErrorCode(response);
                                if (err_code == 0) {
                                    boolean postFound = false;

                                    data = response.getJSONArray("data");

                                    JSONObject currentPost;

                                    for (int i = 0; i < data.length(); i++) {
                                        currentPost = data.getJSONObject(i);

                                        //Update the user's data
                                        session.setUser(UserModel.fromJson(currentPost, true));

                                        // With dial code "27", a stored "0712345678" and an
                                        // entered "+27712345678" both normalize to "+27712345678"
                                        // and match. The loop keeps scanning after a match.
                                        String reformattedMobileNumber = reformatMobileNumber(currentPost.getString("phone_no"));
                                        String reformatUserMobileNumber = reformatMobileNumber(mobilenumber);
                                        if (reformattedMobileNumber.equals(reformatUserMobileNumber)) {
                                            postFound = true;
                                        }
                                    }

                                    if (postFound) {
                                        //USER WITH THIS NUMBER IS REGISTERED ON THE SYSTEM, LOG IN
                                        String page2Message = getString(R.string.welcome_back_sign_in_to_continue);
                                        // The password hint is a fixed English string, while the
                                        // slogan comes from resources.
                                        String page2Hint = "Enter your password";
                                        navigateToPageThree(page2Message, page2Hint);
                                    } else {
                                        navigateToPageSixOneUserTypes();
                                    }

                                } else {
                                    Utils.toast(getBaseContext(), response.getString("message"));
                                }
                            } catch (Exception e) {
                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response, response, err_code, data);
                                Utils.toast(getBaseContext(), e.toString());
                            }

                        }
                    }
                }, error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddUserAccountActivity.this);
            }
        };


        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, "re_login_social");
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * RESET PASSWORD PROCEDURES
     **/

    private void ResetPassword(final String resetcode, final String mobilenumber, final String password,
                               final String cpassword) {

        // Posts the new password for the "+code" number to /users/i/resetpassword. Error code 0
        // logs in; other codes toast the server message. The reset code and local number arguments
        // are not sent.
        pDialog.setTitleText(getString(R.string.resetting_password));
        Utils.showDialog(pDialog);

        // Posting parameters to reset password url
        Map<String, String> params = new HashMap<>();
        // The username sent here is the "+code" form, not the local number shown on screen.
        params.put("username", this.userMobileNumberToFirebase);
        params.put("password", password);

        // Create Request body
        String url = AppConfig.SERVER() + "/users/i/resetpassword";

        // Now Do the work
        Response.Listener<JSONObject> lis = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Integer err_code = null;
                // Hidden on arrival; checkLogin shows it again if the reset succeeded.
                Utils.hideDialog(pDialog);
                Utils.LogI(TAG, "Response: ", response);

                try {
                    if (Utils.isValidJSON(response)) {
                        err_code = Utils.getErrorCode(response);
                        if (err_code == 0) {
                            //RESETTING PWD WAS SUCCESSFUL, LOG IN
                            checkLogin(userMobileNumberToFirebase, password, false, true);
                        } else {
                            Utils.toast(getBaseContext(), response.getString("message"));
                        }
                    } else {
                        Utils.hideDialog(pDialog);
                        showErrorMessage(AppController.getAppContext().getString(R.string.error_messageunknown), false);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, resetcode, mobilenumber, password, cpassword, url, response, err_code);
                }
            }
        };

        Response.ErrorListener errLis = error -> {
            Utils.hideDialog(pDialog);
            Utils.toastException(getBaseContext(), error);
        };

        JSONObject jPararmeter = new JSONObject(params);

        JsonObjectRequest stringRequest = new IbuildJsonObjectRequest(Request.Method.POST,
                url, jPararmeter, lis, errLis) {

            @Override
            public Map<String, String> getHeaders() {
                // Static app headers only; no session authorization is added for this call.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("token", AppConfig.TOKEN);
                params.put("usertype", "users");
                params.put("version", AppConfig.VERSION);
                params.put("updateversion", Utils.getAppVersion(AppController.getAppContext()));
                params.put("appname", AppConfig.APPNAME);
                params.put("appversion", Utils.getAppVersion(AppController.getAppContext()));
                return params;
            }
        };

        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(stringRequest, "re_login_social");
    }

    /**
     * Asks the server for a reset code for the given number. On error code 0 it stores the
     * returned code in the session and opens the reset-code step; on failure it shows the server's
     * nested message inline.
     */
    private void sendPasswordResetCode(final String mobilenumber) {
        pDialog.setTitleText(getString(R.string.sending_reset_code___));
        Utils.showDialog(pDialog);

        // Now Do the work
        IbuildJsonObjectRequest stringRequest = new IbuildJsonObjectRequest(Request.Method.POST, "", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Integer err_code = null;
                JSONObject data = null;
                Utils.hideDialog(pDialog);

                try {
                    err_code = Utils.getErrorCode(response);
                    if (err_code == 0) { //Proceed as usual
                        // The reset flow keeps using the number the code was requested for.
                        userMobileNumber = mobilenumber;//set number to be used as per user logged in
                        data = response.getJSONObject("data");
                        String strInitialCodeReceived = data.getString("code");

                        // The code the server returns is the one verifyPasswordResetCode compares
                        // the user's entry with.
                        session.setRegistrationVerificationCode(strInitialCodeReceived);

                        //LET THE USER ENTER THE RESET CODE
                        navigateToPageFiveTwoPASSWORDRESETentercode();
                    } else {
                        // Error text is read from data.message, unlike the other calls, which read
                        // a top-level message.
                        showErrorMessage(response.getJSONObject("data").getString("message"), false);
                    }

                } catch (Exception e) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, "", response, err_code, data);
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.hideDialog(pDialog);
                // Any network failure is shown as a snackbar with a fixed message.
                showErrorMessage("Check your internet connection and try again later.", true);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("token", AppConfig.TOKEN);
                params.put("appname", AppConfig.APPNAME);
                params.put("version", AppConfig.VERSION);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Supplies the number under the username key through Volley's getParams.
                Map<String, String> params = new HashMap<>();
                params.put("username", mobilenumber);
                return params;
            }
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "verify_phonenumber");
    }

    /**
     * Must run before any other Firebase call here: it assigns mAuth and mCallbacks, then starts
     * verification of userMobileNumberToFirebase. Outcomes arrive through the callbacks, which
     * drive updateUI.
     */
    private void initializeFirebaseAuthentication() {
        mAuth = FirebaseAuth.getInstance();
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Called when Firebase completes verification without the user typing a code.
                // Sign-in is attempted directly with that credential.
                Utils.LogD(TAG, "onVerificationCompleted:", credential);

                mVerificationInProgress = false;

                // Update the UI and attempt sign in with the phone credential
                updateUI(STATE_VERIFY_SUCCESS, credential);
                pDialog.setTitleText(getString(R.string.verifying_mobile___));
                Utils.showDialog(pDialog);
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Utils.LogW(TAG, "onVerificationFailed", e);

                // On failure the flow falls back to sendVerificationCode, which opens the role
                // step without a code.
                mVerificationInProgress = false;
                Utils.hideDialog(pDialog);
                sendVerificationCode(userMobileNumber);

                // Invalid-number and quota errors are distinguished but treated the same way.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Utils.doNothing();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Utils.doNothing();
                }

                updateUI(STATE_VERIFY_FAILED);
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Utils.LogD(TAG, "onCodeSent:", verificationId);

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                mResendToken = token;

                // Moves to the code-entry step once Firebase confirms the SMS was sent.
                updateUI(STATE_CODE_SENT);
            }
        };

        startPhoneNumberVerification(userMobileNumberToFirebase);
    }

    /**
     * Saves whether a verification was running, so a recreated activity knows about it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
    }

    /**
     * Restores the saved flag; onCreate also calls this itself when a saved state exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    private void startPhoneNumberVerification(String phoneNumber) {
        // Uses a 30-second timeout and binds the callbacks to this activity's lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                30,               // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks

        mVerificationInProgress = true;
    }

    /**
     * Combines the verification id from onCodeSent with the typed code; an empty id or wrong code
     * shows up as a sign-in failure.
     */
    private void verifyPhoneNumberWithCodeFirebase(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        // Passing the saved token forces a new SMS within the same verification.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 30, TimeUnit.SECONDS, this, mCallbacks, token);
    }

    /**
     * Signs in to Firebase with the credential and reports through updateUI. Success leads to the
     * new-password or role step; failure shows a wrong-code message.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(
                this, task -> {
                    Utils.hideDialog(pDialog);

                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Utils.LogD(TAG, "signInWithCredential:success");
                        // The signed-in user is passed along, but updateUI does not use it.
                        FirebaseUser user = task.getResult().getUser();
                        updateUI(STATE_SIGNIN_SUCCESS, user);
                    } else {
                        // Sign in failed, update the UI
                        Utils.LogW(TAG, "signInWithCredential:failure", task.getException());
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            Utils.doNothing();
                        }

                        updateUI(STATE_SIGNIN_FAILED);
                    }
                });
    }

    /**
     * Fills in the current Firebase user, so mAuth must already be set when the callbacks fire.
     */
    private void updateUI(int uiState) {
        updateUI(uiState, mAuth.getCurrentUser(), null);
    }

    private void updateUI(int uiState, FirebaseUser user) {
        updateUI(uiState, user, null);
    }

    private void updateUI(int uiState, PhoneAuthCredential cred) {
        updateUI(uiState, null, cred);
    }

    /**
     * Only the state is read; the user and credential parameters are unused by every branch.
     */
    private void updateUI(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
        switch (uiState) {
            case STATE_INITIALIZED:
                break;

            // Code sent: the dialog closes and the code-entry step (5) opens.
            case STATE_CODE_SENT:
                //MESSAGE SENT SUCCESSFULLY, GO TO VERIFY IT
                Utils.hideDialog(pDialog);
                navigateToPageFiveREGISTERverifymobile();
                break;

            case STATE_VERIFY_FAILED:
                break;

            case STATE_VERIFY_SUCCESS:
                break;

            // Failed sign-in reuses the wrong-code message.
            case STATE_SIGNIN_FAILED:
                //ACTIVATION FAILED, TELL USER
                showErrorMessage("Wrong verification code entered.", false);
                break;

            case STATE_SIGNIN_SUCCESS:
                //LOGIN SUCCESS, SEE WHAT NEXT TO DO
                if (isUserResettingPassword) {
                    navigateToPageEightTWONewPassword();
                } else {
                    navigateToPageSixOneUserTypes();
                }

                errorMessage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS and logs the status text either way.
     */
    private boolean isGooglePlayServicesAvailableAndUpdated() {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            Utils.LogI(TAG, GooglePlayServicesUtil.getErrorString(code));
            return true;
        } else {
            Utils.LogI(TAG, GooglePlayServicesUtil.getErrorString(code));
            return false;
        }
    }

    /**
     * CHECK THE LIST OF ROLES AVAILABLE IN THE SYSTEM
     */

    private void getUserRoles() {
        // Create Request body
        String url = AppConfig.ROLES_LISTS_URL();
        // Method 0 is Volley's GET. The request fetches the role catalogue with the session
        // headers.
        IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(0, url,
                false, null, false, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "Response: ", response);
                        try {
                            // The response is cached in the session before processing; onCreate
                            // renders the next visit's roles from this cache.
                            session.setAllUserRolesData(response);
                            processUserRoles(response);
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response, response);
                        }
                    }
                }, error -> {

        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, AddUserAccountActivity.this);
            }
        };

        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        // Queued without a tag, unlike the other requests in this class.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Turns the roles response into the list the user may still add. A role is kept when its type
     * is USER, it is customer, worker, contractor or supplier, and the user does not already have
     * it (contractor is kept even when held). If nothing is left the activity closes; otherwise
     * the list is bound. Afterwards the role step is opened again.
     */
    private void processUserRoles(JSONObject rawdata) {
        try {
            Integer errcode = Utils.getErrorCode(rawdata);
            // Error code 1 leaves the current list untouched.
            if (errcode == 1)//error
            {
                Utils.doNothing();
            } else {
                //Success getting the user roles
                JSONArray jsonUserRolesPastArray = rawdata.getJSONArray("data");
                // Cleared first, because this method runs twice when cached roles exist: once from
                // the cache, once from the fresh response.
                arraylistUserRoles.clear();

                for (int i = 0; i < jsonUserRolesPastArray.length(); i++) {
                    JSONObject singleUserRoleObject = null;

                    try {
                        singleUserRoleObject = jsonUserRolesPastArray.getJSONObject(i);

                        Roles_Model singleUserRoleModel = Roles_Model.fromJson(singleUserRoleObject);

                        boolean iMUserHavingThisRole = isUserHavingThisRole(singleUserRoleModel);
                        // Contractor can be offered again even when already held; every other role
                        // is offered only if missing.
                        boolean iMAllowingAddingContractorRoleAgain = (!iMUserHavingThisRole || (singleUserRoleModel == AppConfig.contractor));


                        if (iMAllowingAddingContractorRoleAgain && singleUserRoleModel.getType() == RoleType.USER) {
                            // Example: a user who only has customer is offered worker, contractor
                            // and supplier when the server lists them as USER roles.
                            if (singleUserRoleModel == AppConfig.customer || singleUserRoleModel == AppConfig.worker || singleUserRoleModel == AppConfig.contractor || singleUserRoleModel == AppConfig.supplier) {
                                arraylistUserRoles.add(singleUserRoleModel);
                            }
                        }
                    } catch (Exception e) {
                        // A malformed entry is reported and skipped, and the loop continues with
                        // the next one.
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata, jsonUserRolesPastArray, i, singleUserRoleObject);
                    }
                }

                // Nothing left to add: a toast explains this and the screen closes.
                if (arraylistUserRoles.size() == 0) {
                    //USER ALREADY HAS ALL ROLES
                    Utils.toast(getBaseContext(), R.string.you_already_have_all_user_roles);
                    finish();
                } else {
                    // Binds a fresh adapter to the role list.
                    handleRecyclerPreviousLocations(this.arraylistUserRoles);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, rawdata);
        }

        //navigate to the correct activity
        navigateToPageSixOneUserTypes();
    }

    /**
     * Looks up the signed-in user's model in the session map and checks whether its roles map has
     * this role's id. A missing user or any exception counts as not having the role.
     */
    private Boolean isUserHavingThisRole(Roles_Model roleModel) {
        ID.User userID = session.getUserId();
        UserModel userObject = session.userMapGet(userID);

        if (userObject != null) {
            try {
                return userObject.getRoles().containsKey(roleModel.getId());

            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, roleModel, userID, userObject, null, null);
                return false;
            }
        } else {
            return false;
        }

    }

    //////////////////**************ROLE RECYCLER VIEW BELOW **********************//////////////////////

    private void handleRecyclerPreviousLocations(ArrayList<Roles_Model> singleUserRoleList) {
        // A new adapter is built on every call, so the list view always reflects the latest
        // filtered roles.
        UserRolesAdapter userRolesAdapter = new UserRolesAdapter(this, singleUserRoleList);
        userRolesRECYCLERVIEW.setAdapter(userRolesAdapter);

        // Set the layout to make a scroll vertical
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Vertical linear layout for the role list.
        userRolesRECYCLERVIEW.setLayoutManager(linearLayoutManager);
    }


    /**
     * Sends the action bar's home item through onBackPressed, and therefore through
     * handleBackNavigation; other items go to the superclass.
     */
    @Override
    public boolean OptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.OptionsItemSelected(item);
    }
}
