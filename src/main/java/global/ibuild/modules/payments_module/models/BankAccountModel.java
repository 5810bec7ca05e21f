/*
 * Models a bank account parsed from a JSON object: its IDs, account details, country, cheque image
 * reference and a nested bank. fromJson creates the instance and fills each field from its own
 * key, and because every setter is private it is the only way to populate one. Getters just return
 * the parsed values.
 */
package global.ibuild.modules.payments_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import org.json.JSONObject;

public class BankAccountModel extends AbstractModel {
    private ID.BankAccount id;
    private ID.Bank bank_id;
    private String account_number;
    /**
     * The currency is kept as a raw string here, not as a Currency object.
     */
    private String currency;
    private ID.Country country_id;
    private String name_on_account;
    private String account_type;
    private String swift_code;
    private String iban_code;
    private String branch_code;
    /**
     * The cheque image appears twice: once as a numeric reference and once as the separate URL
     * string check_image_url.
     */
    private Long check_image;
    /**
     * The full bank record, parsed from the nested "bank" object; bank_id holds only its ID.
     */
    private BankModel bank;
    private String check_image_url;

    public String getCheck_image_url() {
        return check_image_url;
    }

    private void setCheck_image_url(String check_image_url) {
        this.check_image_url = check_image_url;
    }

    /**
     * Returns null, so this model provides no primary key through AbstractModel.
     */
    @Override
    public Long getPrimaryId() {
        return null;
    }

    public ID.BankAccount getId() {
        return id;
    }

    private void setId(ID.BankAccount id) {
        this.id = id;
    }

    public ID.Bank getBank_id() {
        return bank_id;
    }

    private void setBank_id(ID.Bank bank_id) {
        this.bank_id = bank_id;
    }

    public String getAccount_number() {
        return account_number;
    }

    private void setAccount_number(String account_number) {
        this.account_number = account_number;
    }

    public String getCurrency() {
        return currency;
    }

    private void setCurrency(String currency) {
        this.currency = currency;
    }

    public ID.Country getCountry_id() {
        return country_id;
    }

    private void setCountry_id(ID.Country country_id) {
        this.country_id = country_id;
    }

    public String getName_on_account() {
        return name_on_account;
    }

    private void setName_on_account(String name_on_account) {
        this.name_on_account = name_on_account;
    }

    public String getAccount_type() {
        return account_type;
    }

    private void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public String getSwift_code() {
        return swift_code;
    }

    private void setSwift_code(String swift_code) {
        this.swift_code = swift_code;
    }

    public String getIban_code() {
        return iban_code;
    }

    private void setIban_code(String iban_code) {
        this.iban_code = iban_code;
    }

    public String getBranch_code() {
        return branch_code;
    }

    private void setBranch_code(String branch_code) {
        this.branch_code = branch_code;
    }

    public Long getCheck_image() {
        return check_image;
    }

    private void setCheck_image(Long check_image) {
        this.check_image = check_image;
    }

    public BankModel getBank() {
        return bank;
    }

    private void setBank(BankModel bank) {
        this.bank = bank;
    }


    /**
     * The key names match the field names, so renaming a field here without changing its key would
     * stop it from loading.
     */
    public static BankAccountModel fromJson(JSONObject jobj) {
        BankAccountModel bam = new BankAccountModel();
        bam.setId(Utils.getBankAccountID(jobj, "id"));
        bam.setBank_id(Utils.getBankID(jobj, "bank_id"));
        bam.setAccount_number(Utils.getString(jobj, "account_number"));
        bam.setCurrency(Utils.getString(jobj, "currency"));
        bam.setCountry_id(Utils.getCountryID(jobj, "country_id"));
        bam.setName_on_account(Utils.getString(jobj, "name_on_account"));
        bam.setAccount_type(Utils.getString(jobj, "account_type"));
        bam.setSwift_code(Utils.getString(jobj, "swift_code"));
        bam.setBranch_code(Utils.getString(jobj, "branch_code"));
        bam.setIban_code(Utils.getString(jobj, "iban_code"));
        bam.setCheck_image(Utils.getLong(jobj, "check_image"));
        // The nested object goes through BankModel.fromJson, so the bank's own fields load with
        // the account.
        bam.setBank(BankModel.fromJson(Utils.getJSONObject(jobj, "bank")));
        bam.setCheck_image_url(Utils.getString(jobj, "check_image_url"));
        return bam;

    }
}
