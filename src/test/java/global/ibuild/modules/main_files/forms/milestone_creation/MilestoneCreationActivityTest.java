/*
 * Tests the milestone form as a contractor on an owner's project: the full submit, costs taken
 * from a bill of quantities, the required labor cost, and where and when photos were taken. open()
 * builds the owner's project, service and quotation request, then switches to the contractor. It
 * walks the first pages so each test starts on the material cost page. Each test then goes through
 * the material cost, labor cost, location and documents, and review pages in that order, calling
 * next once per page. The success test goes on to the follow-up screen and checks the Firebase
 * group chat it creates.
 */
package global.ibuild.modules.main_files.forms.milestone_creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.main_files.custom_views.TextInput;
import global.ibuild.modules.main_files.forms.FormSteps;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.support_modules.chats.activities.ChatActivity;
import global.ibuild.modules.support_modules.helpers.AppConfig;

/** The hired contractor plans milestones for a project (MilestonesFragment's "create milestones"). */
public class MilestoneCreationActivityTest extends FormSteps {

    /**
     * Set by open() while the owner is logged in, and read by the assertions once the contractor
     * has submitted.
     */
    private long owner, project, tender;

    /** An owner's project with one service and its quotation request; the contractor logged in, on the milestones form. */
    private MilestoneCreationActivity open() throws Exception {
        // The owner's id is kept so the chat group's members can be checked for it later.
        owner = logIn(AppConfig.customer, "Amani");
        long plumbing = call("POST", "services", new JSONObject().put("name", "Plumbing")).getLong("data");
        // Creating the project with the plumbing service makes the server add a projects_services
        // row, which the next call reads.
        project = call("POST", "projects", new JSONObject().put("name", "Nyali office block")
                .put("services", new JSONArray().put(plumbing))).getLong("data");
        // The quotation request points at that projects_services row's id, not at the service id.
        tender = call("POST", "projectsquotationrequests", new JSONObject().put("project_id", project).put("title", "Plumbing works")
                .put("services", new JSONArray().put(server.records("projects_services").get(0).get("id")))).getLong("data");
        // Everything after this runs as the contractor Baraka, while the project still belongs to
        // Amani.
        logIn(AppConfig.contractor, "Baraka");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MilestoneCreationActivity.class);
        intent.putExtra(ExtrasTag.projectId.name(), project);
        MilestoneCreationActivity form = launch(MilestoneCreationActivity.class, intent);
        // Waits until the form has built its pages and the project field is clickable, since
        // choosing earlier would find nothing.
        assertTrue(waitFor(() -> !form.getPages().isEmpty() && page(form).requireView().findViewById(R.id.project).hasOnClickListeners()));
        // The project picker lists quotation requests by title.
        choose(page(form).requireView().findViewById(R.id.project), "Plumbing works");
        next(form);
        // The row for the "Plumbing" service; plus adds a milestone name input under it.
        View names = row(page(form).requireView(), "Plumbing");
        names.findViewById(R.id.plus).performClick();
        // Lets the click finish so the new input exists before it is looked up.
        idle();
        ((TextInput) ((ViewGroup) names.findViewById(R.id.root)).getChildAt(1)).setText("Rough-in plumbing");
        idle();
        // Moves on to the material cost page, where each test continues.
        next(form);
        return form;
    }

    /**
     * Finds a cost field in the row of the milestone named in open(), on whichever page is
     * showing.
     */
    private static EditText cost(MilestoneCreationActivity form, int id) {
        return row(page(form).requireView(), "Rough-in plumbing").findViewById(id);
    }

    @Test
    public void contractorCreatesMilestone() throws Exception {
        MilestoneCreationActivity form = open();
        cost(form, R.id.materialCost).setText("40000");
        next(form);
        cost(form, R.id.laborCost).setText("60000");
        next(form);
        locate(page(form), -4.03, 39.71);
        next(form);
        // The review page's next is its Submit button.
        next(form); // the review: Submit

        // Waits for the asynchronous submit to leave a record on the server.
        assertTrue(waitFor(() -> !server.records("milestones").isEmpty()));
        Map<String, Object> milestone = server.records("milestones").get(0);
        assertEquals("Rough-in plumbing", milestone.get("name"));
        assertEquals(project, milestone.get("project_id"));
        assertEquals(tender, milestone.get("project_quotation_request_id"));
        assertEquals(server.records("projects_services").get(0).get("id"), milestone.get("project_service_id"));
        // Parsed as a double so the check holds whether the server stored a number or a string.
        assertEquals(40000.0, Double.parseDouble(String.valueOf(milestone.get("material_cost"))), 0);
        assertEquals(60000.0, Double.parseDouble(String.valueOf(milestone.get("labor_cost"))), 0);
        // nextStarted returns the intent the form started after the submit.
        Intent success = nextStarted(form);
        assertEquals(SharedMainActivity.class.getName(), success.getComponent().getClassName());

        // The success page's button makes the project's group chat with its owner and opens it.
        SharedMainActivity page = launch(SharedMainActivity.class, success);
        // Waits until the success page has built its button.
        assertTrue(waitFor(() -> page.findViewById(R.id.successButton) != null));
        page.findViewById(R.id.successButton).performClick();
        Intent chat = nextStarted(page);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(project), chat.getStringExtra("chat_id"));
        // The group is stored under the project's id, which is also the chat_id passed to the chat
        // screen.
        Map<?, ?> group = (Map<?, ?>) FirebaseDatabase.getInstance().getReference().child("groups").child(String.valueOf(project)).get().getResult().getValue();
        assertEquals("Nyali office block", group.get("name"));
        // Two members: the owner, checked below, and one other.
        assertEquals(2, ((Map<?, ?>) group.get("members")).size());
        assertTrue(((Map<?, ?>) group.get("members")).containsKey(String.valueOf(owner)));
    }

    @Test
    public void billOfQuantitiesGivesMaterialCost() throws Exception {
        MilestoneCreationActivity form = open();
        // Seeds one product so the product list has a "Cement 50kg" row to tap.
        call("POST", "productoptions", new JSONObject().put("product_name", "Cement 50kg"));
        row(page(form).requireView(), "Rough-in plumbing").findViewById(R.id.addBoq).performClick();
        // The request intent is taken by peek before follow launches the bill of quantities
        // screen, because receiveResult later needs it to answer the form.
        Intent boqRequest = shadowOf(form).peekNextStartedActivityForResult().intent;
        android.app.Activity boq = follow(form);
        // Likewise keeps the product picker's request so the bill of quantities screen can be
        // answered.
        Intent pickRequest = shadowOf(boq).peekNextStartedActivityForResult().intent;
        android.app.Activity products = follow(boq);
        // Waits until the product list has loaded at least one item.
        assertTrue(waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) products.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0));
        idle();
        tap(products.findViewById(R.id.recycler), "Cement 50kg");
        products.findViewById(R.id.btn_next).performClick();
        idle(); // the "have you searched all materials?" prompt: proceed
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Hands the picker's result back to the bill of quantities screen as a normal result.
        shadowOf(boq).receiveResult(pickRequest, android.app.Activity.RESULT_OK, shadowOf(products).getResultIntent());
        idle();
        View item = row(boq.findViewById(R.id.recycler), "Cement 50kg");
        ((EditText) item.findViewById(R.id.quantity)).setText("20");
        ((EditText) item.findViewById(R.id.unit_price)).setText("800");
        idle();
        boq.findViewById(R.id.btn_next).performClick();
        // Returns the bill of quantities screen's result code and data to the milestone form.
        shadowOf(form).receiveResult(boqRequest, shadowOf(boq).getResultCode(), shadowOf(boq).getResultIntent());
        idle();
        // No material cost is typed: the bill of quantities is expected to supply it.
        next(form);
        cost(form, R.id.laborCost).setText("60000");
        next(form);
        locate(page(form), -4.03, 39.71);
        next(form);
        next(form);

        assertTrue(waitFor(() -> !server.records("milestones").isEmpty()));
        Map<String, Object> milestone = server.records("milestones").get(0);
        // 20 × 800 = 16000.
        assertEquals(16000.0, Double.parseDouble(String.valueOf(milestone.get("material_cost"))), 0);
        assertEquals(true, milestone.get("materials_needed"));
        // The line is read from boq_data → services[0] → products[0].
        Map<?, ?> line = (Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) ((java.util.List<?>) ((Map<?, ?>) milestone.get("boq_data")).get("services")).get(0)).get("products")).get(0);
        assertEquals("Cement 50kg", line.get("product_name"));
        assertEquals(20.0, Double.parseDouble(String.valueOf(line.get("quantity"))), 0);
        assertEquals(800.0, Double.parseDouble(String.valueOf(line.get("unit_cost"))), 0);
    }

    @Test
    public void laborCostIsRequired() throws Exception {
        MilestoneCreationActivity form = open();
        next(form); // material cost is optional
        // Next with an empty labor cost must toast the message, stay on the budget page and send
        // nothing.
        next(form);
        assertEquals(form.getString(R.string.please_provide_labor_cost), lastToast());
        assertTrue(page(form) instanceof MilestoneBudgetForm);
        assertTrue(server.records("milestones").isEmpty());
    }

    /** On the documents page: "upload photo", and the picker answers with a new picture file. */
    private static void photo(MilestoneCreationActivity form, String name) throws Exception {
        java.io.File file = new java.io.File(form.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        choose(page(form).requireView().findViewById(R.id.fab), form.getString(R.string.upload_photo));
        // getNext takes the request off the queue, so a second call handles the next photo's
        // request.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        idle();
    }

    @Test
    public void photosKeepThePlaceAndTimeEachWasAddedAt() throws Exception {
        // The location is set before each photo so each document can be checked for its own
        // latitude.
        MilestoneCreationActivity form = open();
        cost(form, R.id.materialCost).setText("40000");
        next(form);
        cost(form, R.id.laborCost).setText("60000");
        next(form);
        locate(page(form), -4.03, 39.71);
        photo(form, "trench.jpg");
        // A new location between the photos: the second document must get -4.05, not the first
        // photo's -4.03.
        locate(page(form), -4.05, 39.66);
        photo(form, "pipes.jpg");
        next(form);

        java.util.List<global.ibuild.modules.main_files.models.Document> docs = form.getAddedDocuments();
        assertEquals(2, docs.size());
        assertEquals(-4.03, docs.get(0).getLat(), 0);
        assertEquals(-4.05, docs.get(1).getLat(), 0);
        // Only checks that each document has a creation time, not its value.
        assertTrue(docs.get(0).getCreatedAt() != null && docs.get(1).getCreatedAt() != null);
    }
}
