/*
 * Holds the fields shared by every approval request: its ID, the loan and user IDs, the parsed
 * loan, currency, amount and status. Subclasses call init with their own typed ID and with an
 * amount read from their own JSON keys, and init fills the common fields from the same JSON
 * object. All setters are private, so after construction init is the only writer.
 */
package global.ibuild.modules.payments_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.ApprovalRequestStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class AbstractApprovalRequest extends AbstractModel {
    /**
     * Subclasses cast this back to their own ID type, which holds only if they passed that type to
     * init.
     */
    protected ID id; // concrete ID type is given by the subclass
    private ID.Fundings loanID;
    private ID.User userID;
    private ApprovalRequestStatus status;
    private Fundings loan;
    private String name;
    private Currency currency;
    private CurrencyQuantity amount;

    /**
     * Throws NullPointerException if called before init has set id.
     */
    @Override
    public Long getPrimaryId() {
        return id.val();
    }

    public Fundings getLoan() {
        return loan;
    }

    private void setLoan(Fundings loan) {
        this.loan = loan;
    }

    private void setID(ID id) {
        this.id = id;
    }

    public ID.Fundings getLoanID() {
        return loanID;
    }

    private void setLoanID(ID.Fundings loanID) {
        this.loanID = loanID;
    }

    public ID.User getUserID() {
        return userID;
    }

    private void setUserID(ID.User userID) {
        this.userID = userID;
    }

    public ApprovalRequestStatus getStatus() {
        return status;
    }

    private void setStatus(ApprovalRequestStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public Currency getCurrency() {
        return currency;
    }

    private void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CurrencyQuantity getAmount() {
        return amount;
    }

    private void setAmount(CurrencyQuantity amount) {
        this.amount = amount;
    }

    public void init(JSONObject jobj, ID id, CurrencyQuantity amount) {
        setID(id);
        setUserID(Utils.getUserID(jobj, "user_id"));
        setLoanID(Utils.getFunderLoanID(jobj, "loan_id"));
        // The nested "loan" object is parsed into a full Fundings model alongside the bare loan
        // ID.
        setLoan(Fundings.fromJson(Utils.getJSONObject(jobj, "loan")));
        setCurrency(Utils.getCurrency(jobj, "currency"));
        setAmount(amount);
        // The raw "approval_status" string is mapped to the enum by ApprovalRequestStatus.get.
        setStatus(ApprovalRequestStatus.get(Utils.getString(jobj, "approval_status")));
    }

}
