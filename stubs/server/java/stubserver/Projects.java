package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backend replacement's rules for projects, quotation requests (tenders) and expressions of
 * interest, and the fields the app's parsers read on them (Projects_Model.fromJson,
 * ProjectQuotationRequestModel.fromJson, Milestones_Model.fromJson).
 * An expression of interest is a record of "expression_of_interest" {project_quotation_request_id,
 * business_id, project_id, status, event_time}; the request keeps the ids of its expressions under
 * the same name, so the list filter ?expression_of_interest.business_id=B (TenderListingFragment)
 * selects the requests a business expressed interest in.
 */
final class Projects {
    static final String EOI = "expression_of_interest";
    private final BackendServer server;
    private final Store store;

    Projects(BackendServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /**
     * A new quotation request (RequestQuoteActivity sends no status) is open for bids, owned by its sender.
     * A new project sent without an owner (CreatingProjectActivityNew/Repair, which then find it by
     * ?user_id=) belongs to its sender.
     */
    void defaults(String coll, Map<String, Object> f) {
        if (coll.equals("projects") && f.get("created_by") != null) f.putIfAbsent("user_id", f.get("created_by"));
        if (!coll.equals("projectsquotationrequests")) return;
        f.putIfAbsent("status", "open");
        if (f.get("created_by") != null) f.putIfAbsent("user_id", f.get("created_by"));
    }

    /** The rules below, or null when the request is not one of them. */
    BackendServer.Reply route(Req q) {
        List<String> s = q.segs;
        if (s.size() == 3 && s.get(0).equals("businesses") && s.get(1).equals("expressinterest") && !q.method.equals("GET"))
            return expressInterest(s.get(2), q.query.get("business_id"));
        if (s.size() == 2 && s.get(0).equals("projects") && s.get(1).equals("updateexpressionofinterest") && !q.method.equals("GET"))
            return answerInterest(q);
        if (s.size() == 3 && s.get(0).equals("projects") && s.get(2).matches("images|videos|documents") && q.method.equals("GET"))
            return server.list("documents", media(s.get(1), s.get(2).substring(0, s.get(2).length() - 1)), q);
        return null;
    }

    /**
     * GET projects/{id}/images|videos|documents (ProjectDetailsActivity, ProjectGalleryImagesFragment,
     * ProjectGalleryVideosFragment, ProjectDocumentsFragment): the uploads (fileuploads/?type=) of that
     * type the project holds, linked by POST projects/{id}/documents {"0": id, ...} or uploaded with its
     * project_id (MilestoneCamera), in the shape Image(JSONObject) and the fragments read by getString.
     */
    private List<Map<String, Object>> media(String projectId, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        for (Map<String, Object> link : store.all("projects_documents"))
            if (projectId.equals(String.valueOf(link.get("project_id")))) ids.add(String.valueOf(link.get("document_id")));
        for (Map<String, Object> d : store.all("documents"))
            if (projectId.equals(String.valueOf(d.get("project_id")))) ids.add(String.valueOf(d.get("id")));
        for (Object id : ids) {
            Map<String, Object> d = store.get("documents", id);
            if (d != null && type.equals(String.valueOf(d.get("type")))) rows.add(mediaView(d));
        }
        return rows;
    }

    private Map<String, Object> mediaView(Map<String, Object> d) {
        Map<String, Object> v = server.view("documents", d, 1);
        String name = String.valueOf(d.get("name"));
        v.putAll(Store.map("file_name", name, "extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "",
                "hash_link", "", "size", String.valueOf(d.get("size")), "notes", d.get("notes") == null ? "" : d.get("notes")));
        return v;
    }

    /**
     * PATCH businesses/expressinterest/{request id}/?business_id=B (ProjectUtils.sendInterestRequest):
     * the business asks to bid on an open request; its expression waits ("unknown") for the
     * customer's answer. A second one from the same business is refused.
     */
    @SuppressWarnings("unchecked")
    private BackendServer.Reply expressInterest(String requestId, String businessId) {
        Map<String, Object> request = store.get("projectsquotationrequests", requestId);
        if (request == null) return BackendServer.reply(404, "No such quotation request", null);
        if (store.get("businesses", businessId) == null) return BackendServer.reply(400, "Log in as a business to express interest", null);
        if (!"open".equals(String.valueOf(request.get("status")))) return BackendServer.reply(409, "This request is not open for bids", null);
        if (expression(requestId, businessId) != null) return BackendServer.reply(409, "Interest already expressed", null);
        Map<String, Object> e = store.insert(EOI, Store.map("project_quotation_request_id", request.get("id"),
                "business_id", Long.parseLong(businessId), "project_id", request.get("project_id"), "status", "unknown", "event_time", Store.now()));
        List<Object> ids = request.get(EOI) instanceof List ? new ArrayList<>((List<Object>) request.get(EOI)) : new ArrayList<>();
        ids.add(e.get("id"));
        store.update("projectsquotationrequests", requestId, Store.map(EOI, ids));
        return BackendServer.reply(200, BackendServer.OK, e.get("id"));
    }

    /**
     * PATCH projects/updateexpressionofinterest {project_quotation_request_id, business_id, new_status}
     * (ViewCustomerInterestActivity, ProjectUtils.updateExpressionRequest): the request's owner
     * approves or rejects a business's expression of interest.
     */
    private BackendServer.Reply answerInterest(Req q) {
        Map<String, Object> request = store.get("projectsquotationrequests", q.field("project_quotation_request_id"));
        Map<String, Object> e = request == null ? null : expression(String.valueOf(request.get("id")), q.field("business_id"));
        if (e == null) return BackendServer.reply(404, "No such expression of interest", null);
        Object me = server.currentUser(q);
        if (me != null && !String.valueOf(me).equals(String.valueOf(request.get("user_id"))) && !String.valueOf(me).equals(String.valueOf(request.get("created_by"))))
            return BackendServer.reply(403, "Only the request's owner answers expressions of interest", null);
        String status = q.field("new_status");
        if (status == null || !status.matches("approved|rejected|private_invite")) return BackendServer.reply(400, "Unknown status", null);
        return BackendServer.reply(200, BackendServer.OK, store.update(EOI, e.get("id"), Store.map("status", status, "event_time", Store.now())).get("id"));
    }

    private Map<String, Object> expression(String requestId, String businessId) {
        for (Map<String, Object> e : store.all(EOI))
            if (requestId.equals(String.valueOf(e.get("project_quotation_request_id"))) && String.valueOf(businessId).equals(String.valueOf(e.get("business_id"))))
                return e;
        return null;
    }

    /** Adds what the app's parsers read to a projects, quotation request or milestone record being answered. */
    void view(String coll, Map<String, Object> out, int depth) {
        if (coll.equals("projects")) {
            out.put("project_id", out.get("id"));
            owner(out);
            out.put("expression_of_interest_data", expressions("project_id", out.get("id")));
        } else if (coll.equals("projectsquotationrequests")) {
            Map<String, Object> project = store.get("projects", out.get("project_id"));
            if (project != null) {
                out.putIfAbsent("project_name", project.get("name"));
                if (depth > 0) out.putIfAbsent("project", server.view("projects", project, depth - 1));
            }
            owner(out);
            out.putIfAbsent("documents", new ArrayList<>());
            List<Object> events = expressions("project_quotation_request_id", out.get("id")), businesses = new ArrayList<>();
            for (Object o : events) {
                Map<String, Object> b = store.get("businesses", ((Map<?, ?>) o).get("business_id"));
                if (b != null) businesses.add(server.view("businesses", b, 0));
            }
            out.put("expression_of_interest_data", events);
            out.put("businesses_expressing_interest", businesses);
            out.remove(EOI);
        } else if (coll.equals("milestones")) {
            Map<String, Object> project = store.get("projects", out.get("project_id")), biz = store.get("businesses", out.get("business_id"));
            if (project != null) out.putIfAbsent("project_name", project.get("name"));
            if (biz != null) out.putIfAbsent("business_name", biz.get("name"));
            out.putIfAbsent("boq", new ArrayList<>()); // its bill of quantities (ViewActiveWorkActivity reads "boq"): none stored, none listed
            List<Object> evidence = new ArrayList<>(); // its evidence photos (MilestoneCamera's uploads), as Milestones_Model reads "images"
            for (Map<String, Object> d : store.all("documents"))
                if (String.valueOf(out.get("id")).equals(String.valueOf(d.get("milestone_id"))) && "image".equals(d.get("type"))) evidence.add(mediaView(d));
            out.put("images", evidence);
        }
    }

    /** The owner's names, as the customer name is read. */
    private void owner(Map<String, Object> out) {
        Map<String, Object> u = store.get("users", out.get("user_id"));
        if (u != null) for (String k : new String[]{"first_name", "surname", "last_name"}) out.putIfAbsent(k, u.get(k) == null ? "" : u.get(k));
    }

    private List<Object> expressions(String key, Object id) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : store.all(EOI))
            if (String.valueOf(id).equals(String.valueOf(e.get(key)))) out.add(Store.copy(e));
        return out;
    }
}
