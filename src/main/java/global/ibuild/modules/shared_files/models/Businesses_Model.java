/*
 * Parses a business record from server JSON into one shared, interned instance per business id,
 * and serves it to views as a displayable item with an avatar. fromJson unwraps any nested "data"
 * object and then finds or interns the instance. It overwrites the instance's fields from the JSON
 * and replaces the role lists when the matching arrays are present. It then registers the result
 * in the session's business map. When fromJson is given a project id, it also records that
 * business's expression-of-interest status and time for that project in a per-instance map, which
 * the project-keyed getters read back later.
 */
package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.AbstractInternableModel;
import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.libraries.HasAvatar;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.libraries.enums.ExpressionOfInterestStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Businesses_Model extends AbstractInternableModel implements DisplayableItem, HasAvatar, CanDecontextualize {

    // Per-project expression-of-interest entries, created lazily by the private setters when
    // fromJson is given a project id; the map is never cleared, so one business instance can carry
    // entries for several projects at once.
    private Map<ID.Project, ExpressionOfInterestData> project_to_interest_map                 = new HashMap<>();
    // Read by the quotation-request getters; a request id with no entry makes both of them return
    // null.
    private Map<ID.QuotationRequest, ExpressionOfInterestData> pqr_to_interest_map            = new HashMap<>();
    // Business id; getPrimaryId derives the numeric key from it, and fromJson uses it as the
    // interning key.
    private ID.Business id;

    private String name; // Business Name
    private ID.Country country_id;
    private String slug;
    // Image id; avatarDefaulted treats a value that Utils.present rejects as having no custom
    // image.
    private Long featured_image;

    // Fallback avatar URL that getAvatar_url returns whenever avatarDefaulted is true.
    private String featured_image_default;
    private String featured_image_url;
    private String description;
    private String profileUrl;
    private String phone_no;
    private String email_address;
    private String physical_address;
    private Date updated_at;
    private Date created_at;
    private Long updated_by;
    private Long created_by;
    private boolean is_archived;
    private String archived_by;
    private Date archived_at;
    private boolean is_business;

    boolean is_nca_verified;
    boolean is_kfmb_verified;
    private String kfmb_reg_no;
    private String nca_reg_no;

    /**
     * contractorNumberOfProjects is the number of projects of this business
     */
    private Integer contractorNumberOfProjects = 0;


    int completion_percentage;
    // ratings_count and ratings_sum are filled by fromJson and fall back to 0 and 0.0 when the
    // JSON value comes back null.
    int ratings_count;
    double ratings_sum;
    // Loaded List
    private List<Roles_Model> roles = new Vector<>();

    // Refilled from the "roles_for_user" array on each parse that includes that key; otherwise the
    // previous contents remain.
    private List<Roles_Model> roles_for_user = new Vector<>();
    private FunderPortalConfiguration funder_portal_configuration;

    /**
     * The raw json object returned by the server, so that fields
     * present in the server's output but missing in this model
     * can still be reached.
     */
    private JSONObject rawJson = null;

    // Private, so the only way to get an instance here is fromJson, which interns one per business
    // id.
    private Businesses_Model(){

    }

    // Reduces the business to a descriptor built with Utils.ja and Utils.jo from the "business"
    // type tag, the primary id, and the name plus phone number; no other field is included.
    @Override
    public Object decontextualize() {
        return Utils.ja("type", "business",
                Utils.jo("id", getPrimaryId()),
                Utils.jo("name", getName(), "phone_no", getPhone_no())
                );
    }

    // Looks up the entry recorded for this project and returns UNKNOWN only when no entry exists.
    // An entry created by fromJson without a status string holds null, so this can also return
    // null.
    public ExpressionOfInterestStatus getExpression_of_interest_status(ID.Project projectId) {
        ExpressionOfInterestData expressionOfInterestData = project_to_interest_map.get(projectId);
        if (expressionOfInterestData != null) {
            return expressionOfInterestData.getStatus();
        } else {
            return ExpressionOfInterestStatus.UNKNOWN;
        }
    }

    // Event time stored for the project by fromJson, whatever Utils.getDate returned for it, or
    // null when the project has no entry.
    public Date getExpression_of_interest_time(ID.Project projectId) {
        ExpressionOfInterestData expressionOfInterestData = project_to_interest_map.get(projectId);
        if (expressionOfInterestData != null) {
            return expressionOfInterestData.getEvent_time();
        } else {
            return null;
        }
    }

    // Finds or creates the project's entry so that status and time land on the same object
    // whichever setter runs first; fromJson calls the time setter before this one.
    private void setExpression_of_interest_status(ExpressionOfInterestStatus expression_of_interest_status, ID.Project projectId) {
        ExpressionOfInterestData expressionOfInterestData = project_to_interest_map.get(projectId);
        if (expressionOfInterestData == null) {
            expressionOfInterestData = new ExpressionOfInterestData();
            project_to_interest_map.put(projectId, expressionOfInterestData);
        }
        expressionOfInterestData.setStatus(expression_of_interest_status);
    }

    // Same find-or-create step as the status setter, so either setter may be the one that creates
    // the entry.
    private void setExpression_of_interest_time(Date expression_of_interest_time, ID.Project projectId) {
        ExpressionOfInterestData expressionOfInterestData = project_to_interest_map.get(projectId);
        if (expressionOfInterestData == null) {
            expressionOfInterestData = new ExpressionOfInterestData();
            project_to_interest_map.put(projectId, expressionOfInterestData);
        }
        expressionOfInterestData.setEvent_time(expression_of_interest_time);
    }

    // Unlike the project overload, a missing entry yields null rather than UNKNOWN, so callers
    // must handle null.
    public ExpressionOfInterestStatus getExpression_of_interest_status(ID.QuotationRequest quoteReqId) {
        ExpressionOfInterestData expressionOfInterestData = pqr_to_interest_map.get(quoteReqId);
        if (expressionOfInterestData != null) {
            return expressionOfInterestData.getStatus();
        } else {
            return null;
        }
    }

    public Date getExpression_of_interest_time(ID.QuotationRequest quoteReqId) {
        ExpressionOfInterestData expressionOfInterestData = pqr_to_interest_map.get(quoteReqId);
        if (expressionOfInterestData != null) {
            return expressionOfInterestData.getEvent_time();
        } else {
            return null;
        }
    }

    // Returns the same reference that fromJson last stored for this instance, after any "data"
    // unwrapping, so keys this model does not map can still be read.
    public JSONObject toJSON() {
        return rawJson;
    }

    // Parses without a project or quotation-request context, so no expression-of-interest entry is
    // created or changed.
    public static Businesses_Model fromJson(JSONObject object) {
        return fromJson(object, null, null);
    }

    @Override
    public Long getPrimaryId() {
        // Null when no id has been set; otherwise the number built from id.val().
        return id == null ? null : Long.valueOf(id.val());
    }

    public boolean getIs_business() {
        return is_business;
    }

    public void setIs_business(boolean is_business) {
        this.is_business = is_business;
    }

    public ID.Business getId() {
        return id;
    }

    public void setId(ID.Business id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Long getFeatured_image() {
        return featured_image;
    }

    public void setFeatured_image(Long featured_image) {
        this.featured_image = featured_image;
    }

    public String getFeatured_image_url() {
        return featured_image_url;
    }

    public void setFeatured_image_url(String featured_image_url) {
        this.featured_image_url = featured_image_url;
    }

    // True only when a fallback URL is present and either no image id is present or the image URL
    // equals the hard-coded default-avatar URL, so the business-specific fallback wins over the
    // generic placeholder.
    @Override
    public boolean avatarDefaulted() {
        return   (!Utils.present(featured_image) || "https://static.example/defaults/default_avatar.jpg".equals(featured_image_url)) && Utils.present(featured_image_default);
    }

    @Override
    public String getAvatar_url() {
        if (avatarDefaulted()) {
            return getFeatured_image_default();
        } else {
            return featured_image_url;
        }
    }

    public String getFeatured_image_default() {
        return featured_image_default;
    }

    public void setFeatured_image_default(String featured_image_default) {
        this.featured_image_default = featured_image_default;
    }

    // Builds initials from the whitespace-separated words of the trimmed name and keeps their
    // case. One word gives its first letter and two words give two letters. Three or more words
    // give the first letters of the first, second and last words, so "Acme Build Group Ltd" gives
    // "ABL". A null or blank name yields null.
    @Override
    public String getInitials() {
        if (name != null && name.trim().length() > 0) {
            String split[] = name.trim().split("\\s+");
            switch (split.length) {
                case 0:
                    break;
                case 1:
                    return split[0].substring(0, 1);
                case 2:
                    return split[0].substring(0, 1) + split[1].substring(0, 1);
                default:
                    return split[0].substring(0, 1) + split[1].substring(0, 1) + split[split.length - 1].substring(0, 1);
            }
        }

        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    // Maps the stored country id to the enum through ClientCountry.get; null when no id is stored.
    public ClientCountry getCountry() {
        if (country_id != null) {
            return ClientCountry.get(country_id);
        } else {
            return null;
        }
    }

    public ID.Country getCountry_id() {
        return country_id;
    }

    private void setCountry_id(ID.Country country_id) {
        this.country_id = country_id;
    }

    public String getPhysical_address() {
        return physical_address;
    }

    public void setPhysical_address(String physical_address) {
        this.physical_address = physical_address;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public Long getCreated_by() {
        return created_by;
    }

    public void setCreated_by(Long created_by) {
        this.created_by = created_by;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public Long getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(Long updated_by) {
        this.updated_by = updated_by;
    }

    public boolean getIs_archived() {
        return is_archived;
    }

    public void setIs_archived(boolean is_archived) {
        this.is_archived = is_archived;
    }

    public String getArchived_by() {
        return archived_by;
    }

    public void setArchived_by(String archived_by) {
        this.archived_by = archived_by;
    }

    public Date getArchived_at() {
        return archived_at;
    }

    public void setArchived_at(Date archived_at) {
        this.archived_at = archived_at;
    }


    //Loaded List
    public List<Roles_Model> getRoles() {
        // Returns the live list, so changes made by a caller, or by a later fromJson that clears
        // and refills it, are seen by every holder of this shared instance.
        return roles;
    }

    private void setRoles(List<Roles_Model> roles) {
        this.roles = roles;
    }

    public boolean isNca_verified() {
        return is_nca_verified;
    }

    public boolean isKfmb_verified() {
        return is_kfmb_verified;
    }

    private void setIs_nca_verified(boolean is_nca_verified) {
        this.is_nca_verified = is_nca_verified;
    }

    public int getRatings_count() {
        return ratings_count;
    }

    private void setRatings_count(int ratings_count) {
        this.ratings_count = ratings_count;
    }

    public double getRatings_sum() {
        return ratings_sum;
    }

    private void setRatings_sum(double ratings_sum) {
        this.ratings_sum = ratings_sum;
    }

    public int getCompletion_percentage() {
        return completion_percentage;
    }

    private void setCompletion_percentage(int completion_percentage) {
        this.completion_percentage = completion_percentage;
    }

    // Can be null: fromJson stores whatever Utils.getInteger returns for
    // "business_number_of_projects", replacing the initial 0.
    public Integer getContractorNumberOfProjects() {
        return contractorNumberOfProjects;
    }

    public void setContractorNumberOfProjects(Integer contractorNumberOfProjects) {
        this.contractorNumberOfProjects = contractorNumberOfProjects;
    }

    public String getNca_reg_no() {
        return nca_reg_no;
    }

    private void setNca_reg_no(String nca_reg_no) {
        this.nca_reg_no = nca_reg_no;
    }

    public String getKfmb_reg_no() {
        return kfmb_reg_no;
    }

    private void setKfmb_reg_no(String kfmb_reg_no) {
        this.kfmb_reg_no = kfmb_reg_no;
    }

    public boolean isIs_business() {
        return is_business;
    }

    public boolean isIs_archived() {
        return is_archived;
    }

    public List<Roles_Model> getRoles_for_user() {
        return roles_for_user;
    }

    public void setRoles_for_user(List<Roles_Model> roles_for_user) {
        this.roles_for_user = roles_for_user;
    }

    public FunderPortalConfiguration getFunder_portal_configuration() {
        return funder_portal_configuration;
    }

    private void setFunder_portal_configuration(FunderPortalConfiguration funder_portal_configuration) {
        this.funder_portal_configuration = funder_portal_configuration;
    }

    // Parses o into the interned instance for its business id. Nested "data" objects are unwrapped
    // first, so {"data":{"data":{...}}} reaches the innermost object. Because the instance is
    // shared, every other holder sees the refreshed fields at once. A non-null projectId makes the
    // parse record the interest time and status for that project.
    public static Businesses_Model fromJson(JSONObject o, ID.Project projectId, ID.QuotationRequest quoteReqId) {
        JSONObject data;
        if ((data = Utils.joGet(o, "data", JSONObject.class)) != null) {
            return fromJson(data, projectId, quoteReqId); // Restart.
        } else {
            // The same id drives the intern lookup and, when it is non-null, the session
            // registration at the end.
            ID.Business businessId = Utils.getBusinessID(o, "id");
            Businesses_Model instance = find(businessId, Businesses_Model.class);
            if (instance == null)
                instance = intern(businessId, new Businesses_Model());
            instance.setId(businessId); // Because if instance already exists (and we are using interned models), new instances can fail.
            // Kept so toJSON can return the parsed object, including keys this model does not map.
            instance.rawJson = o;
            instance.setIs_business(Utils.getBoolean(o, "is_business"));
            instance.setId(Utils.getBusinessID(o, "id"));
            instance.setName(Utils.getString(o, "name")); //Business Name
            instance.setSlug(Utils.getString(o, "slug"));
            instance.setFeatured_image(Utils.getLong(o, "featured_image"));
            instance.setFeatured_image_url(Utils.getString(o, "featured_image_url"));
            instance.setFeatured_image_default(Utils.getString(o, "featured_image_default"));
            instance.setDescription(Utils.getString(o, "description"));
            instance.setProfileUrl(Utils.getString(o, "profile_url"));
            instance.setPhone_no(Utils.getString(o, "phone_no"));
            instance.setEmail_address(Utils.getString(o, "email_address"));
            instance.setCountry_id(Utils.getCountryID(o, "country_id"));
            instance.setPhysical_address(Utils.getString(o, "physical_address"));
            instance.setCreated_at(Utils.getDate(o, "created_at"));
            instance.setCreated_by(Utils.getLong(o, "created_by"));
            instance.setUpdated_at(Utils.getDate(o, "updated_at"));
            instance.setUpdated_by(Utils.getLong(o, "updated_by"));
            instance.setIs_archived(Utils.getBoolean(o, "is_archived"));
            instance.setArchived_by(Utils.getString(o, "archived_by"));
            instance.setArchived_at(Utils.getDate(o, "archived_at"));
            instance.setContractorNumberOfProjects(Utils.getInteger(o, "business_number_of_projects"));
           // Missing values become 0 and 0.0, so the primitive fields never keep a stale value
           // from an earlier parse into the same instance.
           if(Utils.getInteger(o, "ratings_count") != null){
               instance.setRatings_count(Utils.getInteger(o, "ratings_count"));
           }else{
               instance.setRatings_count(0);
           }
            if(Utils.getDouble(o, "ratings_sum") != null){
                instance.setRatings_sum(Utils.getDouble(o, "ratings_sum"));
            }else{
                instance.setRatings_sum(0.0);
            }
            // Read up front but applied only when a project id is given; without one, the status
            // in this JSON is ignored.
            String expression_of_interest_status_str = Utils.getString(o, "expression_of_interest_status");
            // Both setters share one find-or-create entry for projectId; a missing status string
            // stores null in it, not UNKNOWN.
            if (projectId != null) {
                instance.setExpression_of_interest_time(Utils.getDate(o, "expression_of_interest_time"), projectId);
                instance.setExpression_of_interest_status(expression_of_interest_status_str == null ? null : ExpressionOfInterestStatus.get(expression_of_interest_status_str), projectId); // if not present, its not interesting.
            }

            instance.setNca_reg_no(Utils.getString(o, "nca_reg_no"));
            instance.setIs_nca_verified(Utils.getBoolean(o,"is_nca_verified"));
            instance.setKfmb_reg_no(Utils.getString(o,"rfmb_reg_no"));
            instance.is_kfmb_verified = Utils.getboolean(o, "is_rfmb_verified");
            // Parsed on every call and replaces any earlier configuration; what a missing key
            // produces is up to FunderPortalConfiguration.fromJson.
            FunderPortalConfiguration conf = FunderPortalConfiguration.fromJson(Utils.getJSONObject(o, "funder_portal_configuration"));
            instance.setFunder_portal_configuration(conf);

            JSONArray ao = null;
            // The list is cleared and rebuilt only when the array exists, so a payload without
            // "roles" leaves the earlier roles in place; elements that jaGet cannot return as
            // objects are skipped.
            if ((ao = Utils.getJSONArray(o, "roles")) != null) {
                instance.roles.clear();
                for (int i = 0; i < ao.length(); ++i) {
                    JSONObject roles = Utils.jaGet(ao, i, JSONObject.class);
                    if (roles != null) {
                        Roles_Model roles_model = Roles_Model.fromJson(roles);
                        instance.roles.add(roles_model);
                    }
                }
            }

            // Same replace-if-present rule as roles, except that every index is handed to
            // Roles_Model.fromJson without a null check on the element.
            if ((ao = Utils.getJSONArray(o, "roles_for_user")) != null) {
                instance.roles_for_user.clear();
                for (int i = 0; i < ao.length(); ++i) {
                    JSONObject roles = Utils.jaGet(ao, i, JSONObject.class);
                    Roles_Model roles_model = Roles_Model.fromJson(roles);
                    instance.roles_for_user.add(roles_model);
                }
            }

            // Registers the instance in the session's business map under its id; a payload without
            // an id is still interned but not registered.
            if(businessId != null){
                SessionManager.session().businessMapPut(businessId, instance);
            }

            return instance;
        }
    }


}
