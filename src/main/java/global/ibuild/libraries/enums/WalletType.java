/*
 * Names wallet kinds and converts them to and from lowercase keys, to localized labels and to a
 * sort rank. Five of the constants count as loan wallets, and isLoanWallet tests a WalletModel
 * against that group. fromKey inverts toKey for every constant, with null, empty or unknown keys
 * resolving to _OTHER; get is the static way to parse a key.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.modules.shared_files.models.WalletModel;

import java.util.Arrays;

public enum WalletType implements HasKey
{
    IBUILD,
    GENERAL,
    PERSONAL,
    BUSINESS,
    IBUILD_SUPPLIER_MODULE,
    LOAN,
    LOAN_TYPE_A,
    DOWNPAYMENT_FOR_LOAN_TYPE_A,
    CONTRACTOR_FOR_LOAN_TYPE_A,
    SUPPLIER_FOR_LOAN_TYPE_A,
    _OTHER;

    /**
     * Builds a new array on every call, so a caller that changes it does not affect later callers
     * or isLoanWallet.
     */
    public static WalletType[] getLoanTypes()
    {
        return new WalletType[]{LOAN, LOAN_TYPE_A, DOWNPAYMENT_FOR_LOAN_TYPE_A, CONTRACTOR_FOR_LOAN_TYPE_A, SUPPLIER_FOR_LOAN_TYPE_A};
    }

    /**
     * A null wallet is never a loan wallet. Otherwise the wallet's type is compared by equals
     * against each loan constant: a LOAN_TYPE_A wallet gives true and a BUSINESS wallet gives
     * false.
     */
    public static boolean isLoanWallet(WalletModel wallet)
    {
        if(wallet == null)
            return false;

        return Arrays.asList(getLoanTypes()).contains(wallet.getType());

    }

    public String toKey()
    {
        // _OTHER has no case here and falls to "_other" after the switch.
        switch (this)
        {
            case IBUILD:
                return "ibuild";
            case GENERAL:
                return "general";
            case PERSONAL:
                return "personal";
            case BUSINESS:
                return "business";
            case IBUILD_SUPPLIER_MODULE:
                return "ibuild_supplier_module";
            case LOAN:
                return "loan";
            case LOAN_TYPE_A:
                return "loan_type_a";
            case DOWNPAYMENT_FOR_LOAN_TYPE_A:
                return "downpayment_for_loan_type_a";
            case CONTRACTOR_FOR_LOAN_TYPE_A:
                return "contractor_for_loan_type_a";
            case SUPPLIER_FOR_LOAN_TYPE_A:
                return "supplier_for_loan_type_a";
        }
        return "_other";
    }

    /**
     * Under an ascending sort, lower numbers come first. DOWNPAYMENT_FOR_LOAN_TYPE_A gives 0, and
     * GENERAL, PERSONAL and BUSINESS give 5. Every other constant, including the remaining loan
     * types and _OTHER, gives 10, so this key does not order constants within the same rank.
     */
    public int sortKey()
    {
        switch (this)
        {
            case GENERAL:
            case PERSONAL:
            case BUSINESS:
                return 5;
            case DOWNPAYMENT_FOR_LOAN_TYPE_A:
                return 0;
        }
        return 10;
    }


    public String localize(Context context)
    {

        // A null Context fails fast with a descriptive exception rather than a
        // NullPointerException from getString.
        if(context == null)
            throw new IllegalStateException("Context not attached to Activity");

        switch (this)
        {
            case IBUILD:
                return context.getString(R.string.wallet_type_ibuild);
            case GENERAL:
                return context.getString(R.string.wallet_type_general);
            case PERSONAL:
                return context.getString(R.string.wallet_type_personal);
            case BUSINESS:
                return context.getString(R.string.wallet_type_business);
            case IBUILD_SUPPLIER_MODULE:
                return context.getString(R.string.wallet_type_ibuild_supplier_module);
            case LOAN:
                return context.getString(R.string.wallet_type_loan);
            case LOAN_TYPE_A:
                return context.getString(R.string.wallet_type_loan_type_a);
            case DOWNPAYMENT_FOR_LOAN_TYPE_A:
                return context.getString(R.string.wallet_type_downpayment_for_loan_type_a);
            case CONTRACTOR_FOR_LOAN_TYPE_A:
                return context.getString(R.string.wallet_type_contractor_for_loan_type_a);
            case SUPPLIER_FOR_LOAN_TYPE_A:
                return context.getString(R.string.wallet_type_supplier_for_loan_type_a);
        }

        return context.getString(R.string._OTHER_ENUM);
    }

    /**
     * Unlike TransactionType.fromKey, the key is not lowercased, so matching is case-sensitive:
     * "loan" gives LOAN but "LOAN" gives _OTHER. Nothing is read from this, so the receiving
     * constant does not matter.
     */
    public HasKey fromKey(String key)
    {
        if(key == null || key.equals(""))
            return _OTHER;

        switch (key)
        {
            case "ibuild":
                return IBUILD;
            case "general":
                return GENERAL;
            case "personal":
                return PERSONAL;
            case "business":
                return BUSINESS;
            case "ibuild_supplier_module":
                return IBUILD_SUPPLIER_MODULE;
            case "loan":
                return LOAN;
            case "loan_type_a":
                return LOAN_TYPE_A;
            case "downpayment_for_loan_type_a":
                return DOWNPAYMENT_FOR_LOAN_TYPE_A;
            case "contractor_for_loan_type_a":
                return CONTRACTOR_FOR_LOAN_TYPE_A;
            case "supplier_for_loan_type_a":
                return SUPPLIER_FOR_LOAN_TYPE_A;
        }

        return _OTHER;
    }

    public static WalletType get(String key)
    {
        // IBUILD serves only as the receiver for the instance method fromKey. The cast holds
        // because fromKey only returns WalletType constants.
        return (WalletType) IBUILD.fromKey(key);
    }
}
