/*
 * Represents a user record that is filled either by Gson through the SerializedName keys or by the
 * static fromJson. fromJson copies each key of a JSONObject into a model the caller supplies, and
 * keeps that object so toJSON can return it. Beyond plain accessors, a few values are derived on
 * each call: the primary id, full name, masked phone number, initials, country and the avatar URL.
 * For the avatar URL, getAvatar_url asks avatarDefaulted whether to answer with avatar_default
 * instead of the stored URL. The public uuid field, last_name and fundi_mjanja_phone_no can each
 * be reached through more than one getter or setter, and all of them touch the same field.
 */
package global.ibuild.modules.shared_files.models;

import com.google.gson.annotations.SerializedName;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.SpokenLanguage;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;

import org.json.JSONObject;

public class AbstractUserModel extends AbstractModel implements HasAvatar {
    /**
     * Public, so callers can read or replace it directly as well as through getUuid/setUuid or
     * getUUID/setUUID; getPrimaryId derives its number from it.
     */
    @SerializedName("uuid") public ID.User uuid;
    @SerializedName("email_address") protected String email_address;
    @SerializedName("phone_no") protected String phone_no;
    @SerializedName("fundi_mjanja_firebase_id") protected String fundi_mjanja_firebase_id;
    @SerializedName("fundi_mjanja_phone_no") protected String fundi_mjanja_phone_no;
    @SerializedName("first_name") protected String first_name;
    @SerializedName("last_name") protected String last_name;
    @SerializedName("surname") protected String surname;
    @SerializedName("avatar") protected ID.Document avatar;
    /**
     * This field and avatar_url have no SerializedName, so Gson matches them by field name;
     * getAvatar_url chooses between the two.
     */
    protected String avatar_default;
    protected String avatar_url;
    protected String subcounty_name;
    protected ID.Country country_id;
    @SerializedName("national_id_no") protected String national_id_no;
    protected String dob;
    @SerializedName("lat") protected Double lat;
    @SerializedName("lng") protected Double lng;

    protected SpokenLanguage spoken_language;
    protected SpokenLanguage number_locale;
    @SerializedName("location_geom") protected String location_geom;
    @SerializedName("created_at") protected Date created_at;
    protected Date last_login_at;
    protected Date last_active_at;
    protected String mask_id;
    /**
     * fromJson copies this from the password key, and toString leaves it out.
     */
    protected String password;
    protected Boolean is_national_id_no_verified;
    protected Long subcounty_id;
    protected Integer funder_loan_count;
    protected Long timezone_id;
    protected ID.User created_by;
    protected Date updated_at;
    protected ID.User updated_by;
    protected Boolean is_archived;
    protected ID.User archived_by;
    protected Date archived_at;
    protected Boolean disabled;
    protected Boolean email_verified;
    protected String nfc_id;
    protected String lang_key;
    protected String user_registration_via;
    protected String referral_code;
    protected Boolean subscribed;
    protected Date build_date;
    protected String app_version;
    protected ID.Partition partition_id;
    protected String token;

    /**
     * Assigned only by fromJson, to the very object passed in; it stays null for models built any
     * other way, and later setter calls do not change it.
     */
    protected JSONObject rawJson = null;

    /**
     * Returns null instead of throwing when no uuid is set; otherwise it returns the Long given by
     * the ID wrapper's val().
     */
    @Override public Long getPrimaryId() {
        return uuid == null ? null : uuid.val();
    }

    public String getSubcounty_name () {
        return subcounty_name;
    }

    public void setSubcounty_name (String subcounty_name) {
        this.subcounty_name = subcounty_name;
    }

    public Integer getFunder_loan_count () {
        return funder_loan_count;
    }

    /**
     * Private, so within this class only fromJson can set the loan count.
     */
    private void setFunder_loan_count (Integer funder_loan_count) {
        this.funder_loan_count = funder_loan_count;
    }

    //getters setters for UUID
    public ID.User getUuid () {
        return uuid;
    }

    public void setUuid (ID.User user_id) {
        this.uuid = user_id;
    }

    public String getToken () {
        return token;
    }

    public void setToken (String token) {
        this.token = token;
    }

    public String getFundi_mjanja_phone_no () {
        return fundi_mjanja_phone_no;
    }

    public void setFundi_mjanja_phone_no (String fundi_mjanja_phone_no) {
        this.fundi_mjanja_phone_no = fundi_mjanja_phone_no;
    }

    /**
     * Writes the same field as setLastName further down; fromJson uses this one.
     */
    public void setLast_name (String last_name) {
        this.last_name = last_name;
    }

    public String getMask_id () {
        return mask_id;
    }

    public void setMask_id (String mask_id) {
        this.mask_id = mask_id;
    }

    public String getPassword () {
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public Boolean getIs_national_id_no_verified () {
        return is_national_id_no_verified;
    }

    public void setIs_national_id_no_verified (Boolean is_national_id_no_verified) {
        this.is_national_id_no_verified = is_national_id_no_verified;
    }

    public Long getSubcounty_id () {
        return subcounty_id;
    }

    public void setSubcounty_id (Long subcounty_id) {
        this.subcounty_id = subcounty_id;
    }

    public Long getTimezone_id () {
        return timezone_id;
    }

    public void setTimezone_id (Long timezone_id) {
        this.timezone_id = timezone_id;
    }

    public ID.User getCreated_by () {
        return created_by;
    }

    public void setCreated_by (ID.User created_by) {
        this.created_by = created_by;
    }

    public Date getUpdated_at () {
        return updated_at;
    }

    public void setUpdated_at (Date updated_at) {
        this.updated_at = updated_at;
    }

    public ID.User getUpdated_by () {
        return updated_by;
    }

    public void setUpdated_by (ID.User updated_by) {
        this.updated_by = updated_by;
    }

    public Boolean getIs_archived () {
        return is_archived;
    }

    public void setIs_archived (Boolean is_archived) {
        this.is_archived = is_archived;
    }

    public ID.User getArchived_by () {
        return archived_by;
    }

    public void setArchived_by (ID.User archived_by) {
        this.archived_by = archived_by;
    }

    public Date getArchived_at () {
        return archived_at;
    }

    public void setArchived_at (Date archived_at) {
        this.archived_at = archived_at;
    }

    public Boolean getDisabled () {
        return disabled;
    }

    public void setDisabled (Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getEmail_verified () {
        return email_verified;
    }

    public void setEmail_verified (Boolean email_verified) {
        this.email_verified = email_verified;
    }

    public String getNfc_id () {
        return nfc_id;
    }

    public void setNfc_id (String nfc_id) {
        this.nfc_id = nfc_id;
    }

    public String getLang_key () {
        return lang_key;
    }

    public void setLang_key (String lang_key) {
        this.lang_key = lang_key;
    }

    public String getUser_registration_via () {
        return user_registration_via;
    }

    public void setUser_registration_via (String user_registration_via) {
        this.user_registration_via = user_registration_via;
    }

    public String getReferral_code () {
        return referral_code;
    }

    public void setReferral_code (String referral_code) {
        this.referral_code = referral_code;
    }

    public Boolean getSubscribed () {
        return subscribed;
    }

    public void setSubscribed (Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Date getBuild_date () {
        return build_date;
    }

    public void setBuild_date (Date build_date) {
        this.build_date = build_date;
    }

    public String getApp_version () {
        return app_version;
    }

    public void setApp_version (String app_version) {
        this.app_version = app_version;
    }

    public ID.Partition getPartition_id () {
        return partition_id;
    }

    public void setPartition_id (ID.Partition partition_id) {
        this.partition_id = partition_id;
    }

    /**
     * Reads the same field as getUuid, and setUUID writes the same field as setUuid, so either
     * pair gives the same result.
     */
    public ID.User getUUID () { return this.uuid; }

    public void setUUID (ID.User value) { this.uuid = value; }

    public String getEmail_address () { return this.email_address; }

    public void setEmail_address (String value) { this.email_address = value; }

    public String getPhone_no () { return this.phone_no; }

    // Drops the last four digits and masks them
    public String getObscurePhoneNo () {
        // A null or empty number gives null rather than a masked string.
        if (phone_no == null || phone_no.isEmpty ()) return null;
        // Needs at least four characters: a shorter number gives substring a negative end index,
        // which throws StringIndexOutOfBoundsException.
        String sub = phone_no.substring (0, phone_no.length () - 4);
        // Four characters are cut and three asterisks added, so 0712345678 becomes 071234***, one
        // character shorter than the input.
        return sub + "***";
    }

    public void setPhone_no (String value) { this.phone_no = value; }

    public String getFundi_mjanja_firebase_id () { return this.fundi_mjanja_firebase_id; }

    public void setFundi_mjanja_firebase_id (String value) { this.fundi_mjanja_firebase_id = value; }

    /**
     * Same field as getFundi_mjanja_phone_no; setFundiMjanjaPhoneNo likewise mirrors
     * setFundi_mjanja_phone_no.
     */
    public String getFundiMjanjaPhoneNo () { return this.fundi_mjanja_phone_no; }

    public void setFundiMjanjaPhoneNo (String value) { this.fundi_mjanja_phone_no = value; }

    /**
     * Joins the three parts with single spaces, then collapses each double space once. For
     * example, "Ann", "" and "Lee" give "Ann  Lee", which becomes "Ann Lee". An empty first name
     * or surname still leaves a leading or trailing space, and a null part prints as null.
     */
    public String getFull_name () { return (this.first_name + " " + this.last_name + " " + this.surname).replace ("  ", " "); }

    public String getFirst_name () { return this.first_name; }

    public void setFirst_name (String value) { this.first_name = value; }

    public String getLast_name () { return this.last_name; }

    public void setLastName (String value) { this.last_name = value; }

    public String getSurname () { return this.surname; }

    public void setSurname (String value) { this.surname = value; }

    public ID.Document getAvatar () { return this.avatar; }

    @Override
    public boolean avatarDefaulted () {
        // True only when Utils.present reports avatar_default, and either avatar is not present or
        // avatar_url equals the fixed default-image address. So a real uploaded avatar wins unless
        // its URL is that shared default.
        return (!Utils.present (avatar) || "https://cdn.example/defaults/default_avatar.jpg".equals (avatar_url)) && Utils.present (avatar_default);
    }

    public void setAvatar (ID.Document value) { this.avatar = value; }

    public String getAvatar_default () { return this.avatar_default; }

    public void setAvatar_default (String value) { this.avatar_default = value; }

    @Override
    public String getAvatar_url () {
        // Hands back avatar_default whenever avatarDefaulted holds; otherwise it returns the
        // stored avatar_url unchanged, which may be null.
        if (avatarDefaulted ()) return getAvatar_default ();
        return this.avatar_url;
    }

    public void setAvatar_url (String value) { this.avatar_url = value; }

    public ID.Country getCountry_id () { return this.country_id; }

    public void setCountry_id (ID.Country value) { this.country_id = value; }

    /**
     * Looked up from country_id through ClientCountry.get on every call; no country object is
     * stored.
     */
    public ClientCountry getCountry () { return ClientCountry.get (this.country_id); }

    public String getNational_id_no () { return this.national_id_no; }

    public void setNational_id_no (String value) { this.national_id_no = value; }

    public Double getLat () { return this.lat; }

    public void setLat (Double value) { this.lat = value; }

    public Double getLng () { return this.lng; }

    public void setLng (Double value) { this.lng = value; }

    /**
     * Reads spoken_language, the field that setSpokenLanguage writes.
     */
    public SpokenLanguage getSpkenLanguage () { return this.spoken_language; }

    public void setSpokenLanguage (SpokenLanguage value) { this.spoken_language = value; }

    public SpokenLanguage getNumberLocale () { return this.number_locale; }

    public void setNumberLocale (SpokenLanguage number_locale) { this.number_locale = number_locale; }

    public String getDob () { return dob; }

    public void setDob (String dob) { this.dob = dob; }

    public String getLocation_geom () { return this.location_geom; }

    public void setLocation_geom (String value) { this.location_geom = value; }

    public Date getCreated_at () { return this.created_at; }

    public void setCreated_at (Date value) { this.created_at = value; }

    public Date getLast_login_at () { return this.last_login_at; }

    public void setLast_login_at (Date value) { this.last_login_at = value; }

    public Date getLast_active_at () { return this.last_active_at; }

    public void setLast_active_at (Date value) { this.last_active_at = value; }

    @Override
    public String getInitials () {
        // Built from at most two letters taken as they are, with no case change.
        String out = "";
        out += (first_name != null && first_name.length () != 0) ? first_name.substring (0, 1) : "";
        // The second letter comes from last_name, or from surname when last_name is null or empty.
        // For example, "ann", "" and "Lee" give "aL".
        out += (last_name != null && last_name.length () != 0) ? last_name.substring (0, 1) : (surname != null && surname.length () != 0) ? surname.substring (0, 1) : "";
        // When no name part has a first letter, the method returns null instead of an empty
        // string.
        return out.length () == 0 ? null : out;
    }

    /**
     * Prints only the listed identity, contact, location and date fields. Password, token,
     * avatar_url and the audit fields do not appear, and Dates print through their own toString
     * inside quotes.
     */
    @Override public String toString () {
        return getClass ().getSimpleName () + "{" +
               "uuid=" + uuid +
               ", email_address='" + email_address + '\'' +
               ", phone_no='" + phone_no + '\'' +
               ", fundi_mjanja_firebase_id='" + fundi_mjanja_firebase_id + '\'' +
               ", fundi_mjanja_phone_no='" + fundi_mjanja_phone_no + '\'' +
               ", first_name='" + first_name + '\'' +
               ", last_name='" + last_name + '\'' +
               ", surname='" + surname + '\'' +
               ", avatar='" + avatar + '\'' +
               ", country_id=" + country_id +
               ", national_id_no='" + national_id_no + '\'' +
               ", lat=" + lat +
               ", lng=" + lng +
               ", spoken_language=" + spoken_language +
               ", number_locale=" + number_locale +
               ", location_geom='" + location_geom + '\'' +
               ", created_at='" + created_at + '\'' +
               ", last_login_at='" + last_login_at + '\'' +
               ", last_active_at='" + last_active_at + '\'' +
               '}';
    }

    /**
     * Returns the JSONObject that fromJson stored, not one built from the current fields. It is
     * null if the model was never filled from JSON.
     */
    public JSONObject toJSON () {
        return rawJson;
    }

    /**
     * Mutates and returns the model argument, so a caller can pass an instance of a subclass and
     * get it back filled. The model must not be null, or the rawJson assignment throws
     * NullPointerException.
     */
    public static AbstractUserModel fromJson (JSONObject json, AbstractUserModel model) {
        ID.User uuid = Utils.getUserID (json, "uuid");
        // Stored before any field is read, so toJSON later returns this same object.
        model.rawJson = json;
        model.setUuid (uuid);
        model.setEmail_address (Utils.getString (json, "email_address"));
        model.setPhone_no (Utils.getString (json, "phone_no"));
        model.setFundi_mjanja_firebase_id (Utils.getString (json, "fundi_mjanja_firebase_id"));
        model.setFundi_mjanja_phone_no (Utils.getString (json, "fundi_mjanja_phone_no"));
        // When Utils.getString gives null, each name part becomes an empty string instead. This
        // keeps getFull_name from printing null and lets getInitials skip the part by its length.
        model.setFirst_name (Utils.getString (json, "first_name") == null ? "" : Utils.getString (json, "first_name"));
        model.setLast_name (Utils.getString (json, "last_name") == null ? "" : Utils.getString (json, "last_name"));
        model.setSurname (Utils.getString (json, "surname") == null ? "" : Utils.getString (json, "surname"));
        model.setAvatar (Utils.getDocumentID (json, "avatar"));
        model.setAvatar_default (Utils.getString (json, "avatar_default"));
        model.setAvatar_url (Utils.getString (json, "avatar_url"));
        model.setCountry_id (Utils.getCountryID (json, "country_id"));
        model.setNational_id_no (Utils.getString (json, "national_id_no"));
        model.setDob (Utils.getString (json, "dob"));
        model.setLat (Utils.getDouble (json, "lat"));
        model.setLng (Utils.getDouble (json, "lng"));

        // Both language fields are turned into the same SpokenLanguage enum through
        // SpokenLanguage.get.
        model.setSpokenLanguage (SpokenLanguage.get (Utils.getString (json, "spoken_language")));
        model.setNumberLocale (SpokenLanguage.get (Utils.getString (json, "number_locale")));

        model.setLocation_geom (Utils.getString (json, "location_geom"));
        model.setCreated_at (Utils.getDate (json, "created_at"));
        model.setLast_login_at (Utils.getDate (json, "last_login_at"));
        model.setLast_active_at (Utils.getDate (json, "last_active_at"));
        model.setMask_id (Utils.getString (json, "mask_id"));
        model.setPassword (Utils.getString (json, "password"));
        model.setIs_national_id_no_verified (Utils.getBoolean (json, "is_national_id_no_verified"));
        model.setSubcounty_id (Utils.getLong (json, "subcounty_id"));
        model.setSubcounty_name (Utils.getString (json, "subcounty_name"));
        model.setTimezone_id (Utils.getLong (json, "timezone_id"));
        model.setCreated_by (Utils.getUserID (json, "created_by"));
        model.setUpdated_at (Utils.getDate (json, "updated_at"));
        model.setUpdated_by (Utils.getUserID (json, "updated_by"));
        model.setIs_archived (Utils.getBoolean (json, "is_archived"));
        model.setArchived_by (Utils.getUserID (json, "archived_by"));
        model.setArchived_at (Utils.getDate (json, "archived_at"));
        model.setDisabled (Utils.getBoolean (json, "disabled"));
        model.setEmail_verified (Utils.getBoolean (json, "email_verified"));
        model.setNfc_id (Utils.getString (json, "nfc_id"));
        model.setLang_key (Utils.getString (json, "lang_key"));
        model.setUser_registration_via (Utils.getString (json, "user_registration_via"));
        model.setReferral_code (Utils.getString (json, "referral_code"));
        model.setSubscribed (Utils.getBoolean (json, "subscribed"));
        model.setBuild_date (Utils.getDate (json, "build_date"));
        model.setApp_version (Utils.getString (json, "app_version"));
        model.setPartition_id (Utils.getPartitionID (json, "partition_id"));
        // The only place that sets the loan count, through its private setter.
        model.setFunder_loan_count (Utils.getInteger (json, "funder_loan_count"));
        return model;
    }


}
