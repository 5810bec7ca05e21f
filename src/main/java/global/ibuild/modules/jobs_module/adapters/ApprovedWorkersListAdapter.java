/*
 * Shows approved job applicants as rows of a delegate-based RecyclerView list. isForViewType
 * claims positions holding an Approved_Workers_Model, onCreateViewHolder inflates the shared
 * quote-request row, and bindData fills in the worker's name, colored job title and avatar while
 * hiding the row's other fields. Tapping the row or its profile button opens ProfileActivity for
 * that worker. The hire and reject listeners go through initiateConfirmationDialog, whose title
 * text decides whether approveApplication, cancelApplication or rejectApplication sends the Volley
 * request. Each of those shows the holder's progress dialog and hides it on response or error.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.models.Approved_Workers_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.activities.ProfileActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;


/**
 * Keeps only the context and the session; per-row views and the progress dialog live in
 * itemViewHolder, so one delegate instance serves every approved-worker row.
 */
public class ApprovedWorkersListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    /**
     * Read each time a request builds its headers in getHeaders.
     */
    private SessionManager session;
    private static String TAG = "ApprovedWorkersListAdapter";
    /**
     * Used for string lookups, intents, image loading, the font and each holder's progress dialog.
     */
    private Context mContext;



    /**
     * Stores the context and fetches the shared SessionManager session once, so every request made
     * by this delegate is built from the same session object.
     */
    public ApprovedWorkersListAdapter(ProjectsAppAdapter UserprojectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        session = SessionManager.session();

    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Returns true only for Approved_Workers_Model items, which is what lets onBindViewHolder
        // cast without checking; position must be a valid index into items.
        return items.get(position) instanceof Approved_Workers_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Every row of this delegate uses the same layout.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // Both casts rely on the delegate manager pairing this holder and this position with this
        // delegate, as isForViewType and onCreateViewHolder arrange.
        bindData((itemViewHolder) holder, (Approved_Workers_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // still passed so the layout params from the XML are applied.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_all_quote_requets, parent, false);
        return new itemViewHolder(v);
    }


    private void bindData(final RecyclerView.ViewHolder holder, final Approved_Workers_Model currentlySelectedItem, final int currpos) {

        final itemViewHolder viewHolder = (itemViewHolder) holder;
        // Every optional field is hidden first because holders are recycled, and a view shown for
        // another row would otherwise stay visible here.
        viewHolder.contractorName.setVisibility(View.GONE);
        viewHolder.workerName.setVisibility(View.GONE);
        viewHolder.customerMobile.setVisibility(View.GONE);
        viewHolder.workerMobile.setVisibility(View.GONE);
        viewHolder.jobApplicationStatus.setVisibility(View.GONE);
        viewHolder.workerEmail.setVisibility(View.GONE);
        viewHolder.applicationTime.setVisibility(View.GONE);
        viewHolder.workerSkills.setVisibility(View.GONE);
        viewHolder.quotationValue.setVisibility(View.GONE);
        viewHolder.projectProposedStartDate.setVisibility(View.GONE);
        viewHolder.projectLocation.setVisibility(View.GONE);
        viewHolder.projectProposedEndDate.setVisibility(View.GONE);

        // Each run of two spaces is shortened to one. Parts around an empty surname therefore
        // keep a single space between them.
        viewHolder.workerName.setText((
                (currentlySelectedItem.getFirstName() + " " +
                        currentlySelectedItem.getSurname() + " " +
                        currentlySelectedItem.getLastName()).replace("  ", " ")));

        // The value is wrapped in a color tag and inserted into the localized template, so
        // Html.fromHtml colors only the job title while the surrounding label keeps the default
        // color.
        String jobTitle = "<font color='#9B26AF'>" + currentlySelectedItem.getJobTitle() + "</font>";

        String p = mContext.getString(R.string.job_with_arg, jobTitle);
        viewHolder.jobTitle.setText(Html.fromHtml(p));

        String date = "<font color='#9B26AF'>" + Utils.prettyPrintDateTime(currentlySelectedItem.getCreatedAt(), Utils.PrettyDateType.COZY) + "</font>";
        String applied_on = mContext.getString(R.string.applied_on_with_arg, date);
        viewHolder.applicationTime.setText(Html.fromHtml(applied_on));

        // getStatus() must not return null here; localize turns the status into display text for
        // the current context.
        String status = "<font color='#9B26AF'>" + currentlySelectedItem.getStatus().localize(mContext) + "</font>";

        String applicationStatus = mContext.getString(R.string.status_with_arg, status);

        viewHolder.jobApplicationStatus.setText(Html.fromHtml(applicationStatus));

        // Time and status are formatted above, but these two views stay hidden; of the text
        // fields, only the name and the job title are shown.
        viewHolder.jobApplicationStatus.setVisibility(View.GONE);
        viewHolder.applicationTime.setVisibility(View.GONE);
        viewHolder.workerName.setVisibility(View.VISIBLE);
        viewHolder.jobTitle.setVisibility(View.VISIBLE);

        viewHolder.customerImageLayout.setVisibility(View.VISIBLE);
        viewHolder.customerImageView.setVisibility(View.VISIBLE);
        // getAvatar_url() must not be null. With a non-empty URL, initials are set first and
        // Picasso then loads the picture, showing the default drawable while loading and if
        // loading fails; an empty URL shows the default drawable directly.
        if (currentlySelectedItem.getAvatar_url().length() > 0) {
            Utils.maybeSetInitials(viewHolder.customerImageView, currentlySelectedItem);
            Utils.getPicasso(mContext).load(currentlySelectedItem.getAvatar_url())
                    .placeholder(R.drawable.ibuild_default)
                    .error(R.drawable.ibuild_default)
                    .into(viewHolder.customerImageView);
        } else {
            viewHolder.customerImageView.setImageResource(R.drawable.ibuild_default);
        }


        // Compares the status enum's name() with lowercase strings, so only constants named
        // exactly approved or rejected hide the buttons in this step.
        if (currentlySelectedItem.getStatus().name().equals("approved") || currentlySelectedItem.getStatus().name().equals("rejected")) {
            viewHolder.rejectApplicant.setVisibility(View.GONE);
            viewHolder.hireApplicant.setVisibility(View.GONE);
        }

        viewHolder.viewWorkerProfile.setText(R.string.view_worker_profile);

        // Both action buttons are hidden on every bind, whatever the status, which leaves the
        // profile button as the row's only visible action button.
        viewHolder.rejectApplicant.setVisibility(View.GONE);
        viewHolder.hireApplicant.setVisibility(View.GONE);
        viewHolder.viewWorkerProfile.setVisibility(View.VISIBLE);

        // Listeners are set again on every bind so that they capture this row's item rather than
        // the one the recycled holder showed before.
        quoteClick(viewHolder, currentlySelectedItem);

    }


    private void quoteClick(final itemViewHolder holder, final Approved_Workers_Model currentlySelectedItem) {


        // The whole row and the profile button open the same screen, passing the applicant's user
        // id and the worker role id as extras.
        holder.GeneralLayout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                Intent intent = Utils.Intent(mContext, ProfileActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.user_id, currentlySelectedItem.getUserId());
                Utils.putIntentExtra(intent, ExtrasTag.roleId, AppConfig.worker.getId());
                Utils.startActivity(mContext, intent);
            }
        });

        holder.viewWorkerProfile.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                Intent intent = Utils.Intent(mContext, ProfileActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.user_id, currentlySelectedItem.getUserId());
                Utils.putIntentExtra(intent, ExtrasTag.roleId, AppConfig.worker.getId());
                Utils.startActivity(mContext, intent);
            }
        });

        holder.hireApplicant.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {

                // The hire button's current label picks the dialog: if it equals the accept
                // string, an accept dialog naming the worker opens; any other label opens a cancel
                // dialog naming the job. The title passed here is what the dialog later reads to
                // choose the request.
                if (holder.hireApplicant.getText().toString().equals(mContext.getString(R.string.accept))) {
                    initiateConfirmationDialog(
                            mContext.getString(R.string.accept_application),
                            mContext.getString(R.string.are_you_sure_you_want_to_accept_application_with_arg, currentlySelectedItem.getFirstName()),
                            holder, currentlySelectedItem
                    );
                } else {
                    initiateConfirmationDialog(
                            mContext.getString(R.string.cancel_application),
                            mContext.getString(R.string.are_you_sure_you_want_to_cancel_application_with_arg, currentlySelectedItem.getJobTitle()),
                            holder, currentlySelectedItem
                    );

                }
            }
        });
        holder.rejectApplicant.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {

                // Compares hireApplicant's label with the reject string; only on a match does the
                // reject dialog open, and any other label leaves the click with no effect.
                if (holder.hireApplicant.getText().toString().equals(mContext.getString(R.string.reject))) {
                    initiateConfirmationDialog(
                            mContext.getString(R.string.reject_application),
                            mContext.getString(R.string.are_you_sure_you_want_to_reject_application_with_arg, currentlySelectedItem.getFirstName()),
                            holder, currentlySelectedItem
                    );
                } else {
                    Utils.doNothing();
                }
            }
        });
        holder.messageButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
            }
        });


    }

    /**
     * Shows a cancelable confirm dialog whose negative button only closes it and whose positive
     * button starts the request that matches the title.
     */
    private void initiateConfirmationDialog(final String title, String message, final itemViewHolder holder, final Approved_Workers_Model currentlySelectedItem) {

        Context context = null;
        // The dialog is built on SharedMainActivity's context, and only while that activity is
        // visible; otherwise the method returns and the click has no visible effect.
        if (AppController.issharedActivityVisible()) {
            context = SharedMainActivity.mContext;
        }
        if (context == null) return;

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                })
                .setPositiveButton(R.string.proceed, (dialogInterface, i) -> {

                    // The branch is picked from the lowercased title: text containing accept runs
                    // the approval, else text containing cancel runs the deletion, and anything
                    // else runs the rejection. A title holding neither English word therefore
                    // falls through to rejection.
                    if (title.toLowerCase().contains("accept")) {
                        approveApplication(holder, currentlySelectedItem);
                    } else if (title.toLowerCase().contains("cancel")) {
                        cancelApplication(holder, currentlySelectedItem);
                    } else {
                        rejectApplication(holder, currentlySelectedItem);
                    }

                });
        AlertDialog dialog = builder.create();

        // 2. finally show the dialog box
        dialog.show();
    }

    /**
     * Sends a POST to JOB_APPLICATIONS() plus the id plus /acceptance, and also sends the id in
     * the body as job_id; for an id of 42 the path ends in /42/acceptance.
     */
    private void approveApplication(final itemViewHolder holder, final Approved_Workers_Model currentlySelectedItem) {

        // The holder's progress dialog is shown before the request is queued and is hidden first
        // thing in both the response and the error callbacks.
        holder.pDialog.setTitleText(mContext.getString(R.string.accepting_application___));
        holder.pDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("job_id", currentlySelectedItem.getId().toString());

        // All three request methods queue under this same tag.
        String tag_json_obj = "re_login_social";
        final String urlJsonObj = AppConfig.JOB_APPLICATIONS() + "/" + currentlySelectedItem.getId() + "/acceptance";
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                urlJsonObj, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "JOB APP REPONSE: ", response);
                        holder.pDialog.hide();
                        try {
                            // getString throws when a key is missing, so if status_message is
                            // absent the message toast is skipped and control goes straight to the
                            // catch block.
                            int statusCode = Utils.getStatusCode(response);

                            Utils.toast(mContext, response.getString("status_message"));

                            Utils.toast(mContext, response.getString("message"));

                            if (statusCode == 200 || statusCode == 201) {
                                Utils.doNothing();
                            } else {
                                Utils.doNothing();
                            }
                        } catch (Exception e) {
                            // Passes the exception with the request URL, the response and the
                            // row's objects to the handler; the exception is not rethrown from the
                            // callback.
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,
                                    holder, currentlySelectedItem, urlJsonObj, response);
                        }
                    }
                }, error -> {
            // Network and server errors are handled here instead of onResponse: the progress
            // dialog is hidden and the error is shown as a toast.
            holder.pDialog.hide();
            Utils.toastException(mContext, error);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session when Volley asks for them while sending the
                // request, not when the request object is created.
                return AppConfig.getHeadersForJsonUSER(session, ApprovedWorkersListAdapter.this);

            }

        };

        // DefaultRetryPolicy(0, 1, 1f) sets a 0 ms initial timeout, one retry and a backoff
        // multiplier of 1, so a retry gets the same timeout as the first try.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Same flow as approveApplication, but the POST goes to the id's /rejection path and the
     * progress text says rejecting.
     */
    private void rejectApplication(final itemViewHolder holder, final Approved_Workers_Model currentlySelectedItem) {

        holder.pDialog.setTitleText(mContext.getString(R.string.rejecting_application___));
        holder.pDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("job_id", currentlySelectedItem.getId().toString());

        String tag_json_obj = "re_login_social";
        final String urlJsonObj = AppConfig.JOB_APPLICATIONS() + "/" + currentlySelectedItem.getId() + "/rejection";
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.POST,
                urlJsonObj, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "JOB APP REPONSE: ", response);
                        holder.pDialog.hide();
                        try {
                            int statusCode = Utils.getStatusCode(response);

                            Utils.toast(mContext, response.getString("status_message"));

                            Utils.toast(mContext, response.getString("message"));

                            if (statusCode == 200 || statusCode == 201) {
                                Utils.doNothing();
                            } else {
                                Utils.doNothing();
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,
                                    holder, currentlySelectedItem, urlJsonObj, response);
                        }
                    }
                }, error -> {
            holder.pDialog.hide();
            Utils.toastException(mContext, error);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ApprovedWorkersListAdapter.this);

            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Same flow again, but the application is removed by a DELETE on JOB_APPLICATIONS() plus the
     * id, with no sub-path.
     */
    private void cancelApplication(final itemViewHolder holder, final Approved_Workers_Model currentlySelectedItem) {

        holder.pDialog.setTitleText(mContext.getString(R.string.cancelling_application___));
        holder.pDialog.show();

        // Left empty, so the DELETE carries an empty JSON object as its body and no job_id.
        Map<String, String> params = new HashMap<>();

        String tag_json_obj = "re_login_social";
        final String urlJsonObj = AppConfig.JOB_APPLICATIONS() + "/" + currentlySelectedItem.getId();
        JsonObjectRequest jsonObjReq = new IbuildJsonObjectRequest(Request.Method.DELETE,
                urlJsonObj, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogI(TAG, "JOB APP REPONSE: ", response);
                        holder.pDialog.hide();
                        try {
                            int statusCode = Utils.getStatusCode(response);

                            Utils.toast(mContext, response.getString("status_message"));

                            Utils.toast(mContext, response.getString("message"));

                            if (statusCode == 200 || statusCode == 201) {
                                Utils.doNothing();
                            } else {
                                Utils.doNothing();
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,
                                    holder, currentlySelectedItem, urlJsonObj, response);
                        }
                    }
                }, error -> {
            holder.pDialog.hide();
            Utils.toastException(mContext, error);
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ApprovedWorkersListAdapter.this);

            }

        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    public void resetItems(List<Approved_Workers_Model> applicants) {

    }


    /**
     * Holds a progress bar looked up by an id from the googledirection library's R class rather
     * than this app's R.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }


    /**
     * An inner class rather than a static one because its constructor reads the adapter's mContext
     * for the font and the progress dialog. Field names describe their role in this list, not the
     * layout ids they are bound to.
     */
    class itemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout GeneralLayout, callMessageLayout, customerImageLayout;
        iBUILDButton viewWorkerProfile, messageButton, hireApplicant, rejectApplicant;
        iBUILDTextView contractorName, workerName, jobApplicationStatus,
                applicationTime, workerMobile, customerMobile, workerSkills,
                workerEmail, quotationValue;
        CircularImageView customerImageView;
        private iBUILDTextView jobTitle
                , jobTitleOld, projectProposedStartDate
                , projectProposedEndDate, projectLocation;

        SweetAlertDialog pDialog;

        itemViewHolder(View arg0) {
            super(arg0);
            GeneralLayout = (LinearLayout) itemView.findViewById(R.id.general_todo_linear_layout);
            contractorName = (iBUILDTextView) itemView.findViewById(R.id.customer_name);
            quotationValue = (iBUILDTextView) itemView.findViewById(R.id.quote);
            workerName = (iBUILDTextView) itemView.findViewById(R.id.artist_name);
            applicationTime = (iBUILDTextView) itemView.findViewById(R.id.artist_note);
            jobApplicationStatus = (iBUILDTextView) itemView.findViewById(R.id.customer_email);
            customerMobile = (iBUILDTextView) itemView.findViewById(R.id.customer_phone);
            workerEmail = (iBUILDTextView) itemView.findViewById(R.id.artist_email);
            workerMobile = (iBUILDTextView) itemView.findViewById(R.id.artist_phone);
            workerSkills = (iBUILDTextView) itemView.findViewById(R.id.customer_note);
            // The action buttons are bound to the layout's call_customer, confirm_order and call
            // views; the message button uses an id from the com.hbb20 library's R class.
            rejectApplicant = (iBUILDButton) itemView.findViewById(R.id.call_customer);
            hireApplicant = (iBUILDButton) itemView.findViewById(R.id.confirm_order);
            viewWorkerProfile = (iBUILDButton) itemView.findViewById(R.id.call);
            messageButton = (iBUILDButton) itemView.findViewById(com.hbb20.R.id.message);
            callMessageLayout = (LinearLayout) itemView.findViewById(R.id.call_message_layout);
            // Hidden once when the holder is created; bindData does not change it afterwards.
            callMessageLayout.setVisibility(View.GONE);
            customerImageLayout = (LinearLayout) itemView.findViewById(R.id.customer_image_layout);
            customerImageView = (CircularImageView) itemView.findViewById(R.id.customer_image);

            jobTitle = (iBUILDTextView) itemView.findViewById(R.id.category_title);
            projectProposedStartDate = (iBUILDTextView) itemView.findViewById(R.id.event_time);
            projectProposedEndDate = (iBUILDTextView) itemView.findViewById(R.id.event_date);
            projectLocation = (iBUILDTextView) itemView.findViewById(R.id.event_location);
            jobTitleOld = (iBUILDTextView) itemView.findViewById(R.id.category_sub_title);
            // The app font is applied once per holder, not on every bind.
            Typeface yourTypeface = AppConfig.getAppFont(mContext);

            contractorName.setTypeface(yourTypeface);
            projectLocation.setTypeface(yourTypeface);
            projectProposedEndDate.setTypeface(yourTypeface);
            projectProposedEndDate.setTypeface(yourTypeface);
            hireApplicant.setTypeface(yourTypeface);
            rejectApplicant.setTypeface(yourTypeface);
            jobTitle.setTypeface(yourTypeface);
            jobTitleOld.setTypeface(yourTypeface);
            workerSkills.setTypeface(yourTypeface);
            workerName.setTypeface(yourTypeface);
            applicationTime.setTypeface(yourTypeface);
            jobApplicationStatus.setTypeface(yourTypeface);
            customerMobile.setTypeface(yourTypeface);
            workerEmail.setTypeface(yourTypeface);
            workerMobile.setTypeface(yourTypeface);
            viewWorkerProfile.setTypeface(yourTypeface);
            messageButton.setTypeface(yourTypeface);
            quotationValue.setTypeface(yourTypeface);
            // These labels are set once per holder, and the hire label set here is what the hire
            // click listener compares with the accept string.
            rejectApplicant.setText(R.string.reject);
            hireApplicant.setText(R.string.approve);


            // One progress dialog per holder, created with the adapter's context and reused by
            // every request started from this row; it uses the accent color and can be dismissed
            // by the user.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            pDialog.setCancelable(true);

        }

    }
}
