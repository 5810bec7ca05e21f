/*
 * Turns a business JSON object into the contractor shown in lists and profiles. fromJson reads the
 * plain fields, then derives the rest: the verification codes from the verification flags, the
 * rating text from the "ratings" object, the raters count text from ratings_count, and skills from
 * the "skills" array. The avatar methods treat an avatar string that Utils.present rejects as no
 * avatar, so views fall back to the initials.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.HasAvatar;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;
import global.ibuild.modules.support_modules.helpers.AppConfig;
import global.ibuild.modules.users_locations.models.Names_Id_Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A contracting business as the contractor listings and profiles show it: name, contacts, avatar,
 * description (shown as its skills line), ratings, verifications and skills.
 */
public class Contractor_Model implements HasAvatar, DisplayableItem {

    private ID.Business contractorId;
    /**
     * The avatar starts as an empty string, and its setter maps null to "" as well.
     */
    private String contractorName, contractorMobile, contractorEmail, contractorAvatar = "";
    /**
     * Rating and raters stay "0" unless fromJson finds ratings data to replace them.
     */
    private String contractorSkills = "", contractorRating = "0", contractorRatersNumber = "0";
    private String countryName, ncAVerificationId;
    /**
     * Boxed types, so a missing value stays null instead of becoming zero.
     */
    private Integer ratings_count;
    private Double ratings_sum, distance;
    private boolean isNCAVerified, isKFMBVerified;
    /**
     * Copies of the two verification flags as 1 or 0.
     */
    private int verificationCode, verificationCodeKFMB;
    public JSONObject ratingsRaw; // ContractorProfileActivity reads the field itself
    /**
     * Null when the JSON has no "skills" array, and a list (possibly empty) when it has one.
     */
    private List<Names_Id_Model.Skill> skills;

    public Contractor_Model() { }

    /**
     * Reads a business as the businesses endpoints send it; the overall rating is computed from
     * its "ratings" object when present.
     */
    public static Contractor_Model fromJson(JSONObject json) {
        Contractor_Model contractor = new Contractor_Model();
        contractor.setContractorId(Utils.getBusinessID(json, "id"));
        contractor.setContractorName(Utils.getString(json, "name"));
        contractor.setContractorMobile(Utils.getString(json, "phone_no"));
        contractor.setContractorEmail(Utils.getString(json, "email_address"));
        contractor.setContractorAvatar(Utils.getString(json, "featured_image_url", ""));
        contractor.setContractorSkills(Utils.getString(json, "description", ""));
        contractor.setCountryName(Utils.getString(json, "country_name"));
        contractor.setNcAVerificationId(Utils.getString(json, "nca_verification_id"));
        contractor.setRatings_count(Utils.getInteger(json, "ratings_count"));
        contractor.setRatings_sum(Utils.getDouble(json, "ratings_sum"));
        contractor.setDistance(Utils.getDouble(json, "distance"));
        contractor.setIsNCAVerified(AppConfig.getBooleanDataIfKeyExists(json, "is_nca_verified", false));
        contractor.setIsKFMBVerified(AppConfig.getBooleanDataIfKeyExists(json, "is_rfmb_verified", false));
        // Must run after the two flags are set, since both codes are read from them.
        contractor.setVerificationCode(contractor.getIsNCAVerified() ? 1 : 0);
        contractor.setVerificationCodeKFMB(contractor.getIsKFMBVerified() ? 1 : 0);
        contractor.ratingsRaw = json.optJSONObject("ratings");
        // Without a "ratings" object, the rating keeps its default "0".
        if (contractor.ratingsRaw != null)
            contractor.setContractorRating(AppConfig.getContractorRatingForList(true, "overral", "overral", "contractor", contractor.ratingsRaw));
        // E.g. a ratings_count of 12 gives "12". A missing count leaves "0".
        if (contractor.ratings_count != null)
            contractor.setContractorRatersNumber(String.valueOf(contractor.ratings_count));
        JSONArray skills = json.optJSONArray("skills");
        if (skills != null) {
            // The list is created only when the array exists, so callers can tell a missing array
            // from an empty one.
            contractor.skills = new ArrayList<>();
            for (int i = 0; i < skills.length(); i++)
                contractor.skills.add(new Names_Id_Model.Skill(Utils.getJSONObject(skills, i)));
        }
        return contractor;
    }

    public ID.Business getContractorId() { return contractorId; }
    public void setContractorId(ID.Business contractorId) { this.contractorId = contractorId; }

    public String getContractorName() { return contractorName; }
    public void setContractorName(String contractorName) { this.contractorName = contractorName; }

    public String getContractorMobile() { return contractorMobile; }
    public void setContractorMobile(String contractorMobile) { this.contractorMobile = contractorMobile; }

    public String getContractorEmail() { return contractorEmail; }
    public void setContractorEmail(String contractorEmail) { this.contractorEmail = contractorEmail; }

    public String getContractorAvatar() { return contractorAvatar; }
    /**
     * Null becomes "", so getContractorAvatar never returns null.
     */
    public void setContractorAvatar(String contractorAvatar) { this.contractorAvatar = contractorAvatar == null ? "" : contractorAvatar; }

    public String getContractorSkills() { return contractorSkills; }
    /**
     * Same null-to-empty rule for the skills line.
     */
    public void setContractorSkills(String contractorSkills) { this.contractorSkills = contractorSkills == null ? "" : contractorSkills; }

    public String getContractorRating() { return contractorRating; }
    public void setContractorRating(String contractorRating) { this.contractorRating = contractorRating; }

    public String getContractorRatersNumber() { return contractorRatersNumber; }
    public void setContractorRatersNumber(String contractorRatersNumber) { this.contractorRatersNumber = contractorRatersNumber; }

    public String getCountryName() { return countryName; }
    public void setCountryName(String countryName) { this.countryName = countryName; }

    public String getNcAVerificationId() { return ncAVerificationId; }
    public void setNcAVerificationId(String ncAVerificationId) { this.ncAVerificationId = ncAVerificationId; }

    public Integer getRatings_count() { return ratings_count; }
    public void setRatings_count(Integer ratings_count) { this.ratings_count = ratings_count; }

    public Double getRatings_sum() { return ratings_sum; }
    public void setRatings_sum(Double ratings_sum) { this.ratings_sum = ratings_sum; }

    public Double getDistance() { return distance; }
    public void setDistance(Double distance) { this.distance = distance; }

    public boolean getIsNCAVerified() { return isNCAVerified; }
    public void setIsNCAVerified(boolean isNCAVerified) { this.isNCAVerified = isNCAVerified; }

    public boolean getIsKFMBVerified() { return isKFMBVerified; }
    public void setIsKFMBVerified(boolean isKFMBVerified) { this.isKFMBVerified = isKFMBVerified; }

    public int getVerificationCode() { return verificationCode; }
    public void setVerificationCode(int verificationCode) { this.verificationCode = verificationCode; }

    public int getVerificationCodeKFMB() { return verificationCodeKFMB; }
    public void setVerificationCodeKFMB(int verificationCodeKFMB) { this.verificationCodeKFMB = verificationCodeKFMB; }

    /** The "ratings" object of the business, by category, as AppConfig.getRating reads it. */
    public JSONObject getRatingsRaw() { return ratingsRaw; }

    public List<Names_Id_Model.Skill> getSkills() { return skills; }

    @Override
    public boolean avatarDefaulted() {
        // Defaulted when Utils.present rejects the stored avatar string.
        return !Utils.present(contractorAvatar);
    }

    @Override
    public String getAvatar_url() {
        // Returns null instead of the rejected string when the avatar is defaulted.
        return avatarDefaulted() ? null : contractorAvatar;
    }

    /** First letters of the first two words of the name, e.g. "Acme Builders Ltd" gives "AB". */
    @Override
    public String getInitials() {
        // A null or blank name gives "". Trimming first prevents an empty leading part after the
        // split; e.g. "  mary  jane " gives "MJ".
        StringBuilder initials = new StringBuilder();
        if (contractorName != null)
            for (String part : contractorName.trim().split("\\s+"))
                if (!part.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(part.charAt(0)));
        return initials.toString();
    }
}
