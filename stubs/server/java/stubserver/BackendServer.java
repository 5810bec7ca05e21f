/*
 * Stand-in for the app's REST backend, which can't be had: a small working server on this
 * machine's loopback interface. It keeps what the app sends in one generic store (Store) and
 * answers reads from it, in the envelope the app's parsing code reads:
 *   {"status_code": 200, "status_message": "OK", "message": "OK", "error": 0, "data": ...}
 * (AppConfig.isResponseGoodToProceed* and responseNotGoodToProceedReason read status_code,
 * status_message, message and error; errors also come with that HTTP status). Passwords and PINs
 * are stored as salted SHA-256 and checked against what was registered. A few rules the app relies
 * on (log-in, sign-up, the users check, password reset, roles of a user, businesses and their
 * owners, the batched list query, file uploads, milestones' status history, quotations' bill of
 * quantities, notifications, chats, damage assessments, job applications and workers, supplier
 * quotations and search, a category's product options and a product's attribute options, bank accounts, loans, reviews by type, business documents, staff,
 * registration checks) sit on top of the generic
 * list/create/read/update/delete, each naming the app caller it serves. Wallets, payments and
 * the checkout gateway of the bundled payment SDK are in Payments: every payment stays pending
 * (not completed) unless a test calls {@link #markPaid}.
 *
 * The app's environment URL (SessionManager) is baseUrl(), "http://127.0.0.1:PORT/": AppConfig
 * appends "login", "signup", "users/42" ... to it, and media links are absolute URLs on it.
 * Tests and the start command run it in the app's process, where its HTTP functions (ChatFunctions,
 * under functionsUrl()) reach the app's Realtime Database replacement.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String OK = "OK";

    /** Servers started and not stopped, for {@link #markPaid}. */
    private static final List<BackendServer> RUNNING = new CopyOnWriteArrayList<>();
    private final Store store = new Store();
    private final Payments payments = new Payments(this, store);
    private final Projects projects = new Projects(this, store);
    private final Jobs jobs = new Jobs(this, store);
    private final Demolition demolition = new Demolition(this, store);
    private final ChatFunctions functions = new ChatFunctions(); // the app's HTTP functions, under /functions/
    /** Session token handed out at log-in -> user id. */
    private final Map<String, Object> tokens = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    /**
     * Milliseconds each answer waits, as over a real network, so a screen lays out before its data
     * arrives (0: none); lowering it releases the answers already waiting.
     */
    public volatile long latencyMillis;

    private BackendServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.createContext("/functions/", functions::handle);
        String host = loopback.getHostAddress();
        baseUrl = "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + http.getAddress().getPort() + "/";
    }

    /** Starts on the loopback interface, 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            RUNNING.add(s);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The environment URL to give the app: "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return baseUrl;
    }

    /** The functions URL to give the app (SessionManager.setFunctionsUrl). */
    public String functionsUrl() {
        return baseUrl + "functions/";
    }

    public void stop() {
        functions.stop();
        RUNNING.remove(this);
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of a collection's stored records, as kept (secrets only as *_hash/*_salt). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> records(String collection) {
        synchronized (store) {
            return (List<Map<String, Object>>) Store.copy(store.all(collection));
        }
    }

    /**
     * FOR TESTS ONLY, standing in for a payment provider's confirmation: nothing in the server or
     * the app calls it, so without it every payment stays pending. Marks the payment (or checkout
     * bill) with this reference (or id) paid in every running server, and what it paid for takes
     * effect (a milestone approved, an insurance purchase active). Returns whether one was found.
     */
    public static boolean markPaid(String reference) {
        boolean found = false;
        for (BackendServer s : RUNNING)
            synchronized (s.store) {
                found |= s.payments.markPaid(reference);
            }
        return found;
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend replacement listening at " + s.baseUrl());
    }

    // ---- HTTP plumbing ----

    static final class Reply {
        /** The HTTP status: status_code, but for soft refusals. */
        int http;
        final Map<String, Object> body;
        byte[] raw;
        String mime;

        Reply(int status, Map<String, Object> body) {
            this.http = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < latencyMillis; ) Thread.sleep(10);
            String host = ex.getRequestHeaders().getFirst("Host");
            Req q = Req.of(ex.getRequestMethod(), ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()),
                    host == null ? baseUrl : "http://" + host + "/");
            ex.getRequestHeaders().forEach((k, v) -> q.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            q.parseBody(ex.getRequestBody().readAllBytes(), q.headers.get("content-type"));
            synchronized (store) {
                reply = dispatch(q);
            }
        } catch (RuntimeException e) {
            reply = reply(500, "Server error: " + e, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = reply(503, "Server stopping", null);
        }
        byte[] out = reply.raw != null ? reply.raw : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.mime : "application/json; charset=utf-8");
        // 204 goes out as HTTP 200: the app's requests need a body to parse (status_code says 204)
        ex.sendResponseHeaders(reply.http == 204 ? 200 : reply.http, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Reply reply(int code, String message, Object data) {
        return new Reply(code, Store.map("status_code", code, "status_message", message, "message", message,
                "error", code < 300 ? 0 : 1, "data", data));
    }

    /** A refusal the app reads in its response listener: status_code code, error 1, HTTP status http. */
    static Reply soft(int http, int code, String message, Object data) {
        Reply r = reply(code, message, data);
        r.body.put("error", 1);
        r.http = http;
        return r;
    }

    private static boolean isId(String s) {
        return s.matches("-?\\d{1,19}");
    }

    // ---- routing ----

    private Reply dispatch(Req q) {
        List<String> s = q.segs;
        String m = q.method;
        if (s.isEmpty()) return reply(200, OK, null);
        Reply part = projects.route(q);
        if (part != null) return part;
        if ((part = demolition.route(q)) != null) return part; // stabilisation estimates
        switch (s.get(0)) {
            case "login": if (m.equals("POST")) return login(q); break;
            case "signup": if (m.equals("POST")) return signup(q); break;
            case "userschecker": return usersCheck(q);
            case "passwordreset": if (m.equals("POST")) return s.size() == 1 ? requestReset(q) : applyReset(q, s.get(1)); break;
            case "list": if (m.equals("POST")) return batch(q); break;
            case "files": if (s.size() == 2) return s.get(1).equals(DEFAULT_AVATAR) ? defaultAvatar() : file(s.get(1)); break;
            case "fileuploads": if (m.equals("POST")) return upload(q); break;
            case "wallet": if (s.size() >= 3 && s.get(1).equals("balance")) return wallet("users", s.get(2), q); break;
            case "payments": case "ipay": case "paypal": case "rave":
                if (m.equals("POST")) return payments.pay(q, String.join("/", s), entries(q));
                if (s.size() == 3 && s.get(1).equals("simtoolkit")) return payments.accountRef(s.get(2));
                if (s.size() >= 2 && !isId(s.get(1))) return list("payments", store.filter("payments", payments.paid(String.join("/", s)), q.query), q);
                break;
            case "insurance":
                if (s.size() == 2 && m.equals("POST") && s.get(1).matches("(group-)?purchases")
                        || s.size() == 4 && s.get(1).equals("purchases") && s.get(3).equals("renew")) return payments.insurance(q, s);
                if (s.size() == 2 && s.get(1).equals("claims") && m.equals("POST")) return payments.claim(q);
                if (s.size() == 2 && s.get(1).equals("purchases") && m.equals("GET")) { // policies: the paid purchases
                    List<Map<String, Object>> rows = new ArrayList<>(store.find("insurance/purchases", q.query));
                    rows.removeIf(p -> "pending_payment".equals(p.get("status")));
                    return list("insurance/purchases", rows, q);
                }
                if (s.size() == 4 && s.get(3).equals("coverage") && store.get("insurance/purchases", s.get(2)) != null) // InsuranceClaimActivity
                    return reply(200, OK, view("insurance/purchases", store.get("insurance/purchases", s.get(2)), 1));
                break;
            case "funder":
                if (s.size() == 4 && s.get(1).equals("stubloan") && m.equals("POST")) return stubLoan(s.get(2), s.get(3), q);
                if (s.size() == 2 && s.get(1).equals("approvalrequestspendingwithdrawal")) return payments.pendingWithdrawal(q);
                break;
            case "bankaccounts": if (s.size() == 2 && s.get(1).equals("withimage") && m.equals("POST")) return bankAccount(q); break;
            case "productsearch": { // SearchActivity: data {product_options, skus} matching ?Search=
                Map<String, String> f = Map.of("search", q.query.getOrDefault("Search", ""));
                return reply(200, OK, Store.map("product_options", views("productoptions", store.find("productoptions", f)),
                        "skus", views("skus", store.find("skus", f))));
            }
            case "suppliermodule": { Reply r = supplier(q); if (r != null) return r; break; }
            case "skus":
                if (s.size() == 3 && m.equals("GET") && (s.get(1).equals("hardware") || s.get(2).equals("summary"))) return skus(q);
                if (s.size() == 4 && m.equals("GET") && s.get(1).equals("attributeoptions") && s.get(2).equals("product")) return attributeOptions(s.get(3));
                break;
            case "productcategories": if (s.size() == 2 && m.equals("GET") && s.get(1).equals("withoptions")) return categoryOptions(q); break;
            case "identity-uat": case "transaction-uat": case "transaction": case "V47form": return payments.gateway(q);
            case "messages": if (s.size() == 1) return messages(q); break;
            case "timesheet": case "timesheets": { Reply r = jobs.timesheet(q); if (r != null) return r; break; } // Jobs
            case "jobapplications":
                if (s.size() == 2 && s.get(1).equals("jobs") && m.equals("GET")) return jobs.jobsOfWorker(q);
                if (s.size() == 2 && s.get(1).equals("directlyhireworker") && m.equals("POST")) return jobs.directHire(q);
                break;
            case "favoriteusers":
                if (s.size() == 2 && s.get(1).equals("knownstaff")) return jobs.knownStaff(q);
                if (s.size() == 1 && m.equals("GET")) return jobs.favorites(q);
                if (s.size() == 1 && m.equals("DELETE")) return jobs.unfavorite(q); // ListWorkersFragment's heart on a favourite
                break;
            case "usersbusinesses": if (s.size() == 2 && s.get(1).equals("forcurrentbusiness")) return jobs.staff(q); break;
            case "usernotifications":
                if (s.size() == 2 && m.equals("GET")) return list("notifications", newestFirst(where("notifications", "user_id", s.get(1))), q);
                break;
            case "notifications": if (s.size() == 1 && m.equals("PATCH")) return readAll(q); break;
            case "developments": if (m.equals("GET") && s.size() >= 2 && s.get(1).equals("summary")) return developmentSummary(q, s.contains("staff")); break;
            case "advertising": if (m.equals("GET")) { Reply r = adverts(s); if (r != null) return r; } break;
            case "miyamoto":
                if (s.size() == 2 && s.get(1).equals("stats") && m.equals("GET")) return miyamotoStats(q);
                if (String.join("/", s).equals("miyamoto/checklistupdatebulk") && m.equals("POST")) return checklistUpdates(q);
                if (String.join("/", s).equals("miyamoto/atc-20/assessments") && m.equals("GET")) return assessments(q); break;
            case "reviews": if (s.size() == 1 && m.equals("GET") && !q.query.containsKey("type")) return reviewsByType(q); break;
            case "documents": // ContractorProfileActivity.fetchDocuments: documents/public/businesses/{id}
                if (s.size() == 4 && s.get(1).equals("public") && s.get(2).equals("businesses") && m.equals("GET")) return publicDocuments(s.get(3), q);
                break;
            default:
        }
        if (s.size() == 3 && s.get(0).equals("projects") && s.get(1).equals("update") && isId(s.get(2)))
            return recordOp("projects", s.get(2), q); // PATCH projects/update/{id}: ProjectEditActivity's changed fields
        if (s.contains("null")) return reply(404, "No such record: the URL holds a null id", null);
        int i = 0;
        while (i < s.size() && !isId(s.get(i))) i++;
        if (i == 0) return reply(404, "Not found", null);
        String coll = Store.collection(String.join("/", s.subList(0, i)));
        if (i == s.size()) {
            if (m.equals("GET") && coll.equals("jobs")) return list(coll, jobs.find(q), q);
            if (m.equals("GET")) return list(coll, store.find(coll, q.query), q);
            if (m.equals("POST") && coll.equals("businesses")) return createBusiness(q);
            if (m.equals("POST")) return createAll(coll, q);
            return reply(405, "Method not allowed", null);
        }
        String id = s.get(i);
        if (coll.equals("payments") && !m.equals("GET")) return reply(405, "A payment changes only by its provider's confirmation", null);
        if (coll.equals("milestones") && !m.equals("GET") && ("approved".equals(q.field("status")) || s.contains("approval")))
            return payments.approveMilestone(id, q);
        if (i == s.size() - 1) return recordOp(coll, id, q);
        String sub = s.get(i + 1);
        String subId = i + 2 < s.size() && isId(s.get(i + 2)) ? s.get(i + 2) : null;
        if (coll.equals("users") && sub.equals("roles") && m.equals("POST")) return addRole(id, q);
        if (coll.equals("businesses") && sub.equals("users") && m.equals("POST") && q.fields().get("user") instanceof Map) return addStaff(id, q);
        if (coll.equals("businesses") && sub.matches("ncaverification|rfmbverification") && m.equals("PUT")) return verifyBusiness(id, sub.substring(0, sub.length() - 12));
        if (coll.equals("users") && sub.equals("passwordreset")) return setPassword(id, q);
        if (coll.equals("businesses") && sub.equals("walletbalance")) return wallet("businesses", id, q);
        if (coll.equals("businesses") && sub.equals("lenders") && m.equals("GET")) return payments.lenders(id, q);
        if (sub.equals("payments") && m.equals("POST") && coll.equals("jobs")) return payments.pay(q, "jobs/" + id + "/payments", entries(q));
        if (sub.equals("payments") && m.equals("GET") && coll.matches("users|businesses|jobs")) return payments.statement(coll, id, q);
        if (coll.equals("users") && sub.equals("unreadnotifications")) return unread(id);
        if (coll.equals("jobs") && sub.equals("workers") && m.equals("GET")) return payments.workers(id, q);
        if (coll.equals("jobs") && sub.equals("timesheetapproval")) return approveTimesheets(q);
        if (coll.equals("suppliermodule/quotation") && sub.equals("userquotes")) return userQuotes(id, q);
        if (coll.equals("notifications") && sub.equals("read") && store.get(coll, id) != null)
            return reply(200, OK, view(coll, update(coll, id, Store.map("status", "read", "read_at", Store.now())), 1));
        return nested(coll, id, sub, subId, q);
    }

    private Reply recordOp(String coll, String id, Req q) {
        Map<String, Object> r = store.get(coll, id);
        if (r == null) return reply(404, "No such record in " + coll, null);
        switch (q.method) {
            case "GET":
                return reply(200, OK, view(coll, r, 2));
            case "DELETE": // a job application is recalled (JobListingFragment, ApplicationsListingFragment)
                if (coll.equals("jobapplications")) return reply(200, OK, view(coll, update(coll, id, Store.map("status", "recalled")), 2));
                store.delete(coll, id);
                return reply(204, OK, null);
            default: // PUT, PATCH, POST: update with what was sent
                return reply(200, OK, view(coll, update(coll, id, q.fields()), 2));
        }
    }

    /** List answer: data is the page of records, count the number that matched; count=true gives just the number. */
    Reply list(String coll, List<Map<String, Object>> rows, Req q) {
        if ("true".equalsIgnoreCase(q.query.get("count"))) return reply(200, OK, rows.size());
        int offset = num(q.query.get("offset"), 0), limit = num(q.query.get("limit"), Integer.MAX_VALUE);
        if (q.query.containsKey("page") && limit != Integer.MAX_VALUE) offset = Math.max(0, num(q.query.get("page"), 1) - 1) * limit;
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < rows.size() && page.size() < limit; i++) page.add(view(coll, rows.get(i), 2));
        Reply r = reply(200, OK, page);
        r.body.put("count", rows.size());
        return r;
    }

    private static int num(String s, int dflt) {
        try {
            return s == null ? dflt : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    Map<String, Object> create(String coll, Map<String, Object> fields, Req q) {
        Map<String, Object> f = new LinkedHashMap<>(fields);
        Object me = currentUser(q);
        if (me != null && !f.containsKey("created_by")) f.put("created_by", me);
        projects.defaults(coll, f);
        if (coll.equals("jobapplications")) { // JobDetailsActivity.applyJob sends just the job_id: the applicant applies
            f.putIfAbsent("user_id", me);
            f.putIfAbsent("status", "applied");
        }
        if (coll.matches("projects|projectsquotationrequests")) return projectLinks(coll, store.insert(coll, f));
        if (coll.equals("milestones") && f.get("status") != null)
            f.put("status_lifecycle", new ArrayList<>(List.of(Store.map("status", f.get("status"), "event_time", Store.now()))));
        return store.insert(coll, f);
    }

    /** Create answers that carry the new record under "updates" (ProjectCreationActivity, SubmitQuoteActivity). */
    private static final Map<String, String> UPDATE_NAMES = Map.of("projects", "project", "projectsquotations", "projectquotations");

    /**
     * A new project's services and sections (ids, as ProjectCreationActivity sends them) become
     * its project-service / project-section records (ID.ProjectService 430, ID.ProjectSection 440),
     * which a project's answer lists (projectItems); a quotation request's (project-service ids,
     * RequestQuoteActivity) its request-service / request-section records (480, 490, requestView).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> projectLinks(String coll, Map<String, Object> p) {
        boolean project = coll.equals("projects");
        for (String kind : new String[]{"service", "section"})
            if (p.get(kind + "s") instanceof List)
                for (Object id : (List<Object>) p.get(kind + "s"))
                    store.insert(coll + "_" + kind + "s", Store.map(project ? "project_id" : "request_id", p.get("id"),
                            (project ? "" : "project_") + kind + "_id", Long.parseLong(digits(id))));
        return p;
    }

    /**
     * POST miyamoto/checklistupdatebulk {checklist_updates: [...]} (ReportCreationActivity): each
     * update of a report's checklist items is stored; data is the list of new updates, which
     * ChecklistUpdate.fromJSON reads (their tracker ties each to the photos sent next).
     */
    @SuppressWarnings("unchecked")
    private Reply checklistUpdates(Req q) {
        Object given = q.fields().get("checklist_updates");
        if (!(given instanceof List)) return reply(400, "checklist_updates is required", null);
        List<Object> out = new ArrayList<>();
        for (Object u : (List<Object>) given)
            if (u instanceof Map) out.add(view("miyamoto/checklistupdates", create("miyamoto/checklistupdates", (Map<String, Object>) u, q), 1));
        return reply(201, OK, out);
    }

    /**
     * A quotation request as ProjectQuotationRequestModel.fromJson reads it (SubmitQuoteActivity):
     * request_id, the project (and its name), the owner's user_id and names, and its services and
     * sections as {projects_quotation_request_service_id, project_service_id, name, localized_name, featured_image_link}.
     */
    private void requestView(Map<String, Object> r) {
        r.put("request_id", r.get("id"));
        Map<String, Object> project = store.get("projects", r.get("project_id")), owner = store.get("users", r.get("created_by"));
        if (project != null) {
            r.put("project", view("projects", project, 1));
            r.putIfAbsent("project_name", project.get("name"));
        }
        if (owner != null) for (String k : new String[]{"first_name", "last_name"}) r.putIfAbsent(k, owner.get(k));
        if (owner != null) r.putIfAbsent("user_id", owner.get("id"));
        for (String kind : new String[]{"service", "section"}) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> link : where("projectsquotationrequests_" + kind + "s", "request_id", r.get("id"))) {
                Map<String, Object> ps = store.get("projects_" + kind + "s", link.get("project_" + kind + "_id"));
                Map<String, Object> named = ps == null ? Store.map() : store.get(kind + "s", ps.get(kind + "_id"));
                if (named == null) named = Store.map();
                items.add(Store.map("projects_quotation_request_" + kind + "_id", link.get("id"), "project_" + kind + "_id", link.get("project_" + kind + "_id"),
                        "name", named.get("name"), "localized_name", named.getOrDefault("localized_name", named.get("name")),
                        "featured_image_link", named.get("featured_image_link")));
            }
            if (!items.isEmpty()) r.put(kind + "s", items);
        }
    }

    /** A project's services and sections as Projects_Model reads them: {id, project_id, service_id|section_id, name, localized_name, featured_image_link}. */
    private void projectItems(Map<String, Object> p) {
        for (String kind : new String[]{"service", "section"}) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> link : where("projects_" + kind + "s", "project_id", p.get("id"))) {
                Map<String, Object> item = new LinkedHashMap<>(link), named = store.get(kind + "s", link.get(kind + "_id"));
                if (named != null) for (String k : new String[]{"name", "featured_image_link"}) item.put(k, named.get(k));
                item.put("localized_name", named == null ? null : named.getOrDefault("localized_name", named.get("name")));
                items.add(item);
            }
            if (!items.isEmpty() || !(p.get(kind + "s") instanceof List)) p.put(kind + "s", items);
        }
    }

    /** Create answers whose data is the new record (JobCreationActivity: Jobs_Model, AddCertificationActivity: Certification, ReportCreationActivity: Report). */
    private static final Set<String> RECORD_ANSWERS = Set.of("jobs", "certifications", "miyamoto/report");

    /**
     * POST to a collection: data is the new id, or the new ids when the body is a JSON array
     * (ProjectUtils.approvePendingMilestoneRequests and ProcessingPaymentFragmentMPESA post
     * FUNDER_URL()/fundswithdrawalrequests as one).
     */
    @SuppressWarnings("unchecked")
    private Reply createAll(String coll, Req q) {
        if (q.body instanceof List) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> e : entries(q)) ids.add(create(coll, e, q).get("id"));
            return reply(201, OK, ids);
        }
        Map<String, Object> r = create(coll, q.fields(), q);
        Reply reply = reply(201, OK, RECORD_ANSWERS.contains(String.join("/", q.segs)) ? view(coll, r, 2) : r.get("id"));
        if (UPDATE_NAMES.containsKey(coll)) reply.body.put("updates", Store.map(UPDATE_NAMES.get(coll), view(coll, r, 2)));
        return reply;
    }

    /** The body's objects: each of a JSON array, or the one object. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Req q) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!(q.body instanceof List)) out.add(q.fields());
        else for (Object o : (List<Object>) q.body) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    /**
     * Stores fields onto a record. A milestone's status change is appended to its
     * status_lifecycle [{status, event_time}] (PUT milestones/{id} {status: ongoing} of
     * ProjectUtils.startMilestone, .../rejection, an approval when paid), which
     * MilestoneDetailActivity shows.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> update(String coll, Object id, Map<String, Object> fields) {
        Map<String, Object> r = store.get(coll, id), f = new LinkedHashMap<>(fields);
        if (r != null && coll.equals("milestones") && f.get("status") != null && !f.get("status").equals(r.get("status"))) {
            List<Object> life = r.get("status_lifecycle") instanceof List ? new ArrayList<>((List<Object>) r.get("status_lifecycle")) : new ArrayList<>();
            life.add(Store.map("status", f.get("status"), "event_time", Store.now()));
            f.put("status_lifecycle", life);
        }
        return store.update(coll, id, f);
    }

    private List<Map<String, Object>> where(String coll, String key, Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : store.all(coll)) if (String.valueOf(value).equals(String.valueOf(r.get(key)))) rows.add(r);
        return rows;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        java.util.Collections.reverse(out);
        return out;
    }

    /**
     * /A/{id}/B[/{bid}]: rows of B that belong to A's record {id}, through the link table "A_B"
     * (users_skills, businesses_skills ...), B's own a_id key, or any record joining both
     * (e.g. usersbusinesses for /businesses/{id}/users). Writes go to the link table.
     */
    private Reply nested(String coll, String id, String sub, String subId, Req q) {
        String b = Store.collection(sub), link = coll + "_" + b;
        String key = Store.singular(coll) + "_id", bKey = Store.singular(b) + "_id";
        if (subId != null && !q.method.equals("POST")) {
            String target = store.get(link, subId) != null ? link : b;
            if (q.method.equals("DELETE") && store.get(target, subId) == null) {
                // DELETE jobs/{id}/supervisor/{user id} (SupervisorListingFragment): the links naming that id go
                int n = 0;
                for (Map<String, Object> r : new ArrayList<>(store.all(link)))
                    if (id.equals(String.valueOf(r.get(key))) && r.containsValue(Long.parseLong(subId)) && store.delete(link, r.get("id"))) n++;
                return n == 0 ? reply(404, "No such link", null) : reply(204, OK, null);
            }
            return recordOp(target, subId, q);
        }
        if (q.method.equals("GET")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            Set<Object> seen = new LinkedHashSet<>();
            for (String c : new ArrayList<>(store.names()))
                for (Map<String, Object> r : store.all(c)) {
                    if (!id.equals(String.valueOf(c.equals(b) ? store.resolve(c, r, key, 1) : r.get(key)))) continue;
                    Map<String, Object> target = c.equals(b) || r.get(bKey) == null ? null : store.get(b, r.get(bKey));
                    Map<String, Object> row = c.equals(b) ? r : target != null ? target : c.equals(link) ? r : null;
                    if (row != null && seen.add(row.get("id"))) rows.add(row);
                }
            return list(b, store.filter(b, rows, q.query), q);
        }
        Map<String, Object> f = q.fields();
        if (!q.method.equals("POST")) {
            // PUT /A/{id}/<action> (HomeFragment's /users/{uid}<recordActivityUrl>, verifications):
            // the fields go onto A's record; a user's last_active_at is touched
            Map<String, Object> parent = store.get(coll, id);
            if (parent == null) return reply(404, "No such record in " + coll, null);
            Map<String, Object> put = new LinkedHashMap<>(f);
            if (coll.equals("users")) put.put("last_active_at", Store.now());
            if (sub.matches("acceptance|rejection")) put.putIfAbsent("status", sub.equals("acceptance") ? "accepted" : "rejected");
            return reply(200, OK, view(coll, update(coll, id, put), 2));
        }
        Object last = null;
        if (!f.isEmpty() && f.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
            // {"0": "<skill id>", "1": ...} as SelectionFragment.saveSkills posts: one link per id
            for (Object v : f.values()) last = create(link, Store.map(key, id, bKey, v), q).get("id");
        } else {
            Map<String, Object> row = new LinkedHashMap<>(f);
            row.put(key, id);
            last = create(link, row, q).get("id");
        }
        return reply(201, OK, last);
    }

    // ---- views: what the app reads back ----

    /** A record as answered: secrets left out, lists of role/permission/skill ids expanded, document ids given their links. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(String coll, Map<String, Object> r, int depth) {
        Map<String, Object> out = (Map<String, Object>) Store.copy(r);
        out.keySet().removeIf(k -> k.endsWith("_hash") || k.endsWith("_salt"));
        for (String c : new String[]{"roles", "permissions", "skills"}) {
            if (!(out.get(c) instanceof List) || depth == 0) continue;
            List<Object> expanded = new ArrayList<>();
            for (Object x : (List<Object>) out.get(c)) {
                Map<String, Object> target = x instanceof Map ? null : store.get(c, x);
                expanded.add(target == null ? x : view(c, target, depth - 1));
            }
            out.put(c, expanded);
        }
        for (String doc : new String[]{"avatar", "featured_image", "check_image"}) {
            Map<String, Object> d = out.get(doc) == null ? null : store.get("documents", out.get(doc));
            if (d != null) out.put(doc + "_url", d.get("link"));
        }
        if (coll.equals("users")) userView(out, depth);
        if (coll.equals("wallet")) payments.balances(out);
        if (coll.equals("payments")) { // a statement row of Statement_List_Model (getObject(..).toString() needs both codes)
            out.put("payment_id", out.get("id"));
            out.putIfAbsent("transaction_code", out.get("reference"));
            out.putIfAbsent("gateway_code", out.get("reference"));
            out.putIfAbsent("commission", 0); // the transaction charge (Statement_List_Model: getTransactionCharge)
            payments.parties(out);
        }
        if (coll.equals("bankaccounts") && store.get("banks", out.get("bank_id")) != null) out.put("bank", view("banks", store.get("banks", out.get("bank_id")), 0));
        if (coll.equals("insurance/purchases")) out.put("coverage", views("insurance/coverage", where("insurance/coverage", "insurance_offering_id", out.get("insurance_offering_id"))));
        if (coll.equals("jobapplications") && depth > 0) applicationView(out, depth);
        if (coll.equals("jobs")) jobs.view(out);
        if (coll.equals("businesses")) // Businesses_Model.fromJson unboxes these (Utils.getBoolean is null when absent)
            for (String k : new String[]{"is_business", "is_archived", "is_nca_verified"}) out.putIfAbsent(k, k.equals("is_business"));
        if (coll.equals("businesses")) // UserAccountsSwitchingFragment reads these with getString
            for (String k : new String[]{"name", "description", "email_address", "featured_image_url", "phone_no", "physical_address"}) out.putIfAbsent(k, "");
        if (coll.equals("projectsquotations")) quotationView(out);
        if (coll.equals("projects")) projectItems(out);
        if (coll.equals("projectsquotationrequests")) requestView(out);
        projects.view(coll, out, depth);
        if (coll.equals("notifications")) notificationView(out);
        if (coll.equals("messages")) for (String side : new String[]{"sender", "receiver"}) partyNames(out, side);
        if (coll.equals("reviews")) { // ReviewsFragment's rows (Reviews_Model.fromJson): the business reviewed and who rated
            Map<String, Object> b = store.get("businesses", out.get("business_id"));
            out.putIfAbsent("business_name", b == null ? "" : b.get("name"));
            out.putIfAbsent("rater_user_id", out.get("created_by"));
            partyNames(out, "rater");
        }
        return out;
    }

    /**
     * The user object of the log-in answer and of /users/{id}: PINFragment.processLoginData,
     * SelectionFragment.retrieveExtras, AddUserAccountActivity.logInFromNormalLogin and
     * UserAccountsSwitchingFragment read uuid, names, email_address, phone_no, avatar*, referral_code,
     * country_name, currency_code, spoken_language, roles[{id, name, permissions}] and
     * businesses[{id, name, roles[...]}] (getString throws on absent keys, so they are always there);
     * HomeFragment.processWorkerProfile reads worker_profile.duration_worked; RequestContacts the
     * wallets (the user's and its businesses').
     */
    private void userView(Map<String, Object> u, int depth) {
        u.put("uuid", u.get("id"));
        for (String k : new String[]{"first_name", "last_name", "surname", "email_address", "phone_no", "avatar_url",
                "avatar_default", "referral_code", "spoken_language"})
            if (u.get(k) == null) u.put(k, "");
        if (text(u.get("avatar_default")).isEmpty()) u.put("avatar_default", baseUrl + "files/" + DEFAULT_AVATAR); // every user's default picture
        if (!(u.get("roles") instanceof List)) u.put("roles", new ArrayList<>());
        if (!(u.get("skills") instanceof List) && depth > 0) { // the skills linked in users_skills (SelectionFragment, EditProfileActivity)
            List<Object> skills = new ArrayList<>();
            for (Map<String, Object> link : where("users_skills", "user_id", u.get("id")))
                if (store.get("skills", link.get("skill_id")) != null) skills.add(view("skills", store.get("skills", link.get("skill_id")), 0));
            u.put("skills", skills);
        }
        Map<String, Object> country = store.get("locations", u.get("country_id"));
        u.put("country_name", country == null ? "" : country.get("name"));
        u.put("currency_code", country == null ? "" : country.get("currency_code"));
        List<Object> businesses = new ArrayList<>(), wallets = new ArrayList<>();
        Map<String, Object> own = depth > 0 ? store.get("users", u.get("id")) : null;
        if (own != null) for (Map<String, Object> w : payments.walletsOf("users", own)) wallets.add(view("wallet", w, 0));
        if (depth > 0)
            for (Map<String, Object> link : store.all("usersbusinesses")) {
                Map<String, Object> biz = String.valueOf(u.get("id")).equals(String.valueOf(link.get("user_id")))
                        ? store.get("businesses", link.get("business_id")) : null;
                if (biz == null) continue;
                Map<String, Object> bv = view("businesses", biz, depth - 1);
                Map<String, Object> role = store.get("roles", link.get("role_id"));
                List<Object> roles = new ArrayList<>(); // the user's role in that business
                if (role != null) roles.add(view("roles", role, 1));
                bv.put("roles", roles);
                bv.put("roles_for_user", roles);
                businesses.add(bv);
                for (Map<String, Object> w : payments.walletsOf("businesses", biz)) wallets.add(view("wallet", w, 0));
            }
        u.put("businesses", businesses);
        u.put("wallets", wallets);
        double hours = 0;
        int jobs = 0;
        for (Map<String, Object> t : store.all("timesheet"))
            if (String.valueOf(u.get("id")).equals(String.valueOf(t.get("user_id"))) && t.get("hours_worked") != null) {
                hours += Double.parseDouble(String.valueOf(t.get("hours_worked")));
                jobs++;
            }
        u.put("worker_profile", Store.map("jobs_worked", jobs, "duration_worked", Store.map("years", 0, "months", 0,
                "days", 0, "hours", (int) hours, "minutes", (int) Math.round((hours - (int) hours) * 60))));
    }

    // ---- the special rules ----

    /** The user whose session token any header (Authorization: Bearer ..., or another) carries. */
    Object currentUser(Req q) {
        for (String v : q.headers.values()) {
            String t = v.startsWith("Bearer ") ? v.substring(7).trim() : v.trim();
            if (tokens.containsKey(t)) return tokens.get(t);
        }
        return null;
    }

    private static String digits(Object s) {
        return s == null ? "" : String.valueOf(s).replaceAll("\\D", "");
    }

    /** A user by phone number (digits compared, so "+254 7.." = "2547..") or e-mail address. */
    private Map<String, Object> findUser(String username) {
        if (username == null || username.isBlank()) return null;
        for (Map<String, Object> u : store.all("users")) {
            if (username.equalsIgnoreCase(String.valueOf(u.get("email_address")))) return u;
            if (!username.contains("@") && !digits(username).isEmpty() && digits(username).equals(digits(u.get("phone_no")))) return u;
        }
        return null;
    }

    /**
     * POST login {username, password, build_date, app_version}: PINFragment.loginToApp,
     * SelectionFragment.retrieveExtras, AppConfig.checkBasicUseDetailsFromServer,
     * UserAccountsSwitchingFragment.checkLogin, AddUserAccountActivity, and the PIN checks of
     * BottomSheetPinRequest, PayRateWorkerFragment and PayWorkersPinRequestFragment.
     * Right password: data {token, user}. Wrong one: status_code 200 with error 1, as those PIN
     * checks read "good response, error != 0" as a wrong PIN (and PINFragment toasts the message).
     */
    private Reply login(Req q) {
        String username = q.field("username"), password = q.field("password");
        if (username == null || password == null) return reply(400, "Username and password are required", null);
        Map<String, Object> user = findUser(username);
        if (user == null || !Store.matchesSecret(user, "password", password)) {
            Reply r = reply(200, "Wrong username or PIN", null);
            r.body.put("error", 1);
            return r;
        }
        String token = store.newToken();
        tokens.put(token, user.get("id"));
        Map<String, Object> seen = Store.map("last_login_at", Store.now());
        for (String k : new String[]{"app_version", "build_date"}) if (q.field(k) != null) seen.put(k, q.field(k));
        store.update("users", user.get("id"), seen);
        return reply(200, OK, Store.map("token", token, "user", view("users", user, 2)));
    }

    /**
     * POST signup {phone_no, password, first_name, last_name, email_address, role_id, timezone_id,
     * country_id}: SelectionFragment.registerUser reads the new user id as data
     * (Utils.getUserID(response, "data")); AddUserAccountActivity.registerUser checks status 200/201.
     */
    private Reply signup(Req q) {
        Map<String, Object> f = new LinkedHashMap<>(q.fields());
        String phone = q.field("phone_no"), email = q.field("email_address");
        if (phone == null || phone.isBlank() || q.field("password") == null || q.field("password").isEmpty())
            return reply(400, "Phone number and password are required", null);
        if (findUser(phone) != null || (email != null && !email.isBlank() && findUser(email) != null))
            return reply(409, "A user with this phone number or email address already exists", null);
        Object role = f.remove("role_id");
        List<Object> roles = new ArrayList<>();
        if (role != null) roles.add(Long.parseLong(digits(role)));
        f.put("roles", roles);
        if (currentUser(q) != null) f.put("registered_by", currentUser(q)); // an agent's AddUserAccountActivity
        f.putIfAbsent("referral_code", "R" + store.newCode()); // each user's own code (AccountFragment shares it)
        if (f.get("timezone_id") instanceof String && !isId((String) f.get("timezone_id"))) { // the device's zone name (TimeZone.getID())
            List<Map<String, Object>> zone = where("timezones", "name", f.get("timezone_id"));
            f.put("timezone_id", (zone.isEmpty() ? store.insert("timezones", Store.map("name", f.get("timezone_id"))) : zone.get(0)).get("id"));
        }
        Map<String, Object> user = store.insert("users", f);
        payments.walletOf("users", user);
        return reply(201, OK, user.get("id"));
    }

    /**
     * GET userschecker?phone_no=|email_address=|uid=[&country_id=]: LoginActivity and
     * SingleInputFragment.checkIfIbuildUserExists read status_code 200 (exists) or 404 (new user).
     */
    private Reply usersCheck(Req q) {
        Map<String, String> keys = new LinkedHashMap<>(q.query);
        keys.keySet().removeAll(List.of("country_id", "api_version", "lang")); // SingleInputFragment's request adds api_version and lang
        if (keys.isEmpty()) return reply(400, "Give a phone number or an email address to check", null);
        for (Map<String, Object> u : store.all("users")) {
            boolean all = true;
            for (Map.Entry<String, String> k : keys.entrySet()) {
                Object have = u.get(k.getKey());
                all &= k.getKey().equals("phone_no") ? !digits(k.getValue()).isEmpty() && digits(k.getValue()).equals(digits(have))
                        : have != null && String.valueOf(have).equalsIgnoreCase(k.getValue());
            }
            if (all) return reply(200, OK, Store.map("uuid", u.get("id"), "id", u.get("id"),
                    "first_name", u.get("first_name"), "last_name", u.get("last_name")));
        }
        return reply(404, "User not found", null);
    }

    /** POST passwordreset {username}: PINFragment.getPasswordResetCode reads data.reset_code. */
    private Reply requestReset(Req q) {
        String username = q.field("username") != null ? q.field("username")
                : q.field("phone_no") != null ? q.field("phone_no") : q.field("email_address");
        Map<String, Object> user = findUser(username);
        if (user == null) return reply(404, "No user with that phone number or email address", null);
        String code = store.newCode();
        create("passwordreset", Store.map("user_id", user.get("id"), "reset_code", code, "used", false), q);
        return reply(200, OK, Store.map("reset_code", code));
    }

    /** POST passwordreset/{code} {password}: PINFragment.updateActualPin(fromReset = true). */
    private Reply applyReset(Req q, String code) {
        for (Map<String, Object> r : store.all("passwordreset"))
            if (code.equals(r.get("reset_code")) && Boolean.FALSE.equals(r.get("used"))) {
                Reply bad = changePassword(r.get("user_id"), q);
                if (bad == null) r.put("used", true);
                return bad != null ? bad : reply(200, OK, r.get("user_id"));
            }
        return reply(404, "Invalid or used reset code", null);
    }

    /**
     * PUT users/{id}/passwordreset {password}: PINFragment.updateActualPin sets the PIN after
     * sign-up. A session token, when sent, must be that user's own or that of the agent who
     * registered the user (AddUserAccountActivity sends its own, Utils.addParamsAuthParamsEtc), or,
     * while the account has no PIN of its own yet, of the agent signing it up (LoginProcessActivity
     * registering another user: its sign-up goes without a token, this request with the agent's).
     */
    private Reply setPassword(String id, Req q) {
        Object me = currentUser(q);
        Map<String, Object> user = store.get("users", id);
        if (user == null) return reply(404, "No such user", null);
        if (me != null && !String.valueOf(me).equals(id) && !String.valueOf(me).equals(String.valueOf(user.get("registered_by")))
                && user.get("pin_set_at") != null)
            return reply(403, "Not your account", null);
        Reply bad = changePassword(id, q);
        return bad != null ? bad : reply(200, OK, Long.parseLong(id));
    }

    private Reply changePassword(Object userId, Req q) {
        String password = q.field("password");
        if (password == null || password.isEmpty()) return reply(400, "A new PIN is required", null);
        store.update("users", userId, Store.map("password", password, "pin_set_at", Store.now()));
        return null;
    }

    /**
     * POST users/{id}/roles {role_id}: SelectionFragment.addSupplierRole and
     * AddUserAccountActivity.addUserRole; the next log-in lists the role.
     */
    @SuppressWarnings("unchecked")
    private Reply addRole(String id, Req q) {
        Map<String, Object> user = store.get("users", id);
        if (user == null) return reply(404, "No such user", null);
        Map<String, Object> role = store.get("roles", digits(q.field("role_id")));
        if (role == null) return reply(400, "Unknown role", null);
        List<Object> roles = user.get("roles") instanceof List ? (List<Object>) user.get("roles") : new ArrayList<>();
        if (!roles.contains(role.get("id"))) roles.add(role.get("id"));
        store.update("users", id, Store.map("roles", roles));
        return reply(200, OK, user.get("id"));
    }

    /**
     * POST businesses {name, phone_no, email_address, country_id, roles:[role id], ...}:
     * SingleInputFragment.registerContractorBusiness (reads data as the business id, 409 = the
     * user already has it) and AddUserAccountActivity.registerBusiness. The owner (the user the
     * customer_phone-no header names: an agent names the user it registers; else the session token,
     * else phone_no) is linked in usersbusinesses with the first role, which the log-in answer then
     * lists under user.businesses.
     */
    @SuppressWarnings("unchecked")
    private Reply createBusiness(Req q) {
        Map<String, Object> f = new LinkedHashMap<>(q.fields());
        String name = q.field("name");
        if (name == null || name.isBlank()) return reply(400, "A business name is required", null);
        Map<String, Object> owner = findUser(q.headers.get("customer_phone-no"));
        Object ownerId = owner == null ? currentUser(q) : owner.get("id");
        if (ownerId == null) {
            owner = findUser(q.field("phone_no"));
            ownerId = owner == null ? null : owner.get("id");
        }
        for (Map<String, Object> link : store.all("usersbusinesses")) {
            Map<String, Object> b = store.get("businesses", link.get("business_id"));
            if (ownerId != null && String.valueOf(ownerId).equals(String.valueOf(link.get("user_id")))
                    && b != null && name.equalsIgnoreCase(String.valueOf(b.get("name"))))
                return reply(409, "This business is already registered", b.get("id"));
        }
        List<Object> roles = new ArrayList<>();
        if (f.get("roles") instanceof List) for (Object r : (List<Object>) f.get("roles")) roles.add(Long.parseLong(digits(r)));
        f.put("roles", roles);
        if (ownerId != null) f.put("created_by", ownerId);
        Map<String, Object> biz = store.insert("businesses", f);
        payments.walletOf("businesses", biz);
        if (ownerId != null)
            store.insert("usersbusinesses", Store.map("user_id", ownerId, "business_id", biz.get("id"),
                    "role_id", roles.isEmpty() ? null : roles.get(0)));
        return reply(201, OK, biz.get("id"));
    }

    /**
     * GET wallet/balance/{user id}[?wallet_id=] and businesses/{id}/walletbalance?wallet_id=:
     * BaseActivity.loadWalletBalance and HomeFragment's batch read data.available_amount,
     * canonical_available_amount and currency_code (WalletModel.fromJson the rest). The owner's
     * wallet is opened, empty, on first read.
     */
    private Reply wallet(String ownerColl, String ownerId, Req q) {
        Map<String, Object> owner = store.get(ownerColl, ownerId);
        if (owner == null) return reply(404, "No such " + Store.singular(ownerColl), null);
        String key = ownerColl.equals("users") ? "user_id" : "merchant_id";
        Map<String, Object> w = store.get("wallet", q.query.get("wallet_id"));
        if (w == null || !ownerId.equals(String.valueOf(w.get(key)))) w = payments.walletOf(ownerColl, owner);
        return reply(200, OK, view("wallet", w, 1));
    }

    /**
     * POST list: the batched query of Utils.makeSimpleListQuery (HomeFragment.initStats,
     * JobsFilter, ProfileActivity ...). Body: an array (or an object holding one) of entries, each a
     * URL string or {url, method, body}; URLs may be absolute, "/skills" or "pieceworkunits/".
     * data is the list of each entry's own answer, in order.
     */
    @SuppressWarnings("unchecked")
    private Reply batch(Req q) {
        List<Object> specs = q.body instanceof List ? (List<Object>) q.body : null;
        if (specs == null)
            for (Object v : q.fields().values()) if (v instanceof List) { specs = (List<Object>) v; break; }
        if (specs == null) return reply(400, "Expected a list of requests", null);
        List<Object> answers = new ArrayList<>();
        for (Object spec : specs) {
            Map<String, Object> m = spec instanceof Map ? (Map<String, Object>) spec : Store.map("url", spec);
            Req sub = Req.of(m.get("method") == null ? "GET" : String.valueOf(m.get("method")), String.valueOf(m.get("url")), q.origin);
            sub.headers = q.headers;
            Object body = m.containsKey("body") ? m.get("body") : m.containsKey("data") ? m.get("data") : m.get("params");
            if (body instanceof String) body = Req.json((String) body);
            if (body != null) sub.body = body;
            answers.add(dispatch(sub).body);
        }
        return reply(200, OK, answers);
    }

    /**
     * POST fileuploads/?type=image|video|document[&category=...] (multipart): UploadMediaToGalleryFragment,
     * ProjectDocumentsFragment ... read data as the list of new document ids; each document's link
     * is an absolute URL served by GET files/{id}.
     */
    Reply upload(Req q) {
        if (q.uploads.isEmpty()) return reply(400, "No file received", null);
        List<Object> ids = new ArrayList<>();
        for (Req.Upload u : q.uploads) {
            Map<String, Object> f = new LinkedHashMap<>(q.query); // what the file belongs to: project_id, milestone_id, notes ...
            f.putAll(q.fields());
            f.putAll(Store.map("name", u.filename, "mime_type", u.mime, "size", u.bytes.length,
                    "type", q.query.get("type"), "category", q.query.get("category")));
            if (q.query.get("business_id") != null) f.put("business_id", q.query.get("business_id")); // ContractorProfileActivity's public documents
            Map<String, Object> doc = create("documents", f, q);
            doc.put("link", q.origin + "files/" + doc.get("id"));
            store.files.put((Long) doc.get("id"), u.bytes);
            ids.add(doc.get("id"));
        }
        return reply(200, OK, ids);
    }

    private Reply file(String id) {
        Map<String, Object> doc = store.get("documents", id);
        byte[] bytes = isId(id) ? store.files.get(Long.parseLong(id)) : null;
        if (doc == null || bytes == null) return reply(404, "No such file", null);
        Reply r = new Reply(200, null);
        r.raw = bytes;
        r.mime = String.valueOf(doc.get("mime_type"));
        return r;
    }

    /** The picture every user's avatar_default links to (AbstractUserModel.avatarDefaulted): a grey disc drawn here. */
    private static final String DEFAULT_AVATAR = "default_avatar.png";

    private static Reply defaultAvatar() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) if ((x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) < 32 * 32) img.setRGB(x, y, 0xFF9E9E9E);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Reply r = new Reply(200, null);
        r.raw = out.toByteArray();
        r.mime = "image/png";
        return r;
    }

    // ---- projects, notifications, chats ----

    /**
     * A quotation as Quotations_Model.fromJson reads it (ViewQuoteFragment, BidsListingFragment,
     * SubmitQuoteActivity's "updates" ...): boq an array of {is_section, is_service,
     * project_section_name, project_service_name, amount, featured_image_link}, built from the
     * {sections:[{project_section_id, amount}], services:[{project_service_id, amount}]} that
     * SubmitQuoteActivity posts, names from the quotation request's sections and services (else
     * the sections/services records); amount is their sum when not sent; business_name, project_name,
     * the offered dates and the bidder's number of projects.
     */
    @SuppressWarnings("unchecked")
    private void quotationView(Map<String, Object> q) {
        List<Object> rows = q.get("boq") instanceof List ? (List<Object>) q.get("boq") : new ArrayList<>();
        Map<String, Object> boq = q.get("boq") instanceof Map ? (Map<String, Object>) q.get("boq") : Store.map();
        Map<String, Object> request = store.get("projectsquotationrequests", q.get("request_id"));
        if (request != null) requestView(request = new LinkedHashMap<>(request)); // its services/sections named
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (String kind : new String[]{"section", "service"})
            for (Object o : boq.get(kind + "s") instanceof List ? (List<Object>) boq.get(kind + "s") : List.of()) {
                Map<String, Object> item = (Map<String, Object>) o, named = named(request, kind, item.get("project_" + kind + "_id"));
                rows.add(Store.map("is_section", kind.equals("section"), "is_service", kind.equals("service"),
                        "project_" + kind + "_name", named.getOrDefault("localized_name", named.get("name")),
                        "amount", item.get("amount"), "featured_image_link", named.get("featured_image_link")));
                sum = sum.add(Payments.amount(item.get("amount")));
            }
        q.put("boq", rows);
        if (q.get("amount") == null && !rows.isEmpty()) q.put("amount", sum);
        Map<String, Object> biz = store.get("businesses", q.get("business_id")), project = store.get("projects", q.get("project_id"));
        if (biz != null) q.putIfAbsent("business_name", biz.get("name"));
        if (project != null) q.putIfAbsent("project_name", project.get("name"));
        for (String end : new String[]{"start", "end"}) // the dates the quote offers (SubmitQuoteActivity's date page), else the request's
            q.putIfAbsent("request_expected_" + end + "_date", q.get("expected_" + end + "_date") != null ? q.get("expected_" + end + "_date")
                    : request == null ? null : request.get("expected_" + end + "_date"));
        if (biz != null) q.putIfAbsent("business_number_of_projects", store.projectsDone(biz.get("id"))); // the projects the bidder took on
    }

    /** The request's section/service entry (else the sections/services record) with this id. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> named(Map<String, Object> request, String kind, Object id) {
        Object list = request == null ? null : request.get(kind + "s");
        for (Object o : list instanceof List ? (List<Object>) list : List.of())
            for (String k : new String[]{"id", "projects_quotation_request_" + kind + "_id", "project_" + kind + "_id"})
                if (o instanceof Map && String.valueOf(id).equals(String.valueOf(((Map<String, Object>) o).get(k)))) return (Map<String, Object>) o;
        Map<String, Object> r = store.get(kind + "s", id);
        return r == null ? Store.map() : r;
    }

    /**
     * GET miyamoto/atc-20/assessments?uuid=|?id= (MiyamotoSelectProject, DamageAssessmentsFragment,
     * DamageAssessmentActivity): data {assessments: [...]}, the user's (uuid = user_id or
     * created_by) or the one with that id, from the stored assessments.
     */
    private Reply assessments(Req q) {
        String c = "miyamoto/atc-20/assessments";
        Map<String, String> filters = new LinkedHashMap<>(q.query);
        String uuid = filters.remove("uuid");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : store.all(c))
            if (uuid == null || List.of(text(a.get("uuid")), text(a.get("user_id")), text(a.get("created_by"))).contains(uuid)) rows.add(a);
        return reply(200, OK, Store.map("assessments", views(c, store.filter(c, rows, filters))));
    }

    /**
     * A notification as Notification.fromJson reads it (NotificationsViewModel, GET
     * usernotifications/{uid}): status "unread" until read; payload, resource_ids and
     * resource_names as JSON text.
     */
    private void notificationView(Map<String, Object> n) {
        n.putIfAbsent("status", "unread");
        for (String k : new String[]{"payload", "resource_ids", "resource_names"})
            if (n.get(k) != null && !(n.get(k) instanceof String)) n.put(k, GSON.toJson(n.get(k)));
    }

    /** GET users/{uid}/unreadnotifications (NotificationsViewModel.loadUnReadNotifications): data {notifications: N}. */
    private Reply unread(String uid) {
        long n = where("notifications", "user_id", uid).stream().filter(x -> !"read".equals(x.get("status"))).count();
        return reply(200, OK, Store.map("notifications", n));
    }

    /** PATCH notifications/ (Notifications.clearNotifications): the session user's notifications are read; data = how many changed. */
    private Reply readAll(Req q) {
        Object me = currentUser(q);
        if (me == null) return reply(401, "Log in first", null);
        List<Map<String, Object>> unread = new ArrayList<>(where("notifications", "user_id", me));
        unread.removeIf(x -> "read".equals(x.get("status")));
        unread.forEach(x -> store.update("notifications", x.get("id"), Store.map("status", "read", "read_at", Store.now())));
        return reply(200, OK, unread.size());
    }

    /**
     * The server chats. POST messages {message, media, receiver_user_id | receiver_business_id}
     * (ChatBOXFragment.submitMessageToBusiness, ReviewsFragment) is sent by the session's user, for
     * the business of the "business" header when there is one; the two parties share a session code.
     * GET messages/?session=X (ChatBOXFragment, AllChatsListAdapter's preview reads the first):
     * its messages, newest first. GET messages/?option=userchats|businesschats
     * (OngoingChatsFragment): one row per session of the user (or of the header's business), newest
     * first: {session, user_id, user_first_name, user_last_name, user_surname, user_avatar,
     * business_id, business_name, business_avatar} naming the other party.
     */
    private Reply messages(Req q) {
        Object me = currentUser(q);
        String biz = q.headers.get("business");
        if (q.method.equals("POST")) {
            if (me == null) return reply(401, "Log in to send messages", null);
            Map<String, Object> f = new LinkedHashMap<>(q.fields());
            f.put("sender_user_id", me);
            if (biz != null && isId(biz)) f.putIfAbsent("sender_business_id", Long.parseLong(biz));
            String a = party(f, "sender"), b = party(f, "receiver");
            if (b == null) return reply(400, "Who receives the message?", null);
            f.putAll(Store.map("session", a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a, "is_read", false));
            return reply(201, OK, create("messages", f, q).get("id"));
        }
        if (!q.method.equals("GET")) return reply(405, "Method not allowed", null);
        if (q.query.get("session") != null) return list("messages", newestFirst(where("messages", "session", q.query.get("session"))), q);
        String mine = "businesschats".equals(q.query.get("option")) ? (biz == null ? null : "b" + biz) : me == null ? null : "u" + me;
        Map<Object, Object> sessions = new LinkedHashMap<>();
        for (Map<String, Object> m : newestFirst(store.all("messages"))) {
            String[] parties = String.valueOf(m.get("session")).split("-");
            if (mine != null && parties.length == 2 && (parties[0].equals(mine) || parties[1].equals(mine)) && !sessions.containsKey(m.get("session"))) {
                String other = parties[0].equals(mine) ? parties[1] : parties[0];
                Map<String, Object> u = other.startsWith("u") ? store.get("users", other.substring(1)) : null;
                Map<String, Object> b = other.startsWith("b") ? store.get("businesses", other.substring(1)) : null;
                Map<String, Object> uv = u == null ? Store.map() : view("users", u, 0), bv = b == null ? Store.map() : view("businesses", b, 0);
                sessions.put(m.get("session"), Store.map("session", m.get("session"), "user_id", uv.get("id"),
                        "user_first_name", text(uv.get("first_name")), "user_last_name", text(uv.get("last_name")),
                        "user_surname", text(uv.get("surname")), "user_avatar", text(uv.get("avatar_url")), "business_id", bv.get("id"),
                        "business_name", text(bv.get("name")), "business_avatar", text(bv.get("featured_image_url"))));
            }
        }
        Reply r = reply(200, OK, new ArrayList<>(sessions.values()));
        r.body.put("count", sessions.size());
        return r;
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** "b<id>" for a business party, else "u<id>" for a user (null when neither is named). */
    private static String party(Map<String, Object> m, String side) {
        Object b = m.get(side + "_business_id"), u = m.get(side + "_user_id");
        return b != null ? "b" + b : u != null ? "u" + u : null;
    }

    /** The sender's and receiver's names A_NegotiationDiscussion_Model.fromJSON reads. */
    private void partyNames(Map<String, Object> m, String side) {
        Map<String, Object> u = store.get("users", m.get(side + "_user_id")), b = store.get("businesses", m.get(side + "_business_id"));
        if (u != null) for (String k : new String[]{"first_name", "last_name", "surname"}) m.putIfAbsent(side + "_user_" + k, u.get(k));
        if (b != null) m.putIfAbsent(side + "_business_name", b.get("name"));
    }

    // ---- jobs, supplier module, bank accounts, loans ----

    private List<Object> views(String coll, List<Map<String, Object>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) out.add(view(coll, r, 1));
        return out;
    }

    /**
     * A job application as Job_Applications_Model reads it (JOB_APPLICATIONS()/?...&return_joined=Jobs,
     * WorkerProfileActivity): the applicant's names and avatar, the job's title and business name,
     * and the job itself under "job".
     */
    private void applicationView(Map<String, Object> a, int depth) {
        Map<String, Object> u = store.get("users", a.get("user_id")), job = store.get("jobs", a.get("job_id"));
        if (u != null) for (Map.Entry<String, Object> e : view("users", u, 0).entrySet())
            if (e.getKey().matches("first_name|last_name|surname|avatar_url|avatar_default")) a.putIfAbsent(e.getKey(), e.getValue());
        if (job == null) return;
        Map<String, Object> biz = store.get("businesses", job.get("business_id"));
        a.putIfAbsent("job_title", job.get("title"));
        if (biz != null) a.putIfAbsent("business_name", biz.get("name"));
        a.put("job", view("jobs", job, depth - 1));
    }

    /** PUT jobs/{id}/timesheetapproval [timesheet ids] (PayRateWorkerFragment, PayWorkersPinRequestFragment): those segments are approved. */
    private Reply approveTimesheets(Req q) {
        int n = 0;
        for (Object t : q.body instanceof List ? (List<?>) q.body : List.of())
            if (store.update("timesheet", t, Store.map("is_approved", true, "approved_at", Store.now())) != null) n++;
        return reply(200, n + " timesheet segment(s) approved", n);
    }

    /**
     * GET suppliermodule/quotation/{uuid}/userquotes (QuoteUtils.loadQuotes): the supplier
     * quotations of the user as customer (user_id) or as owner of the hardware, with hardware_name,
     * hardware_uid, customer_first_name, customer_last_name, customer_phone and supplier_phone, each
     * product line with its sku's fields; the supplier_module_quotation.* and supplier.uuid filters
     * apply to the quotation and the owner.
     */
    @SuppressWarnings("unchecked")
    private Reply userQuotes(String uid, Req q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> x : store.all("suppliermodule/quotation")) {
            Map<String, Object> hw = store.get("suppliermodule/hardware", x.get("hardware_id")), r = new LinkedHashMap<>(x);
            Map<String, Object> c = store.get("users", x.get("user_id")), o = hw == null ? null : store.get("users", hw.get("user_id"));
            if (!uid.equals(text(x.get("user_id"))) && (hw == null || !uid.equals(text(hw.get("user_id"))))) continue;
            r.putAll(Store.map("hardware_name", hw == null ? null : hw.get("name"), "hardware_uid", hw == null ? null : hw.get("user_id"),
                    "customer_first_name", c == null ? null : c.get("first_name"), "customer_last_name", c == null ? null : c.get("last_name"),
                    "customer_phone", c == null ? null : c.get("phone_no"), "supplier_phone", o == null ? null : o.get("phone_no")));
            if (r.get("products") instanceof List) { // each {sku_id, quantity, unit_price, unit} with its sku's name, pricing ...
                List<Object> products = new ArrayList<>();
                for (Object p : (List<Object>) r.get("products")) {
                    Map<String, Object> line = new LinkedHashMap<>((Map<String, Object>) p), sku = store.get("skus", line.get("sku_id"));
                    if (sku != null) view("skus", sku, 1).forEach(line::putIfAbsent);
                    products.add(line);
                }
                r.put("products", products);
            }
            rows.add(r);
        }
        Map<String, String> f = new LinkedHashMap<>();
        q.query.forEach((k, v) -> f.put(k.replace("supplier_module_quotation.", "").replace("supplier.uuid", "hardware_uid"), v));
        return list("suppliermodule/quotation", store.filter("suppliermodule/quotation", rows, f), q);
    }

    /** POST bankaccounts/withimage/ (AddBankDetailsActivity): multipart, the account as JSON in the "body" part, the cheque image as file[]. */
    @SuppressWarnings("unchecked")
    private Reply bankAccount(Req q) {
        Object body = Req.json(text(q.field("body")));
        if (!(body instanceof Map) || ((Map<String, Object>) body).containsKey("raw")) return reply(400, "The account details are missing", null);
        Map<String, Object> f = new LinkedHashMap<>((Map<String, Object>) body);
        if (!q.uploads.isEmpty()) f.put("check_image", ((List<Object>) upload(q).body.get("data")).get(0));
        return reply(201, OK, create("bankaccounts", f, q).get("id"));
    }

    /** POST funder/stubloan/{funder's loan id}/{business id} (ExistingLoanFragment): the loan is recorded for the business. */
    private Reply stubLoan(String loan, String businessId, Req q) {
        if (store.get("businesses", businessId) == null) return reply(404, "No such business", null);
        return reply(201, OK, create("funder/stubloans", Store.map("funder_loan_id", loan, "business_id", businessId), q).get("id"));
    }

    // ---- supplier marketplace ----

    private static final String HARDWARE = "suppliermodule/hardware", STOCK = "suppliermodule/hardwareproducts",
            RATINGS = "suppliermodule/ratings";
    /** QuotationState's codes (Quotation.toUploadJson sends toConstant()) -> its keys, which Quotation.fromJson and the state filter read. */
    private static final String[] QUOTE_STATES = {"REPLIED", "READ", "ACTIVE", "PAID", "DELIVERED", "MARKED_DELIVERED",
            "PENDING_LOAN_REVIEW", "LOAN_REJECTED", "REQUOTING", "REJECTED"};

    /**
     * A hardware's products are links {hardware_id, sku_id} in suppliermodule/hardwareproducts:
     * PATCH suppliermodule/addproduct/{sku}/to/{hw} and DELETE .../deleteproduct/{sku}/from/{hw}
     * (HardwareUtils: MyHardwareActivity's swipe and undo). GET suppliermodule/hardware?product_options=a,b
     * (MapActivity): the hardwares listing a sku of each of those options. POST suppliermodule/hardware
     * (RegisterHardware, multipart): the file[] part becomes its image_url/thumbnail_url.
     * POST|DELETE suppliermodule/hardware/{id}/rate {rating, comment} (HardwareUtils.rateHardware): the
     * user's one rating, the hardware's rating their mean; GET .../ratings (loadHardware) lists them
     * with the raters' names. Writes of suppliermodule/quotation store state as its key and one
     * product line per sku.
     * Null: the generic routes answer.
     */
    /**
     * GET miyamoto/stats (HomeFragment's architect/engineer stats), for the logged-in user: data
     * {assigned_homes: their projects with is_miyamoto (MiyamotoProjectsFragment's list),
     * submitted_reports: their miyamoto/reports (ReportListingMiyamoto's list), new_messages: unread
     * messages to them, corrective_actions: the open checklist_corrective_actions in those reports}.
     */
    @SuppressWarnings("unchecked")
    private Reply miyamotoStats(Req q) {
        Object me = currentUser(q);
        if (me == null) return reply(401, "Log in to see your figures", null);
        List<Map<String, Object>> reports = where("miyamoto/reports", "user_id", me);
        int open = 0, unread = 0;
        for (Map<String, Object> r : reports)
            if (r.get("checklist_updates") instanceof List) for (Object u : (List<Object>) r.get("checklist_updates"))
                if (u instanceof Map && ((Map<String, Object>) u).get("checklist_corrective_actions") instanceof List)
                    for (Object ca : (List<Object>) ((Map<String, Object>) u).get("checklist_corrective_actions"))
                        if (ca instanceof Map && "open".equals(((Map<String, Object>) ca).get("status"))) open++;
        for (Map<String, Object> msg : where("messages", "receiver_user_id", me)) if (!Boolean.TRUE.equals(msg.get("is_read"))) unread++;
        return reply(200, OK, Store.map("assigned_homes", store.find("projects", Map.of("user_id", text(me), "is_miyamoto", "true")).size(),
                "submitted_reports", reports.size(), "new_messages", unread, "corrective_actions", open));
    }

    /**
     * GET developments/summary[/staff] (HomeFragment's developer stats), for the logged-in user: data
     * {ongoing_developments: what DevelopmentsFragment's ongoing list shows (their businesses', or a
     * staff member's own), pending_deliveries / open_quotes: the supplier quotations they asked for,
     * PAID / ACTIVE, pending_milestones: the pending milestones of their projects}.
     */
    private Reply developmentSummary(Req q, boolean staff) {
        Object me = currentUser(q);
        if (me == null) return reply(401, "Log in to see your figures", null);
        int ongoing = 0, paid = 0, active = 0;
        if (staff) ongoing = store.find("developments", Map.of("user_id", text(me), "ongoing", "true")).size();
        else for (Map<String, Object> link : where("usersbusinesses", "user_id", me))
            ongoing += store.find("developments", Map.of("business_id", text(link.get("business_id")), "ongoing", "true")).size();
        for (Map<String, Object> x : where("suppliermodule/quotation", "created_by", me)) {
            if ("PAID".equals(x.get("state"))) paid++;
            if ("ACTIVE".equals(x.get("state"))) active++;
        }
        return reply(200, OK, Store.map("ongoing_developments", ongoing, "pending_deliveries", paid, "open_quotes", active,
                "pending_milestones", store.find("milestones", Map.of("projects.user_id", text(me), "status", "pending")).size()));
    }

    /**
     * GET advertising (HomeFragment.initPromotions): a bare JSON array of six slots {data:[adverts]},
     * one per audience in the order contractor, architect/engineer, customer, worker, supplier,
     * anyone else; GET advertising/click/{id} (HomeFragment.openPromotion) counts the click and
     * answers data = the advert's link. Adverts are the stored records {audience, thumb_url, link}.
     */
    private Reply adverts(List<String> s) {
        if (s.size() == 3 && s.get(1).equals("click")) {
            Map<String, Object> ad = store.get("advertising", s.get(2));
            if (ad == null) return reply(404, "No such advert", null);
            update("advertising", ad.get("id"), Store.map("clicks", num(text(ad.get("clicks")), 0) + 1));
            return reply(200, OK, ad.get("link"));
        }
        if (s.size() != 1) return null;
        List<List<String>> slots = List.of(List.of("contractor"), List.of("architect", "engineer"), List.of("customer"),
                List.of("worker"), List.of("supplier"));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i <= slots.size(); i++) {
            List<Object> ads = new ArrayList<>();
            for (Map<String, Object> ad : store.all("advertising")) {
                String audience = text(ad.get("audience"));
                boolean listed = slots.stream().anyMatch(l -> l.contains(audience));
                if (i < slots.size() ? slots.get(i).contains(audience) : !listed) ads.add(view("advertising", ad, 1));
            }
            out.add(Store.map("data", ads));
        }
        Reply r = reply(200, OK, null);
        r.raw = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        r.mime = "application/json; charset=utf-8";
        return r;
    }

    /**
     * GET suppliermodule/stats/{uid} (HomeFragment's supplier stats): data {hardware_count,
     * product_count, state_counts{ACTIVE, PAID ...}} of the hardwares that user registered.
     */
    private Reply supplierStats(String uid) {
        List<Map<String, Object>> mine = where(HARDWARE, "created_by", uid);
        Set<String> ids = new LinkedHashSet<>();
        int products = 0;
        for (Map<String, Object> h : mine) {
            ids.add(text(h.get("id")));
            products += where(STOCK, "hardware_id", h.get("id")).size();
        }
        Map<String, Object> states = new LinkedHashMap<>();
        for (Map<String, Object> x : store.all("suppliermodule/quotation"))
            if (ids.contains(text(x.get("hardware_id")))) states.merge(text(x.get("state")), 1, (a, b) -> (Integer) a + (Integer) b);
        return reply(200, OK, Store.map("hardware_count", mine.size(), "product_count", products, "state_counts", states));
    }

    @SuppressWarnings("unchecked")
    private Reply supplier(Req q) {
        List<String> s = q.segs;
        if (s.size() == 3 && s.get(1).equals("stats") && q.method.equals("GET")) return supplierStats(s.get(2));
        if (s.size() == 5 && s.get(1).matches("addproduct|deleteproduct")) {
            if (store.get("skus", s.get(2)) == null || store.get(HARDWARE, s.get(4)) == null) return reply(404, "No such product or hardware", null);
            List<Map<String, Object>> have = new ArrayList<>();
            for (Map<String, Object> l : where(STOCK, "hardware_id", s.get(4))) if (s.get(2).equals(text(l.get("sku_id")))) have.add(l);
            if (s.get(1).equals("deleteproduct")) {
                if (have.isEmpty()) return reply(404, "The hardware doesn't list that product", null);
                have.forEach(l -> store.delete(STOCK, l.get("id")));
            } else if (have.isEmpty()) create(STOCK, Store.map("hardware_id", s.get(4), "sku_id", s.get(2)), q);
            return reply(200, OK, null);
        }
        if (s.size() == 2 && s.get(1).equals("hardware") && q.method.equals("GET") && q.query.get("product_options") != null) {
            Map<String, String> f = new LinkedHashMap<>(q.query);
            List<String> wanted = List.of(f.remove("product_options").split(","));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> h : store.all(HARDWARE)) {
                Set<String> options = new LinkedHashSet<>();
                for (Map<String, Object> l : where(STOCK, "hardware_id", h.get("id"))) {
                    Map<String, Object> sku = store.get("skus", l.get("sku_id"));
                    if (sku != null) options.add(text(sku.get("product_options_id")));
                }
                if (options.containsAll(wanted)) rows.add(h);
            }
            return list(HARDWARE, store.filter(HARDWARE, rows, f), q);
        }
        if (s.size() == 2 && s.get(1).equals("hardware") && q.method.equals("POST") && !q.uploads.isEmpty()) {
            Object doc = ((List<Object>) upload(q).body.get("data")).get(0), link = store.get("documents", doc).get("link");
            Map<String, Object> f = new LinkedHashMap<>(q.fields());
            f.putAll(Store.map("image_url", link, "thumbnail_url", link));
            return reply(201, OK, create(HARDWARE, f, q).get("id"));
        }
        if (s.size() == 4 && s.get(1).equals("hardware") && s.get(3).matches("rate|ratings") && store.get(HARDWARE, s.get(2)) != null) {
            String hw = s.get(2);
            Object me = currentUser(q);
            if (s.get(3).equals("ratings")) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> r : where(RATINGS, "hardware_id", hw)) {
                    Map<String, Object> row = new LinkedHashMap<>(r), u = store.get("users", r.get("user_id"));
                    if (u != null) row.putAll(Store.map("first_name", u.get("first_name"), "last_name", u.get("last_name")));
                    rows.add(row);
                }
                return list(RATINGS, rows, q);
            }
            if (me == null) return reply(401, "Log in to rate a hardware", null);
            for (Map<String, Object> r : where(RATINGS, "hardware_id", hw)) if (text(me).equals(text(r.get("user_id")))) store.delete(RATINGS, r.get("id"));
            if (q.method.equals("POST")) create(RATINGS, Store.map("hardware_id", hw, "user_id", me, "rating", q.field("rating"), "comment", q.field("comment")), q);
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
            List<Map<String, Object>> all = where(RATINGS, "hardware_id", hw);
            for (Map<String, Object> r : all) sum = sum.add(Payments.amount(r.get("rating")));
            store.update(HARDWARE, hw, Store.map("rating", all.isEmpty() ? 0 : sum.divide(java.math.BigDecimal.valueOf(all.size()), 2, java.math.RoundingMode.HALF_UP)));
            return reply(200, OK, null);
        }
        if (s.size() >= 2 && s.get(1).equals("quotation") && !q.method.equals("GET")) {
            String state = text(q.fields().get("state")).replaceAll("\\.0$", "");
            if (state.matches("\\d")) q.fields().put("state", QUOTE_STATES[Integer.parseInt(state)]);
            if (q.fields().get("products") instanceof List) { // one line per sku, the last sent wins
                Map<String, Object> lines = new LinkedHashMap<>();
                for (Object p : (List<Object>) q.fields().get("products"))
                    if (p instanceof Map) lines.put(text(((Map<String, Object>) p).get("sku_id")), p);
                q.fields().put("products", new ArrayList<>(lines.values()));
            }
        }
        return null;
    }

    /** GET skus/hardware/{hw}[?Search=] (SupplierUtils.getHardwareSkus): the hardware's skus with its hardware_id; GET skus/{id}/summary (SupplierUtils.getSku): [that sku]. */
    private Reply skus(Req q) {
        List<String> s = q.segs;
        if (s.get(2).equals("summary")) {
            Map<String, Object> sku = store.get("skus", s.get(1));
            return sku == null ? reply(404, "No such product", null) : reply(200, OK, List.of(view("skus", sku, 1)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : where(STOCK, "hardware_id", s.get(2))) {
            Map<String, Object> sku = store.get("skus", l.get("sku_id"));
            if (sku != null) rows.add(sku);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> sku : store.filter("skus", rows, Map.of("search", q.query.getOrDefault("Search", "")))) {
            Map<String, Object> v = view("skus", sku, 1);
            v.put("hardware_id", Long.parseLong(s.get(2)));
            out.add(v);
        }
        return reply(200, OK, out);
    }

    /**
     * GET skus/attributeoptions/product/{id} (SupplierUtils.getAttributeOptions: ProductDetailsForm,
     * VariantAttributesActivity): [that product option with sku_attribute_option_types], each type
     * (skuattributeoptiontypes, by product_options_id) with its sku_attribute_options
     * (skuattributeoptions, by attribute_option_type_id).
     */
    private Reply attributeOptions(String productId) {
        Map<String, Object> option = store.get("productoptions", productId);
        if (option == null) return reply(404, "No such product option", null);
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> t : where("skuattributeoptiontypes", "product_options_id", productId)) {
            Map<String, Object> v = view("skuattributeoptiontypes", t, 1);
            v.put("sku_attribute_options", views("skuattributeoptions", where("skuattributeoptions", "attribute_option_type_id", t.get("id"))));
            types.add(v);
        }
        Map<String, Object> v = view("productoptions", option, 1);
        v.put("sku_attribute_option_types", types);
        return reply(200, OK, List.of(v));
    }

    /**
     * GET productcategories/withoptions?category={name}[&Search=] (SupplierUtils.getProductOptionsFromCategory,
     * ProductSelectionActivity): [the category of that name with its product_options (by product_category_id)].
     */
    private Reply categoryOptions(Req q) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : where("productcategories", "category_name", q.query.get("category"))) {
            Map<String, Object> v = view("productcategories", c, 1);
            v.put("product_options", views("productoptions", store.filter("productoptions", where("productoptions", "product_category_id", c.get("id")),
                    Map.of("search", q.query.getOrDefault("Search", "")))));
            out.add(v);
        }
        return reply(200, OK, out);
    }

    // ---- profiles, business documents, staff ----

    /**
     * GET reviews?user_id=|business_id= without a type (WorkerProfileFragment, ReviewsFragment,
     * JobTimeSheetViewModel): data is an object of the matching reviews grouped by their type,
     * {"timesheet": [...], "job": [...]}; with &type= the plain list (WorkerReviews).
     */
    @SuppressWarnings("unchecked")
    private Reply reviewsByType(Req q) {
        Map<String, Object> byType = new LinkedHashMap<>();
        for (Map<String, Object> r : store.find("reviews", q.query))
            ((List<Object>) byType.computeIfAbsent(text(r.get("type")), k -> new ArrayList<>())).add(view("reviews", r, 1));
        return reply(200, OK, byType);
    }

    /**
     * GET documents/public/businesses/{id} (ContractorProfileActivity.fetchDocuments): the public
     * documents uploaded for that business (fileuploads/?type=document&category=public&business_id=),
     * with the keys getListDocuments reads by getString.
     */
    private Reply publicDocuments(String businessId, Req q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> d : where("documents", "business_id", businessId)) {
            if (!"public".equals(d.get("category"))) continue;
            Map<String, Object> v = view("documents", d, 1);
            String name = text(d.get("name"));
            v.putAll(Store.map("file_name", name, "extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "",
                    "hash_link", "", "size", text(d.get("size")), "type", text(d.get("type"))));
            rows.add(v);
        }
        return list("documents", rows, q);
    }

    /**
     * POST businesses/{id}/users {user: {first_name, last_name, phone_no, email_address, ...},
     * role_id} (AddStaffFragment): the staff member (found by phone number or e-mail, else
     * registered) joins the business in usersbusinesses with that role; GET
     * businesses/{id}/users lists them. data = the user's id.
     */
    @SuppressWarnings("unchecked")
    private Reply addStaff(String businessId, Req q) {
        if (store.get("businesses", businessId) == null) return reply(404, "No such business", null);
        Map<String, Object> given = (Map<String, Object>) q.fields().get("user");
        String phone = given.get("phone_no") == null ? null : String.valueOf(given.get("phone_no"));
        if (phone == null || digits(phone).isEmpty()) return reply(400, "The staff member's phone number is required", null);
        Map<String, Object> user = findUser(phone);
        if (user == null && given.get("email_address") != null && !text(given.get("email_address")).isBlank()) user = findUser(text(given.get("email_address")));
        if (user == null) {
            Map<String, Object> f = new LinkedHashMap<>(given);
            f.remove("wallet_id");
            f.put("roles", new ArrayList<>());
            f.put("registered_by", currentUser(q));
            user = store.insert("users", f);
            payments.walletOf("users", user);
        }
        for (Map<String, Object> link : where("usersbusinesses", "user_id", user.get("id")))
            if (businessId.equals(text(link.get("business_id")))) return reply(409, "Already a staff member of this business", user.get("id"));
        Object role = q.field("role_id") == null || digits(q.field("role_id")).isEmpty() ? null : Long.parseLong(digits(q.field("role_id")));
        store.insert("usersbusinesses", Store.map("user_id", user.get("id"), "business_id", Long.parseLong(businessId), "role_id", role));
        return reply(201, OK, user.get("id"));
    }

    /**
     * PUT businesses/{id}/ncaverification|rfmbverification (BusinessCurrentProfileFragment,
     * ContractorVerificationsFragment), standing in for the registries' check: the business is
     * verified (is_nca_verified / is_rfmb_verified) when it has that registration number on record
     * (nca_reg_no / rfmb_reg_no, sent with the business's update); else a refusal the app reads in
     * its response listener (HTTP 200, error 1).
     */
    private Reply verifyBusiness(String id, String registry) {
        Map<String, Object> biz = store.get("businesses", id);
        if (biz == null) return reply(404, "No such business", null);
        if (text(biz.get(registry + "_reg_no")).isBlank())
            return soft(200, 422, "No " + registry.toUpperCase(Locale.ROOT) + " registration number on record for this business", null);
        return reply(200, OK, view("businesses", update("businesses", id, Store.map("is_" + registry + "_verified", true)), 1));
    }
}
