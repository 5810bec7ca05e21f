package global.ibuild.modules.shared_files.models;

import global.ibuild.libraries.CanDecontextualize;
import global.ibuild.modules.jobs_module.models.Skills_Model;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Rating;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server sends it (the log-in answer's user, /users/{id}, list items), with the
 * roles the user holds. Interned users are kept in the session's user map, one instance per id,
 * and updated in place when read again.
 */
public class UserModel extends AbstractUserModel implements CanDecontextualize {

    /**
     * The user id under the name some screens read it by; the id setters keep it equal to uuid.
     * The shared role and wallet instances are transient, so Gson never copies them.
     */
    public transient ID.User UUID;

    private final transient Map<ID.Role, Roles_Model> roles = new LinkedHashMap<>();
    private transient List<Roles_Model> roles_in_current_business;
    private final Map<String, Rating> ratings = new LinkedHashMap<>();
    private final List<Skills_Model> skills = new ArrayList<>();
    private final transient List<WalletModel> wallets = new ArrayList<>();
    private WorkerProfile worker_profile;

    @Override
    public void setUuid(ID.User user_id) {
        super.setUuid(user_id);
        UUID = user_id;
    }

    @Override
    public void setUUID(ID.User value) {
        super.setUUID(value);
        UUID = value;
    }

    /**
     * The user's roles by id, in the server's order.
     */
    public Map<ID.Role, Roles_Model> getRoles() {
        return roles;
    }

    /**
     * The roles the user holds in the business being viewed, or null when the server sent none.
     */
    public List<Roles_Model> getRoles_in_current_business() {
        return roles_in_current_business;
    }

    /**
     * Average ratings by what was rated ("job", "milestone" ...).
     */
    public Map<String, Rating> getRatings() {
        return ratings;
    }

    public List<Skills_Model> getSkills() {
        return skills;
    }

    public WorkerProfile getWorker_profile() {
        return worker_profile;
    }

    public List<WalletModel> getWallets() {
        return wallets;
    }

    /**
     * The user's wallet with that id, or null.
     */
    public WalletModel getWallet(ID.Wallet walletId) {
        if (walletId != null) for (WalletModel wallet : wallets)
            if (walletId.is(wallet.getId())) return wallet;
        return null;
    }

    /**
     * Refers to this user by type, primary id, name and phone number, without the rest of the
     * record.
     */
    @Override
    public Object decontextualize() {
        return Utils.ja("type", "user",
                Utils.jo("id", getPrimaryId()),
                Utils.jo("name", getFull_name(), "phone_no", getPhone_no()));
    }

    /**
     * fromJson(json, intern, true).
     */
    public static UserModel fromJson(JSONObject json, boolean intern) {
        return fromJson(json, intern, true);
    }

    /**
     * Reads a user from a user object, or from an answer that holds one as data or data.user.
     * With intern the user is looked up in, and kept in, the session's user map, so every screen
     * shares one instance. With complete false the object is a partial update: keys it lacks keep
     * the values read before. Null when there is no user object.
     */
    public static UserModel fromJson(JSONObject json, boolean intern, boolean complete) {
        JSONObject user = unwrap(json);
        if (user == null) return null;
        ID.User id = Utils.getUserID(user, "uuid");
        if (id == null) id = ID.User.wrap(Utils.getLong(user, "id"), false);
        SessionManager session = intern && id != null ? SessionManager.session() : null;
        UserModel model = session == null ? null : session.userMapGet(id);
        if (model == null) model = new UserModel();
        else if (!complete && model.rawJson != null) user = merged(model.rawJson, user);
        if (user.opt("uuid") == null && id != null) user = merged(user, Utils.jo("uuid", id.val()));
        AbstractUserModel.fromJson(user, model);
        model.read(user);
        if (session != null) session.userMapPut(id, model);
        return model;
    }

    private static JSONObject unwrap(JSONObject json) {
        if (json == null) return null;
        JSONObject data = Utils.joGet(json, "data", JSONObject.class);
        if (data != null) return unwrap(data);
        JSONObject user = Utils.joGet(json, "user", JSONObject.class);
        return user != null && json.opt("uuid") == null ? user : json;
    }

    /**
     * A copy of base with the keys of update written over it.
     */
    private static JSONObject merged(JSONObject base, JSONObject update) {
        try {
            JSONObject out = new JSONObject(base.toString());
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, update.opt(key));
            }
            return out;
        } catch (JSONException e) {
            return update;
        }
    }

    /**
     * The parts beyond the plain user record. A list the object lacks is left empty.
     */
    private void read(JSONObject user) {
        roles.clear();
        for (Roles_Model role : readRoles(Utils.getJSONArray(user, "roles")))
            if (role.getId() != null) roles.put(role.getId(), role);
        JSONArray array = Utils.getJSONArray(user, "roles_in_current_business");
        roles_in_current_business = array == null ? null : readRoles(array);
        ratings.clear();
        JSONObject rated = Utils.getJSONObject(user, "ratings");
        if (rated != null) for (Iterator<String> keys = rated.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject rating = Utils.getJSONObject(rated, key);
            if (rating != null) ratings.put(key, Rating.fromJson(rating));
        }
        skills.clear();
        array = Utils.getJSONArray(user, "skills");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject skill = Utils.getJSONObject(array, i);
            if (skill != null) skills.add(Skills_Model.fromJson(skill));
        }
        wallets.clear();
        array = Utils.getJSONArray(user, "wallets");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject wallet = Utils.getJSONObject(array, i);
            if (wallet != null) wallets.add(WalletModel.fromJson(wallet));
        }
        JSONObject profile = Utils.getJSONObject(user, "worker_profile");
        worker_profile = profile == null ? null : WorkerProfile.fromJson(profile);
    }

    /**
     * Roles come as objects {id, name, type ...} or, in short records, as bare role ids.
     */
    private static List<Roles_Model> readRoles(JSONArray array) {
        List<Roles_Model> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Roles_Model role = object != null ? Roles_Model.fromJson(object)
                    : Roles_Model.find(ID.Role.wrap(array.optLong(i), false));
            if (role != null) out.add(role);
        }
        return out;
    }
}
