/*
 * Binds the detail rows of one timesheet group inside a folding cell. Each row model's type picks
 * which of four sections is visible (payment, status, values or clock), while the other text,
 * checkbox, spinner and image fields are filled for every row. Checkbox, clock button, value field
 * and status spinner actions are sent to a TimesheetActionListener with the group position fixed
 * when the adapter is built and the row's current adapter position; spinner selections also pass
 * the chosen index. Each holder keeps the listener through a weak reference.
 */
package global.ibuild.modules.timesheets_module.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDButton;
import global.ibuild.modules.timesheets_module.ui.foldingsheets.FoldingCell;
import global.ibuild.modules.timesheets_module.ui.models.TimesheetRowModel;
import global.ibuild.modules.timesheets_module.ui.models.Type;
import global.ibuild.modules.timesheets_module.ui.utils.TimesheetActionListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class TimeSheetRowsAdapter extends RecyclerView.Adapter<TimeSheetRowsAdapter.MyViewHolder> {
    private List<TimesheetRowModel> modelList;
    private TimesheetActionListener listener;
    private Context context;
    /**
     * Position of the owning group in the outer list; set once per adapter and copied into every
     * holder it creates.
     */
    private int basePosition;

    public  TimeSheetRowsAdapter(Context context, List<TimesheetRowModel> models, int basePosition, TimesheetActionListener listener){
        this.context = context;
        this.modelList = models;
        this.basePosition = basePosition;
        this.listener =listener;

    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timesheet_row_detail_item, parent, false);

        // Holders are given the group position and listener at creation, so a holder always
        // reports the group of the adapter that made it.
        return new TimeSheetRowsAdapter.MyViewHolder(itemView,basePosition,listener);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        TimesheetRowModel model = modelList.get(position);
        // The four checks are independent; a type matching none of them leaves section visibility
        // as the recycled view last had it.
        if (model.getType() == Type.TYPE_PAYMENT) {
            holder.linearPayments.setVisibility(View.VISIBLE);
            holder.linaerValues.setVisibility(View.GONE);
            holder.linearStatus.setVisibility(View.GONE);
            holder.rowBtnClock.setVisibility(View.GONE);

        }
        if (model.getType() == Type.TYPE_STATUS) {
            holder.linearPayments.setVisibility(View.GONE);
            holder.linaerValues.setVisibility(View.GONE);
            holder.linearStatus.setVisibility(View.VISIBLE);
            holder.rowBtnClock.setVisibility(View.GONE);

        }
        if (model.getType() == Type.TYPE_VALUES) {
            holder.linearPayments.setVisibility(View.GONE);
            holder.linaerValues.setVisibility(View.VISIBLE);
            holder.linearStatus.setVisibility(View.GONE);
            holder.rowBtnClock.setVisibility(View.GONE);

        }
        if (model.getType() == Type.TYPE_CLOCK) {
            holder.linearPayments.setVisibility(View.GONE);
            holder.linaerValues.setVisibility(View.GONE);
            holder.linearStatus.setVisibility(View.GONE);
            holder.rowBtnClock.setVisibility(View.VISIBLE);

        }
        // These fields are set whatever the type, including those in hidden sections, so reused
        // views take on this row's values.
        holder.rowBtnClock.setText(model.getClockLabel());
        holder.rowEdtValue.setText(model.getTxtValue());
        holder.rowTxtLable.setText(model.getTxtValue());
        holder.rowTxtPayementStatus.setText(model.getPaymentStatus());
        holder.rowTxtPaymentValue.setText(model.getPaymentValue());
        holder.rowTxtStatusLabel.setText(model.getStatusLabel());
        // Picasso loads the profile image asynchronously into the image view.
        Utils.getPicasso(context).load(model.getProfileImage()).into(holder.profile);

        try{
            // The spinner gets a new adapter only when titles exist; otherwise it keeps whatever
            // adapter it had before. Exceptions here are reported, and binding of the later fields
            // still runs.
            if (model.getStatusTitles()!=null){
                ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, model.getStatusTitles());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.rowStatusSpinner.setAdapter(adapter);
                // Setting the selection here can reach onItemSelected, so the listener may get
                // onSpinnerAction during binding as well as on a user choice.
                holder.rowStatusSpinner.setSelection(model.getStatusPos());
            }
        }catch (Exception exception){
            ExceptionHandler.handleAndContinue(exception,"");
        }
        // Set outside the try block, so enabled and checked states are applied even when no titles
        // were given.
        holder.rowStatusSpinner.setEnabled(model.isSpinnerble());
        holder.select.setChecked(model.isIsselected());
        holder.select.setEnabled(model.isSelectable());
        holder.rowName.setText(model.getName());
        holder.rowTxt1.setText(model.getTxt1());
        holder.rowTxt2.setText(model.getTxt2());
    }

    @Override
    public int getItemCount() {
        if (modelList!=null){
            return  modelList.size();
        }else{
            return 0;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener {
        private android.widget.ImageView profile;
        private CheckBox select;
        private iBUILDButton rowBtnClock;
        private  TextView rowTxtLable;
        private  TextView rowEdtValue;
        private  TextView rowTxtPaymentValue;
        private  TextView rowTxtPayementStatus;
        private  TextView rowTxtStatusLabel;
        private  TextView rowName;
        private  TextView rowTxt1;
        private  TextView rowTxt2;
        private FoldingCell foldingCell;
        private LinearLayout linearPayments;
        private LinearLayout linaerValues;
        private LinearLayout linearStatus;
        private Spinner rowStatusSpinner;
        private int basePosition;
        /**
         * Held weakly, so holders do not keep the listener reachable.
         */
        private WeakReference<TimesheetActionListener> listenerWeakReference ;

        public MyViewHolder(View itemView, int basePosition, TimesheetActionListener listener) {
            super(itemView);
            listenerWeakReference = new WeakReference<>(listener);
            profile = itemView.findViewById(R.id.image);
            this.basePosition = basePosition;
            linaerValues = itemView.findViewById(R.id.linear_values);
            linearPayments = itemView.findViewById(R.id.linear_payments);
            linearStatus = itemView.findViewById(R.id.linear_status);
            select = itemView.findViewById(R.id.checkbox);
            rowName = itemView.findViewById(R.id.names);
            rowTxt1 = itemView.findViewById(R.id.txt1);
            rowTxt2 = itemView.findViewById(R.id.txt2);
            rowBtnClock = itemView.findViewById(R.id.clockBtn);
            rowTxtLable = itemView.findViewById(R.id.txtLabel);
            rowEdtValue = itemView.findViewById(R.id.edtValue);
            rowTxtPaymentValue = itemView.findViewById(R.id.txtPaymentValue);
            rowTxtPayementStatus = itemView.findViewById(R.id.txtPaymentStatus);
            rowTxtStatusLabel = itemView.findViewById(R.id.txtStatusLabel);
            rowStatusSpinner = itemView.findViewById(R.id.statusSpinner);
            // The holder itself handles clicks for three views; onClick tells them apart by view
            // id.
            select.setOnClickListener(this);
            rowBtnClock.setOnClickListener(this);
            rowEdtValue.setOnClickListener(this);
            // Spinner selections are routed through the Utils helper to this holder's
            // onItemSelected.
            Utils.setOnItemSelectedListener(rowStatusSpinner,this);
        }

        @Override
        public void onClick(View v) {
            // Each callback gets the group position then the row position; a checkbox click in the
            // third row of group 1 calls onCheckAction(1, 2).
            if (v.getId() == R.id.checkbox){
                listenerWeakReference.get().onCheckAction(basePosition,getAdapterPosition());
            }
            if (v.getId() == R.id.clockBtn){
                listenerWeakReference.get().onClockAction(basePosition,getAdapterPosition());
            }
            if (v.getId() == R.id.edtValue){
                listenerWeakReference.get().onEditValue(basePosition,getAdapterPosition());
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the index of the selected entry in the row's status titles, passed after
                // the two positions.
                if (adapterView.getId() == R.id.statusSpinner) {
                    listenerWeakReference.get().onSpinnerAction(basePosition, getAdapterPosition(), i);
                }

        }

        /**
         * Losing the selection sends nothing to the listener.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
