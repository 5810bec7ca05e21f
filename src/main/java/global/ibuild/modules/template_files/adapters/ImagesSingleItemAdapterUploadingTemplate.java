/*
 * Shows the images picked for upload as a grid of rows, plus one placeholder entry whose name is
 * "initialicon" and which works as the add button. Tapping the placeholder opens the Gallery
 * picker for a result. Every other entry holds a URI string whose path is decoded into a
 * downsampled bitmap with a remove button. Removing an entry deletes it from this adapter's
 * dataList and from the static mediaItemsList of UploadMultipleImagesTOGalleryFragmentTemplate,
 * then refreshes that fragment's static mediaSingleItemAdapter, so the fragment and the adapter
 * share the list state.
 */
package global.ibuild.modules.template_files.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.template_files.fragments.UploadMultipleImagesTOGalleryFragmentTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class ImagesSingleItemAdapterUploadingTemplate extends RecyclerView.Adapter<ImagesSingleItemAdapterUploadingTemplate.ItemViewHolder> {

    /**
     * Each entry's getName is either the "initialicon" marker or a URI string pointing at a local
     * image file; a null list gives a count of zero.
     */
    public List<A_Simple_Name_Model> dataList;
    private Context mContext;
    private Activity currentActivity;

    public ImagesSingleItemAdapterUploadingTemplate(Context context, List<A_Simple_Name_Model> itemsList, Activity currentActivity) {
        this.dataList = itemsList;
        this.mContext = context;
        // Kept because the picker is started for a result through this activity.
        this.currentActivity = currentActivity;
        SQLiteHelper databaseHelper = new SQLiteHelper(mContext);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ibuild_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.ibuild_default) // resource or drawable
                .showImageOnFail(R.drawable.ibuild_default) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ImagesSingleItemAdapterUploadingTemplate.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_media_items_uploading, null); // Custom Layout
        ImagesSingleItemAdapterUploadingTemplate.ItemViewHolder mh = new ImagesSingleItemAdapterUploadingTemplate.ItemViewHolder(view);
        return mh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // bindData does all the per-row work, so this only supplies the entry at the position.
        bindData(holder, dataList.get(position), position);
    }


    @Override
    public int getItemCount() {
        return (dataList != null ? dataList.size() : 0);
    }


    private void bindData(final RecyclerView.ViewHolder genericHolder, final A_Simple_Name_Model currentlySelectedItem, int position) {
        final ItemViewHolder holder = (ItemViewHolder) genericHolder;
        String name = currentlySelectedItem.getName();


        // Re-applied on every bind because holders are reused for other entries.
        holder.removeMedia.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);

        // "initialicon" marks the placeholder tile used to add new images
        if(name.equals("initialicon")) {
            holder.mediaImage.setImageResource(R.drawable.addlogo);
            holder.mediaImage.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            holder.removeMedia.setVisibility(View.GONE);
            // Layout params take raw pixels, so the add icon is 100 by 100 px whatever the screen
            // density; requestLayout below makes the changed size take effect.
            holder.mediaImage.getLayoutParams().height = 100;
            holder.mediaImage.getLayoutParams().width = 100;

            holder.mediaImage.requestLayout();
            holder.mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else {
            Uri uri = Uri.parse(currentlySelectedItem.getName());
            holder.mediaImage.setImageBitmap(decodeFile(new File(uri.getPath())));
            holder.removeMedia.setVisibility(View.VISIBLE);

        }

        holder.mediaImage.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                // The name is checked at click time, so only the placeholder reacts to taps; real
                // images ignore them.
                if(currentlySelectedItem.getName().equals("initialicon")) {
                    Intent intent = Utils.Intent(mContext, Gallery.class);
                    Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
                    Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);
                    // The picker is asked for at most 5 images, and 7686 is the request code the
                    // receiving activity must match to read the selection.
                    Utils.startActivityForResult((Activity) ImagesSingleItemAdapterUploadingTemplate.this.currentActivity,
                            intent, 7686);
                }
            }
        });

        holder.removeMedia.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View v) {
                // The button is hidden for the placeholder, and this check also keeps the
                // placeholder from being removed.
                if(!currentlySelectedItem.getName().equals("initialicon")) {
                    // remove(Object) drops only the first entry equal to this one.
                    dataList.remove(currentlySelectedItem);
                    UploadMultipleImagesTOGalleryFragmentTemplate.mediaItemsList.remove(currentlySelectedItem);
                    // notifyDataSetChanged rebinds every row, so positions shift correctly after
                    // the removal.
                    UploadMultipleImagesTOGalleryFragmentTemplate.mediaSingleItemAdapter.notifyDataSetChanged();
                    Utils.toast(mContext, R.string.removed_image);
                }
            }

        });



    }



    class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run after super(itemView) has set itemView, so these lookups see the
         * inflated row.
         */
        ImageView mediaImage = (ImageView) itemView.findViewById(R.id.dish_image);
        ImageView removeMedia = (ImageView) itemView.findViewById(R.id.cancelimage);

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /*=========================================================================
 * SHOW PROGRESS BAR WHEN MORE ITEMS ARE LOADING VIEWHOLDER
 =========================================================================*/
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    /**
     * Reads the image twice: once for its size alone, then with a power-of-two inSampleSize so
     * large photos are not loaded at full size.
     */
    private Bitmap decodeFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            int scale = 1;
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            // Double the sample size while both halved sides stay at least 70 px
            while (o.outWidth / scale / 2 >= 70 && o.outHeight / scale / 2 >= 70) {
                scale *= 2;
            }
            //Decode with in Sample size
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the first one was consumed by the bounds pass.
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            Utils.ignoreException(e);
            return null;
        }
    }

}
