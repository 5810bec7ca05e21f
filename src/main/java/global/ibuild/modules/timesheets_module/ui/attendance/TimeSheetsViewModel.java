/*
 * Loads the logged-in business's jobs for a chosen date range. For each job of that business, it
 * sends one batched request for the job's workers, its timesheets in range and its other
 * timesheets. From these it builds per-worker attendance with computed pay and a flag saying
 * whether past timesheets are validated. loadJobs stores the range and calls fetchJobs, whose
 * response goes to processJobsData; that fills jobsModelList and chipModelList and posts them,
 * with progress flags, through LiveData. The range fields are read again inside each nested
 * response, so the values used are those current when that response arrives.
 */
package global.ibuild.modules.timesheets_module.ui.attendance;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import global.ibuild.libraries.IbuildJsonArrayRequest;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.ui.chip.ChipModel;
import global.ibuild.modules.timesheets_module.ui.utils.TimeSheetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the lists and flags that screens observe; it is built through TimeSheetsViewModelFactory
 * because its constructor needs the activity reference.
 */
public class TimeSheetsViewModel extends ViewModel {
    private static final String TAG = TimeSheetsViewModel.class.getSimpleName();

    /**
     * A weak reference does not keep the activity from being collected, so get() can return null
     * once it is gone; processJobsData passes get() straight to each batch request.
     */
    private WeakReference<Activity> activity;
    /**
     * Backing list for jobs and allJobs; the same instance is posted each time, so observers
     * receive this list object and see later in-place changes.
     */
    List<Jobs_Model> jobsModelList = new ArrayList<>();
    /**
     * Chip list for the skill filter; processJobsData puts the "All" chip first after a default
     * load.
     */
    List<ChipModel> chipModelList = new ArrayList<>();
    MutableLiveData<List<Jobs_Model>> jobs = new MutableLiveData<>();
    /**
     * Receives the same list object as jobs each time either is posted in this class.
     */
    MutableLiveData<List<Jobs_Model>> allJobs = new MutableLiveData<>();
    MutableLiveData<List<ChipModel>> chips = new MutableLiveData<>();

    /**
     * Progress flags start false in the constructor; loadingJobs covers the jobs request and
     * loadingWorkers the per-job batch requests.
     */
    private MutableLiveData<Boolean> loadingJobs = new MutableLiveData<>();
    private MutableLiveData<Boolean> doneLoading = new MutableLiveData<>();
    private MutableLiveData<Boolean> loadingWorkers = new MutableLiveData<>();
    private MutableLiveData<Boolean> updatingPaymentFragmentJobs = new MutableLiveData<>();
    private MutableLiveData<Boolean> updatingTimeSheetsFragmentJobs = new MutableLiveData<>();
    /**
     * Sent with every jobs request as the search text and page.
     */
    private String searchQuery = "";
    private int currentPageNumber = 1;
    /**
     * Load type that makes processJobsData clear both lists before adding; any other value appends
     * to what is already there.
     */
    private int LOAD_DEFAULT = 0;

    SessionManager session = SessionManager.session();
    Context context;
    /**
     * Range bounds; the constructor defaults both to now and loadJobs replaces them. Response
     * handlers read them when they run, not when the request was made.
     */
    private Date startDateObj;
    private Date endDateObj;


    /**
     * Replaces the LiveData object itself; observers attached to the previous object get no later
     * posts, so call this before observing.
     */
    public void setJobs(MutableLiveData<List<Jobs_Model>> jobs) {
        this.jobs = jobs;
    }

    public void setChips(MutableLiveData<List<ChipModel>> chips) {
        this.chips = chips;
    }

    /**
     * setValue may only be called on the main thread in LiveData, so construct this there; every
     * later update in this class uses postValue.
     */
    public TimeSheetsViewModel(WeakReference<Activity> activity) {
        this.activity = activity;
        loadingJobs.setValue(false);
        loadingWorkers.setValue(false);
        doneLoading.setValue(false);
        updatingPaymentFragmentJobs.setValue(false);
        updatingTimeSheetsFragmentJobs.setValue(false);
        // Leaves the range at the current moment until loadJobs supplies one.
        setDefaultTimeSheetDatesToday();
    }

    public MutableLiveData<List<Jobs_Model>> getJobs() {
        return jobs;
    }

    public MutableLiveData<List<ChipModel>> getChips() {
        return chips;
    }

    public MutableLiveData<Boolean> getLoadingJobs() {
        return loadingJobs;
    }

    public MutableLiveData<Boolean> getLoadingWorkers() {
        return loadingWorkers;
    }

    public MutableLiveData<Boolean> getDoneLoading() {
        return doneLoading;
    }

    public MutableLiveData<Boolean> getUpdatingPaymentFragmentJobs() {
        return updatingPaymentFragmentJobs;
    }

    /**
     * postValue lets background callers use this; several posts before the main thread runs
     * deliver only the last value.
     */
    public void setUpdatingPaymentFragmentJobs(Boolean triggerUpdatePaymentsTimeSheets) {
        this.updatingPaymentFragmentJobs.postValue(triggerUpdatePaymentsTimeSheets);
    }

    public MutableLiveData<Boolean> getUpdatingTimeSheetsFragmentJobs() {
        return updatingTimeSheetsFragmentJobs;
    }

    void setUpdatingTimeSheetsFragmentJobs(Boolean updatingTimeSheetsFragmentJobs) {
        this.updatingTimeSheetsFragmentJobs.postValue(updatingTimeSheetsFragmentJobs);
    }


    public void loadJobs(Date timeSheetStartDate, Date timeSheetEndDate) {
        startDateObj = timeSheetStartDate;
        endDateObj = timeSheetEndDate;



        loadingJobs.postValue(true);
        doneLoading.postValue(false);
        ID.Business businessId = session.getBusinessLoggedInId();
        // The flags above are posted before this check, so with no business logged in loadingJobs
        // stays true and doneLoading false, and no request is made.
        if (businessId!= null) {
            String url = AppConfig.JOBS() + "/?business_id=" + businessId;
            fetchJobs(url, LOAD_DEFAULT);
        }
    }

    /**
     * Builds a GET for the given URL carrying the current search text and page, queues it on the
     * app-wide Volley queue, and hands a successful body to processJobsData with the same load
     * type.
     */
    public void fetchJobs(final String url, final int loadType) {
        // On a request error the loading flags are cleared and loading is marked done.
        IbuildJsonObjectRequest jsonObjectRequest = new IbuildJsonObjectRequest(Request.Method.GET, url, true, searchQuery, true, currentPageNumber, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject rawdata) {
                Utils.LogI(TAG, "Response: ", rawdata);
                try {
                    processJobsData(rawdata, loadType);
                } catch (Exception ex) {
                    // Parsing failures are reported with the URL and body and then swallowed, so
                    // the loading flags keep whatever values they had at that point.
                    ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(),
                            this, url, rawdata);
                }
            }
        }, error -> {
            loadingJobs.postValue(false);
            loadingWorkers.postValue(false);
            doneLoading.postValue(true);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Headers are built from the session when Volley asks for them, not when the
                // request object is created.
                return AppConfig.getHeadersForJsonUSER(session, TimeSheetsViewModel.this);
            }
        };

        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // Returns at once; both listeners run later, after loadJobs has returned.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Turns one jobs page into Jobs_Model items and, for each job owned by the logged-in business,
     * queues the batched detail request before deciding the job's visibility. Each row has its own
     * catch, so one bad row skips only that job.
     */
    private void processJobsData(final JSONObject rawdata, final int loadType) {
        try {
            // A response that fails this check leaves the lists and flags untouched.
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {
                if (loadType == LOAD_DEFAULT) {
                    clearListItems();
                }
                // Added after the clear on every accepted response, so it sits at index 0 for a
                // default load; an appending load adds one more "All" chip.
                chipModelList.add(new ChipModel(0, "All", true));
                JSONArray rowsArray = rawdata.getJSONArray("data");
                // At most Constants.getItemsLimitPerPage() rows are read. Example: with a limit of
                // 20 and 25 rows, rows 0 to 19 are processed and the rest ignored.
                for (int j = 0; j < Math.min(rowsArray.length(), Constants.getItemsLimitPerPage()); j++) {
                    JSONObject obj = null;

                    try {
                        JSONObject jsonobject = rowsArray.getJSONObject(j);
                        // Kept outside the inner try so the row catch can report the row that
                        // failed.
                        obj = jsonobject;

                        Jobs_Model item = Jobs_Model.fromJson(jsonobject);

                        // A missing skill or the literal text "null" becomes empty, so this job's
                        // chip later gets an empty label.
                        if (item.getSkills() == null || item.getSkills().equals("null")) {
                            item.setSkills("");
                            item.setSkillId(null);
                            item.setSkillName("");
                        }

                        //Set number of open applications
                        item.setNumberOfApplicants(AppConfig.getIntegerDataIfKeyExists(jsonobject, "no_of_applicants", 0L));
                        item.setStartDate(Utils.getDate(jsonobject, "start_date"));

                        //Only add jobs that the business can actually see
                        Date todaysDate = Calendar.getInstance().getTime();
                        // Midnight today in the default zone; used only for the seven-day
                        // visibility check below.
                        todaysDate = Utils.beginningOfDay(todaysDate, Utils.getDefaultTimeZone());
                        ID.Business businessId = session.getBusinessLoggedInId();
                        // Rows of other businesses are skipped entirely: no batch request, no
                        // listing, and no doneLoading post for them.
                        if (businessId!=null && businessId.is(Utils.getBusinessID(jsonobject, "business_id"))) {
                            // The request range runs from the start of the first day to the end of
                            // the last, sent as epoch milliseconds. Example: a Monday-to-Wednesday
                            // range sends Monday 00:00 as start_date and the end of Wednesday as
                            // end_date.
                            Date startDate = Utils.beginningOfDay(startDateObj, Utils.getDefaultTimeZone());
                            Date endDate = Utils.endOfDay(endDateObj);
                            Date todaysDateBeginning = Utils.beginningOfDay(Calendar.getInstance().getTime(), Utils.getDefaultTimeZone());
                            List<Worker_Attendance> workers = new ArrayList<>();
                            List<ID.User> clockedInWorkers = new ArrayList<>();
                            String workerIdsOnly = AppConfig.JOBS() + "/" + item.getId() + "/workers";
                            String timeSheetsUrl;
                            // When the range starts today, only job_id is sent and no date
                            // parameters are added.
                            if (startDate.compareTo(todaysDateBeginning) == 0) {
                                timeSheetsUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + item.getId();
                            } else {
                                timeSheetsUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + item.getId() + "&start_date=" + startDate.getTime()
                                        + "&end_date=" + endDate.getTime();
                            }

                            //This request returns multiple tables on the Backend
                            String excludeTimeSheetUrl = AppConfig.TIMESHEETS_URL() + "/?job_id=" + item.getId()
                                    + "&flip_polarity=true&return_joined=Users";

                            // The three URLs go into one body, and the response is read by
                            // position in this same order; reordering them changes which part is
                            // parsed as workers.
                            JSONArray array = Utils.makeSimpleListQueryBody(session, workerIdsOnly, timeSheetsUrl, excludeTimeSheetUrl);

                            // The jobs phase ends and the workers phase begins as soon as the
                            // first owned job is queued; later rows post the same values again.
                            loadingJobs.postValue(false);
                            loadingWorkers.postValue(true);

                            IbuildJsonArrayRequest gigsRequest = Utils.makeSimpleListQuery(session, activity.get(), new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        JSONArray data = response.optJSONArray("data");
                                        if (data != null) {
                                            // Index 0 holds workers, 1 the timesheets in range,
                                            // and 2 the other timesheets with joined users. A
                                            // response with fewer than three entries throws and
                                            // goes to the catch at the end.
                                            JSONObject workerIds = data.getJSONObject(0);
                                            JSONObject timeSheets = data.getJSONObject(1);
                                            JSONObject excludeTimeSheetIds = data.getJSONObject(2);
                                            //Process the workers needed for this job
                                            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(workerIds, context)) {
                                                // Cleared on the first good part of any job, so with
                                                // several jobs it can go false while other batches
                                                // are still pending.
                                                loadingWorkers.postValue(false);
                                                JSONArray workersArray = workerIds.getJSONArray("data");
                                                for (int j = 0; j < workersArray.length(); j++) {
                                                    Worker_Attendance worker = Worker_Attendance.fromJson(workersArray.getJSONObject(j));
                                                    worker.setSelected(false);
                                                    // Each worker starts unselected and typed PAYMENTS.
                                                    // The list is the same one attached to the item
                                                    // below, so these adds appear in the item after it
                                                    // has been published.
                                                    worker.setType(Worker_Attendance.ItemType.PAYMENTS);
                                                    workers.add(worker);
                                                }
                                                //assign each timesheet to respective worker
                                                JSONArray timeSheetsArray = timeSheets.getJSONArray("data");
                                                JSONArray excludeTimeSheetIdsArray = excludeTimeSheetIds.getJSONArray("data");
                                                for (int j = 0; j < timeSheetsArray.length(); j++) {
                                                    JSONObject timeSheetJson = timeSheetsArray.getJSONObject(j);
                                                    String timeZoneString = Utils.getString(timeSheetJson, "job_timezone");
                                                    String timeZoneString2 = Utils.getString(timeSheetJson, "project_timezone");
                                                    // job_timezone wins and project_timezone is the
                                                    // fallback; an unrecognised ID makes
                                                    // TimeZone.getTimeZone return GMT.
                                                    if (timeZoneString == null) {
                                                        timeZoneString = timeZoneString2;
                                                    }
                                                    TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
                                                    TimeSheet parsedTimeSheet = new TimeSheet(Utils.getUserID(timeSheetJson, "user_id"),
                                                            Utils.getDate(timeSheetJson, "day_start", timeZone));
                                                    Date date = parsedTimeSheet.getDate();
                                                    // Both bounds are midnight in the timesheet's zone,
                                                    // so a timesheet counts when its day_start falls
                                                    // from the first day's midnight through the last
                                                    // day's midnight. Example: for a one-day range, only
                                                    // a day_start exactly at that midnight passes.
                                                    Date dayBeginning = (Utils.beginningOfDay(startDateObj, timeZone));
                                                    Date dayEnd = (Utils.beginningOfDay(endDateObj, timeZone));
                                                    if (date.getTime() >= dayBeginning.getTime() && date.getTime() <= dayEnd.getTime()) {
                                                        JSONArray timeSheetsSegments = timeSheetJson.getJSONArray("timesheets");
                                                        List<TimeSheetSegment> timeSheetSegments = new ArrayList<>();
                                                        for (int k = 0; k < timeSheetsSegments.length(); k++) {
                                                            TimeSheetSegment timeSheetSegment = TimeSheetSegment.fromJson(timeSheetsSegments.getJSONObject(k));
                                                            timeSheetSegments.add(timeSheetSegment);
                                                        }
                                                        parsedTimeSheet.setTimeSheetSegments(timeSheetSegments);

                                                        //Get the total hours for this timesheet
                                                        double totalHours = parsedTimeSheet.getTotalDurationForPaidSegments();
                                                        double totalDuration = parsedTimeSheet.getTotalDurationForAllSegments();
                                                        // Validated hours on the first segment replace the
                                                        // all-segment total, and intValue drops the
                                                        // fraction, so 7.5 validated hours count as 7. An
                                                        // empty segment list throws here and ends this
                                                        // response's processing through the outer catch.
                                                        if (parsedTimeSheet.getTimeSheetSegments().get(0).getValidatedHours() != null) {
                                                            totalDuration = parsedTimeSheet.getTimeSheetSegments().get(0).getValidatedHours().intValue();
                                                        }

                                                        //Get the maximum hours allowed. Each day Max Hours = hours_per_day
                                                        double jobMaxHours = getMaxHoursAllowedPerJobFromTimeSegments(parsedTimeSheet.getTimeSheetSegments(), item.getHours_per_day());

                                                        //Get the hours that haven't been paid for. Validate against Max Hours Allowed;
                                                        double unpaidHours = totalDuration - totalHours;
                                                        // Unpaid hours are capped by the day allowance.
                                                        // Example: 12 h total, 2 h paid and 8 h allowed: 10
                                                        // exceeds 8 and 8 is not below 2, so unpaid becomes
                                                        // 6. With 20 h total and 10 h paid, 8 is below 10,
                                                        // so unpaid becomes 8.
                                                        if (unpaidHours > jobMaxHours) {
                                                            if (jobMaxHours < totalHours) {
                                                                unpaidHours = jobMaxHours;
                                                            } else {
                                                                unpaidHours = jobMaxHours - totalHours;
                                                            }
                                                        } else {
                                                            // Under the cap with no validated hours, the result
                                                            // comes from getTotalDuration(true) instead of the
                                                            // difference. With validated hours, the difference
                                                            // stands unless the validated total is below the
                                                            // paid hours, in which case the validated total is
                                                            // used.
                                                            if (parsedTimeSheet.getTimeSheetSegments().get(0).getValidatedHours() == null) {
                                                                unpaidHours = parsedTimeSheet.getTotalDuration(true);
                                                            } else {
                                                                if (totalDuration < totalHours) {
                                                                    unpaidHours = totalDuration;
                                                                }
                                                            }
                                                        }
                                                        //Set the pay
                                                        parsedTimeSheet.setTotalPay(MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(item.getPaymentRatePerHourQuantity(),
                                                                unpaidHours,
                                                                item.getPayment_scheme(),
                                                                item.getHours_per_day(),
                                                                item.getLumpsum_amount_quantity(),
                                                                getWorkerNumberOfLotsDelivered(parsedTimeSheet.getTimeSheetSegments().get(0).getNumberOfLotsDelivered()),
                                                                item.getRatePerLotQuantity()
                                                        ));
                                                        //Track clocked-in workers, then attach the timesheet to its worker
                                                        if(parsedTimeSheet.getActiveTimeSheetSegment() != null) {
                                                            // A timesheet with an open segment marks its user as
                                                            // clocked in; the same user is added once for each
                                                            // such timesheet.
                                                            clockedInWorkers.add(parsedTimeSheet.getUser_id());
                                                        }
                                                        // Only the first worker with a matching user id gets
                                                        // the timesheet; a later match for the same worker
                                                        // replaces it, and timesheets of users not in the
                                                        // worker list are dropped.
                                                        for (int k = 0; k < workers.size(); k++) {
                                                            Worker_Attendance worker = workers.get(k);
                                                            if (ID.User.is(worker.getUser_id(), parsedTimeSheet.getUser_id())) {
                                                                worker.setTimeSheet(parsedTimeSheet);
                                                                workers.set(k, worker);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Built from the third part; only segments with a
                                                // clock-out time are kept, so open segments play no
                                                // part in the validation check.
                                                List<TimeSheet> previousTimeSheets = new ArrayList<>();
                                                for (int j = 0; j < excludeTimeSheetIdsArray.length(); j++) {
                                                    JSONObject timeSheetJson = excludeTimeSheetIdsArray.getJSONObject(j);
                                                    String timeZoneString = Utils.getString(timeSheetJson, "job_timezone");
                                                    String timeZoneString2 = Utils.getString(timeSheetJson, "project_timezone");
                                                    if (timeZoneString == null) {
                                                        timeZoneString = timeZoneString2;
                                                    }
                                                    TimeZone defaultTimeZone = TimeZone.getTimeZone(timeZoneString);
                                                    TimeSheet timeSheet = new TimeSheet(Utils.getUserID(timeSheetJson, "user_id"),
                                                            Utils.getDate(timeSheetJson, "day_start", defaultTimeZone));
                                                    JSONArray timeSheetsSegments = timeSheetJson.getJSONArray("timesheets");
                                                    List<TimeSheetSegment> timeSheetSegments = new ArrayList<>();
                                                    for (int k = 0; k < timeSheetsSegments.length(); k++) {
                                                        TimeSheetSegment timeSheetSegment = TimeSheetSegment.fromJson(timeSheetsSegments.getJSONObject(k));
                                                        if (timeSheetSegment.getClockOutDateTime() != null) {
                                                            timeSheetSegments.add(timeSheetSegment);
                                                        }
                                                    }
                                                    timeSheet.setTimeSheetSegments(timeSheetSegments);
                                                    previousTimeSheets.add(timeSheet);
                                                }

                                                //Now Check the state of all timesheets for this worker and update item state
                                                for (int k = 0; k < workers.size(); k++) {
                                                    Worker_Attendance worker = workers.get(k);
                                                    for (TimeSheet previousTimeSheet : previousTimeSheets) {
                                                        if (ID.User.is(worker.getUser_id(), previousTimeSheet.getUser_id())) {
                                                            if (previousTimeSheet.getTimeSheetSegments().isEmpty()) {
                                                                worker.setAllPastTimeSheetsValidated(true);
                                                            } else {
                                                                worker.setAllPastTimeSheetsValidated(TimeSheetUtils.verifyAllTimeSheetsValidated(previousTimeSheet.getTimeSheetSegments()));
                                                            }
                                                            workers.set(k, worker);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Reported and swallowed; loadingWorkers is not cleared on
                                        // this path.
                                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(),
                                               TimeSheetsViewModel.this, response);
                                    }
                                }
                            }, error -> loadingWorkers.postValue(false), array);

                            int socket = 0;
                            RetryPolicy retryPolicy = new DefaultRetryPolicy(socket, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                            gigsRequest.setRetryPolicy(retryPolicy);
                            AppController.getInstance().addToRequestQueue(gigsRequest);

                            //Do not add item older than seven days
                            boolean showRecentPast = (todaysDate.getTime() < item.getEndDate().getTime() + 604800000L);
                            // A job also needs at least one approved applicant to be listed;
                            // hidden jobs have still had their batch request sent above.
                            boolean jobVisible = showRecentPast && item.getNumberOfApprovedApplicants() > 0;
                            if (jobVisible) {
                                item.setWorkerAttendanceList(workers);
                                item.setClockedIn(clockedInWorkers);
                                jobsModelList.add(item);
                                // The whole list is posted again after each added job, so
                                // observers see it grow one job at a time.
                                jobs.postValue(jobsModelList);
                                allJobs.postValue(jobsModelList);
                                // Chip ids are the row index plus one, leaving 0 for "All", and
                                // they skip hidden rows. Example: rows 0 and 2 visible give chips
                                // 1 and 3.
                                chipModelList.add(new ChipModel(j + 1, item.getSkillName(), false));
                                chips.postValue(chipModelList);
                            }
                            doneLoading.postValue(true);
                        }
                    }  catch (Exception ex) {
                        // The failing row, its index and the load type are reported, and the loop
                        // moves on to the next row.
                        ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(),
                                this, rawdata, loadType, j, obj);
                    }
                }
                // Posted once every row is handled, even when no row belonged to the business.
                loadingJobs.postValue(false);
                doneLoading.postValue(true);
                // With no job to show, no workers are awaited: this ends the screens' progress.
                if (jobsModelList.isEmpty()) {
                    loadingWorkers.postValue(false);
                }
            }
        } catch (Exception ex) {
            // A body without a data array reaches here after the lists were cleared and the "All"
            // chip added; the loading flags are not reset on this path.
            ExceptionHandler.handleAndContinue(ex, AppController.getAppContext(),
                    this, rawdata);
        }
    }


    /**
     * The allowance is hoursPerDay times a count that starts at 1 and adds one for each later
     * segment whose day differs from the first segment's day. Example: segments on Mon, Mon, Tue
     * and Wed at 8 h per day give 1 + 2 = 3, so 24 h. Empty input gives 0.
     */
    private double getMaxHoursAllowedPerJobFromTimeSegments(List<TimeSheetSegment> totalTimeSheetSegments, double hoursPerDay) {
        if (totalTimeSheetSegments.isEmpty()) return 0d;
        TimeSheetSegment firstDate = (totalTimeSheetSegments.get(0));
        int daysCount = 1;
        for (int i = 1; i < totalTimeSheetSegments.size(); i++) {
            if (Utils.beginningOfDay(firstDate.getDate()).compareTo(Utils.beginningOfDay(totalTimeSheetSegments.get(i).getDate())) != 0){
                daysCount += 1;
            }
        }
        return daysCount * hoursPerDay;
    }

    /**
     * Treats a missing lot count as zero so the pay calculation always gets a number.
     */
    private Double getWorkerNumberOfLotsDelivered(Double numberOfLotsDelivered) {
        if (numberOfLotsDelivered==null) return 0d;
        return numberOfLotsDelivered;
    }

    /**
     * Fills the bounds only while either is null, so it never overwrites a range set by loadJobs;
     * from the constructor both become the current moment.
     */
    private void setDefaultTimeSheetDatesToday() {
        Date date = Calendar.getInstance().getTime();
        if (startDateObj==null || endDateObj==null) {
            startDateObj = date;
            endDateObj = date;
        }
    }

    /**
     * Posts only when a list had items. Both lists are cleared in place, so observers already
     * holding them see them emptied.
     */
    private void clearListItems() {
        if (!jobsModelList.isEmpty()) {
            jobsModelList.clear();
            jobs.postValue(jobsModelList);
        }
        if (!chipModelList.isEmpty()) {
            chipModelList.clear();
            chips.postValue(chipModelList);
        }
    }

    /**
     * Adds the given items into the existing lists after clearing them and posts to jobs, allJobs
     * and chips, even when the inputs are empty.
     */
    public void updateListItems(List<Jobs_Model> updatedJobsModelsLists, List<ChipModel> updatedChipModelsLists) {
        clearListItems();
        jobsModelList.addAll(updatedJobsModelsLists);
        chipModelList.addAll(updatedChipModelsLists);
        jobs.postValue(jobsModelList);
        allJobs.postValue(jobsModelList);
        chips.postValue(chipModelList);
    }
}
