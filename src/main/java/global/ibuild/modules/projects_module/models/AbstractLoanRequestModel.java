/*
 * Base for loan-request models that keeps six money figures: amount, amount repaid, amount used,
 * disbursed amount, monthly income after deduction and repayable amount. Each figure is held in
 * three forms: a raw Number, a CurrencyQuantity and a canonical Double. populate(JSONObject) fills
 * all eighteen fields from snake_case JSON keys through the Utils helpers, and subclasses add
 * anything else a concrete request needs. The individual setters can still overwrite any single
 * value after populate has run.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public abstract class AbstractLoanRequestModel extends AbstractModel {

    /**
     * Raw figures exactly as Utils.toNumber returns them, so their runtime subtype depends on that
     * helper and on the JSON input.
     */
    private Number amount;
    private Number amountRepaid;
    private Number amountUsed;
    private Number disbursedAmount;
    private Number monthlyIncomeAfterDeduction;
    private Number repayableAmount;

    /**
     * Each quantity is built from three JSON keys: the figure's own key, the shared "currency" key
     * and that figure's canonical key. For example, the repaid quantity uses "amount_repaid",
     * "currency" and "canonical_amount_repaid".
     */
    private CurrencyQuantity amountQuantity;
    private CurrencyQuantity amountRepaidQuantity;
    private CurrencyQuantity amountUsedQuantity;
    private CurrencyQuantity disbursedAmountQuantity;
    private CurrencyQuantity monthlyIncomeAfterDeductionQuantity;
    private CurrencyQuantity repayableAmountQuantity;

    /**
     * Only this field uses a snake_case name; its accessors, getCanonicalAmount and
     * setCanonicalAmount, follow the same camelCase pattern as the others.
     */
    private Double canonical_amount;
    private Double canonicalAmountRepaid;
    private Double canonicalAmountUsed;
    private Double canonicalDisbursedAmount;
    private Double canonicalMonthlyIncomeAfterDeduction;
    private Double canonicalRepayableAmount;

    // Getters and Setters

    public Number getAmount() {
        return amount;
    }

    public void setAmount(Number amount) {
        this.amount = amount;
    }

    public Number getAmountRepaid() {
        return amountRepaid;
    }

    public void setAmountRepaid(Number amountRepaid) {
        this.amountRepaid = amountRepaid;
    }

    public Number getAmountUsed() {
        return amountUsed;
    }

    public void setAmountUsed(Number amountUsed) {
        this.amountUsed = amountUsed;
    }

    public Number getDisbursedAmount() {
        return disbursedAmount;
    }

    public void setDisbursedAmount(Number disbursedAmount) {
        this.disbursedAmount = disbursedAmount;
    }

    public Number getMonthlyIncomeAfterDeduction() {
        return monthlyIncomeAfterDeduction;
    }

    public void setMonthlyIncomeAfterDeduction(Number monthlyIncomeAfterDeduction) {
        this.monthlyIncomeAfterDeduction = monthlyIncomeAfterDeduction;
    }

    public Number getRepayableAmount() {
        return repayableAmount;
    }

    public void setRepayableAmount(Number repayableAmount) {
        this.repayableAmount = repayableAmount;
    }

    public CurrencyQuantity getAmountQuantity() {
        return amountQuantity;
    }

    public void setAmountQuantity(CurrencyQuantity amountQuantity) {
        this.amountQuantity = amountQuantity;
    }

    public CurrencyQuantity getAmountRepaidQuantity() {
        return amountRepaidQuantity;
    }

    public void setAmountRepaidQuantity(CurrencyQuantity amountRepaidQuantity) {
        this.amountRepaidQuantity = amountRepaidQuantity;
    }

    public CurrencyQuantity getAmountUsedQuantity() {
        return amountUsedQuantity;
    }

    public void setAmountUsedQuantity(CurrencyQuantity amountUsedQuantity) {
        this.amountUsedQuantity = amountUsedQuantity;
    }

    public CurrencyQuantity getDisbursedAmountQuantity() {
        return disbursedAmountQuantity;
    }

    public void setDisbursedAmountQuantity(CurrencyQuantity disbursedAmountQuantity) {
        this.disbursedAmountQuantity = disbursedAmountQuantity;
    }

    public CurrencyQuantity getMonthlyIncomeAfterDeductionQuantity() {
        return monthlyIncomeAfterDeductionQuantity;
    }

    public void setMonthlyIncomeAfterDeductionQuantity(CurrencyQuantity monthlyIncomeAfterDeductionQuantity) {
        this.monthlyIncomeAfterDeductionQuantity = monthlyIncomeAfterDeductionQuantity;
    }

    public CurrencyQuantity getRepayableAmountQuantity() {
        return repayableAmountQuantity;
    }

    public void setRepayableAmountQuantity(CurrencyQuantity repayableAmountQuantity) {
        this.repayableAmountQuantity = repayableAmountQuantity;
    }

    public Double getCanonicalAmount() {
        return canonical_amount;
    }

    public void setCanonicalAmount(Double canonical_amount) {
        this.canonical_amount = canonical_amount;
    }

    public Double getCanonicalAmountRepaid() {
        return canonicalAmountRepaid;
    }

    public void setCanonicalAmountRepaid(Double canonicalAmountRepaid) {
        this.canonicalAmountRepaid = canonicalAmountRepaid;
    }

    public Double getCanonicalAmountUsed() {
        return canonicalAmountUsed;
    }

    public void setCanonicalAmountUsed(Double canonicalAmountUsed) {
        this.canonicalAmountUsed = canonicalAmountUsed;
    }

    public Double getCanonicalDisbursedAmount() {
        return canonicalDisbursedAmount;
    }

    public void setCanonicalDisbursedAmount(Double canonicalDisbursedAmount) {
        this.canonicalDisbursedAmount = canonicalDisbursedAmount;
    }

    public Double getCanonicalMonthlyIncomeAfterDeduction() {
        return canonicalMonthlyIncomeAfterDeduction;
    }

    public void setCanonicalMonthlyIncomeAfterDeduction(Double canonicalMonthlyIncomeAfterDeduction) {
        this.canonicalMonthlyIncomeAfterDeduction = canonicalMonthlyIncomeAfterDeduction;
    }

    public Double getCanonicalRepayableAmount() {
        return canonicalRepayableAmount;
    }

    public void setCanonicalRepayableAmount(Double canonicalRepayableAmount) {
        this.canonicalRepayableAmount = canonicalRepayableAmount;
    }

    /**
     * Reassigns every one of the eighteen fields on each call, so a second call replaces all
     * values from the first instead of merging with them. No step reads a field set by an earlier
     * step, so the three groups are independent of one another.
     */
    public void populate(JSONObject obj) {
        // JSON keys are the snake_case forms of the setter names; for example,
        // "monthly_income_after_deduction" feeds setMonthlyIncomeAfterDeduction.
        setAmount(Utils.toNumber(Utils.getObject(obj, "amount")));
        setAmountRepaid(Utils.toNumber(Utils.getObject(obj, "amount_repaid")));
        setAmountUsed(Utils.toNumber(Utils.getObject(obj, "amount_used")));
        setDisbursedAmount(Utils.toNumber(Utils.getObject(obj, "disbursed_amount")));
        setMonthlyIncomeAfterDeduction(Utils.toNumber(Utils.getObject(obj, "monthly_income_after_deduction")));
        setRepayableAmount(Utils.toNumber(Utils.getObject(obj, "repayable_amount")));

        // All six quantities read the same "currency" key, so one request pairs all of its figures
        // with a single currency. Each call also reuses the raw key from the matching line above,
        // so "amount" is read once as a Number and again here.
        setAmountQuantity(Utils.getCurrencyQuantity(obj, "amount", "currency", "canonical_amount"));
        setAmountRepaidQuantity(Utils.getCurrencyQuantity(obj, "amount_repaid", "currency", "canonical_amount_repaid"));
        setAmountUsedQuantity(Utils.getCurrencyQuantity(obj, "amount_used", "currency", "canonical_amount_used"));
        setDisbursedAmountQuantity(Utils.getCurrencyQuantity(obj, "disbursed_amount", "currency", "canonical_disbursed_amount"));
        setMonthlyIncomeAfterDeductionQuantity(Utils.getCurrencyQuantity(obj, "monthly_income_after_deduction", "currency", "canonical_monthly_income_after_deduction"));
        setRepayableAmountQuantity(Utils.getCurrencyQuantity(obj, "repayable_amount", "currency", "canonical_repayable_amount"));

        // The canonical keys are read a second time here as Doubles, separately from the
        // CurrencyQuantity calls above. For example, "canonical_amount" is the third argument on
        // the amount quantity line and is also the source of this value.
        setCanonicalAmount(Utils.toDouble(Utils.getObject(obj, "canonical_amount")));
        setCanonicalAmountRepaid(Utils.toDouble(Utils.getObject(obj, "canonical_amount_repaid")));
        setCanonicalAmountUsed(Utils.toDouble(Utils.getObject(obj, "canonical_amount_used")));
        setCanonicalDisbursedAmount(Utils.toDouble(Utils.getObject(obj, "canonical_disbursed_amount")));
        setCanonicalMonthlyIncomeAfterDeduction(Utils.toDouble(Utils.getObject(obj, "canonical_monthly_income_after_deduction")));
        setCanonicalRepayableAmount(Utils.toDouble(Utils.getObject(obj, "canonical_repayable_amount")));
    }
}
