/*
 * Builds and sends a quotation request for the project held in the session. Once the view exists,
 * two GET requests run side by side: one fills the sections list from the project, the other fills
 * the plans list from its documents. Each load also resets the matching static selection array to
 * the new list's length. Tapping a picker opens a drop-down over the current list. Submit turns
 * the checked rows into ids, adds the note and a target chosen from the session, and POSTs it all;
 * a good response closes the hosting activity.
 */
package global.ibuild.modules.projects_module.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.projects_module.adapters.dropdownselectable.DropDownListAdapterSECTIONS;
import global.ibuild.modules.projects_module.adapters.dropdownselectable.DropDownListAdapterSelectableSpinner;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildFragment;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Legacy quotation request for the project being viewed: pick some of its sections and plans
 * (its documents), add a note and send. The session's request type decides the target: "bid"
 * goes to all contractors, "quote_request" to the business being viewed. The checked rows live in
 * the static arrays the drop-down adapters toggle, indexed like the lists below.
 */
public class RequestQuotationsFragment extends IbuildFragment {

    /**
     * Static, so every instance of this screen shares them. They start empty, so nothing counts as
     * checked before the loads finish, and each load replaces its array, which drops any earlier
     * ticks.
     */
    public static boolean[] checkSelectedSections = new boolean[0];
    public static boolean[] checkSelectedPlans = new boolean[0];

    private final SessionManager session = SessionManager.session();
    /**
     * Final, so each load clears and refills the same list object instead of replacing it.
     */
    private final ArrayList<Names_Id_Model> sections = new ArrayList<>();
    private final ArrayList<Names_Id_Model> plans = new ArrayList<>();
    private iBUILDTextView sectionsPicker, plansPicker;
    private EditText note;

    @Override
    protected View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_quotations, container, false);
    }

    @Override
    protected void ViewCreated(View view, Bundle savedInstanceState) {
        sectionsPicker = view.findViewById(R.id.sectionsPicker);
        plansPicker = view.findViewById(R.id.plansPicker);
        note = view.findViewById(R.id.note);
        sectionsPicker.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                showPicker(true);
            }
        });
        plansPicker.setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                showPicker(false);
            }
        });
        view.findViewById(R.id.submit).setOnClickListener(new IbuildClickListener(this) {
            @Override
            public void Click(View v) {
                submit();
            }
        });
        // The two loads are independent and may answer in either order. Each one writes only its
        // own list and its own selection array.
        load(AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID(), true);
        load(AppConfig.PROJECTS_URL() + "/" + session.getProjectBeingViewedID() + "/documents", false);
    }

    /** Fills the sections from the project, or the plans from its documents. */
    private void load(String url, boolean projectSections) {
        IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.GET, url, response -> {
            try {
                // Stops if the fragment is gone or the response is not good. In either case the
                // lists and arrays keep their previous contents.
                if (!isAlive() || !AppConfig.isResponseGoodToProceed_Without_Message(response, getActivity())) return;
                // Sections sit under "data"."sections" of the project. Plans are the top-level
                // "data" array of the documents call.
                JSONArray rows = projectSections
                        ? Utils.getJSONArray(Utils.getJSONObject(response, "data"), "sections")
                        : Utils.getJSONArray(response, "data");
                ArrayList<Names_Id_Model> list = projectSections ? sections : plans;
                // Cleared first so that a second load replaces the rows instead of appending
                // duplicates.
                list.clear();
                // A missing array leaves the list empty, and the selection array below then has
                // length 0.
                if (rows != null)
                    for (int i = 0; i < rows.length(); i++) list.add(Names_Id_Model.fromJson(Utils.getJSONObject(rows, i)));
                // A fresh all-false array of the list's length keeps index i of the array matched
                // to row i of the list.
                if (projectSections) checkSelectedSections = new boolean[list.size()];
                else checkSelectedPlans = new boolean[list.size()];
            } catch (Exception e) {
                // A parse failure is reported with the url and response, and the screen stays
                // open.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, url, response);
            }
        }, error -> Utils.toast(AppController.getAppContext(), AppConfig.getVolleyErrorMessageToDisplay(error))) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, RequestQuotationsFragment.this);
            }
        };
        // Timeout argument 0, with Volley's default retry count and backoff multiplier. send()
        // uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds a new ListView, adapter and popup on every tap, always over the current list. Only
     * the plans adapter is handed the popup itself.
     */
    private void showPicker(boolean forSections) {
        ListView list = new ListView(getActivity());
        // The last argument makes the popup focusable.
        PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (forSections)
            list.setAdapter(new DropDownListAdapterSECTIONS(getActivity(), R.layout.drop_down_list_row, sections, sectionsPicker));
        else
            list.setAdapter(new DropDownListAdapterSelectableSpinner(getActivity(), R.layout.drop_down_list_row, plans, plansPicker, popup));
        popup.setOutsideTouchable(true);
        // Anchored under whichever picker was tapped.
        popup.showAsDropDown(forSections ? sectionsPicker : plansPicker);
    }

    private void submit() {
        try {
            JSONObject data = new JSONObject();
            // Sends the raw value of the project id, not the ID wrapper.
            data.put("project_id", session.getProjectBeingViewedID().val());
            data.put("note", note.getText().toString());
            // Ids of the checked rows only. If nothing is ticked, an empty array is still sent.
            data.put("sections", checked(sections, checkSelectedSections));
            data.put("plans", checked(plans, checkSelectedPlans));
            JSONObject targets = new JSONObject();
            // Only the exact string "quote_request" targets the viewed business, e.g.
            // {"businesses":[businessId]}. Any other value, null included, gives
            // {"roles":[AppConfig.contractor's id]}.
            if ("quote_request".equals(session.getQuotationRequestTypeBeingSent()))
                targets.put("businesses", new JSONArray().put(session.getBusinessBeingViewedId().val()));
            else
                targets.put("roles", new JSONArray().put(AppConfig.contractor.getId().val()));
            data.put("targets", targets);
            send(data);
        } catch (Exception e) {
            // Any failure while building the body is reported, and nothing is sent.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this);
        }
    }

    /**
     * Walks only up to the shorter of the two lengths, so rows beyond the array count as
     * unchecked. Example: rows A, B, C with flags [true, false, true] give [idA, idC]; with flags
     * of length 0 the result is [].
     */
    private static JSONArray checked(ArrayList<Names_Id_Model> list, boolean[] selected) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < list.size() && i < selected.length; i++)
            if (selected[i]) ids.put(list.get(i).getId());
        return ids;
    }

    private void send(JSONObject data) {
        // Shown before the request is queued. Both callbacks below hide it again.
        showProgress(getString(R.string.submitting_request___));
        IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.POST, AppConfig.QUOTATION_REQUESTS(), data, response -> {
            hideProgress();
            Activity activity = getActivity();
            // With no activity the fragment is detached, so nothing more is shown.
            if (activity == null) return;
            if (AppConfig.isResponseGoodToProceed_Without_Message(response, activity)) {
                Utils.toast(activity, getString(R.string.request_sent));
                // Success closes the whole hosting activity, not just this fragment.
                activity.finish();
            } else {
                Utils.toast(activity, getString(R.string.error_requesting_quotes));
            }
        }, error -> {
            hideProgress();
            // Uses the application context because the activity may already be gone.
            Utils.toast(AppController.getAppContext(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, RequestQuotationsFragment.this);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }
}
