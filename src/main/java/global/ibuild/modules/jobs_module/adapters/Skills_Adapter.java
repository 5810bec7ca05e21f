/*
 * Adapter delegate that draws each Skills_Model row of a shared list (owned by ProjectsAppAdapter)
 * as a name, an hours figure and an image, and for workers lets a skill be removed.
 * onCreateViewHolder inflates the row and builds a ServicesViewHolder, which carries its own
 * progress dialog; onBindViewHolder passes the row to bindData. For a logged-in worker whose
 * current profile action is not "data", bindData turns the hours text into a remove button. That
 * button opens a confirmation dialog, then removeSKill sends an HTTP DELETE for the skill. Only
 * when the server response is accepted does it ask ProjectsAppAdapter to drop the item, so the row
 * disappears.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Skills_Adapter implements AdapterDelegate<List<DisplayableItem>> {

    private static String TAG = Skills_Adapter.class.getSimpleName();
    private Context mContext;

    /**
     * The list adapter that owns the rows; removeSKill calls its removeItem after a successful
     * delete, so the view updates without this delegate holding the data itself.
     */
    private ProjectsAppAdapter ProjectsAppAdapter;
    /**
     * Read once at construction; bindData uses it for the user type and profile action, and
     * removeSKill for the user id and the request headers.
     */
    private SessionManager session;

    public Skills_Adapter(ProjectsAppAdapter mProjectsAppAdapter, Context mycontext) {
        mContext = mycontext;
        this.ProjectsAppAdapter = mProjectsAppAdapter;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // A row is claimed only when its item is a Skills_Model; onBindViewHolder's cast relies on
        // this check having passed for the same position.
        return items.get(position) instanceof Skills_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The view type argument 1 is passed on but onCreateSpineViewHolder does not read it;
        // every row uses the same layout.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        // Both casts assume the holder came from onCreateViewHolder above and the item passed
        // isForViewType; any other pairing throws ClassCastException.
        bindData((ServicesViewHolder) holder, (Skills_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_skills_items, parent, false);
        return new ServicesViewHolder(view);
    }

    private void bindData(final RecyclerView.ViewHolder mainholder, final Skills_Model currentlySelectedItem, final int position) {
        final ServicesViewHolder holder = (ServicesViewHolder) mainholder;

        // The localized name wins only when it is non-null and non-empty; for example a localized
        // name of "" falls back to getName().
        if (currentlySelectedItem.getLocalized_name() != null && !currentlySelectedItem.getLocalized_name().isEmpty()) {
            holder.skillNameTitle.setText(currentlySelectedItem.getLocalized_name());
        } else {
            holder.skillNameTitle.setText(currentlySelectedItem.getName());
        }

        holder.skillNameTitle.setVisibility(View.VISIBLE);

        // The hours value is turned into text by concatenation, so it is displayed as-is; for
        // workers this text is replaced by "remove" further down.
        holder.skillCostText.setText(currentlySelectedItem.getHoursWorked() + "");


        // A null or zero-length link shows the not-found image; a non-empty link is loaded with
        // Picasso, using ibuild_default if loading fails. If Utils.present rejects a non-empty
        // link, itemImage is left as it was.
        if (currentlySelectedItem.getFeatured_image_link() != null) {

            if (currentlySelectedItem.getFeatured_image_link().length() > 0) {

                String featuredImageLink = currentlySelectedItem.getFeatured_image_link();

                if (Utils.present(featuredImageLink)) {
                    Utils.getPicasso(mContext).load(featuredImageLink)
                            .error(R.drawable.ibuild_default)
                            .into(holder.itemImage);
                }
            } else {
                holder.itemImage.setImageResource(Constants.imageNotFound());
            }

        } else {
            holder.itemImage.setImageResource(Constants.imageNotFound());
        }


        // The remove action is offered only when the logged-in user type equals AppConfig.worker
        // and the profile action is anything other than "data"; in that case the hours label is
        // overwritten and becomes the clickable control.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker && !session.getCurrentUserProfileAction().equals("data")) {
            holder.skillCostText.setText(R.string.remove);
            holder.skillCostText.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
                @Override
                public void Click(View view) {
                    // The dialog title names the skill through a format string. Cancel only closes
                    // the dialog; Remove starts the network call.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.remove_with_arg, currentlySelectedItem.getName()))
                            .setMessage(mContext.getString(R.string.would_you_like_to_remove_this_skill_from_your_profile_))
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {

                            })
                            .setPositiveButton(R.string.remove, (dialog, which) -> {
                                removeSKill(currentlySelectedItem, holder);
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Shows the holder's progress dialog, then builds and queues a DELETE for this skill; the
     * response listener hides the dialog and updates the list.
     */
    private void removeSKill(final Skills_Model currentlySelectedItem, final ServicesViewHolder holder) {
        holder.pDialog.setMessage(mContext.getString(R.string.removing_skill___));
        holder.pDialog.show();

        // An empty map becomes an empty JSON object, which is sent as the DELETE body.
        HashMap<String, String> mStringMap = new HashMap<>();
        String tag_string_req = "re_login_social";

        Long id = currentlySelectedItem.getId();

        // If the model has no id, no request is built or queued.
        if (id != null) {

            // For user 42 and skill 7 this gives USERS_LISTS() + "/42/skills/7".
            String url = AppConfig.USERS_LISTS() + "/" + session.getUserId() + "/skills" + "/" + id;

            IbuildJsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.DELETE,
                    url, new JSONObject(mStringMap), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // The dialog is hidden before the response is checked, so it closes whether or
                    // not the removal is accepted.
                    holder.pDialog.hide();

                    String jsonResponse = response.toString();
                    try {
                        // The row is removed from ProjectsAppAdapter only when AppConfig accepts
                        // the response; any exception is passed on with the request's context
                        // instead of crashing.
                        if (AppConfig.isResponseGoodToProceed(jsonResponse, mContext)) {
                            ProjectsAppAdapter.removeItem(currentlySelectedItem);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, currentlySelectedItem, holder, url, response);
                    }
                }
            }, error -> {
                // hide the progress dialog
                holder.pDialog.hide();
                // On a network or server error the row stays, the message is logged and a readable
                // message from AppConfig is shown as a toast.
                Utils.LogD(TAG, "Error: " + error.getMessage());
                Utils.toast(mContext, AppConfig.getVolleyErrorMessageToDisplay(error));
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Headers are built from the session each time the request asks for them, so
                    // they reflect the session state at send time.
                    return AppConfig.getHeadersForJsonUSER(session, Skills_Adapter.this);
                }
            };
            // Volley's parameters are initial timeout 0 ms, at most 1 retry and a backoff
            // multiplier of 1.0.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1.0f));
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
        }
    }


    public void resetItems(List<Skills_Model> newDataSet) {
    }

    /**
     * Each holder creates its own ProgressDialog from the adapter's context, so removals on
     * different rows use separate dialogs.
     */
    class ServicesViewHolder extends RecyclerView.ViewHolder {
        ProgressDialog pDialog;
        iBUILDTextView skillNameTitle, skillCostText;
        ImageView sectionAddButton, itemImage;

        ServicesViewHolder(View itemView) {
            super(itemView);

            skillNameTitle = (iBUILDTextView) itemView.findViewById(R.id.name_of_section);
            // Both text views get the app font once at creation rather than on every bind.
            skillNameTitle.setTypeface(AppConfig.getAppFont(mContext));

            skillCostText = (iBUILDTextView) itemView.findViewById(R.id.cost_of_section);
            skillCostText.setTypeface(AppConfig.getAppFont(mContext));

            sectionAddButton = (ImageView) itemView.findViewById(R.id.addboqbutton);
            itemImage = (ImageView) itemView.findViewById(R.id.item_image);

            pDialog = new ProgressDialog(mContext);
        }
    }
}
