/*
 * Shows a sent message's attached images, read-only, inside a chat row. Each entry's name is
 * loaded as an image source through the app's Picasso instance, with a default drawable while
 * loading and on failure, and the remove button stays hidden. Tapping any image writes every
 * entry's name, in list order, to the session as a JSON array. It then opens ViewGalleryActivity
 * at the tapped position, so the gallery pages through the same list. DiscussionsListAdapter
 * creates one of these for each bound message that has files.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.local_database.DAO;
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.projects_module.activities.ViewGalleryActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

import org.json.JSONArray;

public class MediaSingleItemAdapterOnChat extends RecyclerView.Adapter<MediaSingleItemAdapterOnChat.ItemViewHolder> {

    /**
     * Held by reference; DiscussionsListAdapter passes in the message's own file list.
     */
    private List<A_Simple_Name_Model> dataList;
    private Context mContext;
    private SessionManager session;
    SQLiteDatabase database;

    public MediaSingleItemAdapterOnChat(Context context, List<A_Simple_Name_Model> selectedItemsList) {

        this.dataList = selectedItemsList;
        mContext = context;
        // The session is kept because the click handler stores the viewed image list in it.
        session = SessionManager.session();
        new DAO(mContext);
        new SQLiteHelper(mContext);
        new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ibuild_default)
                .showImageForEmptyUri(R.drawable.ibuild_default)
                .showImageOnFail(R.drawable.ibuild_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With a null root, the row's root layout_* attributes are ignored.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_chat_media_items, null);
        return new ItemViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {

        bindData(itemViewHolder, dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return dataList != null ? dataList.size() : 0;
    }


    /**
     * position is final so the click listener can capture the index this holder was bound at; each
     * bind installs a new listener.
     */
    private void bindData(RecyclerView.ViewHolder holder, final A_Simple_Name_Model currentlySelectedItem, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // The name is passed straight to load; ibuild_default shows while loading and again if the
        // load fails.
        Utils.getPicasso(mContext).load(currentlySelectedItem.getName()).
                placeholder(R.drawable.ibuild_default)
                .error(R.drawable.ibuild_default)
                .into(itemHolder.mediaImage);

        // Chat history never offers removal, so the remove button is hidden on every bind.
        itemHolder.removeMedia.setVisibility(View.GONE);

        itemHolder.mediaImage.setOnClickListener(new IbuildClickListener(this, new Object[]{itemHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {

                // The JSON array is rebuilt from the current list on each tap. For example, files
                // [a, b, c] tapped at position 1 store ["a","b","c"] and open the gallery at index
                // 1.
                JSONArray mySimpleNameList = new JSONArray();
                for (int i = 0; i < dataList.size(); i++) {
                    mySimpleNameList.put(dataList.get(i).getName());
                }
                // The list must be stored in the session before the activity starts, because the
                // intent carries only the index.
                session.setImagesBeingViewedJSON(mySimpleNameList);

                Intent intent = Utils.Intent(mContext, ViewGalleryActivity.class);
                Utils.putIntentExtra(intent, ExtrasTag.currentItem, Integer.valueOf(position));
                Utils.startActivity(mContext, intent);
            }
        });
    }

    /**
     * Unlike MediaSingleItemAdapter's holder, this one records no default sizes, because binding
     * here never resizes the image.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView mediaImage;
        ImageView removeMedia;

        ItemViewHolder(View itemView) {
            super(itemView);
            mediaImage = itemView.findViewById(R.id.dish_image);
            removeMedia = itemView.findViewById(R.id.cancelimage);

        }

    }

    /**
     * Looks up its progress bar by an id from the googledirection library's R class.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

}
