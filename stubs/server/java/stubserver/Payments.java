package stubserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend replacement's money rules. The payment services behind the backend (M-Pesa STK
 * push, Jenga/PesaLink, iPay, Rave, PayPal, the checkout gateway) are billing services that can't
 * be had here, so every payment, deposit, withdrawal, transfer, subscription, unlock, fee or
 * insurance purchase the app asks for is kept as a "payments" record with status "pending" and
 * answered as not completed. Nothing in the server marks a payment paid: only a test's call of
 * {@link BackendServer#markPaid} does, standing in for the provider's confirmation.
 * Wallet balances are computed from the payments: paid money in (receiver_wallet_id) minus paid
 * money out (sender_wallet_id); pending outgoing payments are held.
 */
final class Payments {
    static final String PENDING = "Payment pending: not completed";
    static final String SENT = "Payment request sent: pending confirmation";
    /** PayRateWorkerFragment looks for "insufficient funds" in the message. */
    static final String NO_FUNDS = "Payment not completed: insufficient funds in the wallet";

    private final BackendServer server;
    private final Store store;

    Payments(BackendServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    static BigDecimal amount(Object v) {
        try {
            return v == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v).replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    // ---- paying ----

    /**
     * POST payments[/<channel>] (BaseActivity/QuotesFragment.payFor: paymenttosuppliermodule, fees;
     * RequestContacts' unlock; ReleasePayment: paymentfromsuppliermodule; ProcessingPaymentFragment
     * (MPESA): mpesadaraja/deposit|withdrawal, wigroup/withdraw; BottomSheetWallet: bankwithdrawal;
     * WalletTransferActivity: payments), ipay/withdrawal, paypal/transactioncomplete (the Miyamoto
     * project fee), rave/..., POST jobs/{id}/payments (PayRateWorkerFragment, RatePayActivity: an
     * array of payees), milestone approvals, insurance purchases: each entry becomes a pending
     * payment. A deposit or withdrawal request to an outside gateway is answered OK with SENT (the
     * app then waits for a confirmation, or says it was submitted); any other payment, which the
     * app takes as done on OK, status_code 202, error 1, PENDING; 402 with NO_FUNDS when the paying
     * wallet's available amount can't cover it. All in HTTP 2xx, read in the response listeners.
     */
    BackendServer.Reply pay(Req q, String channel, List<Map<String, Object>> entries) {
        List<Map<String, Object>> payments = new ArrayList<>();
        Map<String, BigDecimal> out = new LinkedHashMap<>();
        for (Map<String, Object> e : entries) {
            Map<String, Object> p = new LinkedHashMap<>(e);
            for (String k : new String[]{"sender_wallet_id", "wallet_id"})
                if (p.get(k) == null && q.query.get(k) != null) p.put(k, q.query.get(k));
            direct(p, channel);
            if (p.get("sender_wallet_id") != null)
                out.merge(String.valueOf(p.get("sender_wallet_id")), amount(p.get("amount")), BigDecimal::add);
            payments.add(p);
        }
        for (Map.Entry<String, BigDecimal> o : out.entrySet()) {
            Map<String, Object> w = Store.map("id", o.getKey());
            balances(w);
            if (amount(w.get("available_amount")).compareTo(o.getValue()) < 0) return BackendServer.soft(200, 402, NO_FUNDS, null);
        }
        List<Object> views = new ArrayList<>();
        for (Map<String, Object> p : payments) {
            p.put("reference", "IB" + store.newToken().substring(0, 10).toUpperCase(Locale.ROOT));
            p.put("status", "pending");
            p.put("endpoint", channel);
            p.putIfAbsent("payment_gateway", p.get("gateway") != null ? p.get("gateway") : channel.split("/")[0]);
            views.add(server.view("payments", server.create("payments", p, q), 1));
        }
        Object data = views.size() == 1 ? views.get(0) : views;
        return channel.matches(".*(deposit|withdraw).*") ? BackendServer.reply(200, SENT, data) : BackendServer.soft(202, 202, PENDING, data);
    }

    /** Which wallet pays and which receives, from the channel and the fields sent. */
    private void direct(Map<String, Object> p, String channel) {
        String c = (channel + " " + p.getOrDefault("transaction_type", p.get("type"))).toLowerCase(Locale.ROOT);
        boolean job = channel.startsWith("jobs/"), deposit = c.contains("deposit") && !c.contains("quotation_deposit");
        Object w = p.get("wallet_id");
        Map<String, Object> user = store.get("users", p.get("user_id"));
        if (job) p.put("job_id", Long.parseLong(channel.split("/")[1])); // a worker is paid into the user's wallet
        if (p.get("sender_wallet_id") == null && w != null && c.contains("withdraw")) p.put("sender_wallet_id", w);
        if (p.get("receiver_wallet_id") == null && (job || deposit))
            p.put("receiver_wallet_id", w != null && !job ? w : user == null ? null : walletOf("users", user).get("id"));
        p.putIfAbsent("transaction_type", deposit ? "deposit" : c.contains("withdraw") ? "withdrawal" : job ? "payment_for_completed_job" : "payment");
    }

    /**
     * BackendServer.markPaid's work: the payment with this reference (or id) turns "success" and
     * what it paid for takes its paid status (a milestone approved, a purchase active).
     */
    boolean markPaid(String reference) {
        boolean found = false;
        for (Map<String, Object> p : new ArrayList<>(store.all("payments")))
            if ((reference.equals(p.get("reference")) || reference.equals(String.valueOf(p.get("id"))))
                    && !"success".equals(p.get("status"))) {
                store.update("payments", p.get("id"), Store.map("status", "success", "paid_at", Store.now()));
                if (p.get("resource_type") != null && p.get("resource_status") != null)
                    server.update(String.valueOf(p.get("resource_type")), p.get("resource_id"), p.get("resource_expiration_date") == null
                            ? Store.map("status", p.get("resource_status"))
                            : Store.map("status", p.get("resource_status"), "expiration_date", p.get("resource_expiration_date")));
                found = true;
            }
        return found;
    }

    /**
     * PUT milestones/{id}/approval?sender_wallet_id= {status: approved} (or any change of a milestone
     * to approved): ProjectUtils.approveMilestone,
     * MilestonesDetailsMainFragment, MilestonesListAdapter, dashboardMilestonesProject. Approving
     * pays the milestone's labour and material cost from the sender wallet to its business's
     * wallet: that payment stays pending, and the milestone turns approved when it is paid. A
     * milestone without a cost is approved at once.
     */
    BackendServer.Reply approveMilestone(String id, Req q) {
        Map<String, Object> m = store.get("milestones", id);
        if (m == null) return BackendServer.reply(404, "No such milestone", null);
        BigDecimal cost = amount(m.get("labor_cost")).add(amount(m.get("material_cost")));
        if (cost.signum() == 0)
            return BackendServer.reply(200, BackendServer.OK, server.view("milestones", server.update("milestones", id, Store.map("status", "approved")), 1));
        Map<String, Object> biz = store.get("businesses", m.get("business_id"));
        return pay(q, "milestones/approval", List.of(Store.map("amount", cost, "currency", m.get("currency"),
                "receiver_wallet_id", biz == null ? null : walletOf("businesses", biz).get("id"),
                "transaction_type", "payment_for_completed_milestone", "milestone_id", m.get("id"),
                "resource_type", "milestones", "resource_id", m.get("id"), "resource_status", "approved")));
    }

    /**
     * POST insurance/purchases (InsuranceOfferingsFragment.purchaseInsurance), POST
     * insurance/group-purchases (GroupInsurancePurchaseActivity: for each of "users") and PATCH
     * insurance/purchases/{id}/renew (InsurancePoliciesFragment.purchaseRenewal). The price is the
     * offering's pricing for months_purchased (individual_cost, or group_cost × workers; else
     * monthly_cost × months), paid from the buyer's wallet (the
     * business's for a group): the purchase is kept with status "pending_payment" and
     * expiration_date purchase_date + months, and turns "active" when its payment is paid.
     */
    @SuppressWarnings("unchecked")
    BackendServer.Reply insurance(Req q, List<String> s) {
        boolean renew = s.size() == 4;
        Map<String, Object> f = new LinkedHashMap<>(q.fields());
        Map<String, Object> purchase = renew ? store.get("insurance/purchases", s.get(2)) : null;
        if (renew && purchase == null) return BackendServer.reply(404, "No such purchase", null);
        Map<String, Object> basis = renew ? purchase : f;
        Map<String, Object> offering = store.get("insurance/offerings", basis.get("insurance_offering_id"));
        if (offering == null) return BackendServer.reply(404, "No such insurance offering", null);
        Object months = f.get("months_purchased") != null ? f.get("months_purchased") : basis.get("months_purchased");
        boolean group = f.get("users") instanceof List;
        int buyers = group ? ((List<Object>) f.get("users")).size() : 1;
        Map<String, Object> tier = null; // the offering's price for that many months, per person, as the app shows it
        for (Object t : offering.get("pricing") instanceof List ? (List<Object>) offering.get("pricing") : List.of())
            if (t instanceof Map && amount(((Map<String, Object>) t).get("duration")).compareTo(amount(months)) == 0) tier = (Map<String, Object>) t;
        BigDecimal each = tier != null ? amount(tier.get(group ? "group_cost" : "individual_cost"))
                : amount(offering.get("monthly_cost")).multiply(amount(months));
        BigDecimal price = each.multiply(BigDecimal.valueOf(buyers));
        Map<String, Object> payer = f.get("business_id") != null ? store.get("businesses", f.get("business_id"))
                : store.get("users", basis.get("user_id") != null ? basis.get("user_id") : server.currentUser(q));
        if (payer == null) return BackendServer.reply(400, "Who buys the insurance is unknown", null);
        String payerColl = f.get("business_id") != null ? "businesses" : "users";
        if (!renew) {
            f.put("insurance_offering_name", offering.get("insurance_offering_name"));
            f.put("expiration_date", plusMonths(f.get("purchase_date"), amount(months).longValue()));
            f.put("status", "pending_payment");
            purchase = server.create("insurance/purchases", f, q);
        }
        BackendServer.Reply r = pay(q, String.join("/", s), List.of(Store.map("amount", price, "currency", offering.get("currency"),
                "sender_wallet_id", walletOf(payerColl, payer).get("id"), "months_purchased", months,
                "resource_type", "insurance/purchases", "resource_id", purchase.get("id"), "resource_status", "active",
                "resource_expiration_date", renew ? plusMonths(Store.now(), amount(months).longValue()) : null)));
        if (!renew && Integer.valueOf(402).equals(r.body.get("status_code"))) store.delete("insurance/purchases", purchase.get("id"));
        // the app reads any 20x as bought: an unpaid purchase is answered 402, not completed
        return Integer.valueOf(202).equals(r.body.get("status_code")) ? BackendServer.soft(200, 402, PENDING, r.body.get("data")) : r;
    }

    /**
     * POST insurance/claims (FileClaimActivity.submitClaim) against purchased_insurance_id: refused
     * when that policy is unpaid, or expired (the app's response listener looks for "expired_insurance"
     * in status_message: HTTP 200, error 1); else the claim is kept, "Submitted", with its coverage's icon.
     */
    BackendServer.Reply claim(Req q) {
        Map<String, Object> p = store.get("insurance/purchases", q.field("purchased_insurance_id"));
        if (p == null) return BackendServer.reply(404, "No such insurance purchase", null);
        if (!"active".equals(p.get("status"))) return BackendServer.reply(409, "The policy is not paid for", null);
        String end = String.valueOf(p.get("expiration_date"));
        if (end.length() < 10 || LocalDate.parse(end.substring(0, 10)).isBefore(LocalDate.now()))
            return BackendServer.soft(200, 409, "expired_insurance: the policy has expired", null);
        Map<String, Object> f = new LinkedHashMap<>(q.fields()), cover = store.get("insurance/coverage", f.get("insurance_coverage_id"));
        f.put("status", "Submitted"); // InsuranceClaimsAdapter shows it with the coverage's icon
        if (cover != null) f.putAll(Store.map("icon", cover.get("icon"), "icon_color", cover.get("icon_color")));
        return BackendServer.reply(201, BackendServer.OK, server.create("insurance/claims", f, q).get("id"));
    }

    private static String plusMonths(Object date, long months) {
        String d = String.valueOf(date);
        try {
            return LocalDate.parse(d.substring(0, 10)).plusMonths(months) + (d.length() > 10 ? d.substring(10) : " 00:00:00");
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- reading ----

    /**
     * GET payments/<channel>[?transaction_type=&sender_wallet_id=]: BaseActivity.apiPaymentCallback
     * confirms a payFor from the paid payments of that channel, so only paid ones are listed.
     */
    List<Map<String, Object>> paid(String channel) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : store.all("payments"))
            if (channel.equals(p.get("endpoint")) && "success".equals(p.get("status"))) rows.add(p);
        return rows;
    }

    /**
     * GET users|businesses/{id}/payments/?wallet_id= (TransactionsFragment, MilestonesALLMainFragment,
     * WorkerTimeSheetViewModel) and jobs/{id}/payments?wallet_id= (MainTimeSheetViewHolder): the
     * statement of the wallet (else of the owner's wallets, or of the job), each row with
     * direction IN/OUT as Statement_List_Model reads it.
     */
    BackendServer.Reply statement(String coll, String id, Req q) {
        List<Object> wallets = new ArrayList<>();
        if (q.query.get("wallet_id") != null) wallets.add(q.query.get("wallet_id"));
        else for (Map<String, Object> w : store.all("wallet"))
            if (same(id, w.get(coll.equals("users") ? "user_id" : "merchant_id"))) wallets.add(w.get("id"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : store.all("payments")) {
            boolean job = coll.equals("jobs") && same(id, p.get("job_id"));
            boolean mine = wallets.stream().anyMatch(w -> same(w, p.get("sender_wallet_id")) || same(w, p.get("receiver_wallet_id")));
            if (coll.equals("jobs") ? job && (q.query.get("wallet_id") == null || mine) : mine) rows.add(p);
        }
        Map<String, String> filters = new LinkedHashMap<>(q.query);
        filters.remove("wallet_id");
        BackendServer.Reply r = server.list("payments", store.filter("payments", rows, filters), q);
        for (Object o : (List<?>) r.body.get("data")) {
            @SuppressWarnings("unchecked") Map<String, Object> v = (Map<String, Object>) o;
            Object w = wallets.stream().filter(x -> same(x, v.get("receiver_wallet_id"))).findFirst()
                    .orElse(wallets.stream().filter(x -> same(x, v.get("sender_wallet_id"))).findFirst().orElse(null));
            v.put("direction", w != null && same(w, v.get("receiver_wallet_id")) ? "IN" : "OUT");
            if (w != null) v.put("balance", balanceAfter(w, v.get("id")));
        }
        return r;
    }

    /** The wallet's balance after a payment: the paid payments up to it. */
    private BigDecimal balanceAfter(Object wallet, Object paymentId) {
        BigDecimal b = BigDecimal.ZERO;
        for (Map<String, Object> p : store.all("payments")) {
            if ("success".equals(p.get("status")))
                b = same(wallet, p.get("receiver_wallet_id")) ? b.add(amount(p.get("amount")))
                        : same(wallet, p.get("sender_wallet_id")) ? b.subtract(amount(p.get("amount"))) : b;
            if (same(paymentId, p.get("id"))) break;
        }
        return b;
    }

    /** A statement row's sender_ and receiver_ fields (Statement_List_Model): the owners of the two wallets. */
    void parties(Map<String, Object> v) {
        for (String side : new String[]{"sender", "receiver"}) {
            Map<String, Object> w = store.get("wallet", v.get(side + "_wallet_id"));
            Map<String, Object> u = w == null ? null : store.get("users", w.get("user_id")), b = w == null ? null : store.get("businesses", w.get("merchant_id"));
            if (u != null) v.putAll(Store.map(side + "_user_id", u.get("id"), side + "_first_name", u.get("first_name"),
                    side + "_last_name", u.get("last_name"), side + "_phone_no", u.get("phone_no"), "is_" + side + "_user", true));
            if (b != null) v.putAll(Store.map(side + "_business_id", b.get("id"), side + "_business_name", b.get("name"), "is_" + side + "_business", true));
        }
    }

    /**
     * GET jobs/{id}/workers[?jobs_applications.user_id=&payments_only=]: the job's accepted workers
     * (Worker_Attendance: user_id, names, avatar) each with payments {totals} paid to them for the
     * job and their statement rows (MainTimeSheetViewHolder, JobStatementFragment), and as a statement row: amount, status,
     * transaction_code and gateway_code of their last payment.
     */
    BackendServer.Reply workers(String jobId, Req q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : store.all("jobapplications")) {
            Map<String, Object> u = store.get("users", a.get("user_id"));
            if (!same(jobId, a.get("job_id")) || !"accepted".equals(a.get("status")) || u == null) continue;
            BigDecimal paid = BigDecimal.ZERO;
            Map<String, Object> last = Store.map();
            List<Object> statement = new ArrayList<>(); // JobStatementFragment: payments.statement, the worker's rows
            for (Map<String, Object> p : store.all("payments"))
                if (same(jobId, p.get("job_id")) && same(u.get("id"), p.get("user_id"))) {
                    last = p;
                    if ("success".equals(p.get("status"))) paid = paid.add(amount(p.get("amount")));
                    Map<String, Object> row = server.view("payments", p, 1);
                    row.put("direction", "IN");
                    Map<String, Object> job = store.get("jobs", jobId);
                    row.putIfAbsent("transaction_description", "Payment for " + (job == null ? "the job" : job.get("title")));
                    statement.add(row);
                }
            Map<String, Object> uv = server.view("users", u, 0);
            rows.add(Store.map("id", a.get("id"), "job_id", a.get("job_id"), "user_id", u.get("id"),
                    "first_name", uv.get("first_name"), "last_name", uv.get("last_name"), "surname", uv.get("surname"),
                    "avatar_url", uv.get("avatar_url"), "avatar_default", uv.get("avatar_default"), "phone_no", uv.get("phone_no"),
                    "payments", Store.map("totals", paid, "statement", statement), "amount", paid, "currency", last.get("currency"),
                    "status", last.get("status"), "transaction_type", "payment_for_completed_job", "created_at", last.get("created_at"),
                    "transaction_code", last.getOrDefault("reference", ""), "gateway_code", last.getOrDefault("reference", "")));
            rows.get(rows.size() - 1).put("user", uv); // Worker_Attendance.fromJson reads the worker as "user"
        }
        Map<String, String> filters = new LinkedHashMap<>(q.query);
        filters.remove("payments_only");
        return server.list("workers", store.filter("workers", rows, filters), q);
    }

    /**
     * GET funder/approvalrequestspendingwithdrawal?wallet_id= (MilestoneWithdrawFragment): the
     * wallet's milestone and supply order approval requests a funder approved (approval_status
     * "approved") whose milestone (supply order) no funds withdrawal request of that loan names
     * yet, each with its milestone.
     */
    BackendServer.Reply pendingWithdrawal(Req q) {
        List<Object> rows = new ArrayList<>();
        for (String c : new String[]{"funder/milestoneapprovalrequests", "funder/supplyorderapprovalrequests"})
            for (Map<String, Object> r : store.filter(c, store.all(c), q.query)) {
                String item = c.contains("supply") ? "supply_order_id" : "milestone_id"; // what a withdrawal request names
                if ("approved".equals(r.get("approval_status")) && store.all("funder/fundswithdrawalrequests").stream()
                        .noneMatch(x -> same(x.get(item), r.get(item)) && same(x.get("loan_id"), r.get("loan_id")))) {
                    Map<String, Object> v = server.view(c, r, 1);
                    v.put("is_supply_order_approval_request", c.contains("supply"));
                    Map<String, Object> m = store.get("milestones", r.get("milestone_id")); // MilestoneApprovalRequest reads it nested
                    if (m != null) v.put("milestone", server.view("milestones", m, 1));
                    rows.add(v);
                }
            }
        return BackendServer.reply(200, BackendServer.OK, rows);
    }

    /**
     * GET businesses/{country id}/lenders (HomeFragment's batch, read as the session's funder
     * businesses: ExistingLoanFragment, ClientCountry.isMonopolyFunder): the country's businesses
     * that have the lender role.
     */
    BackendServer.Reply lenders(String countryId, Req q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : store.all("businesses"))
            if (same(countryId, b.get("country_id")) && b.get("roles") instanceof List
                    && ((List<?>) b.get("roles")).stream().map(r -> store.get("roles", r))
                            .anyMatch(r -> r != null && "lender".equals(r.get("name")))) rows.add(b);
        return server.list("businesses", rows, q);
    }

    /** GET payments/simtoolkit/{wallet id}: the account reference to pay a wallet by paybill (BottomSheetWallet, ProcessingPaymentFragmentMPESA). */
    BackendServer.Reply accountRef(String walletId) {
        Map<String, Object> w = store.get("wallet", walletId);
        return w == null ? BackendServer.reply(404, "No such wallet", null)
                : BackendServer.reply(200, BackendServer.OK, String.valueOf(w.get("id")));
    }

    /** All the owner's wallets (a loan wallet beside the main one), the main one first. */
    List<Map<String, Object>> walletsOf(String ownerColl, Map<String, Object> owner) {
        List<Map<String, Object>> all = new ArrayList<>(List.of(walletOf(ownerColl, owner)));
        String key = ownerColl.equals("users") ? "user_id" : "merchant_id";
        for (Map<String, Object> w : store.all("wallet")) if (same(owner.get("id"), w.get(key)) && !all.contains(w)) all.add(w);
        return all;
    }

    /** The owner's wallet, opened (empty) when it has none: at sign-up, business registration or first read. */
    Map<String, Object> walletOf(String ownerColl, Map<String, Object> owner) {
        String key = ownerColl.equals("users") ? "user_id" : "merchant_id";
        for (Map<String, Object> w : store.all("wallet")) if (same(owner.get("id"), w.get(key))) return w;
        Map<String, Object> country = store.get("locations", owner.get("country_id"));
        boolean user = ownerColl.equals("users");
        return store.insert("wallet", Store.map(key, owner.get("id"), "type", user ? "personal" : "business",
                "name", owner.get(user ? "first_name" : "name"), "country_id", owner.get("country_id"),
                "business_name", user ? null : owner.get("name"),
                "currency_code", country == null ? null : country.get("currency_code"), "currency", country == null ? null : country.get("currency_code")));
    }

    /**
     * A wallet's balances as WalletModel.fromJson reads them: current = paid in − paid out,
     * previous = current before the last paid payment, held = pending out, available = current − held.
     */
    void balances(Map<String, Object> w) {
        BigDecimal current = BigDecimal.ZERO, previous = BigDecimal.ZERO, held = BigDecimal.ZERO;
        for (Map<String, Object> p : store.all("payments")) {
            BigDecimal a = amount(p.get("amount"));
            boolean paid = "success".equals(p.get("status"));
            BigDecimal delta = !paid ? BigDecimal.ZERO : same(w.get("id"), p.get("receiver_wallet_id")) ? a
                    : same(w.get("id"), p.get("sender_wallet_id")) ? a.negate() : BigDecimal.ZERO;
            if (delta.signum() != 0) {
                previous = current;
                current = current.add(delta);
            }
            if (!paid && "pending".equals(p.get("status")) && same(w.get("id"), p.get("sender_wallet_id"))) held = held.add(a);
        }
        BigDecimal available = current.subtract(held);
        w.putAll(Store.map("current_balance", current, "previous_balance", previous, "held_amount", held,
                "available_amount", available, "canonical_current_balance", current.doubleValue(),
                "canonical_previous_balance", previous.doubleValue(), "canonical_held_amount", held.doubleValue(),
                "canonical_available_amount", available.doubleValue()));
    }

    // ---- the checkout gateway of the bundled SDK (com.talneto.pgw_sdk_android) ----

    /**
     * The checkout gateway the SDK's IApiService, IdentityService and V2APIService call (its base
     * URL set to this server). Its answers are the SDK's own beans, without the backend's envelope.
     * A bill is a pending payment (endpoint "checkout") until a test marks it paid; pushes, card
     * payments and payment updates never pay it. Merchants are the records of "checkout/merchants"
     * (a test adds one: POST checkout/merchants {merchantCode, outletCode, merchantName, merchantStatus, channels}).
     */
    @SuppressWarnings("unchecked")
    BackendServer.Reply gateway(Req q) {
        String path = String.join("/", q.segs), m = q.method;
        Map<String, Object> f = q.fields();
        if (path.equals("identity-uat/v1/token") && m.equals("POST"))
            return raw(200, Store.map("access_token", store.newToken()));
        if (path.startsWith("transaction-uat/v1/merchants/") && q.segs.size() == 5) {
            for (Map<String, Object> x : store.all("checkout/merchants"))
                if (q.segs.get(3).equals(String.valueOf(x.get("merchantCode")))
                        && (x.get("outletCode") == null || q.segs.get(4).equals(String.valueOf(x.get("outletCode")))))
                    return raw(200, Store.map("merchantName", x.get("merchantName"), "merchantCode", x.get("merchantCode"),
                            "merchantStatus", x.get("merchantStatus"), "channels", x.get("channels")));
            return raw(404, Store.map("message", "Unknown merchant"));
        }
        if (path.equals("transaction-uat/v1/bills") && m.equals("POST")) {
            Map<String, Object> order = f.get("order") instanceof Map ? (Map<String, Object>) f.get("order") : Store.map();
            Map<String, Object> bill = new LinkedHashMap<>(order);
            bill.put("customer", f.get("customer"));
            bill.put("serviceId", order.get("billerCode"));
            bill.put("orderRef", order.get("reference"));
            bill.put("payment_gateway", "checkout");
            Map<String, Object> p = (Map<String, Object>) pay(q, "checkout", List.of(bill)).body.get("data");
            return raw(200, Store.map("reference", p.get("reference"), "amount", String.valueOf(p.get("amount")),
                    "serviceId", p.get("serviceId"), "status", true, "orderRef", p.get("orderRef"), "channel",
                    p.get("channel"), "remarks", "Invoice created successfully", "systemCode", p.get("id")));
        }
        Map<String, Object> ref = f.get("transaction") instanceof Map ? (Map<String, Object>) f.get("transaction")
                : f.get("order") instanceof Map ? (Map<String, Object>) f.get("order") : f;
        Map<String, Object> bill = bill(q.query.get("billReference") != null ? q.query.get("billReference")
                : q.segs.size() == 4 ? q.segs.get(3) : ref.get("orderReference") != null ? ref.get("orderReference") : ref.get("reference"));
        String paid = bill != null && "success".equals(bill.get("status")) ? "true" : "false";
        Object reference = bill == null ? null : bill.get("reference");
        switch (m + " " + path.replaceAll("/[^/]+$", "/*")) {
            case "GET transaction-uat/v1/*": // query?billReference=
                return bill == null ? raw(404, Store.map("message", "Unknown bill")) : raw(200, Store.map("orderRef", bill.get("orderRef"),
                        "transactionId", reference, "amount", String.valueOf(bill.get("amount")), "status", paid,
                        "date", bill.get("updated_at"), "narration", paid.equals("true") ? "Paid" : "Not paid"));
            case "GET transaction-uat/v1/payments/*":
                return raw(200, Store.map("transactionRef", reference, "status", paid.equals("true") ? "Success" : "Pending",
                        "message", paid.equals("true") ? "Paid" : PENDING));
            case "POST transaction-uat/v1/*": // payments (Eazzy push) and paymentupdate
                if (path.endsWith("paymentupdate")) return raw(200, Store.map("status", paid));
                return raw(200, Store.map("transactionRef", reference, "resultCode", "1", "status", "false",
                        "code", "pending", "error", PENDING, "message", PENDING));
            case "POST transaction/v2/payment/*": // mpesastkpush
                return raw(200, Store.map("status", "Pending", "response_status", "failure", "response_msg", PENDING));
            case "POST V47form/*": // mpay, the card payment
                return raw(200, Store.map("orderStatus", "Failure", "orderDesc", "not completed", "transactionReference", reference));
            default:
                return raw(404, Store.map("message", "Not found"));
        }
    }

    private Map<String, Object> bill(Object reference) {
        if (reference == null) return null;
        for (Map<String, Object> p : store.all("payments"))
            if ("checkout".equals(p.get("endpoint")) && (same(reference, p.get("reference")) || same(reference, p.get("orderRef")))) return p;
        return null;
    }

    private static BackendServer.Reply raw(int status, Map<String, Object> body) {
        return new BackendServer.Reply(status, body);
    }
}
