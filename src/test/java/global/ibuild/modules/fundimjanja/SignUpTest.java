/*
 * Walks new users through the sign-up wizard page by page, using the real clicks of LoginSteps. A
 * new number leads to the referral code, names, e-mail and user-type pages, then to the pages for
 * the chosen role: skills, business name, services, business details or professional ids. The last
 * page is the PIN page. Each test then checks the backend's users, businesses and link tables and
 * the session's role. The helpers next and select each wait for the page to change, so steps must
 * follow the order in which the wizard shows its pages. Agent registration and the wizard's
 * refusals of bad input are covered too.
 */
package global.ibuild.modules.fundimjanja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import global.ibuild.R;
import global.ibuild.modules.fundimjanja.Activities.LoginActivity;
import global.ibuild.modules.fundimjanja.Activities.LoginProcessActivity;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.BasicInfoFragment;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.BusinessDetailsFragment;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.PINFragment;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.ProfessionalDetails;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.SelectionFragment;
import global.ibuild.modules.fundimjanja.Fragments.LoginProcess.SingleInputFragment;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.v2.DashboardActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

public class SignUpTest extends LoginSteps {

    /** From the start to the "what best describes you" page: a new number, referral code, names, e-mail. */
    LoginProcessActivity toUserType(String number, String referral, String email) throws Exception {
        // An unregistered number is expected to open the wizard rather than a log-in PIN page.
        LoginProcessActivity process = (LoginProcessActivity) signIn(openLogin(), number);
        // The referral page is a SingleInputFragment; an empty code lets it pass.
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, referral);
        View page = pageOf(process, BasicInfoFragment.class);
        type(page, R.id.firstname, "Achieng");
        // next types only the surname before tapping, so the first name is typed just before it.
        next(process, page, R.id.surname, "Odhiambo");
        // The referral and e-mail pages share a type, so the e-mail page is told apart only
        // because next already waited for a new fragment.
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, email);
        // Returns only once the user-type selection page is shown.
        pageOf(process, SelectionFragment.class);
        return process;
    }

    /** Types text into a field of the page and taps next; waits for the wizard to show another page. */
    static void next(LoginProcessActivity process, View page, int field, String text) {
        // The wait compares fragment identity, so a tap that leaves the same fragment showing, for
        // example after a refused input, leaves the wait unmet.
        Fragment before = page(process);
        // A field of 0 means tap next without typing, as select and the professional-details step
        // do.
        if (field != 0) type(page, field, text);
        page.findViewById(R.id.btn_next).performClick();
        waitFor(() -> page(process) != before);
    }

    /** Picks the row titled title on the current selection page and goes on, once the page's busy dialog has closed. */
    static void select(LoginProcessActivity process, String title) {
        View page = pageOf(process, SelectionFragment.class);
        choose(page, title);
        SessionManager s = SessionManager.session(); // the user-type page goes on once the roles it asked for on opening are in
        // Registering another user fills the session's X role data instead of the user's own, so
        // the wait reads whichever one applies.
        waitFor(() -> (s.isRegisteringAnotherUser() ? s.getAllUserXRolesData() : s.getAllUserRolesData()) != null);
        // Every shown dialog is checked, so next is not tapped while any ProgressDialog is still
        // up.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The choice made above is the page's only input, so nothing is typed.
        next(process, page, 0, null);
    }

    /** The last page: PIN twice, terms accepted; returns the screen that opens next. */
    static String finishWithPin(LoginProcessActivity process, String pin) {
        View page = pageOf(process, PINFragment.class);
        type(page, R.id.pin, pin);
        // Both PIN fields and the terms box are filled, because the page refuses a mismatch or an
        // unticked box, as the last test shows.
        type(page, R.id.confirm_pin, pin);
        ((CheckBox) page.findViewById(R.id.checkBox)).setChecked(true);
        page.findViewById(R.id.btn_next).performClick();
        // Gives the class name of the screen opened after the tap, or null if none opened within
        // the wait.
        return nextScreen(process);
    }

    @Test
    public void customerSignsUpThenLogsInWithTheRightPinAndIsRefusedAWrongOne() throws Exception {
        LoginProcessActivity process = toUserType("711000001", "", "achieng@example.com");
        // The row title comes from the string resource, so it matches the text the app shows.
        select(process, process.getString(R.string.customer));
        assertEquals(DashboardActivity.class.getName(), finishWithPin(process, "2468")); // the wizard logs in with the new PIN

        Map<String, Object> user = user("+254711000001");
        assertEquals("achieng@example.com", user.get("email_address"));
        // The customer role is expected as the single element of roles.
        assertEquals(List.of(CUSTOMER), user.get("roles"));
        SessionManager session = SessionManager.session();
        assertTrue(session.isLoggedIn());
        assertTrue(session.sessionAuthorizationTokenAvailable());
        assertEquals(AppConfig.customer, session.getUserTypeCurrentlyLoggedIn());

        // A fresh LoginActivity with no intent, for logging in as a returning user.
        LoginProcessActivity again = (LoginProcessActivity) signIn(launch(LoginActivity.class, null), "711000001");
        View page = pageOf(again, PINFragment.class);
        type(page, R.id.pin, "1357");
        page.findViewById(R.id.btn_next).performClick();
        waitFor(() -> "Wrong username or PIN".equals(toast())); // the server's message
        assertEquals("Wrong username or PIN", toast());
        // After the refusal, no screen has opened.
        assertNull(opened(again));
    }

    @Test
    public void workerSignsUpWithSkills() throws Exception {
        // The skill is created on the backend first so the skills grid has a Masonry row; its
        // returned id is checked in users_skills.
        long masonry = call("POST", "skills", "{\"name\":\"Masonry\"}", null).getLong("data");
        LoginProcessActivity process = toUserType("711000002", "", "kamau@example.com");
        select(process, process.getString(R.string.worker));
        // For workers, a skills page follows the user-type page.
        select(process, "Masonry");
        assertEquals(DashboardActivity.class.getName(), finishWithPin(process, "2468"));

        Object id = user("+254711000002").get("id");
        Map<String, Object> skill = server.records("users_skills").get(0);
        // The single users_skills row links the new user's id to the skill's id.
        assertEquals(List.of(id, masonry), List.of(skill.get("user_id"), skill.get("skill_id")));
        assertEquals(AppConfig.worker, SessionManager.session().getUserTypeCurrentlyLoggedIn());
    }

    @Test
    public void contractorSignsUpWithItsBusinessServicesAndDetails() throws Exception {
        // The service is created first so the contractor's services grid has a Roofing row.
        call("POST", "services", "{\"name\":\"Roofing\"}", null);
        LoginProcessActivity process = toUserType("711000003", "", "otieno@example.com");
        select(process, process.getString(R.string.contractor));
        // After the contractor choice, a SingleInputFragment asks for the business name.
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "Otieno Roofing");
        select(process, "Roofing");
        View details = pageOf(process, BusinessDetailsFragment.class);
        type(details, R.id.description, "Roofs and gutters");
        // The description is typed first; next then types the address and taps.
        next(process, details, R.id.address_text, "Kisumu");
        assertEquals(DashboardActivity.class.getName(), finishWithPin(process, "2468"));

        Map<String, Object> business = server.records("businesses").get(0);
        // The business's roles are expected to hold only CONTRACTOR, the role chosen.
        assertEquals(List.of("Otieno Roofing", "Roofs and gutters", "Kisumu", List.of(CONTRACTOR)),
                List.of(business.get("name"), business.get("description"), business.get("physical_address"), business.get("roles")));
        // The services choice is stored in businesses_skills against the new business.
        assertEquals(business.get("id"), server.records("businesses_skills").get(0).get("business_id"));
        // The session's logged-in business is the one just created.
        assertEquals(business.get("id"), SessionManager.session().getBusinessLoggedInId().val());
    }

    @Test
    public void professionalWithTheReferralCodeSignsUpAsArchitect() throws Exception {
        LoginProcessActivity process = toUserType("711000004", "PRO190", "njeri@example.com");
        // The architect row's title is AppConfig.architect's localised name rather than a string
        // resource.
        select(process, AppConfig.architect.localise(process));
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "Njeri Designs");
        View ids = pageOf(process, ProfessionalDetails.class);
        ((TextInput) ids.findViewById(R.id.architect_reg_id)).setText("BORAQS-A-0917");
        ((TextInput) ids.findViewById(R.id.business_reg_id)).setText("PVT-8XY22");
        next(process, ids, 0, null); // ProfessionalDetails.updateDetails: PUT businesses/{id}, then the next page
        assertEquals(DashboardActivity.class.getName(), finishWithPin(process, "2468"));

        // The single role id the backend is expected to record for this sign-up.
        assertEquals(List.of(39000000000002L), user("+254711000004").get("roles"));
        Map<String, Object> business = server.records("businesses").get(0);
        // Arrays.asList accepts nulls, so a missing field fails as a mismatch. List.of would throw
        // on a null element.
        assertEquals(List.of("Njeri Designs", "BORAQS-A-0917", "PVT-8XY22"), Arrays.asList(business.get("name"),
                business.get("architect_registration_id"), business.get("business_registration_id")));
    }

    @Test
    public void supplierSignsUpWithItsShopName() throws Exception {
        LoginProcessActivity process = toUserType("711000005", "", "mutua@example.com");
        select(process, process.getString(R.string.supplier));
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "Mutua Hardware");
        assertEquals(DashboardActivity.class.getName(), finishWithPin(process, "2468"));

        // The single role id expected for the supplier sign-up.
        assertEquals(List.of(39000000000010L), user("+254711000005").get("roles"));
        assertEquals(AppConfig.supplier, SessionManager.session().getUserTypeCurrentlyLoggedIn());
    }

    @Test
    public void aNewAccountDoesNotTakeItsPhoneNumberAsPassword() throws Exception {
        LoginProcessActivity process = toUserType("711000007", "", "akinyi@example.com");
        select(process, process.getString(R.string.customer));
        // Stops at the PIN page without entering a PIN, so the account holds only what the earlier
        // pages sent.
        pageOf(process, PINFragment.class); // signed up, PIN not yet set
        assertNotNull(user("+254711000007"));
        // Error 1 for a log-in that uses the phone number as password shows the number was not
        // stored as the password.
        assertEquals(1, call("POST", "login", "{\"username\":\"+254711000007\",\"password\":\"+254711000007\"}", null).getInt("error"));
    }

    /** An agent registers another user as a contractor up to the business details page. */
    LoginProcessActivity agentToBusinessDetails() throws Exception {
        call("POST", "services", "{\"name\":\"Roofing\"}", null);
        // The agent is logged in first, as a customer.
        logIn(AppConfig.customer, "Agent");

        // the account menu's "register another user": the session flag, then LoginActivity with new_user
        SessionManager.session().setRegisteringAnotherUser(true);
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("new_user", true));
        // No screen opens, but a toast appears, which ends signIn's wait.
        assertNull(signIn(login, "733000001"));
        // The button reads SIGN UP when the session flag and new_user are both set.
        assertEquals("SIGN UP", ((TextView) login.getSignInFragment().requireView().findViewById(R.id.sign_in)).getText().toString());
        assertEquals(login.getString(R.string.sorry_please_try_again), toast()); // Firebase phone verification: a stand-in

        // past the verified number (what LoginActivity does once Firebase has verified it)
        SessionManager.session().setUsernameUserX("+254733000001");
        // isNew opens the wizard at the new-user pages.
        LoginProcessActivity process = launch(LoginProcessActivity.class, new Intent().putExtra("isNew", true));
        // An empty referral code.
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "");
        View names = pageOf(process, BasicInfoFragment.class);
        type(names, R.id.firstname, "Baraka");
        next(process, names, R.id.surname, "Kiprono");
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "baraka@example.com");
        select(process, process.getString(R.string.contractor));
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "Baraka Builders"); // the name typed
        waitFor(() -> SessionManager.session().getBusinessXCurrentlyLoggedIn_ID() != null); // the services page logs the new user in
        select(process, "Roofing");
        // Returns with the business details page shown; callers fill it in.
        pageOf(process, BusinessDetailsFragment.class);
        return process;
    }

    @Test
    public void aLoggedInAgentRegistersAnotherUserAsAContractor() throws Exception {
        LoginProcessActivity process = agentToBusinessDetails();
        View details = pageOf(process, BusinessDetailsFragment.class);
        type(details, R.id.description, "Walls and roofs");
        next(process, details, R.id.address_text, "Eldoret");
        assertEquals(LoginActivity.class.getName(), finishWithPin(process, "3579")); // back to the agent's log-in
        // The success toast accompanies the return to the log-in screen.
        assertEquals(process.getString(R.string.user_successfull_registered), toast());
        assertEquals("Baraka", user("+254733000001").get("first_name"));
        Map<String, Object> business = server.records("businesses").get(0);
        // The business carries the new user's phone number, not the agent's.
        assertEquals(List.of("Baraka Builders", "+254733000001", "Walls and roofs"),
                Arrays.asList(business.get("name"), business.get("phone_no"), business.get("description")));
        // Error 0 shows the new user can log in with the PIN the agent set.
        assertEquals(0, call("POST", "login", "{\"username\":\"+254733000001\",\"password\":\"3579\"}", null).getInt("error"));
    }

    @Test
    public void anAgentRenamingTheNewUsersBusinessOnItsDetailsPageSavesTheNewName() throws Exception {
        LoginProcessActivity process = agentToBusinessDetails();
        View details = pageOf(process, BusinessDetailsFragment.class);
        // Replaces the name typed earlier on the business-name page.
        type(details, R.id.business_name, "Baraka Roofing");
        type(details, R.id.description, "Walls and roofs");
        next(process, details, R.id.address_text, "Eldoret");
        // Read as soon as next returns, once the wizard has left the details page.
        assertEquals("Baraka Roofing", server.records("businesses").get(0).get("name"));
    }

    @Test
    public void theWizardRefusesEmptyNamesDigitsATakenEmailAndAMismatchedPin() throws Exception {
        // Another number already holds this e-mail, so the e-mail page must report it as taken.
        registered("+254700000009", "4321", CUSTOMER, "Wanjiru", "wanjiru@example.com");
        LoginProcessActivity process = (LoginProcessActivity) signIn(openLogin(), "711000006");
        next(process, pageOf(process, SingleInputFragment.class), R.id.input, "");
        View names = pageOf(process, BasicInfoFragment.class);
        // Tapping next with both names empty puts the required error on the first name.
        names.findViewById(R.id.btn_next).performClick();
        assertEquals(process.getString(R.string.required_), String.valueOf(((TextView) names.findViewById(R.id.firstname)).getError()));
        // A digit in a name is refused with a toast, not a field error.
        type(names, R.id.firstname, "Achieng2");
        type(names, R.id.surname, "Odhiambo");
        names.findViewById(R.id.btn_next).performClick();
        assertEquals(process.getString(R.string.numbers_not_allowed), toast());
        // next retypes the first name without the digit; the surname stays as typed.
        next(process, names, R.id.firstname, "Achieng");

        View email = pageOf(process, SingleInputFragment.class);
        type(email, R.id.input, "wanjiru@example.com");
        email.findViewById(R.id.btn_next).performClick();
        TextView input = email.findViewById(R.id.input);
        // The taken-email error depends on the backend's answer, so it is waited for; the other
        // refusals show right after the tap.
        waitFor(() -> input.getError() != null);
        assertEquals(process.getString(R.string.email_taken), String.valueOf(input.getError()));
        next(process, email, R.id.input, "achieng@example.com");

        select(process, process.getString(R.string.customer));
        View pin = pageOf(process, PINFragment.class);
        type(pin, R.id.pin, "2468");
        // The confirmation differs by one digit.
        type(pin, R.id.confirm_pin, "2469");
        ((CheckBox) pin.findViewById(R.id.checkBox)).setChecked(true);
        pin.findViewById(R.id.btn_next).performClick();
        assertEquals(process.getString(R.string.pin_does_not_match), String.valueOf(((TextView) pin.findViewById(R.id.confirm_pin)).getError()));
        type(pin, R.id.confirm_pin, "2468");
        ((CheckBox) pin.findViewById(R.id.checkBox)).setChecked(false);
        pin.findViewById(R.id.btn_next).performClick();
        assertEquals(process.getString(R.string.please_check_the_box_to_agree_to_terms), toast());
        assertNotNull(user("+254711000006")); // signed up, but no PIN set and not logged in
        assertTrue(!SessionManager.session().isLoggedIn());
    }
}
