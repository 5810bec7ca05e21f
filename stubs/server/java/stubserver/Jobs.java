package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The backend replacement's job and timesheet rules (jobs_module, timesheets_module). A timesheet
 * segment is a "timesheet" record {job_id, user_id, clock_in_datetime, clock_out_datetime, day_start,
 * latitude, longitude, is_validated, is_approved, hours_worked}; reads group the segments of one
 * worker and day as the app's TimeSheet parsers read them.
 */
final class Jobs {
    private final BackendServer server;
    private final Store store;

    Jobs(BackendServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private List<Map<String, Object>> applications(Object jobId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : store.all("jobapplications")) if (same(jobId, a.get("job_id"))) rows.add(a);
        return rows;
    }

    /**
     * A job as Jobs_Model.fromJson reads it: no_of_applicants (not recalled), no_of_approved_applicants
     * (accepted), business_name, and supervisors [user] from the jobs_supervisor links
     * (POST jobs/{id}/supervisor of BottomSuperVisorConfirmation).
     */
    void view(Map<String, Object> job) {
        int applied = 0, accepted = 0;
        for (Map<String, Object> a : applications(job.get("id"))) {
            if (!"recalled".equals(a.get("status"))) applied++;
            if ("accepted".equals(a.get("status"))) accepted++;
        }
        job.put("no_of_applicants", applied);
        job.put("no_of_approved_applicants", accepted);
        Map<String, Object> biz = store.get("businesses", job.get("business_id"));
        if (biz != null) job.putIfAbsent("business_name", biz.get("name"));
        List<Object> supervisors = new ArrayList<>();
        for (Map<String, Object> link : store.all("jobs_supervisor")) {
            Map<String, Object> u = same(job.get("id"), link.get("job_id")) ? store.get("users", link.get("user_id")) : null;
            if (u != null) supervisors.add(server.view("users", u, 0));
        }
        job.put("supervisors", supervisors);
    }

    /**
     * GET jobs/?... (JobListingFragment, JobsListAdapter): the generic filters, plus end_date=now
     * (with flip_polarity=true the jobs not yet ended, else those ended), user_not_involved=U (jobs
     * U has not applied to), for_supervisor=U (jobs U supervises) and lat, lng, search_radius
     * (metres: jobs located farther away are left out).
     */
    List<Map<String, Object>> find(Req q) {
        Map<String, String> f = new LinkedHashMap<>(q.query);
        String end = f.remove("end_date"), notInvolved = f.remove("user_not_involved"), supervisor = f.remove("for_supervisor"),
                radius = f.remove("search_radius");
        boolean future = "true".equals(q.query.get("flip_polarity"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> j : store.find("jobs", f)) {
            if ("now".equals(end) && j.get("end_date") != null && String.valueOf(j.get("end_date")).compareTo(Store.now()) >= 0 != future) continue;
            if (notInvolved != null && applications(j.get("id")).stream().anyMatch(a -> same(notInvolved, a.get("user_id")))) continue;
            if (supervisor != null && store.all("jobs_supervisor").stream().noneMatch(l -> same(j.get("id"), l.get("job_id")) && same(supervisor, l.get("user_id")))) continue;
            if (radius != null && q.query.get("lat") != null && j.get("location_latitude") != null
                    && metres(num(q.query.get("lat")), num(q.query.get("lng")), num(j.get("location_latitude")), num(j.get("location_longitude"))) > num(radius)) continue;
            rows.add(j);
        }
        return rows;
    }

    private static double num(Object o) {
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * GET jobapplications/jobs?user_id=U&jobs_applications.status=approved,accepted
     * (WorkerAllTimeSheetFragment, WorkerJobsTimeSheetsFragment): the jobs of U's applications in
     * those states.
     */
    BackendServer.Reply jobsOfWorker(Req q) {
        String user = q.query.get("user_id"), states = q.query.getOrDefault("jobs_applications.status", "accepted");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : store.all("jobapplications")) {
            Map<String, Object> job = store.get("jobs", a.get("job_id"));
            if (job != null && same(user, a.get("user_id")) && List.of(states.split(",")).contains(String.valueOf(a.get("status"))) && !rows.contains(job))
                rows.add(job);
        }
        return server.list("jobs", rows, q);
    }

    /**
     * POST jobapplications/directlyhireworker {user_id, job_id} (ListWorkersFragment.onHireWorker): the
     * worker is hired on the job at once (an accepted application), while the job has open positions.
     */
    BackendServer.Reply directHire(Req q) {
        Map<String, Object> job = store.get("jobs", q.fields().get("job_id"));
        Object user = q.fields().get("user_id");
        if (job == null || store.get("users", user) == null) return BackendServer.reply(404, "No such job or worker", null);
        long hired = applications(job.get("id")).stream().filter(a -> "accepted".equals(a.get("status"))).count();
        if (job.get("positions_open") != null && hired >= (long) num(job.get("positions_open")))
            return BackendServer.reply(409, "All the positions of this job are filled", null);
        for (Map<String, Object> a : applications(job.get("id")))
            if (same(user, a.get("user_id")))
                return BackendServer.reply(200, BackendServer.OK, server.update("jobapplications", a.get("id"), Store.map("status", "accepted")).get("id"));
        return BackendServer.reply(201, BackendServer.OK, server.create("jobapplications",
                Store.map("job_id", job.get("id"), "user_id", user, "status", "accepted", "hired_directly", true), q).get("id"));
    }

    /**
     * GET favoriteusers/knownstaff/?role_id=worker (ListWorkersFragment, "previous hires"): the workers
     * hired (accepted applications) on jobs of the session user's businesses.
     */
    BackendServer.Reply knownStaff(Req q) {
        Object me = server.currentUser(q);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : store.all("jobapplications")) {
            Map<String, Object> job = store.get("jobs", a.get("job_id")), u = store.get("users", a.get("user_id"));
            boolean mine = job != null && store.all("usersbusinesses").stream().anyMatch(l -> same(me, l.get("user_id")) && same(job.get("business_id"), l.get("business_id")));
            if (mine && u != null && "accepted".equals(a.get("status")) && !rows.contains(u)) rows.add(u);
        }
        return server.list("users", rows, q);
    }

    /**
     * GET favoriteusers (WorkersActivity.processFavoriteData, ListWorkersFragment's Favorites tab): data
     * an object keyed by reason ("worker") holding the users the session user favourited (the links
     * POST favoriteusers {favorite_user_id, reason} stores), each once.
     */
    @SuppressWarnings("unchecked")
    BackendServer.Reply favorites(Req q) {
        Object me = server.currentUser(q);
        Map<String, Object> byReason = new LinkedHashMap<>();
        for (Map<String, Object> link : store.all("favoriteusers")) {
            Map<String, Object> u = same(me, link.get("created_by")) ? store.get("users", link.get("favorite_user_id")) : null;
            if (u == null) continue;
            List<Object> users = (List<Object>) byReason.computeIfAbsent(String.valueOf(link.get("reason")), k -> new ArrayList<>());
            if (users.stream().noneMatch(x -> same(u.get("id"), ((Map<?, ?>) x).get("id")))) users.add(server.view("users", u, 1));
        }
        return BackendServer.reply(200, BackendServer.OK, byReason);
    }

    /**
     * DELETE favoriteusers {favorite_user_id, reason} (ListWorkersFragment.sendFavoriteWorker, the heart
     * of a favourite): the session user's links to that user for that reason go.
     */
    BackendServer.Reply unfavorite(Req q) {
        Object me = server.currentUser(q);
        int n = 0;
        for (Map<String, Object> link : new ArrayList<>(store.all("favoriteusers")))
            if (same(me, link.get("created_by")) && same(q.field("favorite_user_id"), link.get("favorite_user_id"))
                    && same(q.field("reason"), link.get("reason")) && store.delete("favoriteusers", link.get("id"))) n++;
        return n == 0 ? BackendServer.reply(404, "No such favourite", null) : BackendServer.reply(200, BackendServer.OK, n);
    }

    /**
     * GET usersbusinesses/forcurrentbusiness?role_id=R (JobUtils.getBusinessSupervisors): the users holding
     * role R in the business of the "business" header (usersbusinesses links).
     */
    BackendServer.Reply staff(Req q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : store.all("usersbusinesses")) {
            Map<String, Object> u = store.get("users", l.get("user_id"));
            if (u != null && same(q.headers.get("business"), l.get("business_id")) && (q.query.get("role_id") == null || same(q.query.get("role_id"), l.get("role_id"))))
                rows.add(u);
        }
        return server.list("users", rows, q);
    }

    /** POST timesheet, PUT timesheet/clockout, GET timesheet/?job_id=; null for other timesheet URLs. */
    BackendServer.Reply timesheet(Req q) {
        List<String> s = q.segs;
        if (s.size() == 1 && q.method.equals("POST")) return clockIn(q);
        if (s.size() == 2 && s.get(1).equals("clockout") && !q.method.equals("GET")) return clockOut(q);
        if (s.size() == 1 && q.method.equals("GET") && q.query.get("job_id") != null) return server.list("timesheetdays", days(q), q);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Object v) {
        return v instanceof List ? (List<Object>) v : v == null ? List.of() : List.of(v);
    }

    private boolean open(Map<String, Object> t) {
        return t.get("clock_out_datetime") == null;
    }

    /** The job's time zone ("timezone"), else the server's own. */
    private TimeZone zone(Object jobId) {
        Map<String, Object> job = store.get("jobs", jobId);
        return TimeZone.getTimeZone(job != null && job.get("timezone") != null ? String.valueOf(job.get("timezone")) : TimeZone.getDefault().getID());
    }

    private static String day(Date d, TimeZone z) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(z);
        return f.format(d);
    }

    private static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /**
     * POST timesheet {job_id, user_id (one id or a list), latitude, longitude} (TimecardClockInOutActivity,
     * WorkerAllTimeSheetFragment, GroupCheckinFragment ...): a segment opens now for each named worker
     * who is hired on the job (an accepted application) and not clocked in already. The location is required.
     */
    private BackendServer.Reply clockIn(Req q) {
        Object jobId = q.fields().get("job_id");
        if (store.get("jobs", jobId) == null) return BackendServer.reply(404, "No such job", null);
        if (q.field("latitude") == null || q.field("longitude") == null) return BackendServer.reply(400, "The location is required to clock in", null);
        List<Object> opened = new ArrayList<>();
        Date now = new Date();
        for (Object user : ids(q.fields().get("user_id"))) {
            boolean hired = applications(jobId).stream().anyMatch(a -> same(user, a.get("user_id")) && "accepted".equals(a.get("status")));
            boolean in = store.all("timesheet").stream().anyMatch(t -> same(jobId, t.get("job_id")) && same(user, t.get("user_id")) && open(t));
            if (!hired || in) continue;
            opened.add(server.create("timesheet", Store.map("job_id", jobId, "user_id", user, "clock_in_datetime", utc(now),
                    "clock_out_datetime", null, "day_start", day(now, zone(jobId)), "latitude", q.fields().get("latitude"),
                    "longitude", q.fields().get("longitude"), "is_validated", false, "is_approved", false, "duration", ""), q).get("id"));
        }
        return opened.isEmpty() ? BackendServer.reply(409, "No worker to clock in: not hired on this job or already clocked in", null)
                : BackendServer.reply(201, BackendServer.OK, opened.size() == 1 ? opened.get(0) : opened);
    }

    /**
     * PUT timesheet/clockout {job_id, user_id} or {timesheet_id: [segment ids]}, optional clockout_time
     * (epoch ms; ZombieResolutionActivity, TimecardClockInOutActivity): the open segments named close
     * at that time (else now), with hours_worked.
     */
    private BackendServer.Reply clockOut(Req q) {
        Map<String, Object> f = q.fields();
        List<Object> segments = ids(f.get("timesheet_id")), users = ids(f.get("user_id"));
        Date at = f.get("clockout_time") == null ? new Date() : new Date((long) num(f.get("clockout_time")));
        int n = 0;
        for (Map<String, Object> t : store.all("timesheet")) {
            boolean named = segments.isEmpty() ? same(f.get("job_id"), t.get("job_id")) && users.stream().anyMatch(u -> same(u, t.get("user_id")))
                    : segments.stream().anyMatch(id -> same(id, t.get("id")));
            if (!named || !open(t)) continue;
            long in = parse(t.get("clock_in_datetime"));
            if (at.getTime() < in) return BackendServer.reply(400, "The clock-out time is before the clock-in time", null);
            store.update("timesheet", t.get("id"), Store.map("clock_out_datetime", utc(at), "hours_worked", (at.getTime() - in) / 3_600_000.0,
                    "duration", (at.getTime() - in) / 1000 + " sec"));
            n++;
        }
        return n == 0 ? BackendServer.reply(404, "No open timesheet to clock out", null) : BackendServer.reply(200, n + " worker(s) clocked out", n);
    }

    private static long parse(Object utc) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(String.valueOf(utc)).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /**
     * GET timesheet/?job_id=J[&user_id=U][&flip_polarity=true | &start_date=&end_date= (epoch ms)]: one
     * row per worker and day {user_id, job_id, day_start, job_timezone, joined_with [user], first_name,
     * last_name, timesheets [segments]}: today's days, the days before today with flip_polarity=true,
     * or the days of the range.
     */
    private List<Map<String, Object>> days(Req q) {
        String job = q.query.get("job_id"), user = q.query.get("user_id");
        TimeZone z = zone(job);
        String today = day(new Date(), z), from = today, to = today;
        if ("true".equals(q.query.get("flip_polarity"))) {
            from = "";
            to = day(new Date(System.currentTimeMillis() - 86_400_000L), z);
        } else if (q.query.get("start_date") != null && q.query.get("end_date") != null) {
            from = day(new Date((long) num(q.query.get("start_date"))), z);
            to = day(new Date((long) num(q.query.get("end_date"))), z);
        }
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> t : store.all("timesheet")) {
            String d = String.valueOf(t.get("day_start"));
            if (!same(job, t.get("job_id")) || user != null && !same(user, t.get("user_id")) || d.compareTo(from) < 0 || d.compareTo(to) > 0) continue;
            Map<String, Object> row = rows.computeIfAbsent(t.get("user_id") + "/" + d, k -> {
                Map<String, Object> u = store.get("users", t.get("user_id")), j = store.get("jobs", t.get("job_id"));
                Map<String, Object> uv = u == null ? Store.map() : server.view("users", u, 0);
                // joined_with: the records named by return_joined, in its order (GroupTimesheetFragment: Users,Skills,Jobs)
                List<Object> joined = new ArrayList<>();
                for (String name : q.query.getOrDefault("return_joined", "Users").split(",")) {
                    Map<String, Object> r = name.equals("Jobs") ? j : name.equals("Skills") && j != null ? store.get("skills", j.get("skill_id")) : null;
                    joined.add(name.equals("Users") ? uv : r == null ? Store.map() : server.view(name.toLowerCase(Locale.ROOT), r, 1));
                }
                return Store.map("user_id", t.get("user_id"), "job_id", t.get("job_id"), "day_start", d, "job_timezone", z.getID(),
                        "first_name", uv.get("first_name"), "last_name", uv.get("last_name"), "avatar_url", uv.get("avatar_url"),
                        "joined_with", joined, "timesheets", new ArrayList<>());
            });
            @SuppressWarnings("unchecked") List<Object> segs = (List<Object>) row.get("timesheets");
            @SuppressWarnings("unchecked") Map<String, Object> seg = (Map<String, Object>) Store.copy(t);
            seg.putIfAbsent("date", d); // TimeSheetSegment.date: the segment's day
            seg.putIfAbsent("datetime", t.get("clock_in_datetime")); // TimeSheetSegment.dateTime (GroupTimesheetFragment)
            segs.add(seg);
        }
        return new ArrayList<>(rows.values());
    }
}
