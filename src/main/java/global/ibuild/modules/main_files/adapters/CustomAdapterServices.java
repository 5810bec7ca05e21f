/*
 * Displays a list of section or service models as tappable rows and records the user's choices in
 * the shared session. Binding fills each row's name and icon, paints it in the unselected look,
 * then repaints it selected if its id is already among the session's selected ids, or grey if the
 * model is completed. A click on a row that is not completed flips its look with
 * handleClickingColors, then reads the new text color through isItemChecked to decide whether to
 * add or remove the item's name, id and localization tag id in three session JSON arrays. The
 * row's text color is therefore its selection state, so the color flip must run before that check.
 */
package global.ibuild.modules.main_files.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import global.ibuild.libraries.enums.NamesIdModelStatus;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.AbstractSectionOrServiceModel;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Keeps no per-row selection flags of its own; a row's state is read back from its text color and
 * from the session arrays, so every bind must repaint a recycled row completely.
 */
public class CustomAdapterServices extends RecyclerView.Adapter<CustomAdapterServices.ItemViewHolder> {

    /**
     * The caller's list is read directly, not copied; a null list gives zero rows through
     * getItemCount.
     */
    private ArrayList<AbstractSectionOrServiceModel> dataList;
    private Context context;
    /**
     * Session that stores the selected names, selected ids and selected services ids as JSON
     * arrays; click handling reads each array, builds an updated one and writes it back.
     */
    private SessionManager session;

    /**
     * Chooses between two color schemes in every paint step; the constructor sets it to true and
     * nothing in this class changes it.
     */
    private boolean newUI;

    public CustomAdapterServices(Context context, ArrayList<AbstractSectionOrServiceModel> itemsList) {
        this.context = context;
        this.dataList = itemsList;
        session = SessionManager.session();
        newUI = true;
    }

    /**
     * Passing null as the root means the row layout's own root layout_* attributes are not applied
     * against the RecyclerView parent.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup p_VGroup, int p_Int) {
        View view = LayoutInflater.from(p_VGroup.getContext()).inflate(R.layout.list_row_sections_services, null);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    /**
     * Each dataList element is handed to bindData as a Names_Id_Model, together with its adapter
     * position.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int p_Position) {
        bindData(holder, dataList.get(p_Position), p_Position);
    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Bind data to the section or service item view
     */
    private void bindData(RecyclerView.ViewHolder p_ViewHolder, final Names_Id_Model p_SectionsOrServicesModel, final int p_Position) {
        // Paint order matters: name and image first, then the unselected look, then the selected
        // look from the session, and last the grey completed look, so the final state wins on a
        // recycled row.
        final ItemViewHolder holder = (ItemViewHolder) p_ViewHolder;

        // A non-null, non-empty localized name wins; for example a localized name of "" falls back
        // to getName().
        if (p_SectionsOrServicesModel.getLocalized_name() != null && !p_SectionsOrServicesModel.getLocalized_name().isEmpty()) {
            holder.itemName.setText(p_SectionsOrServicesModel.getLocalized_name());
        } else {
            holder.itemName.setText(p_SectionsOrServicesModel.getName());
        }

        String featuredImageLink = p_SectionsOrServicesModel.getFeatured_image_link();

        // Image precedence is the featured image link loaded through Picasso with ibuild_default
        // shown on error, then an icon chosen from the slug, then the not-found image.
        if (Utils.present(featuredImageLink)) {
            Utils.getPicasso(context).load(featuredImageLink).error(R.drawable.ibuild_default).into(holder.itemImage);
        } else if (p_SectionsOrServicesModel.getSlug() != null) {
            // The slug is trimmed before lookup because getIcon matches exact strings, so "
            // painting " still finds the painting icon.
            holder.itemImage.setImageResource(getIcon(p_SectionsOrServicesModel.getSlug().trim()));
        } else {
            holder.itemImage.setImageResource(Constants.imageNotFound());
        }

        // Every bind resets the name, background and icon to the unselected look. Rows whose id
        // is held in the session ids are then switched to the selected look below.
        if (newUI) {
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
        } else {
            holder.itemName.setTextColor(Color.parseColor("#ffffff"));
        }
        holder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin);

        // The color filter below is applied to whatever drawable the image view holds at this
        // moment; a null drawable skips tinting but still allows the text and background to
        // change.
        Drawable drawableImage = holder.itemImage.getDrawable();
        if (drawableImage != null) {
            if (newUI) {
                drawableImage.setColorFilter(context.getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawableImage.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // With newUI true the text was just set to colorAccent2, which equals the check color
        // inside handleClickingColors, so this call switches the row to the selected look rather
        // than back to unselected.
        if (isSelectedInSession(p_SectionsOrServicesModel.getId())) {
            handleClickingColors(holder);
        }

        // Stores the adapter position on the row layout as its tag.
        holder.wholeItemLayout.setTag(p_Position);

        // A new listener is attached on every bind, replacing the one from the previous model, so
        // a recycled row clicks for the model it now shows.
        handleClicking(holder, p_SectionsOrServicesModel);

        // Completed rows get the grey background and unselected colors even when their id is held
        // in the session, overriding the selected look applied above.
        if (p_SectionsOrServicesModel.getStatus() != null && p_SectionsOrServicesModel.getStatus() == NamesIdModelStatus.COMPLETED) {
            if (newUI) {
                holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
            } else {
                holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            holder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin_grey);
            if (drawableImage != null) {
                if (newUI) {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else {
            Utils.doNothing();
        }

    }

    /**
     * Handle on Clicking to Sections or Services View
     */
    private void handleClicking(final ItemViewHolder p_ItemViewHolder, final Names_Id_Model p_SectionsOrServicesModel) {
        // The anonymous listener captures the holder and model as final fields, so Click works on
        // the row and model from the bind that created it.
        p_ItemViewHolder.wholeItemLayout.setOnClickListener(new IbuildClickListener(this, p_ItemViewHolder) {
            final ItemViewHolder itemViewHolder = p_ItemViewHolder;
            final Names_Id_Model currentlySelectedItem = p_SectionsOrServicesModel;

            @Override
            public void Click(View v) {
                // Completed items cannot be toggled: a toast is shown and neither the colors nor
                // the session arrays change.
                if (currentlySelectedItem.getStatus() == NamesIdModelStatus.COMPLETED) {
                    Utils.toast(context, R.string.already_completed_);
                    return;
                }
                String nameCurrent = currentlySelectedItem.getName();
                Long idCurrent = currentlySelectedItem.getId();
                Long localizationTagId = currentlySelectedItem.getLocalization_tag_id();

                // Handle clicking via changing colors of current Item
                handleClickingColors(itemViewHolder);

                // handleClickingColors has already flipped the text color, so this reads the state
                // after the click: selected leads to adding, unselected to removing.
                if (isItemChecked(itemViewHolder)) {
                    // - Store the selected name in the session
                    JSONArray holdSelectedItemsArray = new JSONArray();
                    // When the session has no names array yet, the empty array created above is
                    // used and becomes the stored one once the name is added.
                    if (session.getSelectedItemsArray() != null) {
                        try {
                            holdSelectedItemsArray = session.getSelectedItemsArray();
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdSelectedItemsArray);
                        }
                    }

                    boolean found = false;
                    // Names are compared with equals, so only an exact match counts as a
                    // duplicate; an entry that cannot be read as a string goes to the handler and
                    // the scan continues.
                    for (int i = 0; i < holdSelectedItemsArray.length(); i++) {
                        try {
                            if (holdSelectedItemsArray.getString(i).equals(nameCurrent)) {
                                found = true;
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdSelectedItemsArray, found, i);
                        }
                    }
                    // The names array is written back only when something was added, so a repeated
                    // selection leaves the session unchanged.
                    if (!found) {
                        // - Add the New Value  first
                        holdSelectedItemsArray.put(nameCurrent);
                        session.setSelectedItemsArray(holdSelectedItemsArray);
                    }
                    // - Now do the JsonArray on Ids Handling
                    boolean idFound = false;
                    JSONArray holdSelectedItemsArrayIDs = new JSONArray();
                    if (session.getSelectedItemsArrayIDs() != null) {
                        try {
                            holdSelectedItemsArrayIDs = session.getSelectedItemsArrayIDs();
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdSelectedItemsArray, holdSelectedItemsArrayIDs);
                        }
                    }
                    // - Find weather ID exists or not
                    for (int i = 0; i < holdSelectedItemsArrayIDs.length(); i++) {
                        try {
                            // optLong returns -1 for entries that cannot be read as a number, and
                            // those are skipped, so for ids [5, "x", 12] and idCurrent 12 the scan
                            // sets idFound.
                            Long holdId = holdSelectedItemsArrayIDs.optLong(i, -1);
                            if (holdId != -1 && holdId.equals(idCurrent)) idFound = true;
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdSelectedItemsArray, holdSelectedItemsArrayIDs, idFound);
                        }
                    }
                    // The id is appended and saved only when it is missing, keeping each id at
                    // most once in the ids array.
                    if (!idFound) {
                        // Add the new Value first
                        holdSelectedItemsArrayIDs.put(idCurrent);
                        session.setSelectedItemsArrayIDs(holdSelectedItemsArrayIDs);
                    }
                    // - Now do the Services IDs JsonArray
                    boolean localIdFound = false;
                    JSONArray holdItemsServicesIDs = new JSONArray();
                    if (session.getSelectedItemsServicesIDs() != null) {
                        try {
                            holdItemsServicesIDs = session.getSelectedItemsServicesIDs();
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, localizationTagId, holdSelectedItemsArray, holdItemsServicesIDs);
                        }
                    }
                    // - Find weather ID exists or not
                    for (int i = 0; i < holdItemsServicesIDs.length(); i++) {
                        try {
                            // Same scan as the ids array, but keyed by the localization tag id, so
                            // this third array holds tag ids rather than item ids.
                            Long holdId = holdItemsServicesIDs.optLong(i, -1);
                            if (holdId != -1 && holdId.equals(localizationTagId)) localIdFound = true;
                        } catch (Exception e) {
                            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, localizationTagId, holdSelectedItemsArray, holdItemsServicesIDs, idFound);
                        }
                    }
                    if (!localIdFound) {
                        // Add the new Value first
                        holdItemsServicesIDs.put(localizationTagId);
                        session.setSelectedItemsServicesIDs(holdItemsServicesIDs);
                    }
                } else {
                    // - Remove the current sectionsOrServices Name from the session
                    JSONArray holdUpdatedSectionOrServiceArray = new JSONArray();
                    // Removal rebuilds each array by copying every entry that does not match the
                    // current value and then saves the new array, so all duplicates of that value
                    // go at once.
                    JSONArray holdSelectedItemsArray = null;
                    try {
                        holdSelectedItemsArray = session.getSelectedItemsArray();
                        int length = holdSelectedItemsArray.length();
                        if (holdSelectedItemsArray != null) {
                            for (int i = 0; i < length; i++) {
                                // Example: names ["Painting", "Welding", "Painting"] with
                                // nameCurrent "Painting" are rebuilt as ["Welding"].
                                if (!holdSelectedItemsArray.getString(i).equals(nameCurrent)) {
                                    holdUpdatedSectionOrServiceArray.put(holdSelectedItemsArray.get(i));
                                }
                            }
                        }
                        session.setSelectedItemsArray(holdUpdatedSectionOrServiceArray);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdUpdatedSectionOrServiceArray, holdSelectedItemsArray);
                    }
                    // - Now do the IDs JSONArray Store and check
                    JSONArray holdUpdatedSectionOrServiceArrayIds = new JSONArray();
                    JSONArray holdSelectedItemsArrayIDs = null;
                    try {
                        holdSelectedItemsArrayIDs = session.getSelectedItemsArrayIDs();
                        int length = holdSelectedItemsArrayIDs.length();
                        if (holdSelectedItemsArrayIDs != null) {
                            for (int i = 0; i < length; i++) {
                                try {
                                    // getLong throws for an entry that is not numeric; the inner
                                    // catch then passes it to the handler and that entry is not
                                    // copied, so it is dropped from the saved array.
                                    Long holdIdd = holdSelectedItemsArrayIDs.getLong(i);
                                    if (!holdIdd.equals(idCurrent)) {
                                        holdUpdatedSectionOrServiceArrayIds.put(holdSelectedItemsArrayIDs.get(i));
                                    }
                                } catch (Exception e) {
                                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdUpdatedSectionOrServiceArray, holdSelectedItemsArray, holdUpdatedSectionOrServiceArrayIds, holdSelectedItemsArrayIDs, i);
                                }
                            }
                        }
                        // Saved even when nothing matched, so the stored ids array is always
                        // replaced by the rebuilt copy on this path.
                        session.setSelectedItemsArrayIDs(holdUpdatedSectionOrServiceArrayIds);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, idCurrent, holdUpdatedSectionOrServiceArray, holdSelectedItemsArray, holdUpdatedSectionOrServiceArrayIds, holdSelectedItemsArrayIDs);
                    }
                    // - Now do the Services IDs JSONArray Store and check
                    JSONArray holdUpdatedSectionOrServiceArrayServicesIds = new JSONArray();
                    JSONArray holdSelectedItemsArrayServicesIDs = null;
                    try {
                        holdSelectedItemsArrayServicesIDs = session.getSelectedItemsServicesIDs();
                        int length = holdSelectedItemsArrayServicesIDs.length();
                        if (holdSelectedItemsArrayServicesIDs != null) {
                            for (int i = 0; i < length; i++) {
                                try {
                                    // Matches against the localization tag id; for stored [4, 8]
                                    // and tag id 8 the saved array becomes [4].
                                    Long holdIdd = holdSelectedItemsArrayServicesIDs.getLong(i);
                                    if (!holdIdd.equals(localizationTagId)) {
                                        holdUpdatedSectionOrServiceArrayServicesIds.put(holdSelectedItemsArrayServicesIDs.get(i));
                                    }
                                } catch (Exception e) {
                                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, localizationTagId, holdUpdatedSectionOrServiceArray, holdSelectedItemsArray, holdUpdatedSectionOrServiceArrayServicesIds, holdSelectedItemsArrayServicesIDs, i);
                                }
                            }
                        }
                        session.setSelectedItemsServicesIDs(holdUpdatedSectionOrServiceArrayServicesIds);
                    } catch (Exception e) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, itemViewHolder.wholeItemLayout, isItemChecked(itemViewHolder), nameCurrent, localizationTagId, holdUpdatedSectionOrServiceArray, holdSelectedItemsArray, holdUpdatedSectionOrServiceArrayServicesIds, holdSelectedItemsArrayServicesIDs);
                    }
                }
            }
        });
    }

    /**
     * Handle clicking via changing colors of current Item
     */
    private void handleClickingColors(final ItemViewHolder p_ItemViewHolder) {
        // Toggles one row between the unselected and selected looks using only the current text
        // color as state, so calling it twice returns the row to where it started.
        final Drawable drawableImage = p_ItemViewHolder.itemImage.getDrawable();
        int colorCheck = newUI ? ContextCompat.getColor(context, R.color.colorAccent2) : ContextCompat.getColor(context, R.color.white);
        // If the text shows the unselected color the row switches to the selected text color,
        // light background and matching icon tint; any other color switches it back to the
        // unselected look.
        if (p_ItemViewHolder.itemName.getCurrentTextColor() == colorCheck) {
            if (newUI) {
                p_ItemViewHolder.itemName.setTextColor(ContextCompat.getColor(context, R.color.ibuildYellow));
            } else {
                p_ItemViewHolder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
            p_ItemViewHolder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin_light);

            if (drawableImage != null) {
                if (newUI) {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.ibuildYellow), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else {
            if (newUI) {
                p_ItemViewHolder.itemName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
            } else {
                p_ItemViewHolder.itemName.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            p_ItemViewHolder.wholeItemLayout.setBackgroundResource(R.drawable.rounded_rect_bg_light_services_icons_margin);

            if (drawableImage != null) {
                if (newUI) {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawableImage.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Check whether the id is held in the session selected ids
     */
    private boolean isSelectedInSession(Long p_Id) {
        // Tells whether an id is already selected by scanning the session ids array; a null array
        // or a failure while reading gives false.
        try {
            JSONArray ids = session.getSelectedItemsArrayIDs();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    // Entries that cannot be read as a number come back as -1 and never match, so
                    // ids [5, "x", 12] with p_Id 12 return true at the third entry.
                    Long holdId = ids.optLong(i, -1);
                    if (holdId != -1 && holdId.equals(p_Id)) return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, p_Id);
        }
        return false;
    }

    /**
     * Check weather item is selected or not (whole item layout)
     */
    private Boolean isItemChecked(ItemViewHolder p_ItemViewHolder) {
        // Treats any text color other than the fixed unselected color as checked, so it reflects
        // the color set by handleClickingColors just before it is called.
        if (newUI) {
            return p_ItemViewHolder.itemName.getCurrentTextColor() != Color.parseColor("#00A4E4");
        } else
            return p_ItemViewHolder.itemName.getCurrentTextColor() != Color.parseColor("#ffffff");
    }

    /**
     * Match Slug with Section or Service
     */
    private int getIcon(String matchslug) {
        // Maps a trimmed slug to an icon resource by exact, case-sensitive match; several slugs
        // share an icon, and any other slug, such as "Painting", falls to the not-found image.
        switch (matchslug) {
            case "electrical":
                return R.drawable.electrical_icon;
            case "glass fixing":
                return R.drawable.biogas_icon;
            case "gardening":
                return R.drawable.gardening_icon;
            case "welding":
                return R.drawable.welding_icon;
            case "landscaping":
                return R.drawable.gardening_icon;
            case "plumbing_sewage":
                return R.drawable.plumbing_icon;
            case "painting":
                return R.drawable.painting_icon;
            case "masonry":
                return R.drawable.manosry_icon;
            case "bio-digester":
                return R.drawable.biogas_icon;
            case "carpentry":
                return R.drawable.carpentry;
            case "demolition":
                return R.drawable.demolition_icon;
            case "solar_installations":
                return R.drawable.solar_icon;
            case "security_installations":
                return R.drawable.security_icon;
            case "tile-works":
                return R.drawable.tile_work_icon;
            default:
                return Constants.imageNotFound();
        }
    }


    /**
     * Holds the three views of one row; the Traceable methods describe the row for exception
     * reports and expose the layout that carries the click listener and colors.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements Utils.Traceable {

        TextView itemName;
        LinearLayout wholeItemLayout;
        ImageView itemImage;

        ItemViewHolder(View itemView) {
            super(itemView);

            // These ids come from list_row_sections_services; any view not found stays null, which
            // traceText reports instead of failing.
            itemName = (TextView) itemView.findViewById(R.id.text_dashboard_item);
            wholeItemLayout = (LinearLayout) itemView.findViewById(R.id.dashboard_item_layout);
            itemImage = (ImageView) itemView.findViewById(R.id.image_dashboard_item);
        }

        @Override
        public String traceText() {
            // Builds text such as "Painting: " followed by the drawable's toString, with fixed
            // fallback markers for a missing view or a null text or drawable.
            StringBuilder builder = new StringBuilder();
            
            if (itemName != null) {
                CharSequence text = itemName.getText();
                if (text != null) {
                    builder.append(text.toString());
                } else {
                    builder.append("ItemName unknown");
                }
                builder.append(": ");
            } else {
                builder.append("<<ItemName missing>>");
            }
            
            if (itemImage != null) {
                Drawable drawable = itemImage.getDrawable();
                if (drawable != null) {
                    builder.append(drawable.toString());
                } else {
                    builder.append("ItemImage unknown");
                }
            } else {
                builder.append("<<ItemImage missing>>");
            }
            
            return builder.toString();
        }

        @Override
        public View getParent() {
            // Returns the clickable row layout, the same view that receives the background and tag
            // during bind.
            return wholeItemLayout;
        }

    }

}
