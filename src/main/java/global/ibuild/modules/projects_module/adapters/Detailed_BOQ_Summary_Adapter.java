/*
 * Renders each bill-of-quantities section as a row inside a delegate-based list of
 * DisplayableItems and keeps its cost figure refreshed from session data. isForViewType claims
 * only A_Detailed_BOQ_Sections_Model items, onCreateViewHolder inflates one fixed row layout, and
 * onBindViewHolder hands the matching item to bindData. bindData sets the name, a zero cost, the
 * button icon and the image, wires the clicks, and then starts a per-row CountDownTimer that
 * recomputes the section total from the session's detailed milestone BOQ. A click writes the
 * section ids and name into the SessionManager before opening AddingBOQToSectionActivity, so that
 * session state is shared between this row and the screen it opens.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import global.ibuild.R;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.modules.projects_module.activities.AddingBOQToSectionActivity;
import global.ibuild.modules.projects_module.models.A_Detailed_BOQ_Sections_Model;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.IbuildClickListener;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.List;

public class Detailed_BOQ_Summary_Adapter implements AdapterDelegate<List<DisplayableItem>> {

    private static final String TAG = Detailed_BOQ_Summary_Adapter.class.getSimpleName();

    private Context mContext;
    private SessionManager session;

    /**
     * The context supplies fonts, resources, Picasso and the activity launch, and the session
     * comes from SessionManager.session() once, at construction.
     */
    Detailed_BOQ_Summary_Adapter(ProjectsAppAdapter ProjectsAppAdapter, Context mycontext) {
        this.mContext = mycontext;
        this.session = SessionManager.session();
    }


    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Returning false for every other DisplayableItem type leaves those positions to other
        // delegates, which is what makes the casts in onBindViewHolder hold.
        return items.get(position) instanceof A_Detailed_BOQ_Sections_Model;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }


    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // Both casts rely on isForViewType having matched this position and on onCreateViewHolder
        // having produced a ServicesViewHolder; any other item type here would throw
        // ClassCastException.
        bindData((ServicesViewHolder) holder, (A_Detailed_BOQ_Sections_Model) items.get(position), position);
    }



    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_detailed_boq_sections_items, parent, false);
        return new ServicesViewHolder(v);
    }



    class ServicesViewHolder extends RecyclerView.ViewHolder implements Utils.Traceable {

        iBUILDTextView sectionNameTitle;
        iBUILDTextView sectionCostText;
        ImageView sectionAddButton;
        ImageView itemImage;

        /**
         * The timer is kept on the holder so that rebinding a recycled row can stop the timer
         * still refreshing the previous item.
         */
        private CountDownTimer runnableCounter;
        private int countdownInterval;

        ServicesViewHolder(View arg0) {
            super(arg0);

            sectionNameTitle = itemView.findViewById(R.id.name_of_section);
            sectionCostText = itemView.findViewById(R.id.cost_of_section);
            sectionAddButton = itemView.findViewById(R.id.addboqbutton);
            itemImage = itemView.findViewById(R.id.item_image);

            // Fonts are applied once when the holder is created rather than on every bind.
            sectionNameTitle.setTypeface(AppConfig.getAppFont(mContext));
            sectionCostText.setTypeface(AppConfig.getAppFont(mContext));
        }

        @Override
        public String traceText() {
            // Builds a "name: cost" label from whatever the two views show, e.g. title "Roofing"
            // and cost "1,200" give "Roofing: 1,200", and a null cost view gives "Roofing: <<Cost
            // missing>>".
            StringBuilder result = new StringBuilder();
            if (sectionNameTitle != null) {
                CharSequence text = sectionNameTitle.getText();
                if (text != null) result.append(text.toString());
                else result.append("Title unknown");
                result.append(": ");
            } else {
                result.append("<<NameText missing>>");
            }

            if (sectionCostText != null) {
                CharSequence text = sectionCostText.getText();
                if (text != null) result.append(text.toString());
                else result.append("Cost unknown");
            } else {
                result.append("<<Cost missing>>");
            }

            return result.toString();
        }

        @Override
        public View getParent() {
            // Returns the add button, not the whole row view.
            return sectionAddButton;
        }
    }



    private void bindData(RecyclerView.ViewHolder holder, A_Detailed_BOQ_Sections_Model currentlySelectedItem, int position) {
        ServicesViewHolder myHolder = (ServicesViewHolder) holder;

        myHolder.sectionNameTitle.setText(currentlySelectedItem.getName());
        myHolder.sectionNameTitle.setVisibility(View.VISIBLE);

        // A zero amount in the user's currency is shown first; the timer started at the end of
        // bindData replaces it with the computed total.
        myHolder.sectionCostText.setText(CurrencyQuantity.prettyString(new CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())));


        // Non-contractors and the contractor who owns the milestone get the view icon; any other
        // contractor keeps the icon from the layout.
        if (session.getUserTypeCurrentlyLoggedIn() != AppConfig.contractor || session.isCurrentContractorOwnerOfThisMilestone()) {
            myHolder.sectionAddButton.setImageResource(R.drawable.icon_view);
        }


        // Cancelling first stops a slow load for the previous item from landing in this recycled
        // row.
        Picasso.get().cancelRequest(myHolder.itemImage);
        // A null URL and an empty URL both fall back to the not-found image, and a URL that fails
        // to load shows ibuild_default instead.
        if (currentlySelectedItem.getFeatured_image_url() != null) {
            if (currentlySelectedItem.getFeatured_image_url().length() > 0) {

                ImageView imageView = ((ServicesViewHolder) holder).itemImage;
                Utils.getPicasso(mContext).load(currentlySelectedItem.getFeatured_image_url()).error(R.drawable.ibuild_default).into(imageView);

            } else {
                //just place the default image since there is no image
                myHolder.itemImage.setImageResource(Constants.imageNotFound());
            }
        } else {
            //just place the default image since there is no image
            myHolder.itemImage.setImageResource(Constants.imageNotFound());
        }

        // The add button drawable is tinted white on every bind, after any icon change above.
        myHolder.sectionAddButton.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
        // The click listeners are attached again on every bind so that they capture the item now
        // shown in this holder.
        serviceClick(myHolder, currentlySelectedItem);

        runnableListenToCategoryClick(myHolder, currentlySelectedItem);
        Utils.LogI("DETAILED DATA==>", String.valueOf(session.getDetailedMilestoneBOQ()));

    }



    private void runnableListenToCategoryClick(ServicesViewHolder myHolder, A_Detailed_BOQ_Sections_Model currentlySelectedItem) {
        //Refresh the section total on every tick for five seconds
        if (myHolder.runnableCounter != null) {
            // Only one timer runs per holder; without this cancel, a recycled row would keep
            // writing the old section's total.
            myHolder.runnableCounter.cancel();
        }

        myHolder.countdownInterval = 1;
        // With 5000 ms in total and a 1 ms interval, onTick runs repeatedly until five seconds
        // have passed, and each tick reads the session's current detailed BOQ, so edits made to it
        // in that window show up; after onFinish the text keeps the last value until the next
        // bind.
        myHolder.runnableCounter = new CountDownTimer(5000, myHolder.countdownInterval) {

            public void onTick(long millisUntilFinished) {
                Utils.LogI(TAG, "runnableListenToCategoryClick - Detailed_BOQ_Summary_Adapter");
                myHolder.sectionCostText.setText(CurrencyQuantity.prettyString(AppConfig.getTotalCostsForABOQSection(session, session.getDetailedMilestoneBOQ(), currentlySelectedItem.getSectionOrServiceId(), mContext)));
            }


            public void onFinish() {

            }

        }.start();

    }


    public void resetItems(List<A_Detailed_BOQ_Sections_Model> newDataSet) {
    }



    private void serviceClick(final ServicesViewHolder holder, A_Detailed_BOQ_Sections_Model currentlySelectedItem) {

        // One listener is shared by the button, the cost text and the name, so a tap on any of the
        // three does the same thing.
        IbuildClickListener clickListener = new IbuildClickListener(this, holder) {
            @Override
            public void Click(View v) {

                ID.SectionOrService sectionOrServiceId = currentlySelectedItem.getSectionOrServiceId();
                // A null id is not written, so the session keeps whatever id it held before for
                // that field.
                if (sectionOrServiceId != null) {
                    session.setBOQSectionOrServiceBeingViewed_ID(sectionOrServiceId);
                }

                ID.ProjectSectionOrService projectSectionOrServiceId = currentlySelectedItem.getProjectSectionOrServiceId();
                if (projectSectionOrServiceId != null) {
                    session.setBOQProjectSectionOrServiceBeingViewed_ID(projectSectionOrServiceId);
                }

                // The name is written even when it is null.
                session.setBOQSectionOrServiceBeingViewed_NAME(currentlySelectedItem.getName());

                // The session values set above must be in place before this launch, since they are
                // written just before it in the same click.
                Intent addingBOQItems = Utils.Intent(mContext, AddingBOQToSectionActivity.class);
                Utils.startActivity(mContext, addingBOQItems);
            }
        };

        holder.sectionAddButton.setOnClickListener(clickListener);
        holder.sectionCostText.setOnClickListener(clickListener);
        holder.sectionNameTitle.setOnClickListener(clickListener);

    }




}
