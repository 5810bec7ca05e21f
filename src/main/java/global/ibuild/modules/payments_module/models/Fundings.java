/*
 * Models a funding (loan) account parsed from JSON: its ID, linked wallet, identity numbers,
 * external reference, bank details, status, sanctioned amount and currency. fromJson builds the
 * instance and fills each field from its own key, and it is the only writer because the setters
 * are private. AbstractApprovalRequest uses this same parser for the nested "loan" object in each
 * approval request.
 */
package global.ibuild.modules.payments_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.LoanAccountStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.WalletModel;

import org.json.JSONObject;

public class Fundings extends AbstractModel {
    private ID.Fundings id;
    private ID.Wallet walletID;
    private ID.User customerID;
    private String name;
    private String aadharNumber;
    private String panNumber;
    private String externalID;
    /**
     * Bank details are kept twice: as plain strings for the name, account number and branch code,
     * and as typed IDs in bank_id and bank_account_id.
     */
    private String bank;
    private String bankAccountNumber;
    private String branchCode;
    private LoanAccountStatus status;
    private String loanBranchID;
    /**
     * A CurrencyQuantity built from three JSON keys, so it carries its own currency alongside the
     * separate currency field.
     */
    private CurrencyQuantity loanSanctionAmount;
    private Currency currency;
    /**
     * The full wallet record, parsed from the nested "wallet" object; walletID holds only its ID.
     */
    private WalletModel wallet;
    private ID.Bank bank_id;
    private ID.BankAccount bank_account_id;

    public ID.Bank getBank_id() {
        return bank_id;
    }

    private void setBank_id(ID.Bank bank_id) {
        this.bank_id = bank_id;
    }

    public ID.BankAccount getBank_account_id() {
        return bank_account_id;
    }

    private void setBank_account_id(ID.BankAccount bank_account_id) {
        this.bank_account_id = bank_account_id;
    }


    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException when id is null, for example when the JSON had no usable "id".
     */
    @Override
    public Long getPrimaryId() {
        return id.val();
    }

    public ID.Fundings getID() {
        return id;
    }

    private void setID(ID.Fundings loanID) {
        this.id = loanID;
    }

    public ID.Wallet getWalletID() {
        return walletID;
    }

    private void setWalletID(ID.Wallet walletID) {
        this.walletID = walletID;
    }

    public ID.User getCustomerID() {
        return customerID;
    }

    private void setCustomerID(ID.User customerID) {
        this.customerID = customerID;
    }

    public String getPanNumber() {
        return panNumber;
    }

    private void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    public String getAadharNumber() {
        return aadharNumber;
    }

    private void setAadharNumber(String aadharNumber) {
        this.aadharNumber = aadharNumber;
    }

    public String getExternalID() {
        return externalID;
    }

    private void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public String getBank() {
        return bank;
    }

    private void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    private void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getBranchCode() {
        return branchCode;
    }

    private void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getLoanBranchID() {
        return loanBranchID;
    }

    private void setLoanBranchID(String loanBranchID) {
        this.loanBranchID = loanBranchID;
    }

    public LoanAccountStatus getStatus() {
        return status;
    }

    private void setStatus(LoanAccountStatus status) {
        this.status = status;
    }

    public Currency getCurrency() {
        return currency;
    }

    private void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CurrencyQuantity getLoanSanctionAmount() {
        return loanSanctionAmount;
    }

    private void setLoanSanctionAmount(CurrencyQuantity loanSanctionAmount) {
        this.loanSanctionAmount = loanSanctionAmount;
    }

    public WalletModel getWallet() {
        return wallet;
    }

    private void setWallet(WalletModel wallet) {
        this.wallet = wallet;
    }

    /**
     * Key names follow snake_case, not the camelCase field names, such as "account_status" for
     * status.
     */
    public static Fundings fromJson(JSONObject jobj) {
        Fundings loan = new Fundings();
        loan.setID(Utils.getFunderLoanID(jobj, "id"));
        loan.setName(Utils.getString(jobj, "name"));
        loan.setWalletID(Utils.getWalletID(jobj, "wallet_id"));
        loan.setPanNumber(Utils.getString(jobj, "pan_number"));
        loan.setAadharNumber(Utils.getString(jobj, "aadhar_number"));
        loan.setExternalID(Utils.getString(jobj, "external_id"));
        loan.setBank(Utils.getString(jobj, "bank"));
        loan.setBankAccountNumber(Utils.getString(jobj, "bank_account_number"));
        loan.setBranchCode(Utils.getString(jobj, "branch_code"));
        // The status comes from the "account_status" string through LoanAccountStatus.get.
        loan.setStatus(LoanAccountStatus.get(Utils.getString(jobj, "account_status")));
        loan.setCurrency(Utils.getCurrency(jobj, "currency"));
        // The sanctioned amount is read from "loan_sanction_amount", its currency from "currency"
        // and a canonical form from "canonical_loan_sanction_amount".
        loan.setLoanSanctionAmount(Utils.getCurrencyQuantity(jobj, "loan_sanction_amount", "currency", "canonical_loan_sanction_amount"));
        // The nested wallet goes through WalletModel.fromJson, so the wallet's own fields load
        // with the loan.
        loan.setWallet(WalletModel.fromJson(Utils.getJSONObject(jobj, "wallet")));
        loan.setBank_id(Utils.getBankID(jobj,"bank_id"));
        loan.setBank_account_id(Utils.getBankAccountID(jobj,"bank_account_id"));
        return loan;
    }
}
