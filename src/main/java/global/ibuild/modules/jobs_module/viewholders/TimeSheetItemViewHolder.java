/*
 * Shows one row in a list of time sheets: the date, total hours rounded to three decimals and, for
 * payment intervals that allow it, an amount. setupViews must run before the approve button is
 * pressed, because approveTimesheet reads the time sheet that setupViews stores. Approval puts the
 * job ID and a JSON object of segment IDs into the shared SessionManager, then opens
 * SharedMainActivity on the contractor's validation screen, which takes its input from that
 * session state.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TimeSheetItemViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private iBUILDTextView dateTv, timeTv, amountTv;
    private iBUILDButton approveBtn;
    private TimeSheet timeSheet;
    private SessionManager session = SessionManager.session();

    public TimeSheetItemViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;
        new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(context.getString(R.string.wait__processing_approval));

        dateTv = (iBUILDTextView) itemView.findViewById(R.id.dateTv);
        timeTv = (iBUILDTextView) itemView.findViewById(R.id.timeTv);
        amountTv = (iBUILDTextView) itemView.findViewById(R.id.amountTv);
        approveBtn = (iBUILDButton) itemView.findViewById(R.id.approveBtn);

        dateTv.setTypeface(AppConfig.getAppFont(context));
        timeTv.setTypeface(AppConfig.getAppFont(context));
        amountTv.setTypeface(AppConfig.getAppFont(context));
        approveBtn.setTypeface(AppConfig.getAppFont(context));

        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            approveBtn.setVisibility(View.GONE);
        } else {
            approveBtn.setVisibility(View.GONE);
        }
    }

    public void setupViews(final TimeSheet timeSheet, Jobs_Model job) {
        this.timeSheet = timeSheet;
        Date day = timeSheet.getDate();
        dateTv.setText(day == null ? "" : Utils.shortDateFormattedString(day));

        // The false argument matches the duration call in Worker_Attendance, so both screens total
        // hours the same way.
        double totalHours = roundThreeDecimals(timeSheet.getTotalDuration(false));
        timeTv.setText(String.format("%s ", totalHours));

        BigDecimal paymentRatePerHour = job.getPaymentRatePerHour();
        // A stored total pay takes priority. Otherwise the amount is rate times rounded hours. For
        // example, 20 per hour × 7.125 h gives 142.5. With neither value present, the amount text
        // is left unchanged.
        if (timeSheet.getTotalPay() != null) {
            amountTv.setText(String.format("%s ", timeSheet.getTotalPay().prettyString()));
        } else if (paymentRatePerHour != null) {
            BigDecimal ratePerHour = job.getPaymentRatePerHour();
            double totalAmount = roundThreeDecimals(ratePerHour.multiply(Utils.toBigDecimal(totalHours)));
            amountTv.setText(String.format("%s ", totalAmount));
        }

        approveBtn.setOnClickListener(new IbuildClickListener(this, approveBtn) {
            @Override
            public void Click(View v) {
                approveTimesheet();
            }
        });

        // Falls back to the payment scheme's enum name, so the interval check below never sees
        // null.
        if (job.getPayment_interval() == null) {
            job.setPayment_interval(job.getPayment_scheme().name());
        }
        //Hide amount tv unless payment is enabled
        amountTv.setVisibility(View.GONE);

        // The check ignores case and matches substrings, so an interval such as "HOURLY" contains
        // "hour" and shows the amount.
        if (job.getPayment_interval().toLowerCase().contains("hour")
                        || job.getPayment_interval().toLowerCase().contains("daily")
                        || job.getPayment_interval().toLowerCase().contains("piecework")
                        || job.getPayment_interval().toLowerCase().contains("lumpsum")) {
            //Show amount tv as payment enabled
            amountTv.setVisibility(View.VISIBLE);
        }
    }

    private double roundThreeDecimals(BigDecimal bigDecimal) {
        // US symbols guarantee a '.' decimal separator, which Double.valueOf can parse on any
        // device locale. "#.###" keeps at most three decimals with DecimalFormat's default
        // half-even rounding. For example, 7.12345 becomes "7.123" and 2.0 becomes "2".
        DecimalFormat decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(decimalFormat.format(bigDecimal));
    }

    private double roundThreeDecimals(double bigDecimal) {
        DecimalFormat decimalFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(decimalFormat.format(bigDecimal));
    }

    private void approveTimesheet() {
        // Get the timesheet segment to validate
        JSONObject jsonObject = new JSONObject();
        try {
            // Keys are "[0]", "[1]" and so on, one per segment ID, in list order.
            for (int i = 0; i < timeSheet.getSegmentIds().size(); i++) {
                jsonObject.put("[" + i + "]", timeSheet.getSegmentIds().get(i));
            }
        } catch (Exception e) {
            // A failure is reported and processing continues, so the validation screen still opens
            // with whatever keys were added.
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, jsonObject);
        }

        // start the timesheet validation view for the contractor
        session.setJobBeingViewed_ID(timeSheet.getJob().getId());
        // Both session values are set before the activity starts, because the validation screen
        // reads them from the session instead of from intent extras.
        session.setJsonObjectBeingPassed(jsonObject);
        Intent intent = Utils.Intent(context, SharedMainActivity.class);
        Utils.putIntentExtra(intent,
                ExtrasTag.name, ActivityName.VALIDATE_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR);
        Utils.startActivity(context, intent);
    }
}
