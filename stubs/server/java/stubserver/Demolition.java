package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend replacement's rules for a damaged building's stabilisation (repair) estimate:
 * DemolitionCreateActivity, DrawPlanActivity, StabilizationRepairForm and HomeFragment's repair
 * types. Repair types are reference data, stored like any record (POST to TYPES) with their
 * repair_type_attributes and repair_type_line_items. A building's floor plans are the floor_plans
 * of its building in the stored damage assessments (miyamoto/atc-20/assessments); a sketch uploaded
 * for one becomes its image. An estimate (of one assessed building) holds repairs on its floor plans.
 */
final class Demolition {
    static final String BASE = "miyamoto/demolition-assessment/", TYPES = BASE + "stabilization-repair-types",
            ESTIMATES = BASE + "estimates", NEW_ESTIMATE = BASE + "stabilization-estimates",
            REPAIRS = BASE + "stabilization-repairs", LINES = BASE + "repair-type-line-estimate",
            FILES = "miyamoto/atc-20/assessmentfiles", ASSESSMENTS = "miyamoto/atc-20/assessments";
    private final BackendServer server;
    private final Store store;

    Demolition(BackendServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** The rules below, or null when the request is not one of them. */
    BackendServer.Reply route(Req q) {
        String path = String.join("/", q.segs);
        boolean get = q.method.equals("GET"), post = q.method.equals("POST");
        if (get && path.equals(TYPES)) // HomeFragment's batch: data {stabilization_repair_types}
            return ok(Store.map("stabilization_repair_types", views(TYPES, store.all(TYPES))));
        if (get && q.segs.size() == 4 && path.startsWith(BASE + "repair-attributes/")) { // StabilizationRepairForm.initChildren
            Map<String, Object> type = store.get(TYPES, q.segs.get(3));
            return type == null ? BackendServer.reply(404, "No such repair type", null) : ok(Store.map("stabilization_repair_type", server.view(TYPES, type, 1)));
        }
        if (get && q.segs.size() == 4 && path.startsWith(ESTIMATES + "/")) return estimates(q.segs.get(3), q.query.get("assessment_id"));
        if (post && path.equals(NEW_ESTIMATE)) return estimate(q);
        if (post && path.equals(REPAIRS)) return repair(q);
        if (post && path.equals(LINES)) return lines(q);
        if (post && path.equals(REPAIRS + "/duplicate")) return duplicate(q);
        if (post && path.equals(FILES)) return file(q);
        return null;
    }

    private static BackendServer.Reply ok(Object data) {
        return BackendServer.reply(200, BackendServer.OK, data);
    }

    /**
     * POST .../stabilization-estimates {building_id, assessment_id, description} (SingleInputForm's
     * repair comments): a new estimate of an assessed building. data {stabilization_estimate}.
     */
    private BackendServer.Reply estimate(Req q) {
        if (!assessed(q.field("building_id")))
            return BackendServer.reply(400, "No assessed building " + q.field("building_id"), null);
        return BackendServer.reply(201, BackendServer.OK, Store.map("stabilization_estimate", server.view(ESTIMATES, server.create(ESTIMATES, q.fields(), q), 1)));
    }

    /**
     * GET .../estimates/{building id}?assessment_id= (DemolitionCreateActivity): data {estimates},
     * the building's estimates (of that assessment), oldest first, each with building_floor_plans:
     * its floor plans with their repairs.
     */
    private BackendServer.Reply estimates(String building, String assessment) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : where(ESTIMATES, "building_id", building)) {
            if (assessment != null && !assessment.equals(String.valueOf(e.get("assessment_id")))) continue;
            Map<String, Object> v = server.view(ESTIMATES, e, 1);
            List<Object> plans = new ArrayList<>();
            for (Map<String, Object> plan : floorPlans(building)) {
                List<Object> repairs = new ArrayList<>();
                for (Map<String, Object> r : where(REPAIRS, "floor_plan_id", plan.get("id"))) repairs.add(repairView(r));
                plan.put("repairs", repairs);
                plans.add(plan);
            }
            v.put("building_floor_plans", plans);
            out.add(v);
        }
        return ok(Store.map("estimates", out));
    }

    /**
     * POST .../stabilization-repairs (StabilizationRepairForm.postRepair): a repair of a type on a
     * floor plan of an estimate's building, stored as sent (updated when it carries a stored id).
     * data {stabilization_repair}.
     */
    private BackendServer.Reply repair(Req q) {
        Map<String, Object> f = new LinkedHashMap<>(q.fields());
        Map<String, Object> plan = floorPlan(f.get("floor_plan_id"));
        if (plan == null) return BackendServer.reply(400, "No such floor plan", null);
        if (store.get(TYPES, f.get("stabilization_repair_type_id")) == null) return BackendServer.reply(400, "No such repair type", null);
        Map<String, Object> estimate = store.get(ESTIMATES, f.get("stabilization_estimate_id"));
        if (estimate == null || !String.valueOf(estimate.get("building_id")).equals(String.valueOf(plan.get("building_id"))))
            return BackendServer.reply(400, "No estimate " + f.get("stabilization_estimate_id") + " of this floor plan's building", null);
        Object id = f.remove("id");
        Map<String, Object> r = store.get(REPAIRS, id) != null ? server.update(REPAIRS, id, f) : server.create(REPAIRS, f, q);
        return BackendServer.reply(201, BackendServer.OK, Store.map("stabilization_repair", repairView(r)));
    }

    /**
     * POST .../stabilization-repairs/duplicate {stabilization_repair_id, duplicates: [{x, y}]}
     * (DuplicateRepairActivity): a copy of the repair (type, estimate, floor plan, cost, attributes,
     * line estimates) at each point. data {stabilization_repairs}: the copies.
     */
    @SuppressWarnings("unchecked")
    private BackendServer.Reply duplicate(Req q) {
        Map<String, Object> r = store.get(REPAIRS, q.field("stabilization_repair_id"));
        if (r == null) return BackendServer.reply(404, "No such stabilization repair", null);
        List<Object> out = new ArrayList<>();
        for (Object d : list(q.fields().get("duplicates"))) {
            Map<String, Object> f = (Map<String, Object>) Store.copy(r);
            f.put("drawing_x_coordinate", ((Map<String, Object>) d).get("x"));
            f.put("drawing_y_coordinate", ((Map<String, Object>) d).get("y"));
            Map<String, Object> copy = server.create(REPAIRS, f, q);
            for (Map<String, Object> line : where(LINES, "stabilization_repair_id", r.get("id"))) {
                Map<String, Object> l = new LinkedHashMap<>(line);
                l.put("stabilization_repair_id", copy.get("id"));
                server.create(LINES, l, q);
            }
            out.add(repairView(copy));
        }
        return BackendServer.reply(201, BackendServer.OK, Store.map("stabilization_repairs", out));
    }

    /**
     * POST .../repair-type-line-estimate {stabilization_repair_id, line_item_estimates,
     * repair_type_attributes: [{id, value}]} (StabilizationRepairForm.postRepairChildren): the
     * repair's line estimates become these; its attributes (the type's, with the value as
     * pivot.repair_type_attribute_value) are kept on it. data {stabilization_repair_line_estimates}.
     */
    @SuppressWarnings("unchecked")
    private BackendServer.Reply lines(Req q) {
        Map<String, Object> r = store.get(REPAIRS, q.field("stabilization_repair_id"));
        if (r == null) return BackendServer.reply(404, "No such stabilization repair", null);
        for (Map<String, Object> old : where(LINES, "stabilization_repair_id", r.get("id"))) store.delete(LINES, old.get("id"));
        List<Object> out = new ArrayList<>();
        for (Object e : list(q.fields().get("line_item_estimates"))) {
            Map<String, Object> line = new LinkedHashMap<>((Map<String, Object>) e);
            line.put("stabilization_repair_id", r.get("id"));
            line.put("stabilization_estimate_id", r.get("stabilization_estimate_id"));
            out.add(server.view(LINES, server.create(LINES, line, q), 1));
        }
        Map<String, Object> type = store.get(TYPES, r.get("stabilization_repair_type_id"));
        List<Object> attributes = new ArrayList<>();
        for (Object a : list(q.fields().get("repair_type_attributes"))) {
            Object id = ((Map<String, Object>) a).get("id");
            Map<String, Object> attribute = Store.map("id", id);
            for (Object t : list(type == null ? null : type.get("repair_type_attributes")))
                if (String.valueOf(id).equals(String.valueOf(((Map<String, Object>) t).get("id")))) attribute = new LinkedHashMap<>((Map<String, Object>) t);
            attribute.put("pivot", Store.map("repair_type_attribute_value", ((Map<String, Object>) a).get("value")));
            attributes.add(attribute);
        }
        server.update(REPAIRS, r.get("id"), Store.map("repair_type_attributes", attributes));
        return BackendServer.reply(201, BackendServer.OK, Store.map("stabilization_repair_line_estimates", out));
    }

    /**
     * POST miyamoto/atc-20/assessmentfiles (multipart: target_type floor_plan|stabilization_repair,
     * target_primary_key, annotations, lat, lng, file[]; DrawPlanActivity, StabilizationRepairForm):
     * the file is stored as a document and tied to its target. A floor plan's sketch becomes its
     * image, and data is the floor plan; else data is the file record with its file.
     */
    @SuppressWarnings("unchecked")
    private BackendServer.Reply file(Req q) {
        String type = q.field("target_type"), target = q.field("target_primary_key");
        Map<String, Object> plan = "floor_plan".equals(type) ? floorPlan(target) : null;
        if ("floor_plan".equals(type) ? plan == null : !"stabilization_repair".equals(type) || store.get(REPAIRS, target) == null)
            return BackendServer.reply(404, "No such " + type + " " + target, null);
        if (q.uploads.isEmpty()) return BackendServer.reply(400, "No file received", null);
        Object doc = ((List<Object>) server.upload(q).body.get("data")).get(0);
        Map<String, Object> image = image(store.get("documents", doc));
        Map<String, Object> row = server.create(FILES, Store.map("target_type", type, "target_primary_key", target, "file_id", doc,
                "annotations", q.field("annotations"), "lat", q.field("lat"), "lng", q.field("lng")), q);
        if (plan == null) return ok(Store.map("id", row.get("id"), "target_type", type, "target_primary_key", target, "file", image));
        for (Map<String, Object> a : store.all(ASSESSMENTS)) {
            Map<String, Object> building = (Map<String, Object>) Store.copy(a.get("building"));
            boolean changed = false;
            for (Object p : list(building == null ? null : building.get("floor_plans")))
                if (target.equals(String.valueOf(((Map<String, Object>) p).get("id")))) {
                    ((Map<String, Object>) p).putAll(Store.map("image_id", doc, "image", image));
                    changed = true;
                }
            if (changed) store.update(ASSESSMENTS, a.get("id"), Store.map("building", building));
        }
        return ok(floorPlan(target));
    }

    /** A document as Image(JSONObject) reads it (name, type, extension, hash_link, link, mime_type ...). */
    private static Map<String, Object> image(Map<String, Object> d) {
        String name = String.valueOf(d.get("name"));
        return Store.map("id", d.get("id"), "name", name, "type", "image", "size", d.get("size"),
                "extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "", "hash_link", "",
                "link", d.get("link"), "mime_type", d.get("mime_type"), "annotations", d.get("annotations"),
                "created_at", d.get("created_at"), "created_by", d.get("created_by"));
    }

    /** The building's floor plans (copies, with building_id), from its latest stored assessment. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> floorPlans(Object buildingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : store.all(ASSESSMENTS)) {
            Map<String, Object> b = a.get("building") instanceof Map ? (Map<String, Object>) a.get("building") : Store.map();
            if (!String.valueOf(buildingId).equals(String.valueOf(b.get("id")))) continue;
            out.clear();
            for (Object p : list(b.get("floor_plans"))) {
                Map<String, Object> plan = (Map<String, Object>) Store.copy(p);
                plan.putIfAbsent("building_id", b.get("id"));
                out.add(plan);
            }
        }
        return out;
    }

    /** Whether a stored assessment is of this building. */
    @SuppressWarnings("unchecked")
    private boolean assessed(Object buildingId) {
        for (Map<String, Object> a : store.all(ASSESSMENTS))
            if (a.get("building") instanceof Map && String.valueOf(buildingId).equals(String.valueOf(((Map<String, Object>) a.get("building")).get("id")))) return true;
        return false;
    }

    /** The floor plan with this id in any building, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> floorPlan(Object id) {
        for (Map<String, Object> a : store.all(ASSESSMENTS))
            if (a.get("building") instanceof Map)
                for (Map<String, Object> p : floorPlans(((Map<String, Object>) a.get("building")).get("id")))
                    if (String.valueOf(id).equals(String.valueOf(p.get("id")))) return p;
        return null;
    }

    /** A repair as StabilizationRepair.fromJson reads it: its type, line estimates and photos. */
    private Map<String, Object> repairView(Map<String, Object> r) {
        Map<String, Object> v = server.view(REPAIRS, r, 1);
        Map<String, Object> type = store.get(TYPES, r.get("stabilization_repair_type_id"));
        if (type != null) v.put("stabilization_repair_type", server.view(TYPES, type, 0));
        v.put("repair_line_estimates", views(LINES, where(LINES, "stabilization_repair_id", r.get("id"))));
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> f : where(FILES, "target_primary_key", r.get("id")))
            if ("stabilization_repair".equals(f.get("target_type")) && store.get("documents", f.get("file_id")) != null)
                photos.add(Store.map("id", f.get("id"), "file", image(store.get("documents", f.get("file_id")))));
        v.put("documents", photos);
        return v;
    }

    private List<Object> views(String coll, List<Map<String, Object>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) out.add(server.view(coll, r, 1));
        return out;
    }

    private List<Map<String, Object>> where(String coll, String key, Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : store.all(coll)) if (String.valueOf(value).equals(String.valueOf(r.get(key)))) rows.add(r);
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }
}
