/*
 * Represents an amount of money as a PhysicalQuantity whose unit is a Currency, adding an optional
 * exchange rate, JSON conversion and formatted output. String amounts are normalized through
 * Utils.newCurrencyDecimal before reaching the BigDecimal superclass constructors, and the
 * JSONObject constructor reads the same "quantity" and "currency" keys that decontextualize
 * writes. The prettyString variants hand formatting to the currency's formatter, defaulting to the
 * unit included and Utils.RM_ASSETS rounding. getMinimumBalanceForPurpose looks up a per-purpose
 * minimum wallet balance in the session's internationalization data.
 */
package global.ibuild.libraries;

import androidx.annotation.NonNull;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.libraries.enums.WalletAccessPurpose;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class CurrencyQuantity extends PhysicalQuantity implements CanDecontextualize {
    /**
     * Null until setExchangeRate is called; nothing else in this class reads it.
     */
    private Double exchangeRate;

    public Object decontextualize() {
        // Writes the amount under "quantity" and the currency's own decontextualized form under
        // "currency", the keys the JSONObject constructor reads back.
        return Utils.jo("quantity", getQuantity(), "currency", getCurrency().decontextualize());
    }

    public Double getCanonicalQuantity() {
        return super.getCanonicalQuantity();
    }

    public Double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public CurrencyQuantity() {
    }

    public CurrencyQuantity(JSONObject jo) {
        this(Utils.getBigDecimal(jo, "quantity"), Utils.getCurrency(jo, "currency"));
    }

    /**
     * Throws IllegalStateException on entry, so no instance is ever built through a Double amount
     * here.
     */
    @SuppressWarnings("unused")
    private CurrencyQuantity(Double dbl, Currency currency) {
        //noinspection ThrowableNotThrown
        throw ExceptionHandler.except(new IllegalStateException("Should never get here"), new Object[]{this});
    }

    @SuppressWarnings("WeakerAccess")
    public CurrencyQuantity(String quantity, Currency currency) {
        // The string is turned into a BigDecimal by Utils.newCurrencyDecimal before the BigDecimal
        // constructor runs.
        this(Utils.newCurrencyDecimal(quantity), currency);
    }

    public CurrencyQuantity(BigDecimal quantity, Currency currency) {
        super(quantity, currency);
    }

    public CurrencyQuantity(String quantity, Currency currency, Double matchingCanonical) {
        this(Utils.newCurrencyDecimal(quantity), currency, matchingCanonical);
    }

    public CurrencyQuantity(BigDecimal quantity, Currency currency, Double matchingCanonical) {
        super(quantity, currency, matchingCanonical);
    }

    public Currency getCurrency() {
        // The unit is held by the superclass; the cast relies on it being the Currency supplied at
        // construction.
        return (Currency) getUom();
    }

    @NonNull
    public String toString() {
        // Unlike prettyString, this shows the raw currency id and unformatted quantity.
        return "#<" + getClass().getSimpleName() + ": " + getUom().getId() + " " + getQuantity() + " @" + Integer.toHexString(hashCode()) + ">";
    }

    public String prettyString() {
        // Defaults to showing the unit and rounding with Utils.RM_ASSETS.
        return prettyString(true, Utils.RM_ASSETS);
    }

    public String prettyString(RoundingMode rounding) {
        return prettyString(true, rounding);
    }

    public String prettyString(boolean includeUnit) {
        return ((Currency) getUom()).getFormatter().format(includeUnit, this, Utils.RM_ASSETS);
    }

    public String prettyString(boolean includeUnit, RoundingMode rounding) {
        return ((Currency) getUom()).getFormatter().format(includeUnit, this, rounding);
    }

    public static String prettyString(BigDecimal quantity, String currencyName) {
        return prettyString(new CurrencyQuantity(quantity, Currency.find(currencyName)));
    }

    public static String prettyString(BigDecimal quantity, Currency currency) {
        return prettyString(new CurrencyQuantity(quantity, currency));
    }

    public static String prettyString(CurrencyQuantity amountIn) {
        // A null amount is replaced by a quantity built from the current user's currency, so a
        // formatted string is still returned.
        if (amountIn == null) amountIn = Utils.getCurrencyQuantity(SessionManager.session().getCurrentUserCurrency());
        return amountIn.prettyString();
    }

    public CurrencyQuantity getMinimumBalanceForPurpose(WalletAccessPurpose purpose, Double conversionFactor) {
        // Starts at Utils.BD_MINUS_ONE and is overwritten with the configured amount before the
        // only return.
        BigDecimal limitD = Utils.BD_MINUS_ONE;
        switch (purpose) {
            case RESPONDING_TO_BID:
            case CREATING_JOB:
            case REQUESTING_BID: {
                JSONObject internationalizationData = SessionManager.session().getInternationalizationData();
                // Each missing level passes null down, so an absent "data" or
                // "minimum_wallet_balance" ends in the single exception below.
                JSONObject data = internationalizationData != null ? Utils.getJSONObject(internationalizationData, "data") : null;
                JSONObject walletLimits = data != null ? Utils.getJSONObject(data, "minimum_wallet_balance") : null;
                if (walletLimits == null)
                    throw ExceptionHandler.except(new IllegalStateException("No minimum wallet balance"), new Object[]{this, limitD, null, purpose, conversionFactor, internationalizationData, data});
                JSONObject address = null;
                // Maps the purpose to its key, e.g. CREATING_JOB reads
                // minimum_wallet_balance.creating_job.value and takes its "amount" and "currency".
                switch (purpose) {
                    case RESPONDING_TO_BID:
                        address = Utils.getJSONObject(Utils.getJSONObject(walletLimits, "responding_to_bid"), "value");
                        break;
                    case CREATING_JOB:
                        address = Utils.getJSONObject(Utils.getJSONObject(walletLimits, "creating_job"), "value");
                        break;
                    case REQUESTING_BID:
                        address = Utils.getJSONObject(Utils.getJSONObject(walletLimits, "requesting_bid"), "value");
                        break;
                }
                limitD = Utils.getBigDecimal(address, "amount");
                Currency currency = Currency.find(Utils.getString(address, "currency"));
                // The result depends only on the session data; this object's own quantity and the
                // conversionFactor argument play no part.
                return Utils.getCurrencyQuantity(limitD, currency, (Double) null);
            }
            default:
                // Any purpose outside the three wallet cases above is rejected.
                throw ExceptionHandler.except(new IllegalArgumentException("Unhandled WalletAccessPurpose " + purpose), new Object[]{this, purpose});
        }
    }
}
