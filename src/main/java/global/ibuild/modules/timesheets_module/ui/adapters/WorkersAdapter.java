/*
 * Shows one row per worker in one of three row layouts: attendance, time sheets or payments. The
 * layout is chosen once, from the TimeSheetItemType given to the constructor. Each bind method
 * reads a Worker_Attendance and the Jobs_Model matched by its job id, and fills the row's views.
 * It wires up clicks that open the WorkerTimeSheet screen, clock workers in or out, or change
 * timesheet values. Selection lives in each worker's selected flag. Every selection change, clock
 * action and edit request is passed to the WorkerListener, which then calls back into the adapter
 * with updated data.
 */
package global.ibuild.modules.timesheets_module.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.enums.LumpsumJobStatus;
import global.ibuild.libraries.enums.PaymentScheme;
import global.ibuild.libraries.enums.TimeSheetItemType;
import global.ibuild.modules.fundimjanja.Commoners.K;
import global.ibuild.modules.jobs_module.models.Jobs_Model;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.jobs_module.models.TimeSheetSegment;
import global.ibuild.modules.jobs_module.models.Worker_Attendance;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.IbuildOnItemSelectedListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.timesheets_module.single_worker.WorkerTimeSheet;
import global.ibuild.modules.timesheets_module.ui.models.Piecework;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view type depends only on timeSheetItemType, so every row in one adapter instance uses the
 * same holder class and bind method.
 */
public class WorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ATTENDANCE = 1;
    private static final int TYPE_TIMESHEETS = 2;
    private static final int TYPE_PAYMENTS = 3;
    /**
     * Stored as passed in and indexed directly by adapter position, so the caller must call
     * setWorkers and notify the adapter together whenever it replaces the list.
     */
    private List<Worker_Attendance> workers;
    /**
     * Users that count as clocked in; isClockedIn scans this list each time a row is bound.
     */
    private List<ID.User> clockedIn;
    private Context context;
    private LayoutInflater inflater;
    /**
     * When true, attendance rows hide the clock toggle and rows that have a time sheet show
     * "active" instead of the hour count.
     */
    private boolean zombie = false;
    private List<Jobs_Model> jobsList;
    private List<Worker_Attendance> selection = new ArrayList<>();
    /**
     * Picks which of the three row types every position uses.
     */
    private TimeSheetItemType timeSheetItemType;
    private SessionManager session;

    /**
     * Receives every clock action, selection change and edit request that rows produce.
     */
    private WorkerListener workerListener;

    /**
     * Reads the session once here; getSupportedPieceWorkUnits later takes the piecework unit list
     * from it.
     */
    public WorkersAdapter(Context context, List<Worker_Attendance> workers, List<ID.User> clockedIn, List<Jobs_Model> jobsList, TimeSheetItemType timeSheetItemType, WorkerListener workerListener) {
        this.context = context;
        this.workerListener = workerListener;
        inflater = LayoutInflater.from(context);
        this.workers = workers;
        this.clockedIn = clockedIn;
        this.jobsList = jobsList;
        this.timeSheetItemType = timeSheetItemType;
        this.session = SessionManager.session();
    }

    public List<Worker_Attendance> getWorkers() {
        return workers;
    }

    public void setWorkers(List<Worker_Attendance> workers) {
        this.workers = workers;
    }

    /**
     * Linear scan of clockedIn using ID.User.is, so the cost grows with the number of clocked-in
     * users for every bound row.
     */
    private boolean isClockedIn(Worker_Attendance worker_attendance) {
        for (ID.User worker : clockedIn) {
            if (worker.is(worker_attendance.getUser_id())) return true;
        }
        return false;
    }

    /**
     * Copies user ids in list order; an empty selection list gives an empty array.
     */
    public ID.User[] getWorkerIds(List<Worker_Attendance> selections) {
        ID.User[] ids = new ID.User[selections.size()];
        for (int i = 0; i < selections.size(); i++) {
            ids[i] = selections.get(i).getUser_id();
        }
        return ids;
    }

    /**
     * Sets the selected flag on the first matching entry and stops scanning. The listener then
     * gets the whole worker list, not only the changed entry.
     */
    private void addSelection(Worker_Attendance worker) {
        for (Worker_Attendance a : workers) {
            // The user ids are compared with == here, not with is, so a match needs the same id
            // object.
            if (a.getUser_id() == worker.getUser_id()) {
                a.setSelected(true);
                break;
            }
        }

        workerListener.onSelectionUpdated(workers);
    }

    /**
     * With onlyLocally true, the flag is cleared without telling the listener, so a caller can
     * batch several changes before it reports.
     */
    private void removeSelection(Worker_Attendance worker, boolean onlyLocally) {
        for (Worker_Attendance a : workers) {
            if (a.getUser_id() == worker.getUser_id()) {
                a.setSelected(false);
                break;
            }
        }

        // Only the non-local path reports the new selection state.
        if (!onlyLocally) workerListener.onSelectionUpdated(workers);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates the layout that matches the view type set by getItemViewType.
        return viewType == TYPE_ATTENDANCE ? new Holder(inflater.inflate(R.layout.row_jobs_attendance, parent, false)) :
                viewType == TYPE_TIMESHEETS ? new TimeSheetHolder(inflater.inflate(R.layout.row_jobs_timesheets, parent, false)) :
                        viewType == TYPE_PAYMENTS ? new PaymentHolder(inflater.inflate(R.layout.row_jobs_payments, parent, false)) :
                                null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        // Uses the holder's own view type, which always matches the class onCreateViewHolder built
        // for it, so each cast below holds.
        switch (holder.getItemViewType()) {
            case TYPE_ATTENDANCE:
                Holder attendanceHolder = (Holder) holder;
                bindAttendance(attendanceHolder, pos);
                break;
            case TYPE_TIMESHEETS:
                TimeSheetHolder timeHolder = (TimeSheetHolder) holder;
                bindTimeSheets(timeHolder, pos);
                break;

            case TYPE_PAYMENTS:
                PaymentHolder paymentHolder = (PaymentHolder) holder;
                bindPayments(paymentHolder, pos);
                break;
        }
    }

    /**
     * Attendance rows show the name, hours or "active", the selection box and a clock toggle.
     * Tapping the row opens the worker's timesheet screen for the worker's job.
     */
    private void bindAttendance(Holder holder, int pos) {

        final Worker_Attendance worker = workers.get(pos);
        final boolean selected = worker.getSelected();
        final boolean checkedIn = isClockedIn(worker);
        final TimeSheet timeSheet = worker.getTimeSheet();
        final Jobs_Model workerJob = getWorkerJobModel(worker.getJob_id());

        final String name = String.format("%s %s", worker.getFirst_name(), worker.getLast_name());
        holder.worker_name.setText(name);
        // Clocked-in workers show "active"; others show today's hours with one decimal, for
        // example 7.25 is shown as "7.3" inside the hours_clocked_with_args text.
        if (zombie && timeSheet != null) {
            holder.hours_worked.setText(R.string.active);

        } else {

            holder.hours_worked.setText(checkedIn ? context.getString(R.string.active) : context.getString(R.string.hours_clocked_with_args, AppConfig.format("%.1f", worker.getHours_today())));
        }

        holder.checkBox.setChecked(selected);
        holder.button.setChecked(checkedIn);

        // Initials are set first so the image view shows something while Picasso loads; on a
        // failed load, the default avatar replaces them.
        Utils.maybeSetInitials(holder.profile_image, worker);

        if (Utils.present(worker.getAvatar_url())) {


            Utils.maybeSetInitials(holder.profile_image, worker);
            Utils.getPicasso(context).load(worker.getAvatar_url())
                    .placeholder(Constants.defaultAvatar())
                    .error(Constants.defaultAvatar())
                    .into(holder.profile_image);
        }


        holder.itemView.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {

                // Skips opening the timesheet screen when either id is missing, because both are
                // put into the intent as raw values.
                if (worker.getUser_id() == null || workerJob.getId() == null)
                    return;
                Intent timeSheetIntent = Utils.Intent(context, WorkerTimeSheet.class);
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.job_id, workerJob.getId().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.user_id, worker.getUser_id().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.name, name);

                Utils.startActivity(context, timeSheetIntent);
            }
        });

        holder.button.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {
                // checkedIn is captured at bind time, so the toggle acts on the state the row was
                // last bound with.
                if (checkedIn) {
                    workerListener.onClockOut(worker);
                } else {
                    // A worker can only be clocked in once all earlier timesheets are validated;
                    // otherwise a long toast explains why nothing happened.
                    if (worker.getAllPastTimeSheetsValidated()) {
                        workerListener.onClockIn(worker);
                    } else {
                        Utils.toast(context, context.getString(R.string.previous_timesheets_not_validated), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        holder.checkBox.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {

                // selected is the value captured at bind time. notifyItemChanged below rebinds the
                // row, so the next tap sees the updated flag.
                if (selected) {
                    removeSelection(worker, false);
                } else {
                    addSelection(worker);
                }

                // pos is the position captured at bind time; the rebind refreshes the checkbox and
                // the captured state.
                notifyItemChanged(pos);

                workerListener.selectionChanged();
            }
        });

    }

    /**
     * Time sheet rows add a validation badge and one editor per payment scheme. Lumpsum and daily
     * use spinners, while hourly and piecework use a non-focusable text field that acts like a
     * button.
     */
    private void bindTimeSheets(TimeSheetHolder holder, int pos) {

        final Worker_Attendance worker = workers.get(pos);
        final boolean selected = worker.getSelected();
        final boolean checkedIn = isClockedIn(worker);
        final TimeSheet timeSheet = worker.getTimeSheet();

        final String name = String.format("%s %s", worker.getFirst_name(), worker.getLast_name());
        holder.worker_name.setText(name);
        if (zombie && timeSheet != null) {
            holder.hours_worked.setText(R.string.active);
        } else {
            holder.hours_worked.setText(checkedIn ? context.getString(R.string.active) : context.getString(R.string.hours_clocked_with_args, AppConfig.format("%.1f", worker.getHours_today())));
        }

        // Must come after the hours text and before the scheme views; it only toggles the
        // validation badge.
        renderValidatedTimeSheets(holder, worker);

        holder.checkBox.setChecked(selected);

        final String initials = Utils.maybeSetInitials(holder.profile_image, worker);
        K.loadImageFromUrl(worker.getAvatar_url(), initials, holder.profile_image, Constants.defaultAvatar());

        final Jobs_Model workerJob = getWorkerJobModel(worker.getJob_id());

        // Only one of the three pay editors is left visible, depending on the job's payment
        // scheme; the label next to it names the unit in use.
        if (workerJob.getPayment_scheme() == PaymentScheme.lumpsum) {

            holder.jobPayRateScheme.setText(context.getString(R.string.status_label));
            holder.lumpsumPayRate.setVisibility(View.VISIBLE);
            // Setting the lumpsum status needs a time sheet, because setPreSelectedLumpsumStatus
            // reads its first segment.
            if (worker.getTimeSheet() != null) {
                int index = setPreSelectedLumpsumStatus(worker, checkedIn);
                holder.lumpsumPayRate.setSelection(index);
            }
            holder.daysPayRate.setVisibility(View.GONE);
            holder.lumpsumPayRate.setVisibility(View.VISIBLE);
            holder.jobPayRate.setVisibility(View.GONE);

        } else if (workerJob.getPayment_scheme() == PaymentScheme.daily) {

            holder.jobPayRateScheme.setText(context.getString(R.string.days_scheme));
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.daysPayRate.setVisibility(View.VISIBLE);
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.jobPayRate.setVisibility(View.GONE);
            // Preselects the day fraction from hours, for example 3 hours with 8 hours per day
            // selects index 2.
            holder.daysPayRate.setSelection(setPreSelectedTimeForDailyScheme(worker, workerJob.getHours_per_day()));

        } else if (workerJob.getPayment_scheme() == PaymentScheme.hourly) {

            holder.jobPayRateScheme.setText(context.getString(R.string.hours));
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.daysPayRate.setVisibility(View.GONE);
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.jobPayRate.setVisibility(View.VISIBLE);
            // Fills the field with validated hours when present, else clocked hours.
            setPreSelectedTimeForHourlyScheme(holder, worker);

        } else if (workerJob.getPayment_scheme() == PaymentScheme.piecework) {

            // Label is the piecework unit name looked up from the session list, or empty text when
            // the unit id is not found.
            holder.jobPayRateScheme.setText(getPieceWorkName(workerJob.getPiecework_unit_id()));
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.daysPayRate.setVisibility(View.GONE);
            holder.lumpsumPayRate.setVisibility(View.GONE);
            holder.jobPayRate.setVisibility(View.VISIBLE);
            setNumberOfLotsCompleted(holder, worker);
        }

        // Opens the worker's timesheet screen with job id, user id and full name as extras.
        holder.itemView.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {
                Intent timeSheetIntent = Utils.Intent(context, WorkerTimeSheet.class);
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.job_id, workerJob.getId().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.user_id, worker.getUser_id().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.name, name);

                Utils.startActivity(context, timeSheetIntent);

            }
        });

        // Edits are refused for workers with no hours today and for workers still clocked in. In
        // the second case, the checkbox is also cleared.
        holder.jobPayRate.setOnClickListener(IbuildClickListener.wrap(view -> {

            if (worker.getHours_today() <= 0) {
                Utils.toast(context, context.getString(R.string.no_clocked_time));
            } else if (worker.getTimeSheet() != null && worker.getTimeSheet().getActiveTimeSheetSegment() != null) {
                Utils.toast(context, context.getString(R.string.worker_is_clocked_in));
                holder.checkBox.setChecked(false);
            } else {
                List<Jobs_Model> jobs = new ArrayList<>();
                jobs.add(workerJob);
                // startEdition selects this worker before the listener is asked to edit, so the
                // listener sees the worker in the selection. The type string tells the listener
                // which value is being edited.
                if (workerJob.getPayment_scheme() == PaymentScheme.hourly) {
                    startEdition(worker, pos);
                    workerListener.singleWorkerTimeSheetEdition(jobs, "time", 1);
                }
                if (workerJob.getPayment_scheme() == PaymentScheme.piecework) {
                    startEdition(worker, pos);
                    workerListener.singleWorkerTimeSheetEdition(jobs, "piecework", 1);
                }
            }

        }, this, holder, worker));

        // The spinner position is passed as the new value for a "days" edit.
        holder.daysPayRate.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips positions equal to the computed preselection, so the setSelection made
                // while binding does not send an edit back.
                if (worker.getTimeSheet() != null && position != setPreSelectedTimeForDailyScheme(worker, workerJob.getHours_per_day())) {
                    List<Jobs_Model> jobs = new ArrayList<>();
                    jobs.add(workerJob);
                    workerListener.singleWorkerTimeSheetEdition(jobs, "days", position);
                }
            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {

            }
        });

        holder.lumpsumPayRate.setOnItemSelectedListener(new IbuildOnItemSelectedListener(this) {
            @Override
            public void ItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same guard as the daily spinner: the listener only hears about a lumpsum status
                // that differs from the one derived from the first segment.
                if (worker.getTimeSheet() != null && position != setPreSelectedLumpsumStatus(worker, checkedIn)) {


                    List<Jobs_Model> jobs = new ArrayList<>();
                    jobs.add(workerJob);

                    workerListener.singleWorkerTimeSheetEdition(jobs, "lumpsum", position);
                }
            }

            @Override
            public void NothingSelected(AdapterView<?> parent) {

            }
        });

        // Unlike the attendance row, a worker with no hours today cannot be selected here; the box
        // is forced back to unchecked.
        holder.checkBox.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {
                // A worker with zero or negative hours today has nothing to edit or pay, so
                // selection is refused.
                if (worker.getHours_today() <= 0) {
                    Utils.toast(context, context.getString(R.string.no_clocked_time));
                    holder.checkBox.setChecked(false);
                } else {

                    if (selected) {
                        removeSelection(worker, false);
                    } else {
                        addSelection(worker);
                    }

                    notifyItemChanged(pos);

                    workerListener.selectionChanged();
                }
            }
        });

        // Pay editors are locked for workers with no hours today; disablePayRate also removes the
        // text field's key listener.
        if (worker.getHours_today() <= 0) {
            disablePayRate(holder.jobPayRate);
            holder.daysPayRate.setEnabled(false);
            holder.lumpsumPayRate.setEnabled(false);
        } else {
            holder.jobPayRate.setEnabled(true);
            holder.daysPayRate.setEnabled(true);
            holder.lumpsumPayRate.setEnabled(true);
        }
    }

    /**
     * Payment rows show hours worked, hours validated, the pay amount and a paid or pending status
     * based on segment approvals.
     */
    private void bindPayments(PaymentHolder holder, int pos) {

        final Worker_Attendance worker = workers.get(pos);
        final boolean selected = worker.getSelected();
        final boolean checkedIn = isClockedIn(worker);
        // Despite the name, this is true when no segment is validated, so !workerClocked below
        // means at least one segment is validated.
        final boolean workerClocked = workerHasValidatedTimeSheets(worker);
        final TimeSheet timeSheet = worker.getTimeSheet();
        final Jobs_Model workerJob = getWorkerJobModel(worker.getJob_id());

        final String name = String.format("%s %s", worker.getFirst_name(), worker.getLast_name());
        holder.worker_name.setText(name);
        if (zombie && timeSheet != null) {
            holder.hours_worked.setText(R.string.active);
            holder.hours_validated.setText("");
        } else {

            holder.hours_worked.setText(checkedIn ? context.getString(R.string.active) : context.getString(R.string.hours_clocked, AppConfig.format("%.1f", worker.getHours_today())));
            // Validated hours override worked hours only for daily and hourly jobs.
            double hoursValidated = getValidatedHoursForBindPayments(worker);

            // Clocked-in workers hide the validated-hours line, since their shift is still
            // running.
            holder.hours_validated.setVisibility(checkedIn ? View.GONE : View.VISIBLE);

            holder.hours_validated.setText(checkedIn ? context.getString(R.string.active) : context.getString(R.string.hours_validated, AppConfig.format("%.1f", hoursValidated)));
        }

        // Pay and approval status are shown only for a worker with a time sheet who is not clocked
        // in and has at least one validated segment.
        if (worker.getTimeSheet() != null && !checkedIn && !workerClocked) {

            if (workerJob != null && workerJob.getPayment_scheme() == PaymentScheme.lumpsum && !lumpsumWorkerCompletedJob(worker)) {

                holder.workers_pay.setText(worker.getTimeSheet().getTotalPay().prettyString());
            } else {
                holder.workers_pay.setText(worker.getTimeSheet().getTotalPay().prettyString());
            }

            // Paid only when every segment is approved; the result is also written back onto the
            // time sheet.
            boolean isApproved = isBulkApproved(worker.getTimeSheet());

            // Stores the computed approval on the shared time sheet object, so code that holds the
            // same object reads this value.
            worker.getTimeSheet().setBulkApproved(isApproved);

            holder.workers_payment_status.setText(isApproved ? R.string.paid : R.string.pending);
            holder.workers_payment_status.setTextColor(isApproved ? ContextCompat.getColor(context, R.color.greenDark) : ContextCompat.getColor(context, R.color.pending_payments));
        } else {
            // Workers without a payable time sheet show a zero amount in the job's currency and a
            // pending status.
            holder.workers_pay.setText(CurrencyQuantity.prettyString(Utils.BD_ZERO, workerJob.getCurrency()));
            holder.workers_payment_status.setText(R.string.pending);
            holder.hours_validated.setVisibility(View.GONE);
            holder.workers_payment_status.setTextColor(ContextCompat.getColor(context, R.color.pending_payments));
        }

        holder.checkBox.setChecked(selected);

        final String initials = Utils.maybeSetInitials(holder.profile_image, worker);
        K.loadImageFromUrl(worker.getAvatar_url(), initials, holder.profile_image, Constants.defaultAvatar());

        holder.itemView.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {
                Intent timeSheetIntent = Utils.Intent(context, WorkerTimeSheet.class);
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.job_id, workerJob.getId().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.user_id, worker.getUser_id().val());
                Utils.putIntentExtra(timeSheetIntent, ExtrasTag.name, name);

                Utils.startActivity(context, timeSheetIntent);
            }
        });


        // Same selection rule as time sheet rows, but the box is not forced back to unchecked.
        holder.checkBox.setOnClickListener(new IbuildClickListener(this, holder, worker) {
            @Override
            protected void Click(View v) {
                if (worker.getHours_today() <= 0) {
                    Utils.toast(context, context.getString(R.string.no_clocked_time));
                } else {

                    if (selected) {
                        removeSelection(worker, false);
                    } else {
                        addSelection(worker);
                    }

                    notifyItemChanged(pos);

                    workerListener.selectionChanged();
                }
            }
        });

    }

    /**
     * Selects the worker, redraws the row and notifies the listener in that order, so the
     * selection is updated before the edit request that follows.
     */
    private void startEdition(Worker_Attendance worker, int pos) {
        addSelection(worker);
        notifyItemChanged(pos);

        workerListener.selectionChanged();

    }

    /**
     * Example: 7.5 worked and 8 validated gives 8 for a daily job, and 7.5 for a piecework job.
     * For a daily job with 0 validated, the result falls back to 7.5.
     */
    private double getValidatedHoursForBindPayments(Worker_Attendance worker) {
        double validated;
        double worked = worker.getHours_today();
        final Jobs_Model workerJob = getWorkerJobModel(worker.getJob_id());
        // Piecework and lumpsum jobs ignore validated hours and report clocked hours.
        if (workerJob.getPayment_scheme() == PaymentScheme.piecework || workerJob.getPayment_scheme() == PaymentScheme.lumpsum) {
            validated = worked;
        } else {
            validated = worked;
            double hoursValidated = worker.getValidated_hours_today();
            // Zero means no validated hours were recorded, so clocked hours are used instead.
            if (hoursValidated != 0) {
                validated = hoursValidated;
            }
        }
        return validated;
    }


    /**
     * A time sheet with an empty segment list counts as approved, because the loop never finds an
     * unapproved segment.
     */
    private boolean isBulkApproved(TimeSheet timeSheet) {
        // A missing time sheet or segment list means not approved.
        if (timeSheet == null || timeSheet.getTimeSheetSegments() == null) return false;
        for (TimeSheetSegment segment : timeSheet.getTimeSheetSegments()) {
            if (!segment.isApproved()) {
                return false;

            }
        }
        return true;
    }

    /**
     * Returns true when there is no time sheet, when a segment is still active, or when no segment
     * is validated. It returns false once any segment is validated.
     */
    private boolean workerHasValidatedTimeSheets(Worker_Attendance worker_attendance) {

        List<Boolean> status = new ArrayList<>();

        if (worker_attendance.getTimeSheet() != null && worker_attendance.getTimeSheet().getActiveTimeSheetSegment() == null) {

            for (TimeSheetSegment segment : worker_attendance.getTimeSheet().getTimeSheetSegments()) {
                if (segment.isValidated()) {
                    status.add(true);
                }

            }
        }
        // The list only collects hits, so empty means no validated segment was found.
        return status.isEmpty();
    }

    /**
     * Returns true when no finished segment has completed status, including when there is no time
     * sheet or a segment is still active.
     */
    private boolean lumpsumWorkerCompletedJob(Worker_Attendance worker_attendance) {

        List<Boolean> status = new ArrayList<>();

        if (worker_attendance.getTimeSheet() != null && worker_attendance.getTimeSheet().getActiveTimeSheetSegment() == null) {

            for (TimeSheetSegment segment : worker_attendance.getTimeSheet().getTimeSheetSegments()) {
                if (segment.getLumpsumWorkCompletionStatus() == LumpsumJobStatus.completed) {
                    status.add(true);
                }

            }
        }
        // An empty list means no completed segment was seen.
        return status.isEmpty();
    }

    /**
     * Parses the session's piecework unit JSON on every call, so each piecework row redoes this
     * work while binding.
     */
    private List<Piecework> getSupportedPieceWorkUnits() {
        List<Piecework> pieceworks = new ArrayList<>();

        JSONObject piecework = session.getPieceWorkUnits();

        try {
            // Expects an object with a "data" array whose items Piecework.fromJson can read.
            JSONArray array = piecework.getJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                Piecework unit = Piecework.fromJson(array.getJSONObject(i));
                pieceworks.add(unit);
            }
        } catch (JSONException e) {
            // On a parse error, the units parsed so far are still returned; the error is reported
            // unless Utils.unattached says it should be skipped.
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, context, this, piecework);
            }
        }
        return pieceworks;
    }

    /**
     * The first unit whose id equals the given id supplies the name.
     */
    private String getPieceWorkName(ID.PieceworkUnit piecework_unit_name_id) {

        String pieceWorkName = "";

        List<Piecework> pieceworks = getSupportedPieceWorkUnits();

        for (Piecework piecework : pieceworks) {
            if (piecework.getId().equals(piecework_unit_name_id)) {
                pieceWorkName = piecework.getName();
                break;
            }
        }

        // Empty when no unit matches, so the label shows no text.
        return pieceWorkName;
    }

    /**
     * Shows the "validated" badge only when there is a time sheet, no segment is active, at least
     * one segment exists and every segment is validated. Otherwise the badge is hidden.
     */
    private void renderValidatedTimeSheets(TimeSheetHolder timeSheetHolder, Worker_Attendance worker_attendance) {

        List<Boolean> status = new ArrayList<>();
        List<Boolean> unvalidated = new ArrayList<>();

        if (worker_attendance.getTimeSheet() != null && worker_attendance.getTimeSheet().getActiveTimeSheetSegment() == null) {

            for (TimeSheetSegment segment : worker_attendance.getTimeSheet().getTimeSheetSegments()) {
                if (segment.isValidated()) {
                    status.add(true);

                } else {
                    unvalidated.add(false);
                }
            }
        }

        // A time sheet with no segments keeps both lists empty and so hides the badge.
        if (!status.isEmpty() && unvalidated.isEmpty()) {
            timeSheetHolder.validationStatus.setVisibility(View.VISIBLE);
            timeSheetHolder.validationStatus.setText(context.getString(R.string.validated));
        } else {
            timeSheetHolder.validationStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the field read-only and hides its cursor; removing the key listener blocks text input.
     */
    private void disablePayRate(EditText editText) {

        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        // With no key listener, the field no longer accepts typed text.
        editText.setKeyListener(null);
    }

    /**
     * 0 - Default
     * 1 - In-progress
     * 2 - Completed
     *
     * @param worker
     * @param checkedIn
     * @return
     */
    private int setPreSelectedLumpsumStatus(Worker_Attendance worker, boolean checkedIn) {

        // Only the first segment is read, so the time sheet must hold at least one segment.
        List<TimeSheetSegment> timeSheetSegments = worker.getTimeSheet().getTimeSheetSegments();
        TimeSheetSegment lumpSumTimeSheetSegment = timeSheetSegments.get(0);

        if (lumpSumTimeSheetSegment.getLumpsumWorkCompletionStatus() != null) {
            if (lumpSumTimeSheetSegment.getLumpsumWorkCompletionStatus() == LumpsumJobStatus.in_progress) {
                return 1;
            } else if (lumpSumTimeSheetSegment.getLumpsumWorkCompletionStatus() == LumpsumJobStatus.completed) {
                return 2;
            } else {
                return 0;
            }

        } else {
            // With no stored status, a clocked-in worker shows in-progress (1) and anyone else
            // shows completed (2).
            return checkedIn ? 1 : 2;
        }

    }

    /**
     * Hourly scheme
     *
     * @param holder
     * @param worker
     */
    private void setPreSelectedTimeForHourlyScheme(TimeSheetHolder holder, Worker_Attendance worker) {

        // From clock in and clock out times in the day

        double hours_today = worker.getHours_today();

        // A value of 0.0 is treated as "not validated yet".
        double validation_hours = worker.getValidated_hours_today();

        // Example: 6.0 clocked and 0.0 validated shows "6.0"; with 5.5 validated, it shows "5.5".
        double hours = validation_hours == 0.0 ? hours_today : validation_hours;

        holder.jobPayRate.setText(AppConfig.format("%.1f", hours));

        // Not focusable, so a tap reaches the click listener instead of opening the keyboard.
        holder.jobPayRate.setFocusable(false);

    }

    /**
     * Daily scheme
     *
     * @param worker
     * @param jobHoursPerDay
     * @return
     */
    private int setPreSelectedTimeForDailyScheme(Worker_Attendance worker, Double jobHoursPerDay) {

        /**
         * Extract hours from clock in and clock out times
         * divide by four
         * divide by two
         * hours per day
         */

        double hours_today = worker.getHours_today();

        // Validated hours win over clocked hours when non-zero; the same rule is used by the
        // hourly and payment views.
        double validation_hours = worker.getValidated_hours_today();

        double hours;
        int dayRanking;

        // Both branches map their hours to a spinner index with the same job hours per day.
        if (validation_hours == 0.0) {
            hours = hours_today;
            dayRanking = determineDayToBeSelected(hours, jobHoursPerDay);
        } else {
            hours = validation_hours;
            dayRanking = determineDayToBeSelected(hours, jobHoursPerDay);
        }

        return dayRanking;
    }

    /**
     * Maps hours to a spinner index using fractions of the job's hours per day. With 8 hours per
     * day (quarter 2): 1.5 gives 1, 3 or 5 gives 2, 8 or more gives 3, and 0 gives 0.
     * jobHoursPerDay is unboxed, so it must not be null.
     */
    private int determineDayToBeSelected(double hours, Double jobHoursPerDay) {

        double quarterDay = jobHoursPerDay / 4D;
        double fullDay = jobHoursPerDay;

        // Zero or negative hours fall through every test and give index 0.
        return hours > 0d && hours <= quarterDay ? 1 :
                hours > quarterDay && hours < fullDay ? 2 :
                        hours >= fullDay ? 3 : 0;

    }

    /**
     * Get number of lots completed and show it
     *
     * @param holder
     * @param worker
     */

    private void setNumberOfLotsCompleted(TimeSheetHolder holder, Worker_Attendance worker) {
        // Rows without a time sheet keep whatever text the field already holds.
        if (worker.getTimeSheet() != null) {
            String numberOfLotsDelivered = "";

            // The last segment with a non-null lot count wins; if no segment has one, the text is
            // empty.
            for (TimeSheetSegment segment : worker.getTimeSheet().getTimeSheetSegments()) {
                if (segment.getNumberOfLotsDelivered() != null) {
                    numberOfLotsDelivered = "" + segment.getNumberOfLotsDelivered();
                }
            }

            // Shows the lot count as text; the field is made non-focusable so taps go to its click
            // listener.
            holder.jobPayRate.setText(numberOfLotsDelivered);
            holder.jobPayRate.setFocusable(false);

        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the current workers list.
        return workers.size();
    }

    /**
     * The adapter's callbacks to its host.
     */
    public interface WorkerListener {

        void onClockIn(Worker_Attendance... workers);

        void onClockOut(Worker_Attendance... workers);

        void onSelected(int position);

        void onClick(int position);

        void selectionChanged();

        /**
         * type is one of "time", "piecework", "days" or "lumpsum". For the spinners, position is
         * the chosen index; the text-field edits pass 1.
         */
        void singleWorkerTimeSheetEdition(List<Jobs_Model> selectedJobs, String type, int position);

        /**
         * Receives the whole list after a selected flag changes; the flags on its entries are the
         * selection state.
         */
        void onSelectionUpdated(List<Worker_Attendance> workers);
    }

    /**
     * Holds the views of an attendance row, including the clock toggle.
     */
    public class Holder extends RecyclerView.ViewHolder {

        TextView worker_name, hours_worked;
        AppCompatCheckBox checkBox;
        ToggleButton button;
        CircleImageView profile_image;

        public Holder(View itemView) {
            super(itemView);

            worker_name = itemView.findViewById(R.id.txt_fullname);
            hours_worked = itemView.findViewById(R.id.txtHoursWorked);
            checkBox = itemView.findViewById(R.id.checkbox);
            button = itemView.findViewById(R.id.button);
            profile_image = itemView.findViewById(R.id.circleImageView);

            // zombie is read when the holder is created, so it must be set before rows are created
            // to hide the toggle.
            if (zombie) {
                button.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds the views of a time sheet row: the validation badge, the text field for hourly or
     * piecework values, and spinners for lumpsum status and day fractions.
     */
    public class TimeSheetHolder extends RecyclerView.ViewHolder {

        TextView worker_name, hours_worked, jobPayRateScheme, validationStatus;
        EditText jobPayRate;
        AppCompatCheckBox checkBox;
        CircleImageView profile_image;
        Spinner lumpsumPayRate, daysPayRate;

        public TimeSheetHolder(View itemView) {
            super(itemView);

            worker_name = itemView.findViewById(R.id.txt_fullname);
            hours_worked = itemView.findViewById(R.id.txtHoursWorked);
            checkBox = itemView.findViewById(R.id.checkbox);
            profile_image = itemView.findViewById(R.id.circleImageView);
            hours_worked = itemView.findViewById(R.id.txtHoursWorked);
            jobPayRateScheme = itemView.findViewById(R.id.job_pay_rate_scheme);
            lumpsumPayRate = itemView.findViewById(R.id.lumpsum_pay_rate);
            daysPayRate = itemView.findViewById(R.id.days_pay_rate);
            jobPayRate = itemView.findViewById(R.id.job_pay_rate);
            validationStatus = itemView.findViewById(R.id.validation_status);

        }
    }

    /**
     * Holds the views of a payment row, including the validated hours, the pay amount and the
     * payment status.
     */
    public class PaymentHolder extends RecyclerView.ViewHolder {

        TextView worker_name, hours_worked, hours_validated, workers_pay, workers_payment_status;
        AppCompatCheckBox checkBox;
        CircleImageView profile_image;

        public PaymentHolder(View itemView) {
            super(itemView);

            worker_name = itemView.findViewById(R.id.txt_fullname);
            hours_worked = itemView.findViewById(R.id.txtHoursWorked);
            checkBox = itemView.findViewById(R.id.checkbox);
            profile_image = itemView.findViewById(R.id.circleImageView);
            hours_worked = itemView.findViewById(R.id.txtHoursWorked);
            hours_validated = itemView.findViewById(R.id.txtHoursValidated);
            workers_pay = itemView.findViewById(R.id.workers_pay);
            workers_payment_status = itemView.findViewById(R.id.workers_payment_status);
        }
    }

    /**
     * Position is ignored; the whole list shares one type, and a type outside the three known
     * values gives -1.
     */
    @Override
    public int getItemViewType(int position) {

        if (timeSheetItemType == TimeSheetItemType.ATTENDANCE) {
            return TYPE_ATTENDANCE;
        } else if (timeSheetItemType == TimeSheetItemType.TIMESHEETS) {
            return TYPE_TIMESHEETS;
        } else if (timeSheetItemType == TimeSheetItemType.PAYMENTS) {
            return TYPE_PAYMENTS;
        }

        return -1;
    }

    /**
     * Returns the first job whose id matches by is, or null when no job in jobsList matches.
     */
    private Jobs_Model getWorkerJobModel(ID.Job jobId) {
        Jobs_Model jobModel = null;
        for (Jobs_Model model : jobsList) {
            if (model.getId().is(jobId)) {
                jobModel = model;
                break;
            }
        }
        return jobModel;
    }
}
