/*
 * Shows sections or services as tappable tiles and lets the user mark each one as completed.
 * bindData fills a tile with its name and image, resets it to the unchecked colors and attaches a
 * click listener. On a click, handleClickingColors first flips the tile's colors, and
 * isItemChecked then reads the new text color. That result decides whether the item's name and id
 * are added to, or removed from, two JSON arrays held by the SessionManager. The text color is the
 * only per-tile record of the checked state, so the colors and the session lists stay in step only
 * through that call order.
 */
package global.ibuild.modules.main_files.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class CustomAdapterCompletionStatuses extends RecyclerView.Adapter<CustomAdapterCompletionStatuses.ItemViewHolder> {

    private Context context;
    /**
     * Items are drawn in list order. The list may be null, in which case getItemCount reports 0
     * and nothing is bound.
     */
    private ArrayList<AbstractSectionOrServiceModel> dataList;
    /**
     * Session singleton taken once at construction. It holds the completed-name and completed-id
     * arrays that clicks read and rewrite.
     */
    private SessionManager session;

    public CustomAdapterCompletionStatuses(Context Mcontext, ArrayList<AbstractSectionOrServiceModel> itemsList) {
        context = Mcontext;
        dataList = itemsList;
        session = SessionManager.session();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_sections_services, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int i) {
        // Position i indexes dataList directly, so the list must not change without notifying the
        // adapter.
        bindData(holder, dataList.get(i), i);
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Views of one tile. It satisfies Utils.Traceable by giving a text summary of the tile and by
     * returning its whole layout as the parent view.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements Utils.Traceable {
        TextView itemName;
        ImageView itemImage;
        LinearLayout wholeItemLayout;

        ItemViewHolder(View view) {
            super(view);
            itemName = itemView.findViewById(R.id.text_dashboard_item);
            wholeItemLayout = itemView.findViewById(R.id.dashboard_item_layout);
            itemImage = itemView.findViewById(R.id.image_dashboard_item);
        }

        @Override
        public String traceText() {
            // Builds "name: drawable" with a placeholder for each missing part. For example, a
            // tile named "Plumbing" with no image drawable gives "Plumbing: ItemImage unknown".
            StringBuilder traceBuilder = new StringBuilder();
            if (itemName != null) {
                CharSequence name = itemName.getText();
                if (name != null) {
                    traceBuilder.append(name.toString());
                } else {
                    traceBuilder.append("ItemName unknown");
                }
                traceBuilder.append(": ");
            } else {
                traceBuilder.append("<<ItemName missing>>");
            }
            if (itemImage != null) {
                Drawable drawable = itemImage.getDrawable();
                if (drawable != null) {
                    traceBuilder.append(drawable.toString());
                } else {
                    traceBuilder.append("ItemImage unknown");
                }
            } else {
                traceBuilder.append("<<ItemImage missing>>");
            }

            return traceBuilder.toString();
        }

        @Override
        public View getParent() {
            return wholeItemLayout;
        }
    }


    /**
     * Sets the name and image, resets the tile to its unchecked look, then wires the click
     * handler. Because holders are recycled, every bind starts from the unchecked colors.
     */
    private void bindData(RecyclerView.ViewHolder viewHolder, final AbstractSectionOrServiceModel currentlySelectedItem, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.itemName.setText(currentlySelectedItem.getName());

        // A null or empty link falls back to Constants.imageNotFound(). A non-empty link that
        // passes Utils.present is loaded through Picasso, which shows ibuild_default if loading
        // fails.
        if (currentlySelectedItem.getFeatured_image_link() != null) {
            if (currentlySelectedItem.getFeatured_image_link().length() > 0) {
                String SectionImg = currentlySelectedItem.getFeatured_image_link();
                if (Utils.present(SectionImg)) {
                    Utils.getPicasso(context)
                            .load(SectionImg)
                            .error(R.drawable.ibuild_default)
                            .into(holder.itemImage);
                }
            } else {
                holder.itemImage.setImageResource(Constants.imageNotFound());
            }
        } else {
            holder.itemImage.setImageResource(Constants.imageNotFound());
        }
        //setting the initial colors
        holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
        // Sets the colorAccent2 text color and plain background that isItemChecked treats as
        // unchecked.
        holder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin);
        // Tints whatever drawable the image view holds at this moment with the same accent color.
        Drawable pic = holder.itemImage.getDrawable();
        if (pic != null)
            pic.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent2), PorterDuff.Mode.SRC_ATOP);

        handleClicking(holder, currentlySelectedItem);

    }

    
    /**
     * The listener captures the holder and the bound item, so each click acts on the item that was
     * bound to that tile last.
     */
    private void handleClicking(final ItemViewHolder holder,  final AbstractSectionOrServiceModel currentlySelectedItem) {
        holder.wholeItemLayout.setOnClickListener(new IbuildClickListener(this, holder) {
            @Override
            public void Click(View kView) {

                final String theName = currentlySelectedItem.getName();
                final Long theId = currentlySelectedItem.getId();
                // Must run before isItemChecked. The toggle changes the text color, and that color
                // is what marks the tile as checked or unchecked.
                handleClickingColors(holder);

                if(isItemChecked(holder)) {
                    /* adding to completed items if not already there */
                    JSONArray getPreviousItems_store = new JSONArray();

                    // Starts from an empty array when the session has no stored names yet. A read
                    // failure is reported and the empty array is used instead.
                    if(session.getCompletedItemsArray() != null){
                        try {
                            getPreviousItems_store = session.getCompletedItemsArray();
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, getPreviousItems_store);
                        }
                    }

                    boolean found =false;
                    // Linear scan for the same name. A failure on one element is reported and the
                    // scan goes on with the next index.
                    for(int i=0;i<getPreviousItems_store.length();i++){
                        try {
                            if(getPreviousItems_store.getString(i).equals(theName))
                                found= true;
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, getPreviousItems_store, i, found);
                        }
                    }
                                // The name is appended and saved only if it is absent, so repeated
                                // checks never store duplicates. For example, ["Roof"] plus
                                // "Walls" becomes ["Roof","Walls"].
                                if(!found) {
                                    getPreviousItems_store.put(theName);
                                    session.setCompletedItemsArray(getPreviousItems_store);
                                }

                    // Ids are kept in a second array, separate from the names, and are
                    // deduplicated on their own in the same way.
                    JSONArray getPreviousItemsIDs_store = new JSONArray();

                    if(session.getCompletedItemsArrayIDs() != null) {
                        try {
                            getPreviousItemsIDs_store = session.getCompletedItemsArrayIDs();
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, getPreviousItems_store, getPreviousItemsIDs_store);
                        }
                    }

                    found =false;
                    for(int i=0;i<getPreviousItemsIDs_store.length();i++){
                        try {
                            // The stored value is boxed so it compares by value with theId. A
                            // stored 7 matches an id of 7L.
                            if(Long.valueOf(getPreviousItemsIDs_store.getLong(i)).equals(theId))
                                found= true;
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, getPreviousItems_store, found);
                        }
                    }
                                if(!found) {
                                    getPreviousItemsIDs_store.put(theId);
                                    // Saved only when the id was not already present, which
                                    // mirrors the handling of names.
                                    session.setCOMPLETEDItemsArrayIDs(getPreviousItemsIDs_store);
                                }


                }else
                {
                    /* removing the item from the completed items */
                    JSONArray updatedPreviousItems_store = new JSONArray();
                    // When unchecking, every entry equal to the name is filtered out and the rest
                    // is saved back. For example, ["Roof","Walls"] with "Walls" unchecked is saved
                    // as ["Roof"].
                    JSONArray old_stuff_placeholder= null;

                    // If the session returns null, an empty array is saved. Any failure during the
                    // copy skips the save and is reported.
                    try {
                        old_stuff_placeholder = session.getCompletedItemsArray();
                        if(old_stuff_placeholder != null){
                        int x;
                            for (x = 0; x < old_stuff_placeholder.length(); x++) {
                                if (!old_stuff_placeholder.getString(x).equals(theName))
                                    updatedPreviousItems_store.put(old_stuff_placeholder.get(x));
                            }
                        }
                        //saving the new stuff
                        session.setCompletedItemsArray(updatedPreviousItems_store);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, updatedPreviousItems_store, old_stuff_placeholder);
                    }

                    JSONArray updatedPreviousItems_store_2 = new JSONArray();
                    JSONArray old_stuff_placeholder_2 = null;
                    try {
                        // Same filter for ids. For example, [3,7] with id 7 unchecked is saved as
                        // [3].
                        old_stuff_placeholder_2 = session.getCompletedItemsArrayIDs();
                        if(old_stuff_placeholder_2 != null){
                        int x;
                            for (x = 0; x < old_stuff_placeholder_2.length(); x++) {
                                if (!Long.valueOf(old_stuff_placeholder_2.getLong(x)).equals(theId))
                                    updatedPreviousItems_store_2.put(old_stuff_placeholder_2.get(x));
                            }
                        }
                        //saving the new stuff
                        session.setCOMPLETEDItemsArrayIDs(updatedPreviousItems_store_2);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, holder.wholeItemLayout, isItemChecked(holder), theName, theId, updatedPreviousItems_store_2, old_stuff_placeholder_2);
                    }
                }

            }
        });

    }
    /**
     * Flips between two looks: colorAccent2 text with the plain background, and ibuildYellow text
     * with the light background. The image tint follows the text color in both.
     */
    private void handleClickingColors(ItemViewHolder holder) {
        Drawable pic = holder.itemImage.getDrawable();

        // The current text color alone chooses the branch, so this toggle and isItemChecked read
        // the same state.
        if (holder.itemName.getCurrentTextColor() == ContextCompat.getColor(context, R.color.colorAccent2)) {
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.ibuildYellow) );
            holder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin_light);

            if(pic!=null)
            pic.setColorFilter(ContextCompat.getColor(context, R.color.ibuildYellow), PorterDuff.Mode.SRC_ATOP);

        } else {
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
            holder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin);
            if(pic!=null)
            pic.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent2), PorterDuff.Mode.SRC_ATOP);
        }
    }
    private Boolean isItemChecked(ItemViewHolder holder)
    {
            // Any text color other than colorAccent2 counts as checked. After a toggle from the
            // freshly bound state this is ibuildYellow, which means checked.
            return (holder.itemName.getCurrentTextColor() != ContextCompat.getColor(context, R.color.colorAccent2));
    }

    AnimationDrawable drawable = new AnimationDrawable();
}
