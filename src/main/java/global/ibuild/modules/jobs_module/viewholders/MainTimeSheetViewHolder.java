/*
 * Binds one job's timesheet card in a RecyclerView and drives the contractor's flow to approve and
 * pay the worker. setupViews fills the job labels and wires the buttons, then calls
 * fetchTimesheets, which loads the day-by-day timesheets and sums them into the total owed. Only
 * when that succeeds does it call fetchAmountPaidSoFar, which loads what has been paid and derives
 * the balance. Paying goes through a chain of dialogs: amount entry, charge confirmation with a
 * funds check, and PIN entry. The chain ends in payWorker, whose response handler refreshes the
 * received and balance labels. These steps share the money fields and the session, so their order
 * matters.
 */
package global.ibuild.modules.jobs_module.viewholders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ActivityName;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.libraries.enums.TransactionType;
import global.ibuild.modules.jobs_module.adapters.TimesheetItemsAdapter;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.activities.SharedMainActivity;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the card's views and the money figures between network callbacks, so each rebind through
 * setupViews refetches and recomputes them.
 */
public class MainTimeSheetViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "MainTimeSheetViewHolder";
    private iBUILDTextView companyTv, jobNameTv, jobLocationTv, rateTv;
    private TimesheetItemsAdapter adapter;
    private iBUILDButton payButton;
    private iBUILDButton validateTimesheetButton;
    private iBUILDButton viewPaymentsButton;
    private iBUILDTextView amountTag;
    private RecyclerView recyclerView;
    private iBUILDTextView subTotalAmountTv, subTotalHoursTv, balanceTv, receivedTv;
    private SweetAlertDialog pDialog;
    /**
     * Shared with the TimesheetItemsAdapter built in fetchTimesheets, so adding days to this list
     * is what fills the inner list; it is cleared on each fetch so a reused holder does not keep
     * another job's days.
     */
    private List<TimeSheet> timeSheets = new ArrayList<>();
    /**
     * totalAmount is the sum of per-day effective pay and totalAmountForWork is set from it.
     * amountPaidThusFar comes from the server and amountBalanceToBePaid is their difference;
     * fetchAmountPaidSoFar and processPaymetResponse both depend on this.
     */
    private CurrencyQuantity totalAmount, proRatedTotalAmount,
            amountBalanceToBePaid, amountPaidThusFar,
            totalAmountForWork;
    /**
     * Kept so the amount dialog's cancel and OK listeners can dismiss the dialog that opened them.
     */
    private Dialog dialogRequestQuote = null;
    private iBUILDEditText amountText;
    private SessionManager session;
    private Context mContext;
    /**
     * Given by the creator of the holder and sent as the wallet_id query parameter of every
     * payment made from this card.
     */
    private ID.Wallet walletId;
    private Jobs_Model jobsModel;
    /**
     * Kept so the PIN dialog's cancel listener can dismiss it.
     */
    private Dialog dialogRequestPin = null;
    /**
     * Set in fetchAmountPaidSoFar to whether the payments received reach the computed total for
     * the work.
     */
    private Boolean workerHasBeenPaidFully = false;

    private LinearLayout totalsAmountsLayout;
    private iBUILDEditText pinEditText;
    private TextView totalbalancetag;


    /**
     * The three quantities are given starting values from the session so the received and balance
     * labels in setupViews have something to show before any response arrives; totalAmountForWork
     * stays unset until fetchTimesheets completes.
     */
    public MainTimeSheetViewHolder(View itemView, Context ctx, ID.Wallet walletId) {
        super(itemView);
        this.walletId = walletId;
        this.session = SessionManager.session();
        totalAmount = Utils.getCurrencyQuantity(session);
        amountBalanceToBePaid = Utils.getCurrencyQuantity(session);
        amountPaidThusFar = Utils.getCurrencyQuantity(session);

        this.mContext = ctx;
        pDialog = new SweetAlertDialog(ctx, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.setTitleText(ctx.getString(R.string.wait__processing_approval));

        companyTv = itemView.findViewById(R.id.companyTv);
        jobNameTv = (iBUILDTextView) itemView.findViewById(R.id.jobNameTv);
        jobLocationTv = (iBUILDTextView) itemView.findViewById(R.id.jobLocationTv);

        rateTv = (iBUILDTextView) itemView.findViewById(R.id.rateTv);
        amountTag = (iBUILDTextView) itemView.findViewById(R.id.amounttag);
        payButton = (iBUILDButton) itemView.findViewById(R.id.payBtn);

        // The inner list shows one entry per timesheet day; its adapter is only attached once the
        // timesheets response has been parsed.
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        subTotalAmountTv = (iBUILDTextView) itemView.findViewById(R.id.subTotalAmountTv);
        subTotalAmountTv.setText(CurrencyQuantity.prettyString(Utils.getCurrencyQuantity(session)));
        subTotalHoursTv = (iBUILDTextView) itemView.findViewById(R.id.subTotalHoursTv);
        subTotalAmountTv.setText(R.string.res_0_0_hours);
        balanceTv = (iBUILDTextView) itemView.findViewById(R.id.totalbalanceTv);
        receivedTv = (iBUILDTextView) itemView.findViewById(R.id.receivedTv);
        totalsAmountsLayout = (LinearLayout) itemView.findViewById(R.id.totallayout);

        totalbalancetag = (TextView) itemView.findViewById(R.id.totalbalancetag);
        validateTimesheetButton = (iBUILDButton) itemView.findViewById(R.id.approveBtn);
        viewPaymentsButton = (iBUILDButton) itemView.findViewById(R.id.view_paymnents_btn);
        // The click handler in setupViews compares the button text with this same string, so this
        // label is what lets a click start the approval flow.
        validateTimesheetButton.setText(ctx.getString(R.string.rate_and_pay));


        //setting typefaces
        companyTv.setTypeface(AppConfig.getAppFont(ctx));
        jobNameTv.setTypeface(AppConfig.getAppFont(ctx));
        jobLocationTv.setTypeface(AppConfig.getAppFont(ctx));
        rateTv.setTypeface(AppConfig.getAppFont(ctx));
        viewPaymentsButton.setTypeface(AppConfig.getAppFont(ctx));

        //hide elements if need be
        if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
        validateTimesheetButton.setVisibility(View.GONE);
        }

        // The currency id has its spaces removed before it goes into the earnings label.
        amountTag.setText(ctx.getString(R.string.earning_with_parenthetical_currency_arg, session.getCurrentUserCurrency().getId().replace(" ", "")));

    }

    /**
     * Fills the static job details, fills in missing payment fields on the model, sets the initial
     * visibility of the buttons, and then starts the timesheet fetch. The money labels stay at
     * their current values until the network callbacks update them.
     */
    public void setupViews(final Jobs_Model jobsModel) {
        this.jobsModel = jobsModel;
        companyTv.setText(jobsModel.getBusinessName());
        jobNameTv.setText(jobsModel.getTitle());
        jobLocationTv.setText(jobsModel.getLocationDescription());
        // When a sub-county is present, the plain location description is replaced by sub-county,
        // county and country joined with commas.
        if (!(this.jobsModel.getLocationSubCounty() == null || this.jobsModel.getLocationSubCounty().equals(""))) {
            jobLocationTv.setText(this.jobsModel.getLocationSubCounty() + ", "+ this.jobsModel.getLocationCounty() +", "+ this.jobsModel.getLocationCountry());
        }
        // Missing interval amount, interval name and lump-sum amount are filled in from the hourly
        // rate and the scheme's enum name. The later code reads getPayment_interval() without a
        // null check, so this default must come first.
        if(jobsModel.getPayment_interval_amount() == null){
            jobsModel.setPayment_interval_amount(jobsModel.getPaymentRatePerHour());
        }
        if(jobsModel.getPayment_interval() == null){
            jobsModel.setPayment_interval(jobsModel.getPayment_scheme().name());
        }
        if(jobsModel.getLumpsum_amount() == null){
            jobsModel.setLumpsum_amount(jobsModel.getPaymentRatePerHour());
        }
        // The totals area and balance labels start hidden and are shown only for jobs whose
        // interval is not exactly "lumpsum".
        totalsAmountsLayout.setVisibility(View.GONE);
        amountTag.setVisibility(View.GONE);
        balanceTv.setVisibility(View.GONE);
        totalbalancetag.setVisibility(View.GONE);
        if(jobsModel.getPayment_interval() != null) {
            if (!jobsModel.getPayment_interval().equals("lumpsum")) {
                totalsAmountsLayout.setVisibility(View.VISIBLE);
                amountTag.setVisibility(View.VISIBLE);
                balanceTv.setVisibility(View.VISIBLE);
                totalbalancetag.setVisibility(View.VISIBLE);
            }
        }
        CurrencyQuantity total = jobsModel.getPayment_interval_amount_quantity();
        String rate = CurrencyQuantity.prettyString(total);
        // The rate label first shows the interval amount and interval name. For daily intervals it
        // is replaced just below with the whole job's value.
        rateTv.setText(mContext.getString(R.string.total_job_rate_with_args, rate, jobsModel.getPayment_interval()));
        // Interval names that contain the daily string get a job value of hourly rate × days ×
        // hours per day; for example, 3 days at 8 hours is 24 hours, and 24 × 100 gives 2400.
        if(jobsModel.getPayment_interval().toLowerCase().contains(mContext.getString(R.string.daily_payment_interval))) {
            Double number_of_hours = Utils.toDouble(jobsModel.getNumber_of_days()) * jobsModel.getHours_per_day();
            CurrencyQuantity total_job_cost_quantity = Utils.times(jobsModel.getPaymentRatePerHourQuantity(), number_of_hours);
            String total_job_cost_string = CurrencyQuantity.prettyString(total_job_cost_quantity);
            rateTv.setText(mContext.getString(R.string.total_job_value, total_job_cost_string) );
        } else {
            Utils.doNothing();
        }



        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        rateTv.setVisibility(View.VISIBLE);
        receivedTv.setVisibility(View.VISIBLE);
        // A negative balance, as when 1200 has been received against 1000 owed, is shown as zero
        // in the user's currency instead of −200.
        if(amountPaidThusFar != null && amountBalanceToBePaid != null) {
          balanceTv.setText(  CurrencyQuantity.prettyString(  amountBalanceToBePaid.getQuantity().compareTo(Utils.BD_ZERO) < 0 ? new CurrencyQuantity(Utils.BD_ZERO,session.getCurrentUserCurrency()) : amountBalanceToBePaid));
        }
        receivedTv.setText(CurrencyQuantity.prettyString(amountPaidThusFar));
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker)  {
            validateTimesheetButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        }

        // The text check separates the two states of the button: with the original "rate and pay"
        // label it starts approval, and once fetchTimesheets has relabelled it as validated a
        // click only shows a toast.
        validateTimesheetButton.setOnClickListener(new IbuildClickListener(this, validateTimesheetButton) {
            @Override
            public void Click(View var) {
                if(validateTimesheetButton.getText().equals(mContext.getString(R.string.rate_and_pay))){
                    approveTimesheets();
                } else {
                    Utils.toast(mContext, mContext.getString(R.string.timesheet_has_already_been_validated));
                }
            }
        });



        // Only non-worker sessions get the payment dialog, which opens with the balance held at
        // the moment of the click.
        payButton.setOnClickListener(new IbuildClickListener(this, payButton) {
            @Override
            public void Click(View v) {
                if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                    Utils.doNothing();
                } else {
                    displayDialogueForPayment(amountBalanceToBePaid,jobsModel);

                }
            }
        });

        // The job ID goes into the session because the opened screen receives only its name
        // through the intent.
        viewPaymentsButton.setOnClickListener(new IbuildClickListener(this, viewPaymentsButton) {
            @Override
            public void Click(View var) {
                session.setJobBeingViewed_ID(jobsModel.getId());
                openSharedActivity(ActivityName.JOB_STATEMENT_VIEW_ACTIVITY_NAME.name());
            }

        });

        // Hides every action button when sensitive details are to be hidden. The fetch callbacks
        // that run later set visibility again, and fetchAmountPaidSoFar re-checks this flag before
        // showing the buttons.
        if (session.isHideSensitiveWorkerTimesheetDetails() == true) {
            payButton.setVisibility(View.GONE);
            viewPaymentsButton.setVisibility(View.GONE);
            validateTimesheetButton.setVisibility(View.GONE);
        }

        // Starts the chain fetchTimesheets → fetchAmountPaidSoFar that fills in the hours, totals,
        // received and balance labels.
        fetchTimesheets(jobsModel);
        // Only contractor sessions call Utils.getAndStoreCurrentWalletBalance, with no callback.
        if(session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            Utils.getAndStoreCurrentWalletBalance(session, null);
        }


    }

    /**
     * Computes one day's pay. The country comes from the session, or else from the logged-in
     * user's country ID. For Kenyan users on the daily scheme, pay_rate_quantity is treated as the
     * full day's pay and paid in steps of a quarter, a half or the whole. With 8 hours per day, a
     * rate of 1000, and 1.5 hours worked this gives 250, 3 hours gives 500, and 5 hours gives
     * 1000. Zero or negative hours give zero. Every other country or scheme returns rate × hours,
     * so 100 × 6 gives 600.
     */
    public static CurrencyQuantity calculateEffectivePay(CurrencyQuantity pay_rate_quantity, Double number_of_hours, PaymentScheme paymentScheme, Double hours_per_day) {

        ClientCountry client = SessionManager.session().getUserCountry();
        if(client == null) {
            UserModel mUserModel =SessionManager.session().getUser();
            if(mUserModel != null) {
                ID.Country id = mUserModel.getCountry_id();
                if(id != null) {
                    client = ClientCountry.get(id);
                }

            }
        }
        if(client != null) {
            // Switching on a null enum throws NullPointerException, so a Kenyan user needs a
            // non-null paymentScheme here. Other Kenyan schemes match no case and fall through to
            // the rate × hours return.
            switch (client) {
                case KENYA:
                    switch (paymentScheme) {
                        case daily:
                            // Up to a quarter of the day earns a quarter of the rate,
                            // up to half of the day earns half of the rate,
                            // and more than half of the day earns the full rate
                            BigDecimal effectivePay = Utils.BD_ZERO;
                            double halfDay = hours_per_day / 2;
                            double quarterDay = hours_per_day / 4;
                            // The bounds are inclusive at the top: exactly a quarter day (2 of 8
                            // hours) still earns a quarter, and exactly half a day (4 hours) earns
                            // a half.
                            if (number_of_hours > 0 && number_of_hours <= quarterDay) {
                                effectivePay = pay_rate_quantity.getQuantity().divide(Utils.BD_FOUR, Utils.MC_ASSETS);
                            } else if (number_of_hours > quarterDay && number_of_hours <= halfDay) {
                                effectivePay = pay_rate_quantity.getQuantity().divide(Utils.BD_TWO, Utils.MC_ASSETS);
                            } else if (number_of_hours > halfDay) {
                                effectivePay = pay_rate_quantity.getQuantity();
                            }
                            return new CurrencyQuantity(effectivePay, pay_rate_quantity.getCurrency());

                    }

            }
        }
        return   Utils.times(pay_rate_quantity, number_of_hours);
        
    }


    /**
     * Picks the pay formula by scheme. Piecework pays per piece × pieces, so 12 pieces at 50 gives
     * 600. Lump sum returns the agreed total unchanged whatever the hours. Every other scheme goes
     * through calculateEffectivePay.
     */
    public static CurrencyQuantity calculateVariedPayWithPaymentSchemes(CurrencyQuantity pay_rate_quantity, Double number_of_hours, PaymentScheme paymentScheme, Double hours_per_day, CurrencyQuantity lumpsum_total_amount, Double pieces_delivered, CurrencyQuantity payment_per_piece) {
        if(paymentScheme==   PaymentScheme.piecework )
            return Utils.times(payment_per_piece, pieces_delivered);
        if(paymentScheme==   PaymentScheme.lumpsum )
            return lumpsum_total_amount;

        return calculateEffectivePay(pay_rate_quantity,number_of_hours, paymentScheme, hours_per_day);


    }

    /**
     * A worker fetches their own timesheets; any other user fetches those of the worker profile
     * set in the session. The URL is built first, but the request is queued only when both the
     * user ID and the job ID are present; otherwise only a warning is logged.
     */
    private void fetchTimesheets(final Jobs_Model jobsModel) {

        ID.User userId = null;
        ID.Job id = jobsModel.getId();
        String url;
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            userId = session.getUserId();
           url = AppConfig.JOB_TIMESHEET_URL()+"/?user_id="+userId+"&job_id="+id;
        } else {
            userId =  session.getWorkerProfileToViewId();
            url = AppConfig.JOB_TIMESHEET_URL()+"/?user_id="+userId+"&job_id="+id;
        }

        if(userId == null) {
            Utils.LogW("Missing ID for fetchTimesheets");
        } else {
            if(id == null) {
                Utils.LogW("Missing job ID for fetchTimesheets");
            } else {
                final String tag_string_req = "fetch_timesheets";
                JSONObject body = new JSONObject();
                JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, url, body,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Utils.LogD("JOB TIMESHEETS response", response);
                                try {
                                    Utils.LogD("JOB TIMESHEETS response", response);
                                    // Only a 200 or 201 status in the body counts as success. Any
                                    // other status shows the body's "message" as a toast and
                                    // leaves the previous labels as they were.
                                    JSONObject jObj = new JSONObject(response.toString());
                                    int code = Utils.getStatusCode(jObj);
                                    if (code == 200 || code == 201) {
                                        JSONArray data = jObj.getJSONArray("data");
                                        timeSheets.clear();
                                        // A new adapter is built over the shared, just-cleared
                                        // list, so each day added in the loop below appears in it.
                                        adapter = new TimesheetItemsAdapter(itemView.getContext(), timeSheets, jobsModel);
                                        // Becomes true if any segment of any day is approved; one
                                        // approved segment marks the whole card as validated.
                                        Boolean boolean_to_indicate_aproval = false;
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject fullTimeSheet = data.getJSONObject(i);
                                            JSONArray timeSegmentsJSONArray = fullTimeSheet.getJSONArray("timesheets");
                                            // Each element of "data" is one day; its "timesheets"
                                            // array holds that day's segments, parsed one by one
                                            // with TimeSheetSegment.fromJson.
                                            TimeSheet full_time_sheet_for_day = new TimeSheet(Utils.getDate(fullTimeSheet, "day_start"), jobsModel);
                                            full_time_sheet_for_day.setDate(Utils.getDate(fullTimeSheet, "day_start"));
                                            final List<TimeSheetSegment> segments = new ArrayList<>();
                                            for (int j = 0; j < timeSegmentsJSONArray.length(); j++) {
                                                JSONObject serialized = timeSegmentsJSONArray.getJSONObject(j);
                                                TimeSheetSegment segment = TimeSheetSegment.fromJson(serialized);

                                                if (segment.isApproved() == true)
                                                    boolean_to_indicate_aproval = true;
                                                segments.add(segment);

                                            }

                                            full_time_sheet_for_day.setTimeSheetSegments(segments);

                                            timeSheets.add(full_time_sheet_for_day);
                                            adapter.notifyDataSetChanged();
                                        }
                                        recyclerView.setAdapter(adapter);
                                        // Total hours are formatted to three decimals, so 7.5 and
                                        // 8 hours on two days show as "15.500 Hours".
                                        subTotalHoursTv.setText(AppConfig.format("%.3f Hours", getTotalHoursWorkerdSofar(timeSheets)));


                                        proRatedTotalAmount = Utils.times(jobsModel.getPaymentRatePerHourQuantity(), getTotalHoursWorkerdSofar(timeSheets));
                                        // The total owed is summed day by day rather than from
                                        // total hours, because calculateEffectivePay may pay a
                                        // partial day as a fixed step. For a Kenyan daily job with
                                        // a rate of 1000 and 8-hour days, days of 3 and 6 hours
                                        // give 500 + 1000 = 1500; for an hourly job at 100 the
                                        // same days give 900. The result takes the currency of the
                                        // job's rate.
                                        BigDecimal payForAllDays = Utils.BD_ZERO;
                                        for (TimeSheet timeSheetForDay : timeSheets) {
                                            payForAllDays = payForAllDays.add(calculateEffectivePay(jobsModel.getPaymentRatePerHourQuantity(), timeSheetForDay.getTotalDuration(false), jobsModel.getPayment_scheme(), jobsModel.getHours_per_day()).getQuantity());
                                        }
                                        totalAmount = new CurrencyQuantity(payForAllDays, jobsModel.getPaymentRatePerHourQuantity().getCurrency());

                                        subTotalAmountTv.setText(CurrencyQuantity.prettyString(totalAmount));
                                        //TODO verify whether total amount is the appropriate amount worked thus far.
                                        totalAmountForWork=  totalAmount;

                                        recyclerView.setVisibility(View.VISIBLE);
                                        // A worker sees the validated label once any segment is
                                        // approved and no button otherwise. A contractor sees
                                        // approve and pay until something is approved, after which
                                        // both are hidden.
                                        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
                                            if(boolean_to_indicate_aproval == true) {
                                                validateTimesheetButton.setText(R.string.validated);
                                                validateTimesheetButton.setVisibility(View.VISIBLE);
                                            } else{
                                                validateTimesheetButton.setVisibility(View.GONE);
                                            }
                                        } else {
                                            if(boolean_to_indicate_aproval == true) {
                                                validateTimesheetButton.setText(R.string.validated);
                                                validateTimesheetButton.setVisibility(View.GONE);
                                                payButton.setVisibility(View.GONE);
                                            } else{
                                                validateTimesheetButton.setVisibility(View.VISIBLE);
                                                payButton.setVisibility(View.VISIBLE);
                                            }
                                        }



                                        // Chained here rather than in setupViews because the
                                        // balance it computes needs totalAmountForWork from the
                                        // parse above.
                                        fetchAmountPaidSoFar(jobsModel);

                                    } else {
                                        String errorMsg = jObj.getString("message");
                                        Utils.toast(itemView.getContext(), errorMsg);
                                    }
                                } catch (final Exception e) {
                                    ExceptionHandler.handleAndContinue(e, MainTimeSheetViewHolder.this, url, body, response);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is reported to the exception handler and shown as a
                        // generic retry toast; the labels keep their earlier values.
                        ExceptionHandler.handleAndContinue(error, this,jobsModel);
                        Utils.toast(itemView.getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Each request gets its headers from AppConfig for the current session.
                        return AppConfig.getHeadersForJsonUSER(session, MainTimeSheetViewHolder.this);
                    }


                };
                // Adding request to request queue
                int socketTimeout = 0;
                // The retry policy uses a timeout of zero with Volley's default retry count and
                // backoff multiplier; the same setup is repeated for each request in this class.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                strReq.setRetryPolicy(policy);

                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

            }
        }


    }
    private void openSharedActivity(String whattoopen) {
        Intent intent = Utils.Intent(mContext, SharedMainActivity.class);
        Utils.putIntentExtra(intent, ExtrasTag.name, whattoopen);
        Utils.startActivity(mContext, intent);
    }

    /**
     * Adds up getTotalDuration(false) over all days and returns 0 for an empty list; the result is
     * a plain double, as used for the hours label.
     */
    private double getTotalHoursWorkerdSofar(final List<TimeSheet> all_time_timesheets) {
        double totalHours = 0;
        if (all_time_timesheets.size() == 0)
            return totalHours;
        for (int x = 0; x < all_time_timesheets.size(); x++) {
            double hours_for_day = all_time_timesheets.get(x).getTotalDuration(false);
            totalHours = totalHours + hours_for_day;
        }
        return totalHours;
    }

    /**
     * Puts every segment ID of every day into one JSON object keyed "0", "1", "2" and so on,
     * counting across days. Two days with 2 and 1 segments give keys 0, 1 and 2. An exception
     * during the loop is reported, and the object built so far is still passed on.
     */
    private void approveTimesheets() {

        JSONObject body = new JSONObject();
        Utils.LogI("TIMESHEEST DATES==>" + timeSheets.size(), "");
        try {
            int counter = 0;
            for (int x = 0; x < timeSheets.size(); x++) {
                TimeSheet date = timeSheets.get(x);
                List<TimeSheetSegment> segments = date.getTimeSheetSegments();
                for (int y = 0; y < segments.size(); y++) {
                    TimeSheetSegment timesheetSegment = segments.get(y);
                    ID.Timesheet id;
                    id = timesheetSegment.getId();
                    body.put(String.valueOf(counter), id);
                    counter++;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, body);
        }

        Utils.LogI("APPROVAL DATA ==>", body);

        //send static data
        session.setTimesheetBeingViewed_TOTAL(totalAmount);
        session.setJobBeingViewed_ID(jobsModel.getId());
        session.setJsonObjectBeingPassed(body);

        Intent ni = Utils.Intent(mContext, SharedMainActivity.class);
        Utils.putIntentExtra(ni, ExtrasTag.name, ActivityName.VALIDATE_TIMESHEETS_VIEW_ACTIVITY_NAME_BY_CONTRACTOR);
        Utils.startActivity(mContext, ni);
    }


    /**
     * Posts one payment for this job from the wallet given to the constructor. The body carries
     * the viewed worker's user ID, the amount and its currency. The progress dialog stays up until
     * the response or error arrives.
     */
    private void payWorker(final CurrencyQuantity amountToPay) {
        pDialog.show();
        pDialog.setTitleText(mContext.getString(R.string.paying_worker_with_arg,CurrencyQuantity.prettyString(amountToPay)));
        final String tag_string_req = "placing_order";
        String url = AppConfig.JOBS()+"/"+jobsModel.getId()+"/payments?wallet_id="+walletId;
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", session.getWorkerProfileToViewId());
            body.put("amount", amountToPay.getQuantity());
            body.put("currency", amountToPay.getCurrency().getId());
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, amountToPay, url, body );
        }

        Utils.LogI("WORKER PAYMENT DATA ==>", body);
        Utils.LogI("WORKER PAYMENT URL==>", url);
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismissWithAnimation();
                        Utils.LogD("response", response);

                        try {
                            Utils.LogI("RESPONSE", response);

                            // A good response is handled by processPaymetResponse on the main
                            // looper, because it updates views. Otherwise the session is flagged
                            // that the viewed worker's working status has changed.
                            if(AppConfig.isResponseGoodToProceed(response.toString(), mContext)) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    Utils.LogD(TAG, "Handling payWorker response");
                                    processPaymetResponse(response);
                                });
                            }
                            else{
                                session.setIsCurrentWorkerBeingViewedWorkingStatusChanged(true);
                            }
                        } catch (final Exception e) {
                            ExceptionHandler.handleAndContinue(e, MainTimeSheetViewHolder.this, url, body, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is closed and a retry toast shown; the labels stay
                // unchanged.
                pDialog.dismissWithAnimation();
                ExceptionHandler.handleAndContinue(error, this, amountToPay);
                Utils.toast(itemView.getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, MainTimeSheetViewHolder.this);
            }

        };
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Reads the new total paid from data[0].worker_data[0].payments.totals. If it is missing, only
     * an exception report is made and the labels stay as they are. Otherwise the received amount
     * takes the currency named in data[0], and the balance is totalAmountForWork minus that
     * amount.
     */
    private void processPaymetResponse(JSONObject response){
        JSONArray data = Utils.getJSONArray(response, "data");
        JSONObject payment_data = Utils.getJSONObject(data, 0);
        JSONArray worker_data = Utils.getJSONArray(payment_data, "worker_data");
        JSONObject zeroth_worker_data = Utils.getJSONObject(worker_data, 0);
        JSONObject payments = Utils.getJSONObject(zeroth_worker_data, "payments");
        BigDecimal totals = Utils.getBigDecimal(payments,"totals");
        if(totals == null) {
            ExceptionHandler.handleAndContinue(new NullPointerException("Null value for totals"), response, data, payment_data, worker_data, zeroth_worker_data, payments);
        } else {
            Utils.getDouble(payment_data, "receiver_new_balance");
            Utils.getDouble(payment_data, "sender_new_balance");
            Utils.getDouble(payment_data, "commission");
            // The amount received is replaced by the server's running total, not increased by this
            // payment, so the label matches what the server holds.
            amountPaidThusFar = Utils.getCurrencyQuantity(totals, Utils.getCurrency(payment_data, "currency"), (Double) null);


            amountBalanceToBePaid=  Utils.subtract( totalAmountForWork, amountPaidThusFar);


            if (amountPaidThusFar != null && amountBalanceToBePaid != null) {
                balanceTv.setText(CurrencyQuantity.prettyString(amountBalanceToBePaid.getQuantity().compareTo(Utils.BD_ZERO) < 0 ? new CurrencyQuantity(Utils.BD_ZERO,session.getCurrentUserCurrency()) : amountBalanceToBePaid));

            }


            receivedTv.setText(CurrencyQuantity.prettyString(amountPaidThusFar));
        }
    }


    /**
     * Builds the amount-entry dialog on the context held in SharedMainActivity.mContext.
     * totalBalance is the balance captured when the pay button was clicked, and it bounds hourly
     * payments.
     */
    private void displayDialogueForPayment(final CurrencyQuantity totalBalance, Jobs_Model jobs_model) {
        // Dialog for entering the amount to pay the worker
        final Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_send_loan_request);
        dialogRequestQuote = dialog;
        iBUILDTextView title = (iBUILDTextView) dialog.findViewById(R.id.explanation_ibuildname);
        iBUILDTextView explanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);
        iBUILDTextView quantityTag = (iBUILDTextView) dialog.findViewById(R.id.quantity_tag);
        iBUILDEditText quantityText = (iBUILDEditText) dialog.findViewById(R.id.quantity_edittext);
        iBUILDEditText amountText = (iBUILDEditText) dialog.findViewById(R.id.amount_edittext);
        // The entered amount field is also kept on the holder, though the OK listener reads the
        // local variable.
        this.amountText = amountText;
        iBUILDTextView amountTag = (iBUILDTextView) dialog.findViewById(R.id.amount_tag);
        iBUILDButton cancelButton = (iBUILDButton) dialog.findViewById(R.id.cancel_quantitychange);
        iBUILDButton okButton = (iBUILDButton) dialog.findViewById(R.id.submit_quantity);


        Typeface appFont = AppConfig.getAppFont(SharedMainActivity.mContext);
        title.setTypeface(appFont);
        explanation.setTypeface(appFont);
        quantityTag.setTypeface(appFont);
        quantityText.setTypeface(appFont);
        cancelButton.setTypeface(appFont);
        okButton.setTypeface(appFont);
        title.setTypeface(appFont);
        // The dialog's own amount label gets the currency; the line further down that uses
        // this.amountTag changes the card's earnings label, not this dialog's label.
        amountTag.setText(   mContext.getString(R.string.amount_with_parenthetical_currency_arg, session.getCurrentUserCurrency().getId().replace(" ", "") )   );

        amountText.setHint(mContext.getString(R.string.i_e_currency_value_with_arg,CurrencyQuantity.prettyString(session.getCurrentUserCurrency().getExampleQuantity())));
        amountTag.setTypeface(appFont);
        amountText.setTypeface(appFont);
        title.setText(Html.fromHtml("<font color='#9B26AF'>"+mContext.getString(R.string.pay_worker)+"</font>"));
        explanation.setText(R.string.enter_the_amount_you_would_like_to_pay_below_);
        quantityText.setText("");
        this.amountTag.setText(R.string.amount_to_pay_);
        amountText.setText("");
        // Here the interval is filled in on the parameter but read from the jobsModel field; when
        // called from the pay button in setupViews both refer to the same model.
        if(jobs_model.getPayment_interval() == null || jobs_model.getPayment_interval().equals("")){
            jobs_model.setPayment_interval(jobs_model.getPayment_scheme().name());
        }
        // For interval names containing "hour", the hint replaces the example value with the
        // remaining balance, which is also the upper limit enforced on OK.
        if(jobsModel.getPayment_interval().toLowerCase().contains("hour")){
            amountText.setHint(mContext.getString(R.string.balance_with_currency_arg,CurrencyQuantity.prettyString(totalBalance)));
        }

        cancelButton.setOnClickListener(new IbuildClickListener(this, cancelButton) {
            @Override
            public void Click(View v) {
                dialogRequestQuote.dismiss();
            }
        });

        okButton.setOnClickListener(new IbuildClickListener(this, okButton) {
            @Override
            public void Click(View v) {
                String amountString = amountText.getText().toString();
                // An empty field is turned into zero only so the quantity can be built; the empty
                // case is then rejected with a toast before anything is paid.
                CurrencyQuantity amountQuantity = Utils.getCurrencyQuantity(amountString.equals("") ? Utils.BD_ZERO : Utils.toBigDecimal(amountString),session, null);
                if(amountString.equals("")) {
                    Utils.toast(mContext, mContext.getString(R.string.kindly_enter_amount_you_want_to_pay_now));
                } else {
                    // With a balance of 500 and 700 entered, an hourly job is refused with a
                    // toast, while any other interval moves on to confirmation with 700. Amounts
                    // at or below the balance always move on.
                    if (Utils.toBigDecimal(amountString).compareTo(totalBalance.getQuantity()) > 0) {
                        if (jobsModel.getPayment_interval().toLowerCase().contains("hour")) {
                            Utils.toast(mContext, mContext.getString(R.string.amount_entered_higher_than_total_balance_remaining));
                        } else {
                            dialogRequestQuote.dismiss();
                            displayDialogueForPaymentConfirmationFinal(amountQuantity, TransactionType.PAYMENT_FOR_COMPLETED_JOB);
                        }
                    } else {
                        dialogRequestQuote.dismiss();
                        displayDialogueForPaymentConfirmationFinal(amountQuantity, TransactionType.PAYMENT_FOR_COMPLETED_JOB);
                    }
                }

            }
        });
        Typeface currentTypeFace = AppConfig.getAppFont(mContext);

        okButton.setTypeface(currentTypeFace);
        cancelButton.setTypeface(currentTypeFace);
        viewPaymentsButton.setTypeface(currentTypeFace);
        dialog.show();
    }

    /**
     * Shows the amount, the transaction charge and their sum before paying. The charge is derived
     * as AppConfig's amount-plus-charge minus the amount, so a total of 1030 on a payment of 1000
     * shows a charge of 30.
     */
    private void displayDialogueForPaymentConfirmationFinal(final CurrencyQuantity amount, final TransactionType transactionType) {
        final String title = mContext.getString(R.string.payment_confirmation);
        CurrencyQuantity amountToPay = AppConfig.getAmountPlusApplicableTransactionCharge(transactionType, amount, Utils.MC_LIABILITIES);
        CurrencyQuantity transactionCharge =    Utils.subtract(amountToPay, amount);


        final Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_transaction_final_check);
        iBUILDTextView titleTextView = (iBUILDTextView) dialog.findViewById(R.id.dialog_title);
        iBUILDTextView amountTextview = (iBUILDTextView) dialog.findViewById(R.id.amount_to_pay_text);
        iBUILDTextView transactionChargeTextview = (iBUILDTextView) dialog.findViewById(R.id.transaction_charge_text);
        iBUILDTextView totalAmountToPay = (iBUILDTextView) dialog.findViewById(R.id.total_amount_text);



        titleTextView.setText(title);
        amountTextview.setText( mContext.getString(R.string.amount_to_pay_with_currency_arg,CurrencyQuantity.prettyString(amount)));

        transactionChargeTextview.setText(Html.fromHtml(mContext.getString(R.string.transaction_charge_with_currency_arg,AppConfig.getCommisionsWithCurrencyAdded(transactionCharge))));

        totalAmountToPay.setText(  mContext.getString(R.string.total_amount_with_currency_arg, CurrencyQuantity.prettyString(amountToPay)));

        iBUILDButton okButton = (iBUILDButton) dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelButton = (iBUILDButton) dialog.findViewById(R.id.cancel_dialog);

        okButton.setText(R.string.proceed);
        cancelButton.setText(R.string.cancel);
        okButton.setOnClickListener(new IbuildClickListener (this, okButton) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
                // The funds check and the PIN step receive the amount without the charge, and
                // payWorker later posts that same amount. With too little money, the alert dialog
                // offers to open the wallet.
                if(AppConfig.isUserHavingEnoughFunds(amount)){
                    displayConfirmPasswordDialog(amount);
                } else {
                    displayAlertDialogue(mContext.getString(R.string.insufficient_funds), mContext.getString(R.string.you_do_not_have_sufficient_funds_with_currency_arg,CurrencyQuantity.prettyString(amount)));
                }

            }
        });


        cancelButton.setOnClickListener(new IbuildClickListener (this, cancelButton) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
            }
        });
        Typeface currentTypeFace = AppConfig.getAppFont(SharedMainActivity.mContext);
        cancelButton.setTypeface(currentTypeFace);
        okButton.setTypeface(currentTypeFace);

        amountTextview.setTypeface(currentTypeFace);
        transactionChargeTextview.setTypeface(currentTypeFace);
        totalAmountToPay.setTypeface(currentTypeFace);
        titleTextView.setTypeface(currentTypeFace);

        dialog.show();



    }

    /**
     * Asks for the PIN as the last step; payWorker runs only on a match, and a wrong entry keeps
     * the dialog open with a toast so the user can retry.
     */
    private void displayConfirmPasswordDialog(final CurrencyQuantity amount) {
        // Dialog asking for the PIN before paying the worker
        final Dialog dialog = new Dialog(SharedMainActivity.mContext);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_request_pin);

        dialogRequestPin = dialog;
        iBUILDTextView title = (iBUILDTextView) dialog.findViewById(R.id.title);
        iBUILDTextView explanation = (iBUILDTextView) dialog.findViewById(R.id.extra_details);
        iBUILDEditText pinEditText = (iBUILDEditText) dialog.findViewById(R.id.pin);
        this.pinEditText =     pinEditText;
        iBUILDButton cancelButton = (iBUILDButton) dialog.findViewById(R.id.cancel_pin);
        iBUILDButton okButton = (iBUILDButton) dialog.findViewById(R.id.submit_pin);


        Typeface appFont = AppConfig.getAppFont(SharedMainActivity.mContext);
        title.setTypeface(appFont);

        pinEditText.setTypeface(appFont);
        cancelButton.setTypeface(appFont);
        okButton.setTypeface(appFont);
        explanation.setTypeface(appFont);

        title.setText(Html.fromHtml("<font color='#9B26AF'>"+mContext.getString(R.string.please_type_in_your_pin_below)+"</font>"));
        pinEditText.setHint(R.string.e_g_1234);


        cancelButton.setOnClickListener(new IbuildClickListener(this, cancelButton) {
            @Override
            public void Click(View v) {
                dialogRequestPin.dismiss();
            }
        });

        okButton.setOnClickListener(new IbuildClickListener(this, okButton) {
            @Override
            public void Click(View v) {
                String pin_Entered = pinEditText.getText().toString();

                // The entered text must equal exactly what session.getPassword() returns; nothing
                // is trimmed.
                if (session.getPassword().equals(  pin_Entered)) {
                   payWorker(amount);
                } else {
                    Utils.toast(mContext, mContext.getString(R.string.wrong_pin_entered__please_try_again_));
                }

            }
        });
        Typeface currentTypeFace = AppConfig.getAppFont(mContext);

        okButton.setTypeface(currentTypeFace);
        cancelButton.setTypeface(currentTypeFace);
        dialog.show();
    }

    /**
     * A two-button alert whose OK button opens the wallet screen and whose cancel button only
     * closes it; here it reports insufficient funds.
     */
    private void displayAlertDialogue(String title, String message) {
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_wallet_check);
        iBUILDTextView titleText = (iBUILDTextView) dialog.findViewById(R.id.dialog_title);
        iBUILDTextView explanation = (iBUILDTextView) dialog.findViewById(R.id.explanation);
        titleText.setText(title);
        explanation.setText(message);
        iBUILDButton okButton = (iBUILDButton) dialog.findViewById(R.id.submit_dialog);
        iBUILDButton cancelButton = (iBUILDButton) dialog.findViewById(R.id.cancel_dialog);
        okButton.setText(R.string.load_wallet);
        cancelButton.setText(R.string.cancel);
        okButton.setOnClickListener(new IbuildClickListener(this, okButton) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
                Intent ni = Utils.Intent(mContext, SharedMainActivity.class);
                Utils.putIntentExtra(ni, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME);
                Utils.startActivity(mContext, ni);

            }
        });
        cancelButton.setOnClickListener(new IbuildClickListener (this, cancelButton) {
            @Override
            public void Click(View v) {
                dialog.dismiss();
            }
        });
        Typeface currentTypeFace = AppConfig.getAppFont(mContext);
        cancelButton.setTypeface(currentTypeFace);
        okButton.setTypeface(currentTypeFace);
        explanation.setTypeface(currentTypeFace);
        titleText.setTypeface(currentTypeFace);
        dialog.show();
    }
    /**
     * For a worker session this overwrites the session's worker-profile-to-view ID with the
     * worker's own ID before building the URL, which changes state that other screens may read.
     */
    private void fetchAmountPaidSoFar(final Jobs_Model jobsModel) {
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.worker) {
            session.setWorkerProfileToViewId(session.getUserId());

        }
        ID.User userId = session.getWorkerProfileToViewId();

        final String tag_string_req = "fetch_timesheets";
        // Asks for payment totals only, with a very large limit, and queues the request under the
        // same tag used for the timesheet fetch.
        String url = AppConfig.JOBS()+"/"+jobsModel.getId()+"/workers?jobs_applications.user_id="+userId+"&payments_only=true&limit=1000000000";
        JSONObject body = new JSONObject();
        JsonObjectRequest strReq = new IbuildJsonObjectRequest(Request.Method.GET, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.LogD("JOB WORKERS response", response);
                        try {
                            JSONObject jObj = new JSONObject(response.toString());
                            if(AppConfig.isResponseGoodToProceed(response.toString(), mContext)){
                                // A missing "data" array updates nothing. Each element overwrites
                                // the received and balance fields, so with several elements the
                                // last one decides what is shown.
                                JSONArray data = jObj.optJSONArray("data");
                                if(data  != null){
                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject mainWorker_data = data.getJSONObject(i);
                                    JSONObject worker_paymentJs = mainWorker_data.getJSONObject("payments");
                                    // A missing or non-positive total is replaced by a fresh
                                    // quantity from the session, so the label never shows a
                                    // negative amount received.
                                    BigDecimal paid_thus_far = Utils.getBigDecimal(worker_paymentJs, "totals");
                                    if(paid_thus_far == null)
                                        paid_thus_far = Utils.BD_ZERO;
                                        amountPaidThusFar = Utils.getCurrencyQuantity(paid_thus_far, session.getCurrentUserCurrency(), (Double) null);
                                        if(amountPaidThusFar.LTE0())
                                             amountPaidThusFar = Utils.getCurrencyQuantity(session);
                                        // With 3000 owed and 1000 received the balance is 2000;
                                        // this value drives both the balance label and the button
                                        // rules below.
                                        amountBalanceToBePaid=  Utils.subtract( totalAmountForWork, amountPaidThusFar);




                                    if (amountPaidThusFar != null && amountBalanceToBePaid != null) {
                                        balanceTv.setText(CurrencyQuantity.prettyString(amountBalanceToBePaid.getQuantity().compareTo(Utils.BD_ZERO) < 0 ? new CurrencyQuantity(Utils.BD_ZERO,session.getCurrentUserCurrency()) : amountBalanceToBePaid));

                                    }
                                    receivedTv.setText(CurrencyQuantity.prettyString(amountPaidThusFar));

                                    // Payments that reach the total mark the worker as fully paid.
                                    // Otherwise the pay button is relabelled for a partial payment
                                    // and shown to non-workers only when something is owed (total
                                    // above zero).
                                    if(amountPaidThusFar.getQuantity().compareTo(totalAmountForWork.getQuantity()) >= 0) {
                                        workerHasBeenPaidFully = true;
                                        if ((session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker))  {
                                            payButton.setVisibility(View.VISIBLE);

                                        }
                                    } else {
                                        workerHasBeenPaidFully = false;
                                        payButton.setText(R.string.partial_payment_worker)  ;
                                        payButton.setVisibility(View.GONE);
                                        if ((session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker && totalAmountForWork.GT0() )) {
                                            payButton.setVisibility(View.VISIBLE);

                                        }
                                    }

                                    // This last check decides the final visibility: a balance at
                                    // or below zero hides both buttons, and otherwise non-workers
                                    // see them unless sensitive details are hidden. With 3000 owed
                                    // and 3000 received, both buttons end up hidden.
                                    if(amountBalanceToBePaid.LTE0()) {
                                        validateTimesheetButton.setVisibility(View.GONE);
                                        payButton.setVisibility(View.GONE);
                                    }
                                    else if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.worker && !session.isHideSensitiveWorkerTimesheetDetails()) {
                                        validateTimesheetButton.setVisibility(View.VISIBLE);
                                        payButton.setVisibility(View.VISIBLE);
                                    }


                                }
                               }



                            } else {
                                // A response AppConfig rejects shows its "message" as a toast; a
                                // missing message throws and is reported by the catch below.
                                String errorMsg = jObj.getString("message");
                                Utils.toast(itemView.getContext(), errorMsg);
                            }

                        } catch (final Exception e) {
                            ExceptionHandler.handleAndContinue(e, MainTimeSheetViewHolder.this, url, body, response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are reported with the job and URL, and a retry toast is shown; the
                // labels keep their previous values.
                ExceptionHandler.handleAndContinue(error, this, jobsModel, url);

                Utils.toast(itemView.getContext(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, MainTimeSheetViewHolder.this);
            }


        };
        // Adding request to request queue
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


}
