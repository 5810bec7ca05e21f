/*
 * Holds the views of one product image item for a RecyclerView, looking each up by id once when
 * the holder is built so binding code can reach the image, location tack, delete icon and root
 * frame directly.
 */
package global.ibuild.modules.supplies_module.ViewHolders;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;

public class ProductImageViewHolder extends RecyclerView.ViewHolder{

    public ImageView imageView, locationTack, deleteIcon;
    public FrameLayout wholeLayout;
    public ProgressDialog pDialog;

    public ProductImageViewHolder(View itemView, Context ctx)
    {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        locationTack = (ImageView) itemView.findViewById(R.id.locationTack);
        deleteIcon = (ImageView) itemView.findViewById(R.id.delete_icon);
        // Each holder gets its own progress dialog built from the passed context; it is only
        // created here, not shown.
        pDialog = new ProgressDialog(ctx);
        wholeLayout = (FrameLayout) itemView.findViewById(R.id.rootlayout);
    }
}
