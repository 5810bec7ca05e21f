/*
 * Stand-in for the app's REST backend, which can't be had: a small working server on this
 * machine's loopback interface. It keeps what the app sends in one generic store (Store) and
 * answers reads from it, in the envelope the app's parsing code reads:
 *   {"status_code": 200, "status_message": "OK", "message": "OK", "error": 0, "data": ...}
 * (AppConfig.isResponseGoodToProceed* and responseNotGoodToProceedReason read status_code,
 * status_message, message and error; errors also come with that HTTP status). Passwords and PINs
 * are stored as salted SHA-256 and checked against what was registered. A few rules the app relies
 * on (log-in, sign-up, the users check, password reset, roles of a user, businesses and their
 * owners, wallets, the batched list query, file uploads) sit on top of the generic
 * list/create/read/update/delete, each naming the app caller it serves.
 *
 * The app's environment URL (SessionManager) is baseUrl(), "http://127.0.0.1:PORT/": AppConfig
 * appends "login", "signup", "users/42" ... to it, and media links are absolute URLs on it.
 * Run standalone: java -cp gson.jar:. stubserver.BackendServer [port]   (0 or none = a free port)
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String OK = "OK";

    private final Store store = new Store();
    /** Session token handed out at log-in -> user id. */
    private final Map<String, Object> tokens = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;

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
        String host = loopback.getHostAddress();
        baseUrl = "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + http.getAddress().getPort() + "/";
    }

    /** Starts on the loopback interface, 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The environment URL to give the app: "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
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

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend replacement listening at " + s.baseUrl());
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final Map<String, Object> body;
        byte[] raw;
        String mime;

        Reply(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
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
        }
        byte[] out = reply.raw != null ? reply.raw : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.mime : "application/json; charset=utf-8");
        // 204 goes out as HTTP 200: the app's requests need a body to parse (status_code says 204)
        ex.sendResponseHeaders(reply.status == 204 ? 200 : reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Reply reply(int code, String message, Object data) {
        return new Reply(code, Store.map("status_code", code, "status_message", message, "message", message,
                "error", code < 300 ? 0 : 1, "data", data));
    }

    private static boolean isId(String s) {
        return s.matches("-?\\d{1,19}");
    }

    // ---- routing ----

    private Reply dispatch(Req q) {
        List<String> s = q.segs;
        String m = q.method;
        if (s.isEmpty()) return reply(200, OK, null);
        switch (s.get(0)) {
            case "login":
                if (m.equals("POST")) return login(q);
                break;
            case "signup":
                if (m.equals("POST")) return signup(q);
                break;
            case "userschecker":
                return usersCheck(q);
            case "passwordreset":
                if (m.equals("POST")) return s.size() == 1 ? requestReset(q) : applyReset(q, s.get(1));
                break;
            case "list":
                if (m.equals("POST")) return batch(q);
                break;
            case "files":
                if (s.size() == 2) return file(s.get(1));
                break;
            case "fileuploads":
                if (m.equals("POST")) return upload(q);
                break;
            case "wallet":
                if (s.size() >= 3 && s.get(1).equals("balance")) return wallet("users", s.get(2), q);
                break;
            default:
        }
        if (s.contains("null")) return reply(404, "No such record: the URL holds a null id", null);
        int i = 0;
        while (i < s.size() && !isId(s.get(i))) i++;
        if (i == 0) return reply(404, "Not found", null);
        String coll = Store.collection(String.join("/", s.subList(0, i)));
        if (i == s.size()) {
            if (m.equals("GET")) return list(coll, store.find(coll, q.query), q);
            if (m.equals("POST") && coll.equals("businesses")) return createBusiness(q);
            if (m.equals("POST")) return reply(201, OK, create(coll, q.fields(), q).get("id"));
            return reply(405, "Method not allowed", null);
        }
        String id = s.get(i);
        if (i == s.size() - 1) return recordOp(coll, id, q);
        String sub = s.get(i + 1);
        String subId = i + 2 < s.size() && isId(s.get(i + 2)) ? s.get(i + 2) : null;
        if (coll.equals("users") && sub.equals("roles") && m.equals("POST")) return addRole(id, q);
        if (coll.equals("users") && sub.equals("passwordreset")) return setPassword(id, q);
        if (coll.equals("businesses") && sub.equals("walletbalance")) return wallet("businesses", id, q);
        return nested(coll, id, sub, subId, q);
    }

    private Reply recordOp(String coll, String id, Req q) {
        Map<String, Object> r = store.get(coll, id);
        if (r == null) return reply(404, "No such record in " + coll, null);
        switch (q.method) {
            case "GET":
                return reply(200, OK, view(coll, r, 2));
            case "DELETE":
                store.delete(coll, id);
                return reply(204, OK, null);
            default: // PUT, PATCH, POST: update with what was sent
                return reply(200, OK, view(coll, store.update(coll, id, q.fields()), 2));
        }
    }

    /** List answer: data is the page of records, count the number that matched; count=true gives just the number. */
    private Reply list(String coll, List<Map<String, Object>> rows, Req q) {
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

    private Map<String, Object> create(String coll, Map<String, Object> fields, Req q) {
        Map<String, Object> f = new LinkedHashMap<>(fields);
        Object me = currentUser(q);
        if (me != null && !f.containsKey("created_by")) f.put("created_by", me);
        return store.insert(coll, f);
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
            return reply(200, OK, view(coll, store.update(coll, id, put), 2));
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
    private Map<String, Object> view(String coll, Map<String, Object> r, int depth) {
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
        for (String doc : new String[]{"avatar", "featured_image"}) {
            Map<String, Object> d = out.get(doc) == null ? null : store.get("documents", out.get(doc));
            if (d != null) out.put(doc + "_url", d.get("link"));
        }
        if (coll.equals("users")) userView(out, depth);
        return out;
    }

    /**
     * The user object of the log-in answer and of /users/{id}: PINFragment.processLoginData,
     * SelectionFragment.retrieveExtras, AddUserAccountActivity.logInFromNormalLogin and
     * UserAccountsSwitchingFragment read uuid, names, email_address, phone_no, avatar*, referral_code,
     * country_name, currency_code, spoken_language, roles[{id, name, permissions}] and
     * businesses[{id, name, roles[...]}] (getString throws on absent keys, so they are always there);
     * HomeFragment.processWorkerProfile reads worker_profile.duration_worked.
     */
    private void userView(Map<String, Object> u, int depth) {
        u.put("uuid", u.get("id"));
        for (String k : new String[]{"first_name", "last_name", "surname", "email_address", "phone_no", "avatar_url",
                "avatar_default", "referral_code", "spoken_language"})
            if (u.get(k) == null) u.put(k, "");
        if (!(u.get("roles") instanceof List)) u.put("roles", new ArrayList<>());
        Map<String, Object> country = store.get("locations", u.get("country_id"));
        u.put("country_name", country == null ? "" : country.get("name"));
        u.put("currency_code", country == null ? "" : country.get("currency_code"));
        List<Object> businesses = new ArrayList<>();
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
                businesses.add(bv);
            }
        u.put("businesses", businesses);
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
    private Object currentUser(Req q) {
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
        return reply(201, OK, store.insert("users", f).get("id"));
    }

    /**
     * GET userschecker?phone_no=|email_address=|uid=[&country_id=]: LoginActivity and
     * SingleInputFragment.checkIfIbuildUserExists read status_code 200 (exists) or 404 (new user).
     */
    private Reply usersCheck(Req q) {
        Map<String, String> keys = new LinkedHashMap<>(q.query);
        keys.remove("country_id");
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
     * sign-up. A session token, when sent, must be that user's own.
     */
    private Reply setPassword(String id, Req q) {
        Object me = currentUser(q);
        if (me != null && !String.valueOf(me).equals(id)) return reply(403, "Not your account", null);
        if (store.get("users", id) == null) return reply(404, "No such user", null);
        Reply bad = changePassword(id, q);
        return bad != null ? bad : reply(200, OK, Long.parseLong(id));
    }

    private Reply changePassword(Object userId, Req q) {
        String password = q.field("password");
        if (password == null || password.isEmpty()) return reply(400, "A new PIN is required", null);
        store.update("users", userId, Store.map("password", password));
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
     * user already has it) and AddUserAccountActivity.registerBusiness. The owner (session token,
     * else the customer_phone-no header, else phone_no) is linked in usersbusinesses with the first
     * role, which the log-in answer then lists under user.businesses.
     */
    @SuppressWarnings("unchecked")
    private Reply createBusiness(Req q) {
        Map<String, Object> f = new LinkedHashMap<>(q.fields());
        String name = q.field("name");
        if (name == null || name.isBlank()) return reply(400, "A business name is required", null);
        Object ownerId = currentUser(q);
        if (ownerId == null) {
            Map<String, Object> owner = findUser(q.headers.getOrDefault("customer_phone-no", q.field("phone_no")));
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
        if (w == null || !ownerId.equals(String.valueOf(w.get(key))))
            w = store.all("wallet").stream().filter(x -> ownerId.equals(String.valueOf(x.get(key)))).findFirst().orElse(null);
        if (w == null) {
            Map<String, Object> country = store.get("locations", owner.get("country_id"));
            w = store.insert("wallet", Store.map(key, owner.get("id"), "type", ownerColl.equals("users") ? "personal" : "business",
                    "name", owner.get(ownerColl.equals("users") ? "first_name" : "name"), "country_id", owner.get("country_id"),
                    "business_name", ownerColl.equals("users") ? null : owner.get("name"),
                    "currency_code", country == null ? null : country.get("currency_code"),
                    "current_balance", 0, "previous_balance", 0, "held_amount", 0, "available_amount", 0,
                    "canonical_current_balance", 0.0, "canonical_previous_balance", 0.0,
                    "canonical_held_amount", 0.0, "canonical_available_amount", 0.0));
        }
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
    private Reply upload(Req q) {
        if (q.uploads.isEmpty()) return reply(400, "No file received", null);
        List<Object> ids = new ArrayList<>();
        for (Req.Upload u : q.uploads) {
            Map<String, Object> f = new LinkedHashMap<>(q.fields());
            f.putAll(Store.map("name", u.filename, "mime_type", u.mime, "size", u.bytes.length,
                    "type", q.query.get("type"), "category", q.query.get("category")));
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
}
