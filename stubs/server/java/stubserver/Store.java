package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The backend replacement's one generic store: collections of records (maps) keyed by the URL's
 * collection name. Every record gets an id in the app's typed-ID layout (table prefix ×
 * 100_000_000_000 + n, see global.ibuild.modules.shared_files.ID), created_at and updated_at.
 * Fields named password or ending in _pin are never kept in clear: they are stored as a salted
 * SHA-256 (field_hash, field_salt) and checked with {@link #matchesSecret}.
 * Not thread-safe by itself: BackendServer serialises all access on this object.
 */
final class Store {
    static final long LONG_MULTIPLIER = 100_000_000_000L;

    /** URL collection name -> ID table prefix (values from ID.java's table map). */
    private static final Map<String, Long> PREFIX = new HashMap<>();
    static {
        Object[] p = {"users", 200, "businesses", 950, "roles", 390, "permissions", 380,
                "projects", 540, "milestones", 690, "projectsquotations", 470,
                "projectsquotationrequests", 500, "project_biddings", 530, "project_contractors", 530,
                "jobs", 830, "jobapplications", 820, "jobscategories", 800, "timesheet", 260,
                "wallet", 160, "products", 336, "notifications", 640, "reviews", 410,
                "services", 360, "sections", 370, "skills", 350, "documents", 870, "locations", 740,
                "transactionrates", 240, "loanwallets", 750, "userreferrals", 210,
                "fcmidentifiers", 850, "passwordreset", 610, "usersbusinesses", 190,
                "pieceworkunits", 595, "skus", 111, "productoptions", 999, "productcategories", 920, "unitsofmeasurement", 220,
                "banks", 980, "bankaccounts", 990, "payments", 230, "favoriteusers", 860,
                "buildings", 965, "developments", 871, "projects_services", 430, "projects_sections", 440, "projectsquotationrequests_services", 480, "projectsquotationrequests_sections", 490, "certifications", 909, "messages", 730,
                "orders", 630, "plans", 590, "timezones", 250, "appcrashes", 840, "users_skills", 170,
                "users_roles", 180, "users_documents", 185, "businesses_skills", 930, "businesses_documents", 945,
                "miyamoto/atc-20/assessments", 992, "miyamoto/checklists", 119, "miyamoto/reports", 114, "miyamoto/checklistupdates", 115, "insurance/offerings", 999,
                "insurance/purchases", 999, "insurance/claims", 999, "insurance/coverage", 999, "funder/fundswithdrawalrequests", 845,
                "funder/milestoneapprovalrequests", 689, "funder/supplyorderapprovalrequests", 275,
                "suppliermodule/quotation", 335, "suppliermodule/hardware", 338,
                "miyamoto/demolition-assessment/stabilization-repair-types", 343, "miyamoto/demolition-assessment/estimates", 341,
                "miyamoto/demolition-assessment/stabilization-repairs", 342, "miyamoto/demolition-assessment/repair-type-line-estimate", 349};
        for (int i = 0; i < p.length; i += 2) PREFIX.put((String) p[i], ((Integer) p[i + 1]).longValue());
    }
    /** Locations take their type's ID prefix (ID.java), which LocationForm's ID.County/ID.SubCounty check. */
    private static final Map<String, Long> LOCATION_PREFIX = Map.of("countries", 890L, "counties", 900L, "sub_counties", 340L);
    /** Other URL names that mean a stored collection (nested paths and synonyms). */
    private static final Map<String, String> ALIAS = Map.of(
            "fileuploads", "documents", "involvedprojects", "projects",
            "usernotifications", "notifications", "timesheets", "timesheet",
            "quotationrequests", "projectsquotationrequests", "country", "locations",
            "miyamoto/report", "miyamoto/reports", // ReportCreationActivity posts one, ReportListingMiyamoto lists them
            "miyamoto/stabilization-repairs", "miyamoto/demolition-assessment/stabilization-repairs"); // RepairPointsForm.deleteRepair
    /** Role names as AppConfig declares them; ids are 390_000_000_000_00N in this order. */
    static final String[] ROLE_NAMES = {"engineer", "architect", "business", "contractor", "customer",
            "developer", "foreman", "supervisor", "lender", "supplier", "super_admin", "worker",
            "developer_staff", "developer_administrator", "project"};
    /** The permission names AppConfig checks (create_/read_/update_/delete_ + these objects). */
    private static final String[] PERMISSION_OBJECTS = {"user", "milestone", "business", "service",
            "role", "plan", "product", "order", "project", "project_quotation", "category", "job",
            "job_category", "supplier_quotation_request", "supplier_quotation", "section"};
    /** Countries of ClientCountry: id suffix, name, ISO code, currency code. */
    private static final Object[][] COUNTRIES = {{113, "Kenya", "KE", "KES"}, {101, "India", "IN", "INR"},
            {227, "Uganda", "UG", "UGX"}, {102, "Indonesia", "ID", "IDR"}, {131, "Malawi", "MW", "MWK"},
            {202, "South Africa", "ZA", "ZAR"}, {173, "Philippines", "PH", "PHP"}, {172, "Peru", "PE", "PEN"},
            {205, "Spain", "ES", "EUR"}, {160, "Nigeria", "NG", "NGN"}, {121, "Lebanon", "LB", "LBP"},
            {230, "United Kingdom", "GB", "GBP"}, {142, "Mexico", "MX", "MXN"}, {231, "USA", "US", "USD"}};

    private static final String[][] BANKS = {{"01", "KCB Bank"}, {"02", "Standard Chartered Bank"}, {"03", "Absa Bank Kenya"},
            {"07", "NCBA Bank"}, {"11", "Co-operative Bank of Kenya"}, {"68", "Equity Bank"}};

    private final Map<String, List<Map<String, Object>>> collections = new LinkedHashMap<>();
    /** Per ID prefix, so collections sharing a prefix never share an id. */
    private final Map<Long, Long> counters = new HashMap<>();
    /** Uploaded file bytes by document id. */
    final Map<Long, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store() {
        seed();
    }

    /** Reference data the backend holds before any app request: roles, permissions, banks, countries. */
    private void seed() {
        List<Object> permissionIds = new ArrayList<>();
        for (String object : PERMISSION_OBJECTS)
            for (String verb : new String[]{"create", "read", "update", "delete"})
                permissionIds.add(insert("permissions", map("name", verb + "_" + object)).get("id"));
        for (int i = 0; i < ROLE_NAMES.length; i++)
            insert("roles", map("name", ROLE_NAMES[i], "type", "user", "permissions", new ArrayList<>(permissionIds)));
        for (String[] b : BANKS) // banks of Kenya by their bank code (AddBankDetailsActivity lists them by country)
            insert("banks", map("bank_id", b[0], "bank_name", b[1], "country_id", 890 * LONG_MULTIPLIER + 113, "country_code", "KE"));
        for (Object[] c : COUNTRIES) {
            // countries keep ClientCountry's fixed ids (890 × 100_000_000_000 + n)
            insert("locations", map("type", "countries", "name", c[1], "code", c[2], "currency_code", c[3]))
                    .put("id", 890 * LONG_MULTIPLIER + (Integer) c[0]);
        }
    }

    static String collection(String urlName) {
        return ALIAS.getOrDefault(urlName, urlName);
    }

    /** "businesses" -> "business", "users" -> "user": the stem of a foreign key. */
    static String singular(String name) {
        name = collection(name);
        if (name.endsWith("sses")) return name.substring(0, name.length() - 2);
        if (name.endsWith("s")) return name.substring(0, name.length() - 1);
        return name;
    }

    /** "business_id" -> "businesses", "user_id" -> "users". */
    static String collectionOfKey(String key) {
        String stem = key.substring(0, key.length() - 3);
        return collection(stem.endsWith("s") ? stem + "es" : stem + "s");
    }

    List<Map<String, Object>> all(String name) {
        return collections.computeIfAbsent(collection(name), k -> new ArrayList<>());
    }

    Set<String> names() {
        return collections.keySet();
    }

    Map<String, Object> insert(String name, Map<String, Object> fields) {
        String c = collection(name);
        Map<String, Object> record = new LinkedHashMap<>();
        Long kind = c.equals("locations") ? LOCATION_PREFIX.get(String.valueOf(fields.get("type"))) : null;
        long prefix = kind != null ? kind : PREFIX.getOrDefault(c, 101L), n = counters.merge(prefix, 1L, Long::sum);
        record.put("id", prefix * LONG_MULTIPLIER + n);
        String now = now();
        record.put("created_at", now);
        record.put("updated_at", now);
        write(record, fields);
        all(c).add(record);
        return record;
    }

    Map<String, Object> get(String name, Object id) {
        if (id == null) return null;
        String key = String.valueOf(id);
        for (Map<String, Object> r : all(name))
            if (key.equals(String.valueOf(r.get("id")))) return r;
        return null;
    }

    Map<String, Object> update(String name, Object id, Map<String, Object> fields) {
        Map<String, Object> record = get(name, id);
        if (record != null) {
            write(record, fields);
            record.put("updated_at", now());
        }
        return record;
    }

    boolean delete(String name, Object id) {
        Map<String, Object> record = get(name, id);
        return record != null && all(name).remove(record);
    }

    /** Copies fields in: secrets are hashed, numeric *_id strings become numbers, id stays. */
    private void write(Map<String, Object> record, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("id") || k.equals("created_at")) continue;
            if (v != null && (k.equals("password") || k.endsWith("_pin"))) {
                String salt = Long.toHexString(random.nextLong());
                record.put(k + "_salt", salt);
                record.put(k + "_hash", sha256(salt + ":" + v));
                continue;
            }
            if (k.endsWith("_id") && v instanceof String && ((String) v).matches("-?\\d{1,18}"))
                v = Long.parseLong((String) v);
            record.put(k, v);
        }
    }

    static boolean matchesSecret(Map<String, Object> record, String field, String given) {
        Object salt = record.get(field + "_salt"), hash = record.get(field + "_hash");
        return given != null && salt != null && sha256(salt + ":" + given).equals(hash);
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    String newCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MySQL-style UTC time stamp, the form the app's date parsing reads. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Deep copy of a stored value (maps and lists copied, leaves shared). */
    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, copy(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) v) l.add(copy(x));
            return l;
        }
        return v;
    }

    // ---- generic query: filters from the query string, joins through *_id keys ----

    /** Query parameters that steer paging/shape rather than select records. */
    private static final Set<String> NOT_FILTERS = Set.of("offset", "limit", "count", "shallow", "page",
            "search", "q", "lang", "language", "locale", "app_version", "build_date", "api_version",
            "debug_mode", "lat", "lng", "latitude", "longitude", "radius", "distance", "flip_polarity", "_");

    /**
     * Records of a collection that pass every filter. A filter whose field no record of the
     * collection has (directly, through an *_id join or a list of ids) is ignored, so the app's
     * extra arguments don't empty lists; one that some record has must match.
     */
    List<Map<String, Object>> find(String name, Map<String, String> query) {
        return filter(name, all(name), query);
    }

    List<Map<String, Object>> filter(String name, List<Map<String, Object>> from, Map<String, String> query) {
        List<Map<String, Object>> rows = new ArrayList<>(from);
        for (Map.Entry<String, String> f : query.entrySet()) {
            if (NOT_FILTERS.contains(f.getKey())) continue;
            List<Map<String, Object>> kept = new ArrayList<>();
            boolean known = false;
            for (Map<String, Object> r : rows) {
                Boolean m = matches(collection(name), r, f.getKey(), f.getValue());
                known |= m != null;
                if (Boolean.TRUE.equals(m)) kept.add(r);
            }
            if (known) rows = kept;
        }
        String search = query.getOrDefault("search", query.get("q"));
        if (search != null && !search.isEmpty()) {
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> r : rows)
                for (Object v : r.values())
                    if (v instanceof String && ((String) v).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                        kept.add(r);
                        break;
                    }
            rows = kept;
        }
        return rows;
    }

    /** Marks a wanted value as a range "from,to" (a {@code <field>_between} filter). */
    private static final String RANGE = "\0range:";

    /** TRUE/FALSE when the record's value for key is known, null when it can't be found. */
    private Boolean matches(String c, Map<String, Object> r, String key, String want) {
        // <field>_between=from,to: the filter screens' ranges (FilterRangeSeekbar: numbers, or dates yyyy-MM-dd)
        if (key.endsWith("_between")) { // a count of other records (count), else the record's field
            String field = key.substring(0, key.length() - 8);
            Integer n = count(c, r, field);
            return n != null ? compare(n, RANGE + want) : matches(c, r, field, RANGE + want);
        }
        int dot = key.lastIndexOf('.');
        if (dot < 0) return compare(resolve(c, r, key, 2), want);
        String table = collection(key.substring(0, dot)), field = key.substring(dot + 1);
        if (table.equals(c)) return compare(resolve(c, r, field, 2), want);
        if (r.get(table) instanceof List) { // e.g. roles.name=contractor on a list of role ids
            for (Object id : (List<?>) r.get(table)) {
                Map<String, Object> other = id instanceof Map ? null : get(table, id);
                if (other != null && Boolean.TRUE.equals(compare(other.get(field), want))) return true;
            }
            return false;
        }
        // projects.project_id = projects.id (the app names a record's own id table.table_id)
        if (field.equals("id") || field.equals(singular(table) + "_id")) return compare(resolve(c, r, singular(table) + "_id", 2), want);
        Object otherId = resolve(c, r, singular(table) + "_id", 2);
        Map<String, Object> other = otherId == null ? null : get(table, otherId);
        // a table the record doesn't join (businesses_bank_accounts.business_id): the record's own field
        return compare(other == null ? resolve(c, r, field, 2) : other.get(field), want);
    }

    /**
     * The counts that count ranges filter on, from the records held: a quotation request's quotations
     * (TenderFilter's bids_between), a development's blocks in its clusters (DevelopmentFilter's
     * blocks_between), a business's completed projects (ContracorFilter's projects_completed_between);
     * null for other fields (BlocksFilter's open_corrective_actions is the block's own field, which
     * DevelopmentBlock reads: no report the app sends names a block).
     */
    @SuppressWarnings("unchecked")
    private Integer count(String c, Map<String, Object> r, String field) {
        if (c.equals("projectsquotationrequests") && field.equals("bids"))
            return (int) all("projectsquotations").stream().filter(q -> String.valueOf(r.get("id")).equals(String.valueOf(q.get("request_id")))).count();
        if (c.equals("developments") && field.equals("blocks")) {
            int n = 0;
            for (Object cluster : r.get("clusters") instanceof List ? (List<Object>) r.get("clusters") : List.of())
                if (cluster instanceof Map && ((Map<String, Object>) cluster).get("blocks") instanceof List) n += ((List<Object>) ((Map<String, Object>) cluster).get("blocks")).size();
            return n;
        }
        return c.equals("businesses") && field.equals("projects_completed") ? projectsDone(r.get("id")) : null;
    }

    /** A business's completed projects (quotations' business_number_of_projects): given to it, or won by its quotation. */
    int projectsDone(Object business) {
        Set<Object> done = new HashSet<>();
        for (Map<String, Object> p : all("projects")) if (String.valueOf(business).equals(String.valueOf(p.get("business_id")))) done.add(p.get("id"));
        for (Map<String, Object> x : all("projectsquotations"))
            if (String.valueOf(business).equals(String.valueOf(x.get("business_id"))) && "approved".equals(x.get("status"))) done.add(x.get("project_id"));
        return done.size();
    }

    /** The record's field, or the field of a record its *_id keys point at (depth hops). */
    Object resolve(String c, Map<String, Object> r, String field, int depth) {
        if (r.containsKey(field)) return r.get(field);
        if (depth == 0) return null;
        for (Map.Entry<String, Object> e : r.entrySet()) {
            String k = e.getKey();
            if (!k.endsWith("_id") || k.equals(field) || e.getValue() == null) continue;
            String target = collectionOfKey(k);
            if (target.equals(c) || !collections.containsKey(target)) continue;
            Map<String, Object> other = get(target, e.getValue());
            if (other != null) {
                Object v = resolve(target, other, field, depth - 1);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static Boolean compare(Object have, String want) {
        if (have == null) return null;
        if (want.startsWith(RANGE)) return within(String.valueOf(have), want.substring(RANGE.length()));
        if (have instanceof List) {
            for (Object x : (List<?>) have) if (String.valueOf(x).equalsIgnoreCase(want)) return true;
            return false;
        }
        // a comma-separated value matches any of its items (status=ended,closed; jobs_applications.status=approved,accepted)
        return String.valueOf(have).equalsIgnoreCase(want) || want.contains(",") && List.of(want.split(",")).contains(String.valueOf(have));
    }

    /** Whether v lies in "from,to", ends included, either end open when empty: numbers by value, else as text, a date-time within a date by its date. */
    private static boolean within(String v, String range) {
        int comma = range.indexOf(',');
        String from = (comma < 0 ? range : range.substring(0, comma)).trim(), to = comma < 0 ? "" : range.substring(comma + 1).trim();
        try {
            java.math.BigDecimal x = new java.math.BigDecimal(v);
            return (from.isEmpty() || x.compareTo(new java.math.BigDecimal(from)) >= 0) && (to.isEmpty() || x.compareTo(new java.math.BigDecimal(to)) <= 0);
        } catch (NumberFormatException text) {
            return v.compareTo(from) >= 0 && (to.isEmpty() || v.substring(0, Math.min(v.length(), to.length())).compareTo(to) <= 0);
        }
    }
}
