/*
 * Drives the legacy project-creation wizards the way a user would, under Robolectric. Each test
 * signs in, seeds records with call, opens the type screen, fills the wizard's slides and then
 * reads what the server recorded. The static helpers act on the pager and Next button that
 * MaterialIntroActivity holds in static fields, so they work on whichever wizard is current and
 * only after that wizard is opened. next moves on and waits for the page before a slide's view is
 * read. placeAndSchedule covers the location and details slides that both wizards end with, and
 * answer ticks entries in the repair answers sheet. repairWizard brings the repair wizard to its
 * services slide for the shorter tests about going back and recreation.
 */
package global.ibuild.modules.projects_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import global.ibuild.R;
import global.ibuild.modules.main_files.v2.DashboardActivityTest;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.ShowingFragmentType;
import global.ibuild.libraries.enums.Wizard;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivity;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivityNew;
import global.ibuild.modules.projects_module.activities.CreatingProjectActivityRepair;
import global.ibuild.modules.projects_module.activities.MapsLocationActivity;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * The legacy creation wizards, as the SharedMainActivity drawer's "start new project" item reaches
 * them: CreatingProjectActivity's type tiles, then CreatingProjectActivityNew's or
 * CreatingProjectActivityRepair's slides, which create the project on the server.
 */
public class CreationWizardTest extends ProjectsAppTest {

    /** The view of the wizard's slide at that position. */
    private static View slide(int position) {
        // Takes the fragment the pager's adapter gives for that position. requireView throws
        // IllegalStateException when that fragment has no view, so a slide is read only after the
        // pager has shown it.
        return ((FragmentPagerAdapter) MaterialIntroActivity.viewPager.getAdapter()).getItem(position).requireView();
    }

    /** Next, and the wizard shows the slide at that position. */
    private static View next(int to) {
        MaterialIntroActivity.nextButton.performClick();
        // If the pager never reaches the page, the assertion fails with the slide number and the
        // text of the latest toast.
        assertTrue("slide " + to + ": " + ShadowToast.getTextOfLatestToast(), waitFor(() -> MaterialIntroActivity.viewPager.getCurrentItem() == to));
        // One more wait, with a condition that is already met, after the page change and before
        // the new slide's view is read.
        waitFor(() -> true);
        return slide(to);
    }

    /**
     * Casts the view with that id to TextView. If the slide has no such id, this throws a
     * NullPointerException.
     */
    private static void type(View slide, int id, String text) {
        ((TextView) slide.findViewById(id)).setText(text);
    }

    /** Taps the date field and sets that date in the picker it opens. */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        // The click opens the picker as the latest dialog, and that is what ShadowDialog returns.
        // The cast fails if the field opened some other kind of dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 1 here is the second month of the year.
        picker.updateDate(year, month, day);
        // The date reaches the field's listener only through the positive button; updateDate alone
        // just moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * The last two slides, from the location one at that position: town, estate and street, the
     * place confirmed in the map picker, then the dates and budget; Finish.
     */
    private static void placeAndSchedule(MaterialIntroActivity wizard, int at) throws Exception {
        // The slide at 'at' holds the town, estate and street fields, and the slide at at + 1
        // holds the dates and budget. The new-home wizard passes 5 and the repair wizard passes 6.
        View location = next(at);
        type(location, R.id.town_text, "Nakuru");
        type(location, R.id.county_text, "Milimani");
        type(location, R.id.area__text, "Kenyatta Avenue");
        location.findViewById(R.id.selectlocationimage).performClick();
        // The request intent is kept before follow opens the map, because receiveResult matches
        // the returned result to its request by this intent.
        Intent pick = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        MapsLocationActivity map = (MapsLocationActivity) follow(wizard);
        map.findViewById(R.id.btn_confirm).performClick();
        // The map's result code and intent are handed back to the wizard by hand, as its
        // onActivityResult would receive them.
        shadowOf(wizard).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        View details = next(at + 1);
        pickDate(details.findViewById(R.id.event_date_text), 2027, 1, 1);
        pickDate(details.findViewById(R.id.end_date_text), 2027, 10, 30);
        // The budget goes into the field with the description id, and the created project's budget
        // is later checked against this text.
        type(details, R.id.event_description_text, "4500000");
        // This last press is Finish. Nothing waits here, so callers open the screen that follows
        // themselves.
        MaterialIntroActivity.nextButton.performClick();
    }

    /** In the answers sheet showing (tag), ticks the answers shown at those places (the first if none) and goes on. */
    private static void answer(androidx.fragment.app.FragmentActivity screen, String tag, int... places) {
        waitFor(() -> true);
        ListView answers = screen.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.answers_list);
        // A ListView creates its child rows only during layout, so the list is measured and laid
        // out by hand before getChildAt is used. A width of 1080 and a height of at most 2000
        // pixels leave room for the rows these tests use.
        answers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        answers.layout(0, 0, 1080, 2000);
        // With no places given, only place 0 (the first answer) is ticked. A place is counted
        // among the laid-out children, starting from the first visible row.
        for (int place : places.length == 0 ? new int[]{0} : places)
            answers.getChildAt(place).findViewById(R.id.checkbox).performClick();
        // next_repair closes the sheet. After a follow-up question's answer, this is what brings
        // up the notes sheet that the tests read next.
        screen.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.next_repair).performClick();
        waitFor(() -> true);
    }

    /**
     * Creates a new-home project through the drawer route, then checks each field the server
     * stored and the link to the chosen section.
     */
    @Test
    public void customerCreatesANewHomeThroughTheDrawerWizard() throws Exception {
        // The returned user id is later checked against the project's user_id.
        long me = login(AppConfig.customer, "Zawadi");
        // Two sections are posted so that Roofing is the second record; the final check reads it
        // at index 1.
        call("POST", "sections", Utils.jo("name", "Walling"), token);
        call("POST", "sections", Utils.jo("name", "Roofing"), token);
        // the dashboard's home loads the sections the sections slide offers into the session
        DashboardActivityTest.dashboard();
        // The sections slide draws from the session, so the test waits until the dashboard has
        // stored the sections there.
        assertTrue(waitFor(() -> SessionManager.session().getProjectSectionsData() != null));
        // The latitude set here is the one the created project's lat is checked against, so the
        // place confirmed on the map comes from this session value.
        SessionManager.session().setUserLastKnownLocation(new JSONObject().put("lat", -0.2833).put("lng", 36.0667));

        // the account page's "switch account", a SharedMainActivity page with the drawer
        Intent page = Utils.Intent(RuntimeEnvironment.getApplication(), SharedMainActivity.class);
        // This extra chooses which page SharedMainActivity shows.
        Utils.putIntentExtra(page, ExtrasTag.name, ActivityName.SWITCH_USER_ACCOUNTS_ACTIVITY_NAME);
        SharedMainActivity shared = launch(SharedMainActivity.class, page);
        // The menu is cast to MenuBuilder because performItemAction, which selects an item as a
        // tap would, is declared on that class.
        MenuBuilder drawer = (MenuBuilder) ((NavigationView) shared.findViewById(R.id.navigation_view)).getMenu();
        MenuItem start = null;
        // Items are matched by the title they show. start stays null if no title matches, and the
        // assertion below catches that.
        for (int i = 0; i < drawer.size(); i++)
            if (shared.getString(R.string.start_new_project).contentEquals(drawer.getItem(i).getTitle())) start = drawer.getItem(i);
        assertNotNull(start);
        drawer.performItemAction(start, 0);

        CreatingProjectActivity types = open(shared, CreatingProjectActivity.class);
        // Slide 0 of the type screen holds the project-type tiles, and the new-home tile starts
        // CreatingProjectActivityNew.
        slide(0).findViewById(R.id.btn_newhome).performClick();
        CreatingProjectActivityNew wizard = open(types, CreatingProjectActivityNew.class);
        waitFor(() -> true);

        // Slides 0 and 1 both use projecttitletext as their field id, first for the title and then
        // for the description.
        type(slide(0), R.id.projecttitletext, "Lakeview Home");
        type(next(1), R.id.projecttitletext, "A four bedroom family home");
        // The sections slide lists the sections from the session, and row picks one by its text.
        RecyclerView sections = next(2).findViewById(R.id.listview_sections);
        row(sections, "Roofing").findViewById(R.id.dashboard_item_layout).performClick();
        View sizes = next(3);
        // The sizes slide reuses the town and county field ids for its two numbers. The first
        // number, 4, comes back as the project's bedrooms.
        type(sizes, R.id.town_text, "4");
        type(sizes, R.id.county_text, "3");
        // Slide 4 offers the project stage; the place and schedule part starts at slide 5.
        next(4).findViewById(R.id.new_project_radio).performClick();
        placeAndSchedule(wizard, 5);

        // After Finish, the wizard opens SharedMainActivity on the page for adding idea images.
        SharedMainActivity ideas = open(wizard, SharedMainActivity.class);
        assertEquals(ActivityName.ADD_IDEAS_IMAGES_ACTIVITY_NAME, Utils.getIntentActivityName(ideas.getIntent(), ExtrasTag.name));
        // A single project record shows the wizard created the project only once.
        List<Map<String, Object>> projects = server.records("projects");
        assertEquals(1, projects.size());
        Map<String, Object> project = projects.get(0);
        // The session's project being viewed is now the new project.
        assertEquals(String.valueOf(project.get("id")), String.valueOf(SessionManager.session().getProjectBeingViewedID()));
        assertEquals(String.valueOf(me), String.valueOf(project.get("user_id")));
        assertEquals("Lakeview Home", project.get("name"));
        assertEquals("A four bedroom family home", project.get("description"));
        assertEquals("new", project.get("type"));
        assertEquals("4", project.get("bedrooms"));
        // The stored location is the town, a hyphen and a space, the estate, a comma and a space,
        // then the street.
        assertEquals("Nakuru- Milimani, Kenyatta Avenue", project.get("location"));
        assertEquals("-0.2833", String.valueOf(project.get("lat")));
        // The picker's month 1 is stored as 2, because DatePickerDialog counts months from 0; the
        // day is stored without a leading zero.
        assertEquals("2027-2-1", project.get("expected_start_date"));
        assertEquals("4500000", project.get("budget"));
        // Roofing was the second section posted, hence index 1. The project's first section link
        // must point to it.
        Object roofing = server.records("sections").get(1).get("id");
        assertEquals(String.valueOf(roofing), String.valueOf(server.records("projects_sections").get(0).get("section_id")));
    }

    /**
     * The repair tile leads to the repair wizard: its services slide, then the questions of the
     * repair wizard (GET wizard/named/Repair%20tree) for the service chosen and the follow-up
     * question of the answer picked, with a note; the answers go to wizard/selection for the new
     * project.
     */
    @Test
    public void customerCreatesARepairProjectAnsweringTheRepairQuestions() throws Exception {
        login(AppConfig.customer, "Makena");
        // The service's localization_tag_id, 7, matches the tree row's category_id, 7, and that is
        // what ties this service to the questions.
        call("POST", "services", Utils.jo("name", "Roof repairs", "localization_tag_id", 7), token);
        // The row holds one question with answer 72, that answer's follow-up question, and the
        // follow-up's answer 74. The id returned in data is the wizard option the selection must
        // name.
        long option = call("POST", "wizard/named/" + Wizard.REPAIR.toKey(), Utils.jo("category_id", 7, "category", "Roof repairs",
                "first_question_id", 71, "first_question", "What is wrong with the roof?", "sub_category_id", 72, "sub_category", "It leaks",
                "second_question_id", 73, "second_question", "Where does it leak?", "second_sub_category_id", 74,
                "second_sub_category", "Around the chimney"), token).getLong("data");
        DashboardActivityTest.dashboard(); // its home loads the services into the session
        assertTrue(waitFor(() -> SessionManager.session().getProjectServicesData() != null));
        Intent start = Utils.Intent(RuntimeEnvironment.getApplication(), CreatingProjectActivity.class);
        Utils.putIntentShowingFragmentType(start, ShowingFragmentType.all); // as the drawer item starts it
        CreatingProjectActivity types = launch(CreatingProjectActivity.class, start);
        slide(0).findViewById(R.id.btn_repairs).performClick();
        CreatingProjectActivityRepair wizard = open(types, CreatingProjectActivityRepair.class);
        // Waits until the session holds the repair category before the first slide is filled.
        waitFor(() -> SessionManager.session().getProjectRepairCategory() != null);

        type(slide(0), R.id.projecttitletext, "Leaking Roof");
        type(next(1), R.id.projecttitletext, "Water comes in when it rains");
        row(next(2).findViewById(R.id.listview_services), "Roof repairs").findViewById(R.id.dashboard_item_layout).performClick();
        // Tapping the question opens the answers sheet tagged add_repair_dialog_fragment.
        row(next(3).findViewById(R.id.list_questions), "What is wrong with the roof?").performClick();
        answer(wizard, "add_repair_dialog_fragment");
        // Slide 4 lists the follow-up question of the answer ticked on slide 3.
        row(next(4).findViewById(R.id.list_questions), "Where does it leak?").performClick();
        answer(wizard, "add_repair_dialog_fragment");
        // After the follow-up is answered, a second sheet asks for notes, with one row per answer.
        View notes = wizard.getSupportFragmentManager().findFragmentByTag("add_repair_dialog_second_fragment").requireView();
        // The notes row is found by its label: the additional_comments format filled in with the
        // answer's name.
        type(row(notes.findViewById(R.id.answers_list), String.format(wizard.getString(R.string.additional_comments), "Around the chimney")), R.id.extra_repair_text, "Tiles cracked");
        notes.findViewById(R.id.next_repair).performClick();
        // The repair wizard has one more slide than the new-home one before the place slides, so
        // those start at 6 here instead of 5.
        next(5).findViewById(R.id.continuing_project_radio).performClick();
        placeAndSchedule(wizard, 6);

        // This wizard ends on the bids page of SharedMainActivity rather than the idea-images
        // page.
        SharedMainActivity bids = open(wizard, SharedMainActivity.class);
        assertEquals(ActivityName.ADD_BIDS_VIEW_ACTIVITY_NAME, Utils.getIntentActivityName(bids.getIntent(), ExtrasTag.name));
        Map<String, Object> project = server.records("projects").get(0);
        assertEquals("repair", project.get("type"));
        assertEquals("labor-only", project.get("contract_type"));
        // The selection belongs to the new project, so the test waits for it to arrive instead of
        // reading it at once.
        assertTrue(waitFor(() -> server.records("wizard/selection").size() == 1));
        Map<String, Object> selection = server.records("wizard/selection").get(0);
        assertEquals(String.valueOf(project.get("id")), String.valueOf(selection.get("project_id")));
        assertEquals(String.valueOf(option), String.valueOf(selection.get("wizard_option_id")));
        // sub_category_selection holds the follow-up's answer, 74, not the first answer, 72.
        assertEquals("74", String.valueOf(selection.get("sub_category_selection")));
        assertEquals("Tiles cracked", selection.get("notes"));
    }

    /**
     * Signed in as a customer, the repair wizard on its services slide (2) with the service "Roof
     * repairs" (category 7) picked, and these rows of the repair tree.
     */
    private CreatingProjectActivityRepair repairWizard(JSONObject... rows) throws Exception {
        login(AppConfig.customer, "Makena");
        call("POST", "services", Utils.jo("name", "Roof repairs", "localization_tag_id", 7), token);
        // Each row is posted as its own entry of the repair tree. Rows that share category 7 give
        // the first question several answers.
        for (JSONObject row : rows) call("POST", "wizard/named/" + Wizard.REPAIR.toKey(), row, token);
        DashboardActivityTest.dashboard();
        assertTrue(waitFor(() -> SessionManager.session().getProjectServicesData() != null));
        Intent start = Utils.Intent(RuntimeEnvironment.getApplication(), CreatingProjectActivity.class);
        Utils.putIntentShowingFragmentType(start, ShowingFragmentType.all);
        CreatingProjectActivity types = launch(CreatingProjectActivity.class, start);
        slide(0).findViewById(R.id.btn_repairs).performClick();
        CreatingProjectActivityRepair wizard = open(types, CreatingProjectActivityRepair.class);
        waitFor(() -> SessionManager.session().getProjectRepairCategory() != null);
        type(slide(0), R.id.projecttitletext, "Leaking Roof");
        type(next(1), R.id.projecttitletext, "Water comes in when it rains");
        // The method ends on the services slide with the service picked; callers go on with
        // next(3).
        row(next(2).findViewById(R.id.listview_services), "Roof repairs").findViewById(R.id.dashboard_item_layout).performClick();
        return wizard;
    }

    /** A row of the repair tree for that category: an answer (sub-category) to its question, and the answer's follow-up. */
    private static JSONObject repairRow(long category, long answer, String answerName, long followUp, String followUpQuestion) {
        // The follow-up's answer id is the answer id plus 100, so answer 72 gets 172. Its name is
        // "In the " followed by the answer in lower case.
        return Utils.jo("category_id", category, "category", "Roof repairs", "first_question_id", 71,
                "first_question", "What is wrong with the roof?", "sub_category_id", answer, "sub_category", answerName,
                "second_question_id", followUp, "second_question", followUpQuestion, "second_sub_category_id", answer + 100,
                "second_sub_category", "In the " + answerName.toLowerCase());
    }

    /** Back on the follow-up questions slide, the follow-up of each answer of the slide before is listed again. */
    @Test
    public void followUpQuestionsOfEveryAnswerAreListedWhenTheUserComesBack() throws Exception {
        // Two rows under category 7 give the first question two answers, each with its own
        // follow-up.
        CreatingProjectActivityRepair wizard = repairWizard(repairRow(7, 72, "It leaks", 73, "Where does it leak?"),
                repairRow(7, 75, "Tiles are missing", 76, "How many tiles are missing?"));
        row(next(3).findViewById(R.id.list_questions), "What is wrong with the roof?").performClick();
        // Places 0 and 1 tick both answers, so the follow-up slide must list both follow-ups.
        answer(wizard, "add_repair_dialog_fragment", 0, 1);
        RecyclerView questions = next(4).findViewById(R.id.list_questions);
        assertEquals(2, questions.getAdapter().getItemCount());
        row(questions, "Where does it leak?").performClick();
        answer(wizard, "add_repair_dialog_fragment");
        // The notes sheet is passed without typing any note.
        wizard.getSupportFragmentManager().findFragmentByTag("add_repair_dialog_second_fragment").requireView().findViewById(R.id.next_repair).performClick();
        next(5);

        // Going back from slide 5 rebuilds the follow-up list, which must still show both
        // follow-ups from the answers kept on slide 3.
        wizard.onBackPressed();
        assertTrue(waitFor(() -> MaterialIntroActivity.viewPager.getCurrentItem() == 4));
        assertEquals(2, ((RecyclerView) slide(4).findViewById(R.id.list_questions)).getAdapter().getItemCount());
    }

    /** A service with no repair questions skips their slides; back from the next one, the follow-up slide lists none. */
    @Test
    public void backFromTheSlideAfterAServiceWithoutRepairQuestionsListsNoFollowUps() throws Exception {
        // The only tree row is under category 8 while the service has tag 7, so the service has no
        // questions. One Next from slide 2 must therefore land on slide 5, skipping both question
        // slides.
        CreatingProjectActivityRepair wizard = repairWizard(repairRow(8, 82, "It cracks", 83, "Where does it crack?"));
        next(5);

        wizard.onBackPressed();
        assertTrue(waitFor(() -> MaterialIntroActivity.viewPager.getCurrentItem() == 4));
        // The follow-up slide reached by going back has an adapter, but it holds no rows.
        assertEquals(0, ((RecyclerView) slide(4).findViewById(R.id.list_questions)).getAdapter().getItemCount());
    }

    /** The answers sheet open when the wizard is recreated (rotation) closes. */
    @Test
    public void answersSheetClosesWhenTheWizardIsRecreated() throws Exception {
        CreatingProjectActivityRepair wizard = repairWizard(repairRow(7, 72, "It leaks", 73, "Where does it leak?"));
        row(next(3).findViewById(R.id.list_questions), "What is wrong with the roof?").performClick();
        waitFor(() -> true);
        // A non-null answers list means the answers sheet is showing.
        assertNotNull(dialogView(R.id.answers_list));

        wizard.recreate(); // as a rotation: the activity's controller recreates it
        waitFor(() -> true);
        // After recreation no answers list is found, so the sheet was not shown again.
        assertNull(dialogView(R.id.answers_list));
    }

    /** The notes sheet open when the wizard is recreated (rotation) closes. */
    @Test
    public void notesSheetClosesWhenTheWizardIsRecreated() throws Exception {
        CreatingProjectActivityRepair wizard = repairWizard(repairRow(7, 72, "It leaks", 73, "Where does it leak?"));
        row(next(3).findViewById(R.id.list_questions), "What is wrong with the roof?").performClick();
        answer(wizard, "add_repair_dialog_fragment");
        row(next(4).findViewById(R.id.list_questions), "Where does it leak?").performClick();
        answer(wizard, "add_repair_dialog_fragment");
        // The notes sheet is confirmed open before the recreation.
        assertNotNull(wizard.getSupportFragmentManager().findFragmentByTag("add_repair_dialog_second_fragment"));

        wizard.recreate(); // as a rotation: the activity's controller recreates it
        waitFor(() -> true);
        // The notes sheet also uses the answers_list id, so this lookup tells whether it came
        // back.
        assertNull(dialogView(R.id.answers_list));
    }
}
