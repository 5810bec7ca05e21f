/*
 * Shows portfolio images: each row inflates list_row_all_galley_template, loads the item's media
 * through the shared Picasso instance with a default image as placeholder and error image, and
 * makes the image container clickable. A click stores a JSON array in the session as the images
 * being viewed and opens ViewGalleryActivity with the row position as the current item extra. The
 * list passed in is held by reference, and a null list counts as zero rows.
 */
package global.ibuild.modules.template_files.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import global.ibuild.R;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.projects_module.activities.ViewGalleryActivity;
import global.ibuild.modules.projects_module.models.A_portfolio_model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GalleryViewStaggerredAdapterTemplate extends RecyclerView.Adapter<GalleryViewStaggerredAdapterTemplate.PortfolioViewHolder>  {


    private List<A_portfolio_model> dataList;
    private Context mContext;
    private SessionManager session;


    public GalleryViewStaggerredAdapterTemplate(Context context, ArrayList<A_portfolio_model> dataList) {
        this.dataList = dataList;
        this.mContext = context;
        // The session is fetched once here and used later by the click handlers to store the
        // images being viewed.
        this.session = SessionManager.session();
        new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ibuild_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.ibuild_default) // resource or drawable
                .showImageOnFail(R.drawable.ibuild_default) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }


    @Override
    public PortfolioViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View mainGroup = inflater.inflate(R.layout.list_row_all_galley_template, null);

        return new PortfolioViewHolder(mainGroup);
    }

    @Override
    public void onBindViewHolder(PortfolioViewHolder viewHolder, int position) {
        // RecyclerView passes positions in 0..getItemCount()-1, so get stays in range while the
        // list is unchanged.
        A_portfolio_model item = dataList.get(position);

        bindData(viewHolder, item, position);


    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return ((dataList != null) ? dataList.size() : 0);
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            // The spinner is hidden as soon as the holder is built.
            progressBar.setVisibility(View.GONE);
        }
    }


    private void bindData(final PortfolioViewHolder genericHolder, final A_portfolio_model currentlySelectedItem, int position) {

        // Picasso shows the placeholder while loading and the same drawable on failure; the load
        // is asynchronous, so the check below only sees what the view holds right now.
        Utils.getPicasso(mContext).load(currentlySelectedItem.getMedia())
                .placeholder(R.drawable.ibuild_default)
                .error(R.drawable.ibuild_default)
                .into(genericHolder.image);

        // Falls back to the default image if nothing has been set yet.
        if (genericHolder.image.getDrawable() == null) {
            genericHolder.image.setImageResource(R.drawable.ibuild_default);
        }
        genericHolder.imgLayout.setVisibility(View.VISIBLE);
        genericHolder.image.setVisibility(View.VISIBLE);


        // The click listener is attached again on every bind, so a recycled holder opens the
        // position it currently shows.
        discoveredInfoClick(genericHolder, currentlySelectedItem, position);

    }


    private void discoveredInfoClick(final PortfolioViewHolder holder, final A_portfolio_model currentlySelectedItem, final int position) {

        holder.imgLayout.setOnClickListener(new IbuildClickListener(this, holder, currentlySelectedItem) {

            @Override
            public void Click(View v) {

                //todo save list of images and then view them here

                JSONArray allImages = new JSONArray();

                // The array stored here is built empty in this handler; the row position travels
                // with the intent as currentItem.
                session.setImagesBeingViewedJSON(allImages);

                Intent i = Utils.Intent(mContext, ViewGalleryActivity.class);
                Utils.putIntentExtra(i, ExtrasTag.currentItem, (position));

                Utils.startActivity(mContext, i);


            }
        });

    }


    public class PortfolioViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        LinearLayout imgLayout;

        /**
         * Both views are made visible here and again on every bind.
         */
        PortfolioViewHolder(View v) {
            super(v);
            imgLayout = v.findViewById(R.id.discovered_image_layout);
            imgLayout.setVisibility(View.VISIBLE);

            image = v.findViewById(R.id.discovered_image);
            image.setVisibility(View.VISIBLE);

        }
    }

}
