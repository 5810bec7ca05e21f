/*
 * Typed, range-checked wrappers around numeric record IDs, where the leading digits of each long
 * say which table the record belongs to. A long-form ID is prefix × 10^11 plus a row number, and a
 * short-form ID is prefix × 10^6 plus a row number. Each nested subclass pairs one prefix with a
 * private constructor, wrap factories that run the shared validateId check (reporting misfits
 * through noticeIllegalId), and null-tolerant static is comparisons. Three static maps, built when
 * the class loads, tie table names to prefixes (for tableOffset), classes to prefixes, and
 * prefixes back to classes; the last drives the reflective dispatch in wrapGeneric and the
 * recursive checks in verifyIDType. The composite bases, such as SectionOrService, pick a concrete
 * subclass from a raw value or from a JSON object.
 */
package global.ibuild.modules.shared_files;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ID implements Serializable {

    /**
     * Log tag that noticeIllegalId passes to Utils.LogE when it reports a bad value.
     */
    private static final String TAG = ID.class.getSimpleName();
    /**
     * Scale for short-form IDs: validateId treats values from 10^6 up to, but not including, 10^11
     * as prefix × 10^6 plus a row number. This gives each prefix a six-digit row space; for
     * example, 200,000,042 carries prefix 200 and row 42.
     */
    private static final long INT_MULTIPLIER = 1_000_000;
    /**
     * Scale for long-form IDs: prefix × 10^11 plus a row number below 10^11. tableOffset, trimmed,
     * trimIdVal, wrapGeneric, verifyIDType and ensure all divide by this value or take the
     * remainder. For example, 20,000,000,000,042 splits into prefix 200 and row 42.
     */
    private static final long LONG_MULTIPLIER = 100_000_000_000L;
    /**
     * Per-table prefixes. Each nested ID class validates against one of them, and the same
     * constants feed the table-name map and both class maps below, so changing a value here
     * changes which stored numbers are accepted and how wrapGeneric resolves them.
     */
    private static final long BANKACCOUNT_PREFIX = 990;
    private static final long BANKS_PREFIX = 980;
    private static final long BILL_OF_QUOTATION_PREFIX = 960;
    private static final long BUSINESSES_PREFIX = 950;
    private static final long CATEGORY_PREFIX = 920;
    private static final long CERTIFICATION_PREFIX = 909;
    private static final long COUNTIES_PREFIX = 900;
    private static final long COUNTRIES_PREFIX = 890;
    private static final long DEVELOPMENT_CLUSTER_PREFIX = 877;
    private static final long DEVELOPMENT_PREFIX = 871;
    private static final long DOCUMENTS_PREFIX = 870;
    /**
     * Prefix for the Dummy class and for the '*** Dummy ID ***' table entry; Dummy.fake is
     * computed from it.
     */
    private static final long DUMMY_ID_PREFIX = 101;
    private static final long FUNDINGS_PREFIX = 779;
    private static final long FUNDS_WITHDRAWAL_REQUEST_PREFIX = 845;
    private static final long JOBS_APPLICATIONS_PREFIX = 820;
    private static final long JOBS_PREFIX = 830;
    private static final long JOB_CATEGORIES_PREFIX = 800;
    private static final long LOANS_PRODUCTS_PREFIX = 770;
    private static final long LOAN_REQUESTS_PREFIX = 760;
    private static final long LOANS_PREFIX = -1;
    private static final long LOANS_WALLETS_PREFIX = 750;
    private static final long LOCALIZATION_TAG_PREFIX = 745;
    private static final long MESSAGES_PREFIX = 730;
    private static final long MILESTONE_BOQ_PREFIX = 710;
    private static final long MILESTONES_PREFIX = 690;
    private static final long MILESTONE_APPROVAL_REQ_PREFIX = 689;
    private static final long NOTIFICATIONS_PREFIX = 640;
    private static final long ORDER_PREFIX = 630;
    private static final long PARTITIONS_PREFIX = 615;
    private static final long PLANS_PREFIX = 590;
    private static final long PROJECTS_PREFIX = 540;
    private static final long PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX = 490;
    private static final long PROJECT_QUOTATION_REQUEST_SERVICES_PREFIX = 480;
    /**
     * Public so that code outside ID can use it. ProjectSection.isSectionId compares the decimal
     * text of a value against this prefix rather than its numeric range.
     */
    public static final long PROJECTS_SECTIONS_PREFIX = 440;
    private static final long PROJECTS_SERVICES_PREFIX = 430;
    private static final long QUOTATIONS_PREFIX = 470;
    private static final long QUOTATIONS_REQUESTS_PREFIX = 500;
    /**
     * Public prefix; RepairAttribute.wrap validates against it and the 'repair_attribute' table
     * entry uses it.
     */
    public static final long REPAIR_ATTRIBUTE_PREFIX = 348;
    private static final long REVIEW_PREFIX = 410;
    private static final long ROLES_PREFIX = 390;
    private static final long BUILDING_PREFIX = 965;
    private static final long SECTIONS_PREFIX = 370;
    private static final long SERVICES_PREFIX = 360;
    private static final long SKILLS_PREFIX = 350;
    private static final long SUBCOUNTIES_PREFIX = 340;
    private static final long SUPPLIERS_QUOTATIONS_PREFIX = 335;
    private static final long SUPPLIERS_HARDWARE_PREFIX = 338;
    private static final long SUPPLIER_MODULE_PRODUCT_PREFIX = 336;
    private static final long SUPPLY_ORDER_APPROVAL_REQ_PREFIX = 275;
    private static final long TIMESHEETS_PREFIX = 260;
    private static final long TIMEZONE_PREFIX = 250;
    private static final long TRANSACTION_PREFIX = 230;
    private static final long UOM_PREFIX = 220;
    private static final long USERS_PREFIX = 200;
    private static final long WALLET_PREFIX = 160;
    private static final long WIZARD_PREFIX = 120;
    private static final long MIYAMOTO_REPORT_PREFIX = 114;
    private static final long MIYAMOTO_CORRECTIVE_ACTION_PREFIX = 113;
    private static final long MIYAMOTO_CHECKLIST_UPDATE_PREFIX = 115;
    private static final long MIYAMOTO_CHECKLIST_UPDATE_PHOTO_PREFIX = 112;
    private static final long MIYAMOTO_CHECKLIST_ITEM_PREFIX = 116;
    private static final long MIYAMOTO__PHASE_PREFIX = 117;
    private static final long MIYAMOTO_CHECKLIST_PREFIX = 119;
    private static final long DAMAGE_ASSESSMENT_ACTION_PREFIX = 991;
    private static final long DAMAGE_ASSESSMENT_PREFIX = 992;
    private static final long DAMAGE_ASSESSMENT_TYPE_PREFIX = 993;
    private static final long DAMAGE_ASSESSMENT_EVALUATION_ITEM_PREFIX = 878;
    private static final long DAMAGE_ASSESSMENT_EVALUATION_PREFIX = 876;
    private static final long STRUCTURAL_ATTRIBUTE_PREFIX = 344;
    private static final long STABILIZATION_REPAIR_PREFIX = 342;
    private static final long STABILIZATION_REPAIR_TYPE_PREFIX = 343;
    private static final long FLOORPLAN_PREFIX = 962;
    private static final long REPAIR_DETAILS_PREFIX = 130;
    private static final long REPAIR_LINE_ITEM_PREFIX = 346;
    private static final long REPAIR_LINE_ESTIMATE_PREFIX = 349;
    private static final long STABILZATION_REPAIR_ESTIMATE = 341;
    private static final long DEVELOPMENT_BLOCK = 875;
    private static final long DEVELOPMENT_BLOCK_TYPE = 878;
    private static final long DEVELOPMENT_UNIT = 873;
    private static final long DEVELOPMENT_UNIT_TYPE = 874;
    private static final long PRODUCT_OPTIONS_PREFIX = 999;
    private static final long PIECEWORK_UNIT_PREFIX = 595;
    /**
     * No class declares prefix 560 itself. initPrefixToClassxMap points it at whatever class
     * prefix 336 maps to, so values carrying 560 still resolve to a class in wrapGeneric and
     * verifyIDType.
     */
    private static final long PRODUCTS_PREFIX_OLD = 560;
    /**
     * Five-digit prefix. A long-form ProjectUnit value starts at 11171 × 10^11 =
     * 1,117,100,000,000,000. A short-form one starts at 11,171,000,000, which is still below 10^11
     * and so is judged by the short-form rule.
     */
    private static final long PROJECT_UNIT_PREFIX = 11171;
    private static final long SKU_PREFIX = 111;

    /**
     * Used by Insurance.wrap and by the 'insurance' table entry.
     */
    private static final long INSURANCE_PREFIX = 999;

    /**
     * Returns the first value of a table's long-form ID range: it looks the snake_case table name
     * up in TABLE_ID_TAG_PREFICES and scales the prefix by 10^11. Tables listed in initTagPrefices
     * with a bare number and no ID subclass also resolve here.
     */
    public static long tableOffset(String table) {
        Long offset = TABLE_ID_TAG_PREFICES.get(table);
        // An unknown or null table name has no entry, so the lookup gives null and an
        // IllegalArgumentException carrying the name is thrown instead of a number being returned.
        if (offset == null) {
            throw ExceptionHandler.except(new IllegalArgumentException(table), table);
        } else {
            // Example: 'users' maps to 200, giving 200 × 100,000,000,000 = 20,000,000,000,000;
            // 'blacklist' maps to 970, giving 97,000,000,000,000.
            return offset * LONG_MULTIPLIER;
        }
    }


    /**
     * Builds the table-name-to-prefix map that tableOffset reads. Each table is paired with one of
     * the constants above or with a bare number; every bare number here belongs to a table that
     * has no ID subclass in the class maps.
     */
    private static Map<String, Long> initTagPrefices() {
        final JSONObject jo =
            Utils.jo("bank_accounts", BANKACCOUNT_PREFIX
               , "banks", BANKS_PREFIX
               , "blacklist", 970
               , "boq", BILL_OF_QUOTATION_PREFIX
               , "businesses", BUSINESSES_PREFIX
               , "businesses_documents", 945
               , "businesses_roles", 940
               , "businesses_skills", 930
               , "categories", CATEGORY_PREFIX
               , "cba_payments_logs", 910
               , "counties", COUNTIES_PREFIX
               , "countries", COUNTRIES_PREFIX
               , "detailed_boq", 880
               , "documents", DOCUMENTS_PREFIX
               , "favorites", 860
               , "fcm_identifiers", 850
               , "funds_withdrawal_request", FUNDS_WITHDRAWAL_REQUEST_PREFIX
               , "http_trace", 840
               , "internationalization_data", 835
               , "ipay", 833
               , "jobs", JOBS_PREFIX
               , "jobs_applications", JOBS_APPLICATIONS_PREFIX
               , "jobs_applications_documents", 810
               , "jobs_categories", JOB_CATEGORIES_PREFIX
               , "jobs_documents", 790
               , "jobs_skills", 780
               , "fundings", FUNDINGS_PREFIX
               , "loan_products", LOANS_PRODUCTS_PREFIX
               , "loan_requests", LOAN_REQUESTS_PREFIX
               , "loan_wallets", LOANS_WALLETS_PREFIX
               , "localization_tag", LOCALIZATION_TAG_PREFIX
               , "locations", 740
               , "funder_branch", 739
               , "funder_region", 738
               , "messages", MESSAGES_PREFIX
               , "messages_documents", 720
               , "milestone_boq", MILESTONE_BOQ_PREFIX
               , "milestone_boq_products", 700
               , "milestones", MILESTONES_PREFIX
               , "milestone_approval_request", MILESTONE_APPROVAL_REQ_PREFIX
               , "mpesa", 680
               , "mpesa_audit_trail", 670
               , "nca_data", 660
               , "notification_types", 650
               , "notifications", NOTIFICATIONS_PREFIX
               , "orders", ORDER_PREFIX
               , "orders_items", 620
               , "partitions", PARTITIONS_PREFIX
               , "password_reset", 610
               , "payment_gateways", 600
               , "piecework_unit", PIECEWORK_UNIT_PREFIX
               , "plans", PLANS_PREFIX
               , "plans_documents", 580
               , "product_types", 570
               , "products", SUPPLIER_MODULE_PRODUCT_PREFIX
               , "products_gallery", 550
               , "progress_indicator", 545
               , "projects", PROJECTS_PREFIX
               , "projects_businesses", 530
               , "projects_documents", 520
               , "projects_quotation_request_documents", 510
               , "projects_quotation_requests", QUOTATIONS_REQUESTS_PREFIX
               , "projects_quotation_requests_sections", PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX
               , "projects_quotation_requests_services", PROJECT_QUOTATION_REQUEST_SERVICES_PREFIX
               , "projects_quotations", QUOTATIONS_PREFIX
               , "projects_quotations_documents", 460
               , "projects_quotations_targets", 450
               , "projects_sections", PROJECTS_SECTIONS_PREFIX
               , "projects_services", PROJECTS_SERVICES_PREFIX
               , "provinces", 425
               , "purchased_plans", 420
               , "reviews", REVIEW_PREFIX
               , "rfmb_data", 400
               , "roles", ROLES_PREFIX
               , "roles_permissions", 380
               , "sections", SECTIONS_PREFIX
               , "services", SERVICES_PREFIX
               , "skills", SKILLS_PREFIX
               , "subcounties", SUBCOUNTIES_PREFIX
               , "suppliers_products", SUPPLIER_MODULE_PRODUCT_PREFIX
               , "supplier_hardwares", SUPPLIERS_HARDWARE_PREFIX
               , "supplier_module_products", SUPPLIER_MODULE_PRODUCT_PREFIX
               , "supplier_quotation_request_documents", 330
               , "suppliers_products", 320
               , "suppliers_quotation_requests", 310
               , "suppliers_quotations", SUPPLIERS_QUOTATIONS_PREFIX
               , "suppliers_quotations_documents", 290
               , "suppliers_quotations_targets", 280
               , "supply_order_approval_request", SUPPLY_ORDER_APPROVAL_REQ_PREFIX
               , "templates", 270
               , "timesheets", TIMESHEETS_PREFIX
               , "timezones", TIMEZONE_PREFIX
               , "transaction_rates", 240
               , "transactions", TRANSACTION_PREFIX
               , "units_of_measurements", UOM_PREFIX
               , "user_referrals", 210
               , "users", USERS_PREFIX
               , "users_businesses", 190
               , "users_documents", 185
               , "users_roles", 180
               , "users_skills", 170
               , "wallet", WALLET_PREFIX
               , "wallet_audit_trail", 150
               , "wicodes", 140
               , "repair_details", REPAIR_DETAILS_PREFIX
               , "wizard_option", WIZARD_PREFIX
               , "miyamoto_checklist", MIYAMOTO_CHECKLIST_PREFIX
               , "miyamoto_phase", MIYAMOTO__PHASE_PREFIX
               , "miyamoto_checklist_item", MIYAMOTO_CHECKLIST_ITEM_PREFIX
               , "miyamoto_checklist_update", MIYAMOTO_CHECKLIST_UPDATE_PREFIX
               , "miyamoto_checklist_report", MIYAMOTO_REPORT_PREFIX
               , "miyamoto_corrective_action", MIYAMOTO_CORRECTIVE_ACTION_PREFIX
               , "miyamoto_checklist_update_photo", MIYAMOTO_CHECKLIST_UPDATE_PHOTO_PREFIX
               , "damage_assessment", DAMAGE_ASSESSMENT_PREFIX
               , "damage_assessment_action", DAMAGE_ASSESSMENT_ACTION_PREFIX
               , "damage_assessment_evaluation", DAMAGE_ASSESSMENT_EVALUATION_PREFIX
               , "damage_assessment_type", DAMAGE_ASSESSMENT_TYPE_PREFIX
               , "damage_assessment_evaluation_item", DAMAGE_ASSESSMENT_EVALUATION_ITEM_PREFIX
               , "building", BUILDING_PREFIX
               , "structural_attribute", STRUCTURAL_ATTRIBUTE_PREFIX
               , "stabilization_repair", STABILIZATION_REPAIR_PREFIX
               , "stabilization_repair_type", STABILIZATION_REPAIR_TYPE_PREFIX
               , "floor_plan", FLOORPLAN_PREFIX
               , "repair_attribute", REPAIR_ATTRIBUTE_PREFIX
               , "repair_line_item", REPAIR_LINE_ITEM_PREFIX
               , "repair_line_estimate", REPAIR_LINE_ESTIMATE_PREFIX
               , "stabilization_repair_estimate", STABILZATION_REPAIR_ESTIMATE
               , "development", DEVELOPMENT_PREFIX
               , "cluster", DEVELOPMENT_CLUSTER_PREFIX
               , "development_block", DEVELOPMENT_BLOCK
               , "development_unit", DEVELOPMENT_UNIT
               , "development_unit_type", DEVELOPMENT_UNIT_TYPE
               , "development_block_type", DEVELOPMENT_BLOCK_TYPE
               , "certification", CERTIFICATION_PREFIX
               , "insurance", INSURANCE_PREFIX
               , "sku", SKU_PREFIX
               , "product_option", PRODUCT_OPTIONS_PREFIX
               , "project_unit", PROJECT_UNIT_PREFIX
               , "*** Dummy ID ***", DUMMY_ID_PREFIX
        );
        // Copies each key of the JSON object into a LinkedHashMap. The JSON object only stages the
        // pairs; the returned map is what TABLE_ID_TAG_PREFICES holds.
        final Iterator<String> keys = jo.keys();
        final Map<String, Long> prefices = new LinkedHashMap<>();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Each value is read back as a plain object and passed through Utils.toLong, so every
            // map entry ends up as a Long whatever numeric type was stored.
            final Object value = Utils.joGet(jo, key, Object.class);
            prefices.put(key, Utils.toLong(value));
        }
        return prefices;
    }

    /**
     * Raw stored number with the prefix included; toJSONArray reads IDs through this accessor.
     */
    public long val() {
        return value;
    }

    /**
     * Static fields initialise in textual order when the class loads. Each of the three maps comes
     * from a static factory that reads only compile-time constants, so no map waits on another
     * being ready.
     */
    private static Map<String, Long> TABLE_ID_TAG_PREFICES = initTagPrefices();
    /**
     * Maps each concrete ID subclass to its prefix.
     */
    private static Map<Class<? extends ID>, Long> CLASS_TO_PREFIX_MAP = initClassToPrefixMap();
    /**
     * Built from a fresh call to initClassToPrefixMap rather than from CLASS_TO_PREFIX_MAP, and
     * holds the same pairs inverted plus the 560 alias. wrapGeneric, verifyIDType and ensure look
     * prefixes up here.
     */
    private static Map<Long, Class<? extends ID>> PREFIX_TO_CLASS_MAP = initPrefixToClassxMap();

    /**
     * Inverts the class-to-prefix pairs into prefix-to-class pairs, then adds the old products
     * prefix as an alias.
     */
    private static Map<Long, Class<? extends ID>> initPrefixToClassxMap() {
        final Map<Long, Class<? extends ID>>map = new HashMap<>();
        final Map<Class<? extends ID>, Long> another = initClassToPrefixMap();
        for(final Class<? extends ID> cls: another.keySet()) {
            final Long value = another.get(cls);
            // A null prefix cannot serve as a map key for the inversion, so an
            // IllegalStateException naming the class is thrown; because this runs in a static
            // initialiser, loading ID fails.
            if (value == null) {
                throw new IllegalStateException("Null found in CLASS_TO_PREFIX_MAP for " + cls);
            }
            map.put(value, cls);
        }

        // Copies the class stored under 336 to key 560. This step must follow the loop so that the
        // 336 entry already exists when it is read.
        map.put(PRODUCTS_PREFIX_OLD, map.get(SUPPLIER_MODULE_PRODUCT_PREFIX));

        return map;
    }

    /**
     * One entry per concrete ID subclass. The composite bases SectionOrService,
     * ProjectSectionOrService and ProjectQuotationRequestSectionOrService are left out, so no
     * prefix ever resolves to them in wrapGeneric or verifyIDType. A new subclass needs an entry
     * here before those two methods recognise its values.
     */
    private static Map<Class<? extends ID>, Long> initClassToPrefixMap() {
        final Map<Class<? extends ID>, Long> map = new HashMap<>();
        map.put(BankAccount.class, BANKACCOUNT_PREFIX);
        map.put(Bank.class, BANKS_PREFIX);
        map.put(Business.class, BUSINESSES_PREFIX);
        map.put(Category.class, CATEGORY_PREFIX);
        map.put(Country.class, COUNTRIES_PREFIX);
        map.put(County.class, COUNTIES_PREFIX);
        map.put(Document.class, DOCUMENTS_PREFIX);
        map.put(FundsWithdrawalRequest.class, FUNDS_WITHDRAWAL_REQUEST_PREFIX);
        map.put(JobApplication.class, JOBS_APPLICATIONS_PREFIX);
        map.put(Job.class, JOBS_PREFIX);
        map.put(JobCategory.class, JOB_CATEGORIES_PREFIX);
        map.put(Fundings.class, FUNDINGS_PREFIX);
        map.put(LoanProduct.class, LOANS_PRODUCTS_PREFIX);
        map.put(LoanWallet.class, LOANS_WALLETS_PREFIX);
        map.put(LocalizationTag.class, LOCALIZATION_TAG_PREFIX);
        map.put(LoanRequest.class, LOAN_REQUESTS_PREFIX);
        map.put(Message.class, MESSAGES_PREFIX);
        map.put(Milestone.class, MILESTONES_PREFIX);
        map.put(MilestoneBOQ.class, MILESTONE_BOQ_PREFIX);
        map.put(MilestoneApprovalRequest.class, MILESTONE_APPROVAL_REQ_PREFIX);
        map.put(Notification.class, NOTIFICATIONS_PREFIX);
        map.put(Order.class, ORDER_PREFIX);
        map.put(PieceworkUnit.class, PIECEWORK_UNIT_PREFIX);
        map.put(Plan.class, PLANS_PREFIX);
        map.put(Partition.class, PARTITIONS_PREFIX);
        map.put(Project.class, PROJECTS_PREFIX);
        map.put(ProjectQuotationRequestSection.class, PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX);
        map.put(ProjectQuotationRequestService.class, PROJECT_QUOTATION_REQUEST_SERVICES_PREFIX);
        map.put(ProjectSection.class, PROJECTS_SECTIONS_PREFIX);
        map.put(ProjectService.class, PROJECTS_SERVICES_PREFIX);
        map.put(Quotation.class, QUOTATIONS_PREFIX);
        map.put(QuotationRequest.class, QUOTATIONS_REQUESTS_PREFIX);
        map.put(Review.class, REVIEW_PREFIX);
        map.put(Role.class, ROLES_PREFIX);
        map.put(Section.class, SECTIONS_PREFIX);
        map.put(Service.class, SERVICES_PREFIX);
        map.put(Skill.class, SKILLS_PREFIX);
        map.put(SupplierModuleProduct.class, SUPPLIER_MODULE_PRODUCT_PREFIX);
        map.put(Hardware.class, SUPPLIERS_HARDWARE_PREFIX);
        map.put(SupplierQuotation.class, SUPPLIERS_QUOTATIONS_PREFIX);
        map.put(SupplyOrderApprovalRequest.class, SUPPLY_ORDER_APPROVAL_REQ_PREFIX);
        map.put(Timesheet.class, TIMESHEETS_PREFIX);
        map.put(Transaction.class, TRANSACTION_PREFIX);
        map.put(SubCounty.class, SUBCOUNTIES_PREFIX);
        map.put(Timezone.class, TIMEZONE_PREFIX);
        map.put(User.class, USERS_PREFIX);
        map.put(Wallet.class, WALLET_PREFIX);
        map.put(Phase.class, MIYAMOTO__PHASE_PREFIX);
        map.put(CheckList.class, MIYAMOTO_CHECKLIST_PREFIX);
        map.put(CheckListReport.class, MIYAMOTO_REPORT_PREFIX);
        map.put(CheckListItem.class, MIYAMOTO_CHECKLIST_ITEM_PREFIX);
        map.put(CheckListUpdate.class, MIYAMOTO_CHECKLIST_UPDATE_PREFIX);
        map.put(CorrectiveAction.class, MIYAMOTO_CORRECTIVE_ACTION_PREFIX);
        map.put(CheckListUpdatePhoto.class, MIYAMOTO_CHECKLIST_UPDATE_PHOTO_PREFIX);
        map.put(Building.class, BUILDING_PREFIX);
        map.put(DamageAssessment.class, DAMAGE_ASSESSMENT_PREFIX);
        map.put(DamageAssessmentAction.class, DAMAGE_ASSESSMENT_ACTION_PREFIX);
        map.put(DamageAssessmentType.class, DAMAGE_ASSESSMENT_TYPE_PREFIX);
        map.put(StructuralAttribute.class, STRUCTURAL_ATTRIBUTE_PREFIX);
        map.put(DamageAssessmentEvaluation.class, DAMAGE_ASSESSMENT_EVALUATION_PREFIX);
        map.put(DamageAssessmentEvaluationItem.class, DAMAGE_ASSESSMENT_EVALUATION_ITEM_PREFIX);
        map.put(StabilizationRepair.class, STABILIZATION_REPAIR_PREFIX);
        map.put(StabilizationRepairType.class, STABILIZATION_REPAIR_TYPE_PREFIX);
        map.put(FloorPlan.class, FLOORPLAN_PREFIX);
        map.put(RepairAttribute.class, REPAIR_ATTRIBUTE_PREFIX);
        map.put(RepairLineItem.class, REPAIR_LINE_ITEM_PREFIX);
        map.put(RepairLineEstimate.class, REPAIR_LINE_ESTIMATE_PREFIX);
        map.put(StabilizationEstimate.class, STABILZATION_REPAIR_ESTIMATE);
        map.put(Development.class, DEVELOPMENT_PREFIX);
        map.put(Cluster.class, DEVELOPMENT_CLUSTER_PREFIX);
        map.put(DevelopmentBlock.class, DEVELOPMENT_BLOCK);
        map.put(DevelopmentBlockType.class, DEVELOPMENT_BLOCK_TYPE);
        map.put(DevelopmentUnit.class, DEVELOPMENT_UNIT);
        map.put(DevelopmentUnitType.class, DEVELOPMENT_UNIT_TYPE);
        map.put(Certification.class, CERTIFICATION_PREFIX);
        map.put(RepairDetails.class, REPAIR_DETAILS_PREFIX);
        map.put(Wizard.class, WIZARD_PREFIX);
        map.put(BillOfQuotation.class, BILL_OF_QUOTATION_PREFIX);
        map.put(ProductSku.class, SKU_PREFIX);
        map.put(ProductOption.class, PRODUCT_OPTIONS_PREFIX);
        map.put(UOM.class, UOM_PREFIX);
        map.put(Insurance.class, INSURANCE_PREFIX);
        map.put(ProjectUnit.class, PROJECT_UNIT_PREFIX);
        map.put(Dummy.class, DUMMY_ID_PREFIX);
        return map;
    }

    /**
     * The full numeric ID with its prefix. It is package-private and non-final so that each nested
     * class's private constructor can set it; the shown code assigns it only in those
     * constructors.
     */
    long value;

    /**
     * Equality looks only at the number, not at the runtime class, so two different subclasses
     * holding the same value compare equal. is(ID) adds the class check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ID)) return false;
        ID id = (ID) o;
        return value == id.value;
    }

    @Override
    public int hashCode() {
        // Boxes the value into a one-element array. For value 5 this gives 31 × 1 +
        // Long.hashCode(5) = 36. It stays consistent with equals because both depend only on
        // value.
        return Arrays.hashCode(new Object[]{value});
    }

    @Override
    public String toString() {
        // Bare digits with no class name, such as 20000000000042, so string concatenation and
        // logging show the stored number; toVerboseString adds the type.
        return Long.toString(value);
    }

    public String toVerboseString() {
        // Example: a User holding 20000000000042 prints as #<User 20000000000042>.
        return "#<" + getClass().getSimpleName() + " " + value + ">";
    }

    /**
     * A null argument gives false rather than a NullPointerException; otherwise the Long is
     * unboxed and compared with the stored value.
     */
    public boolean is(Long idVal) {
        return idVal != null && this.value == idVal;
    }

    public boolean is(ID id) {
        // Unlike equals, this also requires the same runtime class, so an instance of one subclass
        // never matches another subclass even when the numbers agree.
        return id != null && value == id.value && this.getClass() == id.getClass();
    }

    public static boolean is(Long one, Long another) {
        // Null-safe equality of two raw values: both null gives true, exactly one null gives
        // false, and otherwise Long.equals compares the numbers.
        return one == null && another == null || one != null && one.equals(another);
    }

    /**
     * Splits the value into a prefix (value / 10^11) and a row (value % 10^11). With all set, only
     * the row is returned. Otherwise the prefix digits are joined as text to the row digits, which
     * drops the row's leading zeros. Example: 20,000,000,000,123 gives 123 with all and 200123
     * without. A short-form 200,000,123 has prefix 0, so the text '0200000123' parses back to
     * 200000123.
     */
    public long trimmed(final boolean all) {
        long prefix = value / LONG_MULTIPLIER;
        long affix = value % LONG_MULTIPLIER;
        if (all) return affix;
        else return Long.valueOf(prefix + String.valueOf(affix));
    }

    /**
     * Text of the row part only; null gives an empty string. Example: 54,000,000,000,007 gives
     * '7', while a short-form value below 10^11 comes back unchanged.
     */
    public static String trimIdVal(final Long value) {
        if (value == null) {
            return "";
        }
        return Long.toString(value % LONG_MULTIPLIER);
    }

    /**
     * Reports a value whose prefix does not fit clss. It always logs first. It then throws in
     * debug mode or outside a production-like environment; otherwise it passes the exception to
     * ExceptionHandler.handleAndContinue and returns, so the caller carries on.
     */
    public static void noticeIllegalId(final long value, Class clss) {
        String message = "Illegal ID " + value + " for class " + clss.getSimpleName();
        Utils.LogE(TAG, message);
        SessionManager sm = SessionManager.session();
        if (sm.isInDebugMode() || !sm.inProductionLikeEnvironment()) {
            throw ExceptionHandler.except(new IllegalArgumentException(message), value, clss);
        } else {
            ExceptionHandler.handleAndContinue(new IllegalArgumentException(message), value, clss);
        }
    }

    /**
     * Shared range check behind every wrap. Null or 0 gives null. Values below 10^6, including
     * every negative, never fit. Values from 10^6 up to 10^11 must lie in [prefix × 10^6, (prefix
     * + 1) × 10^6), and larger values in [prefix × 10^11, (prefix + 1) × 10^11). A misfit gives
     * null when errOnWrong is false and otherwise goes to noticeIllegalId. If that call returns
     * instead of throwing, the value is returned unchanged.
     */
    private static Long validateId(final Long value, final long prefix, final Class clss, final boolean errOnWrong) {
        if ((value == null) || (value == 0)) return null;

        // Example: 42 and -160 both land in this branch, since no prefix scaled by 10^6 is that
        // small.
        if (value < INT_MULTIPLIER) {
            if (!errOnWrong) {
                return null;
            }
            noticeIllegalId(value, clss);
        } else if (value < LONG_MULTIPLIER) {
            // The empty branch means the short-form value is in range and falls through to the
            // return. For prefix 540, values 540,000,000 to 540,999,999 pass and 541,000,000 does
            // not.
            if (value >= prefix * INT_MULTIPLIER && value < (prefix + 1) * INT_MULTIPLIER) { }
            else {
                if (!errOnWrong) {
                    return null;
                }
                noticeIllegalId(value, clss);
            }
        } else {
            // The same test one scale up. For prefix 540, values 54,000,000,000,000 to
            // 54,099,999,999,999 pass, while 20,000,000,000,001 (prefix 200) fails.
            if (value >= prefix * LONG_MULTIPLIER && value < (prefix + 1) * LONG_MULTIPLIER) { }
            else {
                if (!errOnWrong) {
                    return null;
                }
                noticeIllegalId(value, clss);
            }
        }
        return value;
    }

    /**
     * Builds a JSON array of the raw values in argument order. Calling it with no arguments gives
     * an empty array, and every element must be non-null because val() is called on it.
     */
    public static JSONArray toJSONArray(ID... ids) {
        JSONArray array = new JSONArray();
        for (ID id: ids) {
            Utils.jaAdd(array, id.val());
        }
        return array;
    }

    /**
     * Turns a raw long-form value into the matching subclass without the caller naming the type.
     * The prefix picks the class from PREFIX_TO_CLASS_MAP, and that class's public static
     * wrap(Long) is called reflectively, which reports misfits. Lookup and reflection failures are
     * passed to handleAndContinue and give null.
     */
    public static ID wrapGeneric(Long value) {
        if (value == null || value == 0) return null;

        // Only long-form values resolve. A short-form 540,000,007 gives key 0, which no class
        // holds, while 54,000,000,000,007 gives 540 and so reaches Project.wrap.
        long key = value / LONG_MULTIPLIER;
        Class cls = PREFIX_TO_CLASS_MAP.get(key);
        if (cls == null) {
            ExceptionHandler.handleAndContinue(new NullPointerException("No class found for " + value), value);
            return null;
        }

        try {
            // Every class in the map declares a public static wrap(Long), which getMethod needs.
            // The composite bases' wrap overloads are never reached from here.
            Method m = cls.getMethod("wrap", Long.class);
            // The receiver is null because wrap is static.
            return (ID)m.invoke(null, value);
        } catch (NoSuchMethodException e) {
            ExceptionHandler.handleAndContinue(e, value);
            return null;
        } catch (IllegalAccessException e) {
            ExceptionHandler.handleAndContinue(e, value);
            return null;
        } catch (InvocationTargetException e) {
            ExceptionHandler.handleAndContinue(e, value);
            return null;
        }
    }

    /**
     * Walks value recursively and reports, through handleAndRestart, any ID object or raw Long
     * found inside that does not belong to expectedType. The containers followed are JSONArray,
     * JSONObject, List, Map and Object[]. Other leaves, including null, Integer and String, are
     * skipped.
     */
    public static void verifyIDType(final Object value, final Class<? extends ID> expectedType) {
        try {
            if (value instanceof JSONArray) {
                final JSONArray object = (JSONArray)value;
                // JSONArray.get can throw JSONException; the catch at the bottom of the method
                // handles it.
                for(int i = 0; i < object.length(); ++i) {
                    ID.verifyIDType(object.get(i), expectedType);
                }
            } else if (value instanceof JSONObject) {
                final JSONObject object = (JSONObject) value;
                for(final Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                    final String k = iterator.next();
                    final Object v = object.get(k);
                    ID.verifyIDType(v, expectedType);
                }
            } else if (value instanceof List)   {
                final List list = (List)value;
                for(final Object item: list)
                    ID.verifyIDType(item, expectedType);
            } else if (value instanceof Map)    {
                final Map map = (Map)value;
                for(final Object k: map.keySet()) {
                    final Object v = map.get(k);
                    verifyIDType(v, expectedType);
                }
            } else if (value instanceof Object[]) {
                final Object[] list = (Object[])value;
                for(final Object item : list) {
                    ID.verifyIDType(item, expectedType);
                }
            } else if (value instanceof ID) {
                // An ID object passes when its class is expectedType or a subclass of it; for
                // example, a Section instance passes for SectionOrService.
                if (!expectedType.isAssignableFrom(value.getClass())) {
                    ExceptionHandler.handleAndRestart(new IllegalArgumentException("Value " + value + " is not an ID of type " + expectedType.getSimpleName()), value, expectedType);
                }
            } else if (value instanceof Long) {
                // Raw Longs are judged by their long-form prefix alone, so a short-form value
                // gives prefix 0, finds no class and is reported.
                long prefix = (Long)value / ID.LONG_MULTIPLIER;
                Class<?> cls = PREFIX_TO_CLASS_MAP.get(prefix);
                // The prefix's class must be the expected type or one of its supertypes.
                if (cls == null || !(expectedType.equals(cls) || cls.isAssignableFrom(expectedType))) {
                    // Example with expectedType Project: 54,000,000,000,007 maps to Project and
                    // passes, while 20,000,000,000,007 maps to User and is reported.
                    ExceptionHandler.handleAndRestart(new IllegalArgumentException("Value " + value + " is not an ID of type " + expectedType.getSimpleName()), value, expectedType);
                }
            } else {
                Utils.doNothing();
                // Do nothing
            }
        } catch (JSONException e) {
            // A JSON read failure anywhere in the walk is reported the same way as a type
            // mismatch.
            ExceptionHandler.handleAndRestart(new IllegalArgumentException("Value " + value + " is not an ID of type " + expectedType.getSimpleName()), value, expectedType);
        }

    }

    /**
     * Returns this, cast to the caller's expected type, only when the value is strictly above
     * 10^11; every other case throws. Zero and positive values up to 10^11, short-form ones
     * included, get the 'positive' message. A negative value whose magnitude is a known prefix
     * names that class: Wallet.UNINITIALIZED holds -160 and yields 'Not a valid ID for Wallet'.
     * Other negatives get the 'negative' message.
     */
    public <E extends ID> E ensure() {
        if (value > LONG_MULTIPLIER) return (E) this;
        else if (value >= 0) throw ExceptionHandler.except(new IllegalArgumentException("Not a valid ID (positive)"), this);
        else {
            Class cls = PREFIX_TO_CLASS_MAP.get(-value);
            if (cls != null) {
                throw ExceptionHandler.except(new IllegalArgumentException("Not a valid ID for " + cls.getSimpleName()), this);
            } else {
                throw ExceptionHandler.except(new IllegalArgumentException("Not a valid ID (negative)"), this);
            }
        }
    }

    /**
     * User ID, prefix 200 (table 'users'). The nested ID classes below share this shape: a private
     * constructor reached through wrap, a one-argument wrap that reports misfits, a two-argument
     * wrap that can stay quiet, and three static is overloads where two nulls are equal and one
     * null is unequal.
     */
    public static class User extends ID {
        /**
         * Stores the value without checking it; wrap is the only route in, so every User has
         * either passed validateId or been reported by noticeIllegalId.
         */
        private User(long value) {
            this.value = value;
        }
        /**
         * Reporting variant: a value outside the user ranges goes to noticeIllegalId.
         */
        public static User wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Accepts 20,000,000,000,000 to 20,099,999,999,999 in long form or 200,000,000 to
         * 200,999,999 in short form; null, 0 and quiet misfits give null. Example:
         * 20,000,000,000,042 becomes a User, but 95,000,000,000,042 does not.
         */
        public static User wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, USERS_PREFIX, User.class, errOnWrong);
            if (result == null) return  null;
            return new User(result);
        }

        /**
         * Compares the stored longs of two User values under the class's null rules.
         */
        public static boolean is(User userId1, User userId2) {
            return userId1 == null && userId2 == null || userId1 != null && userId2 != null && userId1.value == userId2.value;
        }
        /**
         * The Integer is unboxed and widened to long before the comparison, so only values within
         * int range can match, which rules out every long-form ID.
         */
        public static boolean is(User userId1, Integer userId2) {
            return userId1 == null && userId2 == null || userId1 != null && userId2 != null && userId1.value == userId2;
        }
        /**
         * Raw Long first, User second; the Long is unboxed only after both null checks pass.
         */
        public static boolean is(Long userIdVal1, User userId2) {
            return userIdVal1 == null && userId2 == null || userIdVal1 != null && userId2 != null && userIdVal1.longValue() == userId2.value;
        }
    }

    /**
     * Business ID, prefix 950 (table 'businesses'): long form 95,000,000,000,000 to
     * 95,099,999,999,999, short form 950,000,000 to 950,999,999.
     */
    public static class Business extends ID {
        private Business(long value) {
            this.value = value;
        }
        public static Business wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 95,000,000,000,003 wraps, while 950 is below 10^6 and is rejected;
         * tableOffset('businesses') returns the lower bound 95,000,000,000,000.
         */
        public static Business wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, BUSINESSES_PREFIX, Business.class, errOnWrong);
            if (result == null) return  null;
            return new Business(result);
        }

        public static boolean is(Business businessId1, Business businessId2) {
            return businessId1 == null && businessId2 == null || businessId1 != null && businessId2 != null && businessId1.value == businessId2.value;
        }
        /**
         * Example: a Business holding 950,000,005 matches Integer 950000005, but a long-form
         * Business never matches any Integer.
         */
        public static boolean is(Business businessId1, Integer businessId2) {
            return businessId1 == null && businessId2 == null || businessId1 != null && businessId2 != null && businessId1.value == businessId2;
        }
        public static boolean is(Long businessIdVal1, Business businessId2) {
            return businessIdVal1 == null && businessId2 == null || businessIdVal1 != null && businessId2 != null && businessIdVal1.longValue() == businessId2.value;
        }
    }

    /**
     * Review ID, prefix 410 (table 'reviews'): long form 41,000,000,000,000 to 41,099,999,999,999,
     * short form 410,000,000 to 410,999,999.
     */
    public static class Review extends ID {
        private Review(long value) {
            this.value = value;
        }
        public static Review wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 41,000,000,000,017 wraps, while 39,000,000,000,017, a role value, is reported
         * or gives null depending on errOnWrong.
         */
        public static Review wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, REVIEW_PREFIX, Review.class, errOnWrong);
            if (result == null) return  null;
            return new Review(result);
        }

        public static boolean is(Review reviewId1, Review reviewId2) {
            return reviewId1 == null && reviewId2 == null || reviewId1 != null && reviewId2 != null && reviewId1.value == reviewId2.value;
        }
        public static boolean is(Review reviewId1, Integer reviewId2) {
            return reviewId1 == null && reviewId2 == null || reviewId1 != null && reviewId2 != null && reviewId1.value == reviewId2;
        }
        /**
         * Same rule as the other Long-first overloads; the extra parentheses do not change the
         * grouping of && over ||.
         */
        public static boolean is(Long reviewIdVal1, Review reviewId2) {
            return reviewIdVal1 == null && reviewId2 == null || ((reviewIdVal1 != null) && (reviewId2 != null) && (reviewIdVal1.longValue() == reviewId2.value));
        }
    }

    /**
     * Role ID, prefix 390 (table 'roles'): long form 39,000,000,000,000 to 39,099,999,999,999,
     * short form 390,000,000 to 390,999,999.
     */
    public static class Role extends ID {
        private Role(long value) {
            this.value = value;
        }
        public static Role wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 390,000,002 passes the short-form test, and 39,100,000,000,000 fails because it
         * is at the next prefix's lower bound.
         */
        public static Role wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, ROLES_PREFIX, Role.class, errOnWrong);
            if (result == null) return  null;
            return new Role(result);
        }

        public static boolean is(Role roleId1, Role roleId2) {
            return roleId1 == null && roleId2 == null || roleId1 != null && roleId2 != null && roleId1.value == roleId2.value;
        }
        public static boolean is(Role roleId1, Integer roleId2) {
            return roleId1 == null && roleId2 == null || roleId1 != null && roleId2 != null && roleId1.value == roleId2;
        }
        public static boolean is(Long roleIdVal1, Role roleId2) {
            return roleIdVal1 == null && roleId2 == null || roleIdVal1 != null && roleId2 != null && roleIdVal1.longValue() == roleId2.value;
        }

    }

    /**
     * Transaction ID, prefix 230 (table 'transactions'): long form 23,000,000,000,000 to
     * 23,099,999,999,999, short form 230,000,000 to 230,999,999.
     */
    public static class Transaction extends ID {
        private Transaction(long value) {
            this.value = value;
        }
        public static Transaction wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 23,000,000,000,500 wraps, while 230,999,999 is the last short-form value
         * accepted.
         */
        public static Transaction wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, TRANSACTION_PREFIX, Transaction.class, errOnWrong);
            if (result == null) return  null;
            return new Transaction(result);
        }

        public static boolean is(Transaction transactionId1, Transaction transactionId2) {
            return transactionId1 == null && transactionId2 == null || transactionId1 != null && transactionId2 != null && transactionId1.value == transactionId2.value;
        }
        public static boolean is(Transaction transactionId1, Integer transactionId2) {
            return transactionId1 == null && transactionId2 == null || transactionId1 != null && transactionId2 != null && transactionId1.value == transactionId2;
        }
        public static boolean is(Long transactionIdVal1, Transaction transactionId2) {
            return transactionIdVal1 == null && transactionId2 == null || transactionIdVal1 != null && transactionId2 != null && transactionIdVal1.longValue() == transactionId2.value;
        }

    }

    /**
     * Skill ID, prefix 350 (table 'skills'): long form 35,000,000,000,000 to 35,099,999,999,999,
     * short form 350,000,000 to 350,999,999.
     */
    public static class Skill extends ID {
        private Skill(long value) {
            this.value = value;
        }
        public static Skill wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 35,000,000,000,001 wraps, while 34,900,000,000,001 is rejected.
         */
        public static Skill wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SKILLS_PREFIX, Skill.class, errOnWrong);
            if (result == null) return  null;
            return new Skill(result);
        }

        public static boolean is(Skill id1, Skill id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Skill id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Skill id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Product ID, prefix 336, which the 'products', 'supplier_module_products' and
     * 'suppliers_products' table entries also use. Long form 33,600,000,000,000 to
     * 33,699,999,999,999, short form 336,000,000 to 336,999,999.
     */
    public static class SupplierModuleProduct extends ID {
        private SupplierModuleProduct(long value) {
            this.value = value;
        }
        public static SupplierModuleProduct wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Range checks always use 336; wrapGeneric also sends 560-prefixed values here through the
         * alias, and this check judges them against 336.
         */
        public static SupplierModuleProduct wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SUPPLIER_MODULE_PRODUCT_PREFIX, SupplierModuleProduct.class, errOnWrong);
            if (result == null) return  null;
            return new SupplierModuleProduct(result);
        }

        public static boolean is(SupplierModuleProduct id1, SupplierModuleProduct id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(SupplierModuleProduct id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, SupplierModuleProduct id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Country ID, prefix 890 (table 'countries'): long form 89,000,000,000,000 to
     * 89,099,999,999,999, short form 890,000,000 to 890,999,999.
     */
    public static class Country extends ID {
        private Country(long value) {
            this.value = value;
        }
        public static Country wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 89,000,000,000,254 wraps; tableOffset('countries') gives 89,000,000,000,000.
         */
        public static Country wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, COUNTRIES_PREFIX, Country.class, errOnWrong);
            if (result == null) return  null;
            return new Country(result);
        }

        public static boolean is(Country id1, Country id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Country id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Country id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * County ID, prefix 900 (table 'counties'): long form 90,000,000,000,000 to
     * 90,099,999,999,999, short form 900,000,000 to 900,999,999.
     */
    public static class County extends ID {
        private County(long value) {
            this.value = value;
        }
        public static County wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 90,000,000,000,047 wraps, while 89,000,000,000,047, a country value, does not.
         */
        public static County wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, COUNTIES_PREFIX, County.class, errOnWrong);
            if (result == null) return  null;
            return new County(result);
        }

        public static boolean is(County id1, County id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(County id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, County id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * SubCounty ID, prefix 340 (table 'subcounties'): long form 34,000,000,000,000 to
     * 34,099,999,999,999, short form 340,000,000 to 340,999,999.
     */
    public static class SubCounty extends ID {
        private SubCounty(long value) {
            this.value = value;
        }
        public static SubCounty wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 340,000,290 wraps in short form, while 34,100,000,000,000 falls just past the
         * range.
         */
        public static SubCounty wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SUBCOUNTIES_PREFIX, SubCounty.class, errOnWrong);
            if (result == null) return  null;
            return new SubCounty(result);
        }

        public static boolean is(SubCounty id1, SubCounty id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(SubCounty id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, SubCounty id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Timesheet ID, prefix 260 (table 'timesheets'): long form 26,000,000,000,000 to
     * 26,099,999,999,999, short form 260,000,000 to 260,999,999.
     */
    public static class Timesheet extends ID {
        private Timesheet(long value) {
            this.value = value;
        }
        public static Timesheet wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 26,000,000,000,008 wraps, while 25,000,000,000,008, a timezone value, does not.
         */
        public static Timesheet wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, TIMESHEETS_PREFIX, Timesheet.class, errOnWrong);
            if (result == null) return  null;
            return new Timesheet(result);
        }

        public static boolean is(Timesheet id1, Timesheet id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Timesheet id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Timesheet id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Category ID, prefix 920 (table 'categories'): long form 92,000,000,000,000 to
     * 92,099,999,999,999, short form 920,000,000 to 920,999,999.
     */
    public static class Category extends ID {
        private Category(long value) {
            this.value = value;
        }
        public static Category wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 92,000,000,000,011 wraps; with errOnWrong false, a mismatched
         * 93,000,000,000,011 gives null without any report.
         */
        public static Category wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, CATEGORY_PREFIX, Category.class, errOnWrong);
            if (result == null) return  null;
            return new Category(result);
        }

        public static boolean is(Category id1, Category id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Category id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Category id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * QuotationRequest ID, prefix 500 (table 'projects_quotation_requests'): long form
     * 50,000,000,000,000 to 50,099,999,999,999, short form 500,000,000 to 500,999,999.
     */
    public static class QuotationRequest extends ID {
        private QuotationRequest(long value) {
            this.value = value;
        }
        public static QuotationRequest wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 50,000,000,000,003 wraps, while 47,000,000,000,003, a quotation value, is
         * rejected.
         */
        public static QuotationRequest wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, QUOTATIONS_REQUESTS_PREFIX, QuotationRequest.class, errOnWrong);
            if (result == null) return  null;
            return new QuotationRequest(result);
        }

        public static boolean is(QuotationRequest id1, QuotationRequest id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(QuotationRequest id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, QuotationRequest id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Quotation ID, prefix 470 (table 'projects_quotations'): long form 47,000,000,000,000 to
     * 47,099,999,999,999, short form 470,000,000 to 470,999,999.
     */
    public static class Quotation extends ID {
        private Quotation(long value) {
            this.value = value;
        }
        public static Quotation wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 47,000,000,000,003 wraps, and 470,000,003 wraps in short form.
         */
        public static Quotation wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, QUOTATIONS_PREFIX, Quotation.class, errOnWrong);
            if (result == null) return  null;
            return new Quotation(result);
        }

        public static boolean is(Quotation id1, Quotation id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Quotation id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Quotation id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Notification ID, prefix 640 (table 'notifications'): long form 64,000,000,000,000 to
     * 64,099,999,999,999, short form 640,000,000 to 640,999,999.
     */
    public static class Notification extends ID {
        private Notification(long value) {
            this.value = value;
        }
        public static Notification wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 64,000,000,000,900 wraps, while 63,000,000,000,900, an order value, does not.
         */
        public static Notification wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, NOTIFICATIONS_PREFIX, Notification.class, errOnWrong);
            if (result == null) return  null;
            return new Notification(result);
        }


        public static boolean is(Notification id1, Notification id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Notification id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Notification id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Document ID, prefix 870 (table 'documents'): long form 87,000,000,000,000 to
     * 87,099,999,999,999, short form 870,000,000 to 870,999,999.
     */
    public static class Document extends ID {
        private Document(long value) {
            this.value = value;
        }
        public static Document wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,000,000,000,021 wraps, while 87,100,000,000,021 carries prefix 871 and is
         * rejected.
         */
        public static Document wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DOCUMENTS_PREFIX, Document.class, errOnWrong);
            if (result == null) return  null;
            return new Document(result);
        }

        public static boolean is(Document id1, Document id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Document id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Document id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * SupplierQuotation ID, prefix 335 (table 'suppliers_quotations'): long form
     * 33,500,000,000,000 to 33,599,999,999,999, short form 335,000,000 to 335,999,999.
     */
    public static class SupplierQuotation extends ID {
        private SupplierQuotation(long value) {
            this.value = value;
        }
        public static SupplierQuotation wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 33,500,000,000,004 wraps, while 33,600,000,000,004 belongs to prefix 336 and
         * does not.
         */
        public static SupplierQuotation wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SUPPLIERS_QUOTATIONS_PREFIX, SupplierQuotation.class, errOnWrong);
            if (result == null) return  null;
            return new SupplierQuotation(result);
        }

        public static boolean is(SupplierQuotation id1, SupplierQuotation id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(SupplierQuotation id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, SupplierQuotation id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Job ID, prefix 830 (table 'jobs'): long form 83,000,000,000,000 to 83,099,999,999,999, short
     * form 830,000,000 to 830,999,999.
     */
    public static class Job extends ID {
        private Job(long value) {
            this.value = value;
        }
        public static Job wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 83,000,000,000,066 wraps, while 82,000,000,000,066, a job application value,
         * does not.
         */
        public static Job wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, JOBS_PREFIX, Job.class, errOnWrong);
            if (result == null) return  null;
            return new Job(result);
        }

        public static boolean is(Job id1, Job id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Job id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Job id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Project ID, prefix 540 (table 'projects'): long form 54,000,000,000,000 to
     * 54,099,999,999,999, short form 540,000,000 to 540,999,999.
     */
    public static class Project extends ID {
        private Project(long value) {
            this.value = value;
        }
        public static Project wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 54,000,000,000,007 wraps, and wrapGeneric sends that same value here after
         * reading prefix 540.
         */
        public static Project wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECTS_PREFIX, Project.class, errOnWrong);
            if (result == null) return  null;
            return new Project(result);
        }

        /**
         * Quiet membership test: validateId runs with errOnWrong false, so nothing is ever
         * reported. It returns true for a short- or long-form value in range, and false for null,
         * 0, values below 10^6 and other prefixes. Example: 54,000,000,000,001 gives true and
         * 20,000,000,000,001 gives false.
         */
        public static boolean isProjectID(Long value) {
            Long result = validateId(value, PROJECTS_PREFIX, Project.class, false);
            return (result != null);
        }

        public static boolean is(Project id1, Project id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Project id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Project id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Common base for Section and Service with no prefix of its own. Its static wrap overloads
     * choose the concrete subclass, and the two type constants match the 'type' field read from
     * JSON.
     */
    public static class SectionOrService extends ID {

        public static final String SECTIONS = "sections";
        public static final String SERVICES = "services";

        /**
         * Reporting variant of the value dispatch below.
         */
        public static SectionOrService wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Probes the section range quietly first. A value inside the 370 range becomes a Section;
         * anything else, including values from unrelated tables, goes to Service.wrap, which
         * reports it against Service when errOnWrong is true. Example: 37,000,000,000,004 gives a
         * Section and 36,000,000,000,004 gives a Service.
         */
        public static SectionOrService wrap(Long value, boolean errOnWrong) {
            if ((value == null) || (value == 0)) {
                return null;
            }
            // See if it's a Section
            Long result = validateId(value, SECTIONS_PREFIX, Section.class, false);
            if (result != null) {
                return Section.wrap(value, errOnWrong);
            } else {
                return Service.wrap(value, errOnWrong);
            }
        }

        /**
         * Reporting variant of the JSON dispatch below.
         */
        public static SectionOrService wrap(final JSONObject value) {
            return wrap(value, true);
        }

        /**
         * Reads 'type' and 'value' from an object such as
         * {'type':'sections','value':37000000000004}. The type string 'sections' or 'services'
         * picks the subclass, and the value is range-checked against that subclass's prefix. A
         * null object gives null; a missing value or any other type string throws.
         */
        public static SectionOrService wrap(final JSONObject value, boolean errOnWrong) {
            if (value == null) {
                return null;
            }
            final String type = Utils.joGet(value, "type", String.class);
            final Long itemValue = Utils.toLong(Utils.joGet(value, "value", Object.class));
            if ((itemValue != null) && SECTIONS.equals(type)) {
                // The check's result is not kept, so the Section is built from itemValue whenever
                // the check returns instead of throwing.
                validateId(itemValue, SECTIONS_PREFIX, Section.class, errOnWrong);
                return new Section(itemValue);
            } else if ((itemValue != null) && SERVICES.equals(type)) {
                validateId(itemValue, SERVICES_PREFIX, Service.class, errOnWrong);
                return new Service(itemValue);
            } else {
                throw ExceptionHandler.except(new IllegalArgumentException("Cannot extract a section or service"), value);
            }
        }

    }

    /**
     * Same dispatch as SectionOrService, but over the project-level tables: prefixes 440 and 430,
     * with JSON type keys 'projects_sections' and 'projects_services'.
     */
    public static class ProjectSectionOrService extends ID {

        public static final String PROJECTS_SECTIONS = "projects_sections";
        public static final String PROJECTS_SERVICES = "projects_services";


        public static ProjectSectionOrService wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 44,000,000,000,010 passes the quiet section probe and becomes a ProjectSection,
         * while 43,000,000,000,010 falls through to ProjectService.wrap.
         */
        public static ProjectSectionOrService wrap(Long value, boolean errOnWrong) {
            if ( (value == null) || (value == 0)) {
                return null;
            }
            // See if it's a ProjectSection
            Long result = validateId(value, PROJECTS_SECTIONS_PREFIX, ProjectSection.class, false);
            if (result != null) {
                return ProjectSection.wrap(value, errOnWrong);
            } else {
                return ProjectService.wrap(value, errOnWrong);
            }
        }

        public static ProjectSectionOrService wrap(final JSONObject value) {
            return wrap(value, true);
        }

        /**
         * Example: {'type':'projects_services','value':43000000000010} yields a ProjectService. A
         * null object gives null, while a missing value or an unknown type throws.
         */
        public static ProjectSectionOrService wrap(final JSONObject value, boolean errOnWrong) {
            if (value == null) {
                return null;
            }
            final String type = Utils.joGet(value, "type", String.class);
            final Long itemValue = Utils.toLong(Utils.joGet(value, "value", Object.class));
            if ((itemValue != null) && PROJECTS_SECTIONS.equals(type)) {
                validateId(itemValue, PROJECTS_SECTIONS_PREFIX, Section.class, errOnWrong);
                return new ProjectSection(itemValue);
            } else if ((itemValue != null) && PROJECTS_SERVICES.equals(type)) {
                validateId(itemValue, PROJECTS_SERVICES_PREFIX, Service.class, errOnWrong);
                return new ProjectService(itemValue);
            } else {
                throw ExceptionHandler.except(new IllegalArgumentException("Cannot extract a project_section or project_service"), value);
            }
        }

    }

    /**
     * Section ID, prefix 370 (table 'sections'). It extends SectionOrService so the composite wrap
     * can return it. Long form 37,000,000,000,000 to 37,099,999,999,999, short form 370,000,000 to
     * 370,999,999.
     */
    public static class Section extends SectionOrService {
        private Section(long value) {
            this.value = value;
        }
        public static Section wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Called both directly and from SectionOrService.wrap(Long) after the quiet probe has
         * matched; on that path this check always passes, since the value and prefix are the same.
         */
        public static Section wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SECTIONS_PREFIX, Section.class, errOnWrong);
            if (result == null) return  null;
            return new Section(result);
        }

        public static boolean is(Section id1, Section id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Section id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Section id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Service ID, prefix 360 (table 'services'). It extends SectionOrService. Long form
     * 36,000,000,000,000 to 36,099,999,999,999, short form 360,000,000 to 360,999,999.
     */
    public static class Service extends SectionOrService {
        private Service(long value) {
            this.value = value;
        }
        public static Service wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Reached from SectionOrService.wrap(Long) for every value outside the section range, so
         * values from other tables are reported here as illegal Service IDs when errOnWrong is
         * true.
         */
        public static Service wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SERVICES_PREFIX, Service.class, errOnWrong);
            if (result == null) return  null;
            return new Service(result);
        }

        public static boolean is(Service id1, Service id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Service id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Service id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Quotation-request section ID, prefix 490 (table 'projects_quotation_requests_sections').
     * Long form 49,000,000,000,000 to 49,099,999,999,999, short form 490,000,000 to 490,999,999.
     */
    public static class ProjectQuotationRequestSection extends ProjectQuotationRequestSectionOrService {
        private ProjectQuotationRequestSection(long value) {
            this.value = value;
        }
        public static ProjectQuotationRequestSection wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 49,000,000,000,002 wraps, while 48,000,000,000,002 belongs to the service
         * variant and does not.
         */
        public static ProjectQuotationRequestSection wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX, ProjectQuotationRequestSection.class, errOnWrong);
            if (result == null) return  null;
            return new ProjectQuotationRequestSection(result);
        }

        public static boolean is(ProjectQuotationRequestSection id1, ProjectQuotationRequestSection id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(ProjectQuotationRequestSection id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, ProjectQuotationRequestSection id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Quotation-request service ID, prefix 480 (table 'projects_quotation_requests_services').
     * Long form 48,000,000,000,000 to 48,099,999,999,999, short form 480,000,000 to 480,999,999.
     */
    public static class ProjectQuotationRequestService extends ProjectQuotationRequestSectionOrService {
        private ProjectQuotationRequestService(long value) {
            this.value = value;
        }
        public static ProjectQuotationRequestService wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Also the fallback of ProjectQuotationRequestSectionOrService.wrap(Long), so any value
         * outside the 490 range is judged and reported here.
         */
        public static ProjectQuotationRequestService wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECT_QUOTATION_REQUEST_SERVICES_PREFIX, ProjectQuotationRequestService.class, errOnWrong);
            if (result == null) return  null;
            return new ProjectQuotationRequestService(result);
        }

        public static boolean is(ProjectQuotationRequestService id1, ProjectQuotationRequestService id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(ProjectQuotationRequestService id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, ProjectQuotationRequestService id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

    }

    /**
     * Base for the quotation-request section and service IDs. Dispatch by value probes prefix 490
     * and then falls back to 480, while the JSON form decides by which fields are present rather
     * than by a type string.
     */
    public static class ProjectQuotationRequestSectionOrService extends ID {

        public static ProjectQuotationRequestSectionOrService wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 49,000,000,000,002 passes the quiet probe and becomes a section, while
         * 48,000,000,000,002 goes to the service wrap.
         */
        public static ProjectQuotationRequestSectionOrService wrap(Long value, boolean errOnWrong) {
            if ( (value == null) || (value == 0)) {
                return null;
            }
            // See if it's a ProjectQuotationRequestSection
            Long result = validateId(value, PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX, ProjectQuotationRequestSection.class, false);
            if (result != null) {
                return ProjectQuotationRequestSection.wrap(value, errOnWrong);
            } else {
                return ProjectQuotationRequestService.wrap(value, errOnWrong);
            }
        }

        public static ProjectQuotationRequestSectionOrService wrap(final JSONObject value) {
            return wrap(value, true);
        }

        /**
         * A non-null 'section_id' marks a section row, so
         * {'id':49000000000002,'section_id':44000000000001} yields a section. An object with only
         * 'id' yields a service, and one without 'id' throws. 'section_id' is read as a Long,
         * while 'id' goes through Utils.toLong.
         */
        public static ProjectQuotationRequestSectionOrService wrap(final JSONObject value, boolean errOnWrong) {
            if (value == null) {
                return null;
            }
            final Long sectionId = Utils.joGet(value, "section_id", Long.class);
            final Long id = Utils.toLong(Utils.joGet(value,"id", Object.class));
            if (id != null && sectionId != null) {
                validateId(id, PROJECT_QUOTATION_REQUEST_SECTIONS_PREFIX, ProjectQuotationRequestSection.class, errOnWrong);
                return new ProjectQuotationRequestSection(id);
            } else if (id != null) {
                validateId(id, PROJECT_QUOTATION_REQUEST_SERVICES_PREFIX, ProjectQuotationRequestService.class, errOnWrong);
                return new ProjectQuotationRequestService(id);
            } else {
                throw ExceptionHandler.except(new IllegalArgumentException("Cannot extract a project_quotation_request_section or project_quotation_request_service"), value);
            }

        }

    }

    /**
     * Project-section ID, prefix 440 (table 'projects_sections'). Long form 44,000,000,000,000 to
     * 44,099,999,999,999, short form 440,000,000 to 440,999,999.
     */
    public static class ProjectSection extends ProjectSectionOrService {
        private ProjectSection(long value) {
            this.value = value;
        }
        public static ProjectSection wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 44,000,000,000,010 wraps, while 43,000,000,000,010 is rejected because it
         * carries the project-service prefix.
         */
        public static ProjectSection wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECTS_SECTIONS_PREFIX, ProjectSection.class, errOnWrong);
            if (result == null) return  null;
            return new ProjectSection(result);
        }

        public static boolean is(ProjectSection id1, ProjectSection id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(ProjectSection id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, ProjectSection id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

        /**
         * Checks only whether the decimal text of idVal starts with '440', with no range check; a
         * null argument throws at toString. Example: 44,000,000,000,001 prints as '44000000000001'
         * and matches, while 43,000,000,000,001 does not.
         */
        public static boolean isSectionId(final Long idVal) {
            String id = idVal.toString();
            return id.startsWith(String.valueOf(PROJECTS_SECTIONS_PREFIX));
        }

    }

    /**
     * Project-service ID, prefix 430 (table 'projects_services'). Long form 43,000,000,000,000 to
     * 43,099,999,999,999, short form 430,000,000 to 430,999,999.
     */
    public static class ProjectService extends ProjectSectionOrService {
        private ProjectService(long value) {
            this.value = value;
        }
        public static ProjectService wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Fallback target of ProjectSectionOrService.wrap(Long) for every value outside the 440
         * range.
         */
        public static ProjectService wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECTS_SERVICES_PREFIX, ProjectService.class, errOnWrong);
            if (result == null) return  null;
            return new ProjectService(result);
        }

        public static boolean is(ProjectService id1, ProjectService id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(ProjectService id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, ProjectService id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }

        /**
         * Text-prefix test against '430', working like isSectionId. Example: 43,000,000,000,009
         * prints as '43000000000009' and matches; a null argument throws.
         */
        public static boolean isServiceId(final Long idVal) {
            String id = idVal.toString();
            return id.startsWith(String.valueOf(PROJECTS_SERVICES_PREFIX));
        }

    }

    /**
     * JobCategory ID, prefix 800 (table 'jobs_categories'): long form 80,000,000,000,000 to
     * 80,099,999,999,999, short form 800,000,000 to 800,999,999.
     */
    public static class JobCategory extends ID {
        private JobCategory(long value) {
            this.value = value;
        }

        public static JobCategory wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 80,000,000,000,012 wraps, while 83,000,000,000,012, a job value, does not.
         */
        public static JobCategory wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, JOB_CATEGORIES_PREFIX, JobCategory.class, errOnWrong);
            if (result == null) return null;
            return new JobCategory(result);
        }

        public static boolean is(JobCategory id1, JobCategory id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(JobCategory id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, JobCategory id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * JobApplication ID, prefix 820 (table 'jobs_applications'): long form 82,000,000,000,000 to
     * 82,099,999,999,999, short form 820,000,000 to 820,999,999.
     */
    public static class JobApplication extends ID {
        private JobApplication(long value) {
            this.value = value;
        }

        public static JobApplication wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 82,000,000,000,066 wraps, and tableOffset('jobs_applications') returns its
         * lower bound, 82,000,000,000,000.
         */
        public static JobApplication wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, JOBS_APPLICATIONS_PREFIX, JobApplication.class, errOnWrong);
            if (result == null) return null;
            return new JobApplication(result);
        }

        public static boolean is(JobApplication id1, JobApplication id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(JobApplication id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, JobApplication id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Message ID, prefix 730 (table 'messages'): long form 73,000,000,000,000 to
     * 73,099,999,999,999, short form 730,000,000 to 730,999,999.
     */
    public static class Message extends ID {

        private Message(long value) {
            this.value = value;
        }
        public static Message wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 73,000,000,000,120 wraps, while 72,000,000,000,120 has prefix 720 and is
         * rejected.
         */
        public static Message wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MESSAGES_PREFIX, Message.class, errOnWrong);
            if (result == null) return  null;
            return new Message(result);
        }

        public static boolean is(Message id1, Message id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Message id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Message id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Timezone ID, prefix 250 (table 'timezones'): long form 25,000,000,000,000 to
     * 25,099,999,999,999, short form 250,000,000 to 250,999,999.
     */
    public static class Timezone extends ID {
        private Timezone(long value) {
            this.value = value;
        }
        public static Timezone wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 25,000,000,000,003 wraps, while 250,000 is below 10^6 and never fits.
         */
        public static Timezone wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, TIMEZONE_PREFIX, Timezone.class, errOnWrong);
            if (result == null) return  null;
            return new Timezone(result);
        }

        public static boolean is(Timezone id1, Timezone id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Timezone id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Timezone id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Wallet ID, prefix 160 (table 'wallet'): long form 16,000,000,000,000 to 16,099,999,999,999,
     * short form 160,000,000 to 160,999,999.
     */
    public static class Wallet extends ID {
        private Wallet(long value) {
            this.value = value;
        }
        public static Wallet wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 16,000,000,000,031 wraps; -160 is rejected here, since validateId never accepts
         * a negative.
         */
        public static Wallet wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, WALLET_PREFIX, Wallet.class, errOnWrong);
            if (result == null) return  null;
            return new Wallet(result);
        }

        public static boolean is(Wallet id1, Wallet id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Wallet id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Wallet id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
        /**
         * Sentinel holding -160, built with the private constructor so it skips validateId.
         * ensure() recognises it by looking up 160 and names Wallet in its exception.
         */
        public static final Wallet UNINITIALIZED = new Wallet(-WALLET_PREFIX);
    }

    /**
     * Plan ID, prefix 590 (table 'plans'): long form 59,000,000,000,000 to 59,099,999,999,999,
     * short form 590,000,000 to 590,999,999.
     */
    public static class Plan extends ID {
        private Plan(long value) {
            this.value = value;
        }
        public static Plan wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 59,000,000,000,004 wraps, while 59,500,000,000,004 carries prefix 595 and does
         * not.
         */
        public static Plan wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PLANS_PREFIX, Plan.class, errOnWrong);
            if (result == null) return  null;
            return new Plan(result);
        }

        public static boolean is(Plan id1, Plan id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Plan id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Plan id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Order ID, prefix 630 (table 'orders'): long form 63,000,000,000,000 to 63,099,999,999,999,
     * short form 630,000,000 to 630,999,999.
     */
    public static class Order extends ID {
        private Order(long value) {
            this.value = value;
        }
        public static Order wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 63,000,000,000,900 wraps, while 62,000,000,000,900 has prefix 620 and is
         * rejected.
         */
        public static Order wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, ORDER_PREFIX, Order.class, errOnWrong);
            if (result == null) return  null;
            return new Order(result);
        }

        public static boolean is(Order id1, Order id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Order id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Order id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * LoanProduct ID, prefix 770 (table 'loan_products'): long form 77,000,000,000,000 to
     * 77,099,999,999,999, short form 770,000,000 to 770,999,999.
     */
    public static class LoanProduct extends ID {
        private LoanProduct(long value) {
            this.value = value;
        }
        public static LoanProduct wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 77,000,000,000,005 wraps, while 77,900,000,000,005 belongs to prefix 779 and
         * does not.
         */
        public static LoanProduct wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, LOANS_PRODUCTS_PREFIX, LoanProduct.class, errOnWrong);
            if (result == null) return  null;
            return new LoanProduct(result);
        }

        public static boolean is(LoanProduct id1, LoanProduct id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(LoanProduct id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, LoanProduct id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Fundings ID, prefix 779 (table 'fundings'): long form 77,900,000,000,000 to
     * 77,999,999,999,999, short form 779,000,000 to 779,999,999.
     */
    public static class Fundings extends ID {
        private Fundings(long value) {
            this.value = value;
        }
        public static Fundings wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 77,900,000,000,005 wraps, while 77,000,000,000,005 has prefix 770 and is
         * rejected.
         */
        public static Fundings wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, FUNDINGS_PREFIX, Fundings.class, errOnWrong);
            if (result == null) return  null;
            return new Fundings(result);
        }

        public static boolean is(Fundings id1, Fundings id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Fundings id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Fundings id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * MilestoneApprovalRequest ID, prefix 689 (table 'milestone_approval_request'): long form
     * 68,900,000,000,000 to 68,999,999,999,999, short form 689,000,000 to 689,999,999.
     */
    public static class MilestoneApprovalRequest extends ID {
        private MilestoneApprovalRequest(long value) {
            this.value = value;
        }
        public static MilestoneApprovalRequest wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 68,900,000,000,001 wraps, while 69,000,000,000,001 is a milestone value and
         * does not.
         */
        public static MilestoneApprovalRequest wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MILESTONE_APPROVAL_REQ_PREFIX, MilestoneApprovalRequest.class, errOnWrong);
            if (result == null) return  null;
            return new MilestoneApprovalRequest(result);
        }

        public static boolean is(MilestoneApprovalRequest id1, MilestoneApprovalRequest id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(MilestoneApprovalRequest id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, MilestoneApprovalRequest id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * SupplyOrderApprovalRequest ID, prefix 275 (table 'supply_order_approval_request'): long form
     * 27,500,000,000,000 to 27,599,999,999,999, short form 275,000,000 to 275,999,999.
     */
    public static class SupplyOrderApprovalRequest extends ID {
        private SupplyOrderApprovalRequest(long value) {
            this.value = value;
        }
        public static SupplyOrderApprovalRequest wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 27,500,000,000,002 wraps, while 27,000,000,000,002 has prefix 270 and is
         * rejected.
         */
        public static SupplyOrderApprovalRequest wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SUPPLY_ORDER_APPROVAL_REQ_PREFIX, SupplyOrderApprovalRequest.class, errOnWrong);
            if (result == null) return  null;
            return new SupplyOrderApprovalRequest(result);
        }

        public static boolean is(SupplyOrderApprovalRequest id1, SupplyOrderApprovalRequest id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(SupplyOrderApprovalRequest id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, SupplyOrderApprovalRequest id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Hardware ID, prefix 338 (table 'supplier_hardwares'): long form 33,800,000,000,000 to
     * 33,899,999,999,999, short form 338,000,000 to 338,999,999.
     */
    public static class Hardware extends ID {
        private Hardware(long value) {
            this.value = value;
        }
        public static Hardware wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 33,800,000,000,009 wraps, while 33,600,000,000,009, a product value, does not.
         */
        public static Hardware wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SUPPLIERS_HARDWARE_PREFIX, Hardware.class, errOnWrong);
            if (result == null) return  null;
            return new Hardware(result);
        }

        public static boolean is(Hardware id1, Hardware id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Hardware id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Hardware id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * MilestoneBOQ ID, prefix 710 (table 'milestone_boq'): long form 71,000,000,000,000 to
     * 71,099,999,999,999, short form 710,000,000 to 710,999,999.
     */
    public static class MilestoneBOQ extends ID {
        private MilestoneBOQ(long value) {
            this.value = value;
        }
        public static MilestoneBOQ wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 71,000,000,000,014 wraps, while 70,000,000,000,014 has prefix 700 and is
         * rejected.
         */
        public static MilestoneBOQ wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MILESTONE_BOQ_PREFIX, MilestoneBOQ.class, errOnWrong);
            if (result == null) return  null;
            return new MilestoneBOQ(result);
        }

        public static boolean is(MilestoneBOQ id1, MilestoneBOQ id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(MilestoneBOQ id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, MilestoneBOQ id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Milestone ID, prefix 690 (table 'milestones'): long form 69,000,000,000,000 to
     * 69,099,999,999,999, short form 690,000,000 to 690,999,999.
     */
    public static class Milestone extends ID {
        private Milestone(long value) {
            this.value = value;
        }
        public static Milestone wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 69,000,000,000,001 wraps, while 68,900,000,000,001, an approval-request value,
         * does not.
         */
        public static Milestone wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MILESTONES_PREFIX, Milestone.class, errOnWrong);
            if (result == null) return  null;
            return new Milestone(result);
        }

        public static boolean is(Milestone id1, Milestone id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Milestone id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Milestone id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Partition ID, prefix 615 (table 'partitions'): long form 61,500,000,000,000 to
     * 61,599,999,999,999, short form 615,000,000 to 615,999,999.
     */
    public static class Partition extends ID {
        private Partition(long value) {
            this.value = value;
        }
        public static Partition wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 61,500,000,000,077 wraps, while 61,000,000,000,077 has prefix 610 and is
         * rejected.
         */
        public static Partition wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PARTITIONS_PREFIX, Partition.class, errOnWrong);
            if (result == null) return  null;
            return new Partition(result);
        }

        public static boolean is(Partition id1, Partition id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Partition id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Partition id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * LoanWallet ID, prefix 750 (table 'loan_wallets'): long form 75,000,000,000,000 to
     * 75,099,999,999,999, short form 750,000,000 to 750,999,999.
     */
    public static class LoanWallet extends ID {
        private LoanWallet(long value) {
            this.value = value;
        }
        public static LoanWallet wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 75,000,000,000,010 wraps, while 74,500,000,000,010, a localization-tag value,
         * does not.
         */
        public static LoanWallet wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, LOANS_WALLETS_PREFIX, LoanWallet.class, errOnWrong);
            if (result == null) return  null;
            return new LoanWallet(result);
        }

        public static boolean is(LoanWallet id1, LoanWallet id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(LoanWallet id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, LoanWallet id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * LocalizationTag ID, prefix 745 (table 'localization_tag'): long form 74,500,000,000,000 to
     * 74,599,999,999,999, short form 745,000,000 to 745,999,999.
     */
    public static class LocalizationTag extends ID {
        private LocalizationTag(long value) {
            this.value = value;
        }
        public static LocalizationTag wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 74,500,000,000,010 wraps, while 74,000,000,000,010 has prefix 740 and is
         * rejected.
         */
        public static LocalizationTag wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, LOCALIZATION_TAG_PREFIX, LocalizationTag.class, errOnWrong);
            if (result == null) return  null;
            return new LocalizationTag(result);
        }

        public static boolean is(LocalizationTag id1, LocalizationTag id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(LocalizationTag id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, LocalizationTag id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * LoanRequest ID, prefix 760 (table 'loan_requests'): long form 76,000,000,000,000 to
     * 76,099,999,999,999, short form 760,000,000 to 760,999,999.
     */
    public static class LoanRequest extends ID {
        private LoanRequest(long value) {
            this.value = value;
        }
        public static LoanRequest wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 76,000,000,000,033 wraps, while 77,000,000,000,033, a loan-product value, does
         * not.
         */
        public static LoanRequest wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, LOAN_REQUESTS_PREFIX, LoanRequest.class, errOnWrong);
            if (result == null) return  null;
            return new LoanRequest(result);
        }

        public static boolean is(LoanRequest id1, LoanRequest id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(LoanRequest id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, LoanRequest id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * FundsWithdrawalRequest ID, prefix 845 (table 'funds_withdrawal_request'): long form
     * 84,500,000,000,000 to 84,599,999,999,999, short form 845,000,000 to 845,999,999.
     */
    public static class FundsWithdrawalRequest extends ID {
        private FundsWithdrawalRequest(long value) {
            this.value = value;
        }
        public static FundsWithdrawalRequest wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 84,500,000,000,006 wraps, while 84,000,000,000,006 has prefix 840 and is
         * rejected.
         */
        public static FundsWithdrawalRequest wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, FUNDS_WITHDRAWAL_REQUEST_PREFIX, FundsWithdrawalRequest.class, errOnWrong);
            if (result == null) return  null;
            return new FundsWithdrawalRequest(result);
        }

        public static boolean is(FundsWithdrawalRequest id1, FundsWithdrawalRequest id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(FundsWithdrawalRequest id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, FundsWithdrawalRequest id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * PieceworkUnit ID, prefix 595 (table 'piecework_unit'): long form 59,500,000,000,000 to
     * 59,599,999,999,999, short form 595,000,000 to 595,999,999.
     */
    public static class PieceworkUnit extends ID {
        private PieceworkUnit(long value) {
            this.value = value;
        }
        public static PieceworkUnit wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 59,500,000,000,004 wraps, while 59,000,000,000,004, a plan value, does not.
         */
        public static PieceworkUnit wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PIECEWORK_UNIT_PREFIX, PieceworkUnit.class, errOnWrong);
            if (result == null) return  null;
            return new PieceworkUnit(result);
        }

        public static boolean is(PieceworkUnit id1, PieceworkUnit id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(PieceworkUnit id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, PieceworkUnit id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * BankAccount ID, prefix 990 (table 'bank_accounts'): long form 99,000,000,000,000 to
     * 99,099,999,999,999, short form 990,000,000 to 990,999,999.
     */
    public static class BankAccount extends ID {
        private BankAccount(long value) { this.value = value; }
        public static BankAccount wrap(Long value) { return wrap(value, true); }
        /**
         * Example: 99,000,000,000,015 wraps, while 98,000,000,000,015, a bank value, does not.
         */
        public static BankAccount wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, BANKACCOUNT_PREFIX, BankAccount.class, errOnWrong);
            if (result == null) return  null;
            return new BankAccount(result);
        }

        public static boolean is(BankAccount id1, BankAccount id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(BankAccount id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, BankAccount id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Bank ID, prefix 980 (table 'banks'): long form 98,000,000,000,000 to 98,099,999,999,999,
     * short form 980,000,000 to 980,999,999.
     */
    public static class Bank extends ID {
        private Bank(long value) { this.value = value; }
        public static Bank wrap(Long value) { return wrap(value, true); }
        /**
         * Example: 98,000,000,000,015 wraps; tableOffset('banks') gives its lower bound,
         * 98,000,000,000,000.
         */
        public static Bank wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, BANKS_PREFIX, Bank.class, errOnWrong);
            if (result == null) return  null;
            return new Bank(result);
        }

        public static boolean is(Bank id1, Bank id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Bank id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Bank id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * RepairAttribute ID, prefix 348 (table 'repair_attribute'): long form 34,800,000,000,000 to
     * 34,899,999,999,999, short form 348,000,000 to 348,999,999.
     */
    public static class RepairAttribute extends ID {
        private RepairAttribute(long value) {
            this.value = value;
        }

        public static RepairAttribute wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 34,800,000,000,002 wraps, while 34,900,000,000,002, a repair-line-estimate
         * value, does not.
         */
        public static RepairAttribute wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, REPAIR_ATTRIBUTE_PREFIX, RepairAttribute.class, errOnWrong);
            if (result == null) return null;
            return new RepairAttribute(result);
        }

        public static boolean is(RepairAttribute id1, RepairAttribute id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(RepairAttribute id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, RepairAttribute id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * ProductSku ID, prefix 111 (table 'sku'): long form 11,100,000,000,000 to 11,199,999,999,999,
     * short form 111,000,000 to 111,999,999.
     */
    public static class ProductSku extends ID {
        private ProductSku(long value) {
            this.value = value;
        }

        public static ProductSku wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 11,100,000,000,050 wraps, while 11,200,000,000,050 belongs to prefix 112 and is
         * rejected.
         */
        public static ProductSku wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, SKU_PREFIX, ProductSku.class, errOnWrong);
            if (result == null) return null;
            return new ProductSku(result);
        }

        public static boolean is(ProductSku id1, ProductSku id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(ProductSku id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, ProductSku id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * ProductOption ID, prefix 999 (table 'product_option'): long form 99,900,000,000,000 to
     * 99,999,999,999,999, short form 999,000,000 to 999,999,999.
     */
    public static class ProductOption extends ID {
        private ProductOption(long value) {
            this.value = value;
        }

        public static ProductOption wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 99,900,000,000,003 wraps, and 100,000,000,000,000 falls just past the range.
         */
        public static ProductOption wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PRODUCT_OPTIONS_PREFIX, ProductOption.class, errOnWrong);
            if (result == null) return null;
            return new ProductOption(result);
        }

        public static boolean is(ProductOption id1, ProductOption id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(ProductOption id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, ProductOption id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Unit-of-measurement ID, prefix 220 (table 'units_of_measurements'): long form
     * 22,000,000,000,000 to 22,099,999,999,999, short form 220,000,000 to 220,999,999.
     */
    public static class UOM extends ID {
        private UOM(long value) {
            this.value = value;
        }

        public static UOM wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 22,000,000,000,008 wraps, while 23,000,000,000,008, a transaction value, does
         * not.
         */
        public static UOM wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, UOM_PREFIX, UOM.class, errOnWrong);
            if (result == null) return null;
            return new UOM(result);
        }

        public static boolean is(UOM id1, UOM id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(UOM id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, UOM id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Building ID, prefix 965 (table 'building'): long form 96,500,000,000,000 to
     * 96,599,999,999,999, short form 965,000,000 to 965,999,999.
     */
    public static class Building extends ID {
        private Building(long value) {
            this.value = value;
        }
        public static Building wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 96,500,000,000,070 wraps, while 96,000,000,000,070 has prefix 960 and is
         * rejected.
         */
        public static Building wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, BUILDING_PREFIX, Building.class, errOnWrong);
            if (result == null) return  null;
            return new Building(result);
        }

        public static boolean is(Building id1, Building id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(Building id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, Building id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DamageAssessment ID, prefix 992 (table 'damage_assessment'): long form 99,200,000,000,000 to
     * 99,299,999,999,999, short form 992,000,000 to 992,999,999.
     */
    public static class DamageAssessment extends ID {
        private DamageAssessment(long value) {
            this.value = value;
        }
        public static DamageAssessment wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 99,200,000,000,001 wraps, while 99,100,000,000,001, an action value, does not.
         */
        public static DamageAssessment wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DAMAGE_ASSESSMENT_PREFIX, DamageAssessment.class, errOnWrong);
            if (result == null) return  null;
            return new DamageAssessment(result);
        }

        public static boolean is(DamageAssessment id1, DamageAssessment id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(DamageAssessment id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, DamageAssessment id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DamageAssessmentAction ID, prefix 991 (table 'damage_assessment_action'): long form
     * 99,100,000,000,000 to 99,199,999,999,999, short form 991,000,000 to 991,999,999.
     */
    public static class DamageAssessmentAction extends ID {
        private DamageAssessmentAction(long value) {
            this.value = value;
        }
        public static DamageAssessmentAction wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 99,100,000,000,001 wraps, while 99,000,000,000,001, a bank-account value, does
         * not.
         */
        public static DamageAssessmentAction wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DAMAGE_ASSESSMENT_ACTION_PREFIX, DamageAssessmentAction.class, errOnWrong);
            if (result == null) return  null;
            return new DamageAssessmentAction(result);
        }

        public static boolean is(DamageAssessmentAction id1, DamageAssessmentAction id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(DamageAssessmentAction id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, DamageAssessmentAction id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DamageAssessmentType ID, prefix 993 (table 'damage_assessment_type'): long form
     * 99,300,000,000,000 to 99,399,999,999,999, short form 993,000,000 to 993,999,999.
     */
    public static class DamageAssessmentType extends ID {
        private DamageAssessmentType(long value) {
            this.value = value;
        }
        public static DamageAssessmentType wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 993,000,004 wraps in short form, while 994,000,004 is rejected.
         */
        public static DamageAssessmentType wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DAMAGE_ASSESSMENT_TYPE_PREFIX, DamageAssessmentType.class, errOnWrong);
            if (result == null) return  null;
            return new DamageAssessmentType(result);
        }

        public static boolean is(DamageAssessmentType id1, DamageAssessmentType id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(DamageAssessmentType id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, DamageAssessmentType id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * StructuralAttribute ID, prefix 344 (table 'structural_attribute'): long form
     * 34,400,000,000,000 to 34,499,999,999,999, short form 344,000,000 to 344,999,999.
     */
    public static class StructuralAttribute extends ID {
        private StructuralAttribute(long value) {
            this.value = value;
        }
        public static StructuralAttribute wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,400,000,000,012 wraps, while 34,300,000,000,012, a stabilization-repair-type
         * value, does not.
         */
        public static StructuralAttribute wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, STRUCTURAL_ATTRIBUTE_PREFIX, StructuralAttribute.class, errOnWrong);
            if (result == null) return  null;
            return new StructuralAttribute(result);
        }

        public static boolean is(StructuralAttribute id1, StructuralAttribute id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(StructuralAttribute id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, StructuralAttribute id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DamageAssessmentEvaluation ID, prefix 876 (table 'damage_assessment_evaluation'): long form
     * 87,600,000,000,000 to 87,699,999,999,999, short form 876,000,000 to 876,999,999.
     */
    public static class DamageAssessmentEvaluation extends ID {
        private DamageAssessmentEvaluation(long value) {
            this.value = value;
        }
        public static DamageAssessmentEvaluation wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,600,000,000,005 wraps, while 87,700,000,000,005 has prefix 877 and is
         * rejected.
         */
        public static DamageAssessmentEvaluation wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DAMAGE_ASSESSMENT_EVALUATION_PREFIX, DamageAssessmentEvaluation.class, errOnWrong);
            if (result == null) return  null;
            return new DamageAssessmentEvaluation(result);
        }

        public static boolean is(DamageAssessmentEvaluation id1, DamageAssessmentEvaluation id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(DamageAssessmentEvaluation id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, DamageAssessmentEvaluation id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DamageAssessmentEvaluationItem ID, prefix 878 (table 'damage_assessment_evaluation_item'):
     * long form 87,800,000,000,000 to 87,899,999,999,999, short form 878,000,000 to 878,999,999.
     */
    public static class DamageAssessmentEvaluationItem extends ID {
        private DamageAssessmentEvaluationItem(long value) {
            this.value = value;
        }
        public static DamageAssessmentEvaluationItem wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,800,000,000,020 wraps, while 87,900,000,000,020 falls just past the range.
         */
        public static DamageAssessmentEvaluationItem wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DAMAGE_ASSESSMENT_EVALUATION_ITEM_PREFIX, DamageAssessmentEvaluationItem.class, errOnWrong);
            if (result == null) return  null;
            return new DamageAssessmentEvaluationItem(result);
        }

        public static boolean is(DamageAssessmentEvaluationItem id1, DamageAssessmentEvaluationItem id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(DamageAssessmentEvaluationItem id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, DamageAssessmentEvaluationItem id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * StabilizationRepair ID, prefix 342 (table 'stabilization_repair'): long form
     * 34,200,000,000,000 to 34,299,999,999,999, short form 342,000,000 to 342,999,999.
     */
    public static class StabilizationRepair extends ID {
        private StabilizationRepair(long value) {
            this.value = value;
        }
        public static StabilizationRepair wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,200,000,000,003 wraps, while 34,100,000,000,003, a stabilization-estimate
         * value, does not.
         */
        public static StabilizationRepair wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, STABILIZATION_REPAIR_PREFIX, StabilizationRepair.class, errOnWrong);
            if (result == null) return  null;
            return new StabilizationRepair(result);
        }

        public static boolean is(StabilizationRepair id1, StabilizationRepair id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(StabilizationRepair id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, StabilizationRepair id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * StabilizationRepairType ID, prefix 343 (table 'stabilization_repair_type'): long form
     * 34,300,000,000,000 to 34,399,999,999,999, short form 343,000,000 to 343,999,999.
     */
    public static class StabilizationRepairType extends ID {
        private StabilizationRepairType(long value) {
            this.value = value;
        }
        public static StabilizationRepairType wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,300,000,000,003 wraps, while 34,200,000,000,003 is a stabilization-repair
         * value and does not.
         */
        public static StabilizationRepairType wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, STABILIZATION_REPAIR_TYPE_PREFIX, StabilizationRepairType.class, errOnWrong);
            if (result == null) return  null;
            return new StabilizationRepairType(result);
        }

        public static boolean is(StabilizationRepairType id1, StabilizationRepairType id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(StabilizationRepairType id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, StabilizationRepairType id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * FloorPlan ID, prefix 962 (table 'floor_plan'): long form 96,200,000,000,000 to
     * 96,299,999,999,999, short form 962,000,000 to 962,999,999.
     */
    public static class FloorPlan extends ID {
        private FloorPlan(long value) {
            this.value = value;
        }
        public static FloorPlan wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 96,200,000,000,040 wraps, while 96,500,000,000,040, a building value, does not.
         */
        public static FloorPlan wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, FLOORPLAN_PREFIX, FloorPlan.class, errOnWrong);
            if (result == null) return  null;
            return new FloorPlan(result);
        }

        public static boolean is(FloorPlan id1, FloorPlan id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(FloorPlan id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, FloorPlan id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Checklist report ID, prefix 114 (table 'miyamoto_checklist_report'): long form
     * 11,400,000,000,000 to 11,499,999,999,999, short form 114,000,000 to 114,999,999.
     */
    public static class CheckListReport extends ID {
        private CheckListReport(long value) {
            this.value = value;
        }
        public static CheckListReport wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,400,000,000,009 wraps, while 11,300,000,000,009, a corrective-action value,
         * does not.
         */
        public static CheckListReport wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_REPORT_PREFIX, CheckListReport.class, errOnWrong);
            if (result == null) return  null;
            return new CheckListReport(result);
        }

        public static boolean is(CheckListReport id1, CheckListReport id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(CheckListReport id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, CheckListReport id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * CorrectiveAction ID, prefix 113 (table 'miyamoto_corrective_action'): long form
     * 11,300,000,000,000 to 11,399,999,999,999, short form 113,000,000 to 113,999,999.
     */
    public static class CorrectiveAction extends ID {
        private CorrectiveAction(long value) {
            this.value = value;
        }
        public static CorrectiveAction wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 113,000,045 wraps in short form, while 112,000,045 belongs to the update-photo
         * prefix and is rejected.
         */
        public static CorrectiveAction wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_CORRECTIVE_ACTION_PREFIX, CorrectiveAction.class, errOnWrong);
            if (result == null) return  null;
            return new CorrectiveAction(result);
        }

        public static boolean is(CorrectiveAction id1, CorrectiveAction id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(CorrectiveAction id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, CorrectiveAction id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * CheckListUpdate ID, prefix 115 (table 'miyamoto_checklist_update'): long form
     * 11,500,000,000,000 to 11,599,999,999,999, short form 115,000,000 to 115,999,999.
     */
    public static class CheckListUpdate extends ID {
        private CheckListUpdate(long value) {
            this.value = value;
        }
        public static CheckListUpdate wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,500,000,000,018 wraps, while 11,600,000,000,018, a checklist-item value,
         * does not.
         */
        public static CheckListUpdate wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_CHECKLIST_UPDATE_PREFIX, CheckListUpdate.class, errOnWrong);
            if (result == null) return  null;
            return new CheckListUpdate(result);
        }

        public static boolean is(CheckListUpdate id1, CheckListUpdate id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(CheckListUpdate id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, CheckListUpdate id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * CheckListUpdatePhoto ID, prefix 112 (table 'miyamoto_checklist_update_photo'): long form
     * 11,200,000,000,000 to 11,299,999,999,999, short form 112,000,000 to 112,999,999.
     */
    public static class CheckListUpdatePhoto extends ID {
        private CheckListUpdatePhoto(long value) {
            this.value = value;
        }
        public static CheckListUpdatePhoto wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,200,000,000,006 wraps, while 11,100,000,000,006, a SKU value, does not.
         */
        public static CheckListUpdatePhoto wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_CHECKLIST_UPDATE_PHOTO_PREFIX, CheckListUpdatePhoto.class, errOnWrong);
            if (result == null) return  null;
            return new CheckListUpdatePhoto(result);
        }

        public static boolean is(CheckListUpdatePhoto id1, CheckListUpdatePhoto id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(CheckListUpdatePhoto id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, CheckListUpdatePhoto id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * CheckListItem ID, prefix 116 (table 'miyamoto_checklist_item'): long form 11,600,000,000,000
     * to 11,699,999,999,999, short form 116,000,000 to 116,999,999.
     */
    public static class CheckListItem extends ID {
        private CheckListItem(long value) {
            this.value = value;
        }
        public static CheckListItem wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,600,000,000,018 wraps, while 11,700,000,000,018 is a phase value and is
         * rejected.
         */
        public static CheckListItem wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_CHECKLIST_ITEM_PREFIX, CheckListItem.class, errOnWrong);
            if (result == null) return  null;
            return new CheckListItem(result);
        }

        public static boolean is(CheckListItem id1, CheckListItem id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(CheckListItem id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, CheckListItem id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Phase ID, prefix 117 (table 'miyamoto_phase'): long form 11,700,000,000,000 to
     * 11,799,999,999,999, short form 117,000,000 to 117,999,999.
     */
    public static class Phase extends ID {
        private Phase(long value) {
            this.value = value;
        }
        public static Phase wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,700,000,000,002 wraps, while 11,900,000,000,002, a checklist value, does
         * not.
         */
        public static Phase wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO__PHASE_PREFIX, Phase.class, errOnWrong);
            if (result == null) return  null;
            return new Phase(result);
        }

        public static boolean is(Phase id1, Phase id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Phase id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Phase id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * CheckList ID, prefix 119 (table 'miyamoto_checklist'): long form 11,900,000,000,000 to
     * 11,999,999,999,999, short form 119,000,000 to 119,999,999.
     */
    public static class CheckList extends ID {
        private CheckList(long value) {
            this.value = value;
        }
        public static CheckList wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 11,900,000,000,002 wraps, while 12,000,000,000,002 has prefix 120 and is
         * rejected.
         */
        public static CheckList wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, MIYAMOTO_CHECKLIST_PREFIX, CheckList.class, errOnWrong);
            if (result == null) return  null;
            return new CheckList(result);
        }

        public static boolean is(CheckList id1, CheckList id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(CheckList id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, CheckList id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * RepairLineItem ID, prefix 346 (table 'repair_line_item'): long form 34,600,000,000,000 to
     * 34,699,999,999,999, short form 346,000,000 to 346,999,999.
     */
    public static class RepairLineItem extends ID {
        private RepairLineItem(long value) {
            this.value = value;
        }
        public static RepairLineItem wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,600,000,000,030 wraps, while 34,800,000,000,030, a repair-attribute value,
         * does not.
         */
        public static RepairLineItem wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, REPAIR_LINE_ITEM_PREFIX, RepairLineItem.class, errOnWrong);
            if (result == null) return  null;
            return new RepairLineItem(result);
        }

        public static boolean is(RepairLineItem id1, RepairLineItem id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(RepairLineItem id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, RepairLineItem id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * RepairLineEstimate ID, prefix 349 (table 'repair_line_estimate'): long form
     * 34,900,000,000,000 to 34,999,999,999,999, short form 349,000,000 to 349,999,999.
     */
    public static class RepairLineEstimate extends ID {
        private RepairLineEstimate(long value) {
            this.value = value;
        }
        public static RepairLineEstimate wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,900,000,000,030 wraps, while 35,000,000,000,030, a skill value, does not.
         */
        public static RepairLineEstimate wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, REPAIR_LINE_ESTIMATE_PREFIX, RepairLineEstimate.class, errOnWrong);
            if (result == null) return  null;
            return new RepairLineEstimate(result);
        }

        public static boolean is(RepairLineEstimate id1, RepairLineEstimate id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(RepairLineEstimate id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, RepairLineEstimate id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * StabilizationEstimate ID, prefix 341 (table 'stabilization_repair_estimate'): long form
     * 34,100,000,000,000 to 34,199,999,999,999, short form 341,000,000 to 341,999,999.
     */
    public static class StabilizationEstimate extends ID {
        private StabilizationEstimate(long value) {
            this.value = value;
        }
        public static StabilizationEstimate wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 34,100,000,000,003 wraps, while 34,000,000,000,003, a subcounty value, does
         * not.
         */
        public static StabilizationEstimate wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, STABILZATION_REPAIR_ESTIMATE, StabilizationEstimate.class, errOnWrong);
            if (result == null) return  null;
            return new StabilizationEstimate(result);
        }

        public static boolean is(StabilizationEstimate id1, StabilizationEstimate id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(StabilizationEstimate id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, StabilizationEstimate id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Development ID, prefix 871 (table 'development'): long form 87,100,000,000,000 to
     * 87,199,999,999,999, short form 871,000,000 to 871,999,999.
     */
    public static class Development extends ID {
        private Development(long value) {
            this.value = value;
        }
        public static Development wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,100,000,000,001 wraps, while 87,000,000,000,001, a document value, does not.
         */
        public static Development wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_PREFIX, Development.class, errOnWrong);
            if (result == null) return  null;
            return new Development(result);
        }

        public static boolean is(Development id1, Development id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Development id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Development id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Cluster ID, prefix 877 (table 'cluster'): long form 87,700,000,000,000 to
     * 87,799,999,999,999, short form 877,000,000 to 877,999,999.
     */
    public static class Cluster extends ID {
        private Cluster(long value) {
            this.value = value;
        }
        public static Cluster wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,700,000,000,004 wraps, while 87,500,000,000,004, a development-block value,
         * does not.
         */
        public static Cluster wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_CLUSTER_PREFIX, Cluster.class, errOnWrong);
            if (result == null) return  null;
            return new Cluster(result);
        }

        public static boolean is(Cluster id1, Cluster id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Cluster id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Cluster id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DevelopmentBlock ID, prefix 875 (table 'development_block'): long form 87,500,000,000,000 to
     * 87,599,999,999,999, short form 875,000,000 to 875,999,999.
     */
    public static class DevelopmentBlock extends ID {
        private DevelopmentBlock(long value) {
            this.value = value;
        }
        public static DevelopmentBlock wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,500,000,000,004 wraps, while 87,300,000,000,004, a development-unit value,
         * does not.
         */
        public static DevelopmentBlock wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_BLOCK, DevelopmentBlock.class, errOnWrong);
            if (result == null) return  null;
            return new DevelopmentBlock(result);
        }

        public static boolean is(DevelopmentBlock id1, DevelopmentBlock id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(DevelopmentBlock id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, DevelopmentBlock id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DevelopmentUnit ID, prefix 873 (table 'development_unit'): long form 87,300,000,000,000 to
     * 87,399,999,999,999, short form 873,000,000 to 873,999,999.
     */
    public static class DevelopmentUnit extends ID {
        private DevelopmentUnit(long value) { this.value = value; }
        public static DevelopmentUnit wrap(Long value) { return wrap(value, true); }
        /**
         * Example: 87,300,000,000,210 wraps, while 87,400,000,000,210 is a unit-type value and is
         * rejected.
         */
        public static DevelopmentUnit wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_UNIT, DevelopmentUnit.class, errOnWrong);
            if (result == null) return  null;
            return new DevelopmentUnit(result);
        }

        public static boolean is(DevelopmentUnit id1, DevelopmentUnit id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(DevelopmentUnit id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, DevelopmentUnit id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DevelopmentUnitType ID, prefix 874 (table 'development_unit_type'): long form
     * 87,400,000,000,000 to 87,499,999,999,999, short form 874,000,000 to 874,999,999.
     */
    public static class DevelopmentUnitType extends ID {
        private DevelopmentUnitType(long value) { this.value = value; }
        public static DevelopmentUnitType wrap(Long value) { return wrap(value, true); }
        /**
         * Example: 874,000,003 wraps in short form, while 873,000,003 is a development-unit value
         * and does not.
         */
        public static DevelopmentUnitType wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_UNIT_TYPE, DevelopmentUnitType.class, errOnWrong);
            if (result == null) return  null;
            return new DevelopmentUnitType(result);
        }

        public static boolean is(DevelopmentUnitType id1, DevelopmentUnitType id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(DevelopmentUnitType id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, DevelopmentUnitType id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * DevelopmentBlockType ID, prefix 878 (table 'development_block_type'): long form
     * 87,800,000,000,000 to 87,899,999,999,999, short form 878,000,000 to 878,999,999.
     */
    public static class DevelopmentBlockType extends ID {
        private DevelopmentBlockType(long value) {
            this.value = value;
        }
        public static DevelopmentBlockType wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 87,800,000,000,002 wraps, while 87,500,000,000,002, a development-block value,
         * is rejected.
         */
        public static DevelopmentBlockType wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DEVELOPMENT_BLOCK_TYPE, DevelopmentBlockType.class, errOnWrong);
            if (result == null) return  null;
            return new DevelopmentBlockType(result);
        }

        public static boolean is(DevelopmentBlockType id1, DevelopmentBlockType id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(DevelopmentBlockType id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, DevelopmentBlockType id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }


    /**
     * Certification ID, prefix 909 (table 'certification'): long form 90,900,000,000,000 to
     * 90,999,999,999,999, short form 909,000,000 to 909,999,999.
     */
    public static class Certification extends ID {
        private Certification(long value) {
            this.value = value;
        }
        public static Certification wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 90,900,000,000,011 wraps, while 91,000,000,000,011 has prefix 910 and is
         * rejected.
         */
        public static Certification wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, CERTIFICATION_PREFIX, Certification.class, errOnWrong);
            if (result == null) return  null;
            return new Certification(result);
        }

        public static boolean is(Certification id1, Certification id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Certification id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Certification id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }


    /**
     * RepairDetails ID, prefix 130 (table 'repair_details'): long form 13,000,000,000,000 to
     * 13,099,999,999,999, short form 130,000,000 to 130,999,999.
     */
    public static class RepairDetails extends ID {
        private RepairDetails(long value) {
            this.value = value;
        }
        public static RepairDetails wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 13,000,000,000,006 wraps, while 14,000,000,000,006 has prefix 140 and does not.
         */
        public static RepairDetails wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, REPAIR_DETAILS_PREFIX, RepairDetails.class, errOnWrong);
            if (result == null) return  null;
            return new RepairDetails(result);
        }

        public static boolean is(RepairDetails id1, RepairDetails id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(RepairDetails id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, RepairDetails id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Wizard ID, prefix 120 (table 'wizard_option'): long form 12,000,000,000,000 to
     * 12,099,999,999,999, short form 120,000,000 to 120,999,999.
     */
    public static class Wizard extends ID {
        private Wizard(long value) {
            this.value = value;
        }
        public static Wizard wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 12,000,000,000,002 wraps, while 11,900,000,000,002, a checklist value, does
         * not.
         */
        public static Wizard wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, WIZARD_PREFIX, Wizard.class, errOnWrong);
            if (result == null) return  null;
            return new Wizard(result);
        }

        public static boolean is(Wizard id1, Wizard id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Wizard id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Wizard id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * BillOfQuotation ID, prefix 960 (table 'boq'): long form 96,000,000,000,000 to
     * 96,099,999,999,999, short form 960,000,000 to 960,999,999.
     */
    public static class BillOfQuotation extends ID {
        private BillOfQuotation(long value) {
            this.value = value;
        }
        public static BillOfQuotation wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 96,000,000,000,070 wraps, while 96,200,000,000,070, a floor-plan value, does
         * not.
         */
        public static BillOfQuotation wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, BILL_OF_QUOTATION_PREFIX, BillOfQuotation.class, errOnWrong);
            if (result == null) return  null;
            return new BillOfQuotation(result);
        }

        public static boolean is(BillOfQuotation id1, BillOfQuotation id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(BillOfQuotation id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, BillOfQuotation id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * Insurance ID, prefix 999 (table 'insurance'): long form 99,900,000,000,000 to
     * 99,999,999,999,999, short form 999,000,000 to 999,999,999.
     */
    public static class Insurance extends ID {
        private Insurance(long value) {
            this.value = value;
        }
        public static Insurance wrap(Long value) {
            return wrap(value, true);
        }
        /**
         * Example: 99,900,000,000,008 wraps, while 99,300,000,000,008, a damage-assessment-type
         * value, does not.
         */
        public static Insurance wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, INSURANCE_PREFIX, Insurance.class, errOnWrong);
            if (result == null) return  null;
            return new Insurance(result);
        }

        public static boolean is(Insurance id1, Insurance id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }
        public static boolean is(Insurance id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }
        public static boolean is(Long idVal1, Insurance id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * ProjectUnit ID with the five-digit prefix 11171 (table 'project_unit'): long form
     * 1,117,100,000,000,000 to 1,117,199,999,999,999, short form 11,171,000,000 to 11,171,999,999.
     */
    public static class ProjectUnit extends ID {

        private ProjectUnit(long value) {
            this.value = value;
        }

        public static ProjectUnit wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 1,117,100,000,000,005 wraps. Even its short-form values exceed int range, so
         * is(ProjectUnit, Integer) can only match values that fall outside both ranges.
         */
        public static ProjectUnit wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, PROJECT_UNIT_PREFIX, ProjectUnit.class, errOnWrong);
            if (result == null) return null;
            return new ProjectUnit(result);
        }

        public static boolean is(ProjectUnit id1, ProjectUnit id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(ProjectUnit id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, ProjectUnit id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }

    /**
     * ID type for the '*** Dummy ID ***' entry, prefix 101: long form 10,100,000,000,000 to
     * 10,199,999,999,999, short form 101,000,000 to 101,999,999.
     */
    public static class Dummy extends ID {

        /** Fake value carrying the dummy prefix. */
        public static long fake = DUMMY_ID_PREFIX * LONG_MULTIPLIER + 0;

        /**
         * Dummy.fake works out to 101 × 10^11 = 10,100,000,000,000, the lowest long-form Dummy
         * value, so Dummy.wrap(Dummy.fake) accepts it.
         */
        private Dummy(long value) {
            this.value = value;
        }

        public static Dummy wrap(Long value) {
            return wrap(value, true);
        }

        /**
         * Example: 10,100,000,000,000 wraps, while 10,200,000,000,000 falls just past the range
         * and goes to noticeIllegalId when errOnWrong is true.
         */
        public static Dummy wrap(Long value, boolean errOnWrong) {
            Long result = validateId(value, DUMMY_ID_PREFIX, Dummy.class, errOnWrong);
            if (result == null) return null;
            return new Dummy(result);
        }

        public static boolean is(Dummy id1, Dummy id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2.value;
        }

        public static boolean is(Dummy id1, Integer id2) {
            return id1 == null && id2 == null || id1 != null && id2 != null && id1.value == id2;
        }

        public static boolean is(Long idVal1, Dummy id2) {
            return idVal1 == null && id2 == null || idVal1 != null && id2 != null && idVal1.longValue() == id2.value;
        }
    }
}
