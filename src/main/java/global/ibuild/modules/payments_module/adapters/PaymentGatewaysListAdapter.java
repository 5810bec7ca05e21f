/*
 * Renders payment-gateway rows in a RecyclerView and turns a tap into a confirmation dialog.
 * isForViewType claims Payment_Gateways_Model items, and onCreateViewHolder inflates
 * list_row_gateways into a ClientsViewHolder. bindData hides the layout's unrelated fields, shows
 * the gateway name and an icon picked by name, then wires the clicks. A tap on the row, or on the
 * select button that forwards to it, stores the gateway name in the shared session. It builds a
 * title and message from the session's transaction type and amount and shows a dialog whose
 * Proceed button opens SharedMainActivity for payment processing.
 */
package global.ibuild.modules.payments_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.payments_module.models.Payment_Gateways_Model;
import global.ibuild.modules.projects_module.adapters.ProjectsAppAdapter;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.CircularImageView;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class PaymentGatewaysListAdapter implements AdapterDelegate<List<DisplayableItem>> {

    private static final String TAG = "PaymentGatewaysListAdapter";

    private Context     mContext;
    /**
     * Shared with every row's click handler: it reads the transaction type, amount and payee name
     * from here, and writes the chosen gateway name here.
     */
    private SessionManager session;

    public PaymentGatewaysListAdapter(ProjectsAppAdapter ProjectsAppAdapter, Context mycontext) {

        mContext = mycontext;
        // The session is fetched once and reused by all rows bound through this delegate.
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {

        // Claims a row only when its item is a Payment_Gateways_Model, leaving other item types in
        // the same list to other delegates.
        return items.get(position) instanceof Payment_Gateways_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {

        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {

        // Both casts depend on isForViewType having matched this position and on this delegate's
        // onCreateViewHolder having built a ClientsViewHolder.
        ClientsViewHolder genericViewHolder = ((ClientsViewHolder) holder);
        Payment_Gateways_Model CurrentlySelectedItem = (Payment_Gateways_Model) items.get(position);

        bindData(genericViewHolder, CurrentlySelectedItem, position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so RecyclerView attaches the row itself while the inflater still
        // applies the parent's layout params.
        View v = inflater.inflate(R.layout.list_row_gateways, parent, false);
        RecyclerView.ViewHolder vh = new ClientsViewHolder(v);
        return vh;
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * Every optional view is hidden first because holders are recycled; a reused row would
     * otherwise keep whatever visibility it had before.
     */
    private void bindData(RecyclerView.ViewHolder viewHolder, Payment_Gateways_Model CurrentlySelectedItem, int p) {
        ClientsViewHolder holder = (ClientsViewHolder) viewHolder;

        holder.userRole.setVisibility(View.GONE);
        holder.userName.setVisibility(View.GONE);
        holder.userEmail.setVisibility(View.GONE);
        holder.userMobile.setVisibility(View.GONE);
        holder.dateExpected.setVisibility(View.GONE);
        holder.physicalAddress.setVisibility(View.GONE);
        holder.milestoneStatus.setVisibility(View.GONE);

        holder.cancelRequestButton.setVisibility(View.GONE);
        holder.editRequestButton.setVisibility(View.GONE);
        holder.selectGatewayButton.setVisibility(View.GONE);
        holder.cancelRequestButton.setVisibility(View.GONE);
        holder.editRequestButton.setVisibility(View.GONE);

        Utils.LogI(TAG, "CUSTOMER ACCOUNT FOUND");

        holder.gatewayName.setText(CurrentlySelectedItem.getName());
        holder.gatewayName.setVisibility(View.VISIBLE);
        holder.gatewayImage.setVisibility(View.VISIBLE);

        // Checks run in order and a later match overrides an earlier one. For example "M-Pesa
        // Group" first gets mpesa and then wigroup. A name matching none keeps the image the view
        // already had.
        String lcGatewayName = CurrentlySelectedItem.getName().toLowerCase();
        if (lcGatewayName.equals("data") || lcGatewayName.contains("pesa")) {
            holder.gatewayImage.setImageResource(R.drawable.mpesa);
        }

        if (lcGatewayName.contains("group")) {
            holder.gatewayImage.setImageResource(R.drawable.wigroup);
        }

        if (lcGatewayName.contains("payu")) {
            holder.gatewayImage.setImageResource(R.drawable.payu);
        }

        if (lcGatewayName.contains("citrus")) {
            holder.gatewayImage.setImageResource(R.drawable.citrus);
        }

        holder.selectGatewayButton.setText(R.string.select);
        holder.selectGatewayButton.setVisibility(View.VISIBLE);

        // Listeners are set on every bind, so a recycled row always acts on the item it currently
        // shows.
        categoryClick(holder, CurrentlySelectedItem);
    }

    private void categoryClick(ClientsViewHolder holder, final Payment_Gateways_Model CurrentlySelectedItem) {

        // The listener sits on the whole row layout; the select button forwards its taps to the row.
        holder.selectGatewayButton.setOnClickListener(v -> holder.wholeLayoutSession.performClick());
        // The handler captures this binding's item, so a tap reports the gateway shown at bind
        // time.
        holder.wholeLayoutSession.setOnClickListener(new IbuildClickListener(this, holder,
                CurrentlySelectedItem) {

            @Override
            public void Click(View v) {

                // Stored before the dialog appears, so the gateway stays recorded in the session
                // even if the user then cancels.
                session.setCurrentUserPaymentGateway(CurrentlySelectedItem.getName()); // Attach payment gateway being selected

                String title = ""; String confirmationMessage = "";

                // Switching on a null transaction type throws NullPointerException. Any type other
                // than these three leaves the title and message as empty strings.
                switch (session.getCurrentUserTransactionType()) {
                    case DEPOSIT:

                        title = mContext.getString(R.string.deposit_with_title_with_arg,  CurrentlySelectedItem.getName());
                        confirmationMessage = mContext.getString(R.string.are_you_sure_you_want_to_deposit_currency_arg_through_arg, CurrencyQuantity.prettyString(session.getAmountBeingTransactedCurrently()), CurrentlySelectedItem.getName());
                        break;
                    case PAYMENT:

                        title = mContext.getString(R.string.pay_with_title_with_arg, CurrentlySelectedItem.getName());
                        confirmationMessage = mContext.getString(R.string.are_you_sure_you_want_to_pay_currency_arg_through_arg, session.getCurrentUserBeingPaid_NAME(), CurrencyQuantity.prettyString(session.getAmountBeingTransactedCurrently()), CurrentlySelectedItem.getName());
                        break;
                    case WITHDRAWAL:

                        title = mContext.getString(R.string.withdraw_with_title_with_arg, CurrentlySelectedItem.getName());
                        // Unlike the other two cases, the amount is passed as the session returns
                        // it, without CurrencyQuantity.prettyString.
                        confirmationMessage = mContext.getString(R.string.are_you_sure_you_want_to_withdraw_currency_arg_through_arg, session.getAmountBeingTransactedCurrently(), CurrentlySelectedItem.getName());
                        break;
                }

                initiateConfirmationDialog(title, confirmationMessage, CurrentlySelectedItem);
            }
        });
    }

    /**
     * Inner rather than static so it can read mContext for fonts and the dialog. Field
     * initializers run after super(view), so itemView is already set when the findViewById calls
     * below execute.
     */
    class ClientsViewHolder extends RecyclerView.ViewHolder {

        LinearLayout wholeLayoutSession = (LinearLayout) itemView.findViewById(R.id.wholelayoutsession);

        iBUILDTextView gatewayName = (iBUILDTextView) itemView.findViewById(R.id.gateway_name);
        iBUILDTextView userRole = (iBUILDTextView) itemView.findViewById(R.id.user_mobile);
        iBUILDTextView milestoneAmount = (iBUILDTextView) itemView.findViewById(R.id.therapy_request_date);
        iBUILDTextView personEmailAddress = (iBUILDTextView) itemView.findViewById(R.id.therapy_preferred_date);
        iBUILDTextView dateExpected = (iBUILDTextView) itemView.findViewById(R.id.therapy_assigned_therapist_name);
        iBUILDTextView milestoneStatus = (iBUILDTextView) itemView.findViewById(R.id.therapist_mobile);

        iBUILDButton selectGatewayButton = (iBUILDButton) itemView.findViewById(R.id.complete_milestone);
        CircularImageView gatewayImage = (CircularImageView) itemView.findViewById(R.id.worker_image);
        iBUILDTextView physicalAddress = (iBUILDTextView) itemView.findViewById(R.id.therapist_email);

        iBUILDTextView therapistStatus = (iBUILDTextView) itemView.findViewById(R.id.therapy_status);
        iBUILDButton cancelRequestButton = (iBUILDButton) itemView.findViewById(R.id.callbutton);
        iBUILDButton editRequestButton = (iBUILDButton) itemView.findViewById(R.id.assignorderbtn);

        iBUILDTextView userMobile = (iBUILDTextView) itemView.findViewById(R.id.user_mobile);
        iBUILDTextView userName = (iBUILDTextView) itemView.findViewById(R.id.user_name);
        iBUILDTextView userEmail = (iBUILDTextView) itemView.findViewById(R.id.user_email);

        ImageView edit = (ImageView) itemView.findViewById(R.id.edit_button);
        ImageView delete =(ImageView) itemView.findViewById(R.id.delete_item);

        /**
         * Built as a cancelable progress dialog per holder in the constructor.
         */
        SweetAlertDialog pDialog; // Sweet Alert Dialog Message

        ClientsViewHolder(View view) {

            super(view);
            Typeface mytypeface = AppConfig.getAppFont(mContext);
            gatewayName.setTypeface(AppConfig.getAppFontBold(mContext));
            userRole.setTypeface(mytypeface);
            milestoneAmount.setTypeface(mytypeface);
            personEmailAddress.setTypeface(mytypeface);
            dateExpected.setTypeface(mytypeface);
            milestoneStatus.setTypeface(mytypeface);
            physicalAddress.setTypeface(mytypeface);
            therapistStatus.setTypeface(mytypeface);
            userMobile.setTypeface(mytypeface);
            userEmail.setTypeface(mytypeface);
            userName.setTypeface(mytypeface);
            cancelRequestButton.setTypeface(mytypeface);
            editRequestButton.setTypeface(mytypeface);
            selectGatewayButton.setTypeface(mytypeface);

            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.setCancelable(true);
        }
    }

    public void resetItems(List<Payment_Gateways_Model> newDataSet) {

    }

    /**
     * Puts the given name under ExtrasTag.name so SharedMainActivity can tell which screen to
     * show.
     */
    private void openSharedActivity(String name) {

        Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, name);
        Utils.startActivity(mContext, intent);
    }

    /**
     * Cancel only dismisses the dialog; Proceed opens the processing screen, which then relies on
     * the gateway name and amount already stored in the session.
     */
    private void initiateConfirmationDialog(String confirmationTitle, String confirmationMessage, final Payment_Gateways_Model CurrentlySelectedItem) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        dialogBuilder.setTitle(confirmationTitle)
                .setMessage(confirmationMessage)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, (dialog, id) -> {

                    Utils.doNothing();
                })
                .setPositiveButton(R.string.proceed, (dialog, id) -> {

                    openSharedActivity(ActivityName.PROCESSING_PAYMENT_ACTIVITY_NAME.name());
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

}
