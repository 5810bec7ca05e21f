/*
 * Holds one funder portal configuration record read from a JSON object. The record has business
 * and naming data, a default currency and time zone, four numbered serial-number slots, and
 * validation settings for phone numbers, external ids and bank account numbers. The constructor
 * and every setter are private, so the static fromJson factory is the only way to get an instance,
 * and the public getters are the only access afterwards. fromJson starts from an empty instance
 * and fills each field through its setter, using a typed Utils helper on the JSON key spelled
 * exactly like the field name. Because no setter can be reached from outside the class, no field
 * is reassigned once fromJson has returned.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.Currency;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The class only stores values for callers to read; none of its methods applies the stored
 * patterns or input types to any input.
 */
public class FunderPortalConfiguration {
    /**
     * Read with Utils.getboolean from the key of the same name. As a primitive it can never be
     * null, unlike the object-typed fields that follow.
     */
    private boolean is_funder_portal_configuration;
    /**
     * Converted by Utils.getBusinessID into the typed ID.Business wrapper instead of being kept as
     * a raw JSON value, so callers get the wrapper type from the getter.
     */
    private ID.Business business_id;
    /**
     * Plain name and localized_name are read from two separate keys; nothing in this class derives
     * one from the other or checks that they agree.
     */
    private String name;
    /**
     * Typed localization tag id for the name. It is stored independently of localized_name, which
     * fromJson reads from its own key.
     */
    private ID.LocalizationTag name_localization_tag_id;
    /**
     * Built by Utils.getCurrency from the default_currency key into the Currency type from
     * global.ibuild.libraries.
     */
    private Currency default_currency;
    /**
     * Held as a typed ID.Timezone produced by Utils.getTimezoneID, not as a raw zone string.
     */
    private ID.Timezone default_timezone_id;
    private String localized_name;
    /**
     * First of four serial-number slots, numbered 0 to 3. Each slot has the same nine fields: the
     * applicable flag, two localization tag ids, three patterns, two localized strings and an int
     * input type. fromJson fills each slot from keys that differ only in the digit.
     */
    private boolean serial_number_0_applicable;
    /**
     * Tag id for the slot's label; its error-message counterpart follows. The localized_* strings
     * for the same slot come from their own keys, not from these ids.
     */
    private ID.LocalizationTag serial_number_0_localization_tag_id;
    private ID.LocalizationTag serial_number_0_error_msg_localization_tag_id;
    /**
     * One of three Pattern fields per slot, each compiled from its own key by Utils.getPattern.
     * This class never compares the three patterns or checks that they are consistent.
     */
    private Pattern serial_number_0_validation_regex_php;
    private Pattern serial_number_0_validation_regex_js;
    /**
     * Label text read as a plain string; it is stored whether or not the slot is marked
     * applicable.
     */
    private String localized_serial_number_0;
    private String localized_serial_number_0_error_msg;
    private Pattern serial_number_0_validation_regex_left_js;
    /**
     * Stored as an int. fromJson gets it by passing the key's string value through
     * Utils.interpretInputType, so the raw JSON text is not kept anywhere.
     */
    private int serial_number_0_validation_input_type;
    /**
     * Slot 1 repeats slot 0 field for field, with the digit 1 in every name and key.
     */
    private boolean serial_number_1_applicable;
    private ID.LocalizationTag serial_number_1_localization_tag_id;
    private ID.LocalizationTag serial_number_1_error_msg_localization_tag_id;
    private Pattern serial_number_1_validation_regex_php;
    private Pattern serial_number_1_validation_regex_js;
    private String localized_serial_number_1;
    private String localized_serial_number_1_error_msg;
    private Pattern serial_number_1_validation_regex_left_js;
    private int serial_number_1_validation_input_type;
    /**
     * Slot 2 has the same nine-field layout, read from keys containing the digit 2.
     */
    private boolean serial_number_2_applicable;
    private ID.LocalizationTag serial_number_2_localization_tag_id;
    private ID.LocalizationTag serial_number_2_error_msg_localization_tag_id;
    private Pattern serial_number_2_validation_regex_php;
    private Pattern serial_number_2_validation_regex_js;
    private String localized_serial_number_2;
    private String localized_serial_number_2_error_msg;
    private Pattern serial_number_2_validation_regex_left_js;
    private int serial_number_2_validation_input_type;
    /**
     * Slot 3 is the last slot; no fields exist for a fifth one, so fromJson reads four slots in
     * total.
     */
    private boolean serial_number_3_applicable;
    private ID.LocalizationTag serial_number_3_localization_tag_id;
    private ID.LocalizationTag serial_number_3_error_msg_localization_tag_id;
    private Pattern serial_number_3_validation_regex_php;
    private Pattern serial_number_3_validation_regex_js;
    private String localized_serial_number_3;
    private String localized_serial_number_3_error_msg;
    private Pattern serial_number_3_validation_regex_left_js;
    private int serial_number_3_validation_input_type;
    /**
     * The phone, external id and bank account groups each have only the three patterns and an
     * input type. They have no applicable flag and no localization fields, so fromJson reads four
     * keys for each group.
     */
    private Pattern phone_number_validation_regex_php;
    private Pattern phone_number_validation_regex_js;
    private Pattern phone_number_validation_regex_left_js;
    private int phone_number_validation_input_type;
    /**
     * External id validation settings, laid out like the phone group with the same three pattern
     * suffixes.
     */
    private Pattern external_id_validation_regex_php;
    private Pattern external_id_validation_regex_js;
    private Pattern external_id_validation_regex_left_js;
    private int external_id_validation_input_type;
    /**
     * Bank account number validation settings, again three patterns plus an int input type
     * converted from a string.
     */
    private Pattern bank_account_number_validation_regex_php;
    private Pattern bank_account_number_validation_regex_js;
    private Pattern bank_account_number_validation_regex_left_js;
    private int bank_account_number_validation_input_type;

    /**
     * Every field has a public getter and a private setter. Outside code can read all fields, but
     * only fromJson in this class writes them.
     */
    public boolean isIs_funder_portal_configuration() {
        return is_funder_portal_configuration;
    }

    /**
     * Private, like every setter here. It is called once, from fromJson, so the flag is fixed at
     * construction.
     */
    private void setIs_funder_portal_configuration(boolean is_funder_portal_configuration) {
        this.is_funder_portal_configuration = is_funder_portal_configuration;
    }

    /**
     * Returns the ID.Business that Utils.getBusinessID produced. What that helper returns for a
     * missing key is decided in Utils, not here.
     */
    public ID.Business getBusiness_id() {
        return business_id;
    }

    private void setBusiness_id(ID.Business business_id) {
        this.business_id = business_id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public ID.LocalizationTag getName_localization_tag_id() {
        return name_localization_tag_id;
    }

    private void setName_localization_tag_id(ID.LocalizationTag name_localization_tag_id) {
        this.name_localization_tag_id = name_localization_tag_id;
    }

    /**
     * Returns the Currency exactly as Utils.getCurrency built it; no defaulting or fallback
     * happens in this class.
     */
    public Currency getDefault_currency() {
        return default_currency;
    }

    private void setDefault_currency(Currency default_currency) {
        this.default_currency = default_currency;
    }

    /**
     * Returns the ID.Timezone wrapper set by fromJson from the default_timezone_id key.
     */
    public ID.Timezone getDefault_timezone_id() {
        return default_timezone_id;
    }

    private void setDefault_timezone_id(ID.Timezone default_timezone_id) {
        this.default_timezone_id = default_timezone_id;
    }

    /**
     * Returns the localized_name string read by fromJson. It is not derived from getName or from
     * the name localization tag id.
     */
    public String getLocalized_name() {
        return localized_name;
    }

    private void setLocalized_name(String localized_name) {
        this.localized_name = localized_name;
    }

    /**
     * Returns the flag as read from JSON. The getters for this slot's other fields do not consult
     * it, so they return whatever fromJson stored even when this flag is false.
     */
    public boolean isSerial_number_0_applicable() {
        return serial_number_0_applicable;
    }

    private void setSerial_number_0_applicable(boolean serial_number_0_applicable) {
        this.serial_number_0_applicable = serial_number_0_applicable;
    }

    public ID.LocalizationTag getSerial_number_0_localization_tag_id() {
        return serial_number_0_localization_tag_id;
    }

    private void setSerial_number_0_localization_tag_id(ID.LocalizationTag serial_number_0_localization_tag_id) {
        this.serial_number_0_localization_tag_id = serial_number_0_localization_tag_id;
    }

    public ID.LocalizationTag getSerial_number_0_error_msg_localization_tag_id() {
        return serial_number_0_error_msg_localization_tag_id;
    }

    private void setSerial_number_0_error_msg_localization_tag_id(ID.LocalizationTag serial_number_0_error_msg_localization_tag_id) {
        this.serial_number_0_error_msg_localization_tag_id = serial_number_0_error_msg_localization_tag_id;
    }

    /**
     * Pattern is immutable, so returning the stored instance directly lets callers use it but not
     * alter it.
     */
    public Pattern getSerial_number_0_validation_regex_php() {
        return serial_number_0_validation_regex_php;
    }

    private void setSerial_number_0_validation_regex_php(Pattern serial_number_0_validation_regex_php) {
        this.serial_number_0_validation_regex_php = serial_number_0_validation_regex_php;
    }

    public Pattern getSerial_number_0_validation_regex_js() {
        return serial_number_0_validation_regex_js;
    }

    private void setSerial_number_0_validation_regex_js(Pattern serial_number_0_validation_regex_js) {
        this.serial_number_0_validation_regex_js = serial_number_0_validation_regex_js;
    }

    /**
     * Returns the slot 0 label string from localized_serial_number_0, stored apart from its tag
     * id.
     */
    public String getLocalized_serial_number_0() {
        return localized_serial_number_0;
    }

    private void setLocalized_serial_number_0(String localized_serial_number_0) {
        this.localized_serial_number_0 = localized_serial_number_0;
    }

    public String getLocalized_serial_number_0_error_msg() {
        return localized_serial_number_0_error_msg;
    }

    private void setLocalized_serial_number_0_error_msg(String localized_serial_number_0_error_msg) {
        this.localized_serial_number_0_error_msg = localized_serial_number_0_error_msg;
    }

    public Pattern getSerial_number_0_validation_regex_left_js() {
        return serial_number_0_validation_regex_left_js;
    }

    private void setSerial_number_0_validation_regex_left_js(Pattern serial_number_0_validation_regex_left_js) {
        this.serial_number_0_validation_regex_left_js = serial_number_0_validation_regex_left_js;
    }

    /**
     * Returns the int produced by Utils.interpretInputType, not the string that appeared in the
     * JSON.
     */
    public int getSerial_number_0_validation_input_type() {
        return serial_number_0_validation_input_type;
    }

    private void setSerial_number_0_validation_input_type(int serial_number_0_validation_input_type) {
        this.serial_number_0_validation_input_type = serial_number_0_validation_input_type;
    }

    /**
     * Slot 1's flag. Like slot 0, it does not gate the other slot 1 getters.
     */
    public boolean isSerial_number_1_applicable() {
        return serial_number_1_applicable;
    }

    private void setSerial_number_1_applicable(boolean serial_number_1_applicable) {
        this.serial_number_1_applicable = serial_number_1_applicable;
    }

    public ID.LocalizationTag getSerial_number_1_localization_tag_id() {
        return serial_number_1_localization_tag_id;
    }

    private void setSerial_number_1_localization_tag_id(ID.LocalizationTag serial_number_1_localization_tag_id) {
        this.serial_number_1_localization_tag_id = serial_number_1_localization_tag_id;
    }

    public ID.LocalizationTag getSerial_number_1_error_msg_localization_tag_id() {
        return serial_number_1_error_msg_localization_tag_id;
    }

    private void setSerial_number_1_error_msg_localization_tag_id(ID.LocalizationTag serial_number_1_error_msg_localization_tag_id) {
        this.serial_number_1_error_msg_localization_tag_id = serial_number_1_error_msg_localization_tag_id;
    }

    public Pattern getSerial_number_1_validation_regex_php() {
        return serial_number_1_validation_regex_php;
    }

    private void setSerial_number_1_validation_regex_php(Pattern serial_number_1_validation_regex_php) {
        this.serial_number_1_validation_regex_php = serial_number_1_validation_regex_php;
    }

    public Pattern getSerial_number_1_validation_regex_js() {
        return serial_number_1_validation_regex_js;
    }

    private void setSerial_number_1_validation_regex_js(Pattern serial_number_1_validation_regex_js) {
        this.serial_number_1_validation_regex_js = serial_number_1_validation_regex_js;
    }

    public String getLocalized_serial_number_1() {
        return localized_serial_number_1;
    }

    private void setLocalized_serial_number_1(String localized_serial_number_1) {
        this.localized_serial_number_1 = localized_serial_number_1;
    }

    public String getLocalized_serial_number_1_error_msg() {
        return localized_serial_number_1_error_msg;
    }

    private void setLocalized_serial_number_1_error_msg(String localized_serial_number_1_error_msg) {
        this.localized_serial_number_1_error_msg = localized_serial_number_1_error_msg;
    }

    public Pattern getSerial_number_1_validation_regex_left_js() {
        return serial_number_1_validation_regex_left_js;
    }

    private void setSerial_number_1_validation_regex_left_js(Pattern serial_number_1_validation_regex_left_js) {
        this.serial_number_1_validation_regex_left_js = serial_number_1_validation_regex_left_js;
    }

    /**
     * Same int conversion as slot 0, read from serial_number_1_validation_input_type.
     */
    public int getSerial_number_1_validation_input_type() {
        return serial_number_1_validation_input_type;
    }

    private void setSerial_number_1_validation_input_type(int serial_number_1_validation_input_type) {
        this.serial_number_1_validation_input_type = serial_number_1_validation_input_type;
    }

    /**
     * Slot 2's flag. Each slot's flag is independent, so any combination of the four slots can be
     * marked applicable.
     */
    public boolean isSerial_number_2_applicable() {
        return serial_number_2_applicable;
    }

    private void setSerial_number_2_applicable(boolean serial_number_2_applicable) {
        this.serial_number_2_applicable = serial_number_2_applicable;
    }

    public ID.LocalizationTag getSerial_number_2_localization_tag_id() {
        return serial_number_2_localization_tag_id;
    }

    private void setSerial_number_2_localization_tag_id(ID.LocalizationTag serial_number_2_localization_tag_id) {
        this.serial_number_2_localization_tag_id = serial_number_2_localization_tag_id;
    }

    public ID.LocalizationTag getSerial_number_2_error_msg_localization_tag_id() {
        return serial_number_2_error_msg_localization_tag_id;
    }

    private void setSerial_number_2_error_msg_localization_tag_id(ID.LocalizationTag serial_number_2_error_msg_localization_tag_id) {
        this.serial_number_2_error_msg_localization_tag_id = serial_number_2_error_msg_localization_tag_id;
    }

    public Pattern getSerial_number_2_validation_regex_php() {
        return serial_number_2_validation_regex_php;
    }

    private void setSerial_number_2_validation_regex_php(Pattern serial_number_2_validation_regex_php) {
        this.serial_number_2_validation_regex_php = serial_number_2_validation_regex_php;
    }

    public Pattern getSerial_number_2_validation_regex_js() {
        return serial_number_2_validation_regex_js;
    }

    private void setSerial_number_2_validation_regex_js(Pattern serial_number_2_validation_regex_js) {
        this.serial_number_2_validation_regex_js = serial_number_2_validation_regex_js;
    }

    public String getLocalized_serial_number_2() {
        return localized_serial_number_2;
    }

    private void setLocalized_serial_number_2(String localized_serial_number_2) {
        this.localized_serial_number_2 = localized_serial_number_2;
    }

    public String getLocalized_serial_number_2_error_msg() {
        return localized_serial_number_2_error_msg;
    }

    private void setLocalized_serial_number_2_error_msg(String localized_serial_number_2_error_msg) {
        this.localized_serial_number_2_error_msg = localized_serial_number_2_error_msg;
    }

    public Pattern getSerial_number_2_validation_regex_left_js() {
        return serial_number_2_validation_regex_left_js;
    }

    private void setSerial_number_2_validation_regex_left_js(Pattern serial_number_2_validation_regex_left_js) {
        this.serial_number_2_validation_regex_left_js = serial_number_2_validation_regex_left_js;
    }

    /**
     * Same int conversion, applied to the slot 2 input-type key.
     */
    public int getSerial_number_2_validation_input_type() {
        return serial_number_2_validation_input_type;
    }

    private void setSerial_number_2_validation_input_type(int serial_number_2_validation_input_type) {
        this.serial_number_2_validation_input_type = serial_number_2_validation_input_type;
    }

    /**
     * Slot 3's flag, the last of the four numbered slots.
     */
    public boolean isSerial_number_3_applicable() {
        return serial_number_3_applicable;
    }

    private void setSerial_number_3_applicable(boolean serial_number_3_applicable) {
        this.serial_number_3_applicable = serial_number_3_applicable;
    }

    public ID.LocalizationTag getSerial_number_3_localization_tag_id() {
        return serial_number_3_localization_tag_id;
    }

    private void setSerial_number_3_localization_tag_id(ID.LocalizationTag serial_number_3_localization_tag_id) {
        this.serial_number_3_localization_tag_id = serial_number_3_localization_tag_id;
    }

    public ID.LocalizationTag getSerial_number_3_error_msg_localization_tag_id() {
        return serial_number_3_error_msg_localization_tag_id;
    }

    private void setSerial_number_3_error_msg_localization_tag_id(ID.LocalizationTag serial_number_3_error_msg_localization_tag_id) {
        this.serial_number_3_error_msg_localization_tag_id = serial_number_3_error_msg_localization_tag_id;
    }

    public Pattern getSerial_number_3_validation_regex_php() {
        return serial_number_3_validation_regex_php;
    }

    private void setSerial_number_3_validation_regex_php(Pattern serial_number_3_validation_regex_php) {
        this.serial_number_3_validation_regex_php = serial_number_3_validation_regex_php;
    }

    public Pattern getSerial_number_3_validation_regex_js() {
        return serial_number_3_validation_regex_js;
    }

    private void setSerial_number_3_validation_regex_js(Pattern serial_number_3_validation_regex_js) {
        this.serial_number_3_validation_regex_js = serial_number_3_validation_regex_js;
    }

    public String getLocalized_serial_number_3() {
        return localized_serial_number_3;
    }

    private void setLocalized_serial_number_3(String localized_serial_number_3) {
        this.localized_serial_number_3 = localized_serial_number_3;
    }

    public String getLocalized_serial_number_3_error_msg() {
        return localized_serial_number_3_error_msg;
    }

    private void setLocalized_serial_number_3_error_msg(String localized_serial_number_3_error_msg) {
        this.localized_serial_number_3_error_msg = localized_serial_number_3_error_msg;
    }

    public Pattern getSerial_number_3_validation_regex_left_js() {
        return serial_number_3_validation_regex_left_js;
    }

    private void setSerial_number_3_validation_regex_left_js(Pattern serial_number_3_validation_regex_left_js) {
        this.serial_number_3_validation_regex_left_js = serial_number_3_validation_regex_left_js;
    }

    /**
     * Same int conversion, applied to the slot 3 input-type key.
     */
    public int getSerial_number_3_validation_input_type() {
        return serial_number_3_validation_input_type;
    }

    private void setSerial_number_3_validation_input_type(int serial_number_3_validation_input_type) {
        this.serial_number_3_validation_input_type = serial_number_3_validation_input_type;
    }

    /**
     * Phone validation getters work like the slot pattern getters but have no applicable flag to
     * check first.
     */
    public Pattern getPhone_number_validation_regex_php() {
        return phone_number_validation_regex_php;
    }

    private void setPhone_number_validation_regex_php(Pattern phone_number_validation_regex_php) {
        this.phone_number_validation_regex_php = phone_number_validation_regex_php;
    }

    public Pattern getPhone_number_validation_regex_js() {
        return phone_number_validation_regex_js;
    }

    private void setPhone_number_validation_regex_js(Pattern phone_number_validation_regex_js) {
        this.phone_number_validation_regex_js = phone_number_validation_regex_js;
    }

    public Pattern getPhone_number_validation_regex_left_js() {
        return phone_number_validation_regex_left_js;
    }

    private void setPhone_number_validation_regex_left_js(Pattern phone_number_validation_regex_left_js) {
        this.phone_number_validation_regex_left_js = phone_number_validation_regex_left_js;
    }

    /**
     * Int form of the phone input type, produced by the same interpretInputType conversion used
     * for the serial-number slots.
     */
    public int getPhone_number_validation_input_type() {
        return phone_number_validation_input_type;
    }

    private void setPhone_number_validation_input_type(int phone_number_validation_input_type) {
        this.phone_number_validation_input_type = phone_number_validation_input_type;
    }

    /**
     * External id pattern read from the external_id_validation_regex_php key.
     */
    public Pattern getExternal_id_validation_regex_php() {
        return external_id_validation_regex_php;
    }

    private void setExternal_id_validation_regex_php(Pattern external_id_validation_regex_php) {
        this.external_id_validation_regex_php = external_id_validation_regex_php;
    }

    public Pattern getExternal_id_validation_regex_js() {
        return external_id_validation_regex_js;
    }

    private void setExternal_id_validation_regex_js(Pattern external_id_validation_regex_js) {
        this.external_id_validation_regex_js = external_id_validation_regex_js;
    }

    public Pattern getExternal_id_validation_regex_left_js() {
        return external_id_validation_regex_left_js;
    }

    private void setExternal_id_validation_regex_left_js(Pattern external_id_validation_regex_left_js) {
        this.external_id_validation_regex_left_js = external_id_validation_regex_left_js;
    }

    /**
     * Int form of the external id input type, converted from its string key.
     */
    public int getExternal_id_validation_input_type() {
        return external_id_validation_input_type;
    }

    private void setExternal_id_validation_input_type(int external_id_validation_input_type) {
        this.external_id_validation_input_type = external_id_validation_input_type;
    }

    /**
     * Bank account pattern read from the bank_account_number_validation_regex_php key.
     */
    public Pattern getBank_account_number_validation_regex_php() {
        return bank_account_number_validation_regex_php;
    }

    private void setBank_account_number_validation_regex_php(Pattern bank_account_number_validation_regex_php) {
        this.bank_account_number_validation_regex_php = bank_account_number_validation_regex_php;
    }

    public Pattern getBank_account_number_validation_regex_js() {
        return bank_account_number_validation_regex_js;
    }

    private void setBank_account_number_validation_regex_js(Pattern bank_account_number_validation_regex_js) {
        this.bank_account_number_validation_regex_js = bank_account_number_validation_regex_js;
    }

    public Pattern getBank_account_number_validation_regex_left_js() {
        return bank_account_number_validation_regex_left_js;
    }

    private void setBank_account_number_validation_regex_left_js(Pattern bank_account_number_validation_regex_left_js) {
        this.bank_account_number_validation_regex_left_js = bank_account_number_validation_regex_left_js;
    }

    /**
     * Int form of the bank account input type. This is the last of the 55 fields fromJson sets.
     */
    public int getBank_account_number_validation_input_type() {
        return bank_account_number_validation_input_type;
    }

    private void setBank_account_number_validation_input_type(int bank_account_number_validation_input_type) {
        this.bank_account_number_validation_input_type = bank_account_number_validation_input_type;
    }



    /**
     * Private, so instances can only come from fromJson. Until fromJson sets them, fields hold
     * Java defaults: false for booleans, 0 for ints and null for references.
     */
    private FunderPortalConfiguration(){
    }


    /**
     * Builds a new instance from obj on every call and never caches or shares one. It returns null
     * for a null object. Otherwise it calls each of the 55 setters exactly once, so every field is
     * assigned. Missing or badly typed keys are handled, or not, by the Utils helpers; this method
     * adds no checks of its own.
     */
    public static FunderPortalConfiguration fromJson(JSONObject obj){
        // A null obj produces a null result instead of an exception, so callers must handle null
        // on this path.
        if(obj==null){
            return null;
        }

        // Starts from an all-default instance. Every line below overwrites one field, so no
        // default survives unless a Utils helper itself returns one.
        FunderPortalConfiguration instance = new FunderPortalConfiguration();
        // Each key string matches the field name exactly. For example, key "business_id" feeds
        // setBusiness_id, so renaming a field means changing its key here too.
        instance.setIs_funder_portal_configuration(Utils.getboolean(obj, "is_funder_portal_configuration"));
        instance.setBusiness_id(Utils.getBusinessID(obj, "business_id"));
        instance.setName(Utils.getString(obj, "name"));
        instance.setName_localization_tag_id(Utils.getLocalizationTagID(obj, "name_localization_tag_id"));
        // Currency is the only header field read with a helper from outside this module's ID
        // types.
        instance.setDefault_currency(Utils.getCurrency(obj,"default_currency"));
        instance.setDefault_timezone_id(Utils.getTimezoneID(obj, "default_timezone_id"));
        instance.setLocalized_name(Utils.getString(obj, "localized_name"));

        // Slot 0 block. The setters run in a different order from the field declarations, but that
        // has no effect because each setter writes a distinct field and none reads another.
        instance.setSerial_number_0_applicable(Utils.getboolean(obj, "serial_number_0_applicable"));
        instance.setSerial_number_0_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_0_localization_tag_id"));
        instance.setSerial_number_0_error_msg_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_0_error_msg_localization_tag_id"));
        // The three patterns are compiled separately. If one key is absent or fails to compile,
        // the outcome depends on Utils.getPattern, and the other two patterns are still read.
        instance.setSerial_number_0_validation_regex_php(Utils.getPattern(obj, "serial_number_0_validation_regex_php"));
        instance.setSerial_number_0_validation_regex_js(Utils.getPattern(obj, "serial_number_0_validation_regex_js"));
        instance.setSerial_number_0_validation_regex_left_js(Utils.getPattern(obj, "serial_number_0_validation_regex_left_js"));
        // Two-step read: Utils.getString fetches the key's text and Utils.interpretInputType maps
        // it to the int that is stored. The same pairing is used for all seven input-type fields.
        instance.setSerial_number_0_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "serial_number_0_validation_input_type")));
        // The localized label and error message are plain strings read after the patterns. The tag
        // ids set above do not influence them.
        instance.setLocalized_serial_number_0(Utils.getString(obj, "localized_serial_number_0"));
        instance.setLocalized_serial_number_0_error_msg(Utils.getString(obj, "localized_serial_number_0_error_msg"));

        // Slot 1 block. It uses the same nine setters and the same helpers as slot 0, with "1" in
        // every key.
        instance.setSerial_number_1_applicable(Utils.getboolean(obj, "serial_number_1_applicable"));
        instance.setSerial_number_1_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_1_localization_tag_id"));
        instance.setSerial_number_1_error_msg_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_1_error_msg_localization_tag_id"));
        instance.setSerial_number_1_validation_regex_php(Utils.getPattern(obj, "serial_number_1_validation_regex_php"));
        instance.setSerial_number_1_validation_regex_js(Utils.getPattern(obj, "serial_number_1_validation_regex_js"));
        instance.setSerial_number_1_validation_regex_left_js(Utils.getPattern(obj, "serial_number_1_validation_regex_left_js"));
        // Slot 1 input type goes through the same getString then interpretInputType pair as slot
        // 0.
        instance.setSerial_number_1_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "serial_number_1_validation_input_type")));
        instance.setLocalized_serial_number_1(Utils.getString(obj, "localized_serial_number_1"));
        instance.setLocalized_serial_number_1_error_msg(Utils.getString(obj, "localized_serial_number_1_error_msg"));

        // Slot 2 block, using keys with the digit 2.
        instance.setSerial_number_2_applicable(Utils.getboolean(obj, "serial_number_2_applicable"));
        instance.setSerial_number_2_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_2_localization_tag_id"));
        instance.setSerial_number_2_error_msg_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_2_error_msg_localization_tag_id"));
        instance.setSerial_number_2_validation_regex_php(Utils.getPattern(obj, "serial_number_2_validation_regex_php"));
        instance.setSerial_number_2_validation_regex_js(Utils.getPattern(obj, "serial_number_2_validation_regex_js"));
        instance.setSerial_number_2_validation_regex_left_js(Utils.getPattern(obj, "serial_number_2_validation_regex_left_js"));
        // Slot 2 input type, using the same two-step conversion.
        instance.setSerial_number_2_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "serial_number_2_validation_input_type")));
        instance.setLocalized_serial_number_2(Utils.getString(obj, "localized_serial_number_2"));
        instance.setLocalized_serial_number_2_error_msg(Utils.getString(obj, "localized_serial_number_2_error_msg"));

        // Slot 3 block. It is the last numbered slot, so 36 of the 55 setter calls belong to the
        // four slots.
        instance.setSerial_number_3_applicable(Utils.getboolean(obj, "serial_number_3_applicable"));
        instance.setSerial_number_3_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_3_localization_tag_id"));
        instance.setSerial_number_3_error_msg_localization_tag_id(Utils.getLocalizationTagID(obj, "serial_number_3_error_msg_localization_tag_id"));
        instance.setSerial_number_3_validation_regex_php(Utils.getPattern(obj, "serial_number_3_validation_regex_php"));
        instance.setSerial_number_3_validation_regex_js(Utils.getPattern(obj, "serial_number_3_validation_regex_js"));
        instance.setSerial_number_3_validation_regex_left_js(Utils.getPattern(obj, "serial_number_3_validation_regex_left_js"));
        // Slot 3 input type, converted the same way as the other slots.
        instance.setSerial_number_3_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "serial_number_3_validation_input_type")));
        instance.setLocalized_serial_number_3(Utils.getString(obj, "localized_serial_number_3"));
        instance.setLocalized_serial_number_3_error_msg(Utils.getString(obj, "localized_serial_number_3_error_msg"));

        // Phone group: three pattern keys plus an input type, with no flag or localization keys to
        // read.
        instance.setPhone_number_validation_regex_php(Utils.getPattern(obj, "phone_number_validation_regex_php"));
        instance.setPhone_number_validation_regex_js(Utils.getPattern(obj, "phone_number_validation_regex_js"));
        instance.setPhone_number_validation_regex_left_js(Utils.getPattern(obj, "phone_number_validation_regex_left_js"));
        // The phone input type uses the same string-to-int conversion as the serial-number slots.
        instance.setPhone_number_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "phone_number_validation_input_type")));


        // External id group, read with the same four-call shape as the phone group.
        instance.setExternal_id_validation_regex_php(Utils.getPattern(obj, "external_id_validation_regex_php"));
        instance.setExternal_id_validation_regex_js(Utils.getPattern(obj, "external_id_validation_regex_js"));
        instance.setExternal_id_validation_regex_left_js(Utils.getPattern(obj, "external_id_validation_regex_left_js"));
        // The external id input type goes through getString and interpretInputType in the same
        // order.
        instance.setExternal_id_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "external_id_validation_input_type")));


        // Bank account group, the last of the three four-key groups: 7 header fields, 36 slot
        // fields and 12 group fields make the 55 assignments.
        instance.setBank_account_number_validation_regex_php(Utils.getPattern(obj, "bank_account_number_validation_regex_php"));
        instance.setBank_account_number_validation_regex_js(Utils.getPattern(obj, "bank_account_number_validation_regex_js"));
        instance.setBank_account_number_validation_regex_left_js(Utils.getPattern(obj, "bank_account_number_validation_regex_left_js"));
        // The bank account input type is the final field set before the instance is returned.
        instance.setBank_account_number_validation_input_type(Utils.interpretInputType(Utils.getString(obj, "bank_account_number_validation_input_type")));
        // Returns the populated instance. Since its setters are private, callers cannot change any
        // field after this point.
        return instance;
    }
}
