package global.ibuild.modules.fundimjanja;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.enums.ClientCountry;
import global.ibuild.modules.fundimjanja.Activities.QuoteActivity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.Roles_Model;
import global.ibuild.modules.shared_files.models.UserModel;
import global.ibuild.modules.shared_files.models.UserRoleModel;
import global.ibuild.modules.support_modules.helpers.SessionManager;
import stubserver.BackendServer;

/** The supplier tests' users and shop data, kept at the backend replacement through its REST interface. */
final class SupplierSession {
    static final long KENYA = 890_000_000_00113L;
    static final long CUSTOMER = 390_000_000_00005L, SUPPLIER = 390_000_000_00010L;

    private final BackendServer server;
    String token;

    SupplierSession(BackendServer server) {
        this.server = server;
    }

    /** One request to the server as this session's user; the answer's envelope. */
    JSONObject call(String method, String path, Object body) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
            if (token != null) b.header("Authorization", "Bearer " + token);
            return new JSONObject(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (IOException | InterruptedException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a record and answers its id. */
    long create(String collection, JSONObject fields) throws JSONException {
        return call("POST", collection, fields).getLong("data");
    }

    /**
     * Signs a user with this role up (in Kenya), logs in, and keeps the log-in answer in the
     * app's session the way PINFragment.processLoginData and saveBasicUserData do.
     */
    UserModel logIn(String phone, String firstName, long roleId) throws JSONException {
        call("POST", "signup", new JSONObject().put("phone_no", phone).put("password", "1234").put("first_name", firstName)
                .put("last_name", "Test").put("email_address", phone + "@mail.test").put("role_id", roleId).put("country_id", KENYA));
        JSONObject data = call("POST", "login", new JSONObject().put("username", phone).put("password", "1234")).getJSONObject("data");
        token = data.getString("token");
        JSONObject user = data.getJSONObject("user"), role = user.getJSONArray("roles").getJSONObject(0);
        SessionManager session = SessionManager.session();
        session.setSessionAuthorizationToken(token);
        session.setUser(UserModel.fromJson(user, true));
        session.setEmail(user.getString("email_address"));
        session.setUserCountry(ClientCountry.get(user.getString("country_name")));
        session.setCurrentUserCurrency(Currency.find(user.getString("currency_code")));
        session.setUserTypeCurrentlyLoggedIn(UserRoleModel.find(role));
        session.setCurrentUserRole(Roles_Model.intern(role.getLong("id"), role.getString("name")));
        session.setLoggedIn(true);
        return session.getUser();
    }

    /** A supplier's hardware stocking skus (name, option id, unit price); answers the hardware id. */
    long hardware(long ownerId, String name, long... skus) throws JSONException {
        long hw = create("suppliermodule/hardware", new JSONObject().put("name", name).put("user_id", ownerId)
                .put("phone_no", "+254711000111").put("email_address", "shop@mail.test").put("location", "Kilimani, Nairobi")
                .put("lat", -1.29).put("lng", 36.78).put("status", "active").put("contacts", new JSONArray().put("+254722000222")));
        for (long sku : skus) call("PATCH", "suppliermodule/addproduct/" + sku + "/to/" + hw, null);
        return hw;
    }

    /** A product option with one sku of it; answers the sku id. */
    long sku(String name, double price) throws JSONException {
        long option = create("productoptions", new JSONObject().put("product_name", name).put("listing_description", name + " by the bag"));
        return create("skus", new JSONObject().put("sku_name", name).put("sku_description", name + " 50 kg")
                .put("product_options_id", option).put("price_per_unit", price).put("currency", "KES").put("quoating_type", "Fixed Pricing"));
    }

    /**
     * QuoteActivity as the dashboard and the orders list open it, with the quote's id. Its first
     * answers come once the screen is laid out, as over a phone's network (it hands the quote to
     * its pages as soon as the answer comes).
     */
    QuoteActivity openQuote(long id) {
        server.latencyMillis = 60_000;
        QuoteActivity quote = Robolectric.buildActivity(QuoteActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuoteActivity.class)
                .putExtra("quoteId", ID.SupplierQuotation.wrap(id))).setup().get();
        row(quote.getWindow().getDecorView(), 0);
        server.latencyMillis = 0;
        return quote;
    }

    /** The user's own wallet, as the log-in answer lists it. */
    static long wallet(UserModel user) {
        return user.getWallets().get(0).getId().val();
    }

    /**
     * An order the customer paid into escrow, as QuoteActivity.makePayment leaves it: a deposit and
     * the escrow payment, both confirmed by markPaid (standing in for the payment provider), and
     * the quotation in state PAID (code 3), a quote (type 1) with the supplier's wallet.
     */
    long paidOrder(long hardware, UserModel customer, long supplierWallet, long sku, int qty, double price, double transport) throws JSONException {
        double total = qty * price + transport;
        JSONObject deposit = call("POST", "payments/mpesadaraja/deposit", new JSONObject().put("wallet_id", wallet(customer))
                .put("amount", total).put("currency", "KES")).getJSONObject("data");
        BackendServer.markPaid(deposit.getString("reference"));
        JSONObject escrow = call("POST", "payments/paymenttosuppliermodule", new JSONObject().put("transaction_type", "supplier_module_escrow")
                .put("sender_wallet_id", wallet(customer)).put("amount", total).put("currency", "KES")).getJSONObject("data");
        BackendServer.markPaid(escrow.getString("reference"));
        return create("suppliermodule/quotation", new JSONObject().put("hardware_id", hardware).put("user_id", customer.getUuid().val())
                .put("state", 3).put("type", 1).put("wallet_id", supplierWallet).put("transport", transport).put("currency", "KES")
                .put("payment_id", escrow.get("id")).put("amount_paid", total)
                .put("products", new JSONArray().put(new JSONObject().put("sku_id", sku).put("quantity", qty).put("unit_price", price))));
    }

    /** The row at position of a list, laid out as on a phone screen (null when there is none). */
    static View row(View list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        if (!(list instanceof RecyclerView)) return list;
        RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The title of the dialog shown last (the app's AppCompat alerts), or null. */
    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }
}
