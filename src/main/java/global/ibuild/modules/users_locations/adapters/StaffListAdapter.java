/*
 * An adapter delegate that renders UserProfile items as staff rows inside a larger delegate-based
 * list. A row shows the name, phone and email, and hides any field that is empty, in a row layout
 * whose view ids are reused from a food list. The image and the edit and delete buttons are always
 * hidden, and click listeners are attached to the buttons at every bind. The parent adapter routes
 * positions here through isForViewType, then calls onCreateViewHolder and onBindViewHolder.
 */
package global.ibuild.modules.users_locations.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.R;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.shared_files.models.UserProfile;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class StaffListAdapter implements AdapterDelegate<List<DisplayableItem>> {
    private Context mContext;

    /**
     * Only the context is kept; it is used to format the name string and to load the row font.
     */
    StaffListAdapter(UsersLocationsAppAdapter usersLocationsAppAdapter, Context mycontext) {
        mContext = mycontext;
        SessionManager.session();
    }


    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // The casts in onBindViewHolder depend on this check accepting only UserProfile items.
        return items.get(position) instanceof UserProfile;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Always builds a ClientsViewHolder; the view type argument has no effect on the result.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position, RecyclerView.ViewHolder holder) {
        bindData((ClientsViewHolder) holder, (UserProfile) items.get(position), position);
    }


    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_kitchen_settings_foods, parent, false);
        return new ClientsViewHolder(view);
    }

    private void bindData(RecyclerView.ViewHolder genericHolder, final UserProfile currentlySelectedItem, final int position) {
        ClientsViewHolder holder = (ClientsViewHolder) genericHolder;

        holder.foodImage.setVisibility(View.GONE);

        // Only the first name is tested, so a profile with a first name and an empty last name
        // still shows the row, and a profile with only a last name hides it; the values go through
        // Html.fromHtml, so markup in them is rendered.
        if (!TextUtils.isEmpty(currentlySelectedItem.getName())) {
            String userName = mContext.getString(R.string.user_first_name_arg_with_arg, currentlySelectedItem.getName(), currentlySelectedItem.getLastName());
            holder.staffName.setText(Html.fromHtml(userName));
            holder.staffName.setVisibility(View.VISIBLE);
        } else {
            holder.staffName.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty treats null and "" alike, so either hides the phone line; the email
        // below follows the same rule.
        if (!TextUtils.isEmpty(currentlySelectedItem.getPhoneNumber())) {
            holder.staffPhoneNumber.setText(Html.fromHtml(currentlySelectedItem.getPhoneNumber()));
            holder.staffPhoneNumber.setVisibility(View.VISIBLE);
        } else {
            holder.staffPhoneNumber.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(currentlySelectedItem.getEmailAddress())) {
            holder.staffEmail.setText(Html.fromHtml(currentlySelectedItem.getEmailAddress()));
            holder.staffEmail.setVisibility(View.VISIBLE);
        } else {
            holder.staffEmail.setVisibility(View.GONE);
        }

        holder.edit.setVisibility(View.VISIBLE);
        holder.delete.setVisibility(View.VISIBLE);

        // Edit and delete buttons are currently kept hidden
        holder.edit.setVisibility(View.GONE);
        holder.delete.setVisibility(View.GONE);

        // Listeners are attached again at every bind, so a recycled holder never keeps those of
        // its previous profile.
        ButtonClick(holder, currentlySelectedItem);
    }

    private void ButtonClick(final ClientsViewHolder holder, final UserProfile associatedWith) {

        holder.edit.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, associatedWith}) {
            public void Click(View v) {
            }
        });
        holder.delete.setOnClickListener(new IbuildClickListener(this, new Object[]{holder, associatedWith}) {
            public void Click(View v) {

            }
        });
    }

    public void resetItems(List<UserProfile> newDataSet) {
    }

    /**
     * This delegate's onCreateViewHolder never creates this holder; its progress bar id comes from
     * the com.akexorcist.googledirection R class.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(com.akexorcist.googledirection.R.id.progressBar);
        }
    }


    /**
     * An inner class, so the constructor can read mContext to load the font.
     */
    class ClientsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run after super(itemView), so itemView is already set here; the ids
         * come from a dish layout: dish_name holds the staff name, dish_price the email, and
         * dish_description the phone number.
         */
        iBUILDTextView staffName = (iBUILDTextView) itemView.findViewById(R.id.dish_name);
        iBUILDTextView staffEmail = (iBUILDTextView) itemView.findViewById(R.id.dish_price);
        iBUILDTextView staffPhoneNumber = (iBUILDTextView) itemView.findViewById(R.id.dish_description);
        ImageView edit = (ImageView) itemView.findViewById(R.id.edit_button);
        ImageView delete = (ImageView) itemView.findViewById(R.id.delete_item);
        ImageView foodImage = (ImageView) itemView.findViewById(R.id.dish_image);

        ClientsViewHolder(View itemView) {
            super(itemView);
            // One app font is applied to all three text views.
            Typeface tf = AppConfig.getAppFont(mContext);
            staffName.setTypeface(tf);
            staffEmail.setTypeface(tf);
            staffPhoneNumber.setTypeface(tf);
        }

    }
}
