/*
 * Lists the media picked for a message being composed. An entry named "initialicon" acts as an add
 * button, and every other entry is an image path shown with a remove control. Binding the add
 * entry shrinks the image to 50px and shows a white-tinted add logo. Binding an image restores the
 * size and scale type captured when the holder was created, then shows a compressed copy made by
 * Utils.compressImage. Tapping the add entry opens Gallery for at most five images on the supplied
 * activity. Tapping remove deletes the item from this list and from ChatBOXFragment's static list,
 * then refreshes ChatBOXFragment's static adapter.
 */
package global.ibuild.modules.support_modules.messages.new_messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.local_database.DAO;
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class MediaSingleItemAdapter extends RecyclerView.Adapter<MediaSingleItemAdapter.ItemViewHolder> {

    /**
     * The caller's list is held by reference, and the remove handler edits it in place.
     */
    public List<A_Simple_Name_Model> dataList;
    private Context mContext;
    SQLiteDatabase database;
    private Activity currentActivity;

    /**
     * The activity receives the gallery result; the context is used for resources, image
     * compression and toasts.
     */
    public MediaSingleItemAdapter(Context context, List<A_Simple_Name_Model> selectedItemsList, Activity activity) {

        this.dataList = selectedItemsList;
        mContext = context;
        currentActivity = activity;
        SessionManager.session();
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
        // With a null root, the row's root layout_* attributes are ignored; the holder reads only
        // mediaImage's own params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_media_items, null);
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


    private void bindData(RecyclerView.ViewHolder holder, final A_Simple_Name_Model currentlySelectedItem, int position) {
        String imageName;
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        imageName = currentlySelectedItem.getName();

        // The remove icon is tinted white on every bind, whichever branch follows.
        itemHolder.removeMedia.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
        if (imageName.equals("initialicon")) {
            itemHolder.mediaImage.setImageResource(R.drawable.addlogo);
            itemHolder.mediaImage.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            itemHolder.removeMedia.setVisibility(View.GONE);
            // The add entry is sized in raw pixels, not density-scaled units.
            int size = 50;
            itemHolder.mediaImage.getLayoutParams().height = size;
            itemHolder.mediaImage.getLayoutParams().width = size;
            itemHolder.mediaImage.requestLayout();
            itemHolder.mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // The stored path is compressed first, and the string Utils.compressImage returns is
            // parsed as the Uri to display.
            Uri uri = Uri.parse(Utils.compressImage(mContext, this, currentlySelectedItem.getName()));
            // Holders are recycled, so the creation-time size and scale type are restored here.
            // Without this, a holder last used for the add entry would stay 50x50 with FIT_CENTER.
            itemHolder.mediaImage.getLayoutParams().height = itemHolder.defaultHeight;
            itemHolder.mediaImage.getLayoutParams().width = itemHolder.defaultWidth;
            itemHolder.mediaImage.requestLayout();
            itemHolder.mediaImage.setScaleType(itemHolder.defaultScaleType);
            itemHolder.mediaImage.setImageURI(uri);
            itemHolder.removeMedia.setVisibility(View.VISIBLE);
        }

        itemHolder.mediaImage.setOnClickListener(new IbuildClickListener(this, new Object[]{itemHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                // The name is checked again when tapped, so only the add entry opens the picker
                // and image entries ignore taps.
                if (currentlySelectedItem.getName().equals("initialicon")) {
                    Intent intent = Utils.Intent(mContext, Gallery.class);
                    Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
                    Utils.putIntentExtra(intent, ExtrasTag.mode, Integer.valueOf(2));
                    Utils.putIntentExtra(intent, ExtrasTag.maxSelection, Integer.valueOf(5));

                    // The result comes back to currentActivity with request code 7686; the picker
                    // is given mode 2 and a limit of 5 selections.
                    Utils.startActivityForResult(currentActivity, intent, 7686);


                }
            }
        });

        itemHolder.removeMedia.setOnClickListener(new IbuildClickListener(this, new Object[]{itemHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                // The add entry can never be removed, even though its remove control is hidden
                // anyway.
                if (!currentlySelectedItem.getName().equals("initialicon")) {
                    // Both lists remove by equality, and the refresh is issued on
                    // ChatBOXFragment's static adapter.
                    dataList.remove(currentlySelectedItem);
                    ChatBOXFragment.mediaItemsList.remove(currentlySelectedItem);
                    ChatBOXFragment.mediaSingleItemAdapter.notifyDataSetChanged();
                    Utils.toast(mContext, R.string.image_removed);
                }
            }
        });
    }

    /**
     * Captures mediaImage's width, height and scale type from the inflated XML before any bind
     * changes them, so bindData can restore them.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView mediaImage;
        ImageView removeMedia;
        int defaultWidth;
        int defaultHeight;
        ImageView.ScaleType defaultScaleType;

        ItemViewHolder(View itemView) {
            super(itemView);
            mediaImage = itemView.findViewById(R.id.dish_image);
            removeMedia = itemView.findViewById(R.id.cancelimage);
            defaultWidth = mediaImage.getLayoutParams().width;
            defaultHeight = mediaImage.getLayoutParams().height;
            defaultScaleType = mediaImage.getScaleType();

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
