/*
 * Shows a grid or strip of images loaded with Picasso, each of which opens a full gallery when
 * tapped. Before the gallery starts, the whole image list is written to the session as JSON and
 * the tapped position is passed as the current item. The creator of an image also gets a delete
 * icon that asks for confirmation, sends a Volley DELETE to the documents endpoint and removes the
 * image from the shared list on success. Images with usable coordinates show a pin that opens
 * their location.
 */
package global.ibuild.modules.plans_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import global.ibuild.R;
import global.ibuild.libraries.IbuildJsonObjectRequest;
import global.ibuild.libraries.enums.ExtrasTag;
import global.ibuild.modules.plans_module.models.Image;
import global.ibuild.modules.projects_module.activities.ViewGalleryActivity;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.supplies_module.ViewHolders.ProductImageViewHolder;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductImagesAdapter extends RecyclerView.Adapter<ProductImageViewHolder> {
    private static final String TAG = ProductImagesAdapter.class.getSimpleName();
    private Context ctx;
    private List<Image> images;
    private SessionManager session;
    public ProductImagesAdapter(Context ctx, List<Image> images) {
        this.ctx = ctx;
        this.images = images;
        session = SessionManager.session();
    }

    @NonNull
    @Override
    public ProductImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_image, parent, false);
        return new ProductImageViewHolder(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductImageViewHolder holder, int position) {
        Image image = images.get(position);
        // Appending an empty string makes the link a String for Picasso; the same drawable serves
        // as placeholder while loading and as fallback on error.
        Utils.getPicasso(ctx)
                .load(image.getLink() + "")
                .placeholder(R.drawable.restaurant_default)
                .error(R.drawable.restaurant_default)
                .into(holder.imageView);

        holder.deleteIcon.setVisibility(View.GONE);
        // The delete icon is shown only when the logged-in user created this image.
        final boolean isLoggedInUser = session.getUserId().equals(image.getCreatedBy());
        holder.deleteIcon.setVisibility(isLoggedInUser ? View.VISIBLE : View.GONE);
        ImageView locationTack = holder.locationTack;
        // The pin is shown and wired only when okGeo passes, and hidden otherwise, so recycled
        // rows do not keep an old pin.
        if (image.okGeo()) {
            locationTack.setOnClickListener(Utils.goToLatLngClickListener(locationTack, ctx, image ));
            locationTack.setVisibility(View.VISIBLE);
        }
        else {
            locationTack.setVisibility(View.GONE);
        }
        discoveredInfoClick(holder, position, isLoggedInUser);
        // With lastPosition fixed at -1, any valid position is greater, so every row uses the
        // slide-in from the right; for example position 0 > -1 picks scrolling_left_from_right.
        googleAnimation(position, -1, holder);
    }

    private void discoveredInfoClick(final ProductImageViewHolder holder, final int position, boolean isLoggedInUser) {
        holder.itemView.setOnClickListener(new IbuildClickListener(this, holder) {
            @Override
            public void Click(View view) {
                // The full list is stored so the gallery can page through every image; position
                // picks which one it opens on.
                JSONArray cart = new JSONArray();
                for (int x = 0; x < images.size(); x++) { cart.put(images.get(x)); }
                session.setImagesBeingViewedJSON(cart);
                Intent i = Utils.Intent(ctx, ViewGalleryActivity.class);
                Utils.putIntentExtra(i, ExtrasTag.currentItem, position);
                // Lets the activity start even when ctx is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.startActivity(ctx, i);
            }
        });
        // The icon stays hidden for other users, so it gets no listener.
        if (isLoggedInUser) {
            holder.deleteIcon.setOnClickListener(new IbuildClickListener(this, holder) {
                @Override
                public void Click(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(ctx.getString(R.string.delete_image))
                            .setMessage(ctx.getString(R.string.are_you_sure_you_want_to_delete_this_image_))
                            .setCancelable(true)
                            .setNegativeButton(ctx.getString(R.string.no), (ds, id)->{})
                            .setPositiveButton(R.string.yes_delete, (ds, id)->deleteDocument(images.get(position), holder, position));
                    builder.create().show();
                }
            });
        }
    }

    private void deleteDocument(Image image, final ProductImageViewHolder holder, final int position) {
        holder.pDialog.setTitle(ctx.getString(R.string.deleting_image___));
        holder.pDialog.setCancelable(true);
        holder.pDialog.show();

        //preparing the request parameters
        HashMap<String, String> params = new HashMap<String, String>();

        JSONObject parameters = new JSONObject(params);

        String tag_json_obj = "re_login_social";

        // Images are deleted through the same documents endpoint, by id and with purge=1.
        String url = AppConfig.DOCUMENTS_URL() + "/" + image.getId() + "/?purge=1";

        JsonObjectRequest request = new IbuildJsonObjectRequest(Request.Method.DELETE, url, parameters, response -> {
            holder.pDialog.hide();
            Utils.LogI(TAG, "Deleting image: ", response);
            Utils.toast(ctx, R.string.image_deleted_successfully);
            // Removed by object rather than index; the full redraw rebinds every row so listeners
            // pick up new positions.
            images.remove(image);
            notifyDataSetChanged();
        }, e -> {
            holder.pDialog.hide();
            Utils.toastException(ctx, e);
        }){
            @Override
            public Map<String, String> getHeaders() {
                return AppConfig.getHeadersForJsonUSER(session, ProductImagesAdapter.this);
            }
        };
        // Sets Volley's initial timeout, retry count and backoff multiplier to 0, 1 and 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(request, tag_json_obj);
    }

    private void googleAnimation(int position, int lastPosition, ProductImageViewHolder holder) {
        Animation animation = AnimationUtils.loadAnimation(ctx, (position > lastPosition) ? R.anim.scrolling_left_from_right : R.anim.scrolling_right_from_left);
        holder.itemView.startAnimation(animation);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
