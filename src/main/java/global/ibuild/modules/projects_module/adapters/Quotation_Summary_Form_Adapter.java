/*
 * Renders each Names_Id_Model row as a name, an image and a charge field, and keeps the typed
 * charges in a JSON object held by the session, with entries keyed by numeric strings. bindData
 * fills the views, restores a stored amount through storedChargeFor, then attaches a TextWatcher.
 * That watcher sends each edit through updateSessionServicesData, which picks a first-entry,
 * append or replace helper and writes the result back to the session. Every lookup and write reads
 * the entry id from project_service_id when the viewed project type is REPAIR, and from
 * project_section_id otherwise, so reads only find entries written under the same project type.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.ProjectType;
import global.ibuild.modules.shared_files.Constants;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Quotation_Summary_Form_Adapter implements AdapterDelegate<List<DisplayableItem>> {
    private Context mContext;
    private SessionManager session;
    private static String TAG = "Quotation_Summary_Form_Adapter";

    /**
     * Only the context and the shared session are kept; both are used while binding and while
     * updating the stored quotation data.
     */
    Quotation_Summary_Form_Adapter(ProjectsAppAdapter adapter, Context context) {
        this.mContext = context;
        session = SessionManager.session();
    }

    @Override
    public boolean isForViewType(List<DisplayableItem> items, int position) {
        // This delegate claims only Names_Id_Model items, which lets onBindViewHolder cast the
        // item without a further check.
        return items.get(position) instanceof Names_Id_Model;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Every holder is inflated from the same row layout, whatever view type is passed.
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(List<DisplayableItem> items, int position,
            RecyclerView.ViewHolder viewHolder) {
        // Both casts rely on isForViewType having picked this delegate for the position and on
        // onCreateViewHolder having built the holder.
        bindData((ProjectSectionorServiceViewHolder) viewHolder, (Names_Id_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cloth_services_items, parent, false);
        ProjectSectionorServiceViewHolder rcv = new ProjectSectionorServiceViewHolder(layoutView);
        return rcv;

    }

    private void bindData(final RecyclerView.ViewHolder holder, Names_Id_Model currentlySelectedItem, int position) {
        final ProjectSectionorServiceViewHolder viewHolder = (ProjectSectionorServiceViewHolder) holder;
        viewHolder.serviceNameCheckBox.setText(currentlySelectedItem.getName());
        viewHolder.serviceChargeTextInputLayout.setVisibility(View.VISIBLE);
        viewHolder.serviceNameCheckBox.setVisibility(View.VISIBLE);
        // The id and name are stored on the holder, so the watcher built below reads the current
        // item's values when it fires; a recycled holder gets them overwritten on each bind.
        viewHolder.serviceId = ID.ProjectSectionOrService.wrap(currentlySelectedItem.getId());
        viewHolder.serviceName = currentlySelectedItem.getName();
        // The hint includes the id of the session user's currency.
        viewHolder.serviceChargeEditText.setHint(mContext.getString(R.string.enter_amount_with_arg, session.getCurrentUserCurrency().getId()));

        // A null or empty link shows the not-found image; otherwise Picasso loads the link and
        // falls back to ibuild_default on error.
        if (currentlySelectedItem.getFeatured_image_link() != null) {
            if (currentlySelectedItem.getFeatured_image_link().length() > 0) {
                String image_link_unprepared = currentlySelectedItem.getFeatured_image_link();
                if (Utils.present(image_link_unprepared)) {
                    Utils.getPicasso(mContext).load(image_link_unprepared).error(R.drawable.ibuild_default).
                            into(viewHolder.itemImage);
                }

            } else
                viewHolder.itemImage.setImageResource(Constants.imageNotFound());
        } else
            viewHolder.itemImage.setImageResource(Constants.imageNotFound());

        serviceClick(viewHolder, currentlySelectedItem);
        // Read-only items hide the input and show the amount in red after the name; writable items
        // show the input instead.
        if (!currentlySelectedItem.isWritable()) {
            viewHolder.serviceChargeEditText.setVisibility(View.GONE);
            final CurrencyQuantity monetaryAmount = currentlySelectedItem.getAmount();

            StringBuilder sb = new StringBuilder();
            // A null amount gives an empty string, so the label shows the name followed by an
            // empty red span.
            String monetaryVal = (monetaryAmount != null) ?
                    CurrencyQuantity.prettyString(currentlySelectedItem.getAmount()) : "";
            final String valueStartHtml = "<font color='#cc002b'> ";
            sb.append(valueStartHtml);
            sb.append(monetaryVal);
            final String valueEndHtml = "</font>";
            sb.append(valueEndHtml);
            viewHolder.serviceNameCheckBox.setText(Html.fromHtml(mContext.getString(R.string.named_amount_with_args,
                    currentlySelectedItem.getName(), sb.toString())));

        } else {
            viewHolder.serviceChargeEditText.setVisibility(View.VISIBLE);
        }

            // The cap of 10 characters also counts the commas that the decimal formatting inserts.
            viewHolder.serviceChargeEditText.setMaxLength(10);

        // The previous watcher is detached first so that restoring the stored text does not fire
        // it. Otherwise it would write to the session and the watchers would pile up on a recycled
        // holder.
        if (viewHolder.chargeWatcher != null) {
            viewHolder.serviceChargeEditText.removeTextChangedListener(viewHolder.chargeWatcher);
        }
        // The stored amount is set before the new watcher is attached, so restoring it triggers no
        // session write.
        viewHolder.serviceChargeEditText.setText(storedChargeFor(viewHolder.serviceId));
        viewHolder.chargeWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // The watcher acts only when the edited field carries the
                // input_entering_service_charge id.
                if (viewHolder.serviceChargeEditText.getId() == R.id.input_entering_service_charge) {
                    try {
                        // Commas are trimmed before saving. The save happens before the
                        // normalization below, and the normalizing setText calls run with the
                        // watcher detached, so they trigger no further save.
                        String text = AppConfig.trimCommaOfString(viewHolder.serviceChargeEditText.getText().toString());
                        updateSessionServicesData(viewHolder.serviceId,
                                text, session.getCurrentUserCurrency(), viewHolder.serviceName);
                        Utils.LogI("UPDATING JSON STR", Utils.toStringSafe(session.getQuickQuotationSummaryData()));
                        // The watcher detaches itself so that the setText calls below do not
                        // re-enter afterTextChanged.
                        viewHolder.serviceChargeEditText.removeTextChangedListener(this);
                        String value = viewHolder.serviceChargeEditText.getText().toString();
                        if (!value.equals("")) {

                            // Text starting with "." is replaced by the res_0_piont string.
                            if (value.startsWith(".")) {
                                viewHolder.serviceChargeEditText.setText(R.string.res_0_piont);
                            }
                            // A leading zero not followed by a dot clears the field: "05" becomes
                            // empty, while "0.5" is kept.
                            if (value.startsWith("0") && !value.startsWith("0.")) {
                                viewHolder.serviceChargeEditText.setText("");

                            }
                            // The field is read again after the replacements above, stripped of
                            // commas and reformatted by AppConfig.getDecimalFormat.
                            String str = viewHolder.serviceChargeEditText.getText().toString();
                            String formattedString = str.replaceAll(",", "");
                            if (!value.equals("")) {
                                viewHolder.serviceChargeEditText.setText(AppConfig.getDecimalFormat(formattedString));
                            }
                            // setText moves the cursor, so it is put back at the end for continued
                            // typing.
                            viewHolder.serviceChargeEditText.setSelection(viewHolder.serviceChargeEditText.getText().toString().length());

                        }

                        viewHolder.serviceChargeEditText.addTextChangedListener(this);
                    } catch (Exception e) {
                        // The error is reported and the watcher is reattached, so later edits are
                        // still saved.
                        ExceptionHandler.handleAndContinue(e, this, s);
                        viewHolder.serviceChargeEditText.addTextChangedListener(this);
                    }
                }
            }
        };
        viewHolder.serviceChargeEditText.addTextChangedListener(viewHolder.chargeWatcher);
    }

    private void serviceClick(final ProjectSectionorServiceViewHolder viewHolder, final Names_Id_Model currentlySelectedItem) {
    }

    /**
     * Walks the stored entries, compares each entry's id with the one given, and returns that
     * entry's amount string. It returns "" when there is no data, no match or a parsing error.
     */
    private String storedChargeFor(ID.ProjectSectionOrService id) {
        JSONObject data = session.getQuickQuotationSummaryData();
        if (data == null) {
            return "";
        }
        try {
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                JSONObject item = data.getJSONObject(iter.next());
                ID.ProjectSectionOrService itemId = (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) ?
                        Utils.getProjectServiceID(item, "project_service_id") :
                        Utils.getProjectSectionID(item, "project_section_id");
                if (itemId.equals(id)) {
                    return item.optString("amount", "");
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, id, data);
        }
        return "";
    }


    /**
     * Null or empty data starts a new object keyed "0". An id not yet present is appended, and an
     * id already present has its amount replaced. Whatever the chosen helper returns, null
     * included, is handed to the session.
     */
    private void updateSessionServicesData(ID.ProjectSectionOrService projectSectionOrService, final String charges, Currency currency, String mSectionService_name) {
        JSONObject previousDataJSON = session.getQuickQuotationSummaryData();
        JSONObject updatedServicesJSON = null;
        if (previousDataJSON == null || previousDataJSON.length() == 0) {
            updatedServicesJSON = addServiceToJsonDATAFIRSTONE(projectSectionOrService, charges, currency, mSectionService_name);
        } else {
            if (!isServiceInJSONStringAlready(projectSectionOrService, previousDataJSON)) {
                updatedServicesJSON = addServiceToJsonDATA(projectSectionOrService, charges, currency, previousDataJSON, mSectionService_name);

            } else
                updatedServicesJSON = updateServiceData(projectSectionOrService, charges, currency, previousDataJSON);
        }
        session.setQuickQuotationSummaryData(updatedServicesJSON);
    }

    /**
     * Replace the new charge for the specified service in the
     * JSON payload
     *
     * @param projectSectionOrService The ID to be searched for in JSON to be replaced
     * @param charges                 the newCharge to replace with
     * @return the updated JSON replacement of the previous, or null on failure
     */
    private JSONObject updateServiceData(ID.ProjectSectionOrService projectSectionOrService, final String charges, final Currency currency, final JSONObject previousDataJSON) {
        // Builds a fresh object and renumbers the keys from "1" in iteration order, because the
        // counter is incremented before each put. For example, {"0":A,"1":B} becomes
        // {"1":A,"2":B}, and the entries keep their content.
        JSONObject newlyFormedServicesData = new JSONObject();
        int counter = 0;
        try {
            JSONObject itemJSONObj;
            Iterator<String> iter = previousDataJSON.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                counter++;
                itemJSONObj = previousDataJSON.getJSONObject(key);
                ID.ProjectSectionOrService projectSectionOrService1 = (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) ?
                        Utils.getProjectServiceID(itemJSONObj, "project_service_id") :
                        Utils.getProjectSectionID(itemJSONObj, "project_section_id");
                // Only the matching entry gets the new amount and the current user's currency id.
                // The other entries are copied unchanged under their new key.
                if (projectSectionOrService1.equals(projectSectionOrService)) {
                    itemJSONObj.remove("amount");
                    itemJSONObj.remove("currency");
                    itemJSONObj.put("amount", charges);
                    itemJSONObj.put("currency", currency.getId());
                    newlyFormedServicesData.put(String.valueOf(counter), itemJSONObj);
                } else
                    newlyFormedServicesData.put(String.valueOf(counter), itemJSONObj);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, projectSectionOrService, charges, currency, previousDataJSON, newlyFormedServicesData, counter, null);
            // Any failure during the rebuild makes the whole result null rather than a partial
            // copy.
            newlyFormedServicesData = null;
        }
        return newlyFormedServicesData;
    }

    /**
     * Appends under a key one higher than the last key the iterator yields. For example, keys "0"
     * and "1" give counter 1 and a new key "2". A non-numeric key throws; the error is reported
     * and the counter keeps the last value that parsed.
     */
    private JSONObject addServiceToJsonDATA(ID.ProjectSectionOrService projectSectionOrService, String amount, Currency currency, JSONObject previousDataJSON, String serviceName) {
        JSONObject itemsAll = previousDataJSON;
        int counter = 0;
        try {
            Iterator<String> iter = itemsAll.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                counter = Integer.valueOf(key);
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, projectSectionOrService, amount, currency, previousDataJSON, serviceName, counter);
        }
        int sizeNaming = counter + 1;
        JSONObject serviceJson = new JSONObject();
        JSONObject serviceAdded = new JSONObject();
        try {
            if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) {
                serviceJson.put("project_service_id", projectSectionOrService);
            } else {
                serviceJson.put("project_section_id", projectSectionOrService);
            }
            serviceJson.put("name", serviceName);
            serviceJson.put("amount", amount);
            serviceJson.put("currency", currency.getId());
            // The new entry is added to the session's existing object in place, and that same
            // instance is returned.
            previousDataJSON.put(String.valueOf(sizeNaming), serviceJson);
            serviceAdded = previousDataJSON;
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, projectSectionOrService, amount, currency, previousDataJSON, serviceName, counter, serviceAdded, serviceJson);
        }
        // If building or adding the entry fails, the empty object created above is returned
        // instead of the data.
        return serviceAdded;
    }

    private JSONObject addServiceToJsonDATAFIRSTONE(ID.ProjectSectionOrService projectSectionOrService, String amount, Currency currency, String secName) {
        JSONObject serviceJson = new JSONObject();
        JSONObject dataRes = new JSONObject();
        // The first entry always goes under key "0". Later appends continue from it, and a later
        // replace renumbers it to "1".
        int sizeNaming = 0;
        try {
            if (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) {
                serviceJson.put("project_service_id", projectSectionOrService);
            } else {
                serviceJson.put("project_section_id", projectSectionOrService);
            }
            serviceJson.put("name", secName);
            serviceJson.put("amount", amount);
            serviceJson.put("currency", currency.getId());
            dataRes.put(String.valueOf(sizeNaming), serviceJson);
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, projectSectionOrService, amount, currency, secName, null, sizeNaming, dataRes, serviceJson);
            // On failure the result is null, and updateSessionServicesData passes it on to the
            // session.
            dataRes = null;
        }
        Utils.LogD(TAG, "addServiceToJsonDATAFIRSTONE: " + dataRes);
        return dataRes;
    }

    /**
     * Returns true at the first entry whose id matches. It returns false when nothing matches or
     * when an error occurs before a match.
     */
    private Boolean isServiceInJSONStringAlready(ID.ProjectSectionOrService projectSectionOrService, JSONObject previousDataJSON) {
        JSONObject itemJSONObj;
        boolean isAvailable = false;
        try {
            Iterator<String> iter = previousDataJSON.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                itemJSONObj = previousDataJSON.getJSONObject(key);
                ID.ProjectSectionOrService projectSectionOrService1 = (session.getProjectBeingViewedTYPE() == ProjectType.REPAIR) ?
                        Utils.getProjectServiceID(itemJSONObj, "project_service_id") :
                        Utils.getProjectSectionID(itemJSONObj, "project_section_id");
                isAvailable = projectSectionOrService1.equals(projectSectionOrService); // item id found in JSON
                if (isAvailable) {
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleAndContinue(e, projectSectionOrService, previousDataJSON, isAvailable);
        }
        return isAvailable;
    }


    public void resetItems(List<Names_Id_Model> sectionData) {
    }

    /**
     * An inner class, so its constructor can read mContext to apply the app font.
     */
    class ProjectSectionorServiceViewHolder extends RecyclerView.ViewHolder {
        iBUILDTextView serviceNameCheckBox;
        ImageView itemImage;
        TextInputLayout serviceChargeTextInputLayout;
        iBUILDEditText serviceChargeEditText;
        ID.ProjectSectionOrService serviceId;
        String serviceName;
        /**
         * The attached watcher is kept so that the next bind of this holder can detach it before
         * attaching a new one.
         */
        TextWatcher chargeWatcher;

        ProjectSectionorServiceViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused on every bind.
            this.serviceNameCheckBox = (iBUILDTextView) itemView.findViewById(R.id.service_checkbox);
            this.serviceChargeTextInputLayout = (TextInputLayout) itemView.findViewById(R.id.input_layout_enetring_service_charge);
            this.serviceChargeEditText = (iBUILDEditText) itemView.findViewById(R.id.input_entering_service_charge);
            this.itemImage = (ImageView) itemView.findViewById(R.id.item_image);
            serviceNameCheckBox.setTypeface(AppConfig.getAppFont(mContext));
            serviceChargeEditText.setTypeface(AppConfig.getAppFont(mContext));
        }
    }
}
