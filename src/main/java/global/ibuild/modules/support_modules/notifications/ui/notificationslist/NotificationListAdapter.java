package global.ibuild.modules.support_modules.notifications.ui.notificationslist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.modules.shared_files.OnclickRecyclerListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.notifications.models.Notification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds Notification rows. It shows an unread marker only when the status string equals "unread".
 */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {
    private List<Notification> notifications;
    private OnclickRecyclerListener recyclerListener;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView dateTime;
        TextView description;
        TextView status;

        /**
         * The listener is held weakly so row holders do not keep it, or anything it captures,
         * alive.
         */
        private WeakReference<OnclickRecyclerListener> listenerWeakReference;

        ViewHolder(@NonNull View itemView, OnclickRecyclerListener listener) {
            super(itemView);
            listenerWeakReference = new WeakReference<>(listener);

            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_details);
            dateTime = itemView.findViewById(R.id.item_date);
            status = itemView.findViewById(R.id.item_status);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is detached or a
            // layout is pending. The value goes to the listener unchecked.
            listenerWeakReference.get().onClickListener(getAdapterPosition());
        }
    }

     /**
      * The caller's list is stored as given, not copied. Until setData runs, the adapter reads the
      * same list object the caller holds.
      */
     NotificationListAdapter(List<Notification> notifications, OnclickRecyclerListener recyclerListener) {
        this.recyclerListener = recyclerListener;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_row_all_notifications, parent, false);
        return new ViewHolder(view, recyclerListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification clicked = notifications.get(position);
        // Expects a non-null title. The "iBUILD - " prefix is stripped wherever it occurs. For
        // example, "iBUILD - New task" shows as "New task".
        String title = clicked.getTitle().replace("iBUILD - ","");
        holder.title.setText(title);
        holder.description.setText(clicked.getMessage());
        holder.dateTime.setText(Utils.mediumDateTimeFormattedString(clicked.getCreated_at()));
        // Visibility is reset on every bind because holders are recycled. Without the reset, a row
        // would keep the previous item's marker.
        holder.status.setVisibility(View.VISIBLE);
        String unread = NotificationsListFragment.states.unread.toString();
        // A null or any non-"unread" status hides the marker.
        if (!unread.equals(clicked.getStatus())){
            holder.status.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null backing list counts as zero rows instead of failing.
        return notifications != null ? notifications.size(): 0;
    }

    /**
     * Replaces the contents in place rather than swapping the reference. A null argument empties
     * the list. The adapter keeps its own list, so later reassignment of the caller's variable
     * does not affect it.
     */
    public void setData(List<Notification> notifications){
        if (notifications == null){
            notifications = new ArrayList<>();
        }
        if (this.notifications == null){
            this.notifications = new ArrayList<>();
        }
        this.notifications.clear();
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }
}
