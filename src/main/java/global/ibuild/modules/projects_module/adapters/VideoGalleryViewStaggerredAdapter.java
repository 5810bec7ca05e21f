/*
 * Shows video items as thumbnail tiles. Each bind grabs a frame from the item's media source with
 * MediaMetadataRetriever and does so synchronously inside onBindViewHolder. Tapping a tile stores
 * in the session, as JSON, the media of every entry in
 * ProjectGalleryImagesFragment.allImagesArrayList, then opens ViewVideoActivity at the tile's
 * position. That position therefore has to match the same entry in the fragment's static list as
 * in this adapter's list. Two SharedPreferences helpers store an array of media ids under
 * "SelectedCategoriesNames" and open ViewGalleryActivity.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.activities.ViewGalleryActivity;
import global.ibuild.modules.projects_module.activities.ViewVideoActivity;
import global.ibuild.modules.projects_module.fragments.ProjectGalleryImagesFragment;
import global.ibuild.modules.projects_module.models.A_portfolio_model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class VideoGalleryViewStaggerredAdapter extends RecyclerView.Adapter<VideoGalleryViewStaggerredAdapter.PortfolioViewHolder> {
    private List<A_portfolio_model> dataList;
    /**
     * Taken once from SessionManager.session() in the constructor and used at click time to pass
     * the media list to the viewer.
     */
    private SessionManager session;
    private Context mContext;

    public VideoGalleryViewStaggerredAdapter(Context context, ArrayList<A_portfolio_model> itemsList) {
        this.dataList = itemsList;
        this.mContext = context;
        this.session = SessionManager.session();

        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.showImageOnLoading(R.drawable.ibuild_default).showImageForEmptyUri(R.drawable.ibuild_default).showImageOnFail(R.drawable.ibuild_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(20)).build();
    }

    @Override
    public PortfolioViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_all_videos, null);
        return new PortfolioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PortfolioViewHolder holder, int i) {
        bindData(holder, dataList.get(i), i);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero tiles.
        return dataList != null ? dataList.size() : 0;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            // The progress bar id comes from the googledirection library's R class, and the bar
            // starts hidden.
            progressBar = (ProgressBar) view.findViewById(com.akexorcist.googledirection.R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

    public class PortfolioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout imgLayout;
        ImageView image;

        /**
         * The layout and image are both made visible when the holder is created, and again on
         * every bind.
         */
        PortfolioViewHolder(View itemView) {
            super(itemView);
            imgLayout = (LinearLayout) itemView.findViewById(R.id.discovered_image_layout);
            imgLayout.setVisibility(View.VISIBLE);
            image = (ImageView) itemView.findViewById(R.id.discovered_image);
            image.setVisibility(View.VISIBLE);
        }
    }

    private void bindData(PortfolioViewHolder holder, final A_portfolio_model currentlySelectedItem, final int currentPosition) {
        final PortfolioViewHolder genericHolder = (PortfolioViewHolder) holder;
        // The placeholder is set first so that, if frame extraction fails, the tile shows it
        // instead of the thumbnail left by the previous row in this recycled holder.
        genericHolder.image.setImageResource(R.drawable.ibuild_default);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap b = null;
        try {
            // The two-argument setDataSource takes a URI string and a map of request headers; an
            // empty map sends no extra headers.
            mediaMetadataRetriever.setDataSource(currentlySelectedItem.getMedia(), new HashMap<String, String>());
            // The time is in microseconds, so this asks for the sync frame closest to 0.2 ms,
            // which is the opening frame of the video.
            b = mediaMetadataRetriever.getFrameAtTime(200);
        } catch (RuntimeException e) {
            b = null;
        } finally {
            // Release runs in finally so the retriever is freed on both the success and the
            // failure path; errors from release itself are ignored.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
        if (b != null) {
            genericHolder.image.setImageBitmap(b);
        }
        genericHolder.imgLayout.setVisibility(View.VISIBLE);
        genericHolder.image.setVisibility(View.VISIBLE);
        discoveredInfoClick(genericHolder, currentlySelectedItem, currentPosition);
    }

    private void setScaleAnimation(View view) {
        // Grows the view from zero to full size around its centre. nextInt(501) gives a duration
        // of 0 to 500 ms, so each call runs at a different speed.
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(new Random().nextInt(501));
        view.startAnimation(anim);
        view.startAnimation(anim);
    }

    private void googleAnimation(int position, int previousPosition, PortfolioViewHolder holder) {
        // The slide direction depends on the scroll direction. For example, position 5 after
        // previous position 3 loads scrolling_left_from_right, and position 2 after 3 loads
        // scrolling_right_from_left.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > previousPosition) ? R.anim.scrolling_left_from_right : R.anim.scrolling_right_from_left);
        holder.itemView.startAnimation(animation);
    }

    private void discoveredInfoClick(final PortfolioViewHolder genericHolder, final A_portfolio_model currentlySelectedItem, final int currentPosition) {
        genericHolder.imgLayout.setOnClickListener(new IbuildClickListener(this, new Object[]{genericHolder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                JSONArray postArray = new JSONArray();
                // The array is built from the fragment's static list, not from dataList. An empty
                // static list stores an empty JSON array.
                for (int i = 0; i < ProjectGalleryImagesFragment.allImagesArrayList.size(); i++) {
                    postArray.put(ProjectGalleryImagesFragment.allImagesArrayList.get(i).getMedia());
                }
                session.setImagesBeingViewedJSON(postArray);
                Intent i = Utils.Intent(mContext, ViewVideoActivity.class);
                // currentPosition is the adapter position captured at bind time, and it is what
                // the viewer is told to open at.
                Utils.putIntentExtra(i, ExtrasTag.currentItem, currentPosition);
                Utils.startActivity(mContext, i);
            }
        });
    }

    /**
     * Clears the stored selection, writes the new ids, then opens ViewGalleryActivity. A null
     * array throws NullPointerException at length.
     */
    private void storeImagesForUse(String[] mediaIds) {
        clearSharedPreferencesForMedias();
        storeImagesPickedArray(mediaIds, mediaIds.length);
        Intent intent = Utils.Intent(mContext, ViewGalleryActivity.class);
        Utils.startActivity(mContext, intent);
    }

    private void storeImagesPickedArray(String[] categories, int categoriesSize) {
        // The file name is the same one clearSharedPreferencesForMedias uses, so both helpers work
        // on the same stored selection.
        String namesID = "SelectedCategoriesNames";
        SharedPreferences catNamePrefs;
        catNamePrefs = mContext.getSharedPreferences(namesID, Context.MODE_PRIVATE);
        SharedPreferences.Editor catNameEditor = catNamePrefs.edit();
        // Clearing first stops keys from a longer earlier selection from surviving. Example: after
        // a selection of 5 ids, storing 2 leaves only StringValue_0 and StringValue_1, with a
        // count of 2.
        catNameEditor.clear();
        // The stored count tells a reader how many StringValue_ keys to read, starting at index 0.
        catNameEditor.putInt("SelectedCategoriesCount", categoriesSize);
        int j = 0;
        for (String s : categories) {
            catNameEditor.putString("StringValue_" + j, s);
            j++;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        catNameEditor.apply();
    }

    private void clearSharedPreferencesForMedias() {
        String namesID = "SelectedCategoriesNames";
        SharedPreferences catNamePrefs;
        catNamePrefs = mContext.getSharedPreferences(namesID, Context.MODE_PRIVATE);
        SharedPreferences.Editor catNameEditor = catNamePrefs.edit();
        catNameEditor.clear();
        catNameEditor.apply();
    }
}
