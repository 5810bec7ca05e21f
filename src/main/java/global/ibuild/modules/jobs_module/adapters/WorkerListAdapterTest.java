/*
 * RecyclerView adapter typed to WorkersListAdapters.Holder. The constructor uses only the context
 * argument, to create a LayoutInflater. getItemCount reports the size of favoriteUserModel, which
 * starts as an empty list; onCreateViewHolder returns null and onBindViewHolder has an empty body.
 */
package global.ibuild.modules.jobs_module.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.modules.shared_files.models.FavoriteUserModel;
import global.ibuild.modules.shared_files.models.UserModel;

import java.util.ArrayList;
import java.util.List;

public class WorkerListAdapterTest extends RecyclerView.Adapter<WorkersListAdapters.Holder> {
    private LayoutInflater inflater;
    /**
     * Package-private, so code in the same package can replace or fill the list that getItemCount
     * counts.
     */
    List<UserModel> favoriteUserModel = new ArrayList<>();
    private Boolean viewAll = false;
    public WorkerListAdapterTest(Context context, WorkersListAdapters.FavoriteListener favoriteListener, List<FavoriteUserModel> favorite_user_list, String sendingIntent) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public WorkersListAdapters.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }


    @Override
    public int getItemCount() {
        return favoriteUserModel.size();
    }

    @Override
    public void onBindViewHolder(WorkersListAdapters.Holder holder, int position) {
    }
}
