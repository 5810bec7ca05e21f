/*
 * Opens the dashboard's account tab for various roles and checks what each entry does. Logout
 * returns to login after confirmation, and the menu buttons start the support, FAQ, about,
 * account-switching and language screens. Other tests cover sharing the user's referral code, the
 * FAQ list read from the Firebase database, and storing a chosen language. account() sets the
 * shared dash field that tap() and later assertions read, so it must run first in each test.
 * Started screens come back as intents and are launched by hand when a test continues inside them.
 */
package global.ibuild.modules.main_files.v2;

import static global.ibuild.modules.main_files.v2.DashboardActivityTest.dashboard;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.next;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.nextIntent;
import static global.ibuild.modules.main_files.v2.DashboardActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import global.ibuild.AppTest;
import global.ibuild.R;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.modules.fundimjanja.Activities.FAQActivity;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.fundimjanja.Fragments.FAQFragment;
import global.ibuild.modules.main_files.forms.LanguageSelection;
import global.ibuild.modules.main_files.general.AboutUsActivity;
import global.ibuild.modules.main_files.general.CustomerSupportActivity;
import global.ibuild.modules.main_files.v2.fragments.AccountFragment;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * The same tall screen the dashboard tests use.
 */
@Config(qualifiers = "h1500dp")
public class AccountTest extends AppTest {

    /**
     * Set by account(). tap() and the assertions read started intents from it.
     */
    private DashboardActivity dash;

    /** Logs in, opens the dashboard and taps the account tab; returns the account screen. */
    private View account(UserRoleModel type) throws Exception {
        logIn(type, "Wanjiku");
        dash = dashboard();
        ((BottomNavigationView) dash.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_account);
        // Waits for both the fragment and its view, since the fragment can become the shown one
        // before its view exists.
        assertTrue(waitFor(() -> shown(dash) instanceof AccountFragment && shown(dash).getView() != null));
        return shown(dash).requireView();
    }

    /** Taps a button of the account screen; returns the intent of the screen it opened. */
    private Intent tap(View account, int id) {
        account.findViewById(id).performClick();
        // nextIntent settles the looper first, so a screen started from a posted task is still
        // caught.
        return nextIntent(dash);
    }

    @Test
    public void logOutAfterConfirmingReturnsToLogin() throws Exception {
        View account = account(AppConfig.customer);
        // The first name comes from logIn, and the full name shows as "Wanjiku Test".
        assertEquals("Wanjiku Test", ((TextView) account.findViewById(R.id.username)).getText().toString());

        account.findViewById(R.id.logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only pressing the positive button ends the session and starts login.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), next(dash));
        assertFalse(SessionManager.session().isLoggedIn());
    }

    @Test
    public void accountMenuOpensSupportFaqAboutSwitchingAndLanguage() throws Exception {
        View account = account(AppConfig.supplier);
        assertEquals(CustomerSupportActivity.class.getName(), tap(account, R.id.feedback).getComponent().getClassName());
        assertEquals(FAQActivity.class.getName(), tap(account, R.id.faq).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), tap(account, R.id.information).getComponent().getClassName());
        // Switching accounts reuses the shared host activity, and the "name" extra selects which
        // screen it shows.
        Intent switching = tap(account, R.id.switch_account);
        assertEquals(SharedMainActivity.class.getName(), switching.getComponent().getClassName());
        assertEquals(ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME, switching.getSerializableExtra("name"));
        assertEquals(LanguageSelection.class.getName(), tap(account, R.id.change_language).getComponent().getClassName());

        // The support screen's call button fills the support number into the dialler.
        Activity support = launch(CustomerSupportActivity.class, new Intent(dash, CustomerSupportActivity.class));
        // ACTION_DIAL only fills in the dialler, and that intent is all the test checks.
        support.findViewById(R.id.callus).performClick();
        assertEquals(Intent.ACTION_DIAL, nextIntent(support).getAction());
    }

    /** The list of the FAQ screen's General page, once its view is made. */
    private static RecyclerView generalFaqs(FAQActivity faq) {
        // Scans every fragment because the FAQ screen holds several pages. It matches on the
        // "group" argument and returns null until that page's view exists, so callers can poll it.
        for (Fragment f : faq.getSupportFragmentManager().getFragments())
            if (f instanceof FAQFragment && "general".equals(f.requireArguments().getString("group")) && f.getView() != null)
                return f.getView().findViewById(R.id.recycler);
        return null;
    }

    @Test
    public void faqPageListsTheGeneralQuestions() throws Exception {
        // Three entries go into the database before the screen opens, and only two are in the
        // general group.
        DatabaseReference faqs = FirebaseDatabase.getInstance().getReference().child("faqs");
        faqs.push().setValue(Map.of("question", "How do I post a job?", "answer", "From the Jobs tile.", "group", "general"));
        faqs.push().setValue(Map.of("question", "Who holds my deposit?", "answer", "Your wallet.", "group", "general"));
        faqs.push().setValue(Map.of("question", "How do I quote?", "answer", "From the request.", "group", "suppliers"));
        FAQActivity faq = launch(FAQActivity.class, tap(account(AppConfig.customer), R.id.faq));

        // The General tab is the first page: its questions are laid out as rows.
        assertTrue(waitFor(() -> generalFaqs(faq) != null && generalFaqs(faq).getChildCount() == 2));
        RecyclerView list = generalFaqs(faq);
        assertEquals(List.of("How do I post a job?", "Who holds my deposit?"), DashboardActivityTest.texts(list, R.id.question));
    }

    @Test
    public void shareReferralCodeSharesTheUsersOwnCode() throws Exception {
        View account = account(AppConfig.worker);
        // The logged-in worker is the only user on the server, so row 0 holds its code.
        String code = (String) server.records("users").get(0).get("referral_code");
        assertFalse(code.isEmpty());
        account.findViewById(R.id.btn_share_code).performClick();
        // The dialog is reached through a view inside it. getRootView gives the whole dialog tree,
        // whose own share button shares its id with the account screen's button.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.referral_code).getRootView();
        assertEquals(dash.getString(R.string.your_referral_code, code), ((TextView) dialog.findViewById(R.id.referral_code)).getText().toString());

        dialog.findViewById(R.id.btn_share_code).performClick();
        Intent chooser = nextIntent(dash);
        // The share goes through a chooser, and the actual share intent is carried as the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dash.getString(R.string.download_and_use_code, code), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chosenLanguageIsStoredAndTheDashboardRestarts() throws Exception {
        View account = account(AppConfig.customer);
        LanguageSelection languages = launch(LanguageSelection.class, tap(account, R.id.change_language));
        RecyclerView list = languages.findViewById(R.id.recycler);
        DashboardActivityTest.row(list, R.id.text, "Swahili").performClick();
        languages.findViewById(R.id.update).performClick();

        // The choice is saved on the server as "sw". The test polls because the update request is
        // asynchronous.
        assertTrue(waitFor(() -> "sw".equals(server.records("users").get(0).get("spoken_language"))));
        assertEquals(DashboardActivity.class.getName(), nextStarted(languages).getComponent().getClassName());
    }
}
