/*
 * Backs a screen showing one worker's time sheets on one job. It loads the job, the worker, two
 * time-sheet lists and payment totals in one batched request, turns each raw day entry into a
 * TimeSheet with a capped pay figure, and publishes results and running totals through LiveData.
 * Clock-in, clock-out, segment validation and edits each go out as their own Volley request;
 * accepted clock-ins and clock-outs reload everything through loadingJobAndWorkerDetails, while an
 * accepted edit recomputes pay locally. processTimeSheetData keeps only sheets of the user held in
 * worker, so the load listener sets worker before it parses any sheets.
 */
package global.ibuild.modules.timesheets_module.single_worker;

import android.app.Activity;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder;
import global.ibuild.modules.payments_module.models.Statement_List_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerTimeSheetViewModel extends ViewModel {

    /**
     * JSON keys for the PATCH body built in editWorkerTimeSheets; exactly one of LUMPSUM_STATUS,
     * NUMBER_OF_LOTS_DELIVERED or VALIDATED_HOURS is written, chosen by the job's payment scheme.
     */
    private static final String LUMPSUM_STATUS = "lumpsum_work_completion_status";
    /**
     * Key used by processDefaultStatementData to drop statement entries whose transaction code was
     * already kept.
     */
    private static final String TRANSACTION_CODE = "transaction_code";
    private static final String NUMBER_OF_LOTS_DELIVERED = "number_of_lots_delivered";
    private static final String VALIDATED_HOURS = "validated_hours";
    private final String TAG = WorkerTimeSheetViewModel.class.getSimpleName();

    /**
     * Supplies the user currency for every zero amount built here, the request headers and the
     * business id used by fetchPaymentStatement.
     */
    SessionManager session = SessionManager.session();
    private WeakReference<Activity> weakReference;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<Boolean> isClockedIn = new MutableLiveData<>();
    private MutableLiveData<Boolean> clockingIn = new MutableLiveData<>();
    private MutableLiveData<Boolean> clockingOut = new MutableLiveData<>();
    MutableLiveData<Boolean> updatesAvailable = new MutableLiveData<Boolean>();
    MutableLiveData<Boolean> validatedTimeSheets = new MutableLiveData<Boolean>();
    /**
     * Holds the 1-based list position of the segment whose validation most recently succeeded, as
     * passed down from triggerValidateSegments.
     */
    MutableLiveData<Integer> validatingTimeSheets = new MutableLiveData<Integer>();
    MutableLiveData<Boolean> contractorClockedOutWorker = new MutableLiveData<>();
    public MutableLiveData<Jobs_Model> job = new MutableLiveData<>();
    public MutableLiveData<Worker_Attendance> worker = new MutableLiveData<>();
    /**
     * Despite its name, the load fills this with the contractor-clocked sheets followed by the
     * worker-clocked sheets; handleWorkerTimeSheetsEdited recomputes pay over this combined list.
     */
    MutableLiveData<List<TimeSheet>> workerTodayTimeSheets = new MutableLiveData<>();
    MutableLiveData<List<TimeSheet>> todayTimeSheets = new MutableLiveData<>();
    MutableLiveData<List<TimeSheet>> workerPastTimeSheets = new MutableLiveData<>();
    /**
     * Raw JSON of the worker-clocked time-sheet response, published only when that response passes
     * the server status check.
     */
    MutableLiveData<JSONObject> zombiesData = new MutableLiveData<JSONObject>();
    MutableLiveData<List<Statement_List_Model>> pastPayement = new MutableLiveData<>();
    MutableLiveData<CurrencyQuantity> amountPaidThusFar = new MutableLiveData<>();
    MutableLiveData<CurrencyQuantity> totalAmountForWork = new MutableLiveData<>();
    MutableLiveData<Double> totalHoursForWork = new MutableLiveData<>();
    MutableLiveData<Double> totalHoursToday = new MutableLiveData<>();
    MutableLiveData<CurrencyQuantity> amountBalanceToBePaid = new MutableLiveData<>();
    MutableLiveData<Boolean> workerHasBeenPaidFully = new MutableLiveData<>();

    /**
     * Plain copies of values that the load listener also publishes through LiveData.
     */
    private Double hoursForToday;
    private Double hoursForWork;
    private Jobs_Model jobsModel;
    private Jobs_Model currentJob;
    private Boolean workerClockedIn;
    /**
     * Running totals kept beside the LiveData totals; the load overwrites them, and the public
     * setters let the screen replace them in between.
     */
    private Double subTotalHours;
    private CurrencyQuantity subTotalAmountsPaid;
    private CurrencyQuantity subTotalAmounts;
    private CurrencyQuantity subTotalAmountsToBePaid;
    private ID.Wallet walletId;

    /**
     * Seeds the Boolean LiveData so observers read false instead of null, and starts every
     * subtotal at zero in the session user's currency; walletId is only used to filter the
     * statement fetched by fetchPaymentStatement.
     */
    public WorkerTimeSheetViewModel(WeakReference<Activity> weakReference, ID.Wallet walletId) {
        loading.setValue(false);
        isClockedIn.setValue(false);
        updatesAvailable.setValue(false);
        this.weakReference = weakReference;
        hoursForToday = 0.0;
        hoursForWork = 0.0;
        currentJob = new Jobs_Model();
        workerClockedIn = false;
        subTotalHours = 0.0;
        subTotalAmountsPaid = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());
        subTotalAmounts = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());
        subTotalAmountsToBePaid = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());
        this.walletId = walletId;
    }

    /**
     * Overridden by the next successful load, which recomputes subTotalHours from the parsed
     * sheets.
     */
    public void setSubTotalHours(Double hours) {
        this.subTotalHours = hours;
    }

    public void setSubTotalAmountsPaid(CurrencyQuantity amountsPaid) {
        this.subTotalAmountsPaid = amountsPaid;
    }

    public void setSubTotalAmountsToBePaid(CurrencyQuantity amountsToBePaid) {
        this.subTotalAmountsToBePaid = amountsToBePaid;
    }

    public void setSubTotalAmounts(CurrencyQuantity amounts) {
        this.subTotalAmounts = amounts;
    }

    public Jobs_Model getJobsModel() {
        return jobsModel;
    }

    public void setJobsModel(Jobs_Model jobModel) {
        this.jobsModel = jobModel;
    }

    /**
     * Uses postValue, so unlike the setValue calls elsewhere this may be called from a background
     * thread.
     */
    void setUpdatesAvailable(Boolean value) {
        updatesAvailable.postValue(value);
    }

    public MutableLiveData<Jobs_Model> getJob() {
        return job;
    }

    public MutableLiveData<Worker_Attendance> getWorker() {
        return worker;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public MutableLiveData<Boolean> getIsClockedIn() {
        return isClockedIn;
    }

    /**
     * Sends five GETs as one batched list query and fills every LiveData from the combined reply.
     * loading is true while the request is in flight and is reset on success, parse failure and
     * network error alike.
     */
    public void loadingJobAndWorkerDetails(long jobId, long workerId) {
        loading.postValue(true);
        // The order of these URLs fixes the index each answer is read from in the listener, so
        // adding or reordering a URL means changing the getJSONObject indices below.
        String jobByIDUrl = AppConfig.JOBS() + "/" + jobId;
        String workerTimeSheetUrl = AppConfig.JOBS() + "/" + jobId + "/workers";
        String contractorClockedTimeSheetUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId;
        String workerClockedTimeSheetUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + jobId + "&flip_polarity=true&return_joined=Users";
        String jobWorkersUrl = AppConfig.JOBS() + "/" + jobId + "/workers";

        JSONArray queryBody = Utils.makeSimpleListQueryBody(session, jobByIDUrl, workerTimeSheetUrl, contractorClockedTimeSheetUrl, workerClockedTimeSheetUrl, jobWorkersUrl);

        Response.Listener<JSONObject> listener = response -> {
            try {
                Utils.LogI("RESPONSE", response);
                // When the reply has no "data" array nothing is published apart from resetting
                // loading.
                JSONArray responses = response.optJSONArray("data");
                if (responses != null) {
                    // Responses come back in the order of the query body URLs
                    JSONObject jobByID = responses.getJSONObject(0);
                    // Entry 1 answers the first jobs/{id}/workers URL and is scanned for the
                    // worker; entry 4 answers the second copy of that URL and is read for per-user
                    // payment totals.
                    JSONObject jobCurrentWorkers = responses.getJSONObject(1);
                    JSONObject contractorClockedTimeSheet = responses.getJSONObject(2);
                    JSONObject workerClockedTimeSheet = responses.getJSONObject(3);
                    JSONObject paymentsData = responses.getJSONObject(4);

                    // Job-dependent processing runs only when the job response passes the status
                    // check; otherwise control skips straight to the zombiesData check.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(jobByID, weakReference.get())) {
                        // This local model, not the jobsModel field, carries the rate, scheme and
                        // hours-per-day used to price every sheet below.
                        Jobs_Model jobsModel = Jobs_Model.fromJson(jobByID.getJSONObject("data"));
                        job.setValue(Jobs_Model.fromJson(jobByID.getJSONObject("data")));
                        currentJob = Jobs_Model.fromJson(jobByID.getJSONObject("data"));
                        JSONArray arrayJobCurrentWorkers = jobCurrentWorkers.getJSONArray("data");

                        // Picks the first entry whose user_id matches workerId and skips entries
                        // with no user id. If none match, worker keeps whatever value it held
                        // before, which then governs which sheets processTimeSheetData keeps.
                        for (int i = 0; i < arrayJobCurrentWorkers.length(); i++) {
                            Worker_Attendance jobWorker = Worker_Attendance.fromJson(arrayJobCurrentWorkers.getJSONObject(i));

                            if (jobWorker.getUser_id() == null) {
                                continue;
                            }

                            if (jobWorker.getUser_id().is(workerId)) {
                                worker.setValue(jobWorker);
                                break;
                            }
                        }

                        // Runs before the totals for this load are set, so the fully-paid check
                        // inside compares against the total left from an earlier load.
                        processAmountsPaidThusFar(paymentsData.optJSONArray("data"), workerId);

                        JSONArray contractorClockedTimeSheetArray = contractorClockedTimeSheet.getJSONArray("data");
                        JSONArray workerClockedTimeSheetArray = workerClockedTimeSheet.getJSONArray("data");
                        processTimeSheetData(contractorClockedTimeSheetArray, jobsModel);
                        processTimeSheetData(workerClockedTimeSheetArray, jobsModel);
                        // The contractor-clocked list is treated as today's sheets and the
                        // worker-clocked list as the earlier ones; only the first entry of today's
                        // list feeds the totals below.
                        List<TimeSheet> timeSheetToday = processTimeSheetData(contractorClockedTimeSheetArray, jobsModel);
                        List<TimeSheet> timeSheetPrevious = processTimeSheetData(workerClockedTimeSheetArray, jobsModel);
                        // Clocked in means the first contractor-clocked sheet has an active
                        // segment; an empty list gives false.
                        isClockedIn.postValue(!timeSheetToday.isEmpty() && timeSheetToday.get(0).getActiveTimeSheetSegment() != null);

                        // Attaches today's sheet to the worker only when both belong to the same
                        // user, then takes today's hours from the worker record rather than from
                        // the sheet.
                        if (worker.getValue() != null && !timeSheetToday.isEmpty() && ID.User.is(worker.getValue().getUser_id(), timeSheetToday.get(0).getUser_id())) {
                            Worker_Attendance currentWorker = worker.getValue();
                            currentWorker.setTimeSheet(timeSheetToday.get(0));
                            worker.setValue(currentWorker);
                            totalHoursToday.setValue(
                                    currentWorker.getHours_today()
                            );
                            hoursForToday = currentWorker.getHours_today();
                            workerClockedIn = timeSheetToday.get(0).getActiveTimeSheetSegment() != null;
                        }

                        // The combined list put in workerTodayTimeSheets is the one later edits
                        // mutate and reprice.
                        List<TimeSheet> allTimeSheetList = new ArrayList<>();
                        allTimeSheetList.addAll(timeSheetToday);
                        allTimeSheetList.addAll(timeSheetPrevious);
                        workerTodayTimeSheets.setValue(allTimeSheetList);
                        workerPastTimeSheets.setValue(timeSheetPrevious);
                        todayTimeSheets.setValue(timeSheetToday);
                        // Total pay is the first of today's sheets plus every earlier sheet, so
                        // with today [50, 30] and earlier [20] it is 70.
                        totalAmountForWork.setValue(getTotalAmountToPay(timeSheetToday, timeSheetPrevious));
                        subTotalAmounts = getTotalAmountToPay(timeSheetToday, timeSheetPrevious);
                        totalHoursForWork.setValue(getTotalHoursClocked(timeSheetToday, timeSheetPrevious));
                        subTotalHours = getTotalHoursClocked(timeSheetToday, timeSheetPrevious);
                        hoursForWork = getTotalHoursClocked(timeSheetToday, timeSheetPrevious);

                        // Balance never goes below zero: total 100 and paid 120 gives 0, while
                        // total 100 and paid 40 gives 60. Nothing is set when either value is
                        // still null, such as when no payment entry matched the worker.
                        if (totalAmountForWork.getValue() != null && amountPaidThusFar.getValue() != null) {
                            if (totalAmountForWork.getValue().getQuantity().compareTo(amountPaidThusFar.getValue().getQuantity()) < 0) {
                                amountBalanceToBePaid.setValue(new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency()));
                                subTotalAmountsToBePaid = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());
                            } else {
                                amountBalanceToBePaid.setValue(Utils.subtract(totalAmountForWork.getValue(), amountPaidThusFar.getValue()));
                                subTotalAmountsToBePaid = Utils.subtract(subTotalAmounts, subTotalAmountsPaid);
                            }
                        }
                    }

                    loading.postValue(false);

                    // Checked separately from the job response, so zombiesData can update even
                    // when the job part was skipped.
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(workerClockedTimeSheet, weakReference.get())) {
                        zombiesData.setValue(workerClockedTimeSheet);
                    }
                }
            } catch (Exception ex) {
                // Parse or index failures are reported and the listener falls through to reset
                // loading below.
                ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this,job);
            }

            loading.postValue(false);
        };

        // The error listener only clears loading; no message is shown for a failed load.
        IbuildJsonArrayRequest request = Utils.makeSimpleListQuery(session, weakReference.get(), listener, error -> {
            loading.postValue(false);
        }, queryBody);

        // Zero initial timeout with a backoff multiplier of one and a single retry; the other
        // requests here use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Sets amountPaidThusFar and subTotalAmountsPaid from the payment totals of entries whose
     * user_id equals workerId. A null array leaves both untouched, and if several entries match,
     * the last one wins.
     */
    private void processAmountsPaidThusFar(JSONArray amountsPaid, long workerId) {
        if (amountsPaid == null) {
            return;
        }

        try {
            for (int i = 0; i < amountsPaid.length(); i++) {
                JSONObject payment = amountsPaid.getJSONObject(i);

                if (ID.User.wrap(workerId).equals(Utils.getUserID(payment, "user_id"))) {
                    JSONObject paymentData = payment.getJSONObject("payments");
                    // A missing totals field counts as zero, which the check below then replaces.
                    BigDecimal amount = Utils.getBigDecimal(paymentData, "totals");
                    if (amount == null) {
                        amount = Utils.BD_ZERO;
                    }
                    amountPaidThusFar.setValue(Utils.getCurrencyQuantity(amount,session.getCurrentUserCurrency(),(BigDecimal) null));

                    subTotalAmountsPaid = Utils.getCurrencyQuantity(amount,session.getCurrentUserCurrency(),(BigDecimal) null);

                    // A paid amount of zero or less is replaced by the default session-currency
                    // amount from Utils.getCurrencyQuantity(session).
                    if (amountPaidThusFar.getValue() != null && amountPaidThusFar.getValue().LTE0()) {
                        amountPaidThusFar.setValue(Utils.getCurrencyQuantity(session));
                        subTotalAmountsPaid = Utils.getCurrencyQuantity(session);
                    }

                    // On a first load totalAmountForWork is still null here, so
                    // workerHasBeenPaidFully is left unset; on reloads it compares against the
                    // previous total.
                    if (totalAmountForWork.getValue() != null) {
                        workerHasBeenPaidFully.setValue(amountPaidThusFar.getValue().getQuantity().compareTo(totalAmountForWork.getValue().getQuantity()) >= 0);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this,amountsPaid);
        }
    }

    /**
     * Builds one TimeSheet per raw day entry, prices it with the job's payment scheme after
     * capping payable hours, and returns only sheets for the user in worker. Any exception ends
     * the loop and the sheets collected so far are returned.
     */
    private List<TimeSheet> processTimeSheetData(JSONArray timeSheetData, Jobs_Model jobsModel) {
        List<TimeSheet> finalTimeSheet = new ArrayList<>();

        try {
            for (int i = 0; i < timeSheetData.length(); i++) {
                JSONObject timeSheet = timeSheetData.getJSONObject(i);
                String jobTimeZone = Utils.getString(timeSheet, "job_timezone");
                String projectTimeZone = Utils.getString(timeSheet, "project_timezone");
                // The job's time zone wins over the project's; an ID that TimeZone does not
                // recognise gives GMT, which shifts how day_start is read.
                String timeZone = jobTimeZone == null ? projectTimeZone : jobTimeZone;
                TimeZone tz = TimeZone.getTimeZone(timeZone);
                TimeSheet timeSheets = new TimeSheet(Utils.getUserID(timeSheet, "user_id"), Utils.getDate(timeSheet, "day_start", tz));
                JSONArray sheets = timeSheet.getJSONArray("timesheets");
                List<TimeSheetSegment> listSheets = new ArrayList<>();

                for (int n = 0; n < sheets.length(); n++) {
                    listSheets.add(TimeSheetSegment.fromJson(sheets.getJSONObject(n)));
                }

                timeSheets.setTimeSheetSegments(listSheets);
                // Paid duration is subtracted from the payable duration below so that hours
                // already paid are not priced again.
                double totalpaidDuration = timeSheets.getTotalDurationForPaidSegments();
                double totaldurationForVariablePay = (timeSheets.getTotalDurationForPayableSegments());

                // Validated hours on the first segment replace the computed payable duration. An
                // entry with an empty timesheets array throws here and ends the whole parse.
                if (timeSheets.getTimeSheetSegments().get(0).getValidatedHours() != null) {
                    totaldurationForVariablePay = timeSheets.getTimeSheetSegments().get(0).getValidatedHours();
                }

                double maxHoursAllowedPerJob = getMaxHoursAllowedPerJobFromTimeSegments(timeSheets.getTimeSheetSegments(), jobsModel.getHours_per_day());

                // Example with 8 hours per day on two days, so a cap of 16: payable 20 and paid 2
                // gives 18, which exceeds 16, so the payable duration becomes 16 - 2 = 14.
                double maxHoursAllowedForValidatedSegments = totaldurationForVariablePay - totalpaidDuration;

                // Cap the payable duration at the hours allowed for the days worked
                if (maxHoursAllowedForValidatedSegments > maxHoursAllowedPerJob) {
                    // When the cap itself is below the paid hours, for example cap 16 with paid 18
                    // and payable 40, the payable duration is the whole cap, 16.
                    if (maxHoursAllowedPerJob < totalpaidDuration) {
                        totaldurationForVariablePay = maxHoursAllowedPerJob;
                    } else {
                        totaldurationForVariablePay = maxHoursAllowedPerJob - totalpaidDuration;
                    }
                } else {
                    // Under the cap with no validated hours, approved segments are left out. With
                    // validated hours, 12 validated and 2 paid gives 10, but 1 validated and 2
                    // paid keeps 1 because it is below the paid hours.
                    if (timeSheets.getTimeSheetSegments().get(0).getValidatedHours() == null) {
                        totaldurationForVariablePay = timeSheets.getTotalDurationForPayableSegmentsWithoutApprovedSegments();
                    } else if (!(totaldurationForVariablePay < totalpaidDuration)) {
                        totaldurationForVariablePay = maxHoursAllowedForValidatedSegments;
                    }
                }

                // Lots delivered are read from the first segment only, and a missing count becomes
                // zero through getWorkerNumberOfLotsDelivered.
                CurrencyQuantity currencyQuantity = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(jobsModel.getPaymentRatePerHourQuantity(), totaldurationForVariablePay, jobsModel.getPayment_scheme(), jobsModel.getHours_per_day(),
                        jobsModel.getLumpsum_amount_quantity(), getWorkerNumberOfLotsDelivered(timeSheets.getTimeSheetSegments().get(0).getNumberOfLotsDelivered()), jobsModel.getRatePerLotQuantity());

                // A lump-sum sheet earns its computed pay only when its completion status allows
                // payment; otherwise it is priced at zero in the user's currency.
                if (jobsModel.getPayment_scheme() == PaymentScheme.lumpsum) {

                    CurrencyQuantity amountFormatting = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());

                    if (timeSheets.getLumpusmPaymentForCompletedStatus()) {
                        timeSheets.setTotalPay(currencyQuantity);
                    } else {
                        timeSheets.setTotalPay(amountFormatting);
                    }
                } else {
                    timeSheets.setTotalPay(currencyQuantity);
                }

                // Sheets for other users are parsed and priced but dropped here; with worker still
                // null, every sheet is dropped.
                if (worker.getValue() != null && ID.User.is(worker.getValue().getUser_id(), timeSheets.getUser_id())) {
                    finalTimeSheet.add(timeSheets);
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this,jobsModel);
        }

        return finalTimeSheet;
    }

    /**
     * Starts from zero, replaces it with the first of today's sheets if there is one, then adds
     * each other sheet's pay.
     */
    private CurrencyQuantity getTotalAmountToPay(List<TimeSheet> todayTimeSheets, List<TimeSheet> otherTimeSheets) {
        CurrencyQuantity amt = new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency());

        if (!todayTimeSheets.isEmpty()) {
            amt = todayTimeSheets.get(0).getTotalPay();
        }

        for (TimeSheet timeSheet : otherTimeSheets) {
            amt = Utils.add(amt, timeSheet.getTotalPay());
        }

        return amt;
    }

    /**
     * Same selection as getTotalAmountToPay: the first of today's sheets plus all other sheets,
     * measured over all segments.
     */
    private Double getTotalHoursClocked(List<TimeSheet> todayTimeSheets, List<TimeSheet> otherTimeSheets) {
        double totalHours = todayTimeSheets.isEmpty() ? 0 : todayTimeSheets.get(0).getTotalDurationForAllSegments();

        for (TimeSheet timeSheet : otherTimeSheets) {
            totalHours += timeSheet.getTotalDurationForAllSegments();
        }

        return totalHours;
    }

    private Double getWorkerNumberOfLotsDelivered(Double numberOfLotsDelivered) {
        return numberOfLotsDelivered == null ? 0.0 : numberOfLotsDelivered;
    }

    /**
     * Counts one day for the first segment plus one for each later segment whose day differs from
     * the first segment's day, then multiplies by hours_per_day. Days A, A, B give 2 days; days A,
     * B, B give 3. An empty list gives 0.
     */
    private double getMaxHoursAllowedPerJobFromTimeSegments(List<TimeSheetSegment> sheets, double hours_per_day) {
        if (sheets.isEmpty()) {
            return 0;
        }

        TimeSheetSegment first = sheets.get(0);
        int daysWorked = 1;

        for (int i = 1; i < sheets.size(); i++) {
            TimeSheetSegment second = sheets.get(i);

            if (Utils.beginningOfDay(first.getDate()).compareTo(Utils.beginningOfDay(second.getDate())) != 0) {
                ++daysWorked;
            }
        }

        return daysWorked * hours_per_day;
    }


    /**
     * Fetches the logged-in business's payments for this wallet and hands a valid reply to
     * processDefaultStatementData. Without a business id it only logs and sends nothing.
     */
    public void fetchPaymentStatement() {
        ID.Business targetId = session.getBusinessLoggedInId();

        if (targetId == null) {
            Utils.LogD("Missing target ID in fetchPaymentStatement");
        } else {
            // The large limit asks the server for the whole statement in one page.
            String fetchPaymentsUrl = AppConfig.BUSINESSES_URL() + "/" + targetId + "/payments/" + "?wallet_id=" + walletId + "&limit=" + 100_000_000_000L;
            IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.GET, fetchPaymentsUrl, false, null, false, null, response -> {
                Utils.LogI(TAG, response);

                if (Utils.isValidJSON(response)) {
                    processDefaultStatementData(response);
                }
            }, error -> {

            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return AppConfig.getHeadersForJsonUSER(session, weakReference.get());
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
            AppController.getInstance().addToRequestQueue(request);
        }

    }

    /**
     * Publishes to pastPayement the entries whose type contains payment_for_completed_job, keeping
     * the first entry per transaction code. An error code of 1 publishes nothing, and a failure
     * mid-loop, such as a missing transaction_code, skips publishing entirely.
     */
    protected void processDefaultStatementData(JSONObject rawdata) {
        List<Statement_List_Model> transactionsList = new ArrayList<>();

        try {
            int validator = Utils.getErrorCode(rawdata);

            if (validator == 1) {
                Utils.doNothing();
            } else {
                List<String> storedCodes = new ArrayList<>();
                JSONArray transactions = rawdata.getJSONArray("data");

                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject message = transactions.getJSONObject(i);
                    Statement_List_Model statementListModel = getProcessedStatementsData(message);

                    // Only codes of kept entries are recorded, so a non-matching entry with a
                    // given code does not block a later matching entry with the same code.
                    if (!storedCodes.contains(message.getString(TRANSACTION_CODE))) {
                        if (statementListModel.getType().toLowerCase().contains("payment_for_completed_job")) {
                            storedCodes.add(message.getString(TRANSACTION_CODE));
                            transactionsList.add(statementListModel);
                        }
                    }
                }

                pastPayement.setValue(transactionsList);
            }

        } catch (Exception ex) {
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(), this,rawdata);
        }

    }

    private Statement_List_Model getProcessedStatementsData(JSONObject statement) {
        return Statement_List_Model.fromJson(statement, session);
    }

    /**
     * Posts a new time-sheet entry for the job and worker held in LiveData; the parameters are
     * used only for the reload after success. clockingIn goes back to false only through
     * updateStatus, so it stays true after a rejected clock-in.
     */
    void handleClockIn(ID.Job job, ID.User workerID) {
        clockingIn.setValue(true);
        String url = AppConfig.TIMESHEETS_URL();
        JSONObject body = new JSONObject();

        try {
            // Reads the job and worker LiveData, so both must have been loaded before this is
            // called.
            body.put("job_id", this.job.getValue().getId());
            body.put("user_id", worker.getValue().getUser_id());
            // Adds the session's last known location under latitude and longitude.
            session.addUserLastKnownLocation(body, "latitude", "longitude");
        } catch (JSONException ex) {
            ExceptionHandler.handleAndContinue(ex, this,job,url, body, workerID);
        }

        Utils.LogI("JSON", body);

        JsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.POST, url, body, response -> {
            try {
                Utils.LogI("RESPONSE", response);

                // On success the clocked-in flag is set at once, before the reload re-derives it
                // from the server.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    isClockedIn.setValue(true);
                    onClockedInSuccess(job, workerID);
                } else {
                    Utils.toast(weakReference.get(), response.getString("message"));
                }
            } catch (Exception e) {
                // Unlike the other handlers here, a failure while reading the response is rethrown
                // as a runtime exception.
                throw ExceptionHandler.asRuntime(ExceptionHandler.except(e, response));
            }
        }, error -> {
            ExceptionHandler.handleAndContinue(error, this,url, body);
            Utils.toast(weakReference.get(), AppConfig.getVolleyErrorMessageToDisplay(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, WorkerTimeSheetViewModel.this);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(request, "clock_in");
    }

    /**
     * Sends a PUT to the clockout endpoint with the ids passed in, not the LiveData values, and on
     * success reloads everything.
     */
    void handleClockOut(ID.Job job, ID.User workerID) {
        clockingOut.setValue(true);
        String url = AppConfig.TIMESHEETS_URL() + "/clockout";
        JSONObject body = new JSONObject();

        try {
            body.put("job_id", job);
            body.put("user_id", workerID);
        } catch (JSONException ex) {
            ExceptionHandler.handleAndContinue(ex, this,job,url, body, workerID);
        }

        JsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.PUT, url, body, response -> {

            Object errCode = null;
            Object parsedResponse = null;

            try {
                Utils.LogI("RESPONSE", response);
                parsedResponse = new JSONObject(response.toString());
                errCode = Utils.getStatusCode(((JSONObject) parsedResponse));
                // The server message is shown before the status check, so the user sees it whether
                // or not the clock-out succeeded.
                Utils.toast(weakReference.get(), ((JSONObject) parsedResponse).getString("message"));

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    isClockedIn.setValue(false);
                    onClockedOutSuccess(job, workerID);
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,url, body, response, parsedResponse, errCode);
            }

        }, error -> {
            ExceptionHandler.handleAndContinue(error, this,url, body);
            Utils.toast(weakReference.get(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, WorkerTimeSheetViewModel.this);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(request);
    }

    private void onClockedInSuccess(ID.Job job, ID.User workerID) {
        updateStatus(job, workerID);
    }

    /**
     * contractorClockedOutWorker is set before the reload so observers learn of the clock-out
     * ahead of the refreshed data.
     */
    private void onClockedOutSuccess(ID.Job job, ID.User workerID) {
        contractorClockedOutWorker.setValue(true);
        updateStatus(job, workerID);
    }

    /**
     * Marks updates available and starts a full reload with the raw ids; clockingIn is reset here
     * whether the trigger was a clock-in or a clock-out.
     */
    private void updateStatus(ID.Job job, ID.User workerID) {
        clockingIn.setValue(false);
        updatesAvailable.setValue(true);

        loadingJobAndWorkerDetails(job.val(), workerID.val());
    }

    /**
     * Sends one validation request per segment not yet validated; each success publishes that
     * segment's 1-based position in the list, so observers see one value per success, in the order
     * replies arrive.
     */
    void triggerValidateSegments(List<TimeSheetSegment> ids) {
        for (int i = 0; i < ids.size(); i++) {
            if (!ids.get(i).isValidated()) {
                validateTimesheetSegments(ids.get(i).getId(), i + 1);
            }
        }
    }

    /**
     * Sends a PUT marking one segment validated.
     */
    private void validateTimesheetSegments(ID.Timesheet id, int index) {
        String validateUrl = AppConfig.TIMESHEETS_URL() + "/" + id + "/validate";
        JSONObject json = new JSONObject();

        try {
            json.put("is_validated", true);
        } catch (JSONException ex) {
            ExceptionHandler.handleAndContinue(ex, this,validateUrl, json);
        }

        Utils.LogI("BODY", json);

        IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.PUT, validateUrl, false, null, false, null, json, response -> {

            Object errCode = null;
            Object parsedResponse = null;

            try {
                Utils.LogI("RESPONSE", response);
                parsedResponse = new JSONObject(response.toString());
                errCode = Utils.getStatusCode((JSONObject)parsedResponse);
                // The server message is shown before the status check and shown again below when
                // the response is not good.
                Utils.toast(weakReference.get(), ((JSONObject) parsedResponse).getString("message"), Toast.LENGTH_SHORT);

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                    validatingTimeSheets.setValue(index);
                } else {
                    Utils.toast(weakReference.get(), response.getString("message"));
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,validateUrl, json, response, parsedResponse, errCode);
            }

        }, error -> {
            ExceptionHandler.handleAndContinue(error, this,validateUrl, json);
            Utils.toast(weakReference.get(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, WorkerTimeSheetViewModel.this);
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Signals observers that validation finished and that the data should be refreshed.
     */
    void handleWorkerTimeSheetsValidated() {
        updatesAvailable.setValue(true);
        validatedTimeSheets.setValue(true);
    }

    /**
     * Sends a PATCH whose single field depends on the payment scheme, then on success updates the
     * local copy through handleWorkerTimeSheetsEdited. Only JSONException is caught while building
     * the body, so a non-numeric lots or hours string throws NumberFormatException out of this
     * method.
     */
    void editWorkerTimeSheets(Jobs_Model job, ID.Timesheet id, String num_of_lots, String edited_worker_hours) {
        String editUrl = AppConfig.TIMESHEETS_URL() + "/" + id;
        JSONObject jsonObject = new JSONObject();

        try {
            // Piecework sends an integer lot count, lump-sum a status derived from the hours text,
            // daily a day value derived from the hours and hours-per-day, and any other scheme
            // integer validated hours.
            if (job.getPayment_scheme() == PaymentScheme.piecework) {
                jsonObject.put(NUMBER_OF_LOTS_DELIVERED, Integer.parseInt(num_of_lots));
            } else if (job.getPayment_scheme() == PaymentScheme.lumpsum) {
                jsonObject.put(LUMPSUM_STATUS, TimeSheetUtils.determineLumpsumStatusEdited(edited_worker_hours));
            } else if (job.getPayment_scheme() == PaymentScheme.daily) {
                jsonObject.put(VALIDATED_HOURS, Double.parseDouble(TimeSheetUtils.determineDaysEdited(edited_worker_hours, job.getHours_per_day())));
            } else {
                jsonObject.put(VALIDATED_HOURS, Integer.parseInt(edited_worker_hours));
            }
        } catch (JSONException e) {
            ExceptionHandler.handleAndContinue(e, this,editUrl, jsonObject);
        }

        Utils.LogI("BODY", jsonObject);

        IbuildJsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.PATCH, editUrl, jsonObject, response -> {

            JSONObject parsedResponse = null;
            Integer errCode = null;

            try {
                Utils.LogI("RESPONSE", response);
                parsedResponse = new JSONObject(response.toString());
                errCode = Utils.getStatusCode(parsedResponse);
                Utils.toast(weakReference.get(), parsedResponse.getString("message"), Toast.LENGTH_SHORT);

                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {

                    // Both hours and lots are parsed as integers whatever the scheme; if either
                    // fails, the exception is handled below and the local copy is not updated even
                    // though the server accepted the edit.
                    handleWorkerTimeSheetsEdited(id, Integer.parseInt(edited_worker_hours), (double) Integer.parseInt(num_of_lots), TimeSheetUtils.determineLumpsumStatusEdited(edited_worker_hours), job);

                } else {
                    Utils.toast(weakReference.get(), response.getString("message"));
                }
            } catch (Exception e) {
                ExceptionHandler.handleAndContinue(e, this,editUrl, jsonObject, response, parsedResponse, errCode);
            }

        }, error -> {

        }) {
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, weakReference.get());
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        AppController.getInstance().addToRequestQueue(request, "patch workers time sheet");
    }

    /**
     * Updates the matching segment in place, then recomputes pay for every sheet in
     * workerTodayTimeSheets with the same capping rule as processTimeSheetData.
     */
    private void handleWorkerTimeSheetsEdited(ID.Timesheet id, int validatedHours, Double lotsDelivered, String lumpsumWorkCompletionStatus, Jobs_Model jobsModel) {
        updatesAvailable.setValue(true);

        if (workerTodayTimeSheets.getValue() != null) {
            List<TimeSheet> ts = workerTodayTimeSheets.getValue();

            for (TimeSheet timeSheet : ts) {
                for (TimeSheetSegment sheetSegment : timeSheet.getTimeSheetSegments()) {

                    // Only the segment with the edited id changes; the break below stops at the
                    // first match in each sheet, but every sheet is still repriced.
                    if (!sheetSegment.getId().is(id)) {
                        continue;
                    }

                    if (jobsModel.getPayment_scheme() == PaymentScheme.lumpsum) {
                        sheetSegment.setLumpsumWorkCompletionStatus(LumpsumJobStatus.valueOf(lumpsumWorkCompletionStatus));
                    } else if (jobsModel.getPayment_scheme() == PaymentScheme.piecework) {
                        sheetSegment.setNumberOfLotsDelivered(lotsDelivered);
                    } else if (jobsModel.getPayment_scheme() == PaymentScheme.daily) {
                        // For daily pay the hours are converted through determineDaysEdited and
                        // must parse as an integer.
                        sheetSegment.setValidatedHours(Integer.parseInt(TimeSheetUtils.determineDaysEdited(validatedHours + "", jobsModel.getHours_per_day())));
                    } else {
                        sheetSegment.setValidatedHours(validatedHours);
                    }

                    break;
                }

                double totalpaidDuration = timeSheet.getTotalDurationForPaidSegments();
                // Here the starting duration covers all segments, and the under-cap branch without
                // validated hours uses getTotalDuration(true).
                double totaldurationForVariablePay = (timeSheet.getTotalDurationForAllSegments());

                if (timeSheet.getTimeSheetSegments().get(0).getValidatedHours() != null) {
                    totaldurationForVariablePay = timeSheet.getTimeSheetSegments().get(0).getValidatedHours();
                }

                double maxHoursAllowedPerJob = getMaxHoursAllowedPerJobFromTimeSegments(timeSheet.getTimeSheetSegments(), jobsModel.getHours_per_day());
                double maxHoursAllowedForValidatedSegments = totaldurationForVariablePay - totalpaidDuration;

                if (maxHoursAllowedForValidatedSegments > maxHoursAllowedPerJob) {
                    if (maxHoursAllowedPerJob < totalpaidDuration) {
                        totaldurationForVariablePay = maxHoursAllowedPerJob;
                    } else {
                        totaldurationForVariablePay = maxHoursAllowedPerJob - totalpaidDuration;
                    }
                } else {
                    if (timeSheet.getTimeSheetSegments().get(0).getValidatedHours() == null) {
                        totaldurationForVariablePay = timeSheet.getTotalDuration(true);
                    } else if (!(totaldurationForVariablePay < totalpaidDuration)) {
                        totaldurationForVariablePay = maxHoursAllowedForValidatedSegments;
                    }
                }

                // A missing lot count on the first segment becomes "0" before parsing.
                String numberOfLotsDelivered = timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered() == null ? "0" : timeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered().toString();
                CurrencyQuantity currencyQuantity = MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(jobsModel.getPaymentRatePerHourQuantity(), totaldurationForVariablePay, jobsModel.getPayment_scheme(), jobsModel.getHours_per_day(), jobsModel.getLumpsum_amount_quantity(), getWorkerNumberOfLotsDelivered(Double.parseDouble(numberOfLotsDelivered)), jobsModel.getRatePerLotQuantity());
                timeSheet.setTotalPay(currencyQuantity);
            }

            // Writes the same mutated list to both LiveData, so the past-sheets value now also
            // holds the combined list.
            workerTodayTimeSheets.setValue(ts);
            workerPastTimeSheets.setValue(ts);
        }
    }

}
