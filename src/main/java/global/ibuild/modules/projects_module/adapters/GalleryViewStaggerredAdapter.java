/*
 * Shows portfolio images in a RecyclerView, one image row per A_portfolio_model, loading each
 * picture from its media URL through Picasso with a default drawable while loading or on failure.
 * Binding attaches a click handler that copies every media URL from
 * ProjectGalleryImagesFragment.allImagesArrayList into a JSON array. It stores that array in the
 * SessionManager and opens ViewGalleryActivity with the tapped position. The adapter's own list
 * and that shared fragment list are read separately, so the position sent on click is an index
 * into the adapter's list while the URLs come from the fragment's.
 */
package global.ibuild.modules.projects_module.adapters;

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
import global.ibuild.modules.projects_module.fragments.ProjectGalleryImagesFragment;
import global.ibuild.modules.projects_module.models.A_portfolio_model;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GalleryViewStaggerredAdapter extends RecyclerView.Adapter<GalleryViewStaggerredAdapter.PortfolioViewHolder> {

    private Context mContext;
    private List<A_portfolio_model> dataList;
    private SessionManager session;

    public GalleryViewStaggerredAdapter(Context context, ArrayList<A_portfolio_model> itemsList) {
        dataList = itemsList;
        mContext = context;
        session = SessionManager.session();


        /*Image display options with memory and disk caching*/
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.restaurant_default)
                .showImageForEmptyUri(R.drawable.restaurant_default)
                .showImageOnFail(R.drawable.restaurant_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @Override
    public PortfolioViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_all_galley_template, null);
        PortfolioViewHolder resultAdapterHolderObject = new PortfolioViewHolder(v);
        return resultAdapterHolderObject;
    }

    @Override
    public void onBindViewHolder(PortfolioViewHolder genericHolder, int position) {
        A_portfolio_model currentlySelectedItem = dataList.get(position);
        bindData(genericHolder, currentlySelectedItem, position);
    }


    /**
     * Returns 0 when the list is null, so the grid shows empty instead of failing.
     */
    @Override
    public int getItemCount() {
        int size = 0;

        if (dataList != null) {
            size = dataList.size();
        }

        return size;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

    public class PortfolioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout imgLayout;
        ImageView image;


        /**
         * Both views are made visible on creation and again on every bind, so a recycled row never
         * stays hidden.
         */
        PortfolioViewHolder(View itemView) {
            super(itemView);
            imgLayout = itemView.findViewById(R.id.discovered_image_layout);
            imgLayout.setVisibility(View.VISIBLE);
            image = itemView.findViewById(R.id.discovered_image);
            image.setVisibility(View.VISIBLE);


        }
    }


    private void bindData(PortfolioViewHolder genericHolder, final A_portfolio_model currentlySelectedItem, final int position) {


        // Put the image from a url
        Utils.getPicasso(mContext).load(currentlySelectedItem.getMedia())
                .placeholder(R.drawable.restaurant_default)
                .error(R.drawable.restaurant_default)
                .into(genericHolder.image);

        // Covers the case where the view still has no drawable right after the load call, so the
        // row isn't left blank.
        if (genericHolder.image.getDrawable() == null) {
            genericHolder.image.setImageResource(R.drawable.restaurant_default);
        }


        // Visibility is reset on each bind so a recycled holder always shows its image row.
        genericHolder.imgLayout.setVisibility(View.VISIBLE);

        genericHolder.image.setVisibility(View.VISIBLE);


        discoveredInfoClick(genericHolder, currentlySelectedItem, position);

    }


    private void discoveredInfoClick(final PortfolioViewHolder holder, final A_portfolio_model currentlySelectedItem, final int position) {

        // A new listener is built on every bind so it carries this row's item and position, not
        // those of the row the holder showed before.
        holder.imgLayout.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, currentlySelectedItem}) {
            @Override
            public void Click(View view) {
                JSONArray imagesJSONArray = new JSONArray();
                // URLs come from the fragment's shared list, not from dataList, so the viewer gets
                // that list's full set in that list's order.
                for (int i = 0; i < ProjectGalleryImagesFragment.allImagesArrayList.size(); i++) {
                    A_portfolio_model _item = ProjectGalleryImagesFragment.allImagesArrayList.get(i);
                    imagesJSONArray.put(_item.getMedia());
                }
                session.setImagesBeingViewedJSON(imagesJSONArray);
                Intent viewPortfolioPhoto = Utils.Intent(mContext, ViewGalleryActivity.class);
                // The tapped position is boxed into an Integer extra under ExtrasTag.currentItem.
                Utils.putIntentExtra(viewPortfolioPhoto, ExtrasTag.currentItem, Integer.valueOf(position));
                Utils.startActivity(mContext, viewPortfolioPhoto);

            }
        });
    }

}
