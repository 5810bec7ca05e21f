/*
 * Lists the idea media picked while creating a project, as RecyclerView rows. A model named
 * "initialicon" is shown as an add tile, and other names are parsed as URIs to local files. One
 * session-wide type decides whether all media rows show a downsampled bitmap or a paused video.
 * Tapping the tile starts the Gallery picker. Removing a row updates this list and
 * UploadIdeasMediaFragmentAtProjectCreations' static list, then asks that fragment's static
 * adapter to redraw.
 */
package global.ibuild.modules.projects_module.adapters;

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
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.libraries.multiple_media_picker.Gallery;
import global.ibuild.local_database.SQLiteHelper;
import global.ibuild.modules.projects_module.fragments.project_details.UploadIdeasMediaFragmentAtProjectCreations;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.A_Simple_Name_Model;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

public class ImagesSingleItemAdapterUploadingProjCreation extends RecyclerView.Adapter<ImagesSingleItemAdapterUploadingProjCreation.ItemViewHolder> {

    /**
     * The caller's list is kept, not copied, so edits made here and by the caller land on the same
     * list.
     */
    public List<A_Simple_Name_Model> dataList;
    private Context mContext;
    private Activity currentActivity;

    private SessionManager session;

    public ImagesSingleItemAdapterUploadingProjCreation(Context context, List<A_Simple_Name_Model> itemsList, Activity currentActivity) {
        dataList = itemsList;
        mContext = context;
        this.currentActivity = currentActivity;

        session = SessionManager.session();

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

        View v = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.list_row_media_items_uploading, null);

        return new ItemViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindData(holder, dataList.get(position), position);
    }


    @Override
    public int getItemCount() {
        // A null list reads as empty, and with a count of 0 RecyclerView never calls
        // onBindViewHolder.
        return (dataList != null ? dataList.size() : 0);
    }

    private void bindData(RecyclerView.ViewHolder genericHolder, final A_Simple_Name_Model currentlySelectedItem, int position) {
        final ItemViewHolder holder = (ItemViewHolder) genericHolder;
        String name = currentlySelectedItem.getName();
        holder.removeMedia.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);

        // The sentinel tile hides both the remove button and the video view, so a recycled holder
        // that last showed a video shows only the add logo; getName must not be null.
        if(name.equals("initialicon")) {
            holder.mediaImage.setImageResource(R.drawable.addlogo);
            holder.mediaImage.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
            holder.removeMedia.setVisibility(View.GONE);
            holder.mediaVideo.setVisibility(View.GONE);
            holder.mediaImage.setVisibility(View.VISIBLE);

            // Sizes are in pixels and need the requestLayout below to apply.
            holder.mediaImage.getLayoutParams().height = 100;
            holder.mediaImage.getLayoutParams().width = 100;

            holder.mediaImage.requestLayout();
            holder.mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else{
            // getPath gives the file path for both a bare path and a file: URI.
            Uri uri = Uri.parse(currentlySelectedItem.getName());

            // The type is read from the session on every bind and governs all media rows together;
            // any value other than "image" is treated as video.
            if (session.getTypeOfFileBeingCurrentlyUploaded().equals("image")) {
                File imgFile = new  File(uri.getPath());
                // A missing file yields null, and setImageBitmap(null) leaves the row empty.
                Bitmap myBitmap = decodeFile(imgFile);

                holder.mediaImage.setImageBitmap(myBitmap);
                holder.mediaVideo.setVisibility(View.GONE);
                holder.mediaImage.setVisibility(View.VISIBLE);
            } else {
                holder.mediaVideo.setVideoURI(uri);
                // Seeks to 200 ms without starting playback, so the row is a still preview.
                holder.mediaVideo.seekTo(200);
                holder.mediaVideo.setVisibility(View.VISIBLE);
                holder.mediaImage.setVisibility(View.GONE);
            }

            holder.removeMedia.setVisibility(View.VISIBLE);
        }

        holder.mediaImage.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                if(currentlySelectedItem.getName().equals("initialicon")) {
                    Intent intent = Utils.Intent(mContext, Gallery.class);
                    Utils.putIntentExtra(intent, ExtrasTag.title, "Select Images");
                    Utils.putIntentExtra(intent, ExtrasTag.mode, 2);
                    // Mode 2 with at most 5 selections; the picker is started from currentActivity
                    // under request code 7686, which the result handling has to match.
                    Utils.putIntentExtra(intent, ExtrasTag.maxSelection, 5);

                    Utils.startActivityForResult(currentActivity, intent, 7686);
                }
            }
        });

        // Click listener to remove media item from the list
        holder.removeMedia.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {
            @Override
            public void Click(View v) {
                // Don't delete the initial icon
                if(!currentlySelectedItem.getName().equals("initialicon")) {
                    dataList.remove(currentlySelectedItem);

                    // Trimmed before the fragment's adapter is notified so the redraw sees the
                    // shorter list; if it is the same object as dataList, this call finds nothing
                    // to remove.
                    UploadIdeasMediaFragmentAtProjectCreations.mediaItemsList.remove(currentlySelectedItem);

                    // Notify adapter that change has been done to the data
                    UploadIdeasMediaFragmentAtProjectCreations.mediaSingleItemAdapter.notifyDataSetChanged();

                    Utils.toast(mContext, R.string.removed_image);
                }
            }
        });
    }


    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView mediaImage, removeMedia;
        VideoView mediaVideo;

        ItemViewHolder(View itemView) {
            super(itemView);
            mediaImage = itemView.findViewById(R.id.dish_image);
            mediaVideo = itemView.findViewById(R.id.video_view);
            removeMedia = itemView.findViewById(R.id.cancelimage);
        }
    }


    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }

    //decodes file into a downsampled bitmap
    private Bitmap decodeFile(File f){
        int IMAGE_MAX_SIZE = 70;

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            int scale = 1;
            // With inJustDecodeBounds set, only the image size is read and no pixels are
            // allocated, which is why the real decode opens a fresh stream.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            // Double the sample size while both halved sides stay at least IMAGE_MAX_SIZE
            while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
                // For 2000 by 1500, scale doubles to 8, then stops since 1500/8/2 is 93 but
                // 1500/16/2 is 46, below 70, giving about 250 by 187. If the size read fails, both
                // sides are -1 and scale stays 1.
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            Utils.ignoreException(e);
            // A missing file returns null rather than throwing.
            return null;
        }
    }
}
