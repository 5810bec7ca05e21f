/*
 * Shows bill-of-quantities product rows in a RecyclerView built from adapter delegates. Each
 * GlobalProduct_Model row gets its name, an editable quantity, an editable unit cost and a
 * read-only total. Binding fills the fields from the model and the session currency, and works out
 * the first total from the text it just displayed. Only after that does it attach fresh
 * TextWatchers to the quantity and unit cost fields. On every edit, each watcher reparses both
 * fields and passes the values to AppConfig.updateSectionBOQJsonArrayWithData, then redraws the
 * total; the unit cost watcher also reformats its own text. Both watchers are kept on the holder
 * so the next bind can detach them.
 */
package global.ibuild.modules.projects_module.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import global.ibuild.R;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.adapterdelegates.AdapterDelegate;
import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.iBUILDEditText;
import global.ibuild.modules.shared_files.iBUILDTextView;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.List;

/**
 * Adapter delegate showing BOQ product rows with editable quantity and unit cost.
 */
public class Product_BOQ_Adapter implements AdapterDelegate<List<DisplayableItem>> {

    private Context mContext;
    /**
     * Taken once from SessionManager.session() at construction; it supplies the view-only flag,
     * the user currency and the BOQ section ids used on every edit.
     */
    private SessionManager session;


    /**
     * Initialize the adapter delegate.
     *
     * @param ProjectsAppAdapter , the owning adapter
     * @param context,         The Calling View's context
     */
    Product_BOQ_Adapter(
            ProjectsAppAdapter ProjectsAppAdapter,
            Context context) {

        this.mContext = context;
        session = SessionManager.session();
    }


    public void resetItems(List<GlobalProduct_Model> newDataSet) {
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only GlobalProduct_Model rows are claimed, so the casts in onBindViewHolder and bindData
        // rely on the delegate manager asking this method first.
        return items.get(position) instanceof GlobalProduct_Model;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return onCreateSpineViewHolder(parent, 1);
    }

    @Override
    public void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // The holder cast holds only because onCreateViewHolder always builds a
        // ServicesViewHolder.
        bindData((ServicesViewHolder) holder, (GlobalProduct_Model) items.get(position), position);
    }

    private RecyclerView.ViewHolder onCreateSpineViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_product_boq_items, parent, false);
        return new ServicesViewHolder(view);
    }

    private void bindData(@NonNull RecyclerView.ViewHolder genericHolder, final GlobalProduct_Model currentlySelectedItem, int position) {
        final ServicesViewHolder viewHolder = (ServicesViewHolder) genericHolder;

        // detach the watchers of the previously bound item before the fields are refilled
        if (viewHolder.quantityWatcher != null) {
            // Every bind attaches new watchers further down. A recycled holder would otherwise
            // keep the previous item's watchers, and these would write that item's id and values
            // into the BOQ JSON when this row is edited.
            viewHolder.quantityEditText.removeTextChangedListener(viewHolder.quantityWatcher);
        }
        if (viewHolder.unitCostWatcher != null) {
            viewHolder.unitCostEditText.removeTextChangedListener(viewHolder.unitCostWatcher);
        }

        //Product Name of the item
        viewHolder.productNameText.setText(currentlySelectedItem.getName());

        // show list items
        viewHolder.quantityTextInputLayout.setVisibility(View.VISIBLE);
        // Reset on every bind because a recycled holder may come from a custom item, which hides
        // this field further down.
        viewHolder.quantityEditText.setVisibility(View.VISIBLE);

        viewHolder.productNameText.setVisibility(View.VISIBLE);
        viewHolder.productId = currentlySelectedItem.getId();
        viewHolder.productName = currentlySelectedItem.getName();

        //Unit Cost
        BigDecimal unitCost = currentlySelectedItem.getUnitCost();
        String finalUnitCost = "";

        // A missing or zero unit cost leaves the field empty, so the hint with the currency id
        // shows instead of a zero amount.
        if ((unitCost == null) || (unitCost.equals(Utils.BD_ZERO))) {
            finalUnitCost = "";
        } else { //If there is a value
            Currency currency = currentlySelectedItem.getCurrency();

            finalUnitCost = Utils.getCurrencyQuantity(unitCost, currency).prettyString(false);
        }
        // This setText runs while no watcher is attached, so filling the row does not write
        // anything to the BOQ JSON.
        viewHolder.unitCostEditText.setText(finalUnitCost);

        //Quantity
        final String quantity = currentlySelectedItem.getQuantity() == null || currentlySelectedItem.getQuantity() == 0 ? "" : AppConfig.format("%.2f", currentlySelectedItem.getQuantity());
        // A null or zero quantity shows as empty; any other value gets the two-decimal pattern, so
        // a quantity of 3 shows as 3.00.
        viewHolder.quantityEditText.setText(quantity);


        // lock the fields while the BOQ is only being viewed
        if (session.IsBOQCurrentlyBeingViewed()) {
            // Focus is only ever switched off here, never back on, so a reused holder stays
            // read-only once it has been bound while the BOQ was being viewed.
            viewHolder.unitCostEditText.setFocusable(false);
            viewHolder.quantityEditText.setFocusable(false);
            viewHolder.totalCostEditText.setFocusable(false);
        }

        // get currency
        final Currency currency = session.getCurrentUserCurrency();
        // This currency, read at bind time, is captured by the quantity watcher and passed to the
        // JSON update. The unit cost watcher reads the session currency again on each edit
        // instead.
        final String displayShortId = currency.getId();

        // update hints
        viewHolder.totalCostEditText.setHint(mContext.getString(R.string.total_cost_with_arg, displayShortId));
        viewHolder.unitCostEditText.setHint(mContext.getString(R.string.unit_cost_with_arg, displayShortId));


        serviceClick(viewHolder, currentlySelectedItem);


        //Check if it's a custom item
        boolean isCustomItem = currentlySelectedItem.getId() == null;

        // A null product id marks a custom item. Its quantity field is hidden, and its name is
        // followed by the description, wrapped in a font tag that Html.fromHtml renders in colour.
        if (isCustomItem) {

            //Hide the quantity edit text for custom items.
            viewHolder.quantityEditText.setVisibility(View.GONE);
            //Get the description
            String description = "<font color='#cc002b'> " + currentlySelectedItem.getDescription() + "</font>";

            //Format the name string.
            String formattedName = mContext.getString(R.string.name_with_email_with_args, currentlySelectedItem.getName(), description);
            viewHolder.productNameText.setText(Html.fromHtml(formattedName));
        }


        // The first total is computed from the text just placed in the fields, not from the model.
        // So the formatted unit cost is passed through Utils.numberPartOnly before it is parsed.
        String quantityStr = viewHolder.quantityEditText.getText().toString();
        String unitCostStr = viewHolder.unitCostEditText.getText().toString();
        unitCostStr = Utils.numberPartOnly(unitCostStr);

        BigDecimal totalCost;
        // Empty, ".00" and ".0" all count as zero rather than being parsed.
        if (unitCostStr == null || unitCostStr.equals("") || unitCostStr.equals(".00") || unitCostStr.equals(".0")) {
            totalCost = Utils.BD_ZERO;
        } else {
            totalCost = Utils.toBigDecimal(unitCostStr);
        }

        double quantityToUse = 0;
        if (quantityStr.equals("") || quantityStr.equals(".00") || quantityStr.equals(".0")) {
            quantityToUse = 0;
        } else {
            quantityToUse = Utils.toDouble(quantityStr);
        }
        // For example, a unit cost of 12.50 and a quantity of 2.00 give 12.50 × 2 = 25.00, which
        // is shown through the session currency.
        totalCost = totalCost.multiply(Utils.toBigDecimal(quantityToUse));
        CurrencyQuantity currencyQuantity = Utils.getCurrencyQuantity(totalCost, session, null);
        viewHolder.totalCostEditText.setText(CurrencyQuantity.prettyString(currencyQuantity));


        // The length caps are applied on every bind, before the watchers are attached.
        viewHolder.quantityEditText.setMaxLength(14);
        viewHolder.unitCostEditText.setMaxLength(27);


        //ADD TEXT-CHANGED LISTENERS

        viewHolder.quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do Nothing on before text changed.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Do Nothing on text changed.
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The quantity watcher rereads both fields on each change, so it works from the
                // current unit cost text and not from the value that was bound.
                CurrencyQuantity currencyQuantity;

                BigDecimal totalCost, unitCost;
                // zero when no unit cost was entered, otherwise null
                Double defaultTotal;
                double quantity = 0;

                int eid = viewHolder.quantityEditText.getId();
                switch (eid) {
                    // The switch compares the holder's own quantity field id with the layout id.
                    // Only when they match is anything updated.
                    case R.id.input_entering_quantity:

                        quantity = 0;
                        String quantityStr = viewHolder.quantityEditText.getText().toString().trim();
                        String unitCostStr = viewHolder.unitCostEditText.getText().toString().trim();
                        // Thousands separators are removed first, so "1,250.00" parses as 1250.00.
                        unitCostStr = unitCostStr.replace(",", "");

                        if (unitCostStr.equals("") || unitCostStr.equals(".00") || unitCostStr.equals(".0")) {
                            unitCost = Utils.BD_ZERO;
                            defaultTotal = 0.0;

                        } else {
                            unitCost = Utils.toBigDecimal(unitCostStr);
                            defaultTotal = null;
                        }

                        // The same zero rule as at bind time: empty, ".00" and ".0" give a
                        // quantity of 0.
                        if (quantityStr.equals("") || quantityStr.equals(".00") || quantityStr.equals(".0")) {
                            quantity = 0;
                        } else {
                            quantity = Utils.toDouble(quantityStr);
                        }

                        /**
                         * First update the JSON before the total and formatting
                         */
                        AppConfig.updateSectionBOQJsonArrayWithData(
                                session,
                                mContext,
                                session.getBOQSectionOrServiceBeingViewed_ID(),
                                session.getBOQProjectSectionOrServiceBeingViewed_ID(),
                                session.getBOQSectionOrServiceBeingViewed_NAME(),
                                currentlySelectedItem.getId(),
                                currentlySelectedItem.getName(),
                                currentlySelectedItem.getUnitOfMeasurement(),
                                quantity,
                                unitCost,
                                defaultTotal,
                                currency
                        );

                        /**
                         * Set the new total cost value
                         */
                        totalCost = unitCost.multiply(Utils.toBigDecimal(quantity));
                        // The total is recomputed only after the JSON has been updated, and is
                        // formatted with the session rather than with the captured currency.
                        currencyQuantity = Utils.getCurrencyQuantity(totalCost, session, null);
                        viewHolder.totalCostEditText.setText(CurrencyQuantity.prettyString(currencyQuantity));

                        // Logs the session's detailed milestone BOQ after each update.
                        Utils.LogI("UPDATING JSON STR", String.valueOf(session.getDetailedMilestoneBOQ()));
                        break;
                }

            }
        };
        // Attached last, after all the setText calls above, so binding never fires it.
        viewHolder.quantityEditText.addTextChangedListener(viewHolder.quantityWatcher);


        viewHolder.unitCostWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do Nothing on before text changed.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int eid = viewHolder.unitCostEditText.getId();
                switch (eid) {
                    case R.id.input_entering_unit_price:
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int eid = viewHolder.unitCostEditText.getId();
                switch (eid) {
                    // The unit cost watcher runs the same parse, update and total steps as the
                    // quantity watcher, then reformats its own field.
                    case R.id.input_entering_unit_price:

                        Currency currency;
                        CurrencyQuantity currencyQuantity;

                        BigDecimal totalCost, unitCost;
                        // zero when no unit cost was entered, otherwise null
                        Double defaultTotal;
                        double quantity = 0;


                        quantity = 0;
                        String quantityStr = viewHolder.quantityEditText.getText().toString().trim();
                        String unitCostStr = viewHolder.unitCostEditText.getText().toString().trim();
                        unitCostStr = unitCostStr.replace(",", "");
                        // If the text is empty or only ".0" or ".00", the unit cost counts as zero
                        // and defaultTotal becomes 0.0; otherwise the text is parsed.
                        if (unitCostStr.equals("") || unitCostStr.equals(".00") || unitCostStr.equals(".0")) {
                            unitCost = Utils.BD_ZERO;
                            defaultTotal = 0.0;

                        } else {
                            unitCost = Utils.toBigDecimal(unitCostStr);
                            defaultTotal = null;
                        }

                        if (quantityStr.equals("") || quantityStr.equals(".00") || quantityStr.equals(".0")) {
                            quantity = 0;
                        } else {
                            quantity = Utils.toDouble(quantityStr);
                        }

                        // get currency
                        currency = session.getCurrentUserCurrency();

                        // first update the JSON before the total and formatting
                        AppConfig.updateSectionBOQJsonArrayWithData(
                                session,
                                mContext,
                                session.getBOQSectionOrServiceBeingViewed_ID(),
                                session.getBOQProjectSectionOrServiceBeingViewed_ID(),
                                session.getBOQSectionOrServiceBeingViewed_NAME(),
                                currentlySelectedItem.getId(),
                                currentlySelectedItem.getName(),
                                currentlySelectedItem.getUnitOfMeasurement(),
                                quantity,
                                unitCost,
                                defaultTotal,
                                currency
                        );

                        // set the new total cost value
                        totalCost = unitCost.multiply(Utils.toBigDecimal(quantity));
                        // The total here is formatted with the currency just read from the
                        // session.
                        currencyQuantity = Utils.getCurrencyQuantity(totalCost, currency, null);
                        viewHolder.totalCostEditText.setText(CurrencyQuantity.prettyString(currencyQuantity));

                        Utils.LogI("UPDATING JSON STR", String.valueOf(session.getDetailedMilestoneBOQ()));

                        // The watcher removes itself before rewriting the field; each setText
                        // below would otherwise call afterTextChanged again and the watcher would
                        // recurse.
                        try {
                            // remove listener
                            viewHolder.unitCostEditText.removeTextChangedListener(this);

                            // then update
                            String cost = viewHolder.unitCostEditText.getText().toString();
                            // Cleanup steps, run on the text as it was before reformatting: a
                            // leading "." is replaced with a string resource, and a leading zero
                            // not followed by "." clears the field; for example "05" becomes
                            // empty.
                            if (!cost.equals("")) {
                                if (cost.startsWith(".")) {
                                    viewHolder.unitCostEditText.setText(R.string.res_0_piont);
                                }

                                if (cost.startsWith("0") && !cost.startsWith("0.")) {
                                    viewHolder.unitCostEditText.setText("");
                                }

                                // The text is read again, because the two steps above may have
                                // replaced it. Commas are stripped before it goes to
                                // AppConfig.getDecimalFormat.
                                String cost2 = viewHolder.unitCostEditText.getText().toString().replaceAll(",", "");

                                if (!cost.equals("")) {
                                    viewHolder.unitCostEditText.setText(AppConfig.getDecimalFormat(cost2));
                                }
                                // setText puts the cursor at the start, so it is moved to the end
                                // to let typing continue.
                                viewHolder.unitCostEditText.setSelection(viewHolder.unitCostEditText.getText().toString().length());
                            }

                            // re add listener
                            viewHolder.unitCostEditText.addTextChangedListener(this);

                        } catch (Exception ex) {
                            // re add listener
                            ExceptionHandler.handleAndContinue(ex, this, s);
                            // On any failure the exception goes to ExceptionHandler and the
                            // watcher is attached again, so later edits still update the total and
                            // the JSON.
                            viewHolder.unitCostEditText.addTextChangedListener(this);
                        }

                        break;
                }

            }
        };
        // Stored on the holder next to the quantity watcher so the next bindData call can detach
        // both.
        viewHolder.unitCostEditText.addTextChangedListener(viewHolder.unitCostWatcher);


    }


    /**
     * Hook for item click handling; currently no action is taken.
     *
     * @param holder
     * @param currentlySelectedItem
     */
    private void serviceClick(final ServicesViewHolder holder, final GlobalProduct_Model currentlySelectedItem) {
    }

    /**
     * Viewholder for the recycler view item.
     */
    class ServicesViewHolder extends RecyclerView.ViewHolder {


        iBUILDTextView productNameText;
        TextInputLayout quantityTextInputLayout;
        iBUILDEditText quantityEditText;

        // declaring the cost edit text
        TextInputLayout unitCostTextInputLayout;
        /**
         * Its watcher writes the unit cost to the BOQ JSON and reformats this field on every
         * change.
         */
        iBUILDEditText unitCostEditText;

        // declaring the total cost edit text
        TextInputLayout totalCostTextInputLayout;
        /**
         * Read-only: it shows unit cost times quantity and is only ever set by code.
         */
        iBUILDEditText totalCostEditText;


        ID.SupplierModuleProduct productId;
        String productName;

        /**
         * Set on every bind and read at the start of the next one to detach the old watchers.
         */
        TextWatcher quantityWatcher;
        TextWatcher unitCostWatcher;

        ServicesViewHolder(View itemView) {
            super(itemView);

            //init views
            productNameText = (iBUILDTextView) itemView.findViewById(R.id.service_checkbox);

            quantityTextInputLayout = (TextInputLayout) itemView.findViewById(R.id.input_layout_enetring_quantity);
            quantityEditText = (iBUILDEditText) itemView.findViewById(R.id.input_entering_quantity);

            unitCostTextInputLayout = (TextInputLayout) itemView.findViewById(R.id.input_layout_enetring_unit_price);
            unitCostEditText = (iBUILDEditText) itemView.findViewById(R.id.input_entering_unit_price);

            totalCostTextInputLayout = (TextInputLayout) itemView.findViewById(R.id.input_layout_enetring_total_cost);
            totalCostEditText = (iBUILDEditText) itemView.findViewById(R.id.input_entering_total_cost);


            //Set Fonts
            productNameText.setTypeface(AppConfig.getAppFont(mContext));
            quantityEditText.setTypeface(AppConfig.getAppFont(mContext));
            totalCostEditText.setTypeface(AppConfig.getAppFont(mContext));
            unitCostEditText.setTypeface(AppConfig.getAppFont(mContext));

            // Set once per holder, because the total is always derived and never typed.
            totalCostEditText.setFocusable(false);
        }


    }

}
