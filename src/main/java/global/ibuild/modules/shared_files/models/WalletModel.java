/*
 * Holds one wallet's fields as read from server JSON, keeping one shared instance per wallet id so
 * that each later parse refreshes the same object in place. fromJson is the only way to build an
 * instance: it looks up or interns the model by id, overwrites every field from the JSON, and
 * keeps the JSON itself for toJSON. Balances are stored twice, as BigDecimal amounts in the wallet
 * currency and as canonical Double values. getCurrentBalanceQuantity and
 * getAvailableBalanceQuantity combine each pair with the Currency resolved from currency_code.
 * decontextualize and find reach into the current session to resolve the owner or the logged-in
 * user's wallet list.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.AbstractInternableModel;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.WalletType;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Natural order sorts wallets by their type's sortKey and then by name, so a sorted list groups
 * wallets of the same type together.
 */
public class WalletModel extends AbstractInternableModel implements Comparable<WalletModel>, CanDecontextualize {
    @Override
    public Object decontextualize() {
        JSONArray result = Utils.ja(
                "type", "wallet",
                Utils.jo(
                        "id", getPrimaryId()
                )
        );

        UserModel user = null;
        if (getUser_id() != null) {
            // The user comes from the current session's user map; a null result leaves out the
            // owner entry entirely.
            user = SessionManager.session().userMapGet(ID.User.wrap(getUser_id()));
            if (user != null) {
                result.put(Utils.jo(
                    "user_id", user.decontextualize(),
                    "type", getType(),
                    "wallet.name", getName(),
                    "currency", getCurrency(),
                    "country_id", getCountry_id()
                ));
            }
        } else if (getMerchant_id() != null) {
            // The business is resolved through the interned-model lookup keyed by the wrapped
            // merchant id, and its own decontextualize output becomes the value under merchant_id.
            Businesses_Model business = Businesses_Model.find(ID.Business.wrap(getMerchant_id()), Businesses_Model.class);
            if (business != null) {
                result.put(Utils.jo(
                    "merchant_id", business.decontextualize(),
                    "type", getType(),
                    "wallet.name", getName(),
                    "currency", getCurrency(),
                    "country_id", getCountry_id()
                ));
            }
        }

        return result;
    }

    @Override
    public int compareTo(WalletModel other) {
        if (other == null) return -1;
        if (type.sortKey() < other.type.sortKey()) return -1;
        if (type.sortKey() > other.type.sortKey()) return 1;
        return name.compareTo(other.name);
    }

    public enum SelectionStrategy {
        PICK_FIRST,
        USE_DEFAULT
    }

    private ID.Wallet id;
    private WalletType type;
    private String name;
    private Long user_id;
    private Long merchant_id;
    private String merchant_name;
    /** Who approves loans drawn on this wallet (loan wallets only). */
    private String loan_approver;
    /**
     * The Currency resolved from currency_code; setCurrencyCode keeps the two in step.
     */
    private Currency code;
    /**
     * Read from the currency key and kept apart from currency_code; it plays no part in resolving
     * code.
     */
    private String currency;
    private String currency_code;
    /**
     * Stored as received from JSON; getAvailableBalanceQuantity computes its own figure instead of
     * reading this.
     */
    private BigDecimal available_amount;
    private Double canonical_available_amount;

    private Long country_id;
    private Double previous_balance;
    private Double canonical_previous_balance;
    private Double canonical_current_balance;
    private Double canonical_held_amount;
    /**
     * Balance in the wallet currency, paired with canonical_current_balance.
     */
    private BigDecimal current_balance;
    /**
     * Amount reserved out of current_balance, which getAvailableBalanceQuantity subtracts.
     */
    private BigDecimal held_amount;
    private String wallet_lock_code;
    private String yomane_wallet_code;
    private String yomane_transaction_pin;
    private Date created_at;
    private ID.User updated_by;
    private Date updated_at;
    private ID.Partition partition_id;

    /**
     * The JSON object passed to the latest fromJson call for this wallet, returned unchanged by
     * toJSON.
     */
    private JSONObject rawJson = null;

    /**
     * Private, so instances come only from fromJson, which registers each new one with the intern
     * table.
     */
    private WalletModel() { }

    public Currency getCode() {
        return code;
    }

    public void setCode(Currency code) {
        this.code = code;
    }

    public String toString() {
        // Builds a debug label. Any exception while formatting falls back to a label with Unknown
        // in place of the details. The owner label reads Business whenever merchant_id is set,
        // whatever user_id holds.
        try {
            return "#<" + this.getClass().getSimpleName() + ": " + getPrimaryId() +
                    " (" + (merchant_id == null ? "User" : "Business") + ") " +
                    name + " " + currency_code + " " + current_balance +
                    " @" + Integer.toHexString(hashCode()) + ">";
        } catch (Exception e) {
            return "#<" + this.getClass().getSimpleName() + ": Unknown" +
                    " @" + Integer.toHexString(hashCode()) + ">";
        }
    }

    public String getCurrencyCode() {
        return currency_code;
    }

    /**
     * Private, so currency_code and code change together; each call replaces code with
     * Currency.find on the new string.
     */
    private void setCurrencyCode(String code) {
        this.currency_code = code;
        this.setCode(Currency.find(code));
    }

    public BigDecimal getAvailable_amount() {
        return available_amount;
    }

    private void setAvailable_amount(BigDecimal available_amount) {
        this.available_amount = available_amount;
    }

    public Double getCanonical_available_amount() {
        return canonical_available_amount;
    }

    private void setCanonical_available_amount(Double canonical_available_amount) {
        this.canonical_available_amount = canonical_available_amount;
    }

    @Override
    public Long getPrimaryId() {
        // Returns the raw numeric id, or null when no id has been set.
        return id == null ? null : id.val();
    }

    public ID.Wallet getId() {
        return id;
    }

    public void setId(ID.Wallet id) {
        this.id = id;
    }

    public WalletType getType() {
        return type;
    }

    public void setType(WalletType type) {
        this.type = type;
    }

    public String getMerchant_name() {
        return merchant_name;
    }

    public String getLoan_approver() {
        return loan_approver;
    }

    private void setMerchant_name(String name) {
        this.merchant_name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public Long getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(Long merchant_id) {
        this.merchant_id = merchant_id;
    }

    public Long getCountry_id() {
        return country_id;
    }

    public void setCountry_id(Long country_id) {
        this.country_id = country_id;
    }

    public Double getPrevious_balance() {
        return previous_balance;
    }

    public void setPrevious_balance(Double previous_balance) {
        this.previous_balance = previous_balance;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Does a fresh Currency.find on currency_code on each call instead of returning the stored
     * code field; returns null when there is no currency code.
     */
    public Currency getCurrencyObject() {
        if (currency_code != null) {
            return Currency.find(currency_code);
        } else {
            return null;
        }
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Double getCanonical_previous_balance() {
        return canonical_previous_balance;
    }

    public void setCanonical_previous_balance(Double canonical_previous_balance) {
        this.canonical_previous_balance = canonical_previous_balance;
    }

    public Double getCanonical_current_balance() {
        return canonical_current_balance;
    }

    public void setCanonical_current_balance(Double canonical_current_balance) {
        this.canonical_current_balance = canonical_current_balance;
    }

    public Double getCanonical_held_amount() {
        return canonical_held_amount;
    }

    public void setCanonical_held_amount(Double canonical_held_amount) {
        this.canonical_held_amount = canonical_held_amount;
    }

    public BigDecimal getCurrent_balance() {
        return current_balance;
    }

    public CurrencyQuantity getCurrentBalanceQuantity() {
        // Combines the exact current balance, the wallet currency and the canonical current
        // balance through Utils.getCurrencyQuantity.
        return Utils.getCurrencyQuantity(getCurrent_balance(), getCurrencyObject(), getCanonical_current_balance());
    }

    public CurrencyQuantity getAvailableBalanceQuantity() {
        // Derives the available balance as current minus held rather than reading
        // available_amount: for example, a current balance of 100.00 with 25.50 held gives 74.50.
        BigDecimal availableBalance;
        Double availableBalanceCanonical;

        availableBalance = getCurrent_balance().subtract(getHeld_amount());
        // The canonical figure is computed only when both canonical values are present. If either
        // is missing, null is passed on, while the exact amount is still supplied.
        if (getCanonical_current_balance() == null || getCanonical_held_amount() == null) {
            availableBalanceCanonical = null;
        } else {
            availableBalanceCanonical = (double) getCanonical_current_balance() - (double) getCanonical_held_amount();
        }

        return Utils.getCurrencyQuantity(availableBalance, getCurrencyObject(), availableBalanceCanonical);
    }

    public void setCurrent_balance(BigDecimal current_balance) {
        this.current_balance = current_balance;
    }

    public BigDecimal getHeld_amount() {
        return held_amount;
    }

    private void setHeld_amount(BigDecimal held_amount) {
        this.held_amount = held_amount;
    }

    public String getWallet_lock_code() {
        return wallet_lock_code;
    }

    public void setWallet_lock_code(String wallet_lock_code) {
        this.wallet_lock_code = wallet_lock_code;
    }

    public String getYomane_wallet_code() {
        return yomane_wallet_code;
    }

    public void setYomane_wallet_code(String yomane_wallet_code) {
        this.yomane_wallet_code = yomane_wallet_code;
    }

    public String getYomane_transaction_pin() {
        return yomane_transaction_pin;
    }

    public void setYomane_transaction_pin(String yomane_transaction_pin) {
        this.yomane_transaction_pin = yomane_transaction_pin;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public ID.User getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(ID.User updated_by) {
        this.updated_by = updated_by;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public ID.Partition getPartition_id() {
        return partition_id;
    }

    public void setPartition_id(ID.Partition partition_id) {
        this.partition_id = partition_id;
    }

    public JSONObject toJSON() {
        // Returns the stored JSON as it arrived, not a rebuild from the fields, so setter changes
        // made after parsing do not show here.
        return rawJson;
    }

    /**
     * Reuses the interned instance for this id when one exists, so every holder of the model sees
     * the refreshed values; otherwise it interns a new instance before filling it.
     */
    public static WalletModel fromJson(JSONObject walletData) {
        WalletModel walletModel;

        ID.Wallet walletId = Utils.getWalletID(walletData, "id");
        walletModel = AbstractInternableModel.find(walletId, WalletModel.class);
        if (walletModel == null) {
            walletModel = AbstractInternableModel.intern(walletId, new WalletModel());
        }

        // Every field is overwritten on each call, including on a reused instance, so values from
        // an earlier parse are not kept.
        walletModel.rawJson = walletData;
        walletModel.setId(walletId);
        walletModel.setType(WalletType.get(Utils.getString(walletData, "type")));
        walletModel.setName(Utils.getString(walletData, "name"));
        walletModel.setUser_id(Utils.getLong(walletData, "user_id"));
        walletModel.setMerchant_id(Utils.getLong(walletData, "merchant_id"));
        walletModel.setCountry_id(Utils.getLong(walletData, "country_id"));

        walletModel.setPrevious_balance(Utils.getDouble(walletData, "previous_balance"));
        walletModel.setCurrency(Utils.getString(walletData, "currency"));
        // Goes through setCurrencyCode so that code is refreshed from the same string.
        walletModel.setCurrencyCode(Utils.getString(walletData, "currency_code"));
        walletModel.setCanonical_previous_balance(Utils.getDouble(walletData, "canonical_previous_balance"));
        walletModel.setCanonical_current_balance(Utils.getDouble(walletData, "canonical_current_balance"));
        walletModel.setCanonical_held_amount(Utils.getDouble(walletData, "canonical_held_amount"));

        walletModel.setCurrent_balance(Utils.getBigDecimal(walletData, "current_balance"));
        walletModel.setHeld_amount(Utils.getBigDecimal(walletData, "held_amount"));
        walletModel.setAvailable_amount(Utils.getBigDecimal(walletData, "available_amount"));
        walletModel.setCanonical_available_amount(Utils.getDouble(walletData, "canonical_available_amount"));

        walletModel.setWallet_lock_code(Utils.getString(walletData, "wallet_lock_code"));
        walletModel.setYomane_wallet_code(Utils.getString(walletData, "yomane_wallet_code"));
        walletModel.setYomane_transaction_pin(Utils.getString(walletData, "yomane_transaction_pin"));
        walletModel.setCreated_at(Utils.getDate(walletData, "created_at"));
        walletModel.setUpdated_by(Utils.getUserID(walletData, "updated_by"));
        walletModel.setUpdated_at(Utils.getDate(walletData, "updated_at"));
        walletModel.setPartition_id(Utils.getPartitionID(walletData, "partition_id"));

        // The merchant name is read from the business_name key.
        walletModel.setMerchant_name(Utils.getString(walletData, "business_name"));
        // Assigned directly because loan_approver has no setter.
        walletModel.loan_approver = Utils.getString(walletData, "loan_approver");

        return walletModel;
    }

    /**
     * Searches only the wallet list of the session's logged-in user, not the intern table. It
     * returns null for a null id, when the session has no user, or when the wallet is not in that
     * list.
     */
    public static WalletModel find(ID.Wallet walletId) {
        if (walletId == null) return null;

        UserModel user = SessionManager.session().getUser();
        if (user == null) return null;

        for (WalletModel wallet : user.getWallets()) {
            // Compares with walletId.is against each wallet's id; the first match is returned.
            if (walletId.is(wallet.id)) return wallet;
        }

        return null;
    }
}
