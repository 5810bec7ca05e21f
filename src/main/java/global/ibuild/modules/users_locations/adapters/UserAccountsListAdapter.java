/*
 * Shows each user account as a list row and makes the row the user picks the active account in the
 * session. isForViewType claims userAccountsDataModel items, onCreateViewHolder inflates a
 * ClientsViewHolder, and bindData fills the row according to the account type and sets its click
 * handlers. A row is selected either by a click or, for a forced model, as soon as it is bound.
 * Selection goes through getOngoingProjects, which may first send a project request, and then
 * processOnClickFunctions. That method writes the account's role, permissions and business details
 * into the shared SessionManager, opens the main activity and finishes the hosting activity.
 */
package global.ibuild.modules.users_locations.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.adapters.BasicAppAdapter;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.shared_files.models.userAccountsDataModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.fragments.UserAccountsSwitchingFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each row's views and its progress dialog live in its ClientsViewHolder; the delegate itself
 * keeps only the context, the session and the hosting activity, so one instance serves every row.
 */
public class UserAccountsListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    private static String TAG = UserAccountsListAdapter.class.getSimpleName();
    /**
     * Used for string lookups, Picasso loading, fonts and the progress dialog built in each
     * holder.
     */
    private Context mContext;
    /**
     * The shared session that processOnClickFunctions rewrites when an account is selected;
     * getOngoingProjects also reads the user and business ids from it.
     */
    private SessionManager session;
    /**
     * Checked with isFinishing before any dialog is dismissed, handed to the header builder for
     * requests, and finished once an account has been switched to.
     */
    private Activity homeActivity;

    /**
     * Only the context and the activity are stored; the session is taken from
     * SessionManager.session() rather than passed in.
     */
    public UserAccountsListAdapter(BasicAppAdapter ProjectsAppAdapter, Context mycontext, Activity homeActivity) {
        this.mContext = mycontext;
        session = SessionManager.session();
        this.homeActivity = homeActivity;
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // Uses instanceof, so subclasses such as ForcedUserAccountsDataModel are also handled by
        // this delegate.
        return items.get(position) instanceof userAccountsDataModel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // Every row gets the same ClientsViewHolder layout; the literal 1 is passed as the
        // position argument.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, final int position, RecyclerView.ViewHolder holder) {
        // Both casts depend on isForViewType having accepted this position and on
        // onCreateViewHolder always creating a ClientsViewHolder.
        bindData((ClientsViewHolder) holder, (userAccountsDataModel) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(final ViewGroup parent, int position) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_user_accounts, parent, false);
        return new ClientsViewHolder(view);
    }

    private void bindData(RecyclerView.ViewHolder Generalholder, final userAccountsDataModel currentlySelectedItem, int position) {
        final ClientsViewHolder holder = (ClientsViewHolder) Generalholder;

        // Holders are recycled, so every optional view is hidden first; otherwise a view shown for
        // an earlier row would stay visible. The branches below then show only what the current
        // account type needs.
        holder.userRole.setVisibility(View.GONE);
        holder.userName.setVisibility(View.GONE);
        holder.userEmail.setVisibility(View.GONE);
        holder.userMobile.setVisibility(View.GONE);
        holder.dateExpected.setVisibility(View.GONE);
        holder.physicalAddress.setVisibility(View.GONE);
        holder.milestoneStatus.setVisibility(View.GONE);
        holder.cancelRequestButton.setVisibility(View.GONE);
        holder.editRequestButton.setVisibility(View.GONE);
        holder.completeMilestoneButton.setVisibility(View.GONE);
        holder.cancelRequestButton.setVisibility(View.GONE);
        holder.editRequestButton.setVisibility(View.GONE);


        // Account types are compared by reference against the AppConfig constants; a type that
        // matches none of them falls through to the worker layout in the final else.
        Roles_Model typeOfAccount = currentlySelectedItem.getTypeOfAccount();
        if (typeOfAccount == AppConfig.customer) {
            Utils.LogI(TAG, "CUSTOMER ACCOUNT FOUND");
            holder.userRoleParentEntity.setText(R.string.customer_account);
            holder.userRoleParentEntity.setVisibility(View.VISIBLE);
            // Joins the three name parts with spaces and then collapses one double space, so first
            // "A", surname "" and last "B" gives "A  B" and then "A B".
            holder.userRole.setText((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getSurname() + " " + currentlySelectedItem.getLastName()).replace("  ", " "));
            holder.userRole.setVisibility(View.VISIBLE);
            holder.userAccountImage.setVisibility(View.VISIBLE);
            // A non-empty avatar URL is loaded with Picasso, using the default drawable as
            // placeholder and error image; an empty URL shows the dr drawable instead.
            if (currentlySelectedItem.getAvatar_url().length() > 0) {
                Utils.maybeSetInitials(holder.userAccountImage, currentlySelectedItem);
                Utils.getPicasso(mContext).load(currentlySelectedItem.getAvatar_url()).placeholder(R.drawable.ibuild_default).error(R.drawable.ibuild_default).into(holder.userAccountImage);
            } else {
                holder.userAccountImage.setImageResource(R.drawable.dr);
            }

        } else if (typeOfAccount == AppConfig.worker) {
            Utils.LogI(TAG, "WORKER ACCOUNT FOUND");
            holder.userRoleParentEntity.setText(R.string.worker_account);
            holder.userRoleParentEntity.setVisibility(View.VISIBLE);
            holder.userRole.setText((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getSurname() + " " + currentlySelectedItem.getLastName()).replace("  ", " "));
            holder.userRole.setVisibility(View.VISIBLE);
            holder.userAccountImage.setVisibility(View.VISIBLE);
            if (currentlySelectedItem.getAvatar_url().length() > 0) {
                Utils.maybeSetInitials(holder.userAccountImage, currentlySelectedItem);
                Utils.getPicasso(mContext).load(currentlySelectedItem.getAvatar_url()).placeholder(R.drawable.ibuild_default).error(R.drawable.ibuild_default).into(holder.userAccountImage);
            } else {
                holder.userAccountImage.setImageResource(R.drawable.dr);
            }

        } else if (typeOfAccount == AppConfig.supplier) {
            Utils.LogI(TAG, "SUPPLIER ACCOUNT FOUND");
            // handlerAsWorker sets the worker label, so the supplier label must be set after that
            // call to replace it.
            handlerAsWorker(holder, currentlySelectedItem);
            holder.userRoleParentEntity.setText(R.string.supplier_account);

        } else if (typeOfAccount == AppConfig.business) {
            Utils.LogI(TAG, "BUSINESS ACCOUNT FOUND");
            holder.userRoleParentEntity.setText(currentlySelectedItem.getBusinessName());
            holder.userRoleParentEntity.setVisibility(View.VISIBLE);
            String role;
            // The localised role name is compared with the foreman role's name; a match shows the
            // supervisor text, and any other role is inserted into the role string inside a font
            // colour tag, which Html.fromHtml renders.
            if (currentlySelectedItem.getUserRoleInBusiness().localise(mContext).contentEquals(AppConfig.foreman.getName())) {
                role = mContext.getString(R.string.hired_as_supervisor);
            } else {
                role = mContext.getString(R.string.your_role_with_arg, "<font color='#cc002b'>" + currentlySelectedItem.getUserRoleInBusiness().localise(mContext) + "</font>");
            }
            holder.userRole.setText(Html.fromHtml(role));
            holder.userRole.setVisibility(View.VISIBLE);
            holder.userAccountImage.setVisibility(View.VISIBLE);
            // When the featured image is null the image view is left unchanged; when it is empty,
            // the default drawable is shown.
            if (currentlySelectedItem.getBusinessFeaturedImage() != null) {
                if (currentlySelectedItem.getBusinessFeaturedImage().length() > 0) {
                    Utils.maybeSetInitials(holder.userAccountImage, currentlySelectedItem);
                    Utils.getPicasso(mContext).load(currentlySelectedItem.getBusinessFeaturedImage()).placeholder(R.drawable.ibuild_default).error(R.drawable.ibuild_default).into(holder.userAccountImage);
                } else {
                    holder.userAccountImage.setImageResource(R.drawable.ibuild_default);
                }
            }
            // Both badges are hidden first and shown only for a non-null true flag, so a null
            // verification flag counts as not verified.
            holder.verificationBadgeImageKFMB.setVisibility(View.GONE);
            holder.verificationBadge.setVisibility(View.GONE);
            if (currentlySelectedItem.getIs_nca_verified() != null && currentlySelectedItem.getIs_nca_verified()) {
                holder.verificationBadge.setVisibility(View.VISIBLE);
            }
            if (currentlySelectedItem.getIs_rfmb_verified() != null && currentlySelectedItem.getIs_rfmb_verified()) {
                holder.verificationBadgeImageKFMB.setVisibility(View.VISIBLE);
            }
        } else {
            // Accounts of any other type are logged and shown with the worker layout.
            Utils.LogI(TAG, "Unhandled account type found: ", typeOfAccount);
            handlerAsWorker(holder, currentlySelectedItem);
        }


        // The select button gets its label but stays hidden; selection goes through the whole row
        // or the other buttons wired in categoryClick.
        holder.completeMilestoneButton.setText(R.string.select_account);
        holder.completeMilestoneButton.setVisibility(View.GONE);

        // A forced account is selected right away instead of waiting for a click
        if (currentlySelectedItem instanceof UserAccountsSwitchingFragment.ForcedUserAccountsDataModel) {
            session.flushPrefsCache();
            getOngoingProjects(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
        } else {
            categoryClick(holder, currentlySelectedItem);
        }

    }

    private void handlerAsWorker(ClientsViewHolder holder, userAccountsDataModel currentlySelectedItem) {
        Utils.LogI(TAG, "WORKER ACCOUNT FOUND");
        holder.userRoleParentEntity.setText(R.string.worker_account);
        holder.userRoleParentEntity.setVisibility(View.VISIBLE);
        holder.userRole.setText((currentlySelectedItem.getFirstName() + " " + currentlySelectedItem.getSurname() + " " + currentlySelectedItem.getLastName()).replace("  ", " "));
        holder.userRole.setVisibility(View.VISIBLE);
        holder.userAccountImage.setVisibility(View.VISIBLE);
        if (currentlySelectedItem.getAvatar_url().length() > 0) {
            Utils.maybeSetInitials(holder.userAccountImage, currentlySelectedItem);
            Utils.getPicasso(mContext).load(currentlySelectedItem.getAvatar_url()).placeholder(R.drawable.ibuild_default).error(R.drawable.ibuild_default).into(holder.userAccountImage);
        } else {
            holder.userAccountImage.setImageResource(R.drawable.dr);
        }
    }

    /**
     * Shows the row's progress dialog, then either sends a project-list GET or skips the network.
     * Whichever path runs, it ends in processOnClickFunctions, so the account is switched even
     * when the request fails. The tagString argument is not read here.
     */
    private void getOngoingProjects(final ClientsViewHolder holder, final userAccountsDataModel currentlySelectedItem, final String tagString) {
        holder.pDialog.setTitleText(mContext.getString(R.string.initializing___));
        holder.pDialog.show();
        final Map<String, String> params = new HashMap<>();

        Roles_Model typeOfAccount = currentlySelectedItem.getTypeOfAccount();

        String method_url_restfull;

        if (typeOfAccount == AppConfig.customer) {
            // Customer accounts request the first page of projects (offset 0, limit 20) for the
            // user id already stored in the session.
            method_url_restfull = AppConfig.PROJECTS_URL() + "/?user_id=" + session.getUserId() + "&offset=0&limit=20";
        } else if (typeOfAccount == AppConfig.contractor) {
            // Contractor accounts use the business id already in the session, because the selected
            // account's business id is only saved later, in processOnClickFunctions.
            method_url_restfull = AppConfig.BUSINESSES_URL() + "/" + session.getBusinessLoggedInId() + "/involvedprojects/?offset=0&limit=20";
        } else {

            // Account types other than customer and contractor skip the request and switch at
            // once, after closing the dialog.
            if (!homeActivity.isFinishing()) {
                holder.pDialog.hide();
                holder.pDialog.dismiss();
            }
            processOnClickFunctions(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            return;
        }

        JsonObjectRequest Json = new IbuildJsonObjectRequest(Request.Method.GET, method_url_restfull, new JSONObject(params),
                response -> {
                    try {
                        // The dialog is only closed while the activity is still running.
                        if (!homeActivity.isFinishing()) {
                            holder.pDialog.hide();
                            holder.pDialog.dismiss();
                        }

                        // The response body is only logged; nothing from it is stored or used in
                        // the switch.
                        final String data = response.toString();
                        Utils.LogI(TAG, "ongoing projects data Received: ", data);
                        processOnClickFunctions(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
                    } catch (Exception exc) {
                        // Exceptions for which Utils.unattached returns true are dropped silently;
                        // any other exception is passed to ExceptionHandler with the request
                        // params, and the switch does not happen.
                        if (Utils.unattached(exc)) return;
                        ExceptionHandler.handleAndContinue(exc, this, params);
                    }
                }
                , error -> {
            try {
                Utils.LogD(TAG, "Error: " + error.getMessage());
                // On a network error the message is shown as a toast and the switch still goes
                // ahead.
                Utils.toast(mContext, AppConfig.getVolleyErrorMessageToDisplay(error));
                if (!homeActivity.isFinishing()) {
                    holder.pDialog.hide();
                    holder.pDialog.dismiss();
                }
                processOnClickFunctions(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            } catch (Exception exc) {
                if (Utils.unattached(exc)) return;
                ExceptionHandler.handleAndContinue(exc, this, params);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the current session and activity at the moment Volley
                // sends the request.
                return AppConfig.getHeadersForJsonUSER(session, homeActivity);
            }
        };
        // Sets Volley's retry policy to a zero initial timeout, one retry and a backoff multiplier
        // of 1.
        Json.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(Json, "re_login_social");
    }

    /**
     * Sets all four click targets on every bind, so recycled holders always act on the item they
     * currently show. Each handler flushes the session's preference cache before starting the
     * selection flow.
     */
    private void categoryClick(final ClientsViewHolder holder, final userAccountsDataModel currentlySelectedItem) {
        holder.wholeLayoutSession.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.flushPrefsCache();
                getOngoingProjects(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            }
        });

        // This is the only handler that passes its own button label; the others pass the cancel
        // button's label.
        holder.editRequestButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.flushPrefsCache();
                getOngoingProjects(holder, currentlySelectedItem, holder.editRequestButton.getText().toString());

            }
        });
        holder.cancelRequestButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.flushPrefsCache();
                getOngoingProjects(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            }
        });
        holder.completeMilestoneButton.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                session.flushPrefsCache();
                getOngoingProjects(holder, currentlySelectedItem, holder.cancelRequestButton.getText().toString());
            }
        });
    }

    /**
     * Clears the session counters, then stores the account's permissions and the logged-in flag
     * before setting its roles. Because it ends by opening the main activity and finishing
     * homeActivity, it must be the last step of a selection.
     */
    private void processOnClickFunctions(final ClientsViewHolder holder, final userAccountsDataModel currentlySelectedItem, String tagString) {
        session.clearCounters();

        session.setPermissionsOfCurrentUser(currentlySelectedItem.getPermissions());
        session.setLoggedIn(true);
        Roles_Model userRole = currentlySelectedItem.getTypeOfAccount();
        // Individual accounts use their account type as the role; the cast assumes these three
        // constants are UserRoleModel instances.
        if (userRole == AppConfig.customer || userRole == AppConfig.worker || userRole == AppConfig.supplier) {
            session.setUserTypeCurrentlyLoggedIn((UserRoleModel) userRole);
            session.setCurrentUserRole((UserRoleModel) userRole);
            session.setUserTypeCurrentlyLoggedIn((UserRoleModel) userRole);
        } else if (userRole.isBusinessType()) {

            // For a business account, the role inside the business sets both session role fields
            // when it is present.
            UserRoleModel useCurrentRole_Model = currentlySelectedItem.getUserRoleInBusiness();
            if (useCurrentRole_Model != null) {
                session.setUserTypeCurrentlyLoggedIn(useCurrentRole_Model);
                session.setCurrentUserRole(useCurrentRole_Model);
            }
            // The role id is always stored, and the model found for it replaces the logged-in user
            // type set just above.
            ID.Role useCurrentRole = currentlySelectedItem.getUserRoleInBusinessId();
            session.setUserTypeCurrentlyLoggedIn((UserRoleModel) Roles_Model.find(useCurrentRole));
            session.setRole_ID_OfUserInBusinessCurrentlyLoggedIn(useCurrentRole);
        } else {
            Utils.doNothing("Unhandled user types");
        }
        // The business id, profile URL and registration numbers are written for every account
        // type, taking whatever values the model holds.
        session.setBusinessLoggedInId(currentlySelectedItem.getBusinessId());
        session.setBusinessProfileUrl(currentlySelectedItem.getBusinessProfileUrl());
        // A null NCA flag leaves the previous session value unchanged instead of clearing it.
        if (currentlySelectedItem.getIs_nca_verified() != null) {
            session.setIsCurrentBusinessLoggedInNCAVerified(currentlySelectedItem.getIs_nca_verified());
        }
        session.setBusinessCurrentlyLoggedIn_KFMB_REGISTRATION_NUMBER(currentlySelectedItem.getRfmb_no());
        session.setBusinessCurrentlyLoggedIn_NCA_REGISTRATION_NUMBER(currentlySelectedItem.getNca_no());

        session.recordSuccessfulLogin();

        // The main activity is started first and the hosting activity is finished afterwards, so
        // the user does not return to this list with Back.
        Utils.navigateToMainActivity(session, mContext);
        homeActivity.finish();
    }

    public void resetItems(List<userAccountsDataModel> userAccountsListItems) {
    }

    /**
     * Holds just a progress bar whose id comes from the googledirection library's R class rather
     * than the app's own.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * An inner class so its constructor can read mContext for fonts and the dialog. The field
     * initialisers run after super(view) sets itemView, so every findViewById lookup sees the
     * inflated row.
     */
    class ClientsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout wholeLayoutSession = itemView.findViewById(R.id.wholelayoutsession);
        iBUILDTextView userRoleParentEntity = itemView.findViewById(R.id.role_title);
        /**
         * userRole and userMobile are looked up with the same id, so they refer to one view;
         * hiding or showing either one affects the other.
         */
        iBUILDTextView userRole = itemView.findViewById(R.id.user_mobile);
        iBUILDTextView milestoneAmount = itemView.findViewById(R.id.therapy_request_date);
        iBUILDTextView personEmailAddress = itemView.findViewById(R.id.therapy_preferred_date);
        iBUILDTextView dateExpected = itemView.findViewById(R.id.therapy_assigned_therapist_name);
        iBUILDTextView milestoneStatus = itemView.findViewById(R.id.therapist_mobile);
        iBUILDButton completeMilestoneButton = itemView.findViewById(R.id.complete_milestone);
        CircularImageView userAccountImage = itemView.findViewById(R.id.worker_image);
        iBUILDTextView physicalAddress = itemView.findViewById(R.id.therapist_email);
        iBUILDTextView therapistStatus = itemView.findViewById(R.id.therapy_status);
        ImageView verificationBadge = itemView.findViewById(R.id.verification_badge_image);
        ImageView verificationBadgeImageKFMB = itemView.findViewById(R.id.verification_badge_image_rfmb);
        iBUILDButton cancelRequestButton = itemView.findViewById(R.id.callbutton);
        iBUILDButton editRequestButton = itemView.findViewById(R.id.assignorderbtn);
        iBUILDTextView userMobile = itemView.findViewById(R.id.user_mobile);
        iBUILDTextView userName = itemView.findViewById(R.id.user_name);
        iBUILDTextView userEmail = itemView.findViewById(R.id.user_email);
        final ImageView viewSession = itemView.findViewById(R.id.edit_button);
        final ImageView viewDeleteSession = itemView.findViewById(R.id.delete_item);
        /**
         * Each holder has its own progress dialog, which getOngoingProjects shows while a
         * selection is in progress.
         */
        SweetAlertDialog pDialog;

        ClientsViewHolder(View view) {
            super(view);

            // Loading fonts
            Typeface face = AppConfig.getAppFont(mContext);
            // The account title uses the bold app font, and every other text view and button uses
            // the regular font.
            userRoleParentEntity.setTypeface(AppConfig.getAppFontBold(mContext));
            userRole.setTypeface(face);
            milestoneAmount.setTypeface(face);
            personEmailAddress.setTypeface(face);
            dateExpected.setTypeface(face);
            milestoneStatus.setTypeface(face);
            physicalAddress.setTypeface(face);
            therapistStatus.setTypeface(face);
            userMobile.setTypeface(face);
            userEmail.setTypeface(face);
            userName.setTypeface(face);
            cancelRequestButton.setTypeface(face);
            editRequestButton.setTypeface(face);

            completeMilestoneButton.setTypeface(face);
            // The dialog is built with mContext and can be cancelled, so the user can dismiss it
            // while a request is pending.
            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.setCancelable(true);
        }

    }
}
