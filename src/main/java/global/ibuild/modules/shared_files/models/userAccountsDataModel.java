/*
 * Holds one account as read from server JSON: personal names and contacts, avatar references, role
 * identifiers, a business profile, and a permissions string taken from the roles list. fromJson
 * creates a fresh instance on each call, sets the account type to the customer role from
 * AppConfig, and keeps the source JSON in stashedJson. The avatar getters choose between the
 * account's own avatar URL and avatar_default. The business image and initials fall back between
 * personal data and business data for display.
 */
package global.ibuild.modules.shared_files.models;

import android.app.Activity;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class userAccountsDataModel extends AbstractModel implements DisplayableItem, HasAvatar {
    private ID.User uuid;
    private String email_address;
    private String phone_no;
    private String first_name;
    private String surname;
    private String last_name;
    private String avatar_url;
    private String avatar_default;
    /**
     * Document id of an uploaded avatar; having none is one condition for falling back to
     * avatar_default.
     */
    private ID.Document avatar;
    private Roles_Model typeOfAccount;
    private ID.Role typeOfRoleId;
    private ID.Business businessId;
    private String businessName;
    private String businessProfileUrl;
    private ID.Role userRoleInBusinessId;
    /**
     * fromJson does not fill this field; only setUserRoleInBusiness does.
     */
    private UserRoleModel userRoleInBusiness;
    private String Business_featured_image;
    private String Business_description;
    private String Business_phone_no;
    private String Business_email_address;
    private String Business_physical_address;
    /**
     * Permission string built from the roles entry that matches the role passed to fromJson; stays
     * null when no entry matches.
     */
    private String permissions;
    private String referral_code;
    private String nca_no;
    private String rfmb_no;
    private Boolean is_nca_verified;
    private Boolean is_rfmb_verified;

    {
        // Sets stashedJson explicitly at construction; fromJson then replaces it with the source
        // object.
        stashedJson = null;
    }

    @Override
    public Long getPrimaryId() {
        return uuid != null ? uuid.val() : null;
    }

    public Roles_Model getTypeOfAccount() {
        return typeOfAccount;
    }

    public void setTypeOfAccount(Roles_Model typeOfAccount) {
        this.typeOfAccount = typeOfAccount;
    }

    public ID.User getUuid() {
        return uuid;
    }

    public void setUuid(ID.User uuid) {
        this.uuid = uuid;
    }

    public String getEmailAddress() {
        return email_address;
    }

    public void setEmailAddress(String emailAddress) {
        this.email_address = emailAddress;
    }

    public String getPhoneNo() {
        return phone_no;
    }

    public void setPhoneNo(String phoneNo) {
        this.phone_no = phoneNo;
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public String getNca_no() {
        return nca_no;
    }

    public void setNca_no(String nca_no) {
        this.nca_no = nca_no;
    }

    public String getRfmb_no() {
        return rfmb_no;
    }

    public void setRfmb_no(String rfmb_no) {
        this.rfmb_no = rfmb_no;
    }

    public Boolean getIs_nca_verified() {
        return is_nca_verified;
    }

    public void setIs_nca_verified(Boolean is_nca_verified) {
        this.is_nca_verified = is_nca_verified;
    }

    public Boolean getIs_rfmb_verified() {
        return is_rfmb_verified;
    }

    public void setIs_rfmb_verified(Boolean is_rfmb_verified) {
        this.is_rfmb_verified = is_rfmb_verified;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLastName(String lastName) {
        this.last_name = lastName;
    }

    public void setAvatar_url(String value) {
        avatar_url = value;
    }

    @Override
    public boolean avatarDefaulted() {
        // True only when avatar_default passes Utils.present and either no avatar document is
        // present or avatar_url equals the fixed default-avatar address. For example, no avatar
        // document plus a present avatar_default gives true, whatever avatar_url holds.
        return (!Utils.present(avatar) || "https://cdn.sample-app.example/defaults/default_avatar.jpg".equals(avatar_url)) && Utils.present(avatar_default);
    }

    public void setAvatar(ID.Document value) {
        avatar = value;
    }

    private String getAvatar_default() {
        return avatar_default;
    }

    public void setAvatar_default(String value) {
        avatar_default = value;
    }

    @Override
    public String getAvatar_url() {
        // When defaulted, the account's own avatar_url is ignored and avatar_default is returned
        // instead. This includes the case where avatar_url is the fixed default address.
        if (avatarDefaulted()) return getAvatar_default();
        return avatar_url;
    }

    public ID.Role getTypeOfRoleId() {
        return typeOfRoleId;
    }

    public void setTypeOfRoleId(ID.Role typeOfRoleId) {
        this.typeOfRoleId = typeOfRoleId;
    }

    public ID.Business getBusinessId() {
        return businessId;
    }

    public void setBusinessId(ID.Business businessId) {
        this.businessId = businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessProfileUrl() {
        return businessProfileUrl;
    }

    public void setBusinessProfileUrl(String businessProfileUrl) {
        this.businessProfileUrl = businessProfileUrl;
    }

    public ID.Role getUserRoleInBusinessId() {
        return userRoleInBusinessId;
    }

    public void setUserRoleInBusinessId(ID.Role userRoleInBusinessId) {
        this.userRoleInBusinessId = userRoleInBusinessId;
    }

    public UserRoleModel getUserRoleInBusiness() {
        return userRoleInBusiness;
    }

    public void setUserRoleInBusiness(UserRoleModel userRoleInBusiness) {
        this.userRoleInBusiness = userRoleInBusiness;
    }

    public String getBusinessFeaturedImage() {
        // Prefers the avatar URL after the defaulting in getAvatar_url, so Business_featured_image
        // is returned only when that URL is not present.
        String avatar_url = this.getAvatar_url();
        if (Utils.present(avatar_url)) return avatar_url;
        return Business_featured_image;
    }

    public void setBusinessFeaturedImage(String businessFeaturedImage) {
        this.Business_featured_image = businessFeaturedImage;
    }

    public String getBusinessDescription() {
        return Business_description;
    }

    public void setBusinessDescription(String businessDescription) {
        this.Business_description = businessDescription;
    }

    public String getBusinessPhoneNo() {
        return Business_phone_no;
    }

    public void setBusinessPhoneNo(String businessPhoneNo) {
        this.Business_phone_no = businessPhoneNo;
    }

    public String getBusinessEmailAddress() {
        return Business_email_address;
    }

    public void setBusinessEmailAddress(String businessEmailAddress) {
        this.Business_email_address = businessEmailAddress;
    }

    public String getBusinessPhysicalAddress() {
        return Business_physical_address;
    }

    public void setBusinessPhysicalAddress(String businessPhysicalAddress) {
        this.Business_physical_address = businessPhysicalAddress;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public String getReferralCode() {
        return referral_code;
    }

    public void setReferralCode(String referralCode) {
        this.referral_code = referralCode;
    }

    @Override
    public String getInitials() {
        // Takes the first letter of first_name and of last_name, using surname when last_name is
        // null or empty. For example, first_name "ab" with last_name "cd" gives "ac", and no
        // first_name with surname "xy" gives "x".
        String result = new StringBuilder(50)
                .append(this.first_name != null && !this.first_name.isEmpty() ? this.first_name.substring(0, 1) : "")
                .append(this.last_name != null && !this.last_name.isEmpty() ? this.last_name.substring(0, 1) :
                        this.surname != null && !this.surname.isEmpty() ? this.surname.substring(0, 1) : "")
                .toString()
                ;

        // Without a personal name, use up to three word initials of the business name
        if (result.isEmpty() && this.businessName != null && this.businessName.length() > 0) {
            int words = 0;
            // Splits on runs of non-word characters and takes the first letter of up to three
            // non-empty pieces; for example, "North Hill Tools Ltd" gives "NHT".
            String[] wds = this.businessName.split("\\W+");
            for (String word : wds) {
                if (word.length() > 0) {
                    result += word.substring(0,1);
                    words++;
                    if (words >= 3) break;
                }
            }
            // This branch returns the letters as built, so a business name with no word characters
            // yields an empty string here rather than the null the last line would give.
            return result;
        }

        return result.length() == 0 ? null : result;
    }


    /**
     * The JSON object given to fromJson, kept as received.
     */
    private JSONObject stashedJson;

    /**
     * Creates a new, unshared instance on each call. activity is only passed on to the Utils
     * helpers that read the role id and the permissions. userRoleInBusiness1 only selects which
     * roles entry supplies the permissions and is not stored on the model.
     */
    public static userAccountsDataModel fromJson(JSONObject account, Activity activity, UserRoleModel userRoleInBusiness1){
        userAccountsDataModel userAccountsData = new userAccountsDataModel();

            userAccountsData.stashedJson = account;
            userAccountsData.avatar_url = Utils.getString(account, "avatar_url");
            userAccountsData.setAvatar(Utils.getDocumentID(account, "avatar"));
            userAccountsData.setAvatar_default(Utils.getString(account, "avatar_default"));
            userAccountsData.setUuid(Utils.getUserID(account, "uuid"));
            userAccountsData.setFirstName(Utils.getString(account, "first_name"));
            userAccountsData.setSurname(Utils.getString(account, "surname"));
            userAccountsData.setLastName(Utils.getString(account, "last_name"));
            userAccountsData.setEmailAddress(Utils.getString(account, "email_address"));
            userAccountsData.setPhoneNo(Utils.getString(account, "phone_no"));
            // Every account parsed here gets the customer role as its type, whatever the JSON
            // says; the role id is read separately through getCustomerAccountRoleID.
            userAccountsData.setTypeOfAccount(AppConfig.customer);
            userAccountsData.setTypeOfRoleId(Utils.getCustomerAccountRoleID(activity, account));

            JSONArray rolesArray = Utils.getJSONArray(account, "roles");

            for (int roleCount = 0; rolesArray.length() > roleCount; roleCount++) {
                // A roles entry matches when Roles_Model.find on its name returns the very same
                // instance as userRoleInBusiness1, compared by reference. If several entries
                // match, the last one's permissions overwrite the earlier ones.
                if (Roles_Model.find(Utils.getString(Utils.getJSONObject(rolesArray, roleCount), "name")) == userRoleInBusiness1) {
                    userAccountsData.setPermissions(Utils.getPermissionsForThisRoleFromArray(
                            activity,
                            Utils.getJSONArray(Utils.getJSONObject(rolesArray, roleCount), "permissions")
                    ));
                }
            }



        return userAccountsData;
    }
}
