/*
 * Maps each transaction kind to a lowercase snake_case key for storage or transport, to a
 * localized Android string for display, and from a key back to a constant. toKey and fromKey
 * mirror each other, so get(t.toKey()) returns t for every constant, including _OTHER, whose key
 * "_other" matches no case and falls to the default. decontextualize returns the same key, so the
 * type can be reduced to a plain string without a Context. Unknown, null or empty keys all resolve
 * to _OTHER rather than failing.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;
import global.ibuild.libraries.CanDecontextualize;

/**
 * A new constant needs a matching case in toKey, localize and fromKey; without them it maps to
 * "_other" and the generic label on the way out, and its key would parse back as _OTHER.
 */
public enum TransactionType implements HasKey, CanDecontextualize
{
    CONTRACTOR_WITHDRAWAL,  // by the Contractor
    CUSTOMER_WITHDRAWAL,  // by a Customer
    DEPOSIT,
    FUNDING_LOAN_WALLET,
    PAYMENT_FOR_COMPLETED_JOB,
    PAYMENT_FOR_COMPLETED_MILESTONE,
    PAYMENT_FOR_PURCHASED_PLAN,
    PAYMENT_FOR_PURCHASED_PRODUCTS,
    PAYMENT_FOR_RFQ_PRODUCTS,
    PENDING_MILESTONE_LOAN_PAYMENT,
    STORE_CREDIT,
    SUPPLIER_MODULE_ESCROW,
    SUPPLIER_MODULE_REMITTANCE,
    SUPPLIER_MODULE_SUBSCRIPTION,
    SUPPLIER_PRODUCT_REGISTRATION,
    SUPPLIER_MODULE_UNLOCK,
    MIYAMOTO_PROJECT_CREATION,
    SUPPLIER_WITHDRAWAL,  // by the Supplier
    WITHDRAWAL,
    WORKER_WITHDRAWAL,  // by a Worker
    WALLET_TO_WALLET_TRANSFER,
    QUOTATION_DEPOSIT,
    PAYMENT,
    /**
     * Catch-all for keys that match no case; toKey, localize and fromKey all reach it through
     * their final returns rather than through an explicit case.
     */
    _OTHER
    ;

    /**
     * Enum constructors are implicitly private; this one sets no per-constant state, so each
     * constant carries only its name and ordinal.
     */
    TransactionType()
    {
    }

    /**
     * Returns false for every constant, because the method never branches on this;
     * WALLET_TO_WALLET_TRANSFER also gets false.
     */
    public boolean isTransferTransactionTrpe()
    {
        return false;
    }

    /**
     * Returns exactly what toKey returns; for example, DEPOSIT becomes "deposit".
     */
    public Object decontextualize()
    {
        return this.toKey();
    }

    public String toKey()
    {
        // There is no default branch, so _OTHER leaves the switch and gets "_other" from the final
        // return.
        switch (this) {
            case SUPPLIER_MODULE_UNLOCK:
                return "supplier_module_unlock";
            case CONTRACTOR_WITHDRAWAL:
                return "contractor_withdrawal";
            case CUSTOMER_WITHDRAWAL:
                return "customer_withdrawal";
            case DEPOSIT:
                return "deposit";
            case SUPPLIER_PRODUCT_REGISTRATION:
                return "supplier_product_registration";
            case FUNDING_LOAN_WALLET:
                return "funding_loan_wallet";
            case PAYMENT_FOR_COMPLETED_JOB:
                return "payment_for_completed_job";
            case PAYMENT_FOR_COMPLETED_MILESTONE:
                return "payment_for_completed_milestone";
            case PAYMENT_FOR_PURCHASED_PLAN:
                return "payment_for_purchased_plan";
            case PAYMENT_FOR_PURCHASED_PRODUCTS:
                return "payment_for_purchased_products";
            case PAYMENT_FOR_RFQ_PRODUCTS:
                return "payment_for_rfq_products";
            case PENDING_MILESTONE_LOAN_PAYMENT:
                return "pending_milestone_loan_payment";
            case STORE_CREDIT:
                return "store_credit";
            case SUPPLIER_MODULE_ESCROW:
                return "supplier_module_escrow";
            case SUPPLIER_MODULE_REMITTANCE:
                return "supplier_module_remittance";
            case SUPPLIER_MODULE_SUBSCRIPTION:
                return "supplier_module_subscription";
            case SUPPLIER_WITHDRAWAL:
                return "supplier_withdrawal";
            case MIYAMOTO_PROJECT_CREATION:
                return "miyamoto_project_creation";
            case WITHDRAWAL:
                return "withdrawal";
            case WORKER_WITHDRAWAL:
                return "worker_withdrawal";
            case WALLET_TO_WALLET_TRANSFER:
                return "wallet_to_wallet_transfer";
            case QUOTATION_DEPOSIT:
                return "quotation_deposit";
            case PAYMENT:
                return "payment";
        }

        return "_other";
    }

    public String localize(Context context)
    {

        // Fails fast with a message that names the cause, instead of a NullPointerException from
        // calling getString on null.
        if(context == null)
            throw new IllegalStateException("Context not attached to Activity");

        // Several resource names differ from the key: SUPPLIER_MODULE_UNLOCK uses unlock_feature,
        // SUPPLIER_PRODUCT_REGISTRATION uses registration_of_products and
        // WALLET_TO_WALLET_TRANSFER uses wallet_to_wallet.
        switch (this)
        {
            case SUPPLIER_MODULE_UNLOCK:
                return context.getString(R.string.unlock_feature);


            case CONTRACTOR_WITHDRAWAL:
                return context.getString(R.string.contractor_withdrawal);

            case CUSTOMER_WITHDRAWAL:
                return context.getString(R.string.customer_withdrawal);

            case DEPOSIT:
                return context.getString(R.string.deposit);

            case SUPPLIER_PRODUCT_REGISTRATION:
                return context.getString(R.string.registration_of_products);


            case FUNDING_LOAN_WALLET:
                return context.getString(R.string.funding_loan_wallet);

            case PAYMENT_FOR_COMPLETED_JOB:
                return context.getString(R.string.payment_for_completed_job);

            case PAYMENT_FOR_COMPLETED_MILESTONE:
                return context.getString(R.string.payment_for_completed_milestone);

            case PAYMENT_FOR_PURCHASED_PLAN:
                return context.getString(R.string.payment_for_purchased_plan);

            case PAYMENT_FOR_PURCHASED_PRODUCTS:
                return context.getString(R.string.payment_for_purchased_products);

            case PAYMENT_FOR_RFQ_PRODUCTS:
                return context.getString(R.string.payment_for_rfq_products);

            case PENDING_MILESTONE_LOAN_PAYMENT:
                return context.getString(R.string.pending_milestone_loan_payment);

            case STORE_CREDIT:
                return context.getString(R.string.store_credit);

            case SUPPLIER_MODULE_ESCROW:
                return context.getString(R.string.supplier_module_escrow);

            case SUPPLIER_MODULE_REMITTANCE:
                return context.getString(R.string.supplier_module_remittance);

            case SUPPLIER_MODULE_SUBSCRIPTION:
                return context.getString(R.string.supplier_module_subscription);

            case SUPPLIER_WITHDRAWAL:
                return context.getString(R.string.supplier_withdrawal);

            case MIYAMOTO_PROJECT_CREATION:
                return context.getString(R.string.miyamoto_project_creation);

            case WITHDRAWAL:
                return context.getString(R.string.withdrawal);

            case WORKER_WITHDRAWAL:
                return context.getString(R.string.worker_withdrawal);

            case WALLET_TO_WALLET_TRANSFER:
                return context.getString(R.string.wallet_to_wallet);

            case QUOTATION_DEPOSIT:
                return context.getString(R.string.quotation_deposit);

            case PAYMENT:
                return context.getString(R.string.payment);

        }

        // Reached only by _OTHER, or by a constant added without a case above.
        return context.getString(R.string._OTHER_ENUM);
    }

    /**
     * Reads nothing from this, so every constant gives the same answer; get relies on that by
     * calling it on _OTHER.
     */
    public HasKey fromKey(String key)
    {
        // Null is checked before toLowerCase, which would otherwise throw on it; the empty string
        // would fall to _OTHER below anyway.
        if(key == null || key.equals(""))
            return _OTHER;

        // Matching ignores case: "DEPOSIT" and "Deposit" both lower to "deposit" and return
        // DEPOSIT. A key with surrounding spaces, such as "deposit ", matches nothing and returns
        // _OTHER.
        switch (key.toLowerCase())
        {
            case "supplier_module_unlock":
                return SUPPLIER_MODULE_UNLOCK;


            case "contractor_withdrawal":
                return CONTRACTOR_WITHDRAWAL;


            case "customer_withdrawal":
                return CUSTOMER_WITHDRAWAL;

            case "deposit":
                return DEPOSIT;


            case "supplier_product_registration":
                return SUPPLIER_PRODUCT_REGISTRATION;


            case "funding_loan_wallet":
                return FUNDING_LOAN_WALLET;

            case "payment_for_completed_job":
                return PAYMENT_FOR_COMPLETED_JOB;

            case "payment_for_completed_milestone":
                return PAYMENT_FOR_COMPLETED_MILESTONE;

            case "payment_for_purchased_plan":
                return PAYMENT_FOR_PURCHASED_PLAN;

            case "payment_for_purchased_products":
                return PAYMENT_FOR_PURCHASED_PRODUCTS;

            case "payment_for_rfq_products":
                return PAYMENT_FOR_RFQ_PRODUCTS;

            case "pending_milestone_loan_payment":
                return PENDING_MILESTONE_LOAN_PAYMENT;

            case "store_credit":
                return STORE_CREDIT;

            case "supplier_module_escrow":
                return SUPPLIER_MODULE_ESCROW;

            case "supplier_module_remittance":
                return SUPPLIER_MODULE_REMITTANCE;

            case "supplier_module_subscription":
                return SUPPLIER_MODULE_SUBSCRIPTION;

            case "supplier_withdrawal":
                return SUPPLIER_WITHDRAWAL;

            case "miyamoto_project_creation":
                return MIYAMOTO_PROJECT_CREATION;

            case "withdrawal":
                return WITHDRAWAL;

            case "worker_withdrawal":
                return WORKER_WITHDRAWAL;

            case "wallet_to_wallet_transfer":
                return WALLET_TO_WALLET_TRANSFER;

            case "quotation_deposit":
                return QUOTATION_DEPOSIT;

            case "payment":
                return PAYMENT;

        }

        return _OTHER;
    }

    /**
     * Static way to parse a key. The cast is valid because fromKey only returns TransactionType
     * constants. For example, get("store_credit") yields STORE_CREDIT and get(null) yields _OTHER.
     */
    public static TransactionType get(String key)
    {
        return (TransactionType) _OTHER.fromKey(key);
    }

}
