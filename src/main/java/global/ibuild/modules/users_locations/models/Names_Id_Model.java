/*
 * Turns a JSON record into a named entity with a numeric id, an optional typed id wrapper, display
 * names, image fields, unit, currency and amount. All parsing goes through init. It reads fields
 * by fixed keys and resolves the id from a key the caller gives, falling back to "id". It then
 * wraps the id with ID.wrapGeneric and checks the wrapper against an expected ID class. The static
 * fromJson factories and the nested subclasses differ only in the id key and class they pass to
 * init. Readers then use getName, which prefers the localized name, while a few public setters
 * allow later edits.
 */
package global.ibuild.modules.users_locations.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.libraries.enums.HasKey;
import global.ibuild.libraries.enums.NamesIdModelStatus;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * IbID is the ID subtype stored in trueId; raw uses such as fromJson, NameOnlyModel and
 * PaymentScheme leave it unchecked.
 */
public class Names_Id_Model<IbID extends ID> extends AbstractModel implements DisplayableItem {

    @Override
    public String toString() {
        // Uses the raw name field, not getName, so a localized name never appears; id 5 with name
        // "Main" prints like #<Country: 5 / Main @1b6d3586>.
        return "#<" + getClass().getSimpleName() + ": " + id + " / " + name + " @" + Integer.toHexString(hashCode()) + ">";
    }

    /**
     * Protected, so only subclasses and the factories below create instances; a new instance has
     * every field null except writable, which starts true.
     */
    protected Names_Id_Model() {
    }

    /**
     * id is the plain numeric key; init fills sectionServiceId from project_service_id or
     * project_section_id.
     */
    private Long id, sectionServiceId;
    /**
     * Typed wrapper of id, assigned only by init and cleared by setIdExplicitly; plain setId
     * leaves it as it was.
     */
    private IbID trueId = null;
    private String slug;
    private String unitOfMeasurement, name, localized_name, featured_image_link, featured_image_link_color;
    private NamesIdModelStatus status;
    private HasKey dbKey;
    private Currency currency;
    private Long localization_tag_id;
    /**
     * Starts true and is not changed by init.
     */
    private boolean writable = true;

    private CurrencyQuantity amount;

    @Override
    public Long getPrimaryId() {
        return id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSectionServiceId() {
        return sectionServiceId;
    }

    public void setSectionServiceId(Long sectionServiceId) {
        this.sectionServiceId = sectionServiceId;
    }

    /**
     * Also drops trueId, so a wrapper from an earlier init is not left paired with the new id,
     * which setId alone would do.
     */
    public void setIdExplicitly(Long id) {
        this.id = id;
        trueId = null;
    }

    public IbID getTrueId() {
        return trueId;
    }

    private void setTrueId(IbID id) {
        trueId = id;
    }

    public String getUnitOfMeasurement() {
        return unitOfMeasurement;
    }

    private void setUnitOfMeasurement(String unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        // Any non-null localized_name wins, even an empty one, because only null is checked.
        return null == localized_name ? name : localized_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CurrencyQuantity getAmount() {
        return amount;
    }

    private void setAmount(CurrencyQuantity amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    private void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getFeatured_image_link() {
        return featured_image_link;
    }

    public void setFeatured_image_link(String featured_image_link) {
        this.featured_image_link = featured_image_link;
    }

    public String getFeatured_image_link_color() {
        return featured_image_link_color;
    }

    private void setFeatured_image_link_color(String featured_image_link_color) {
        this.featured_image_link_color = featured_image_link_color;
    }

    public NamesIdModelStatus getStatus() {
        return status;
    }

    public void setStatus(NamesIdModelStatus status) {
        this.status = status;
    }

    public HasKey getDbkey() {
        return dbKey;
    }

    public void setDbkey(HasKey dbKey) {
        this.dbKey = dbKey;
    }

    public String getLocalized_name() {
        // Delegates to getName, so it returns name when no localized name is set, not the stored
        // localized field.
        return getName();
    }

    public void setLocalized_name(String localized_name) {
        this.localized_name = localized_name;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Fills this model from job; idKey names the id field to try first, and cls, when not null, is
     * the ID class the wrapped id should match. Amount is assigned only when both currency and
     * amount are present, so a second call can leave an older amount in place.
     */
    public void init(JSONObject job, String idKey, Class<? extends IbID> cls) {

        setName(Utils.getString(job, "name"));
        setLocalized_name(Utils.getString(job, "localized_name"));
        setLocalization_tag_id(Utils.getLong(job, "localization_tag_id"));

        Long _id = Utils.getLong(job, idKey);
        // Fallback example: with idKey "project_id" absent but "id" 42, the model gets id 42; the
        // retry is skipped when idKey is already "id".
        if (_id == null && !"id".equals(idKey)) {
            _id = Utils.getLong(job, "id");
        }

        ID wrapper = ID.wrapGeneric(_id);

        // The plain id is stored before the class check, so it is kept even when the check reports
        // a mismatch.
        setId(_id);

        // report an id whose type does not match the expected class
        if (wrapper != null && cls != null && !cls.isAssignableFrom(wrapper.getClass())) {
            ID.noticeIllegalId(_id, cls);
        }
        // Generic erasure makes this cast unchecked at run time, so the wrapper is stored even
        // after a reported mismatch.
        setTrueId((IbID) wrapper);

        Long project_service_id = Utils.getLong(job, "project_service_id");
        // When both keys are present, the project section id wins because it is assigned second.
        if (project_service_id != null) setSectionServiceId(project_service_id);

        Long project_section_id = Utils.getLong(job, "project_section_id");
        if (project_section_id != null) setSectionServiceId(project_section_id);

        String unitMeasurementText = Utils.getString(job, "unit_of_measurement_short_name");
        String unitName = Utils.getString(job, "unit_of_measurement_name");

        // Prefers the short unit name and falls back to the full name.
        setUnitOfMeasurement(unitMeasurementText == null ? unitName : unitMeasurementText);

        setCurrency(Utils.getCurrency(job, "currency"));
        setFeatured_image_link(Utils.getString(job, "featured_image_link"));
        setFeatured_image_link_color(Utils.getString(job, "featured_image_link_color"));
        setSlug(Utils.getString(job, "slug"));

        Currency currency = getCurrency();

        // With no currency, the amount value in the JSON is ignored.
        if (currency != null) {
            BigDecimal bd = Utils.getBigDecimal(job, "amount");
            if (bd != null) {
                setAmount(new CurrencyQuantity(bd, currency));
            }
        }

        setFeatured_image_link(Utils.getString(job, "featured_image_link"));
        setFeatured_image_link_color(Utils.getString(job, "featured_image_link_color"));
    }

    /**
     * Returns a raw Names_Id_Model, so callers get trueId with no compile-time type.
     */
    public static Names_Id_Model fromJson(JSONObject job, String idKey, Class<? extends ID> cls) {
        final Names_Id_Model result = new Names_Id_Model();
        result.init(job, idKey, cls);
        return result;
    }

    public static Names_Id_Model fromJson(JSONObject job) {
        // Passes a null class, so no type check runs on the wrapped id.
        return fromJson(job, "id", null);
    }

    /**
     * Has no JSON constructor; instances stay empty until init or the setters fill them, and
     * PaymentScheme below is the same.
     */
    public static class NameOnlyModel extends Names_Id_Model {
    }

    /**
     * Reads "id" and checks the wrapper against ID.SubCounty; the sibling classes below follow
     * this pattern with their own key and class.
     */
    public static class SubCounty extends Names_Id_Model<ID.SubCounty> {
        public SubCounty(JSONObject job) {
            init(job, "id", ID.SubCounty.class);
        }
    }

    public static class County extends Names_Id_Model<ID.County> {
        public County(JSONObject job) {
            init(job, "id", ID.County.class);
        }
    }

    public static class Country extends Names_Id_Model<ID.Country> {
        public Country(JSONObject job) {
            init(job, "id", ID.Country.class);
        }
    }

    public static class QuotationRequest extends Names_Id_Model<ID.QuotationRequest> {
        public QuotationRequest(JSONObject job) {
            init(job, "id", ID.QuotationRequest.class);
        }
    }

    public static class Product extends Names_Id_Model<ID.SupplierModuleProduct> {
        public Product(JSONObject job) {
            init(job, "id", ID.SupplierModuleProduct.class);
        }
    }

    public static class Skill extends Names_Id_Model<ID.Skill> {
        public Skill(JSONObject job) {
            init(job, "id", ID.Skill.class);
        }
    }

    public static class JobCategory extends Names_Id_Model<ID.JobCategory> {
        public JobCategory(JSONObject job) {
            init(job, "id", ID.JobCategory.class);
        }
    }

    public static class Role extends Names_Id_Model<ID.Role> {
        public Role(JSONObject job) {
            init(job, "id", ID.Role.class);
        }
    }

    public static class Project extends Names_Id_Model<ID.Project> {
        public Project(JSONObject job) {
            // Tries "project_id" first; init falls back to "id" when that is absent.
            init(job, "project_id", ID.Project.class);
        }
    }

    public static class ProjectQuotationRequestSection extends Names_Id_Model<ID.ProjectQuotationRequestSection> {
        public ProjectQuotationRequestSection(JSONObject job) {
            init(job, "projects_quotation_request_section_id", ID.ProjectQuotationRequestSection.class);
        }
    }

    public static class ProjectQuotationRequestService extends Names_Id_Model<ID.ProjectQuotationRequestService> {
        public ProjectQuotationRequestService(JSONObject job) {
            init(job, "projects_quotation_request_service_id", ID.ProjectQuotationRequestService.class);
        }
    }

    public static class Section extends Names_Id_Model<ID.Section> {
        public Section(JSONObject job) {
            init(job, "id", ID.Section.class);
        }
    }

    public static class Service extends Names_Id_Model<ID.Service> {
        public Service(JSONObject job) {
            init(job, "id", ID.Service.class);
        }
    }

    public static class ProjectSection extends Names_Id_Model<ID.ProjectSection> {
        public ProjectSection(JSONObject job) {
            // "project_section_id" is also the key init reads into sectionServiceId, so id and
            // sectionServiceId end up holding the same number.
            init(job, "project_section_id", ID.ProjectSection.class);
        }
    }

    public static class ProjectService extends Names_Id_Model<ID.ProjectService> {
        public ProjectService(JSONObject job) {
            // Same overlap as ProjectSection: "project_service_id" fills both id and
            // sectionServiceId.
            init(job, "project_service_id", ID.ProjectService.class);
        }
    }

    public static class PaymentScheme extends Names_Id_Model {
    }

    public Long getLocalization_tag_id() {
        return localization_tag_id;
    }

    /**
     * Protected, so outside subclasses the tag is set only through init.
     */
    protected void setLocalization_tag_id(Long localization_tag_id) {
        this.localization_tag_id = localization_tag_id;
    }
}
