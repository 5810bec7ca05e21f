/*
 * Represents quotation states whose keys are the uppercase constant names without the STATUS_
 * prefix, e.g. "PAID" for STATUS_PAID. Besides key parsing and localization it offers toConstant,
 * an integer code per state. _OTHER gets the literal "_other" as its label and -1 as its code.
 */
package global.ibuild.libraries.enums;

import android.content.Context;

import global.ibuild.R;

public enum QuotationState implements HasKey {
    STATUS_REPLIED,
    STATUS_READ,
    STATUS_ACTIVE,
    STATUS_PAID,
    STATUS_DELIVERED,
    STATUS_MARKED_DELIVERED,
    STATUS_PENDING_LOAN_REVIEW,
    STATUS_LOAN_REJECTED,
    STATUS_REQUOTING,
    STATUS_REJECTED,
    _OTHER;

    @Override
    public String toKey() {
        switch (this) {
            case STATUS_REPLIED: return "REPLIED";
            case STATUS_READ: return "READ";
            case STATUS_ACTIVE: return "ACTIVE";
            case STATUS_PAID: return "PAID";
            case STATUS_DELIVERED: return "DELIVERED";
            case STATUS_MARKED_DELIVERED: return "MARKED_DELIVERED";
            case STATUS_PENDING_LOAN_REVIEW: return "PENDING_LOAN_REVIEW";
            case STATUS_LOAN_REJECTED: return "LOAN_REJECTED";
            case STATUS_REQUOTING: return "REQUOTING";
            case STATUS_REJECTED: return "REJECTED";
            default: return "_other";
        }
    }

    @Override
    public String localize(Context context) {
        // context is used directly, so a null context throws NullPointerException for every state
        // except _OTHER, which returns the literal "_other" without touching context.
        // STATUS_DELIVERED reuses the order_status_delivered resource.
        switch (this) {
            case STATUS_REPLIED: return context.getString(R.string.replied);
            case STATUS_READ: return context.getString(R.string.read);
            case STATUS_ACTIVE: return context.getString(R.string.active);
            case STATUS_PAID: return context.getString(R.string.paid);
            case STATUS_DELIVERED: return context.getString(R.string.order_status_delivered);
            case STATUS_MARKED_DELIVERED: return context.getString(R.string.order_marked_delivered);
            case STATUS_PENDING_LOAN_REVIEW: return context.getString(R.string.pending_loan_review);
            case STATUS_LOAN_REJECTED: return context.getString(R.string.loan_rejected);
            case STATUS_REQUOTING: return context.getString(R.string.requoting);
            case STATUS_REJECTED: return context.getString(R.string.rejected);
            default: return "_other";
        }
    }

    /**
     * Codes 0 to 9 follow declaration order, so for the ten named states the value equals
     * ordinal(); _OTHER returns -1 instead of its ordinal 10. Reordering or inserting constants
     * leaves these codes fixed, unlike ordinal().
     */
    public int toConstant() {
        switch (this) {
            case STATUS_REPLIED: return 0;
            case STATUS_READ: return 1;
            case STATUS_ACTIVE: return 2;
            case STATUS_PAID: return 3;
            case STATUS_DELIVERED: return 4;
            case STATUS_MARKED_DELIVERED: return 5;
            case STATUS_PENDING_LOAN_REVIEW: return 6;
            case STATUS_LOAN_REJECTED: return 7;
            case STATUS_REQUOTING: return 8;
            case STATUS_REJECTED: return 9;
            default: return -1;
        }
    }

    @Override
    public HasKey fromKey(String key) {
        // Null or empty keys give _OTHER; matching is case-sensitive, so "paid" is _OTHER, and the
        // prefixed form "STATUS_PAID" is not accepted either.
        if(key == null || key.equals("")) return _OTHER;
        switch (key) {
            case "REPLIED": return STATUS_REPLIED;
            case "READ": return STATUS_READ;
            case "ACTIVE": return STATUS_ACTIVE;
            case "PAID": return STATUS_PAID;
            case "DELIVERED": return STATUS_DELIVERED;
            case "MARKED_DELIVERED": return STATUS_MARKED_DELIVERED;
            case "PENDING_LOAN_REVIEW": return STATUS_PENDING_LOAN_REVIEW;
            case "LOAN_REJECTED": return STATUS_LOAN_REJECTED;
            case "REQUOTING": return STATUS_REQUOTING;
            case "REJECTED": return STATUS_REJECTED;
            default: return _OTHER;
        }
    }

    public static QuotationState get(String key) {
        // STATUS_REJECTED is only a receiver; fromKey does not depend on it.
        return (QuotationState) STATUS_REJECTED.fromKey(key);
    }
}
