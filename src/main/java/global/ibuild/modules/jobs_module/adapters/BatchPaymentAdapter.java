/*
 * Lists time sheets for batch payment, one row per sheet, showing the worker's name, hours worked,
 * total pay, and skill with the job's experience level. Each row also has a star rating bar. Star
 * ratings are stored in a map keyed by worker user ID rather than in the recycled rows, so
 * getRating can read any worker's stars whether or not the row is on screen.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.jobs_module.models.TimeSheet;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchPaymentAdapter extends RecyclerView.Adapter<BatchPaymentAdapter.Holder> {

    private Context context;
    private LayoutInflater inflater;
    private List<TimeSheet> items = new ArrayList<>();
    // Each worker's stars, kept here because rows scrolled away are recycled for other workers
    private final Map<ID.User, Float> ratings = new HashMap<>();

    /**
     * The sheets are copied into the adapter's own list; a null argument leaves the list empty.
     */
    public BatchPaymentAdapter(Context context, List<TimeSheet> timeSheets) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if (timeSheets != null) items.addAll(timeSheets);
    }

    public List<TimeSheet> getItems() {
        return items;
    }

    /**
     * Replaces the list reference without copying and redraws every row; the ratings map is kept,
     * so stars stay attached to user IDs that appear again.
     */
    public void setItems(List<TimeSheet> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.list_row_rate__approve, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TimeSheet sheet = items.get(position);
        holder.worker_name.setText(
                String.format("%s %s", sheet.getUser().getFirst_name(), sheet.getUser().getLast_name())
        );
        // Hours are printed with one decimal place through AppConfig.format and the %.1f pattern,
        // and the bold label comes from a string resource.
        String string = String.format("<b>%s:</b> %s Hours", context.getString(R.string.hours_worked_button), AppConfig.format("%.1f",sheet.getTotalDuration(true)));
        holder.hours_worked.setText(Html.fromHtml(string));
        String pay = sheet.getTotalPay().prettyString();
        string = String.format("<b>%s:</b> %s", context.getString(R.string.total_pay), pay);
        holder.total_pay.setText(Html.fromHtml(string));
        holder.skill.setText(String.format("%s - %s", sheet.getSkill().getName(), sheet.getJob().getExperience()));
        holder.ratingBar.setTag(sheet.getUser_id());
        // The new listener must be set before setRating. setRating can fire the listener, and the
        // old listener would then store this worker's value under the previous row's user ID; in
        // this order it writes the worker's own value back under the correct key.
        holder.ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> ratings.put(sheet.getUser_id(), rating));
        holder.ratingBar.setRating(getRating(sheet.getUser_id()));
    }

    /**
     * The stars given to a worker, on screen or not; 0 when none were given.
     */
    public float getRating(ID.User workerId) {
        Float rating = ratings.get(workerId);
        return rating == null ? 0 : rating;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView worker_name;
        TextView hours_worked;
        TextView skill;
        TextView total_pay;
        AppCompatRatingBar ratingBar;

        Holder(View itemView) {
            super(itemView);
            worker_name  = itemView.findViewById(R.id.worker_name);
            hours_worked = itemView.findViewById(R.id.hours_worked);
            skill        = itemView.findViewById(R.id.skill);
            total_pay    = itemView.findViewById(R.id.total_pay);
            ratingBar    = itemView.findViewById(R.id.ratingBar);
        }
    }
}
