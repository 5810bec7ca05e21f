/*
 * Models a bank record parsed from JSON: a typed ID, a separate string bank_id, its name, country
 * code and country ID, the account-holder name and creation and update dates. fromJson is the only
 * writer, since every setter is private. Implementing Serializable lets the model be passed whole,
 * for instance between Android components.
 */
package global.ibuild.modules.payments_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class BankModel extends AbstractModel implements Serializable {
    private ID.Bank id;
    /**
     * This string identifier is separate from the typed id field and comes from the "bank_id" key.
     */
    private String bank_id;
    private String bank_name;
    private String country_code;
    private Date created_at;
    private Date updated_at;
    private String name_on_account;
    private ID.Country country_id;

    public String getBank_id() {
        return bank_id;
    }

    public ID.Bank getId() {
        return id;
    }

    private void setId(ID.Bank id) {
        this.id = id;
    }

    private void setBank_id(String bank_id) {
        this.bank_id = bank_id;
    }

    public String getBank_name() {
        return bank_name;
    }

    private void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getCountry_code() {
        return country_code;
    }

    private void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public Date getCreated_at() {
        return created_at;
    }

    private void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    private void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public String getName_on_account() {
        return name_on_account;
    }

    private void setName_on_account(String name_on_account) {
        this.name_on_account = name_on_account;
    }

    public ID.Country getCountry_id() {
        return country_id;
    }

    private void setCountry_id(ID.Country country_id) {
        this.country_id = country_id;
    }


    public static BankModel fromJson(JSONObject jobj) {
        BankModel bam = new BankModel();
        bam.setId(Utils.getBankID(jobj, "id"));
        bam.setBank_id(Utils.getString(jobj, "bank_id"));
        bam.setBank_name(Utils.getString(jobj, "bank_name"));
        bam.setCountry_code(Utils.getString(jobj, "country_code"));
        bam.setId(Utils.getBankID(jobj, "id"));
        bam.setCountry_id(Utils.getCountryID(jobj, "country_id"));
        bam.setName_on_account(Utils.getString(jobj, "name_on_account"));
        // Both timestamps are turned into Date objects by Utils.getDate.
        bam.setCreated_at(Utils.getDate(jobj, "created_at"));
        bam.setUpdated_at(Utils.getDate(jobj, "updated_at"));
        return bam;

    }

    /**
     * Returns null, so no primary key is exposed through AbstractModel.
     */
    @Override
    public Long getPrimaryId() {
        return null;
    }
}
